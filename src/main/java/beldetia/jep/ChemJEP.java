/*
 * Extends the JEP expression parser with functions whose results come from a context supplied at
 * evaluation time. The constructor creates one instance of the context class only to read its
 * function names. It registers a ContextFunction bound to this parser for each name. Each evaluate
 * method stores the given ChemContext in a single field for the length of the call. Context
 * functions call back into this parser, which relays to that stored context. The typed variants
 * turn the raw result into doubles or booleans, using a 0.5 threshold and treating NaN as
 * undecided.
 */
package beldetia.jep;

import beldetia.marvin.util.CallbackIface;
import beldetia.nfunk.jep.JEP;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.SymbolTable;
import beldetia.nfunk.jep.function.PostfixMathCommandI;

/**
 * Overloaded JEP with support of context dependent functions.
 *
 */
public class ChemJEP extends JEP implements CallbackIface {
    /**
     * Codes returned by getLogicalValue.
     */
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int UNDECIDED = 2;

    /**
     * contextClass is kept for reference. The context field is non-null only while an evaluate
     * call runs.
     */
    private Class contextClass = null;
    private CallbackIface context = null;

    public ChemJEP() throws ParseException
    {
        this(null);
    }

    /**
     * Creates an empty parser with the given context for calling context
     * dependent functions.
     */
    public ChemJEP(final Class contextClass) throws ParseException
    {
        // Lets expressions use variables that were never declared.
        setAllowUndeclared(true);
        if (contextClass != null) {
            this.contextClass = contextClass;

            String fnames[] = null;
            try {
                // The class needs an accessible no-argument constructor and must be a ChemContext.
                // The instance is discarded once its names are read.
                fnames = ((ChemContext)contextClass.newInstance()).getContextFunctionNames();
            }
            catch (InstantiationException ex) {
                throw new ParseException(ex);
            }
            catch (IllegalAccessException ex) {
                throw new ParseException(ex);
            }
            if (fnames != null) {
                for (int i = 0;i < fnames.length;++i) {
                    // A duplicate name, or one matching an existing function, makes addFunction
                    // throw a ParseException and aborts construction.
                    addFunction(fnames[i],new ContextFunction(fnames[i],this));
                }
            }
        }
    }

    public void addFunction(final String name,final PostfixMathCommandI function)
        throws ParseException
    {
        // Refuses to replace any function already registered under the name, unlike plain
        // registration.
        if (getFunction(name) != null) {
            throw new ParseException("Function with name '" + name + "' already exists: " +
                getFunction(name).getClass() + "; new function: " +
                    function.getClass() + " cannot be added with the same name.");
        }
        super.addFunction(name,function);
    }

    protected void setSymbolTable(final SymbolTable symTab)
    {
        // Replaces the inherited symbol table directly.
        this.symTab = symTab;
    }
    
    /**
     * Parses the string.
     */
    public void compile(final String expression) throws ParseException
    {
        parseExpression(expression);
    }

    /**
     * Relays the call to the current context;
     * returns null if there is no context.
     *
     */
    public Object callback (final String method, final Object par)
    {
        // Outside an evaluate call the context is null, so context functions evaluate to null.
        if (context == null) {
            return null;
        }
        else {
            return context.callback(method,par);
        }
    }

    private void setContext(final ChemContext context)
    {
        this.context = context;
    }

    /**
     * Evaluates the result.
     */
    public Object evaluate(final ChemContext context) throws ParseException
    {
        setContext(context);
        try {
            return getValueAsObject();
        }
        finally {
            // Clearing in finally means a failed evaluation leaves no stale context behind for
            // later callbacks.
            setContext(null);
        }
    }

    public double evaluate_double(final ChemContext context) throws ParseException
    {
        setContext(context);
        try {
            return getValue();
        }
        finally {
            setContext(null);
        }
    }

    public double[] evaluate_doubles(final ChemContext context) throws ParseException
    {
        // A double[] is returned as is. A Number becomes a one-element array, so 3 gives {3.0}. An
        // Object[] is converted element by element. Anything else, or any non-Number element,
        // throws.
        final Object result = evaluate(context);
        if (result instanceof double[]) {
            return (double[])result;
        }
        else if (result instanceof Number) {
            return new double[] {((Number)result).doubleValue()};
        }
        else if (result instanceof Object[]) {
            final Object[] r = (Object[])result;
            final double[] d = new double[r.length];
            Object o;
            for (int i = 0;i < r.length;++i) {
                o = r[i];
                if (o instanceof Number) {
                    d[i] = ((Number)o).doubleValue();
                }
                else {
                    throw new ParseException("could not convert to double: " + o);
                }
            }
            return d;
        }
        throw new ParseException("could not convert to double[]: " + result);
    }
    
    /**
     * Evaluate the result as a boolean.
     */
    public boolean evaluate_boolean(final ChemContext context) throws ParseException {

        final double result = evaluate_double(context);
        if (Double.isNaN(result)) {
            throw new ParseException("Undecided result.");
        }
        else {
            // For example, 1.0 gives true, while 0.5 and 0.0 give false.
            return result > 0.5;
        }
    }

    public boolean[] evaluate_booleans(final ChemContext context) throws ParseException {

        final double d[] = evaluate_doubles(context);
        final boolean b[] = new boolean[d.length];
        for (int i = 0;i < d.length;++i) {
            if (Double.isNaN(d[i])) {
                throw new ParseException("Undecided result.");
            }
            else {
                // One NaN element aborts the whole conversion.
                b[i] = d[i] > 0.5;
            }
        }
        return b;
    }

    /**
     * The three PostfixMathCommandI constants are matched by identity. A Double maps by value: NaN
     * is undecided, 0.7 is TRUE and 0.3 is FALSE. Every other type, including Integer and null,
     * counts as undecided.
     */
    public static int getLogicalValue(final Object result) {
        if (result == PostfixMathCommandI.TRUE) { // booleans
            return TRUE;
        }
        else if (result == PostfixMathCommandI.FALSE) {
            return FALSE;
        }
        else if (result == PostfixMathCommandI.UNDECIDED) {
            return UNDECIDED;
        }
        else if (result instanceof Double) {
            final double d = ((Double)result).doubleValue();
            if (Double.isNaN(d)) {
                return UNDECIDED;
            }
            else if (d > 0.5) {
                return TRUE;
            }
            else {
                return FALSE;
            }
        }
        else {
            return UNDECIDED;
        }
    }

    public static boolean isUndecided(final Object result) {
        // Only the UNDECIDED constant counts here. A NaN Double does not, although getLogicalValue
        // treats it as undecided.
        return result == PostfixMathCommandI.UNDECIDED;
    }
}
