package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.struc.myMolecule;

/** The fragments of a molecule in the order they are built. */
public class FragmentStore {
    public BuildSequence seq;

    /** The build steps: the atoms of the molecule placed by each step. */
    public static class BuildSequence {
        public myMolecule mol;
        public int[][] steps;

        public int[] getAtomsForCommand(int step) {
            return steps[step];
        }

        /** For each atom of the molecule its index among the given atoms, or -1. */
        public int[] getAtomsToFragAtomsTable(int[] atoms) {
            // The table is sized by mol.a, so every atom index must be below it. E.g. atoms {4, 2}
            // give t[4] = 0, t[2] = 1; a repeated atom keeps its last position.
            int[] t = new int[mol.a];
            java.util.Arrays.fill(t, -1);
            for (int i = 0; i < atoms.length; i++) t[atoms[i]] = i;
            return t;
        }
    }
}
