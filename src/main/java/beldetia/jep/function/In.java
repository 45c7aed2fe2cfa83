package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.MolAtom;

import java.util.Collection;

/**
 * Indicates that a number is an element of an array or collection.
 *
 * The element can be a number or an atom; if the element is an atom,
 * its "atom index" is tested. 
 * Atom index is the numeric position of a particular atom
 * in a molecule or substructure (numbering starts from 0).
 * If no element is given, the atom of the current context is tested.
 */
public class In extends ChemFunction {

    public In() {
        super(-1);
    }


    public void run(OptStack s) throws ParseException {
        int p = -1;
        MolAtom ma = null;
        int[] list = null;
        Collection coll = null;
        Number pn = null;

        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object par = s.pop();
            if (par instanceof int[]) {
                list = (int[])par;
            } else if (par instanceof Collection) {
                coll = (Collection)par;
            } else if (par instanceof Number) {
                try {
                    // getInt rejects a non-integral number. Such a value is then matched only
                    // against a collection, while the index p stays -1.
                    p = getInt(par);
                } catch (ParseException px) {
                    // not an integer: kept for the collection lookup
                    pn =(Number)par;
                }
            } else if (par instanceof MolAtom) {
                ma = (MolAtom)par;
            } else {
                throw new ParseException("Illegal argument: " + par);
            }
        }

        if (list == null && coll == null) {
            throw new ParseException("Array parameter is missing.");
        }

        if (ma != null) {
            // An atom argument overrides any numeric index.
            p = ma.getParent().indexOf(ma);
        }

        // An index of -1 means "none given"; the current context atom is used in that case.
        if (p == -1) {
            Object index = callback("atom", null);
            if (index != null) {
                p = getInt(index);
            }

            if (p == -1 && pn == null) {
                throw new ParseException("Atom index parameter is missing.");
            }
        }

        if (coll != null) {
            if (pn == null) {
                // Collection elements are compared with equals, so an integral index is boxed as a
                // Double. A collection of Integer values never matches.
                pn = new Double(p);
            }
            s.push(coll.contains(pn) ? PostfixMathCommandI.TRUE :
                                       PostfixMathCommandI.FALSE);
            return;
        }

        boolean isIn = false;
        // This is a linear scan that stops at the first match. An empty array gives false.
        for (int i = 0; i < list.length; i++) {
            if (p == list[i]) {
                isIn = true;
                break;
            }
        }
        s.push(isIn ? PostfixMathCommandI.TRUE : PostfixMathCommandI.FALSE);
    }

}
