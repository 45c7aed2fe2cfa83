/*
 * Checks how a reaction fingerprint is laid out. The generate helper makes a 128-bit
 * ReactionFingerprint and fills it from a SMILES string, which may be a single molecule or a
 * reaction. The reaction's 8 ints split into a reactant half and a product half, a single molecule
 * repeats its 4 ints in both halves, folding ORs words together, and toData writes the ints as
 * bytes, most significant first.
 */
package beldetia.descriptors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Arrays;

import org.junit.Test;

public class ReactionFingerprintTest {

    private static ReactionFingerprint generate(String smiles) throws Exception {
        ReactionFingerprint rf = new ReactionFingerprint();
        RFParameters p = new RFParameters();
        p.setLength(128);
        rf.setParameters(p);
        rf.generate(MolImporter.importMol(smiles));
        return rf;
    }

    @Test
    public void sidesAndFolding() throws Exception {
        Molecule rxn = MolImporter.importMol("CCO>>CC=O");
        assertTrue(rxn instanceof RxnMolecule);
        // 128 bits give 8 ints: the first 4 hold the reactant side, the last 4 the product side.
        int[] fp = generate("CCO>>CC=O").fp;
        assertEquals(8, fp.length);
        int[] reactant = Arrays.copyOfRange(fp, 0, 4), product = Arrays.copyOfRange(fp, 4, 8);
        // A plain molecule fills both halves with the same pattern, so ethanol alone equals the
        // reactant half twice.
        assertArrayEquals(generate("CCO").fp, concat(reactant, reactant));
        assertArrayEquals(generate("CC=O").fp, concat(product, product));
        // Folding to the array's own length must OR int i with int i + 4; for example, 0x01000300
        // | 0x00020004 folded from 2 ints gives 0x01020304.
        int[] folded = ReactionFingerprint.getChemicalHashedFingerprint(fp, fp.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(reactant[i] | product[i], folded[i]);
        }
        assertEquals(0x01020304, ReactionFingerprint.getChemicalHashedFingerprint(
                new int[] {0x01000300, 0x00020004}, 2)[0]);
        byte[] data = generate("CCO").toData();
        // 8 ints of 4 bytes each give 32 bytes. The first byte is the top byte of the first int,
        // which for ethanol equals the reactant half's first int.
        assertEquals(32, data.length);
        assertEquals((byte) (fp[0] >>> 24), data[0]);
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
