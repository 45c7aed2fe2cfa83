/*
 * Builds an int[] from any number of expression arguments, keeping argument order; a MolAtom
 * argument becomes its index in its parent molecule and any other value goes through
 * ChemFunction.getInt.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.MolAtom;

public class IntArray extends PostfixMathCommand
{
    
    /**
     * Constructs a function for creating an int array from the passed arguments.
     */
    public IntArray()
    {
        numberOfParameters = -1;
        curNumberOfParameters = -1;
    }



    public void run(OptStack s) throws ParseException
    {
        int[] array = new int[curNumberOfParameters];
        // Arguments come off the stack last first, so the array is filled from the end.
        for (int i = curNumberOfParameters - 1; i >= 0; i--)
        {
            Object p = s.pop();
            if (p instanceof MolAtom)
            {
                MolAtom atom = (MolAtom)p;
                array[i] = atom.getParent().indexOf(atom);
            }
            else
            {
                array[i] =  ChemFunction.getInt(p);
            }
        }
        s.push(array);

    } // run method

} // IntArray class
