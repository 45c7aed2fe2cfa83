package beldetia.marvin.modules.smarts;

import java.util.Objects;

public class SimpleNode implements Node {

    protected Node parent;
    protected Node[] children;
    protected int id;
    protected SmartsAtomTreeParser parser;
    // internal storage of a token value (for nodes that represent tokens)
    protected String value = null;

    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(SmartsAtomTreeParser p, int i) {
        this(i);
        parser = p;
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    /**
     * The array grows only to index i+1, so children may come in any order; missing slots stay
     * null.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        // The count is the array length, which can include null slots left by out-of-order adds.
        return (children == null) ? 0 : children.length;
    }

    /** Node name and value, used to dump atom or bond expression grammar trees. **/
    public String toString(boolean smartsBond) {
        // id indexes the node-name table of the matching grammar, so it must be valid for that
        // parser.
        String nodeName = smartsBond ? SmartsBondTreeParserTreeConstants.jjtNodeName[id] : SmartsAtomTreeParserTreeConstants.jjtNodeName[id];
        return nodeName + " " + getValue();
    }

    public String toString(String prefix, boolean smartsBond) {
        return prefix + toString(smartsBond);
    }

    /** Used to dump SmartsAtomTreeParser grammar trees. **/
    public void dump(String prefix, boolean smartsBond) {
        System.out.println(toString(prefix, smartsBond));
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                // Null slots are skipped when dumping.
                SimpleNode n = (SimpleNode) children[i];
                if (n != null) {
                    n.dump(prefix + " ", smartsBond);
                }
            }
        }
    }

    /** Returns the token value of this node. **/
    public String getValue() {
        return value;
    }

    /** Sets the token value of this node. **/
    public void setValue(String val) {
        value = val;
    }

    public int getId() {
        return id;
    }

    public void setId(int newId) {
        id = newId;
    }

    /** Returns whether the two trees are identical or not. @param t1 first tree
     * @param t2 second tree
     * @return true if the two trees are identical. */
    public static boolean compareSMARTSBondTrees(SimpleNode t1, SimpleNode t2) {
        // Compares recursively with child order mattering; null values match only other nulls.
        if (t1.getId() == t2.getId() && Objects.equals(t1.getValue(), t2.getValue()) && t1.jjtGetNumChildren() == t2.jjtGetNumChildren()) {
            for (int i = 0; i < t1.jjtGetNumChildren(); i++) {
                if (!compareSMARTSBondTrees((SimpleNode) t1.jjtGetChild(i), (SimpleNode) t2.jjtGetChild(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** Serializes this atom expression tree to a bracketed SMARTS atom, or null if empty. **/
    public String toSmartsAtom() {
        // The starting level picks how the root AND is written: with level 0 it uses ';', which
        // binds more loosely than ',', and with level 2 it uses implicit AND.
        String s = toSmartsAtomRecursive(hasAndOr() ? 0 : 2);
        if (s != null) {
            return "[" + s + "]";
        }
        return null;
    }

    /**
     * Numbered ids follow the tree constants: 1 AND, 2 OR, 4 NOT, 8 recursive SMARTS. Ids not
     * listed here give null.
     */
    private String toSmartsAtomRecursive(int andLevel) {
        // andLevel 0: AND is written with ';', otherwise AND is implicit
        String retVal = null;
        switch (id) {
            case 1: // AND
                String separator;
                if (andLevel == 0) {
                    separator = ";";
                } else {
                    separator = "";
                }
                // Nested ANDs are at level 1 or more, so they always use implicit (high-priority)
                // AND.
                retVal = toSmartsAtomProcessChildren(separator, "", andLevel + 1);
                break;
            case 2: // OR
                separator = ",";
                retVal = toSmartsAtomProcessChildren(separator, "", andLevel + 1);
                break;
            case 4: // NOT
                // The NOT adds its '!' prefix and keeps the same level for its children.
                retVal = toSmartsAtomProcessChildren("", "!", andLevel);
                break;
            case 5:
                if ("H".equals(value)) {
                    // hydrogen count written with explicit number
                    retVal = "H1";
                } else if ("h".equals(value)) {
                    retVal = "h1";
                } else {
                    retVal = value;
                }
                break;
            case 6:
                if ("H".equals(value)) {
                    // hydrogen atom written as atomic number and aliphatic
                    retVal = "#1A";
                } else {
                    retVal = value;
                }
                break;
            case 7:
                retVal = value;
                break;
            case 8: // recursive SMARTS
                retVal = "$(" + value + ")";
                break;
            case 9:
                // A null value gives null, so the item is dropped from the output.
                retVal = (value == null) ? null : ":" + value;
                break;
            default:
                break;
        }
        return retVal;
    }

    private String toSmartsAtomProcessChildren(String separator, String prefix, int andLevel) {
        StringBuffer buffer = new StringBuffer(prefix);
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            String childValue = ((SimpleNode) jjtGetChild(i)).toSmartsAtomRecursive(andLevel);
            if (childValue != null) {
                // Separators go only between non-null children, so skipped children leave no empty
                // separators.
                if (buffer.length() > 0) {
                    buffer.append(separator);
                }
                buffer.append(childValue);
            }
        }
        // Gives null when every child gave null, which lets empty subtrees disappear.
        return buffer.length() == prefix.length() ? null : buffer.toString();
    }

    // true if the root is an AND node with at least one OR child; then the AND has to be written with ';'
    private boolean hasAndOr() {
        if (getId() == 1) {
            for (int i = 0; i < jjtGetNumChildren(); i++) {
                SimpleNode child = (SimpleNode) jjtGetChild(i);
                if (child.getId() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    // where there is a root AND node, it will make sense to use it for the type detection
    public SimpleNode getANDGrandChild(int childIdx, int theANDIdx) {
        // Assumes childIdx and theANDIdx are in range; otherwise the array access throws.
        SimpleNode child = (SimpleNode) jjtGetChild(childIdx); //the [a, b; c, d] example, childIdx=0, theANDIdx = 0
        if (child.getId() != 1) {
            return child;
        }
        return (SimpleNode) child.jjtGetChild(theANDIdx);
    }

    // is equal if the string values are equal, objects are instanceof SimpleNode and the same set of subtrees are present
    public boolean equals(Object obj) {
        if (obj instanceof SimpleNode) {
            SimpleNode other = (SimpleNode) obj;
            String otherV = other.getValue();
            // Here null and "" values count as equal, unlike compareSMARTSBondTrees.
            if (otherV == null) {
                otherV = "";
            }
            String thisV = getValue();
            if (thisV == null) {
                thisV = "";
            }
            // hashCode is not overridden, so equal trees can have different hashes.
            if (other.getId() == this.getId() && otherV.equals(thisV) && other.jjtGetNumChildren() == this.jjtGetNumChildren()) {
                for (int i = 0; i < this.jjtGetNumChildren(); i++) {
                    if (!this.jjtGetChild(i).equals(other.jjtGetChild(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
