package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.MolAtom;

/**
 * Returns the 1-based indices of the given atoms (indices or atom objects)
 * as a string joined by "-".
 */
public class Atoms extends PostfixMathCommand {

    public Atoms() {
        numberOfParameters = -1;
    }


    public void run(OptStack s) throws ParseException {
        StringBuffer value = new StringBuffer();
        String sep = "";

        // The arguments are popped last-first, so each index is inserted at the front, and
        // atoms(0,2) yields "1-3".
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            int atno = getIndex(s.pop());
            // Indices are shown 1-based, so index 0 prints as 1. An atom that is not in its parent
            // gives -1 and prints as 0.
            value.insert(0, (atno + 1) + sep);
            sep = "-";
        }

        s.push(new String(value));
    }


    private static int getIndex(Object o) throws ParseException {
        if (o instanceof Number) {
            return ((Number)o).intValue();
        } else if (o instanceof MolAtom) {
            MolAtom matom = (MolAtom)o;
            // This requires the atom to have a parent molecule.
            return matom.getParent().indexOf(matom);
        }
        throw new ParseException(
            "Invalid parameter type (should be int or MolAtom): " + o);
    }

}
