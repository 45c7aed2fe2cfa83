package beldetia.marvin.modules.smarts;

/**
 * A node of a SMARTS expression tree.
 */
public interface Node {

    /** Called when the node is opened, before its children are added. */
    void jjtOpen();

    /** Called when all the children of the node have been added. */
    void jjtClose();

    /**
     * Parent links are set apart from jjtAddChild; the parsers' add sets both.
     */
    void jjtSetParent(Node n);

    Node jjtGetParent();

    /** Adds the child n at index i. */
    void jjtAddChild(Node n, int i);

    Node jjtGetChild(int i);

    int jjtGetNumChildren();
}
