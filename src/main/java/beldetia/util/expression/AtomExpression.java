/*
 * Turns a per-atom expression into two ChemJEP programs: a searcher that runs one full search per
 * molecule constant named in the text, and a selector that is evaluated per atom and reads those
 * search results. compile strips whitespace and builds the searcher from the constant tokens. It
 * then rewrites the text into the selector by adding the atom index to plugin, function and
 * constant references and turning braces into CONTAINS calls, and compiles both programs. Each
 * search object is registered under the same SEARCHn name in both programs, so the searcher must
 * run before the selector, as both shown subclasses do. A static context must be set before
 * compile.
 */
package beldetia.util.expression;

import beldetia.nfunk.jep.ParseException;
import beldetia.util.expression.function.BitSetUtil;
import beldetia.util.expression.function.FullSearch;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 *  This is the abstract base class for implementing expressions
 *  which are evaluated per atom. Subclasses are required to implement
 *  <code>getResultType</code> which returns an identifier indicating
 *  the data type of the resulting value. A call on <code>compile</code>
 *  splits the expression into a searcher and a selector stage.
 *
 */

public abstract class AtomExpression extends ChemExpression {

    protected String searcherExpression = null;
    protected String selectorExpression = null;
    protected ChemJEP searcherJEP = new ChemJEP();
    protected ChemJEP selectorJEP = new ChemJEP();

    /**
     * Name passed as the atom argument in every rewritten reference; AtomConditionExpression
     * replaces it for each table entry.
     */
    private String atomIndexName = "ATOMINDEX";

    /**
     * Constructor
     */

    public AtomExpression() {
        super();
    }

    /**
     * Constructor
     */

    public AtomExpression(StaticContext context) {
        super(context);
    }

    /**
     * Sets the name of the atom index. This is normally "ATOMINDEX"
     */

    protected final void setAtomIndexName(String atomIndexName) {
        this.atomIndexName = atomIndexName;
    }

    /**
     * Abstract method for getting the resulting data type.
     */

    public abstract String getResultType();

    /**
     * Compiles this atom expression.
     */

    public void compile(String expression) throws ParseException {
        expression = removeWhitespace(expression);
        ArrayList searchers = new ArrayList();
        ArrayList molconsts = new ArrayList();
        String searcherString = createSearcherString(expression, searchers, molconsts);
        // With no constants the searcher compiles the constant 1.0 instead of an empty string.
        searcherExpression = searcherString.length() > 0 ? searcherString : "1.0";
        String selectorString = createSelectorString(expression, molconsts);
        selectorString = addSelectorContainments(selectorString);
        selectorExpression = selectorString.length() > 0 ? selectorString : "1.0";
        searcherJEP.setStaticContext(staticContext);
        selectorJEP.setStaticContext(staticContext);
        searcherJEP.compile(searcherExpression);
        selectorJEP.compile(selectorExpression);
    }

    protected String createSearcherString(String expression, ArrayList searchers, ArrayList molconsts) throws ParseException {
        StringBuffer buffer = new StringBuffer();
        // Splits on operators and separators so only bare names are checked; for constants A and
        // B, "A&!B" gives "SEARCH0(A)&&SEARCH1(B)".
        StringTokenizer st = new StringTokenizer(expression, " \t\r\n()!&|:,");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (staticContext.isConstantName(token)) {
                String sid = "SEARCH" + searchers.size();
                FullSearch search = new FullSearch();
                search.setSearcher(new ExpressionSearch(staticContext));
                // The same search object goes into both programs, so the selector sees what the
                // searcher found.
                searcherJEP.addChemFunction(sid, search);
                selectorJEP.addFunction(sid, search);
                searchers.add(search);
                if (searchers.size() > 1) {
                    buffer.append("&&");
                }
                buffer.append(sid + "(" + token + ")");
                // The order of molconsts matches the SEARCH numbering and is replayed by
                // createSelectorString.
                molconsts.add(token);
            }
        }
        return new String(buffer);
    }

    protected String createSelectorString(String expression, ArrayList molconsts) throws ParseException {
        return createSelectorString(expression, molconsts, 0);
    }

    /**
     * Replaces each constant, in molconsts order, with SEARCH(base+i)(atomIndexName plus any ':'
     * digit list), where base lets several expressions share one numbering. For "A:1,2&B" with no
     * plugin or function names present, the result is "SEARCH0(ATOMINDEX,1,2)&SEARCH1(ATOMINDEX)".
     */
    protected String createSelectorString(String expression, ArrayList molconsts, int base) throws ParseException {
        StringBuffer buffer = new StringBuffer(expression);
        if (staticContext != null) {
            String[] names = staticContext.getSortedPluginNames();
            transformPluginReferences(buffer, names, atomIndexName);
            names = staticContext.getMajorMsFunctionNames();
            transformFunctionReferences(buffer, names, atomIndexName);
            expression = new String(buffer);
        }
        buffer = new StringBuffer();
        int start = 0;
        int end = 0;
        char c = ' ';
        int len = expression.length();
        int n = molconsts.size();
        for (int i = 0; i < n; ++i) {
            String molconst = (String) molconsts.get(i);
            // Searching from start keeps occurrences in order and skips text already copied.
            end = expression.indexOf(molconst, start);
            buffer.append(expression.substring(start, end));
            buffer.append("SEARCH" + (base + i) + "(" + atomIndexName);
            end += molconst.length();
            // A constant that ends the text closes its call and leaves nothing after it.
            if (end == len) {
                buffer.append(")");
                break;
            }
            c = expression.charAt(end);
            if (c == ':') {
                buffer.append(",");
                end++;
                start = end;
                if (end == len)
                    throw new ParseException("Unexpected end of expression after ':'");
                c = expression.charAt(end);
                // Copies the digits and commas after ':' as extra arguments to the search call.
                while (c == ',' || Character.isDigit(c)) {
                    buffer.append(c);
                    ++end;
                    if (end >= len)
                        break;
                    c = expression.charAt(end);
                }
            }
            buffer.append(")");
            start = end;
        }
        buffer.append(expression.substring(end, len));
        return new String(buffer);
    }

    /**
     * Rewrites each "{...}" into "CONTAINS(...," + atomIndexName + ")"; for example "{3}" becomes
     * "CONTAINS(3,ATOMINDEX)". Reaching the end without a '}' raises the unmatched-brace error,
     * while reaching the end of the buffer otherwise ends the scan.
     */
    protected String addSelectorContainments(String expression) throws ParseException {
        selectorJEP.addFunction("CONTAINS", new BitSetUtil());
        StringBuffer buffer = new StringBuffer(expression);
        int i = 0;
        char c = ' ';
        for (;;) {
            try {
                c = buffer.charAt(i);
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            if (c == '{') {
                buffer.replace(i, i + 1, "CONTAINS(");
                try {
                    while (buffer.charAt(i) != '}')
                        ++i;
                    buffer.replace(i, i + 1, "," + atomIndexName + ")");
                    // With the default name, the jump of ten plus the loop's increment moves past
                    // the inserted ",ATOMINDEX)".
                    i = i + 10;
                } catch (IndexOutOfBoundsException e) {
                    throw new ParseException("Unmatched '{'");
                }
            }
            i++;
        }
        return new String(buffer);
    }

    /**
     * Evaluates the atom expression. 
     */

    public abstract Object evaluate() throws ParseException;

    /**
     * Evaluates the atom expression. 
     */

    public abstract boolean evaluate_boolean() throws ParseException;

}
