package beldetia.util.expression.function;

import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.struc.Molecule;
import beldetia.util.expression.ChemJEP;
import beldetia.util.expression.DynamicContext;
import beldetia.util.expression.StaticContext;

/**
 * A function of the expressions that reads the static and dynamic context
 * of the parser it was added to.
 */
public class ChemFunction extends PostfixMathCommand {
    /**
     * Stays null until addChemFunction links the function to a parser; until then the getters
     * below give null or false.
     */
    private ChemJEP jep = null;

    public ChemFunction(int numberOfParameters) {
        this.numberOfParameters = numberOfParameters;
        // The declared and current parameter counts start out equal.
        curNumberOfParameters = numberOfParameters;
    }

    public void setJEP(ChemJEP jep) {
        this.jep = jep;
    }

    public ChemJEP getJEP() {
        return jep;
    }

    /**
     * The input molecule of the dynamic context, or null.
     */
    public Molecule getInputMolecule() {
        // A missing parser or dynamic context gives null instead of throwing.
        DynamicContext dc = jep != null ? jep.getDynamicContext() : null;
        return dc != null ? dc.getInputMolecule() : null;
    }

    public boolean isConstant(Object o) {
        StaticContext sc = jep != null ? jep.getStaticContext() : null;
        return sc != null && sc.isConstant(o);
    }

    public boolean isVerbose() {
        StaticContext sc = jep != null ? jep.getStaticContext() : null;
        return sc != null && sc.isVerbose();
    }
}
