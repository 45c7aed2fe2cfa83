/*
 * Stand-in for the maker's modified JEP parser (beldetia.nfunk.jep): the base of the functions
 * of the expression language. numberOfParameters is -1 for any number of arguments; the served
 * parser (org.scijava:jep) checks it and sets curNumberOfParameters before each run.
 */
package beldetia.nfunk.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;

import java.util.Stack;

public class PostfixMathCommand extends org.nfunk.jep.function.PostfixMathCommand
        implements PostfixMathCommandI {

    public void run(OptStack s) throws ParseException {
        throw new ParseException("run() method of PostfixMathCommand called");
    }

    /**
     * Every call shares this instance, unless a function that keeps per-call state
     * returns a fresh copy.
     */
    public PostfixMathCommandI getFunction() {
        return this;
    }

    /**
     * Called by the served parser: runs the function on its stack.
     */
    public void run(Stack s) throws org.nfunk.jep.ParseException {
        if (s instanceof OptStack) {
            run((OptStack)s);
        } else {
            OptStack os = new OptStack(s.size());
            os.addAll(s);
            run(os);
            s.clear();
            s.addAll(os);
        }
    }
}
