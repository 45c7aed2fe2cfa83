package beldetia.marvin.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * A streaming molecule reader. initMolImport must be called before reading, skipping or creating
 * molecules.
 */
public interface MolImportIface {

    void initMolImport(MolInputStream in, String fmtopts) 
        throws MolFormatException, IOException;

    /**
    * Reads the next molecule into an existing molecule.
    */
    public boolean readMol(Molecule mol) throws MolFormatException, IOException;

    /**
     * Indicates whether skipMol can skip a molecule without fully parsing it.
     */
    boolean isSkippingSupported();

    boolean skipMol() throws MolFormatException, IOException;

   /**
    * Skips to the next molecule.
    *
    * @see #skipMol()
    */
    public boolean skipToNext();

    Molecule createMol();
    
}
