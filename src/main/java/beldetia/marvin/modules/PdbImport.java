/*
 * Reads molecules from PDB input through one PDBReader. initMolImport binds the stream and applies
 * the options. Each readMol call then parses the next entry into a MacroMolecule and converts it
 * into the caller's Molecule, recording stream positions before and after. Skipping also goes to
 * the reader, and a static helper reads one MacroMolecule from a file with its own reader.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class PdbImport implements MolImportIface {

    private PDBReader pdbReader = null;

    public PdbImport() {
	pdbReader = new PDBReader();
    }


    public void initMolImport(MolInputStream is, String opts) throws java.io.IOException{
	pdbReader.setInput(is);
	processOptions(opts);
    }


    /**
     * Options are those of bonds from coordinates (see BondsFromCoords): "b" also turns on bond
     * type fixing, "f#" and "C#" apply to hetero groups without CONECT records.
     */
    private void processOptions(final String opts) {
	if (opts != null) {
	    final BondsFromCoords bondsFromCoords = new BondsFromCoords();
	    bondsFromCoords.initParser();
	    for (int i = 0; i < opts.length();) {
		final int l = bondsFromCoords.parseOption(opts, i);
		// Characters no option claims are stepped over one at a time, so the loop always advances.
		i = (l != i) ? l : i + 1;
	    }
	    // With null options the reader's settings are left as they were.
	    pdbReader.setFixBondTypes(bondsFromCoords.getFixBonds());
	    pdbReader.setBondsFromCoords(bondsFromCoords);
	}
    }


    public boolean readMol(final Molecule mol) 
	throws  java.io.IOException {
	mol.clearForImport("pdb");
	mol.setStartPosition(pdbReader.getFilePointer());
	try {
	    final MacroMolecule	mm = read();
	    // A null result ends reading; the molecule stays cleared and its end position is not set.
	    if (mm == null) {
		return false;
	    } 
	    convert(mm, mol);
	} catch (MacroMolecule.BadMoleculeException e) {
            // Structure errors are rethrown as MolFormatException with the same message.
            throw new MolFormatException(e.getMessage());
	}
	mol.setEndPosition(pdbReader.getFilePointer());
	return true;
    }


    public Molecule createMol() {
	return new Molecule();
    }


    public boolean isSkippingSupported() {
        return true;
    }


    public boolean skipMol() throws IOException {
	return pdbReader.skipMol();
    }


    public boolean skipToNext() {
        try {
            return pdbReader.skipMol();
        } catch (IOException ex) {
            // An IOException while skipping is reported as false instead of being thrown.
            return false;
        }
    }


    public MacroMolecule read()
        throws IOException, MacroMolecule.BadMoleculeException {
	return pdbReader.read();
    }


    public void convert(final MacroMolecule mm, Molecule mol) {
	pdbReader.convert(mm, mol);
    }


    public static MacroMolecule read(final String fileName)
        throws IOException, MacroMolecule.BadMoleculeException {
	// A fresh reader with no options applied.
	final PDBReader pdbReader = new PDBReader();
	pdbReader.setInput(new MolInputStream(new BufferedInputStream(new FileInputStream(fileName))));
	return pdbReader.read();
    }
    
}
