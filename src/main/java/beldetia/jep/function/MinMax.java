/*
 * Variadic max function whose sign lets it serve as min: every value is multiplied by sign before
 * comparing and the winner is multiplied back, so with sign -1 the arguments 3 and 5 become -3 and
 * -5, the larger is -3, and the result is 3. Numbers, double, int and long arrays and nested
 * collections are searched; other arguments and NaN values are skipped, and with no usable value
 * the result is NaN.
 */
package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;

import java.util.Collection;
import java.util.Iterator;

public class MinMax extends PostfixMathCommand
{
    private double sign = 0d;
    public MinMax(double sign)
    {
        this.sign = sign;
        numberOfParameters = -1;
        curNumberOfParameters = -1;
    }
    


    public void run(OptStack s) throws ParseException
    {
        double res = Double.NaN;
        for (int k = 0; k < curNumberOfParameters; k++)
        {
            // Argument order does not affect the result, so popping last first needs no
            // reordering.
            res = max(s.pop(), res);
        }
        res *= sign;
        s.push(new Double(res));
    }



    // a NaN res (no value yet) is always replaced
    private double max(Object p, double res)
    {
        if (p instanceof Number)
        {
            double x = ((Number)p).doubleValue() * sign;
            if (!Double.isNaN(x))
            {
                if (!(res > x))
                {
                    res = x;
                }
            }
        }
        else if (p instanceof double[])
        {
            double[] a = (double[])p;
            for (int i = 0; i < a.length; i++)
            {
                double x = a[i] * sign;
                if (!Double.isNaN(x))
                {
                    if (!(res > x))
                    {
                        res = x;
                    }
                }
            }
        }
        else if (p instanceof int[])
        {
            // int and long values are widened to double; long values beyond 2^53 may round.
            int[] a = (int[])p;
            for (int i = 0; i < a.length; i++)
            {
                double x = a[i] * sign;
                if (!Double.isNaN(x))
                {
                    if (!(res > x))
                    {
                        res = x;
                    }
                }
            }
        }
        else if (p instanceof long[])
        {
            long[] a = (long[])p;
            for (int i = 0; i < a.length; i++)
            {
                double x = a[i] * sign;
                if (!Double.isNaN(x))
                {
                    if (!(res > x))
                    {
                        res = x;
                    }
                }
            }
        }
        else if (p instanceof Collection)
        {
            // Collections are searched recursively, so arrays and collections nested inside them
            // count too.
            Collection coll = (Collection)p;
            for (Iterator it = coll.iterator(); it.hasNext(); )
            {
                res = max(it.next(), res);
            }
        }
        return res;
    }

}
