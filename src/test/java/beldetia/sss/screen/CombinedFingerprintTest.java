package beldetia.sss.screen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class CombinedFingerprintTest {

    private static String file(String suffix, String text) throws IOException {
        File f = File.createTempFile("combined", suffix);
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f.getPath();
    }

    /** Runs CombinedFingerprint's main and returns what it prints to System.err. */
    private static String printed(String keys, String mols) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on so that everything printed reaches the buffer. The finally block
        // restores System.err even if main throws.
        System.setErr(new PrintStream(bytes, true));
        try {
            CombinedFingerprint.main(new String[] {keys, mols});
        } finally {
            System.setErr(err);
        }
        return bytes.toString();
    }

    @Test
    public void structuralKeysScreenEachMolecule() throws Exception {
        // Keys 0 to 3 are C=O, OH, benzene and NH. For c1ccccc1CCO, bits 1 and 2 are set, which
        // prints highest first as "0110". The amine gives "1100", the acid "0011" and ethane
        // "0000".
        String keys = file(".smarts", "[#6]=O\n[OX2H]\nc1ccccc1\n[N;!H0]\n");
        String mols = file(".smi", "c1ccccc1CCO\nc1ccccc1CCN\nCCCCCCCC(=O)O\nCC\n");
        String[] lines = printed(keys, mols).split("\\R");
        assertEquals(4, lines.length);
        // 16 screen ints, then the key int printed from its highest bit: key 0 is the last digit
        String[] lastKeys = {"0110", "1100", "0011", "0000"};
        for (int i = 0; i < 4; i++) {
            // Each line holds 17 ints of 32 binary digits: 16 screen ints and then the key int.
            assertEquals(17 * 32, lines[i].length());
            assertEquals(lastKeys[i], lines[i].substring(17 * 32 - 4));
        }
    }

    @Test
    public void keyThirtyOneIsPrinted() throws Exception {
        // Keys 0 to 30 are N and key 31 is O. Ethanol has no N, so only key 31 is set.
        String keys = file(".smarts", "N\n".repeat(31) + "O\n");
        String mols = file(".smi", "CCO\n");
        // key 31, the int's top bit, is the first digit of the key int
        assertEquals("1" + "0".repeat(31), printed(keys, mols).trim().substring(16 * 32));
    }
}
