package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.jep.ConditionException;
import beldetia.jep.MolCondition;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.Molecule;

/**
 * A Molecule condition function. The function can be constructed from a 
 * <code>MolCondition</code> object. The function has one optional parameter
 * which is a molecule. If no molecule is specified, then the molecule is 
 * retrieved using the callback function <code>mol()</code>.
 */
public class MolConditionFunction extends ChemFunction
{
    private String id = null;
    private MolCondition condition = null;

    /**
     * Constructs a function from the passed condition. The specified 
     * identifier will be associated with the function.
     */
    public MolConditionFunction(String id, MolCondition condition)
        throws ParseException
    {
        super(-1);
        this.id = id;
        this.condition = condition;
    }



    public void run(OptStack s) throws ParseException
    {
        Molecule mol = null;
        // At most one argument is allowed, and it must be a Molecule.
        if (curNumberOfParameters > 1)
        {
            throw new ParseException("More than 1 parameters in " + id + 
                ": " + curNumberOfParameters);
        }
        if (curNumberOfParameters == 1)
        {
            Object p = s.pop();
            if (!(p instanceof Molecule))
            {
                throw new ParseException("Parameter is not a molecule " + 
                    "object in " + id + ": " + p);
            }
            mol = (Molecule)p;
        }
        else
        {
            // check for the 'mol' callback
            mol = (Molecule)callback("mol", null);
        }
        // A missing molecule gives UNDECIDED instead of an error, so the condition can be
        // evaluated when no molecule is available.
        if (mol == null)
        {
            s.push(UNDECIDED);
            return;
        }
        // Checker failures surface as ParseException, like other evaluation errors.
        try
        {
            boolean result = condition.check(mol);
            s.push(result ? TRUE : FALSE);
        }
        catch (ConditionException e)
        {
            throw new ParseException(e);
        }
    }

} // MolConditionFunction class
