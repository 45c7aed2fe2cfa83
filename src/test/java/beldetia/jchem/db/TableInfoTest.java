/*
 * Checks TableInfo.standardize on Kekulé benzene. The standardized helper imports the molecule,
 * standardizes it in place as a query or a target, and returns its SMILES. Without a standardizer
 * the molecule is aromatized in both cases; with one, only the group named in its configuration is
 * changed.
 */
package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Standardization of stored structures: aromatized without a standardizer, otherwise the
 * standardizer's query or target group.
 */
public class TableInfoTest {

    private static String standardized(Standardizer std, boolean target) throws Exception {
        Molecule mol = MolImporter.importMol("C1=CC=CC=C1");
        // standardize changes mol in place; nothing is returned.
        TableInfo.standardize(mol, std, target);
        return mol.toFormat("smiles");
    }

    @Test
    public void standardizesAsQueryOrTarget() throws Exception {
        // With no standardizer the ring is aromatized.
        assertEquals("c1ccccc1", standardized(null, true));
        Standardizer std = new Standardizer(
                "<Standardizer><Action act=\"aromatize\" groups=\"target\"/></Standardizer>");
        assertEquals("c1ccccc1", standardized(std, true));
        // The action applies to the target group only, so a query keeps its Kekulé form.
        assertEquals("C1=CC=CC=C1", standardized(std, false));
    }
}
