package beldetia.jep.function;

/**
 * Evaluates an expression for all atoms of an input molecule.
 * The expression should be numerical (implemented as a <code>double</code> in
 * java classes), and the largest value returned is returned. If the 
 * expression returns <code>null</code> or <code>Double.NaN</code> for an 
 * atom, then that atom is ignored.
 */
public class MaxValue extends MinMaxEvaluator
{

    /**
     * See <code>PostfixMathCommandI</code> for JEP details.
     */
    public MaxValue()
    {
        // Sign -1 makes the ascending ranking in MinMaxEvaluator largest-first; false returns the
        // values rather than atom indices.
        super(-1d, false);
    }


    protected AtomEvaluatorFunction newInstance()
    {
        return new MaxValue();
    }

} // MaxValue class
