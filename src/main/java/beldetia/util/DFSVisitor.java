package beldetia.util;

/**
 * Receives the events of a DFS traversal. Subclasses override the events they need.
 */
public abstract class DFSVisitor {

    /**
     * Set once by the constructor and protected so overriding callbacks can reach the traversal;
     * every callback does nothing by default.
     */
    protected DFS dfs;

    public DFSVisitor(DFS dfs) {
        this.dfs = dfs;
    }

    /** Called when the traversal enters node index. */
    public void visit(int index) {
    }

    /** Called when the traversal meets node index again while it is on the path. */
    public void foundRing(int index) {
    }

    /** Called when every neighbour of node index has been processed. */
    public void finishProcessing(int index) {
    }

    /** Called when the traversal grows its arrays to capacity nodes. */
    public void allocate(int capacity) {
    }

    /** Called when the traversal is reset. */
    public void init() {
    }
}
