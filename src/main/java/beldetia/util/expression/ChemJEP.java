package beldetia.util.expression;

import beldetia.nfunk.jep.JEP;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.util.expression.function.ChemFunction;

import java.util.Iterator;
import java.util.Map;

/**
 * The parser of the expressions: it compiles with the functions and
 * variables of a static context and evaluates in a dynamic context, whose
 * atom index is the variable ATOMINDEX.
 */
public class ChemJEP extends JEP {
    private StaticContext staticContext = null;
    private DynamicContext dynamicContext = null;

    public ChemJEP() {
        // Undeclared names are allowed, so ATOMINDEX can appear in an expression even though it is
        // only set at evaluation.
        setAllowUndeclared(true);
    }

    public void setStaticContext(StaticContext context) {
        staticContext = context;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public void setDynamicContext(DynamicContext context) {
        dynamicContext = context;
    }

    public DynamicContext getDynamicContext() {
        return dynamicContext;
    }

    /**
     * Adds a function that reads the contexts of this parser.
     */
    public void addChemFunction(String name, ChemFunction function) throws ParseException {
        function.setJEP(this);
        addFunction(name, function);
    }

    /**
     * Compiles with the functions and variables of the static context added first.
     */
    public void compile(String expression) throws ParseException {
        // Context functions and variables must be registered before parseExpression so the parser
        // can resolve them.
        if (staticContext != null) {
            for (Iterator it = staticContext.getFunctions().entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry)it.next();
                String name = (String)e.getKey();
                // A function already registered under the name is kept, so functions added earlier
                // win over those of the context.
                if (getFunction(name) == null) {
                    // ChemFunctions go through addChemFunction so they are linked to this parser
                    // and can read its contexts.
                    if (e.getValue() instanceof ChemFunction) {
                        addChemFunction(name, (ChemFunction)e.getValue());
                    } else {
                        addFunction(name, (PostfixMathCommandI)e.getValue());
                    }
                }
            }
            for (Iterator it = staticContext.getVariables().entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry)it.next();
                // Unlike functions, variables are added on every compile with no check for names
                // already present.
                addVariableAsObject((String)e.getKey(), e.getValue());
            }
        }
        parseExpression(expression);
    }

    private void setAtomIndex() {
        if (dynamicContext != null) {
            // Set before every evaluation because the atom index changes between calls. Without a
            // dynamic context, ATOMINDEX keeps any earlier value, and an unset index passes as
            // -1.0.
            addVariableAsObject("ATOMINDEX", new Double(dynamicContext.getAtomIndex()));
        }
    }

    public Object evaluate() throws ParseException {
        setAtomIndex();
        return getValueAsObject();
    }

    /**
     * 1 is true and 0 false; an undecided (NaN) result throws.
     */
    public boolean evaluate_boolean() throws ParseException {
        setAtomIndex();
        double result = getValue();
        if (Double.isNaN(result)) {
            throw new ParseException("Undecided result.");
        }
        // The threshold is 0.5: 0.7 is true, while 0.3 and negative results are false.
        return result > 0.5;
    }
}
