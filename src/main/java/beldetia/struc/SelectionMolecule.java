/*
 * Holds a subset of nodes and edges as a MoleculeGraph that reports it is not their real node
 * parent. Adding nodes or edges and setting an edge reset the connection table, and regenCtabs
 * rebuilds it from only the nodes and edges this graph holds. Removal shortcuts pass cleanup flags
 * 0, and the one-argument transform always includes graphs.
 */
package beldetia.struc;

public class SelectionMolecule extends MoleculeGraph {

    protected boolean isRealNodeParent() {
        return false;
    }

    public void setEdge(int i, CEdge edge) {
        edges[i] = edge;
        resetCtab();
    }

    public void add(CEdge edge) {
        addEdge0(edge);
        resetCtab();
    }

    public void swapNodes(int i, int j) {
        CNode tmp = nodes[i];
        nodes[i] = nodes[j];
        nodes[j] = tmp;
    }

    public void removeNode(CNode node) {
        removeNode(node, 0);
    }

    public void removeNode(int i) {
        removeNode(i, 0);
    }

    public void removeEdge(CEdge edge) {
        removeEdge(edge, 0);
    }

    public void removeEdge(int i) {
        removeEdge(i, 0);
    }

    protected void addNode0(CNode node) {
        addNodeWithoutChangingIt(node);
        resetCtab();
    }

    protected void setNode0(int i, CNode node) {
        nodes[i] = node;
    }

    protected void addEdge0(CEdge edge) {
        addEdgeWithoutChangingIt(edge);
        resetCtab();
    }

    /**
     * Builds ctab as each node's list of neighbour indices and btab as an n-by-n matrix of edge
     * indices, -1 where no edge joins the pair. A node's edge counts only when both the edge and
     * its other node belong to this graph: with nodes A, B, C and only A-B held as edge 0, ctab[A]
     * is {B}, btab[A][B] is 0 and btab[A][C] stays -1 even if an A-C edge exists elsewhere.
     */
    protected void regenCtabs() {
        int na = nodeCount;
        ctab = new int[na][];
        btab = new int[na][];
        int tmp[] = new int[na];
        for (int i = 0; i < na; ++i) {
            btab[i] = new int[na];
            btab[0][i] = -1;
        }
        // Row 0 was filled with -1 above; copying it gives every other row the same starting
        // state.
        for (int i = 1; i < na; ++i) {
            System.arraycopy(btab[0], 0, btab[i], 0, na);
        }
        for (int i = 0; i < na; ++i) {
            CNode node = nodes[i];
            int k = 0;
            for (int j = 0, edgeTotal = node.getEdgeCount();
                     j < edgeTotal; ++j) {
                CEdge edge = node.getEdge(j);
                CNode otherNode = edge.getOtherNode(node);
                int edgeIndex = findEdge(edge);
                if (edgeIndex >= 0) {
                    int otherNodeIndex = findNode(otherNode);
                    if (otherNodeIndex >= 0) {
                        tmp[k++] = otherNodeIndex;
                        btab[i][otherNodeIndex] = edgeIndex;
                    }
                }
            }
            System.arraycopy(tmp, 0, ctab[i] = new int[k], 0, k);
        }
    }

    /**
     * Adds the nodes and edges of g not already present, skipping duplicates, after updating the
     * dimension when g is a MoleculeGraph; the table is reset only if a count changed.
     */
    protected void fuse0(CGraph g) {
        if (g instanceof MoleculeGraph) {
            updateDim((MoleculeGraph)g);
        }
        int oldNodeCount = nodeCount, oldEdgeCount = edgeCount;
        for (int i = 0; i < g.getNodeCount(); ++i) {
            CNode node = g.getNode(i);
            int j = indexOf(node);
            if (j < 0) {
                addNode0(node);
            }
        }
        for (int i = 0; i < g.getEdgeCount(); ++i) {
            CEdge edge = g.getEdge(i);
            int j = indexOf(edge);
            if (j < 0) {
                addEdge0(edge);
            }
        }
        if (nodeCount != oldNodeCount || edgeCount != oldEdgeCount) {
            resetCtab();
        }
    }

    public void transform(CTransform3D t) {
        transform(t, true);
    }

    /**
     * After the base copy, each node and edge in the target graph gets that graph as its parent
     * and its position there as its index.
     */
    public void clonecopy(CGraph graph) {
        super.clonecopy(graph);
        for (int i = 0; i < graph.getNodeCount(); ++i) {
            CNode node = graph.getNode(i);
            node.parentGraph = graph;
            node.index = i;
        }
        for (int i = 0; i < graph.getEdgeCount(); ++i) {
            CEdge edge = graph.getEdge(i);
            edge.setParent(graph);
            edge.setIndex(i);
        }
    }

    public Object clone() {
        SelectionMolecule g = new SelectionMolecule();
        clonecopy(g);
        return g;
    }
}
