/*
 * Sorts the array or list on top of the stack in place, ascending or descending as chosen at
 * construction, and leaves that same object on the stack since it is only peeked.
 */
package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class implements the sort function
 */
public class Sort extends PostfixMathCommand {
    private boolean asc = true;

    public Sort(boolean asc) {
        this.asc = asc;
        numberOfParameters = 1;
        curNumberOfParameters = 1;
    }

    public void run(OptStack s) throws ParseException {
        double res = Double.NaN;
        Object p = s.peek();

        if (p instanceof double[]) {
            double[] a = (double[]) p;
            Arrays.sort(a);
            // Descending order reverses the sorted array by swapping a[i] and a[n-i] for i from
            // n/2 down to 0; for length 4, n = 3 swaps 1 with 2, then 0 with 3. An empty array has
            // n = -1 and is left unchanged.
            if (!asc) {
                int n = a.length-1;
                for (int i = n/2; i >= 0 && n >= 0; i--) {
                    double x = a[i];
                    a[i] = a[n-i];
                    a[n-i] = x;
                }
                // move NaN values from the front to the end
                if (n>=0 && !Double.isNaN(a[n])) {
                    // Arrays.sort puts NaN last, so after reversing the NaNs lead; each pass
                    // shifts everything left by one and appends a NaN. The check that a[n] is not
                    // NaN guarantees a number reaches the front, so the loop ends.
                    while (Double.isNaN(a[0])) {
                        for (int i = 0; i < n; i++) {
                            a[i] = a[i+1];
                        }
                        a[n] = Double.NaN;
                    }
                }
            }
        }
        else if (p instanceof int[]) {
            int[] a = (int[]) p;
            Arrays.sort(a);
            // Same reversal as for doubles; integer arrays have no NaN to move.
            if (!asc) {
                int n = a.length-1;
                for (int i = n/2; i >= 0 && n >= 0; i--) {
                    int x = a[i];
                    a[i] = a[n-i];
                    a[n-i] = x;
                }
            }
        }
        else if (p instanceof long[]) {
            long[] a = (long[]) p;
            Arrays.sort(a);
            if (!asc) {
                int n = a.length-1;
                for (int i = n/2; i >= 0 && n >= 0; i--) {
                    long x = a[i];
                    a[i] = a[n-i];
                    a[n-i] = x;
                }
            }
        }
        else if (p instanceof List) {
            List list = (List) p;
            // Elements must be mutually comparable; descending order reverses the ascending
            // result.
            Collections.sort(list);
            if (!asc)
                Collections.reverse(list);
        }
        else
            throw new ParseException("Array sort is not implemented for class: "+p.getClass().getName());
    }
}
