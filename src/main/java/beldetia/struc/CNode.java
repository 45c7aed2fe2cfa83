package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the nodes (atoms, reaction centers) of a chemical graph.
 *
 */ 
public abstract class CNode implements Cloneable, Serializable {


    private static final long serialVersionUID = -7646006430497877205L;

	

    /** 
     * Initial capacity of the edge array.
     */
    private static final int BUFSIZE = 4;

	
    /**
     * Transient like the edge array; all are carried by writeObject/readObject.
     */
    transient CGraph parentGraph = null;
    transient int index;
    
    protected transient int nedges = 0;
    
    /**
     * Only the first nedges slots are valid; slots past nedges are null or stale and must not be
     * read.
     */
    protected transient CEdge[] edges = new CEdge[BUFSIZE];

    /**
     * Returns the parent of the current node,
     * or <code>null</code> if the node is not attached to a parent.
     */
    public final CGraph getParent() { return parentGraph; }

    /**
     * Returns the number of edges (bonds) formed by this node.
     */
    public final int getEdgeCount() { return nedges; }

    /**
     * Returns the specified edge of the <tt>idx</tt>-th substituent of the node.
     */
    public final CEdge getEdge(int idx) { return edges[idx]; }

    /**
     * Returns the index of the specified edge among the edges of this node.
     */
    public final int indexOf(CEdge edge) {
			for (int i = 0; i < nedges; i++) {
			    // Uses CEdge.equals, so a different edge joining the same two nodes counts as a
			    // match.
			    if (edges[i].equals(edge)) {
				return i;
			    }
			}
			return -1;
    }

    /**
     * Returns the <tt>idx</tt>-th ligand of the node.
     */
    public final CNode getLigand(int idx) {
			CEdge e  = edges[idx];
			CNode n1 = e.getNode1();
			CNode n2 = e.getNode2();
			// Picks whichever end is not this node; for a loop edge with both ends here, that is
			// this node itself.
			return n1 == this ? n2 : n1;
    }

    /**
     * Returns the index of the specified atom in the chain of the ligands.
     */
    public final int getLigandIndex(CNode node) {
			CEdge edge = getEdgeTo(node);
			return edge == null ? -1 : indexOf(edge);
    }

    /**
     * Returns the edge, which is connected to the specified node.
     *
     * In case of molecular structures an edge is used to describe chemical bonds.
     * However there may be more bonds between two nodes, so this method returns the first one that was found.
     *
     * @param node the node to which the return bond is connected.
     * @return the bond connecting this node to <TT>node</TT>, or <code>null</code>
     */
    public final CEdge getEdgeTo(CNode node) {
			for (int i = 0; i < nedges; i++) {
			    CEdge edge = edges[i];
			    CNode n1 = edge.getNode1();
			    CNode n2 = edge.getNode2();
	
			    if ((n1 == this && n2 == node) ||
				(n2 == this && n1 == node)) return edge;
			}
			return null;
    }

    /**
     * Tells if the current node has a connection to a specified other node.
     */
    public final boolean isBoundTo(CNode node) {
			return getEdgeTo(node) != null;
    }

    /**
     * Calculates the size of the smallest ring (number of atoms in the ring) that include this atom.
     *
     * @return the smallest ring size
     */
    public final int sringsize() {
			// Starts one below Integer.MAX_VALUE so the +1 at the end cannot overflow when no ring
			// is found.
			int smallestRing = 0x7FFFFFFF - 1;
	
			// Skips the last edge: a ring through this node uses at least two of its edges, so
			// each ring is still found from another one.
			for (int i = nedges - 2; i >= 0; --i) {
			    CEdge edge     = edges[i];
			    CNode neighbor = edge.getOtherNode(this);
			    // Shortest path back to this node not using the edge just taken; the path plus
			    // that edge closes the ring.
			    int   ringSize = neighbor.distance2(this, edge);
	
			    if (ringSize < smallestRing) {
				smallestRing = ringSize;
			    }
			}
	
			// Edge count plus one. Example: a neighbour reaching back in 5 edges gives 6. With no
			// ring the result is Integer.MAX_VALUE; with fewer than two edges it is also that
			// value.
			return smallestRing + 1;
    }


    /**
     * Shrinks the edge array to the number of edges of the node.
     */
    public void pack() {
	    if (nedges < edges.length) { // Is there any possibility for compactizing?
		// Can yield a zero-length array; add() then grows it again from zero.
		CEdge[] e = new CEdge[nedges];
		for (int i = 0; i < nedges; i++) {
		    e[i] = edges[i];
		}
		edges = e;
	    }
    }

    /**
     * Returns a physical clone of the node.
     */
    public abstract Object clone();

    
    /**
     * Returns a description of the current node.
     */
    public String toString() {
	String str = super.toString();
	int dex = str.lastIndexOf('.');
	return dex >= 0 ? str.substring(dex + 1) : str;
    }

    //============================================================o
    //= daughter class interface

    /**
     * Adds a specified bond of to the node, if the node has no such bond yet.
     *
     * @param edge the new bond to add
     */
    protected void add(CEdge edge) {
    	// Duplicates by CEdge.equals are ignored, so a second edge between the same two nodes is
    	// never stored here.
    	if (indexOf(edge) < 0) {
		    // Grows by exactly one slot per overflow, so adding many edges after a pack copies the
		    // array each time.
		    if (nedges >= edges.length) {
		    	CEdge[] e = new CEdge[nedges + 1];
				for (int i = 0; i < nedges; i++) {
				    e[i] = edges[i];
				}
			edges = e;
		    }
		    edges[nedges++] = edge;
		}
    }

