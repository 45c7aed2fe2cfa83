/*
 * Registers plugins and functions in a StaticContext under names that compiled expressions call; a
 * DynamicContext supplies the input molecule at evaluation time. Changing the molecule in the same
 * DynamicContext changes later results without compiling again.
 */
package beldetia.util.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.expression.function.MolUtil;

import org.junit.Test;

/**
 * A plugin of the static context called by name in an expression on the
 * input molecule of the dynamic context.
 */
public class GeneralExpressionTest {

    @Test
    public void pluginOnInputMolecule() throws Exception {
        StaticContext sc = new StaticContext();
        sc.addPlugin("logP", new logPPlugin());
        sc.addFunction("molUtil", new MolUtil());
        GeneralExpression expr = new GeneralExpression(sc);
        // Compiled once; evaluate reads the molecule from the DynamicContext set afterwards.
        expr.compile("logP() + molUtil(\"atomcount\")");
        DynamicContext dc = new DynamicContext();
        dc.setInputMolecule(MolImporter.importMol("CCO"));
        expr.setDynamicContext(dc);
        // The sum of logP and atom count for ethanol is expected to be 3.3.
        assertEquals(3.3, ((Number)expr.evaluate()).doubleValue(), 1e-9);
        // The molecule is swapped in the same context, and the same compiled expression is
        // evaluated as a boolean.
        dc.setInputMolecule(MolImporter.importMol("CCCl"));
        assertTrue(expr.evaluate_boolean());
        try {
            // The unknown result type must give a ParseException that names it, whether compile or
            // evaluate throws it.
            expr.compile("logP(\"nosuchtype\")");
            expr.evaluate();
            fail("no such result type");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuchtype"));
        }
    }

    @Test
    public void pluginTakesAResultTypeAndAPH() throws Exception {
        StaticContext sc = new StaticContext();
        sc.addPlugin("majorMs", new MajorMicrospeciesPlugin());
        GeneralExpression expr = new GeneralExpression(sc);
        DynamicContext dc = new DynamicContext();
        dc.setInputMolecule(MolImporter.importMol("CC(=O)O"));
        expr.setDynamicContext(dc);
        // The second argument is the pH, passed as a string; the major microspecies of acetic acid
        // at 7.4 is expected to have charge -1.
        expr.compile("majorMs(\"charge\", \"7.4\")");
        assertEquals(-1.0, ((Number)expr.evaluate()).doubleValue(), 0);
    }
}
