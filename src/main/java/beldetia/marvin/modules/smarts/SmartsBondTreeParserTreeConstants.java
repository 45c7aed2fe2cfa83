package beldetia.marvin.modules.smarts;

/**
 * Node kinds of SMARTS bond expression trees; the operators share the atom tree ids.
 */
public interface SmartsBondTreeParserTreeConstants {
    int JJTANDLOW = 1;
    int JJTOR = 2;
    int JJTNOT = 4;
    /** a bond primitive: - = # : ~ @ / \ /? \? */
    int JJTPRIMITIVE = 5;

    /**
     * Same order as the atom table, so the ids up to 5 share names.
     */
    String[] jjtNodeName = {"void", "ANDLOW", "OR", "void", "NOT", "Primitive"};
}
