package beldetia.jep.function;

/**
 * Evaluates an expression for all atoms of an input molecule.
 * The expression should be numerical (implemented as a <code>double</code> in
 * java classes), and the index of the atom with the largest associated 
 * numerical value is returned. If the expression returns <code>null</code> or
 * <code>Double.NaN</code> for an atom, then that atom is ignored.
 */
public class MaxAtom extends MinMaxEvaluator
{

    /**
     * See <code>PostfixMathCommandI</code> for JEP details.
     */
    public MaxAtom()
    {
        // Sign -1 turns the ascending ranking in MinMaxEvaluator into largest-first; true returns
        // atom indices rather than values.
        super(-1d, true);
    }


    protected AtomEvaluatorFunction newInstance()
    {
        return new MaxAtom();
    }

} // MaxAtom class
