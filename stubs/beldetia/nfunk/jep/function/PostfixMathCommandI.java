/*
 * Stand-in for the maker's modified JEP parser (beldetia.nfunk.jep): a function of the
 * expression language, run on the evaluation stack. It extends the served parser's function
 * type (org.scijava:jep), so that the served parser can call it.
 */
package beldetia.nfunk.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;

public interface PostfixMathCommandI extends org.nfunk.jep.function.PostfixMathCommandI {
    /**
     * The values of the three-valued logic, told apart by identity; as numbers they read
     * 1, 0 and NaN.
     */
    Double TRUE = new Double(1.0);
    Double FALSE = new Double(0.0);
    Double UNDECIDED = new Double(Double.NaN);

    /**
     * A numeric result that could not be calculated.
     */
    Double NAN = new Double(Double.NaN);

    /**
     * Pops the curNumberOfParameters arguments, the last one first, and pushes the result.
     */
    void run(OptStack s) throws ParseException;

    /**
     * The instance that one call of the function in an expression uses; the parser asks
     * for it once for each call it parses.
     */
    PostfixMathCommandI getFunction();
}