    /**
     * Removes all edges of the node.
     */
    protected void removeAllEdges() {
		nedges = 0;
		for (int j = 0; j < edges.length; ++j) edges[j] = null;
    }


    /**
     * Removes the edge of specified index.
     *
     * @param idx the index of the edge to be removed
     * @see #indexOf
     */
    protected void removeEdge(int idx) {
		for (int j = idx + 1; j < nedges; ++j) {
		    edges[j - 1] = edges[j];
		}
		// Shifts later edges down, keeping order, and clears the freed last slot so the array
		// holds no extra reference.
		edges[--nedges] = null;
    }

    /**
     * Removes a given bond from the node.
     *
     * @param edge the bond to be removed
     */
    protected void removeEdge(CEdge edge) {
		// Iterates downward so removals at i do not shift entries not yet visited.
		for (int i = nedges; --i >= 0; ) {
		    if (edges[i] == edge) removeEdge(i);
		}
    }

    /**
     * Returns an object that is used as a lock for synchronized access to this node.
     * The lock of the node is the lock of its parent graph.
     * If the node is not attached to a parent graph, its lock is itself.
     *
     * @return the lock of the node
     */
    protected final Object getLock() {
	CGraph graph = this.parentGraph;
	return graph != null ? graph.getLock() : this;
    }


    protected static void setNode1(CEdge edge, CNode newnode) { edge.setNode1(newnode);  }
    protected static void setNode2(CEdge edge, CNode newnode){ edge.setNode2(newnode); }


    /**
     * Bumps the counter of the parent graph and of every graph above it.
     */
    void resetGrinv() {
	CGraph pg = parentGraph;

	if (pg != null) {
	    do {
		pg.incGrinvCC();
		pg = pg.getParent();
	    } while (pg != null);
	}
    }

    
    /**
     * Breadth-first search for the number of edges between this node and
     * <code>endnode</code>, not using <code>excludedBond</code>.
     * Returns <code>Integer.MAX_VALUE</code> if there is no such path.
     */
    private int distance2(CNode endnode, CEdge excludedBond) {
		List path1 = new ArrayList();
		List path2 = new ArrayList();
		List next_atoms = new ArrayList();
		path2.add(this);
		int dist;
	
		for (dist = 0; path2.size() > 0; ++ dist) {
		    // path1 gathers every node visited so far, so nodes are not queued again; contains()
		    // is a linear scan.
		    for (int i = path2.size()-1; i >= 0; --i) path1.add(path2.get(i));
		    next_atoms.clear();
	    
		    for (int i = path2.size()-1; i >= 0; --i ) {
			CNode nd = (CNode)path2.get(i);
			CEdge[] edges = nd.edges;
		    
			for (int j = nd.nedges-1; j >= 0; --j) {
			    CEdge edge = edges[j];
			    // Skips any edge equal to the excluded one, which also skips every parallel edge
			    // joining the same two nodes.
			    if (!edge.equals(excludedBond)) {
				CNode nextatom = edge.getOtherNode(nd);
				if (nextatom == endnode) {
				    // dist counts completed levels, so reaching the target from level dist is
				    // dist+1 edges away.
				    return dist + 1;
				}
				if (!path1.contains(nextatom)) {
				    next_atoms.add(nextatom);
				}
			    }
			}
		    }
	    
		    path2.clear();
	
		    for (int i = next_atoms.size()-1; i >= 0; --i) path2.add(next_atoms.get(i));
		}
		
		// Integer.MAX_VALUE means no path; sringsize relies on this exceeding its starting value.
		return 0x7FFFFFFF; 
    }


    /**
     * Tells if the edges of two nodes can be paired so that the pairs are equal in physical properties.
     *
     * @param node the node to compare with the current node.
     * @return <code>true</code> if the edges are equivalent
     */
    public boolean haveSimilarEdges(CNode node) {
		if (nedges != node.nedges) return false;
	
		// Greedy pairing: each of this node's edges takes the first free matching edge of the
		// other node. It does not backtrack, so a different pairing that would succeed can be
		// missed.
		boolean[] similar = new boolean[nedges];
	
		for (int i = 0; i < nedges; i++) {
		    int j;
	
		    for (j = 0; j < nedges; j++) {
			if (similar[j] == false && (getEdge(i).haveEqualProperties(node.getEdge(j)))) {
			    similar[j] = true;
			    break;
			}
		    }
	
		    if (j == nedges) return false;
		}
	
		return true;
    }

    
    /**
     * Tells if two nodes are identical in physical properties.
     *
     * @param node the node to compare with the current node.
     * @return <TT>true</TT> if the nodes are equivalent
     */
    public boolean haveEqualProperties(CNode node) {
    	return true;
    }
    
    
    
    
    //===========================================================================
    //serialization
    
    
    /** @serial */
     private void writeObject(ObjectOutputStream oos) throws IOException {
         oos.writeByte(0);
         // The edge count is written as a short, so it must fit in 16 bits.
         oos.writeShort(nedges);
         for (int i=0;i<nedges;i++)
        	oos.writeObject(edges[i]);
 		
 		oos.writeInt(this.index);
 		oos.writeObject(this.parentGraph);
     }

     /** @serial */
     private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
         int version = is.readByte();

 	if (version > 0) {
 	    throw new IOException("Cannot deserialize node with future version ("+version+")");
 	}
    	
         nedges = is.readShort();
         // The restored array is sized exactly to nedges, with no spare capacity.
         edges = new CEdge[nedges];
         for (int i=0;i<nedges;i++)
        	 edges[i] = (CEdge)is.readObject();
 				
 		this.index = is.readInt();
 		this.parentGraph = (CGraph)is.readObject();
     }
}
