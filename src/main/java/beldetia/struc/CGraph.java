package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Base class of graphs built from nodes and edges.
 */
public abstract class CGraph implements Cloneable, Serializable {
	private static final long serialVersionUID = 6209968193612740707L;

	protected static final int INITIAL_CAPACITY = 32;

	public static final int RMCLEANUP_NONE = 0;
    protected static final int RMCLEANUP_FIXCOMPONENT = 32;
    public static final int RMCLEANUP_ALL = -1;

    /**
     * When an edge is removed, it is also removed from the edge lists
     * of its end nodes.
     */
    public static final int RMCLEANUP_EDGES = 1;

    public static final int CACHE_REMOVE_ALL = 0;
    public static final int CACHE_REMOVE_CACHEMEMORY = 1;

    // root of the graph tree; this for roots, also used as the lock object
    protected transient CGraph superGraph;

    /**
     * The graph containing this one, or <code>null</code> for roots.
     */
    protected transient CGraph parentGraph;

    protected transient CNode[] nodes;
	protected transient int nodeCount;

	protected transient CEdge[] edges;
	protected transient int edgeCount;

	protected transient int[][] sssr = null;

	protected transient int[][] ctab = null;
	protected transient int[][] btab = null;

    protected transient int[] fragIds = null;
    protected transient int nFrags = 0;

	protected transient int[] grinv = null;
    protected int grinvOptions = 0;
	protected transient int nGrinv = 0;

    // connectivity change counter
	protected transient long grinvCC = 0;

	protected transient List cacheMemory;

	protected transient int[] sssrl2idx = null;

	protected CGraph(CGraph g, int ni, int ei) {
		nodes	= new CNode[ni];
		edges	= new CEdge[ei];

		nodeCount	= 0;
		edgeCount	= 0;

		if (g != null){
			superGraph = g.superGraph;
			parentGraph = g;
		} else {
		  	superGraph = this;
		  	parentGraph = null;
		}
	}

    protected boolean isRealNodeParent() {
		return true;
	}

	public Vector getNodeVector() {
		Vector v = new Vector(nodeCount);

		for (int i = 0; i < nodeCount; i++)
			v.addElement(nodes[i]);

		return v;
	}

	public Vector getEdgeVector() {
		Vector v = new Vector(edgeCount);

		for (int i = 0; i < edgeCount; i++)
			v.addElement(edges[i]);

		return v;
	}

	public int getNodeCount() {
		return nodeCount;
	}

	public CNode getNode(int i) {
		return nodes[i];
	}

	public void setNode(int i, CNode n) {
		setNode0(i, n);
		resetCtab();
	}

    /**
     * Inserts the node <CODE>n</CODE> at position <CODE>i</CODE>,
     * shifting the following nodes.
     * 
     * @param i the position of the new node
     * @param n the inserted node, should not be null
     */
    public final void insertNode(int i, CNode n) {
        insertNullNodes(i, 1);
        setNode(i, n);
    }

    /**
     * Inserts <tt>ins</tt> null nodes before the node at position <tt>ind</tt>.
     * The indices of the following nodes belonging to this graph are updated.
     *
     * @param ind the index before which the null nodes will be inserted
     * @param ins the number of nodes to be inserted
     */
    protected void insertNullNodes(int ind, int ins) {
    	
    	if(ins < 0){
    		throw new IllegalArgumentException("cannot insert " + ins + " atoms");
    	}
    	if(ins == 0){
    		return;
    	}
    	
    	// The grown array is sized exactly, with no spare room, and the two copies leave a gap of
    	// ins slots at ind.
    	if(nodeCount + ins > nodes.length){
    		CNode[] newNodes = new CNode[nodeCount + ins];
    		System.arraycopy(nodes, 0, newNodes, 0, ind);
    		System.arraycopy(nodes, ind, newNodes, ind + ins, nodeCount - ind);
    		nodes = newNodes;
    	} else {
    		System.arraycopy(nodes, ind, nodes, ind + ins, nodeCount - ind);
        	for(int i = ind; i < ind + ins; i++){
        		nodes[i] = null;
        	}
    	}
    	nodeCount += ins;
    	
    	// Only nodes owned by this graph keep an index field for this graph, so only their indices
    	// are moved on.
    	for(int i = ind + ins; i < nodeCount; i++){
    		CNode n = getNode(i);
    		if(n != null && n.getParent() == this){
    			n.index += ins;
    		}
    	}
    	
    	resetCtab();
    }

    /**
     * Inserts the specified edge at <CODE>i</CODE>.
     * @param i
     * @param e
     */
    public final void insertEdge(int i, CEdge e) {
        insertNullEdges(i, 1);
        setEdge(i, e);
    }

    /**
     * Inserts <tt>ins</tt> null edges before the edge at position <tt>ind</tt>.
     * The indices of the following edges belonging to this graph are updated.
     *
     * @param ind the index before which the null edges will be inserted
     * @param ins the number of edges to be inserted
     */
    protected void insertNullEdges(int ind, int ins) {

        if(ins < 0){
            throw new IllegalArgumentException("cannot insert " + ins + " bonds");
        }
        if(ins == 0){
            return;
        }

        if(edgeCount + ins > edges.length){
            CEdge[] newEdges = new CEdge[edgeCount + ins];
            System.arraycopy(edges, 0, newEdges, 0, ind);
            System.arraycopy(edges, ind, newEdges, ind + ins, edgeCount - ind);
            edges = newEdges;
        } else {
            System.arraycopy(edges, ind, edges, ind + ins, edgeCount - ind);
            for(int i = ind; i < ind + ins; i++){
                edges[i] = null;
            }
        }
        edgeCount += ins;

        for(int i = ind + ins; i < edgeCount; i++){
            CEdge n = getEdge(i);
            if(n != null && n.getParent() == this){
                n.index += ins;
            }
        }

        resetCtab();
    }

	public int getEdgeCount() {
		return edgeCount;
	}

