package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;

import java.util.Collection;

/**
 * Counts the elements of an array. Calculates and returns the length of an array.
 * The single argument is an array object: int[], double[], long[] or Collection.
 */
public class Count extends PostfixMathCommand {

    public Count() {
        numberOfParameters = 1;
        // Both counts are fixed at 1, so exactly one value is popped.
        curNumberOfParameters = 1;
    }


    public void run(OptStack s) throws ParseException {
        Object v = s.pop();

        // The supported types are double[], int[], long[] and any Collection. Other array types
        // throw below.
        int len = 0;

        if (v instanceof double[]) {
            len = ((double[])v).length;
        } else if (v instanceof int[]) {
            len = ((int[])v).length;
        } else if (v instanceof long[]) {
            len = ((long[])v).length;
        } else if (v instanceof Collection) {
            len = ((Collection)v).size();
        } else {
            // A null argument reaches getClass and throws NullPointerException instead of a
            // ParseException.
            throw new ParseException(
                "Array length query is not implemented for class: " 
                      + v.getClass().getName());
        }
        s.push(new Integer(len));
    }
}
