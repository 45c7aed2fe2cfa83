/*
 * Compiles atom and molecule conditions against a shared StaticContext and evaluates them on input
 * molecules set through a DynamicContext. The context registers an AtomProperties function as
 * charge() and the query molecule C(=O)[O-] as MOL0.
 */
package beldetia.util.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;
import beldetia.util.expression.function.AtomProperties;

import java.util.BitSet;

import org.junit.Test;

/**
 * Atom and molecule conditions evaluated on a molecule, with a query
 * molecule of the static context (MOL0) searched through ExpressionSearch.
 */
public class ChemExpressionTest {

    private static StaticContext context() throws Exception {
        StaticContext sc = new StaticContext();
        AtomProperties charge = new AtomProperties();
        charge.setProperty("charge");
        sc.addFunction("charge", charge);
        sc.setMols(new Molecule[] {MolImporter.importMol("C(=O)[O-]")});
        return sc;
    }

    /**
     * Each input is a fresh context holding one molecule read from SMILES.
     */
    private static DynamicContext input(String smiles) throws Exception {
        DynamicContext dc = new DynamicContext();
        dc.setInputMolecule(MolImporter.importMol(smiles));
        return dc;
    }

    @Test
    public void atomCondition() throws Exception {
        AtomSetExpression atoms = new AtomSetExpression(context());
        // In [O-]C(=O)CC[NH3+] the carboxylate atoms 0 to 2 match; the positive N matches neither
        // part.
        atoms.compile("charge() < 0 || MOL0");
        atoms.setDynamicContext(input("[O-]C(=O)CC[NH3+]"));
        BitSet expected = new BitSet();
        expected.set(0, 3);
        assertEquals(expected, atoms.evaluate());
    }

    @Test
    public void molCondition() throws Exception {
        MolConditionExpression cond = new MolConditionExpression(context());
        cond.compile("search(MOL0) && 2 > 1");
        cond.setDynamicContext(input("CCC(=O)[O-]"));
        // Propanoate holds the query; the neutral acid's oxygen is uncharged, so the search fails.
        assertTrue(cond.evaluate_boolean());
        cond.setDynamicContext(input("CCC(=O)O"));
        assertFalse(cond.evaluate_boolean());
    }

    @Test
    public void molConditionSearchesWithTheContextSettings() throws Exception {
        StaticContext sc = context();
        SearchAttributes exact = new SearchAttributes();
        // Without subgraph search the whole input must match: propanoate has extra carbons and
        // fails, while formate [O-]C=O is the query itself.
        exact.setSubgraphSearch(false);
        sc.setSearchAttributes(exact);
        MolConditionExpression cond = new MolConditionExpression(sc);
        cond.compile("search(MOL0)");
        cond.setDynamicContext(input("CCC(=O)[O-]"));
        assertFalse(cond.evaluate_boolean());
        cond.setDynamicContext(input("[O-]C=O"));
        assertTrue(cond.evaluate_boolean());
    }
}