	public CEdge getEdge(int i) {
		return edges[i];
	}
	
	/**
	 * If ce is a different object equal to the old edge, the nodes' edge lists are redirected to
	 * ce first so the old instance is not left behind in them. ce must not be null.
	 */
	public void setEdge(int index, CEdge ce){
		CEdge oldCe = edges[index];
		// The equality check dereferences ce, so a null edge fails here.
		if(ce != oldCe && ce.equals(oldCe)){
			for(int i = 0; i < nodeCount; i++){
				CNode cn = nodes[i];
				for(int j = 0; j < cn.getEdgeCount(); j++){
					if(cn.getEdge(j) == oldCe){
						cn.edges[j] = ce;
					}
				}
			}
		}
		edges[index] = ce;	
		ce.setParent(this);
		ce.setIndex(index);
		// CNode.add is called for both end nodes; whether duplicates are avoided depends on CNode.
		ce.getNode1().add(ce);
		ce.getNode2().add(ce);
		resetCtab();
	}
	
	public void replaceEdge(CEdge oldEdge, CEdge newEdge){
		int index = indexOf(oldEdge);
		if(index >= 0){
			setEdge(index, newEdge);
		}
	}
	
	public void add(CNode cn){
		addNode0(cn);
		resetCtab();
	}
	
	public void add(CEdge ce){
		addEdge0(ce);			
		ce.getNode1().add(ce);
		ce.getNode2().add(ce);
		resetCtab();
	}

    /**
     * Removes the <code>value</code> node from the graph. If the node is found and
     * removed all edges emanating from the node are also removed from the graph.
     *
     * @exception NullPointerException if <code>value</code> is <code>null</code>
     * @see #removeNode(int)
     * @see #removeNode(CNode i, int cleanupMode)
     * @see #removeNode(int, int)
     */
    public void removeNode(CNode value) {
        removeNode(value, RMCLEANUP_ALL);
    }

    /**
     * Removes the node of index <code>ind</code> from the graph. The node is
     * removed and all edges emanating from the node are also removed.
     *
     * @exception ArrayIndexOutOfBoundsException if the value of <code>ind</code> is
     *   negative or not less than <code>getNodeCount()</code>.
     * @see #removeNode(int, int)
     * @see #removeNode(CNode)
     * @see #removeNode(CNode, int)
     */
    public void removeNode(int ind) {
        removeNode(ind, RMCLEANUP_ALL);
    }

    /**
     * Removes the <code>value</code> edge from the graph.
     * If there is no such edge this method does nothing.
     *
     * @see #removeEdge(CEdge, int)
     * @see #removeEdge(int)
     * @see #removeEdge(int, int)
     */
    public void removeEdge(CEdge value) {
        removeEdge(value, RMCLEANUP_ALL);
    }

    /**
     * Removes the specified edge by index on this graph.
     *
     * @exception  ArrayIndexOutOfBoundsException  if the specified index
     *             does not exist.
     * @see #removeEdge(CEdge)
     * @see #removeEdge(CEdge, int)
     * @see #removeEdge(int, int)
     */
    public void removeEdge(int ind) {
        removeEdge(ind, RMCLEANUP_ALL);
    }

	public void removeAllEdges(){
		edges = new CEdge[INITIAL_CAPACITY];
		edgeCount = 0;
		for (int i = nodeCount-1; i >= 0; i--){
			CNode cn = nodes[i];
			cn.removeAllEdges();
		}
		resetCtab();
	}

	public void removeAll(){
		nodeCount 	= 0;
		edgeCount 	= 0;
		nodes 		= new CNode[INITIAL_CAPACITY];
		edges 		= new CEdge[INITIAL_CAPACITY];
		resetCtab();
	}


    /**
     * Rebuilds the edge list from the edges of the nodes
     * whose other end node is also in this graph.
     */
    public void regenEdges() {
        List tmp = new ArrayList();

        for (int i = 0; i < nodeCount; i++){
            CNode n1 = nodes[i];
            int nb = n1.nedges;
            CEdge[] v = n1.edges;

            for (int j = 0; j < nb; j++){
                CEdge e = v[j];
                if(!tmp.contains(e)){
                    CNode n2 = e.getOtherNode(n1);
                    int i2 = findNode(n2);
                    if (i2 >= 0) {
                        tmp.add(e);
                    }
                }
            }
        }

        edges = new CEdge[tmp.size()];
        edgeCount = 0;
        for (int i = 0; i < tmp.size(); i++) {
            CEdge e = (CEdge)tmp.get(i);
            addEdge0(e);
        }
        resetCtab();
    }

    /**
     * Returns an array of the edges contained in this graph.
     *
     * @return   an array of the edges contained in this graph.
     */
    public CEdge[] getEdgeArray() {
        CEdge[] e = new CEdge[edgeCount];
        System.arraycopy(edges, 0, e, 0, edgeCount);
        return e;
    }

    /**
     * Selection-style reordering: edges are ordered by the position of their first equal entry in
     * order, and edges not listed go to the end. This is O(n²·m).
     */
    public void sortEdgesAccordingTo(CEdge[] order) {
        boolean changed = false;
        for (int i = 0; i < edgeCount; i++) {
            CEdge ei = edges[i];
            int ig = Integer.MAX_VALUE;
            for (int k = 0; k < order.length; k++){
                if (ei.equals(order[k])){
                    ig = k;
                    break;
                }
            }

            for (int j = i + 1; j < edgeCount; j++) {
                CEdge ej = edges[j];

                int jg = Integer.MAX_VALUE;
                for (int k = 0; k < order.length; k++){
                    if (ej.equals(order[k])){
                        jg = k;
                        break;
                    }
                }

                // After the swap, ei and ig follow the edge now at position i, so the comparisons
                // that follow use the current minimum.
                if (ig > jg) {
                    edges[i] = ej;
                    edges[j] = ei;
                    if (ej.getParent() == this){
                        ej.setIndex(i);
                    }
                    if (ei.getParent() == this){
                        ei.setIndex(j);
                    }
                    ei = ej;
                    ig = jg;
                    changed = true;
                }
            }
        }

        if (changed){
            resetCtab();
        }
    }

