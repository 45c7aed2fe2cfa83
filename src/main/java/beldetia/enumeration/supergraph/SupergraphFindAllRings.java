/*
 * Ring finder that, when handed a Supergraph, decides edge compatibility during the ring search by
 * the supergraph's isCompatible on the original neighbour indexes, and returns the supergraph from
 * getGraph. For any other graph the field is null and the inherited checks apply. The found rings
 * in ringIdxes can be split into aromatic and non-aromatic ones.
 */
package beldetia.enumeration.supergraph;

import beldetia.marvin.modules.FindAllRings;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class SupergraphFindAllRings extends FindAllRings {

    /**
     * Refreshed by the one-argument constructor and by setGraph; the no-argument constructor
     * leaves it null until setGraph is called.
     */
    private Supergraph supergraph = null;

    public SupergraphFindAllRings() {
        super();
    }

    public SupergraphFindAllRings(MoleculeGraph molgraph) {
        super(molgraph);
        setSupergraph(molgraph);
    }

    public void setGraph(MoleculeGraph graph) {
        super.setGraph(graph);
        setSupergraph(graph);
    }

    private void setSupergraph(MoleculeGraph graph) {
        if (graph instanceof Supergraph) {
            supergraph = (Supergraph)graph;
        } else {
            supergraph = null;
        }
    }

    protected boolean checkEdgeCompatibility(IntVector labelN1,
        IntVector labelN2, int idx, int e1OtherIdx, int e2OtherIdx) {

        if (supergraph == null) {
            return super.checkEdgeCompatibility(labelN1, labelN2, idx,
                e1OtherIdx, e2OtherIdx);
        }

        // If either lookup yields -1, that index is passed to isCompatible unchanged.
        int idx1 = getOriginalNeighbour(labelN1, idx, e1OtherIdx);
        int idx2 = getOriginalNeighbour(labelN2, idx, e2OtherIdx);

        return supergraph.isCompatible(idx1, idx2);
    }

    /**
     * Returns otherIdx when there is no label; otherwise scans the ligands of atom idx in edge
     * order and returns the first whose index is in labelN, or -1 if none is.
     */
    private int getOriginalNeighbour(IntVector labelN, int idx, int otherIdx) {

        if (labelN == null) {
            return otherIdx;
        }

        MolAtom atom = supergraph.getAtom(idx);
        int count = atom.getEdgeCount();

        for (int j = 0; j < count; j++) {
            int nindex = supergraph.indexOf(atom.getLigand(j));
            if (labelN.contains(nindex)) {
                return nindex;
            }
        }

        return -1;
    }

    public int[][] getNonAromRings() {

        // Keeps the order of ringIdxes; the returned rows are the same int arrays, not copies.
        ArrayList list = new ArrayList(ringIdxes.length);

        for (int i = 0; i < ringIdxes.length; i++) {
            if (!isAromatic(ringIdxes[i])) {
                list.add(ringIdxes[i]);
            }
        }

        int[][] nonAromRingIdxes = new int[list.size()][];
        list.toArray(nonAromRingIdxes);

        return nonAromRingIdxes;
    }

    public int[][] getAromRings() {

        ArrayList list = new ArrayList(ringIdxes.length);

        for (int i = 0; i < ringIdxes.length; i++) {
            if (isAromatic(ringIdxes[i])) {
                list.add(ringIdxes[i]);
            }
        }

        int[][] aromRingIdxes = new int[list.size()][];
        list.toArray(aromRingIdxes);

        return aromRingIdxes;
    }

    protected MoleculeGraph getGraph() {
        return (supergraph == null) ? super.getGraph()
                                    : supergraph;
    }
}
