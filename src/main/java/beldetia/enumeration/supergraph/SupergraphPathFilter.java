package beldetia.enumeration.supergraph;

import beldetia.sss.screen.PathFilter;
import beldetia.struc.CNode;
import beldetia.struc.MolBond;

/**
 * A path filter for filtering out non-matching paths in
 * SMARTS <&#045;> Supergraph search.
 */
public class SupergraphPathFilter implements PathFilter {

    /**
     * Supergraph to search in.
     */
    private Supergraph supergraph = null;

    /**
     * Constructor.
     *
     * @param supergraph the supergraph to search in
     */
    public SupergraphPathFilter(Supergraph supergraph) {
        this.supergraph = supergraph;
    }

    /**
     * Checks the compatibility of a node with the path constructed so far.
     *
     * @param node node to be tested for compatibility
     * @param path the current path
     * @param pathLength the path length
     */
    public boolean isCompatible(CNode node, CNode[] path, int pathLength) {

        // Only node and path[pathLength - 2] are tested against each other. Paths of length 0 or 1
        // always pass.
        int i1 = supergraph.indexOf(node);
        if (pathLength > 1) {
            int i2 = supergraph.indexOf(path[pathLength - 2]);
            if (!supergraph.isCompatible(i1, i2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Atoms are translated to supergraph indexes, and Supergraph makes the decision.
     */
    public boolean isAmbiguousAromaticBond(MolBond bond) {
        int a1 = supergraph.indexOf(bond.getAtom1());
        int a2 = supergraph.indexOf(bond.getAtom2());

        return supergraph.isAmbiguousAromaticBond(a1, a2);
    }

    public int getLogicalAromaticity(CNode a1, CNode a2, CNode a3) {
        return supergraph.getLogicalAromaticity(supergraph.indexOf(a1),
            supergraph.indexOf(a2), supergraph.indexOf(a3));
    }
}
