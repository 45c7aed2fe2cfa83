package beldetia.marvin.modules.nameimport;

import java.util.Vector;

/**
 * Class SmiNode represents an atom in a Graph (basic component of the Graph = vertex)
 */
public class SmiNode {

    /**
     * Bonds touching this node, in the order they were added; filled by SmiGraph.addEdge.
     */
    private Vector edges;
    private String data;
    private boolean isMain;
    private FiFo hydrogenizedAtoms;

    //CONSTRUCTORS
    /**
     * Constructs an empty SmiNode Object
     */
    public SmiNode() {
        edges = new Vector();
        isMain = false;
        hydrogenizedAtoms = new FiFo();
    }

    /**
     * Constructs a SmiNode Object with data (atom symbol)
     * @param s (atom symbol or explicit [[NH4]] atom)
     */
    public SmiNode(String s) {
        data = s;
        edges = new Vector();
        isMain = false;
        hydrogenizedAtoms = new FiFo();
    }

    /**
     * Returns whether this Node is a main atom or not
     * @return boolean - true if this is a main atom
     */
    public boolean isMain() {
        return isMain;
    }

    /**
     * Set this Node if this is a main atom or not
     * @param b (boolean)- true if this is a main atom, false otherwise
     */
    public void setMain(boolean b) {
        isMain = b;
    }

    /**
     * Sets the atom symbol
     * @param s (String)  - the atom symbol to set
     */
    public void setData(String s) {
        data = s;
    }

    /**
     * Get the atom symbol for this Node
     * @return String Object - the atom symbol data
     */
    public String getData() {
        return data;
    }

    /*methods for edges*/
    /**
     * Checks if this node has a specific edge or not
     * @param e - the edge object to search in the edge list of this Node
     * @return boolean - true if this contains the SmiBond, otherwise false
     */
    public boolean hasEdge(SmiBond e) {
        for (int i = 0; i < edges.size(); i++) {
            if (((SmiBond) edges.get(i)).equals(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add an edge to this node
     * @param e (SmiBond - the edge object to add to the edges Vector of this SmiNode)
     */
    public void addEdge(SmiBond e) {
        edges.add(e);
    }

    /**
     * Removes an edge from this node
     * @param e (SmiBond - the edge to remove from Nodes edges vector)
     */
    public void removeEdge(SmiBond e) {
        // Vector.remove relies on identity, because SmiBond.equals takes a SmiBond instead of
        // Object.
        edges.remove(e);
    }

    /**
     * Get the count of SmiBonds in this Node's edge vector
     * @return int count of edges.
     */
    public int edgeCount() {
        return edges.size();
    }

    /**
     * Returns the edge found by its index (xth input) in the actual edges Vector
     * @param  forGivenIndex (position in the edges vector)
     * @return SmiBond edge object
     */
    public SmiBond getEdge(int forGivenIndex) {
        return (SmiBond) edges.get(forGivenIndex);
    }

    /**
     * Returns all the Edges for this Node
     * @return Vector of SmiBonds
     */
    public Vector getAllEdges() {
        // The live list is returned, so changes by the caller affect this node.
        return edges;
    }

    /*Methods to get edges (SmiBond path)
     * for parenthetical state (BACKTRACK)
     */
    /**
     * Gets an edge ending in this node (parEdge)
     * @param first true to return the first such edge, false to return the last one
     * @return SmiBond retVal, null if there is none
     */
    public SmiBond parEdge(boolean first) {
        SmiBond retVal = null;
        for (int i = 0; i < edges.size(); i++) {
            // Direction matters: an incoming bond is one whose end node is this node.
            if (((SmiBond) edges.get(i)).getEndNode().equals(this)) {
                retVal = (SmiBond) edges.get(i);
                if (first) {
                    return retVal;
                }
            }
        }
        return retVal;
    }

    /**
     * check if there is a parEdge for this vertex or not
     * @return boolean any parEdge Found
     */
    public boolean hasParEdge() {
        SmiBond retVal = null;
        for (int i = 0; i < edges.size(); i++) {
            if (((SmiBond) edges.get(i)).getEndNode().equals(this)) {
                retVal = (SmiBond) edges.get(i);
                break;
            }
        }
        return (retVal != null);
    }

    /**
     * Gets an edge starting from this node (chEdge)
     * @param first true to return the first such edge, false to return the last one
     * @return SmiBond retVal, null if there is none
     */
    public SmiBond chEdge(boolean first) {
        SmiBond retVal = null;
        for (int i = 0; i < edges.size(); i++) {
            // An outgoing bond is one whose start node is this node.
            if (((SmiBond) edges.get(i)).getStartNode().equals(this)) {
                retVal = (SmiBond) edges.get(i);
                if (first) {
                    return retVal;
                }
            }
        }
        return retVal;
    }

    /**
     * check if there is a chEdge for this vertex or not
     * @return boolean any chEdge Found
     */
    public boolean hasChEdge() {
        SmiBond retVal = null;
        for (int i = 0; i < edges.size(); i++) {
            if (((SmiBond) edges.get(i)).getStartNode().equals(this)) {
                retVal = (SmiBond) edges.get(i);
                break;
            }
        }
        return (retVal != null);
    }

    /**
     * Methods to handle Hydrogenizing an atom (see details in FiFo Object)
     */
    /**
     * Adds a hydrogenized atom to this Atom
     * @param atomicNumb of the attached atom
     */
    public void addHydrogen(int atomicNumb) {
        hydrogenizedAtoms.add(atomicNumb);
    }

    /**
     * Gets the FiFo List of Hydrogenized Atoms attached to this atom
     * @return hydrogenizedAtoms as FiFo object
     */
    public FiFo getHydrogenizedAtoms() {
        return hydrogenizedAtoms;
    }

    /**
     * Set the FiFo List of Hydrogenized Atoms of this atom
     * @param ll the new list
     */
    public void setHydrogenizedAtoms(FiFo ll) {
        hydrogenizedAtoms = ll;
    }
}
