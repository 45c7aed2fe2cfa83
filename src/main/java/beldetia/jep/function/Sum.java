/*
 * Pops one value and pushes its sum as a Double: numeric arrays and single numbers are added
 * directly, and collections are summed element by element, recursing so that nested collections
 * and arrays count too.
 */
package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class implements the sum function.
 */
public class Sum extends PostfixMathCommand {

    public Sum() {
        numberOfParameters = 1;
        curNumberOfParameters = 1;
    }

    public void run(OptStack s) throws ParseException {
        double res = addAll( s.pop() );
        s.push(new Double(res));
    }

    /**
     * Empty arrays and collections give 0.0; any unsupported element type, even a nested one,
     * fails the whole sum.
     */
    private double addAll(Object p) throws ParseException {
        double sum = 0.0;

        if (p instanceof double[]) {
            double[] a = (double[]) p;
            for (int i = 0; i < a.length; i++) {
                // NaN entries are skipped, so [1, NaN, 2] sums to 3.
                if (!new Double(a[i]).isNaN())
                    sum += a[i];
            }
        }
        else if (p instanceof int[]) {
            int[] a = (int[]) p;
            for (int i = 0; i < a.length; i++) 
                sum += (double) a[i];
        }
        else if (p instanceof long[]) {
            long[] a = (long[]) p;
            for (int i = 0; i < a.length; i++) 
                sum += (double) a[i];
        }
        else if (p instanceof Number) {
            sum += ((Number) p).doubleValue();
        }
        else if (p instanceof Collection) {
            Collection coll = (Collection) p;
            Iterator it = coll.iterator();
            while (it.hasNext()) { 
                sum += addAll(it.next());
            }
        }
        else
            throw new ParseException("Array sum query is "+
                                     "not implemented for class: "+
                                     p.getClass().getName());
        return sum;
    }
}
