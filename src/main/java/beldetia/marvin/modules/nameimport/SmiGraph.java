package beldetia.marvin.modules.nameimport;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class SmiGraph -  is a graph data structure, consisting of vertices/nodes (SmiNode) and edges/lines (SmiBond).
 * A graph is a collection of points (SmiNode = atom) and lines connecting some pairs of points (SmiBond = bond)
 */
public class SmiGraph {

    private Vector nodes;
    private Vector edges;

    /*Constructs an empty SmiGraph*/

    public SmiGraph() {
        nodes = new Vector();
        edges = new Vector();
    }

    /**
     * Adds an SmiNode to the graph as a new Vertex
     * @param node (SmiNode).
     */
    public void addNode(SmiNode node) {
        nodes.add(node);
    }

    /**
     * Adds an SmiBond to the graph as a new Edge
     * @param edge  (SmiBond)
     */
    public void addEdge(SmiBond edge) {
        // The bond is also registered in the adjacency lists of both endpoints, so a self-loop
        // would appear twice in that node's list.
        edges.add(edge);
        edge.getEndNode().addEdge(edge);
        edge.getStartNode().addEdge(edge);
    }

    /**
     * Searches an SmiNode in this graph.
     * @param node (SmiNode) - the node  object to search
     * @return boolean - true if the vertex is in the graph, false otherwise.
     */
    public boolean hasNode(SmiNode node) {
        return nodes.contains(node);
    }