    /**
     * A node owned by this graph has its index read directly; any other node is found by identity
     * search, and -1 is returned if it is absent.
     */
    public int indexOf(CNode n) {
        return (n.getParent() == this) ? n.index : findNode(n);
    }

    /**
     * findEdge compares with equals rather than identity, so an equal edge owned by another graph
     * can match.
     */
    public int indexOf(CEdge e) {
        return (e.getParent() == this) ? e.getIndex() : findEdge(e);
    }

    /**
     * Any object that is not a CNode is cast to CEdge, so other types throw ClassCastException.
     */
    public boolean contains(Object o) {
		return (o instanceof CNode) ? indexOf((CNode)o) != -1 : indexOf((CEdge)o) != -1;
    }

	public boolean isEmpty() {
		return (getNodeCount() == 0) && (getEdgeCount() == 0);
	}

	/**
	 * Matches each node to an unused node of g with the same invariant value, equal neighbour
	 * invariants and equal properties. This greedy check takes the first candidate and never
	 * backtracks.
	 */
	public boolean isSimilarTo(CGraph g) {
		if (getNodeCount() != g.getNodeCount() || getEdgeCount() != g.getEdgeCount())
			return false;

		int[] gi = getGrinv();
		int[] gj = g.getGrinv();
		int[][] ctab = getCtab();
		int[][] ctabg = g.getCtab();
		boolean[] visited = new boolean[gj.length];
		loop: for (int i = 0; i < gi.length; i++) {
			CNode nodeI = getNode(i);
			for (int j = 0; j < gj.length; j++)
				if (!visited[j] && gj[j] == gi[i])
				{
					if (!testGraphInvEqualityInNeighbors(ctab[i], gi, ctabg[j], gj)) {
						return false;
					}

					CNode nodeJ = g.getNode(j);

					if (!nodeJ.haveEqualProperties(nodeI) || !nodeJ.haveSimilarEdges(nodeI)) {
						return false;
					}

					visited[j] = true;
					continue loop;
				}

			return false;
		}

		return true;
	}

	/**
	 * Counts how many neighbour invariants of one node can be paired one to one with those of the
	 * other; all must pair.
	 */
	private static boolean testGraphInvEqualityInNeighbors(int ctabi[], int gi[], int ctabj[], int gj[]){
		int n = ctabi.length;
		if (ctabj.length != n) {
			return false;
		}
		boolean visited[] = new boolean[n];
		int m = 0;
		for(int k = 0; k < n; k++){
			int gValue = gj[ctabj[k]];
			for(int l = 0; l < n; l++){
				if(visited[l]) {
					continue;
				}
				if(gi[ctabi[l]] == gValue){
					visited[l] = true;
					m++;
					break;
				}
			}
		}
		return m == n;
	}

