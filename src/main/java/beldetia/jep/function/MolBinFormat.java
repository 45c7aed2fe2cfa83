package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.Molecule;

/**
 * Produces a binary string from a binary chem file format of
 * a molecule. The 1st string parameter is the format string,
 * the 2nd optional <code>Molecule</code> is the molecule which
 * is used to generate the binary format. If the molecule is
 * not defined, then the molecule is retrieved using the callback
 * function <code>mol()</code>.
 * @see beldetia.jep.function.MolString
 */
public class MolBinFormat extends ChemFunction
{



    /**
     * See <code>PostfixMathCommandI</code>.
     */
    public MolBinFormat()
    {
        super(-1);
    }



    public void run(OptStack s) throws ParseException
    {
        Molecule mol = null;
        String binFormat = null;

        // Arguments may come in any order. Since they are popped last-first, the first String and
        // first Molecule in call order win. Any other type is an error.
        for (int i = curNumberOfParameters - 1; i >= 0; i--)
        {
            Object p = s.pop();
            if (p instanceof String)
            {
                binFormat = (String)p;
            }
            else if (p instanceof Molecule)
            {
                mol = (Molecule)p;
            }
            else
            {
                throw new ParseException("Illegal argument: " + p);
            }
        }
        if (binFormat == null)
        {
            throw new ParseException("Format parameter is not set.");
        }
        // Without a molecule argument the mol callback supplies it; if that is also null, it is an
        // error rather than UNDECIDED.
        if (mol == null)
        {
            mol = (Molecule)callback("mol", null);
            if (mol == null)
            {
                throw new ParseException("No input molecule.");
            }
        }
        s.push(mol.toBinFormat(binFormat));
    }

} // MolBinFormat class
