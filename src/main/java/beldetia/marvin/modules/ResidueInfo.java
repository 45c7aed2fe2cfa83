package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * Residue atom names of atoms, as the formats store them: the residue type is the MolAtom one
 * (see MolAtom.residueTypeOf) and the residue atom id is the atom's index in the PDBResidues
 * template plus one, 0 meaning none.
 */
public class ResidueInfo {

    /**
     * Returns the residue atom id of the named atom of a residue type, or 0 if it is not known.
     */
    public static int getAtomId(int resType, String atomName) {
        // Ids are the template index plus one, so 0 stays free for none.
        int t = pdbResidueType(resType);
        return (t < 0 || atomName == null || atomName.length() == 0)
            ? 0 : PDBResidues.getResidueAtomIndex(t, atomName) + 1;
    }

    /**
     * Returns the name of the atom of a residue type that has the given residue atom id, or null
     * if it is not known.
     */
    public static String getAtomName(int resType, int atomId) {
        int t = pdbResidueType(resType);
        // Valid ids run from 1 to the atom count of the template.
        return (t < 0 || atomId < 1 || atomId > PDBResidues.getResidueAtomCount(t))
            ? null : PDBResidues.getResidueAtomName(t, atomId - 1);
    }

    /**
     * PDBResidues type id of a MolAtom residue type; "+A" and the like share the template of "A".
     */
    private static int pdbResidueType(int resType) {
        String s = MolAtom.residueSymbolOf(resType);
        // A leading "+" is dropped and the rest is upper-cased. For example, "+a" looks up "A".
        return (s == null) ? -1 : PDBResidues.getResidueTypeId(s.substring(s.startsWith("+") ? 1 : 0).toUpperCase());
    }
}
