package beldetia.marvin.modules.smarts;

/**
 * Node kinds of SMARTS atom expression trees. Id 3 marks a node whose meaning has already been
 * applied elsewhere; it is left out when the tree is written back.
 */
public interface SmartsAtomTreeParserTreeConstants {
    /** AND of the children, written ';' or '&amp;' or by juxtaposition */
    int JJTANDLOW = 1;
    /** OR of the children, written ',' */
    int JJTOR = 2;
    /** negation of the only child, written '!' */
    int JJTNOT = 4;
    /** a query primitive: isotope, charge, H count, ring, degree, valence, connectivity, a/A */
    int JJTPRIMITIVE = 5;
    /** an atom: element symbol (lowercase if aromatic), #n or * */
    int JJTATOM = 6;
    /** a chirality mark: @, @@, @?, @@? */
    int JJTTETRACHIRAL = 7;
    /** a recursive SMARTS $(...), its value is the text inside the parentheses */
    int JJTSUBQUERY = 8;
    /** an atom map :n, its value is the number */
    int JJTATOMMAP = 9;

    /**
     * The name of a node is jjtNodeName[id], so the order must follow the ids above.
     */
    String[] jjtNodeName = {"void", "ANDLOW", "OR", "void", "NOT", "Primitive", "Atom",
        "TetraChiral", "SubQuery", "AtomMap"};
}
