/*
 * Reads the whole expression once, then parses it by recursive descent over a shared cursor pos:
 * lowAnd splits on ';', or splits on ',', highAnd joins adjacent operands with an optional '&',
 * not handles '!' prefixes, and primitive reads one token. Each level returns its operand
 * unchanged when no operator follows, and join creates an operator node only when a second operand
 * appears. A node's value is the source text of its token, cut by node after the token's
 * characters have been consumed. parseExpression resets pos and end, so each call parses from the
 * start of the text.
 */
package beldetia.marvin.modules.smarts;

import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.io.Reader;

/**
 * Parses a SMARTS atom expression, such as "[C,N;!R;$(*=O)]", into a tree of SimpleNode objects
 * (see SmartsAtomTreeParserTreeConstants). The brackets are optional; text after the closing
 * bracket is not read.
 * <p>
 * Operators, loosest first: ';' (AND), ',' (OR), '&amp;' or juxtaposition (AND), '!' (NOT). Both
 * AND operators give ANDLOW nodes; a node with a single operand is not created.
 */
public class SmartsAtomTreeParser implements SmartsAtomTreeParserTreeConstants {

    /** the expression text */
    protected String s;
    /** the position of the next character */
    protected int pos;
    /** the end of the expression */
    protected int end;
    /** true right after an isotope number, where H is the hydrogen atom */
    private boolean afterIsotope;

