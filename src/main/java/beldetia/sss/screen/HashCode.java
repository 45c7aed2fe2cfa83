/*
 * Computes an integer hash of a molecule by running a depth-limited walk from each non-hydrogen
 * atom and summing the results; overloads can fold an int array in afterwards. The walk keeps its
 * current path in steps and stepCount and its limit in recursionLevel, so one call must finish
 * before another starts on the same object.
 */
package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Class for calculating the HashCode of a molecule.
 */
public final class HashCode {
    public static final int DEFAULT_RECURSION_LEVEL = 4;
    private static final int prime = 7919;
    private int recursionLevel = 0;

    /**
     * Calculates a number specific for this molecule.
     *
     * @param mol molecule.
     * @return a numeric code.
     */
    public int getHashCode(Molecule mol) {
        return getHashCode(mol, DEFAULT_RECURSION_LEVEL);
    }

    /**
     * Recursion below 1 gives 0. With the default 4, a lone carbon gives calcGraphHash 6*1*6=36,
     * so code is 3636. Sums wrap on int overflow.
     */
    public int getHashCode(Molecule mol, int recursion) {
        MoleculeGraph union = mol.getGraphUnion();

        int code = 0;

        if (recursion < 1) {
            return code;
        }
        code *= prime;
        recursionLevel = recursion;
        int size = union.getAtomCount();

        for (int x = 0; x < size; x++) {
            MolAtom atom = union.getAtom(x);
            steps[0] = atom;
            stepCount = 1;
            if (atom.getAtno() != 1) {
                code += 101 * calcGraphHash(atom);
            }
        }
        return code;
    }

    public int getHashCode(Molecule mol, int[] fp) {
        return getHashCode(mol, fp, DEFAULT_RECURSION_LEVEL);
    }

    /**
     * Each entry is added and then multiplied by 7919, so order matters: fp {1} turns c into
     * (c+1)*7919.
     */
    public int getHashCode(Molecule mol, int[] fp, int recursion) {
        int code = getHashCode(mol, recursion);
        for (int x = 0; x < fp.length; x++) {
            code += fp[x];
            code *= prime;
        }
        return code;
    }

    private MolAtom[] steps = new MolAtom[100];
    private int stepCount = 1;

    /**
     * Hydrogens are ignored; a neighbour already on the path adds only its bond term, and the
     * result is scaled by depth and the root atom's number in steps[0].
     */
    private int calcGraphHash(MolAtom atom) {
        int depth = stepCount;
        int graphHash = 0;

        graphHash += atom.getAtno();

        if (depth > recursionLevel) {
            return graphHash;
        }

        int nBonds = atom.getBondCount();
        steps[stepCount++] = atom;
        for (int x = 0; x < nBonds; x++) {
            MolBond bond = atom.getBond(x);
            MolAtom neighbour = bond.getOtherAtom(atom);
            if (neighbour.getAtno() != 1) {
                graphHash += 7 * bond.getType();
                if (!contains(neighbour)) {
                    graphHash += 23 * calcGraphHash(neighbour);
                }
            }
        }
        stepCount--;
        return graphHash * depth * steps[0].getAtno();
    }

    private boolean contains(MolAtom atom) {
        for (int x = 0; x < stepCount; x++) {
            if (steps[x] == atom) {
                return true;
            }
        }
        return false;
    }

}
