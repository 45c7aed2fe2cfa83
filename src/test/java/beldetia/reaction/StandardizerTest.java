/*
 * Checks that a Standardizer built from a ".."-separated action string changes the molecule in
 * place, one action after another. It also checks that an action read from XML runs only while its
 * group is active, and that an unknown action name makes the constructor throw.
 */
package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.formats.MolImporter;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * Standardizer configurations: action strings, XML with groups, and wrong actions.
 */
public class StandardizerTest {

    /**
     * Every test builds its input from SMILES through this helper.
     */
    static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    @Test
    public void actionStringRunsInOrder() throws Exception {
        Molecule m = mol("[H]C1=CC=CC=C1");
        // Explicit hydrogens go first, so the six-carbon ring has 6 atoms left before aromatize
        // marks its bonds aromatic.
        new Standardizer("removeexplicitH..aromatize").standardize(m);
        assertEquals(6, m.getAtomCount());
        assertEquals(MolBond.AROMATIC, m.getBond(0).getType());
        new Standardizer("dearomatize").standardize(m);
        assertTrue(m.getBond(0).getType() != MolBond.AROMATIC);
    }

    @Test
    public void xmlActionsRunOnlyInTheirGroup() throws Exception {
        Standardizer st = new Standardizer(DocumentHelper.parseText(
                "<Standardizer><Action act='aromatize' groups='query'/></Standardizer>").getRootElement(), null);
        Molecule m = mol("C1=CC=CC=C1");
        // "target" is not among the action's groups, so this call leaves the alternating bonds as
        // they were.
        st.setActiveGroup("target");
        st.standardize(m);
        assertTrue(m.getBond(0).getType() != MolBond.AROMATIC);
        st.setActiveGroup("query");
        st.standardize(m);
        assertEquals(MolBond.AROMATIC, m.getBond(0).getType());
    }

    @Test
    public void unknownActionIsRefused() {
        try {
            // The exception comes from the constructor, so fail() is reached only if parsing
            // accepts "explode".
            new Standardizer("aromatize..explode");
            fail();
        } catch (StandardizerException e) {
            assertEquals("Unknown standardizer action: explode", e.getMessage());
        }
    }
}