    /**
     * Searches an SmiBond in this graph
     * @param edge (SmiBond) -  the edge object to search.
     * @return boolean - true if the edge is in the graph, false otherwise
     */
    public boolean hasEdge(SmiBond edge) {
        /*get attributes of the edge to check*/
        SmiNode startNode = edge.getStartNode();
        SmiNode endNode = edge.getEndNode();
        int connection1 = edge.getConnectionPoint(0);
        int connection2 = edge.getConnectionPoint(1);

        /*check all edges*/
        for (int i = 0; i < edges.size(); i++) {
            SmiBond b = (SmiBond) edges.get(i);
            SmiNode start = b.getStartNode();
            SmiNode end = b.getEndNode();
            int c1 = b.getConnectionPoint(0);
            int c2 = b.getConnectionPoint(1);
            // Matches regardless of direction but ignores multiplicity, unlike SmiBond.equals.
            if ((startNode.equals(start) && endNode.equals(end) && c1 == connection1 && c2 == connection2)
                    || (startNode.equals(end) && endNode.equals(start) && c1 == connection2 && c2 == connection1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches an SmiBond in this graph by the two nodes pathway
     * @param node1 and node2 (SmiNode) - the node/vertices objects to search.
     * @return boolean - true if the edge (pathway) is in the graph, false otherwise
     */
    public boolean hasEdge(SmiNode node1, SmiNode node2) {
        /*check all edges found by node1 and node2*/
        for (int i = 0; i < edges.size(); i++) {
            SmiBond b = (SmiBond) edges.get(i);
            SmiNode start = b.getStartNode();
            SmiNode end = b.getEndNode();
            // Connection numbers and multiplicity are ignored; any bond between the two nodes
            // counts.
            if ((start.equals(node1) && end.equals(node2)) || (start.equals(node2) && end.equals(node1))) {
                return true;
            }
        }
        return false;
    }

    //#------------------------ getters, removers, counters and additional methods for Graph structure ---------------------------------
    /**
     * Getter methods
     */
    /**
     * Returns the SmiNode object found by its index in this graph
     * @param index
     * @return SmiNode object
     */
    public SmiNode getNode(int index) {
        return (SmiNode) nodes.get(index);
    }

    /**
     * Returns the SmiBond object found by its index in this graph
     * @param index
     * @return SmiBond object
     */
    public SmiBond getEdge(int index) {
        return (SmiBond) edges.get(index);
    }

    /**
     * Remover methods
     */
    /**
     * Removes SmiNode from this graph by its index in the node Vector
     *
     */
    public void removeNode(int index) {
        // Only the node list changes; bonds that touch the node stay in the graph and in other
        // nodes' adjacency lists.
        nodes.remove(index);
    }

    /**
     * Removes SmiNode from this graph object
     *
     */
    public void removeNode(SmiNode node) {
        nodes.remove(node);
    }

    /**
     * Removes SmiBond from this graph by its index in the edge Vector
     *
     */
    public void removeEdge(int index) {
        // The bond stays in both endpoints' own edge lists.
        edges.remove(index);
    }

    /**
     * Removes SmiBond from this graph object
     *
     */
    public void removeEdge(SmiBond edge) {
        // Vector.remove uses equals(Object), which SmiBond does not override, so only this same
        // instance is removed.
        edges.remove(edge);
    }

    /**
     * Removes all SmiBond in this graph which contains
     * the SmiNode object
     *
     */
    public void removeEdgeContains(SmiNode node) {
        for (int i = 0; i < edges.size(); i++) {
            if (((SmiBond) edges.get(i)).getStartNode().equals(node) || ((SmiBond) edges.get(i)).getEndNode().equals(node)) {
                // Removing shifts later elements left, so the index is stepped back to recheck the
                // shifted element.
                removeEdge(i);
                // the next edge has shifted into position i
                i--;
            }
        }
    }

    /**
     * Removes all SmiBond from this graph object if there is any
     *
     */
    public void removeAllEdges() {
        // Node adjacency lists still hold the old bonds.
        edges = new Vector();
    }

    /*
     Counters
     */
    /**
     * Returns count of SmiNode in this SmiGraph
     * @return int count of nodes
     */
    public int nodeCount() {
        return nodes.size();
    }

    /**
     * Returns count of SmiBond in this SmiGraph
     * @return int count of edges
     */
    public int edgeCount() {
        return edges.size();
    }

    /**
    Methods to handle main nodes in this graph
     */
    /**
     * Returns the Main SmiNode object in this graph where "isMain" is set true
     * @param index as the xth index node of the graph = the xth main node object found in this graph's SmiNode Vector
     * @return SmiNode Object where the node.isMain field is true (this time)
     */
    public SmiNode getMainNode(int index) {
        // index is 1-based: index 1 returns the first main node. An index of 0 returns the first
        // node when it is not main, and null for an empty graph.
        int cnt = 0;
        for (int i = 0; i < nodes.size(); i++) {
            SmiNode n = (SmiNode) nodes.get(i);
            if (n.isMain()) {
                cnt++;
            }
            //cnt is the index (the xth) of main nodes find in the current graph
            if (cnt == index) {
                // Checked every iteration, so once cnt reaches index the current node is returned,
                // and it is always a main node when index is 1 or greater.
                return n;
            }
        }
        return null;
    }

    /*
     Additional methods to handle SmiGraph units (addGraph, getNodeIndex, cloneGraph)
     */
    /**
     * Merge an external Graph with this, by adding the nodes and edges of g into this
     */
    public void addGraph(SmiGraph g) {
        for (int i = 0; i < g.nodeCount(); i++) {
            // Nodes and bonds are shared, not copied, and the bonds are not added to node
            // adjacency lists again, since they already hold them.
            nodes.add(g.getNode(i));
        }
        for (int i = 0; i < g.edgeCount(); i++) {
            edges.add(g.getEdge(i));
        }

    }

    /**
     * Get position of SmiNode in this Graph's SmiNode vector
     * @param node to search (SmiNode)
     * @return int index (-1 if not found)
     */
    public int getNodeIndex(SmiNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            // SmiNode does not override equals, so this matches by identity.
            if (nodes.get(i).equals(node)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Make a clone SmiGraph, the cloned nodes get a copy of the hydrogenized atoms too
     */
    public SmiGraph cloneGraph() {
        SmiGraph retVal = new SmiGraph();
        // Maps each original node to its copy so cloned bonds point at the new nodes.
        Hashtable table = new Hashtable(); //oldNode, newNode
        SmiNode n, node;
        String data;
        for (int i = 0; i < nodes.size(); i++) {
            n = (SmiNode) nodes.get(i);
            data = n.getData();
            node = new SmiNode(data);
            // Copies the hydrogen list so the clone does not share it with the original.
            node.setHydrogenizedAtoms(n.getHydrogenizedAtoms().cloneFiFo());
            retVal.addNode(node);
            table.put(n, node);
        }
        for (int i = 0; i < edges.size(); i++) {
            SmiBond e = (SmiBond) edges.get(i);
            SmiNode n1 = e.getStartNode();
            SmiNode n2 = e.getEndNode();
            int j0 = e.getConnectionPoint(0);
            int j1 = e.getConnectionPoint(1);
            // Main flags are not copied; all clone nodes are non-main.
            SmiBond edge = new SmiBond((SmiNode) table.get(n1), (SmiNode) table.get(n2), j0, j1, e.getMul());
            // addEdge also fills the new nodes' adjacency lists.
            retVal.addEdge(edge);
        }
        return retVal;
    }

    /**
     * draw method is used for troubleshooting... to see the structure of the adjacency lists
     */
    public void draw() {
        System.out.println("Nodes: ");
        for (int i = 0; i < nodes.size(); i++) {
            System.out.print("\t" + ((SmiNode) nodes.get(i)).getData());
            System.out.print("\t +hydr: ");
            ((SmiNode) nodes.get(i)).getHydrogenizedAtoms().look();
        }

        System.out.println("Edges: ");
        for (int i = 0; i < edges.size(); i++) {
            System.out.println("\t" + ((SmiBond) edges.get(i)).toString());
        }
    }
}
