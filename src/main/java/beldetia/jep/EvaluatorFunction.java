package beldetia.jep;

/**
 * A function that evaluates inner expressions: it compiles them through the
 * Evaluator that registered it, so they see the same functions and named
 * molecules as the outer expression.
 */
public class EvaluatorFunction extends ChemFunction {
    private Evaluator evaluator = null;

    public EvaluatorFunction(final int numberOfParameters) {
        super(numberOfParameters);
    }

    public void setEvaluator(final Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    public Evaluator getEvaluator() {
        return evaluator;
    }

    /**
     * Compiles an inner expression with the given context class.
     */
    protected ChemJEP compile(final String expression, final Class contextClass)
        throws beldetia.nfunk.jep.ParseException {
        // setEvaluator must have been called first; the evaluator starts as null, and compiling
        // then throws NullPointerException.
        return evaluator.compile(expression, contextClass);
    }
}
