package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.util.IntVector;

/**
 * Returns the indices of the atoms satisfying a condition.
 * Funtion parameters specify:
 * 
 * 1) the molecule (optional, taken from the "mol" callback symbol by default)
 * 2) optional list of atoms (all atoms are considered if missing)
 * 3) condition used to filter atoms
 */
public class Filter extends AtomEvaluatorFunction {

    protected AtomEvaluatorFunction newInstance() {
        return new Filter();
    }


    /**
     * Only the atom indices whose condition evaluates true are kept, in the order they were
     * visited.
     */
    protected Object evaluate() throws ParseException {
        IntVector v = new IntVector();
        int n = atoms != null ? atoms.length : target.getAtomCount();
        for (int i = 0; i < n; i++) {
            int ai = atoms != null ? atoms[i] : i;
            innerContext.setAtom(ai);
            if (innerJEP.evaluate_boolean(innerContext)) {
                v.addElement(ai);
            }
        }
        return v.toArray();
    }
}
