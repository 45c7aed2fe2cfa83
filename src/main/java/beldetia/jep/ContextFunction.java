/*
 * Parser function that takes any number of arguments and hands them, under its registered name, to
 * the owning ChemJEP's callback. The result it pushes back onto the stack comes from whatever
 * context is active.
 */
package beldetia.jep;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;

/**
 * Function whose evaluation is delegated to the parser's context.
 *
 */
public class ContextFunction extends PostfixMathCommand {

    private String name = null;
    private ChemJEP jep = null;

    public ContextFunction(final String name,final ChemJEP jep) {
        // The value -1 lets the parser accept any argument count. The actual count arrives in
        // curNumberOfParameters.
        numberOfParameters = -1;
        curNumberOfParameters = -1;
        this.name = name;
        this.jep = jep;
    }

    public void run(final OptStack s) throws ParseException {
        Object arg = null;
        // Zero arguments pass null and one passes the bare value. Two or more pass an array in
        // call order, filled from the end because the last argument is on top of the stack, so
        // f(a,b) passes {a,b}.
        switch (curNumberOfParameters) {
            case 0:
                break;
            case 1:
                arg = s.pop();
                break;
            default:
                final Object args[] = new Object[curNumberOfParameters];
                for (int i = curNumberOfParameters-1;i >= 0;--i) {
                    args[i] = s.pop();
                }
                arg = args;
                
                break;
        }
        final Object result = jep.callback(name,arg);
        // The pushed result may be null when no context is set.
        s.push(result);
    }
}
