package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base class for the edges (chemical bonds) of a chemical graph.
 *
 */
public class CEdge implements Serializable{


        /**
         * Transient, so default serialization skips it; writeObject and readObject carry it by
         * hand, along with the end nodes and index.
         */
        private  transient CGraph parentGraph;

	/** @serial */
		private static final long serialVersionUID = 5220503088168062320L;

    /**
     * Transient for the same reason; written and restored explicitly in writeObject/readObject.
     */
    transient int    index   = 0;
    protected transient CNode node1;
    protected transient CNode node2;

    /**
     * Creates a new <tt>CEdge</TT> object and sets the connectivity of the bond's ends.
     * <p>
     * The functional group of the edge is a simple connectivity relationship
     * between two objects of sub-classes of class <tt>CNode</TT>.
     *
     * @param node1 one end (atom or reaction center node) of the edge
     * @param node2 the other end (atom or reaction center node) of the edge
     */
    public CEdge(CNode node1,CNode node2) {
	this.node1 = node1;
	this.node2 = node2;
    }

    /**
     * Copy constructor.
     */
    protected CEdge(CEdge edge) {
	node1 = edge.getNode1();
	node2 = edge.getNode2();
    }

    /**
     * Returns one end node of the edge.
     */
    public final CNode getNode1() { return node1; }

    /**
     * Returns one end node of the edge.
     */
    public final CNode getNode2() { return node2; }

    /**
     * Returns that end node of the edge that is different from <TT>node</TT>.
     */
    public final CNode getOtherNode(CNode node) {
		// Returns node1 for any argument other than node1, including a node that is not an end of
		// this edge.
		return node1 == node ? node2 : node1;
    }

    /**
     * Return the parent of the edge.
     */
    public final CGraph getParent() {return this.parentGraph; }

    /**
     * Swaps the end nodes of the bond.
     */
    public void swap() {
		CNode tmp = node1;
		node1 = node2;
		node2 = tmp;
		// Swapping ends changes the edge's orientation, so every graph above node1 gets its
		// counter bumped.
		resetGrinv();
    }

    /**
     * Compares the connectivity of two edges.
     */
    public final boolean equals(Object obj) {
		if (obj == this) return true;
	
		if (obj instanceof CEdge) {
		    CEdge edge = (CEdge) obj;
		    CNode n1 = edge.node1;
		    CNode n2 = edge.node2;
		    // Undirected match: edges joining the same two node objects are equal in either
		    // orientation. Nodes are compared by identity, not by properties.
		    return (n1 == node1 && n2 == node2) ||
			   (n1 == node2 && n2 == node1);
		}
		return false;
    }

    /**
     * Returns a hash code consistent with <tt>equals</TT>: it depends only on the identities
     * of the two end nodes, regardless of their orientation.
     */
    public int hashCode() {
		return System.identityHashCode(node1) + System.identityHashCode(node2);
    }


    /**
     * Returns a new edge connecting the specified nodes.
     */
    public CEdge cloneEdge(CNode start_node, CNode end_node) {
	return new CEdge(start_node, end_node);
    }

    /**
     *Returns a (shallow) copy of this object.
     */
    public Object clone() {
	return new CEdge(this);
    }

    /**
     * Returns a description of the bond.
     */
    public String toString() {
	// Object.toString gives "package.Class@hash"; the package part is dropped, giving
	// "CEdge@1a2b".
	String name = super.toString();
	int ix = name.lastIndexOf('.');
	return ix >= 0 ? name.substring(ix + 1) : name;
    }

    /**
     * Returns an object that is used to synchronize the access to this bond in a <tt>synchronized</TT> statement.
     * The lock of the bond is the lock of its parent graph.
     * If an edge is not attached to a parent, its lock is itself.
     *
     * @return the lock of this bond
     */
    protected final Object getLock() {
	CGraph graph = this.parentGraph;
	// Detached edges lock on themselves, so the lock object changes once the edge joins a graph.
	return graph != null ? graph.getLock() : this;
    }

    /**
     * Walks from node1's graph up through each ancestor graph, bumping each one's counter; does
     * nothing if node1 or its parent is null.
     */
    void resetGrinv() {
	CNode node = node1;

	if (node != null) {
	    CGraph pg = node.getParent();

	    if (pg != null) {
		do {
		    pg.incGrinvCC();
		    pg = pg.getParent();
		} while (pg != null);
	    }
	}
    }


    /**
     * Tells if two edges are equal in physical properties.
     *
     * @param edge the edge to compare with the current edge.
     * @return <code>true</code> if the edges are equivalent
     */
    public boolean haveEqualProperties(CEdge edge) {
		return true;
    }

    /**
     * Routine for replacing a compatible formal bond with a physical one
     *
     * @param edge the edge to override this one
     * @return <code>true</code> if the edge has been overriden, <code>false</code> otherwise
     */
    protected boolean overridesAtMerge(CEdge edge) {
	return false;
    }

    void setNode1(CNode n){
    	node1 = n;
    }
    
    void setNode2(CNode n){
    	node2 = n;
    }
    
    int getIndex(){
    	return index;
    }
    
    void setIndex(int i){
    	index = i;
    }
    
    void setParent(CGraph g){
    	parentGraph = g;
    }


    ////===========================================================================
    //// serialization
    
    /** @serial */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Format version byte; readObject rejects anything above 0, so bump it whenever this
        // layout changes.
        oos.writeByte(0);
		oos.writeObject(this.getNode1());
		oos.writeObject(this.getNode2());
		oos.writeInt(this.index);
		oos.writeObject(this.parentGraph);
    }

    /** @serial */
    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        int version = is.readByte();

	// Streams written by a newer layout are refused rather than misread.
	if (version > 0) {
	    throw new IOException("Cannot deserialize edge with future version ("+version+")");
	}
    
		// Fields are read in exactly the order writeObject wrote them.
		node1 = (CNode)is.readObject();
		node2 = (CNode)is.readObject();
		this.index = is.readInt();
		this.parentGraph = (CGraph)is.readObject();
    }

}
