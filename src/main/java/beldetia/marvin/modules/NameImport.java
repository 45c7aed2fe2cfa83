/*
 * Imports molecules from text with one name per line: each line is converted by MoleculeConverter
 * and fused into the caller's molecule. Skipping is not supported, so every record has to be read
 * in turn.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.nameimport.MoleculeConverter;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.IOException;

public class NameImport implements MolImportIface {
    private MolInputStream istream;

    public NameImport() {
    }

    /**
     * The options are ignored; this has to run before readMol, which reads from the stored stream.
     */
    public void initMolImport(MolInputStream is, String options) throws IOException {
        this.istream = is;
    }

    /**
     * Returns false at end of input, after m has already been cleared. A conversion failure is
     * reported as MolFormatException with the offending line, and m takes dimension 0 and the
     * trimmed line as its name.
     */
    public boolean readMol(Molecule m) throws IOException {
        m.clearForImport("name");
        String line = istream.readLine();
        if (line == null)
            return false;

        Molecule mol = new Molecule();
        try {
            mol = MoleculeConverter.convert(line);
        } catch (Exception e) {
            throw new MolFormatException(line + " : error in molecule file: " + e);
        }
        m.setDim(0);
        
        m.setName(line.trim());
        
        m.fuse(mol);
        
        return true;
    }

    public boolean isSkippingSupported() {
        return false;
    }

    public boolean skipMol()  {
        return false;
    }

    public boolean skipToNext() {
        return false;
    }

    public Molecule createMol() {
        return new Molecule();
    }
}
