/*
 * Tests ChemJEP's expression rules. eval compiles an expression in which u is bound to UNDECIDED
 * and count is registered, then evaluates it with a null context. The tests cover three-valued
 * AND, OR and NOT, wrong parameter counts, unknown and duplicate functions, variables made by
 * assignment, a variable with no value, and plugin functions that read the molecule from a
 * MolContext. A search filter is also checked on each hit.
 */
package beldetia.jep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;
import beldetia.jep.function.Count;
import beldetia.jep.function.Plugin;
import beldetia.jep.function.Sum;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.sss.search.MolSearch;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of the expression language: three-valued logic, parameter counts,
 * undeclared variables, context functions.
 */
public class ChemJEPTest {

    private static Object eval(String expr) throws Exception {
        ChemJEP jep = new ChemJEP();
        // u stands for an unknown truth value, and count is needed by the parameter-count test.
        jep.addVariableAsObject("u", PostfixMathCommandI.UNDECIDED);
        jep.addFunction("count", new Count());
        jep.compile(expr);
        return jep.evaluate(null);
    }

    @Test
    public void threeValuedLogic() throws Exception {
        // A false operand decides AND and a true one decides OR, whatever u is.
        assertSame(PostfixMathCommandI.FALSE, eval("0 && u"));
        assertSame(PostfixMathCommandI.TRUE, eval("u || 2 > 1"));
        // 1 && u and !u depend on u and stay undecided; !(u && 0) is !false, which is true.
        assertSame(PostfixMathCommandI.UNDECIDED, eval("1 && u"));
        assertSame(PostfixMathCommandI.UNDECIDED, eval("!u"));
        assertSame(PostfixMathCommandI.TRUE, eval("!(u && 0)"));
        // getLogicalValue maps the UNDECIDED result to ChemJEP.UNDECIDED.
        assertEquals(ChemJEP.UNDECIDED, ChemJEP.getLogicalValue(eval("u || 0")));
        ChemJEP jep = new ChemJEP();
        jep.addVariableAsObject("u", PostfixMathCommandI.UNDECIDED);
        jep.compile("u && 1");
        try {
            // evaluate_boolean refuses an undecided result with a ParseException.
            jep.evaluate_boolean(null);
            fail("an undecided condition is no boolean");
        } catch (ParseException e) {
            assertEquals("Undecided result.", e.getMessage());
        }
    }

    @Test
    public void parameterCountsAndNames() throws Exception {
        try {
            // count takes one parameter, and the error names the function.
            eval("count(1, 2)");
            fail("count takes one parameter");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("count"));
        }
        try {
            eval("cuont(1)");
            fail("no such function");
        } catch (ParseException e) {
            assertEquals("Unrecognized function \"cuont\"", e.getMessage());
        }
        ChemJEP jep = new ChemJEP();
        jep.addFunction("count", new Count());
        try {
            // Registering a second function under an existing name throws instead of replacing the
            // first.
            jep.addFunction("count", new Sum());
            fail("a function is never replaced");
        } catch (ParseException e) {
            assertTrue(e.getMessage().contains("already exists"));
        }
    }

    @Test
    public void undeclaredVariables() throws Exception {
        ChemJEP jep = new ChemJEP();
        // Assignments create the variables: a = 2, b = 6, and the last expression gives 7; b stays
        // in the symbol table afterwards.
        jep.compile("a = 2; b = a * 3; b + 1");
        assertEquals(7.0, jep.evaluate_double(null), 0);
        assertEquals(6.0, ((Number)jep.getSymbolTable().get("b")).doubleValue(), 0);
        jep = new ChemJEP();
        jep.compile("x + 1");
        try {
            // Compiling with an unknown x succeeds; evaluation throws and names x.
            jep.evaluate(null);
            fail("x has no value");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("x"));
        }
    }

    @Test
    public void contextFunctionsAndPlugins() throws Exception {
        ChemJEP jep = new ChemJEP(MolContext.class);
        // The plugin is made from the class name and bound to the JEP before it is added as mass.
        Plugin mass = new Plugin("mass", CalculatorPlugin.create("beldetia.marvin.calculations.MassPlugin", null));
        mass.setJEP(jep);
        jep.addFunction("mass", mass);
        // Ethanol's mass is about 46, so both conditions hold; mass() takes the context molecule,
        // and mass(mol()) passes it explicitly.
        jep.compile("mass() > 40 && mass(mol()) < 50");
        MolContext context = new MolContext();
        context.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(jep.evaluate_boolean(context));
        // without a molecule the plugin cannot decide
        assertSame(PostfixMathCommandI.UNDECIDED, jep.evaluate(null));
        // a search filter on hit atoms is undefined without a hit, so it is asked of each hit
        MolSearch ms = new MolSearch();
        // Target atoms are C0 C1 O2 C3 O4; of the two hydroxyl hits, only [1, 2] passes the
        // filter.
        ms.setQuery(MolImporter.importMol("[#6:1][OX2H:2]"));
        ms.setTarget(MolImporter.importMol("CC(O)CO"));
        ms.setFilter("hm(2) == 2");
        assertEquals("[[1, 2]]", Arrays.deepToString(ms.findAll()));
    }
}
