package beldetia.util.expression;

import beldetia.nfunk.jep.ParseException;

import java.util.Properties;

/**
 *  This is the abstract base class for implementing the chemical
 *  expressions like AtomExpression and MolExpression.
 *
 */

public abstract class ChemExpression {

    protected static final String removeWhitespace(String str) {
        StringBuffer s = new StringBuffer();
        boolean instring = false;
        char c;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            c = str.charAt(i);
            // Toggled on every double quote, so whitespace inside quoted strings is kept; escaped
            // quotes are not handled.
            if (c == '\"') instring = !instring;
            if (instring || !Character.isWhitespace(c))
                s.append(c);
        }
        return new String(s);
    }

    /**
     * Appends arg as the first argument of each plugin reference, e.g. P() becomes P(x) and P(a)
     * becomes P(x,a).
     */
    protected final String insertPluginArg(String text, String arg) throws ParseException {
        if (staticContext == null)
            return text;
        String[] names = staticContext.getSortedPluginNames();
        if (names.length == 0)
            return text;
        int[] nameinds = new int[names.length];
        for (int i = 0; i < names.length; i++)
            nameinds[i] = text.indexOf(names[i]);
        int len = text.length();
        int k = 0;  // index of first text character not yet appended to s
        StringBuffer s = new StringBuffer();
        while (k < len) {
            int m = len;  // index of the first occurence of known plugins in yet not procesed text
            int j = -1;  // index in names of the plugin occurring first in yet not procesed text
            for (int i = 0; i < names.length; i++) {
                if (nameinds[i] == -1)
                    continue;
                // Positions are refreshed only when they fall behind the cursor, so each name is
                // searched again only when needed.
                if (nameinds[i] < k) {
                    nameinds[i] = text.indexOf(names[i], k);
                    if (nameinds[i] == -1)
                        continue;
                }
                // The earliest match wins; on a tie the name earlier in the array is kept.
                if (nameinds[i] < m) {
                    m = nameinds[i];
                    j = i;
                }
            }
            if (j == -1) {
                s.append(text.substring(k));
                break;
            }
            // found occurence of plugin string at m, length = names[j].length()
            int t = m + names[j].length();
            s.append(text.substring(k, t));
            // A bare name with no parentheses after it still gets (arg) appended.
            if (t <= len - 2 && text.charAt(t) == '(') {
                if (text.charAt(t + 1) == ')') {
                    s.append("(" + arg + ")");
                    k = t + 2;
                } else {
                    s.append("(" + arg + ",");
                    k = t + 1;
                }
            } else {
                s.append("(" + arg + ")");
                k = t;
            }
        }
        return new String(s);
    }

    /**
     * Replaces each run of digits in logic with the parenthesised table entry, e.g. "1&2" becomes
     * "(e1)&(e2)"; whitespace outside indices is dropped.
     */
    protected static final String createCondString(Properties comptable, String logic) throws ParseException {
        StringBuffer s = new StringBuffer();
        char c;
        String key = "";
        String comp;
        int len = logic.length();
        // Loops one step past the end with a space as sentinel, so a trailing index is still
        // flushed.
        for (int k = 0; k <= len; k++) {
            c = k < len ? logic.charAt(k) : ' ';
            if (Character.isDigit(c)) {
                key = key + String.valueOf(c);
                continue;
            }
            if (key.length() > 0) {
                comp = comptable.getProperty(key);
                // An index that is missing from the table fails the whole parse.
                if (comp == null)
                    throw new ParseException(
                        "Expression with index " + key +
                        " referenced by the logic " + logic + " does not exist.");
                s.append("(");
                s.append(comp);
                s.append(")");
                key = "";
            }
            if (k < len && !Character.isWhitespace(c))
                s.append(c);
        }
        return new String(s);
    }

    /**
     * Transforms the function references contained in the given StringBuffer
     * from the MolExpression or AtomExpression notation to the ChemJEP notation.
     * For example, a reference in the form of SORT(prop,ascend) is converted to
     * the form of SORT(prop,ascend,ATOMINDEX) where ATOMINDEX is given as the arg
     * parameter.
     *
     * @param buffer The buffer in which the string is to be searched.
     * @param names An array of function names to be processed.
     * @param arg The additional argument to be inserted into the references before
     *            the first closing parenthesis.             
     */

    protected static final void transformFunctionReferences(StringBuffer buffer, String[] names, String arg) throws ParseException {
        int len;
        int k;
        String name;
        int arglen = arg.length();
        for (int i = 0; i < names.length; i++) {
            name = names[i];
            len = name.length();
            k = 0;
            // look for 'name(' in the rest of the text
            while ((k = indexOf(buffer, name + "(", k)) != -1) {
                // Only the first ')' after the name is used, so a nested call in the arguments
                // receives the extra argument instead.
                k = k + len + 1;
                k = indexOf(buffer, ")", k);
                if (k == -1)
                    throw new ParseException("malformed expression: " + buffer);
                // An empty argument list gets arg alone, with no leading comma.
                if (buffer.charAt(k - 1) == '(') {
                    buffer.insert(k, arg);
                    k = k + arglen;
                } else {
                    buffer.insert(k, "," + arg);
                    k = k + arglen + 1;
                }
            }
        }
    }

    /**
     * Transforms the plugin references contained in the given StringBuffer
     * from the MolExpression or AtomExpression notation to the ChemJEP notation.
     * For example, a plugin reference in the form of PROP(rev) is converted to
     * the form of PLUGIN(PROP,rev). This method should be called just once for
     * each expression, otherwise the plugin references will be transformed again
     * and again.
     *
     * @param buffer The buffer in which the string is to be searched.
     * @param names An array of plugin names to be processed.
     */

    protected static final void transformPluginReferences(StringBuffer buffer, String[] names) throws ParseException {
        transformPluginReferences(buffer, names, null);
    }

    /**
     * Transforms the plugin references contained in the given StringBuffer
     * from the MolExpression or AtomExpression notation to the ChemJEP notation.
     * For example, a plugin reference in the form of PROP(rev) is converted to
     * the form of PLUGIN(PROP,rev,ATOMINDEX) where ATOMINDEX is given as the arg
     * parameter. This method should be called just once for
     * each expression, otherwise the plugin references will be transformed again
     * and again.
     *
     * @param buffer The buffer in which the string is to be searched.
     * @param names An array of plugin names to be processed.
     * @param arg The additional argument to be inserted into the reference before
     *            its closing parenthesis, or null for none.
     */

    protected static final void transformPluginReferences(StringBuffer buffer, String[] names, String arg) throws ParseException {
        boolean prevproc;
        String name;
        String substr;
        int len;
        int k;
        int t;
        int z;
        char c;
        int arglen = arg != null ? arg.length() : 0;
        for (int i = 0; i < names.length; i++) {
            name = names[i];
            len = name.length();
            k = 0;
            // try to look for 'name' in the rest of the text
            while ((k = indexOf(buffer, name, k)) != -1) {
                // check whether 'PLUGIN(' precedes the found name
                prevproc = false;
                // Scans back to the nearest "PLUGIN(" and checks whether an earlier, longer name
                // already covers this match.
                for (int j = k - 1; j >= 6; j--) {
                    if (buffer.charAt(j) == '(' &&
                        buffer.charAt(j - 1) == 'N' &&
                        buffer.charAt(j - 2) == 'I' &&
                        buffer.charAt(j - 3) == 'G' &&
                        buffer.charAt(j - 4) == 'U' &&
                        buffer.charAt(j - 5) == 'L' &&
                        buffer.charAt(j - 6) == 'P') {
                        // look for any previous plugin name
                        z = j + 1;
                        substr = buffer.substring(z, k + name.length());
                        for (t = i - 1; t >= 0; t--) {
                            // Names are expected to be sorted so a longer name is processed before
                            // any name it contains.
                            if (names[t].startsWith(substr)) {
                                prevproc = true;
                                break;
                            }
                        }
                        break;
                    }
                }
                if (prevproc) {
                    // Moves past a match that an earlier name already transformed, so it is not
                    // wrapped again.
                    k++; // skip this occurence
                } else {
                    buffer.insert(k, "PLUGIN(");
                    // Steps over the inserted "PLUGIN(" (7 characters) and the name.
                    k = k + 7 + len;
                    try {
                        c = buffer.charAt(k);
                    } catch (IndexOutOfBoundsException e) {
                        // A name at the end of the text gets arg, if any, and is closed.
                        buffer.append(arg != null ? "," + arg + ")" : ")");
                        // finished references for generic plugin
                        break;
                    }
                    // k points to the '(' of plugin reference, or ',' or ')'
                    if (c != '(') {
                        if (arg != null) {
                            buffer.insert(k, "," + arg + ")");
                            k = k + 2 + arglen;
                        } else {
                            buffer.insert(k, ')');
                            ++k;
                        }
                    } else {
                        // k points to the known '(' of plugin reference
                        try {
                            c = buffer.charAt(k + 1);
                        } catch (IndexOutOfBoundsException e) {
                            throw new ParseException("malformed expression: " + buffer);
                        }
                        if (c == ')') {
                            if (arg != null) {
                                buffer.setCharAt(k, ',');
                                buffer.insert(k + 1, arg);
                                k = k + 1 + arglen;
                            } else {
                                // An empty "()" becomes a space and the existing ')' closes
                                // PLUGIN(.
                                buffer.setCharAt(k, ' ');
                                ++k;
                            }
                        } else { // the plugin has arguments
                            buffer.setCharAt(k, ',');
                            // k is now at the former '(' of the plugin ref
                            if (arg != null) {
                                // Counts parenthesis depth so that arg goes before the plugin's
                                // own closing ')', past any nested calls.
                                int b = 1;
                                while (b > 0) {
                                    try {
                                        c = buffer.charAt(++k);
                                    } catch (IndexOutOfBoundsException e) {
                                        throw new ParseException("malformed expression: " + buffer);
                                    }
                                    if (c == '(')
                                        b++;
                                    else if (c == ')')
                                        b--;
                                }
                                // k is now at the ')' of the plugin ref
                                buffer.insert(k, "," + arg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks for a String in a StringBuffer from a specified index.     
     * @param buffer The main string buffer in which the search pattern is to be
     *               looked for. 
     * @param str The pattern to look for. 
     * @param fromIndex The starting search index.
     * @return The found index in buffer or -1 in case of none.
     */

    protected static final int indexOf(StringBuffer buffer, String str, int fromIndex) {
        int strlen = str.length();
        // An empty pattern reports no match instead of matching at fromIndex.
        if (strlen == 0) return -1;
        char firstChar = str.charAt(0);
        // Stops where the rest of the buffer is shorter than the pattern, so charAt(k + t) stays
        // in range.
        int len = buffer.length() - strlen + 1;
        for (int k = fromIndex; k < len; k++) {
            if (buffer.charAt(k) == firstChar) {
                int t;
                for (t = 1; t < strlen; t++)
                    if (buffer.charAt(k + t) != str.charAt(t))
                        break;
                if (t == strlen)
                    return k;
            }
        }
        return -1;
    }

	private String ID = null;
    private boolean top = true;
    protected StaticContext staticContext = null;
    protected DynamicContext dynamicContext = null;

    /**
     * Constructor
     */

    public ChemExpression() {
    }

    /**
     * Constructor
     */

    public ChemExpression(StaticContext context) {
        setStaticContext(context);
    }

    /**
     * Sets the static context; must be called before calling compile or
     * evaluate.
     */

    public void setStaticContext(StaticContext context) {
        staticContext = context;
    }

    /**
     * Returns the static context.
     */

    public StaticContext getStaticContext() {
        return staticContext;
    }

    /**
     * Sets the dynamic context.
     */

    public void setDynamicContext(DynamicContext context) {
        dynamicContext = context;
    }

    /**
     * Returns the dynamic context.
     */

    public DynamicContext getDynamicContext() {
        return dynamicContext;
    }

    /**
     * Sets this expression's id
     */

    public void setID(String id) {
        this.ID = id;
    }

    /**
     * Gets this expression's id
     */

    public String getID() {
        return ID;
    }

    /**
     * Sets the top flag.
     */

    public void setTop(boolean top) {
        this.top = top;
    }

    /**
     * Returns the top flag.
     */

    public boolean isTop() {
        return top;
    }

    /**
     * Initializes for evaluation. This will initialize all plugins if this
     * is a top level expression and a static context is defined.
     */

    protected void initEvaluation() throws ParseException {
        // Only a top level expression initialises plugins, so nested expressions do not repeat it.
        if (top && staticContext != null)
            staticContext.initPlugins();
    }

    /**
     * Abstract method to be used by subclasses to return the resulting data
     * type as a String.
     */

    public abstract String getResultType();

    /**
     * Abstract method for compiling the given expression string.
     */

    public abstract void compile(String expression) throws ParseException;

    /**
     * Evaluates an expression.
     * This method must be overridden by the derived class.
     */

    public abstract Object evaluate() throws ParseException;

   /**
    * Performs a fast evaluation of the expression used
    * for filtering atoms and molecules.
    *
    * @return the evaluated boolean value
    */

    public abstract boolean evaluate_boolean() throws ParseException;

}
