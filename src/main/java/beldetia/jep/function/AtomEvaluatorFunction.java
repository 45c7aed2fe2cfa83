package beldetia.jep.function;

import beldetia.jep.ChemJEP;
import beldetia.jep.EvaluatorFunction;
import beldetia.jep.context.AtomContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Atom evaluation function.
 * 
 * Evaluates an expression for atoms of a molecule and returns
 * the values as a double array.
 * Function parameters specify
 * 
 * 1) the molecule (optional, taken from the "mol" callback symbol by default)
 * 2) optional list of atoms (indices, atoms or an index array)
 * 3) the expression evaluated for each atom
 */
public class AtomEvaluatorFunction extends EvaluatorFunction {

    /**
     * Function being evaluated.
     */
    protected ChemJEP innerJEP = null;
    /**
     * Context containg target molecule passed to the inner function.
     */
    protected AtomContext innerContext = new AtomContext();

    /**
     * Molecule to process.
     */
    protected Molecule target = null;
    protected int[] atoms = null;
    protected Object arg = null;


    public AtomEvaluatorFunction() {
        // The value -1 allows a variable number of parameters.
        super(-1);
    }


    /**
     * Returns an instance of the same class.
     * Overriden by children.
     */
    protected AtomEvaluatorFunction newInstance() {
        return new AtomEvaluatorFunction();
    }


    /**
     * Evaluates atoms.
     *
     * @return result of the evaluation (array of values of the inner function)
     */
    protected Object evaluate() throws ParseException {
        // With no explicit atom list, every atom of the target is evaluated in index order.
        int n = atoms != null ? atoms.length : target.getAtomCount();
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            int ai = atoms != null ? atoms[i] : i;
            innerContext.setAtom(ai);
            result[i] = innerJEP.evaluate_double(innerContext);
        }
        return result;
    }


    public void run(OptStack s) throws ParseException {
        int nofAtoms = 0;
        int n = curNumberOfParameters - 1;
        target = null;
        atoms = null;
        arg = null;
        ArrayList params = new ArrayList(curNumberOfParameters);
        // Parameters are popped in reverse, so i == n is the last argument, the expression.
        // Molecules are pulled out, and the rest is stored last-to-first.
        for (int i = n; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof Molecule) {
                target = (Molecule)p;
            } else {
                params.add(p);
                // The grouping is (i < n && Number) || MolAtom, so a trailing Number is not
                // counted as an atom while any MolAtom is.
                if (i < n && p instanceof Number || p instanceof MolAtom) {
                    nofAtoms++;
                }
            }
        }

        if (target == null) {
            target = (Molecule)callback("mol", null);
        }

        // When only an int[] is given, atoms stays null here and is replaced by that array in the
        // loop below.
        if (nofAtoms > 0) {
            atoms = new int[nofAtoms];
        }
        int a = 0;
        String expr = null;
        // The loop runs backwards over params and so restores the original argument order. Index 0
        // is the last argument, and a Number there is not treated as an atom.
        for (int i = params.size() - 1; i >= 0; i--) {
            Object p = params.get(i);
            if (i > 0 && p instanceof Number) {
                atoms[a++] = getInt(p);
            } else if (p instanceof MolAtom) {
                MolAtom ma = (MolAtom)p;
                if (target == null) {
                    // If neither a molecule parameter nor the mol symbol is available, the first
                    // atom's parent becomes the target.
                    target = (Molecule)ma.getParent();
                }
                int atno = target.indexOf((MolAtom)p);
                if (atno == -1) {
                    throw new ParseException("atom parameter does not belong"
                                             + " to the target molecule");
                }
                atoms[a++] = atno;
            } else if (p instanceof int[]) {
                atoms = (int[])p;
            } else if (p instanceof String) {
                expr = (String)p;
            } else if (arg == null) {
                arg = p;
            } else {
                throw new ParseException("Illegal argument: " + p);
            }
        }
        if (target == null) {
            // With no molecule the result cannot be decided yet, so UNDECIDED is pushed instead of
            // failing.
            s.push(PostfixMathCommandI.UNDECIDED);
            return;
        }
        if (expr == null) {
            throw new ParseException("No filtering condition specified.");
        }

        if (innerJEP == null) {
            // The expression is compiled only on the first run. Later calls reuse it and ignore a
            // changed expression string.
            innerJEP = compile(expr, AtomContext.class);
        }

        innerContext.setMolecule(target);
        Object v = evaluate();
        // The molecule reference is dropped after evaluation, and the per-call fields are reset
        // below. This is needed because the instance is reused by later runs.
        innerContext.setMolecule(null);

        target = null;
        atoms = null;
        arg = null;

        s.push(v);
    }


    /**
     * Returns a new instance sharing the JEP and the evaluator of this function.
     */
    public PostfixMathCommandI getFunction() {
        // The compiled inner expression and the context are not shared: each copy compiles its own
        // on its first run.
        AtomEvaluatorFunction f = newInstance();
        f.setJEP(getJEP());
        f.setEvaluator(getEvaluator());
        return f;
    }

}
