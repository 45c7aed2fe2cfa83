/*
 * Base class for parser functions with a fixed argument count that can reach the evaluation
 * context. A function is tied to a ChemJEP through setJEP, and callback forwards to that parser,
 * so setJEP must be called before callback. The cached flag is only stored and returned here.
 */
package beldetia.jep;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;

import java.util.Properties;

/**
 * Support functions
 *
 */
public class ChemFunction extends PostfixMathCommand
{
    private ChemJEP jep = null;
    private boolean cached = false;

    /**
     * Numbers are truncated by intValue, so 2.9 gives 2. Strings are parsed as decimal integers,
     * so "12" gives 12 and "1.5" throws. Null and all other types throw ParseException.
     */
    public static int getInt(Object p) throws ParseException {
        if (p instanceof Number) {
            try {
                return ((Number)p).intValue();
            }
            catch (NumberFormatException ex) {
                throw new ParseException("not an integer: " + p);
            }
        }
        else if (p instanceof String) {
            try {
                return Integer.parseInt((String)p);
            }
            catch (NumberFormatException ex) {
                throw new ParseException("not an integer: " + p);
            }
        }
        throw new ParseException("not an integer: " + p);
    }

    /**
     * Sets the declared and current argument counts to the same fixed value.
     */
    public ChemFunction(final int numberOfParameters)
    {
        this.numberOfParameters = numberOfParameters;
        curNumberOfParameters = numberOfParameters;
    }
    
    /**
     * Parses parameters of the function.
     */
    protected void setParameters(final Properties params) throws ParseException
    {
    }

    protected boolean isCached()
    {
        return cached;
    }

    protected void setCached(final boolean b)
    {
        cached = b;
    }

    protected void setJEP(final ChemJEP j)
    {
        jep = j;
    }

    protected ChemJEP getJEP()
    {
        return jep;
    }

    /**
     * The parser returns null when no context is active.
     */
    public Object callback(final String method, final Object par)
    {
        return jep.callback(method,par);
    }
}
