/*
 * Evaluates the inner expression for each atom (the atoms array if set, otherwise every target
 * atom) and keeps the n smallest sign-adjusted results in ascending order, with n from getInt(arg)
 * or 1 when arg is null; sign -1 yields the largest. Depending on inds it returns those values or
 * their atom indices, as an array when n > 1, otherwise as a single Double or Integer.
 */
package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;

import java.util.Arrays;

public class MinMaxEvaluator extends AtomEvaluatorFunction
{
    private double sign = 0d;
    private boolean inds = false;



    public MinMaxEvaluator(double sign, boolean inds)
    {
        this.sign = sign;
        this.inds = inds;
    }



    protected Object evaluate() throws ParseException
    {
        double[] values = (arg != null ?
            new double[getInt(arg)] : new double[1]);
        Arrays.fill(values, Double.NaN);
        int n = values.length;
        int[] indices = inds ? new int[n] : null;
        if (indices != null)
        {
            Arrays.fill(indices, -1);
        }
        int size = (atoms != null ? atoms.length : target.getAtomCount());
        for (int i = 0; i < size; i++)
        {
            int atom = (atoms != null ? atoms[i] : i);
            innerContext.setAtom(atom);
            double r = innerJEP.evaluate_double(innerContext);
            if (!Double.isNaN(r))
            {
                r *= sign;
                // Sorted insertion: a result fills the first NaN slot, or goes before the first
                // larger value while the last entry drops off; ties keep the earlier atom. E.g. n
                // = 2 and results 4, 2, 3 give [4, NaN], [2, 4], then [2, 3].
                for (int j = 0; j < n; j++)
                {
                    if (Double.isNaN(values[j]))
                    {
                        values[j] = r;
                        if (indices != null)
                        {
                            indices[j] = atom;
                        }
                        break;
                    }
                    else if (r < values[j])
                    {
                        for (int k = n - 1; k > j; k--)
                        {
                            values[k] = values[k - 1];
                            if (indices != null)
                            {
                                indices[k] = indices[k - 1];
                            }
                        }
                        values[j] = r;
                        if (indices != null)
                        {
                            indices[j] = atom;
                        }
                        break;
                    }
                }
            }
        }
        // Filled slots form a prefix, so undoing sign stops at the first NaN; unfilled slots stay
        // NaN, and their indices stay -1.
        for (int i = 0; i < n && !Double.isNaN(values[i]); i++)
        {
            values[i] *= sign;
        }
        if (indices != null)
        {
            if (n > 1)
            {
                return indices;
            }
            return new Integer(indices[0]);
        }
        if (n > 1)
        {
            return values;
        }
        return new Double(values[0]);
    } // evaluate method

}
