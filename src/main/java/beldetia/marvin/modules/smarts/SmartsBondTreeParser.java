package beldetia.marvin.modules.smarts;

import java.io.Reader;

/**
 * Parses a SMARTS bond expression, such as "-;!@" or "=,:", into a tree of SimpleNode objects
 * (see SmartsBondTreeParserTreeConstants). The operators are those of atom expressions.
 */
public class SmartsBondTreeParser extends SmartsAtomTreeParser {

    public SmartsBondTreeParser(Reader reader) {
        super(reader);
    }

    /** Parses the whole bond expression and returns the root of its tree. */
    public SimpleNode parseSmartsBondExpression() throws ParseException {
        return parseExpression();
    }

    /**
     * No isotope state is kept here; every bond primitive is one character, or two with '?'.
     */
    @Override
    protected SimpleNode primitive() throws ParseException {
        int start = pos;
        char c = s.charAt(pos++);
        // Here '@' is the ring bond, not chirality.
        if ("-=#:~@".indexOf(c) >= 0) {
            return node(SmartsBondTreeParserTreeConstants.JJTPRIMITIVE, start);
        }
        // '?' after a direction bond stands for an unspecified direction.
        if (c == '/' || c == '\\') {
            if (pos < end && s.charAt(pos) == '?') {
                pos++;
            }
            return node(SmartsBondTreeParserTreeConstants.JJTPRIMITIVE, start);
        }
        // pos goes back so the column points at the offending character.
        pos = start;
        throw new TokenMgrError("Lexical error at column " + (pos + 1) + " of \"" + s
                + "\". Encountered: \"" + c + "\"");
    }
}
