/*
 * Exports a molecule as a name string, one line per molecule, by calling IUPACNamer with the
 * configured timeout and license environment. Option letters are handled by parseOption after the
 * inherited parser has had its turn: they change settings on Options or set the timeout field used
 * by later convert calls.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modules.nameexport.IUPACNamer;
import beldetia.marvin.modules.nameexport.Options;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.util.List;

public class NameExport extends MolExportModule {
    /**
     * Passed unchanged to every generateName call; it has to be set through setLicenseEnvironment
     * before convert.
     */
    private String licenseEnvironment = "";
    
    /**
     * If no time out is given we use no timeout by default
     */
    private int timeout = -1;

    protected void getOptionDescriptors(String fmtname, String optnames,
            List l) {
    
    }
    
    /**
     * An empty molecule gives an empty string without calling the namer. Namer errors are rethrown
     * as MolExportException, and a null name also gives an empty string.
     */
    public Object convert(Molecule mol)
        throws MolExportException {
        if (mol.getAtomCount() == 0)
            return "";

        String newName = null;
        try {
            newName = IUPACNamer.generateName(mol, timeout, true, licenseEnvironment);
        } catch (IUPACNamer.Error e) {
            throw new MolExportException(e);
        }

        StringBuffer res = new StringBuffer();

        // append newline
        if (newName != null)
            res.append(newName).append('\n');
        
        return res.toString();
    }

    /**
     * Returns the index after the consumed option; returning i unchanged means the character was
     * not recognised, including a timeout value that cannot be parsed.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        int newI = super.parseOption(opts, i);
        if (newI != i)
            return newI;

        switch (opts.charAt(i)) {
            
            case 'i' : Options.IUPAC(); i++; break;
            // Example: with "timeout=30,u" at i=0, end becomes 10, timeout becomes 30, and the
            // index is left on the comma. Any other text starting with 't' is a single-letter
            // flag.
            case 't' : if(opts.substring(i).startsWith("timeout=")) {
                try {
                    /* the timeout value ends at the next comma or at the end of the options */
                    int end = opts.indexOf(',', i);
                    if(end == -1) {
                        end = opts.length();
                    }
                    timeout = Integer.parseInt(opts.substring(i + "timeout=".length(), end));
                    i = end;
                } catch(Throwable t) {
                    return i;
                }
                 
            } else { Options.traditional(); i++; } break;
            case 'u' : Options.unicode = true; i++; break;
            default : return i;
        }
        return i;
    }
    
    public boolean isCleanable() {
        return false;
    }
    
    public void setLicenseEnvironment(String env){
    	licenseEnvironment = env;
    }
}
