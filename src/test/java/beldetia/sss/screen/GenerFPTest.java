/*
 * Runs GenerFP's main with System.in and System.out swapped for byte buffers, then checks what it
 * wrote. It checks one line of bits per molecule, tab-separated hex output, raw bytes whose
 * Tanimoto values rank the molecules, and bits folded below a prime.
 */
package beldetia.sss.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class GenerFPTest {

    private static final String MOLS = "c1ccccc1CCO\nc1ccccc1CCN\nCCCCCCCC(=O)O\n";

    /**
     * Both streams are put back in finally, so a failing main still leaves later tests with the
     * real ones.
     */
    private static byte[] run(String input, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(new PrintStream(bytes, true));
        try {
            GenerFP.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return bytes.toByteArray();
    }

    @Test
    public void printsAFingerprintPerMolecule() {
        // With "-fl 16" each line has 128 digits, which is 16 × 8, and the 3 SMILES lines give 3
        // output lines.
        String[] lines = new String(run(MOLS, "-fl", "16", "-pl", "4", "-bc", "3", "-f1", "-s", "n")).split("\\R");
        assertEquals(3, lines.length);
        for (String line : lines) {
            assertTrue(line.matches("[01]{128}"));
        }
        String[] hex = new String(run(MOLS, "-fl", "8", "-fh", "-s", "t")).split("\\R");
        // With "-fl 8", "-fh" and "-s t" the first line splits into 16 tab-separated fields.
        assertEquals(16, hex[0].split("\t").length);
    }

    @Test
    public void similarMoleculesGiveSimilarFingerprints() {
        byte[] all = run(MOLS, "-fl", "32", "-fb");
        // Binary output has no separators, so 3 molecules × 32 bytes give 96 bytes.
        assertEquals(96, all.length);
        byte[] ethanol = Arrays.copyOfRange(all, 0, 32), amine = Arrays.copyOfRange(all, 32, 64),
                acid = Arrays.copyOfRange(all, 64, 96);
        assertEquals(1.0, Similarity.getTanimoto(ethanol, ethanol), 0);
        assertTrue(Similarity.getTanimoto(ethanol, amine) > Similarity.getTanimoto(ethanol, acid));
    }

    @Test
    public void bitsFoldBelowThePrime() {
        ScreenMol scr = new ScreenMol(16);
        assertEquals(127, scr.retPrim());
        byte[] all = run("CCCCCCCCCCc1ccc(Cl)c(Br)c1C(=O)NCCOCCSCCP\n", "-fl", "16", "-fb");
        // bit 127, the last of 128, lies past the largest prime below 128
        assertEquals(0, all[15] & 1);
        // "-fl" given without a value prints nothing at all.
        assertTrue(new String(run("C\n", "-fl")).isEmpty());
    }
}
