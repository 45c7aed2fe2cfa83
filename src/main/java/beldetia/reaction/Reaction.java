package beldetia.reaction;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A mapped reaction, read from an RxnMolecule, with the data computed from its atom maps.
 */
public class Reaction {

    /** required data flag: the changing bond data */
    private static final int CHANGING_BONDS = 2;

    private RxnMolecule rxn = null;
    private int requiredData = 0;
    private int[][] changingBonds = new int[0][];
    private int[][] allMappedBonds = new int[0][];

    /** Sets which data setReaction computes; 2 asks for the changing bond data. */
    public void setRequiredData(int data) {
        requiredData = data;
    }

    /** Sets the reaction; throws if the molecule is not a reaction. */
    public void setReaction(Molecule m) throws ReactionException {
        // Works on the simplified molecule; a null molecule fails the instanceof test and is
        // reported as not a reaction.
        Molecule s = m == null ? null : m.getSimplifiedMolecule();
        if (!(s instanceof RxnMolecule)) {
            rxn = null;
            // The old reaction and its bond data are dropped before throwing, so a failed call
            // leaves none of them behind.
            changingBonds = allMappedBonds = new int[0][];
            throw new ReactionException("Not a reaction: " + (m == null ? null : m.getName()));
        }
        rxn = (RxnMolecule) s;
        // Bond data are computed only if setRequiredData asked for them before this call.
        if ((requiredData & CHANGING_BONDS) != 0) {
            computeBondData();
        }
    }

    /** Returns the reaction set. */
    public RxnMolecule getReaction() {
        return rxn;
    }

    /**
     * Returns a row for each bond between two mapped atoms that is made, broken or changes its
     * type: {reactant bond, map 1, map 2, product bond}, the bond
     * indices in the reaction and -1 for a side without the bond. With includeUnchanged, the
     * mapped bonds that stay the same get rows too.
     */
    public int[][] getChangingBondData(boolean includeUnchanged) {
        return includeUnchanged ? allMappedBonds : changingBonds;
    }

    private void computeBondData() {
        List<int[]> changing = new ArrayList<>();
        List<int[]> all = new ArrayList<>();
        for (int i = 0; i < rxn.getBondCount(); i++) {
            MolBond b = rxn.getBond(i);
            int m1 = b.getAtom1().getAtomMap();
            int m2 = b.getAtom2().getAtomMap();
            long id = rxn.getComponentID(b);
            int type = rxn.getComponentType(id);
            // Unmapped atoms (map 0) and agent bonds have no counterpart to compare, so they get
            // no row.
            if (m1 == 0 || m2 == 0 || type == RxnMolecule.AGENTS) {
                continue;
            }
            int other = findBond(type == RxnMolecule.REACTANTS ? RxnMolecule.PRODUCTS : RxnMolecule.REACTANTS, m1, m2);
            if (type == RxnMolecule.PRODUCTS && other >= 0) {
                continue; // a bond present on both sides is listed from the reactant side
            }
            // For example, reactant bond 3 between maps 1 and 2, kept as product bond 7, gives {3,
            // 1, 2, 7}; a bond only in the products gives {-1, m1, m2, i}.
            int[] row = type == RxnMolecule.REACTANTS ? new int[] {i, m1, m2, other} : new int[] {-1, m1, m2, i};
            all.add(row);
            // A row is changing when the bond is made or broken (other is -1) or its bond type
            // differs between the sides.
            if (other < 0 || rxn.getBond(other).getType() != b.getType()) {
                changing.add(row);
            }
        }
        changingBonds = changing.toArray(new int[0][]);
        allMappedBonds = all.toArray(new int[0][]);
    }

    /** Returns the index of the bond of the given side between the atoms with maps m1, m2, or -1. */
    private int findBond(int side, int m1, int m2) {
        for (int i = 0; i < rxn.getBondCount(); i++) {
            MolBond b = rxn.getBond(i);
            int a = b.getAtom1().getAtomMap();
            int c = b.getAtom2().getAtomMap();
            // Maps are compared in both orders because the atom order of a bond may differ between
            // the sides.
            if (((a == m1 && c == m2) || (a == m2 && c == m1))
                    && rxn.getComponentType(rxn.getComponentID(b)) == side) {
                return i;
            }
        }
        return -1;
    }
}