	/**
	 * True only for a single cycle: at least 3 nodes, every node of degree 2, and a walk from node
	 * 0 reaching them all, so two separate rings fail.
	 */
	public boolean isRing() {
		int[][] ctab = getCtab();
		int n = ctab.length;
		if (n < 3) {
			return false;
		}

		for (int i = 0; i < n; i++) {
			if (ctab[i].length != 2) {
				return false;
			}
		}

		int k = 0;
		boolean visited[] = new boolean[n];
		visited[0] = true;
		for (int i = 1; i < n; i++) {
			for (int j = 0; j < 2; j++) {
				int k2 = ctab[k][j];
				if (!visited[k2]) {
					k = k2;
					visited[k2] = true;
					break;
				}
			}
		}

		for (int i = 0; i < n; i++) {
			if (!visited[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True when every node has the same invariant value, and also when there are no nodes.
	 */
	public boolean isSymmetric() {
		int[] g = getGrinv();
		for(int i = 1; i < g.length; i++){
			if(g[i] != g[0]){
				return false;
			}
		}
		return true;
	}

    /**
     * Removes the node <code>value</code> from this graph together with its edges.
     * The cleanup flags are passed on to the edge removal.
     *
     * @exception NullPointerException if <code>value</code> is <code>null</code>
     * @see CGraph#RMCLEANUP_ALL
     * @see CGraph#RMCLEANUP_EDGES
     * @see CGraph#RMCLEANUP_NONE
     */
    public void removeNode(CNode value, int cleanup) {
        int i = indexOf(value);
        if (i >=0){
            removeNode0(i, cleanup);
        }
    }

    /**
     * Removes the given node and its edges from the graph.
     * Properly cleans the reference to the graph from the node.
     * @param i the index of node in this graph
     * @param cleanup the cleanup flag
     * @see CGraph#RMCLEANUP_ALL
	 * @see CGraph#RMCLEANUP_EDGES
	 * @see CGraph#RMCLEANUP_NONE
     */
    public void removeNode(final int i, final int cleanup) {
        removeNode0(i, cleanup);
    }

    /**
     * The node is taken out of the array first and its edges afterwards, so later nodes are
     * already renumbered when edge removal runs.
     */
    private void removeNode0(int i, int cleanup){

        CNode n = nodes[i];
        CEdge[] v = n.edges;
        nodeCount--;
        System.arraycopy(nodes, i + 1, nodes, i, nodeCount - i);
        nodes[nodeCount] = null;

        if (n.getParent() == this) {
            n.parentGraph = null;
        }

        // Indices are decremented only for nodes this graph owns, matching how the index field is
        // used in indexOf.
        for(int k = nodeCount - 1; k >= i; k--){
            CNode np = getNode(k);
            if(np.getParent() == this){
                np.index--;
            }
        }

        // Iterates backward because removeEdge with RMCLEANUP_EDGES removes entries from this
        // node's edge array.
        for (int k = n.nedges - 1; k >= 0; k--) {
            removeEdge(v[k], cleanup);
        }

        resetCtab();
    }

    /**
     * Removes the edge <code>value</code> from the graph if it is present.
     * @param value the edge to remove
     * @param cleanup the cleanup flags
     */
    protected void removeEdge(CEdge value, int cleanup) {
        int n = edgeCount;
        for (int i = 0; i < n; i++) {
            if (edges[i] == value) {
                removeEdge0(i, cleanup);
                return;
            }
        }
    }

    /**
	 * Finds the edge at the given position and removes it from the graph.
	 * @param i the index of a bond
	 * @param cleanupFlags e.g. <CODE>CGraph.RMCLEANUP_NONE</CODE>
	 */
	protected void removeEdge(final int i, final int cleanupFlags) {
		removeEdge0(i, cleanupFlags);
	}

    /**
     * Edges after i shift down by one, and only those owned by this graph are renumbered. With
     * RMCLEANUP_EDGES the edge is also removed from both end nodes.
     */
    private void removeEdge0(final int i, final int cleanupFlags) {
        final CEdge b = edges[i];

        edgeCount--;
        System.arraycopy(edges, i + 1, edges, i, edgeCount - i);
        edges[edgeCount] = null;
		if (b.getParent() == this) {
			b.setParent(null);
		}

        for (int k = edgeCount - 1; k >= i; k--) {
            final CEdge bk = getEdge(k);
			if (bk.getParent() == this) {
				bk.setIndex(bk.getIndex() - 1);
			}
        }

        if ((cleanupFlags & RMCLEANUP_EDGES) != 0) {
            final CNode n1 = b.getNode1();
            final CNode n2 = b.getNode2();

            if (n1 != null) {
				n1.removeEdge(b);
			}
            if (n2 != null){
				n2.removeEdge(b);
			}
        }

        resetCtab();
    }

	/**
	 * Adds the given graph's nodes and edges to this graph.
	 * Nodes and edges already contained only get their parent and index updated.
	 * @param graph the graph whose contents are added
	 */
	protected void fuse0(final CGraph graph) {
		final int na = nodeCount;
		final int nb = edgeCount;

		for (int i = 0; i < graph.getNodeCount(); i++) {
			final CNode node = graph.getNode(i);
			int j = indexOf(node);
			if (j < 0) {
				addNode0(node);
			} else {
				node.parentGraph = this;
				node.index = j;
			}
		}

		for (int i = 0; i < graph.getEdgeCount(); i++) {
			final CEdge edge = graph.getEdge(i);

			int j = indexOf(edge);
			if (j < 0) {
				addEdge0(edge);

				if(edge.getParent() == this){
					CNode node = edge.getNode1();
					if(node.getParent() == this && node.indexOf(edge) < 0 && contains(node)){
						node.add(edge);
					}
					node = edge.getNode2();
					if(node.getParent() == this && node.indexOf(edge) < 0 && contains(node)){
						node.add(edge);
					}
				}
			} else {
				edge.setParent(this);
				edge.setIndex(j);
			}
		}

		if (nodeCount != na || edgeCount != nb) {
			resetCtab();
		}
	}

	/**
	 * Adds the given graph's nodes and edges to this graph.
	 * @param graph the graph whose nodes and edges are added to the graph
	 */
	public void fuse(final CGraph graph) {
		fuse0(graph);
	}

    /**
     * Moves all edges of merged onto that, then takes merged out of the graph. An edge joining the
     * two nodes becomes a loop and is dropped. When both nodes already have an edge to the same
     * neighbour, overridesAtMerge decides which edge survives.
     */
    public void mergeNodes(final CNode that, final CNode merged) {
    	int removedNodeIndex = -1;
		if (that != merged) {
			for (int i = merged.nedges - 1; i >= 0; i--) {
				CEdge edge = merged.edges[i];
				int edgeIndex = indexOf(edge);
				if (edge.getNode1() == merged) {
					edge.setNode1(that);
				}
				if (edge.getNode2() == merged) {
					edge.setNode2(that);
				}

				int j = that.indexOf(edge);

				if (edge.getNode1() == that && edge.getNode2() == that) {

					merged.removeEdge(i);

					if(j >= 0) {
						that.removeEdge(j);
					}
					// remove edge from graph
					if(edgeIndex >= 0){
						removeEdge(edgeIndex);
					}

				} else if (j >= 0) {
					CEdge edge2 = that.edges[j];
					CEdge newedge, oldedge;
					if (edge.overridesAtMerge(edge2)) {
						newedge = edge;
						oldedge = edge2;
						that.edges[j] = newedge;
					} else {
						newedge = edge2;
						oldedge = edge;
					}
					// Removing both edges and adding the survivor again gives it a fresh index and
					// adds it back to its end nodes' lists.
					removeEdge(oldedge);
					removeEdge(newedge);
					add(newedge);

					CNode inode = newedge.getOtherNode(that);

					for (int k = inode.nedges - 1; k >= 0; k--) {
						if (inode.edges[k] == oldedge) {
							inode.removeEdge(k);
							break;
						}
					}
				} else {

					if(contains(that)){
						if(contains(edge)){
							that.add(edge);
						} else {
							add(edge);
						}
					} else {
						that.add(edge);
					}
				}
			}

			merged.removeAllEdges();

			removedNodeIndex = indexOf(merged);

			if(removedNodeIndex >= 0){
				if(contains(that)){
					removeNode(removedNodeIndex);
				} else {
					// If that is not in this graph, it takes over the position of merged so the
					// node order stays the same.
					setNode(removedNodeIndex, that);
				}
			} else {
				removeNode(merged);
			}
		}

		if(!contains(that)){
			if(removedNodeIndex >= 0){
				insertNode(removedNodeIndex, that);
			} else {
				add(that);
			}
		}

		for(int i = 0; i < that.nedges; i++){
			CEdge e = that.edges[i];
			if(!contains(e)){
				add(e);
			}
		}

		resetCtab();
	}

	/**
	 * An empty g is never reported as contained.
	 */
	public boolean contains(CGraph g) {
		final int n = g.getNodeCount();

		for (int i = 0; i < n; i++)
			if (indexOf(g.getNode(i)) < 0) {
				return false;
			}

		return n != 0;
	}

	/**
     * <p> Copies this graph into <code>graph</code>, cloning the nodes and edges.
     * The cloned nodes refer to the cloned edges and the cloned edges to the
     * cloned nodes. Edges leading out of this graph are dropped from the
     * cloned nodes.
     */
	protected void clonecopy(CGraph graph) {
		if (parentGraph == null) {
			graph.superGraph = graph;
			graph.parentGraph = null;
		}

		CNode node;

		graph.nodes = new CNode[nodeCount];
		graph.nodeCount = 0;
		for (int i = 0; i < nodeCount; i++) {
			node = nodes[i];
			CNode newNode = (CNode) node.clone();
			newNode.nedges = node.nedges;
			newNode.edges = new CEdge[node.nedges];
			System.arraycopy(node.edges, 0, newNode.edges, 0, node.nedges);
			graph.addNode0(newNode);
		}

		graph.edges = new CEdge[edgeCount];
		graph.edgeCount = 0;

		for (int i = 0; i < edgeCount; i++) {
			final CEdge edge = edges[i];
			final CEdge newEdge = (CEdge) edge.clone();

			graph.addEdge0(newEdge);
		}

        boolean xbondFound = false;
        int n = nodeCount;

        for (int i = 0; i < n; i++) {
            CNode oldNode = nodes[i];
            CNode newNode = graph.nodes[i];

			// Runs backward so removing an edge that leads out of this graph does not disturb the
			// entries not yet visited.
			for (int k = oldNode.nedges - 1; k >= 0; k--) {
				CEdge oldEdge = oldNode.edges[k];

                int j = indexOf(oldEdge);

				if (j >= 0) {
					CEdge newEdge = graph.edges[j];
					newNode.edges[k] = newEdge;

					if (newEdge.getNode1() == oldNode) {
						newEdge.setNode1(newNode);
					}

					if (newEdge.getNode2() == oldNode) {
						newEdge.setNode2(newNode);
					}
				}
				else {
					// Xbond
					newNode.removeEdge(k);
					xbondFound = true;
				}
			}
		}

		// When an edge leading out of the graph was dropped, the copied tables might not match the
		// clone, so they are left to be rebuilt.
		if ((ctab != null) && !xbondFound){
			graph.ctab = new int[ctab.length][];

			for(int i=0;i < ctab.length;i++){
				graph.ctab[i] = new int[ctab[i].length];
				System.arraycopy(ctab[i],0,graph.ctab[i],0,ctab[i].length);
			}
		}
		else {
			graph.ctab = null;
		}

		if ((btab != null) && !xbondFound){
			graph.btab = new int[btab.length][];

			for(int i=0;i < btab.length;i++){
				graph.btab[i] = new int[btab[i].length];
				System.arraycopy(btab[i],0,graph.btab[i],0,btab[i].length);
			}
		}
		else {
			graph.btab = null;
		}

		if (grinv != null) {
			graph.grinv = new int[grinv.length];
			System.arraycopy(grinv, 0, graph.grinv, 0, grinv.length);
		}
		else {
			graph.grinv = null;
		}

		graph.nGrinv = nGrinv;

		graph.grinvCC = grinvCC;
		graph.grinvOptions = grinvOptions;
	}

	/**
	 * Copies this graph into the target graph, sharing the nodes, edges and cached tables.
	 */
	public void clonelesscopy(CGraph graph) {
		// Arrays are copied, but the nodes, edges and cached tables are shared with this graph.
		if (parentGraph == null) {
			graph.superGraph = graph;
		}

		graph.nodes = new CNode[nodeCount];
		graph.nodeCount = nodeCount;
		System.arraycopy(nodes, 0, graph.nodes, 0, nodeCount);

		graph.edges = new CEdge[edgeCount];
		graph.edgeCount = edgeCount;
		System.arraycopy(edges, 0, graph.edges, 0, edgeCount);

		graph.ctab = ctab;
		graph.btab = btab;
		graph.grinv = grinv;
		graph.nGrinv = nGrinv;
		graph.grinvCC = grinvCC;
		graph.grinvOptions = grinvOptions;
	}

	public abstract Object clone();

	/**
	 * Returns a brief description of the graph object.
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String s = super.toString();
		int i = s.lastIndexOf('.');
		StringBuffer sb = new StringBuffer(i>=0 ? s.substring(i+1) : s);
		int na = nodeCount;
		int nb = edgeCount;

		if(na != 0 || nb != 0){
			sb.append('[');
			boolean empty = true;
			if(na != 0){
				sb.append(na);
				sb.append("a,");
				empty = false;
			}
			if(nb != 0){
				sb.append(nb);
				sb.append("b,");
				empty = false;
			}
			if(!empty){
				sb.setLength(sb.length() - 1);
			}
			sb.append(']');
		}
		return sb.toString();
	}

	public final int[][] getSSSR() {
		if (sssr == null) {
			CallbackIface ringgraph = (CallbackIface) MarvinModule.load("SSSR", null);
			ringgraph.callback("setGraph", this);
			sssr = (int[][]) ringgraph.callback("findSSSR", null);
		}

		return sssr;
	}

	public int[][] getCtab() {
		if (ctab == null)
			regenCtabs();

		return ctab;
	}

    /**
     * @return the matrix of bond indecies
     */
	public int[][] getBtab() {
		if (ctab == null)
			regenCtabs();

		return btab;
	}


    /**
     * Calculates the graph invariants.
     * Not supported in this base class.
	 *
	 * @param in an input array
     * @return the number of graph invariants
     */

	public int getGrinv(final int[] in) {
		throw new RuntimeException("Graph invariant calculation is not supported for the CGraph base class");
	}

    /**
     * In this class getGrinv(int[]) always throws, so subclasses must fill grinv.
     */
    protected int[] getGrinv() {
        if(grinv == null){
			getGrinv(null);
        }

        return grinv;
    }

	public final long getGrinvCC() {
		return grinvCC;
	}

    protected final void setGrinvCC(long grinvCC) {
		this.grinvCC = grinvCC;
	}

	/**
	 * Any change of the counter makes a restored cache snapshot invalid, because restoreCache
	 * compares this value.
	 */
	protected final void incGrinvCC() {
		grinv = null;
		grinvCC++;
	}

    /**
     * To notify free subgraphs that do not have a parent to be notified about connectivity change
     */
    public final void incGrinvCCOnly() {
        grinvCC++;
    }

    /**
     * To consistently notify all subgraphs of connectivity change we notify the whole ::PARENT:: chain
     */
    protected final void resetGrinvInParents(){
        CGraph graph = this;
        do {
            graph.incGrinvCC();
            graph = graph.getParent();
        } while(graph != null);
    }

    /**
     * Identifies the connected components of the graph.
     * @return the component id of each node
     */
    public final int[] findComponentIds() {
		return findComponentIds(null);
    }

    /**
     * Identifies the connected components of the graph.
     * If <code>inds</code> is given, only those nodes are considered.
     * @param inds a set of indices of subgraph
     */
    public final int[] findComponentIds(int[] inds) {
        // Union-find over node indices: x[i] == i marks a root. With inds given, nodes not listed
        // stay -1 and their edges are skipped. Roots are always joined toward the smaller index,
        // so each component id is its smallest node index, for example nodes 0-2 and 3-4 give ids
        // 0,0,0,3,3.
        int nn = getNodeCount();
        int[] x = new int[nn];
		if(inds != null){
			for (int i = 0; i < x.length; i++) {
				x[i] = -1;
			}
			for (int i = 0; i < inds.length; i++){
				x[inds[i]] = inds[i];
			}
		} else {
	        for (int i = 0; i < x.length; i++) {
	            x[i] = i;
	        }
		}

        for (int j = getEdgeCount() - 1; j >= 0; j--) {
            CEdge e = getEdge(j);
            int i1 = indexOf(e.getNode1());
            if (x[i1] < 0) {
				continue;
			}
            int i2 = indexOf(e.getNode2());
            if (x[i2] < 0) {
				continue;
			}

            while (x[i1] != i1) {
				i1 = x[i1];
			}
            while (x[i2] != i2) {
				i2 = x[i2];
			}
            if (i1 > i2) {
                x[i1] = i2;
            }
            else {
                x[i2] = i1;
            }
        }

		// With inds the result is indexed in the same order as inds, not by node index.
		if(inds != null){
			int[] cids = new int[inds.length];
			for (int i = 0; i < inds.length; i++) {
				int t = inds[i];
				while (x[t] != t) {
					t = x[t];
				}
				cids[i] = t;
			}
			return cids;
		} else {
	        // Flattens every chain so each entry directly holds its root.
	        for (int i = 0; i < x.length; i++) {
	            int t = i;
	            while (x[t] != t) {
					t = x[t];
				}
	            x[i] = t;
	        }
		}
        return x;
    }

    public final int getFragCount() {
        if(fragIds == null){
            regenFragIds();
        }
        return nFrags;
    }

    /**
     * @return int[] an int array of colour indices of nodes whereby nodes with connectivity belong to the same fragment
     * are indexed by the same colour
     */
    public final int[] getFragIds() {
        if(fragIds == null){
            regenFragIds();
        }
        return fragIds;
    }

    /**
     * Builds one new graph of class cl for each fragment, or returns null if cl cannot be
     * instantiated. Each edge is added once, from the end with the smaller node index.
     */
    public CGraph[] findFrags(Class cl) {
        int[][] ctab = getCtab();
        int[][] btab = getBtab();

        int[] fragIds = getFragIds();
        CGraph[] frags = new CGraph[nFrags];
        // Adding nodes to a fragment changes their parent; the original parents are saved here and
        // checked again afterwards.
        CGraph[] parents = beginNodeCorruption();
        int fragId;
        for (int atom = 0; atom < fragIds.length; atom++) {
            fragId = fragIds[atom];
            CGraph frag = frags[fragId];

            if (frag == null) {
                try {
                    frag = frags[fragId] = (CGraph) cl.newInstance();
                }
                catch (Exception ex) {
                    return null;
                }

                makeItSimilar(frag);
            }

            frag.add(getNode(atom));

            int[] neighbors = ctab[atom];
            int neighbor;
            for(int i=0; i<neighbors.length;i++){
                neighbor = neighbors[i];
                if(neighbor > atom && fragIds[neighbor] == fragId){
                    CEdge edge = getEdge(btab[atom][neighbor]);
					frag.add(edge);
				}
            }
        }
        endNodeCorruption(parents);

        return frags;
    }

    public final void findFrag(int i, CGraph frag) {
        int[] fragIds = getFragIds();
        findFragById(fragIds[i], frag);
    }

    /**
     * Adds the nodes and edges of the given fragment to frag, skipping any that frag already
     * contains, so it can be called repeatedly on the same target.
     */
    public final void findFragById(int fragId, CGraph frag) {
        int[][] ctab = getCtab();
        int[][] btab = getBtab();

        int[] fragIds = getFragIds();
        CGraph[] parents = beginNodeCorruption();
        int neighbor;
        for (int atom = 0; atom < fragIds.length; atom++) {
            if (fragIds[atom] == fragId) {
				CNode node = getNode(atom); 
				if(!frag.contains(node)){
					frag.add(node);
				}

                int[] neighbors = ctab[atom];
                for (int j = 0; j < neighbors.length; j++) {
                    neighbor = neighbors[j];
                    if (neighbor > atom && fragIds[neighbor] == fragId) {
                        CEdge edge = getEdge(btab[atom][neighbor]);
						if(!frag.contains(edge)){
							frag.add(edge);
						}
                    }
                }
            }
        }
        endNodeCorruption(parents);
    }

	private CGraph[] beginNodeCorruption(){
		CGraph[] parents = new CGraph[getNodeCount()];
		for (int i = 0; i < parents.length; i++) {
			parents[i] = getNode(i).getParent();
		}
		return parents;
	}

	/**
	 * A node whose parent changed and whose earlier parent was a real node parent is taken back
	 * out of this graph without edge cleanup. The loop runs from the end because removal shifts
	 * the later indices.
	 */
	private void endNodeCorruption(CGraph[] parents){
		for (int i = parents.length-1; i >= 0; i--) {
			CNode node = getNode(i);
			CGraph parent = parents[i];
			if (node.getParent() != parent && parent != null && parent.isRealNodeParent()) {
				removeNode(node, CGraph.RMCLEANUP_NONE);
			}
		}
	}

    public final Object getLock() {
		return superGraph;
	}

    /**
     * Return this graph's ::PARENT::, <code>null</code> for roots
     */
    public final CGraph getParent() {
		return parentGraph;
	}

    public final CGraph getForefather() {
		return superGraph;
	}

	public void pack(){
		int n = nodeCount;
		CNode[] newNodes = new CNode[n];
		System.arraycopy(nodes, 0, newNodes, 0, n);
		nodes = newNodes;
		for(int i=0; i<n; i++)
			nodes[i].pack();

		n = edgeCount;
		CEdge[] newEdges = new CEdge[n];
		System.arraycopy(edges, 0, newEdges, 0, n);
		edges = newEdges;
	}

    public abstract CGraph newInstance();

    protected void makeItSimilar(CGraph g) { }

    /**
     * Clears the cached tables and bumps the connectivity counter on this graph and on every
     * parent up to the root, because a change in a subgraph also changes every graph that contains
     * it. btab is not cleared; it is rebuilt together with ctab, since getBtab checks ctab.
     */
    protected void resetCtab() {
        CGraph graph = this;
        do {
			graph.ctab = null;
			graph.fragIds = null;
			graph.sssr = null;
			graph.sssrl2idx = null;
            graph.incGrinvCC();
            graph = graph.parentGraph;
        } while(graph != null);
    }

	protected final int findNode(CNode n) {
		for (int i = 0; i < nodeCount; i++)
			if (nodes[i]==n) {
				return i;
			}
		return -1;
	}

	protected final int findEdge(CEdge b) {
		for (int i = 0; i < edgeCount; i++)
			if (edges[i].equals(b)) {
				return i;
			}
		return -1;
	}

	/**
	 * Rebuilds the adjacency cache: ctab[i] lists the indices of nodes joined to node i, and
	 * btab[i][j] holds the index of the edge between nodes i and j, or -1. Only edges whose both
	 * ends and the edge itself belong to this graph are recorded, so edges leading out of a
	 * subgraph are left out.
	 */
	protected void regenCtabs() {
		final int na = nodeCount;

		ctab = new int[na][];
		btab = new int[na][];
		final int[] tmp = new int[na];
		int k;

		for (int i = 0; i < na; i++) {
			btab[i] = new int[na];
			// Only row 0 is filled with -1 here; the loop that follows copies it into every other
			// row.
			btab[0][i] = -1;
		}

		for (int i = 1; i < na; i++) {
			System.arraycopy(btab[0], 0, btab[i], 0, na);
		}

		for (int i = 0; i < na; i++) {
			CNode node = nodes[i];
			k = 0;
			int nb = node.getEdgeCount();

			for (int j = 0; j < nb; j++) {
				CEdge b = node.getEdge(j);
				CNode n2 = b.getOtherNode(node);
				// The stored index is trusted only when this graph owns the node; otherwise a
				// linear search finds its position, and -1 means the neighbour lies outside this
				// graph.
				int iaa = n2.getParent() == this ? n2.index: findNode(n2);

				if (iaa >= 0) {
					// If the reverse pair was already seen from the other end, that edge index is
					// reused instead of searching the edge list again.
					int ib = btab[iaa][i];
					if (ib < 0) {
						ib = b.getParent() == this ? b.getIndex() : findEdge(b);
					}
					if (ib >= 0) {
						tmp[k++] = iaa;
						btab[i][iaa]=ib;
					}
				}
			}

			// ctab rows are sized exactly to the number of neighbours found, so ctab[i].length is
			// the degree of node i within this graph.
			System.arraycopy(tmp, 0, ctab[i] = new int[k], 0, k);
		}

	}

    /**
     * Numbers the fragments 0, 1, 2, ... in order of their lowest node index by flooding from each
     * node not yet labelled. Recursion depth grows with the size of the fragment.
     */
    private final void regenFragIds() {
        int[][] ctab = getCtab();

        fragIds = new int[ctab.length];
        for(int i=0; i<fragIds.length; i++){
            fragIds[i] = -1;
        }

        nFrags = 0;
        for (int atom = 0; atom < ctab.length; atom++) {
            if(fragIds[atom] < 0){
                fragIds[atom] = nFrags++;
                spread(atom, fragIds, ctab);
            }
        }
    }

    private final void spread(int start, int[] fragIds, int[][] ctab){
        int neighbor;
        for(int j=ctab[start].length - 1; j>=0; j--){
            neighbor = ctab[start][j];
            if(fragIds[neighbor] < 0){
                fragIds[neighbor] = fragIds[start];
                spread(neighbor, fragIds, ctab);
            }
        }
    }

    /**
     * Appends the object node to the end of the nodes array.
     * Assumes nodes array is not null.
     */
    protected void addNode0(CNode node) { 
        int i = addNodeWithoutChangingIt(node);
        node.parentGraph = this;
        node.index = i;
    }

    /**
	 * Appends the node to the end of the nodes array and increments
	 * the nodeCount. Assumes nodes array is not null.
	 *
	 * @return the index of the added node
	 */
	protected final int addNodeWithoutChangingIt(CNode node) {
    	int i = nodeCount;
    	if(i >= nodes.length){
    		// Grows to (i+1)*2, for example 32 slots become 66.
    		CNode[] newNodes = new CNode[(i + 1) * 2];
			System.arraycopy(nodes, 0, newNodes, 0, i);
	    	nodes = newNodes;
    	}
    	nodes[i] = node;
    	nodeCount++;

    	return i;
    }

    /**
     * Overwrites the <tt>index</tt> node of the graph with <tt>ce</tt>.
     * Previous node at the same <tt>index</tt> gets its parent nullified
     *
     * @exception ArrayIndexOutOfBoundsException if the index is negative or not less than the length of the nodes array
     *
     * @param index the index of the node
     * @param ce the inserted node
     */
    protected void setNode0(int index, CNode ce) {
        // Releases the old node only if it was owned by this graph and is being replaced by a
        // different node.
        CNode oldCe = nodes[index];
        if (ce != oldCe &&
                oldCe != null &&
                oldCe.getParent() == this) {
            oldCe.parentGraph = null;
        }
        nodes[index] = ce;
        ce.parentGraph = this;
        ce.index = index;
    }

    /**
     * Appends the object edge to the end of the edges array.
     * Assumes edges array is not null.
     */
    protected void addEdge0(CEdge edge) {
        int i = addEdgeWithoutChangingIt(edge);
        edge.setParent(this);
        edge.setIndex(i);
    }

	/**
	 * The same as {@link #addNodeWithoutChangingIt addNodeWithoutChangingIt}
	 * but for edges.
	 */
	protected final int addEdgeWithoutChangingIt(CEdge edge) {
    	int i = edgeCount;
		if(i >= edges.length){
			CEdge[] newEdges = new CEdge[(i + 1) * 2];
			System.arraycopy(edges, 0, newEdges, 0, i);
			edges = newEdges;
		}
		edges[i] = edge;
		edgeCount++;
		return i;
    }

	/**
	 * The first six slots hold the counter and the cached tables; the remaining size slots are
	 * left for callers to fill. Each call pushes onto a stack that restoreCache pops.
	 */
	protected Object[] saveCache(int size) {
		Object[] x = new Object[6 + size];

		x[0] = new Long(getGrinvCC()); // marks the structure
		x[1] = ctab;
		x[2] = btab;
		x[3] = sssr;
		x[4] = fragIds;
		x[5] = grinv;

		if(cacheMemory == null){
			cacheMemory = new ArrayList();
		}
		cacheMemory.add(x);

		return x;
	}

	/**
	 * Pops the most recent snapshot pushed by saveCache. The cached tables are put back only if
	 * the connectivity counter has not changed since it was saved; otherwise null is returned and
	 * the snapshot is discarded anyway.
	 */
	protected Object[] restoreCache(int size) {
		if(cacheMemory == null ){
			return null;
		}
		int k = cacheMemory.size();
		if(k == 0){
			return null;
		}

		Object[] x = (Object[])cacheMemory.remove(k-1);

		long g_stored = ((Long) x[0]).longValue(); // marks the structure
		long g_now = getGrinvCC();

		if (g_stored == g_now) {
			ctab  = (int[][])x[1];
			btab  = (int[][])x[2];
			sssr  = (int[][])x[3];
			fragIds = (int[])x[4];
			grinv = (int[])x[5];

			return x;
		}

		return null;
	}

    // = Serializable method
    private void writeObject(ObjectOutputStream oos) throws IOException {
		// The format version is checked on reading, and higher versions are rejected.
		oos.writeByte(0); // version

		oos.writeInt(nodeCount);
		for(int i = 0; i < nodeCount; i++) {
			oos.writeObject(nodes[i]);
		}

		oos.writeInt(edgeCount);
		for(int i = 0; i < edgeCount; i++) {
			oos.writeObject(edges[i]);
		}

		oos.writeObject(parentGraph); // parent graph or null
		oos.writeObject(superGraph); // this or graph root
    }

    // = Serializable method
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if(version > 0) {
            throw new IOException("Cannot deserialize graph with future version ("+version+")");
        }

        nodeCount = ois.readInt();
        nodes = new CNode[nodeCount];
        for(int i = 0; i < nodeCount; i++){
            nodes[i] = (CNode)ois.readObject();
        }

        edgeCount = ois.readInt();
        edges = new CEdge[edgeCount];
        for(int i = 0; i < edgeCount; i++){
            edges[i] = (CEdge)ois.readObject();
        }

        parentGraph = (CGraph)ois.readObject(); // parent
        superGraph = (CGraph)ois.readObject(); // this or graph root
    }

    /**
     * Removes casched information in the subgraph.
     * @param flags
     */
    public void clearCachedInfo(int flags) {
		// Only the snapshot stack is cleared, for either flag.
		if(flags == CACHE_REMOVE_ALL || (flags & CACHE_REMOVE_CACHEMEMORY) != 0){
			cacheMemory = null;
		}
	}
    
     /**
      * For each node, gives the size of the smallest SSSR ring containing it, or 0 if it is in no
      * ring. The result is not stored in the field.
      */
     public int[] getSmallestRingSizeForIdx() {
        if (sssrl2idx != null) {
            return sssrl2idx;
        }
        if (sssr == null) {
            sssr = getSSSR();
        }
        int[] sssrl2idx = new int[getNodeCount()];
        int sssrl = sssr.length;
        for (int i=0; i < sssrl; i++) {
            int[] r = sssr[i];
            int rl = r.length;
            for (int j=0; j < rl; j++) {
                int idx = r[j];
                sssrl2idx[idx] = ((sssrl2idx[idx] == 0) || (sssrl2idx[idx] > rl)) ? rl : sssrl2idx[idx];
            }
        }
        return sssrl2idx;
    }
}
