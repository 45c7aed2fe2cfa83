/*
 * Pushes the total charge of a molecule as an Integer, taking the molecule from an argument or, if
 * none is passed, from the evaluation context; any other argument or a missing molecule raises a
 * ParseException.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.Molecule;

/**
 * This class calculates the total charge of the molecule
 */
public class TotalCharge extends ChemFunction {
    public TotalCharge() {
        super(-1);
    }

    public void run(OptStack s) throws ParseException {
        Molecule mol = null;

        // With several molecule arguments, the first in call order is used, because it is popped
        // last.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof Molecule) 
                mol = (Molecule) p;
            else
                throw new ParseException("Illegal argument: "+p);
        }

        if (mol == null) {
            mol = (Molecule) callback("mol", null);
            if (mol == null) 
                throw new ParseException("No input molecule.");
        }

        s.push(new Integer(mol.getTotalCharge()));
    }
}
