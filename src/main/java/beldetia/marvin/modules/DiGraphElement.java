package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * It implements a node in the directed graph of atoms.
 * It contains the references to branches, and the reference to the original atom in the molecule. It may represent an
 * atom in molecule, or a phantom atom.
 */
public class DiGraphElement {
    private MolAtom node;
    private DiGraphElement[] branches;

    private int weight = 0;
    private int order = 0;

    public DiGraphElement() {
    }

    /**
     * The weight depends only on the atom, with no border bonus.
     */
    public DiGraphElement(MolAtom node) {
        this.node = node;
        weight = calcWeight(node);
    }

    /**
     * A border of 128 adds 10 and 256 adds 5. Anything else adds nothing.
     */
    public DiGraphElement(MolAtom node, int border) {
        this.node = node;
        border = (border == 128) ? 10 : ((border == 256) ? 5 : 0);
        weight = calcWeight(node) + border;
    }

    public DiGraphElement(MolAtom root, boolean phantomAtom) {
        // A phantom has no node but still takes its weight from root.
        this.node = phantomAtom ? null : root;
        weight = calcWeight(root);
    }

    public DiGraphElement(MolAtom root, int border, boolean phantomAtom) {
        this.node = phantomAtom ? null : root;

        border = (border == 128) ? 10 : ((border == 256) ? 5 : 0);
        weight = calcWeight(root) + border;

    }

    /**
     * A phantom graph element. This is for creating a graph element without
     * reference to any atom.
     *
     */
    public DiGraphElement(int weight) {
        node = null;
        this.weight = weight;
    }


    /**
     * Get branches
     */
    public final DiGraphElement[] getBranches() {
        return branches;
    }

    /**
     * @return the given branch
     */
    public final DiGraphElement getBranch(int i) {
        // Returns null past the end. Throws if the index is negative or no branches are set.
        if (i < branches.length) {
            return branches[i];
        }
        return null;
    }

    /**
     * @return the branch leading to given atom
     */
    public final DiGraphElement getBranch(MolAtom atom) {
        for (int i = 0; i < branches.length; i++) {
            // Matches by identity and returns null if no branch leads to the atom.
            if (branches[i].getNode() == atom) {
                return branches[i];
            }
        }

        return null;
    }

    /**
     * @param branches - The branches to set.
     */
    public void setBranches(DiGraphElement[] branches) {
        this.branches = branches;
    }

    /**
     * @param node the atom to represent in the graph.
     */
    public void setNode(MolAtom node) {
        this.node = node;
        // Recomputing the weight drops any border bonus given at construction.
        weight = calcWeight(node);
    }

    /**
     * @return the atom represented in the graph.
     */
    public final MolAtom getNode() {
        return node;
    }

    /**
     * @return weight for ordering
     */
    public final int getWeight() {
        return weight;
    }

    /**
     * @return order
     */
    public final int getOrder() {
        return order;
    }

    /**
     * @param order - The order to set.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Weight is atno*10000 + massno*100, and atno 111 counts as 0. Example: atno 6 with mass 13
     * gives 61300. A mass of 100 adds as much as one atomic number step.
     */
    static int calcWeight(MolAtom node) {
        int w = 0;
        int atom = node.getAtno();
        atom = (atom == 111) ? 0 : atom;
        w += atom * 10000;
        int mass = node.getMassno();
        w += mass * 100;
        return w;
    }

}
