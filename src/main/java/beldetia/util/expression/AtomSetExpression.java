package beldetia.util.expression;

import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 *  This class implements an atom set expression.
 *
 */

public class AtomSetExpression extends AtomExpression {

    /**
     * Constructor
     */

    public AtomSetExpression() {
        super();
    }

    /**
     * Constructor
     */

    public AtomSetExpression(StaticContext context) {
        super(context);
    }

    /**
     * Gets the resulting data type, always "BitSet".
     */

    public String getResultType() {
        return "BitSet";
    }

    /**
     * Evaluates the atom expression. The result type is "BitSet".
     */

    public Object evaluate() throws ParseException {
        initEvaluation();
        searcherJEP.setDynamicContext(dynamicContext);
        searcherJEP.evaluate_boolean();
        if (dynamicContext == null)
            throw new ParseException("no dynamic context given");
        Molecule mol = dynamicContext.getInputMolecule();
        if (mol == null)
            throw new ParseException("no input molecule given");
        selectorJEP.setDynamicContext(dynamicContext);
        int n = mol.getAtomCount();
        // Bit i is set when the selector is true for atom i.
        BitSet atomset = new BitSet(n);
        for (int i = 0; i < n; i++) {
            dynamicContext.setAtomIndex(i);
            if (selectorJEP.evaluate_boolean())
                atomset.set(i);
        }
        return atomset;
    }

    /**
     * Returns a Boolean indicating whether the atom set is non-empty.
     */

    public boolean evaluate_boolean() throws ParseException {
        BitSet atomset = (BitSet) evaluate();
        // length() is 0 only when no bit is set.
        return atomset.length() > 0;
    }

}