    /**
     * Reads the reader to its end; a read failure becomes a TokenMgrError, so callers get an
     * unchecked error instead of an IOException. Surrounding whitespace is trimmed so that the
     * bracket test sees the first real character.
     */
    public SmartsAtomTreeParser(Reader reader) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int c = reader.read(); c != -1; c = reader.read()) {
                sb.append((char) c);
            }
        } catch (IOException e) {
            throw new TokenMgrError("Cannot read the expression: " + e.getMessage());
        }
        s = sb.toString().trim();
    }

    /** Parses the whole atom expression and returns the root of its tree. */
    public SimpleNode parseSmartsAtomExpression() throws ParseException {
        return parseExpression();
    }

    protected SimpleNode parseExpression() throws ParseException {
        pos = 0;
        end = s.length();
        // A lone "[" does not count as bracketed; it then fails in primitive as a lexical error.
        boolean bracketed = end > 1 && s.charAt(0) == '[';
        if (bracketed) {
            pos = 1;
        }
        // Both "" and "[]" end up here.
        if (pos == end || s.charAt(pos) == ']') {
            throw error("Empty expression");
        }
        SimpleNode root = lowAnd();
        // A bracketed atom ends at its own ']'; what follows it (the "c" of "[OH]c") is not read.
        if (bracketed ? pos == end || s.charAt(pos) != ']' : pos < end) {
            // For "[C" the text runs out before ']', giving "]" expected; for an unbracketed "C]"
            // the stray ']' is reported.
            throw error(pos < end ? "Encountered \"" + s.charAt(pos) + "\"" : "\"]\" expected");
        }
        return root;
    }

    protected ParseException error(String message) {
        return new ParseException(message + " at column " + (pos + 1) + " of \"" + s + "\".");
    }

    /**
     * ';' binds loosest, so "[C,N;!R]" becomes ANDLOW(OR(C, N), NOT(R)).
     */
    private SimpleNode lowAnd() throws ParseException {
        SimpleNode n = or();
        if (pos < end && s.charAt(pos) == ';') {
            n = join(JJTANDLOW, n);
            while (pos < end && s.charAt(pos) == ';') {
                pos++;
                add(n, or());
            }
        }
        return n;
    }

    private SimpleNode or() throws ParseException {
        SimpleNode n = highAnd();
        if (pos < end && s.charAt(pos) == ',') {
            n = join(JJTOR, n);
            while (pos < end && s.charAt(pos) == ',') {
                pos++;
                add(n, highAnd());
            }
        }
        return n;
    }

    private SimpleNode highAnd() throws ParseException {
        SimpleNode n = not();
        SimpleNode and = null;
        // Any character other than ';', ',' or ']' starts another AND operand, so "CR" and "C&R"
        // give the same ANDLOW node. An '&' directly before an operator or the end fails in not as
        // a missing operand.
        while (pos < end && ";,]".indexOf(s.charAt(pos)) < 0) {
            if (s.charAt(pos) == '&') {
                pos++;
            }
            if (and == null) {
                // The first extra operand turns n into the ANDLOW node, and later operands are
                // appended to it.
                and = n = join(JJTANDLOW, n);
            }
            add(and, not());
        }
        return n;
    }

    private SimpleNode not() throws ParseException {
        // Each '!' adds its own NOT node, so "!!R" nests two of them.
        if (pos < end && s.charAt(pos) == '!') {
            pos++;
            SimpleNode n = new SimpleNode(this, JJTNOT);
            add(n, not());
            return n;
        }
        if (pos >= end || ";,&]".indexOf(s.charAt(pos)) >= 0) {
            throw error("Missing operand");
        }
        return primitive();
    }

    private SimpleNode join(int id, SimpleNode first) {
        SimpleNode n = new SimpleNode(this, id);
        add(n, first);
        return n;
    }

    /**
     * Appends at the next free index, so children keep their source order.
     */
    private static void add(SimpleNode parent, SimpleNode child) {
        parent.jjtAddChild(child, parent.jjtGetNumChildren());
        child.jjtSetParent(parent);
    }

    /** Reads one primitive and returns its node. */
    protected SimpleNode primitive() throws ParseException {
        // The isotope flag lasts for one primitive only: it is read and cleared here before any
        // branch. In "[2H]" the 'H' after "2" is therefore read as an atom, while in "[CH]" it is
        // an H count primitive.
        boolean isotope = afterIsotope;
        afterIsotope = false;
        int start = pos;
        char c = s.charAt(pos++);
        if (Character.isDigit(c)) {
            digits();
            afterIsotope = true;
            return node(JJTPRIMITIVE, start);
        }
        switch (c) {
            case '$':
                return subquery();
            case '*':
                return node(JJTATOM, start);
            case '#':
                if (digits() == 0) {
                    throw error("Atomic number expected");
                }
                return node(JJTATOM, start);
            case '+':
            case '-':
                // A charge is either a number, as "+2", or a run of repeated signs, as "++". The
                // node value keeps the signs.
                if (digits() == 0) {
                    while (pos < end && s.charAt(pos) == c) {
                        pos++;
                    }
                }
                return node(JJTPRIMITIVE, start);
            case '@':
                if (pos < end && s.charAt(pos) == '@') {
                    pos++;
                }
                // Each listed chirality class that matches in turn is skipped together with its
                // number, as in "@TH1".
                for (String cls : new String[] {"TH", "AL", "SP", "TB", "OH"}) {
                    if (s.startsWith(cls, pos)) {
                        pos += 2;
                        digits();
                    }
                }
                if (pos < end && s.charAt(pos) == '?') {
                    pos++;
                }
                return node(JJTTETRACHIRAL, start);
            case ':':
                if (digits() == 0) {
                    throw error("Atom map number expected");
                }
                // Using start + 1 drops the ':', so the value is only the digits; ":12" gives
                // "12".
                return node(JJTATOMMAP, start + 1);
            default:
        }
        if (Character.isUpperCase(c)) {
            // A two-letter symbol such as "Cl" wins over a one-letter reading, but only when the
            // periodic system knows it. Otherwise the lowercase letter is left for the next
            // operand.
            if (pos < end && Character.isLowerCase(s.charAt(pos))
                    && PeriodicSystem.getAtomicNumber(s.substring(start, pos + 1)) > 0) {
                pos++;
                return node(JJTATOM, start);
            }
            // A, D, H, R and X take an optional count. H does not take one right after an isotope.
            if ("ADHRX".indexOf(c) >= 0 && !(c == 'H' && isotope)) {
                digits();
                return node(JJTPRIMITIVE, start);
            }
            if (PeriodicSystem.getAtomicNumber(String.valueOf(c)) > 0) {
                return node(JJTATOM, start);
            }
        } else if (Character.isLowerCase(c)) {
            // Aromatic two-letter atoms are tried before single letters, so "as" is one atom and
            // not 'a' followed by 's'.
            if (pos < end && (s.startsWith("se", start) || s.startsWith("as", start)
                    || s.startsWith("te", start))) {
                pos++;
                return node(JJTATOM, start);
            }
            if ("bcnops".indexOf(c) >= 0) {
                return node(JJTATOM, start);
            }
            if ("ahrv".indexOf(c) >= 0) {
                digits();
                return node(JJTPRIMITIVE, start);
            }
        }
        // The cursor is put back so that the reported column points at the offending character.
        pos = start;
        throw new TokenMgrError("Lexical error at column " + (pos + 1) + " of \"" + s
                + "\". Encountered: \"" + c + "\"");
    }

    /** Reads $( ... ) with nested parentheses; the value is the text inside. */
    private SimpleNode subquery() throws ParseException {
        if (pos >= end || s.charAt(pos) != '(') {
            throw error("\"(\" expected after \"$\"");
        }
        int start = ++pos;
        // pos steps past each character, including the closing ')', so after the loop it is one
        // beyond it; for "$(*=O)" the value is "*=O". Nested parentheses raise the depth and must
        // close before the subquery ends.
        for (int depth = 1; depth > 0; pos++) {
            if (pos >= end) {
                throw error("Unclosed \"$(\"");
            }
            char c = s.charAt(pos);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
        }
        SimpleNode n = new SimpleNode(this, JJTSUBQUERY);
        n.setValue(s.substring(start, pos - 1));
        return n;
    }

    /** Skips digits and returns their count. */
    protected int digits() {
        int start = pos;
        while (pos < end && Character.isDigit(s.charAt(pos))) {
            pos++;
        }
        // Returns 0 when no digit follows, which the '#', ':' and charge cases test.
        return pos - start;
    }

    /** Creates a node whose value is the text from start to the current position. */
    protected SimpleNode node(int id, int start) {
        SimpleNode n = new SimpleNode(this, id);
        n.setValue(s.substring(start, pos));
        return n;
    }
}
