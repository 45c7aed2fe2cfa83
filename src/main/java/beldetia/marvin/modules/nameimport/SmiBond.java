package beldetia.marvin.modules.nameimport;

import java.util.Arrays;

/**
 * Class SmileBond  represents a bond, or an edge in a Graph.
 * A bond has connection between two different SmileNode nodes (atoms) in a Graph,
 */
public class SmiBond {

    private SmiNode startNode;
    private SmiNode endNode;
    /**
     * Always length 2; the setters only write indexes 0 and 1, so the length never changes.
     */
    private int[] join;
    private int mul;

    /**
     * Constructs an empty SmileBond.
     */
    public SmiBond() {
        // The nodes stay null and mul stays 0 here, so toString and equals throw until both nodes
        // are set.
        join = new int[2];
    }

    /**
     * Constructs a SmileBond with the two path enpoints.
     * @param a the start node
     * @param b the end node
     */
    public SmiBond(SmiNode a, SmiNode b) {
        startNode = a;
        endNode = b;
        join = new int[2];
        // Multiplicity defaults to 1 when no value is given.
        mul = 1;
    }

    /**
     * Constructs a Smile Bond with the two path enpoints and connection between them.
     * @param a the start node
     * @param b the end node
     * @param connection1 stored as join[0]
     * @param connection2 stored as join[1]
     */
    public SmiBond(SmiNode a, SmiNode b, int connection1, int connection2) {
        startNode = a;
        endNode = b;
        join = new int[2];
        join[0] = connection1;
        join[1] = connection2;
        mul = 1;
    }

    /**
     * Constructs a Smile Bond with the two path enpoints and connection between them AND the multiplicity.
     * @param a the start node
     * @param b the end node
     * @param connection1 stored as join[0]
     * @param connection2 stored as join[1]
     * @param mul the multiplicity
     */
    public SmiBond(SmiNode a, SmiNode b, int connection1, int connection2, int mul) {
        startNode = a;
        endNode = b;
        join = new int[2];
        join[0] = connection1;
        join[1] = connection2;
        this.mul = mul;
    }

    /**
     * Check whether two SmileBonds are equals or not. Two edge is the same if the path enpoints are the same (regardless which one is the start Node/ end Node), but also the connection and the multiplicity are the same
     * @param e the other bond
     * @return true (if the two bond represent the same edge in a Graph) or false (if not the same)
     */
    public boolean equals(SmiBond e) {
        // This overloads rather than overrides Object.equals, so Vector.contains and Vector.remove
        // still compare by identity.
        if (e.startNode.equals(this.startNode) && e.endNode.equals(this.endNode) && Arrays.equals(e.join, this.join) && e.mul == this.mul) {
            return true;
        } else if (e.startNode.equals(this.endNode) && e.endNode.equals(this.startNode) && e.join[0] == this.join[1] && e.join[1] == this.join[0] && e.mul == this.mul) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * create a new SmiBond where startNode and endNode is swapped !
     */
    public SmiBond inverse() {
        // The multiplicity is not carried over, so the inverse always has mul 1.
        return new SmiBond(endNode, startNode, join[1], join[0]);
    }

    /**
     * Get the start Node in this edge
     * @return SmiNode - the startNode Object
     */
    public SmiNode getStartNode() {
        return startNode;
    }

    /**
     * Get the end Node in this edge
     * @return SmiNode - the endNode Object
     */
    public SmiNode getEndNode() {
        return endNode;
    }

    /**
     * Get the specific connection number in the edge
     * @param index
     * @return int - the value of the connection point determined by index, -1 if index is not 0 or 1
     */
    public int getConnectionPoint(int index) {
        // Out-of-range indexes return -1 instead of throwing, so -1 can also be a stored value and
        // can't tell the two cases apart.
        if (index >= 0 && index <= 1) {
            return join[index];
        } else {
            return -1;
        }
    }

    /*
    * Get the multiplicity of this edge
    * @return int the multiplicity of this edge
    */
    public int getMul() {
        return mul;
    }

    /**
     * Sets a SmiNode as the startNode of this SmiBond (path)
     * @param a the new startNode.
     */
    public void setStartNode(SmiNode a) {
        startNode = a;
    }

    /**
     * Sets a SmiNode as the endNode of this SmiBond (path)
     * @param b the new endNode.
     */
    public void setEndNode(SmiNode b) {
        endNode = b;
    }

    /*
    *Set the connection number in Smile Bond (edge)
    *Does nothing if the points array is shorter than 2
    */
    public void setConnectionPoint(int points[]) {
        // Elements past index 1 are ignored.
        if (points.length < 2) {
            return;
        }
        join[0] = points[0];
        join[1] = points[1];
    }

    /**
     * Set a specific connection number in Smile Bond (edge)
     * @param index
     * @param val
     */
    public void setConnectionPoint(int index, int val) {
        // Out-of-range indexes are silently ignored.
        if (index >= 0 && index <= 1) {
            join[index] = val;
        } else {
            return;
        }
    }

    /**
     * Set the multiplicity of this bond
     * @param ib
     */
    public void setMul(int ib) {
        mul = ib;
    }

    /**
     * Human readable form of an SmiBond.
     * @return String An SmiBond in human readable form.
     */
    public String toString() {
        // Throws NullPointerException if either node is null.
        return startNode.getData() + " " + endNode.getData() + " " + join[0] + " " + join[1] + " " + mul;
    }
}
