package beldetia.drugdesign.fragment;

import beldetia.struc.Molecule;

/**
 * Enumerates the fragments of a molecule: its parts that are not connected by
 * bonds, each as a {@link FragmentedMolecule}.
 */
public class FragmentEnumeration {
    private Molecule[] fragments;
    private int next = 0;

    public FragmentEnumeration(Molecule mol) {
        // The split runs on a clone, not on the caller's molecule.
        fragments = mol.cloneMolecule().convertToFrags();
    }

    public boolean hasMoreElements() {
        return next < fragments.length;
    }

    /**
     * Returns the next fragment.
     * @param copy if true, the fragment is built of copies of the atoms, else
     *             of the enumeration's own atoms
     */
    public FragmentedMolecule nextMolecule(boolean copy) {
        // No bounds check; call only while hasMoreElements is true.
        Molecule fragment = fragments[next++];
        FragmentedMolecule m = new FragmentedMolecule();
        m.fuse(copy ? fragment.cloneMolecule() : fragment);
        return m;
    }
}
