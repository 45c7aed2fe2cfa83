/*
 * Builds reactions from mapped reaction SMILES, reads which bonds change, and applies a generic
 * esterification to new reactants through Reactor. Reactants that the template cannot match, and
 * input that is not a reaction, must both end in a ReactionException.
 */
package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.Arrays;

import org.junit.Test;

/**
 * The changing bonds of a mapped reaction, and the reaction applied to new reactants.
 */
public class ReactorTest {

    static Reaction esterification(String smiles) throws Exception {
        Reaction r = new Reaction();
        r.setRequiredData(2);
        // The mapped SMILES is imported as one molecule and handed to the reaction as its
        // template.
        r.setReaction(MolImporter.importMol(smiles));
        return r;
    }

    @Test
    public void changingBonds() throws Exception {
        Reaction r = esterification(
                "[CH3:1][C:2](=[O:3])[OH:4].[OH:5][CH2:6][CH3:7]>>[CH3:1][C:2](=[O:3])[O:5][CH2:6][CH3:7]");
        // C2-O4 breaks, C2-O5 is made
        assertEquals("[[2, 2, 4, -1], [-1, 2, 5, 7]]", Arrays.deepToString(r.getChangingBondData(false)));
        try {
            // A plain molecule is not a reaction and is rejected; afterwards the changing bond
            // data are empty.
            r.setReaction(MolImporter.importMol("CCO"));
            fail();
        } catch (ReactionException e) {
            assertEquals(0, r.getChangingBondData(false).length);
        }
    }

    @Test
    public void reactsNewReactants() throws Exception {
        Reactor reactor = new Reactor();
        // The * atoms with maps 1 and 7 allow any neighbour, so the template fits acids and
        // alcohols other than those it was written with.
        reactor.setReaction(esterification(
                "[*:1][C:2](=[O:3])[OH:4].[OH:5][CH2:6][*:7]>>[*:1][C:2](=[O:3])[O:5][CH2:6][*:7]"));
        reactor.setReactants(new Molecule[] {
            MolImporter.importMol("OC(=O)c1ccccc1"), MolImporter.importMol("OCC(C)C")});
        // Benzoic acid and isobutanol give a single product, isobutyl benzoate.
        Molecule[] products = reactor.react();
        assertEquals(1, products.length);
        assertEquals("CC(C)COC(=O)c1ccccc1", products[0].toFormat("smiles").trim());
        // Ethane has no OH, so the second reactant, counted from 1 in the message, does not match.
        reactor.setReactants(new Molecule[] {MolImporter.importMol("CC(=O)O"), MolImporter.importMol("CC")});
        try {
            reactor.react();
            fail();
        } catch (ReactionException e) {
            assertEquals("Reactant 2 does not match the reaction", e.getMessage());
        }
    }
}
