package beldetia.jep;

import beldetia.marvin.util.CallbackIface;

/**
 * Callback for context dependent functions within the parsed expressions.
 *
 */
public class ChemContext implements CallbackIface {

    /**
     * Returns the array of context function names.
     * For these names {@link #callback(String,Object)} will be called during the evaluation.
     * By default returns null, override it to return your context function names!
     */
    public String[] getContextFunctionNames()
    {
        // ChemJEP reads these names once, from a fresh instance, when the parser is built. Null
        // registers no context functions.
        return null;
    }

    /**
     * Called when calling a context dependent function.
     * By default returns null, override it to return something useful!
     */
    public Object callback (final String method,final Object par)
    {
        // Reached through ChemJEP.callback only while this context is being evaluated.
        return null;
    }

    /**
     * Clears internal state, if any.
     */
    public void clear() {

    }
}
