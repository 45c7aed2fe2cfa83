/*
 * Runs Compare's main on two small temporary descriptor files with System.out captured, then
 * checks the tab-separated report. It checks the header, each object's nearest neighbour and
 * similar-object list, the effect of a zero weight and a cap, the dissimilar-only filter, and the
 * summary line. A missing input file raises MDReaderException naming that file.
 */
package beldetia.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.descriptors.MDReaderException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class CompareTest {

    private static String file(String text) throws IOException {
        File f = File.createTempFile("compare", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f.getPath();
    }

    /**
     * System.out is restored in finally, and the captured text is split on any line break.
     */
    private static String[] run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Compare.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString().split("\\R");
    }

    // id, a 32-bit fingerprint, one number
    private static final String SET1 = "1 255 1.0\n2 15 3.0\n";
    private static final String SET2 = "10 255 1.0\n11 240 1.1\n12 3840 9.0\n";

    @Test
    public void comparesTwoDescriptorFiles() throws IOException {
        String[] lines = run("-i", file(SET1), file(SET2), "-f", "32", "-m", "1", "-t", "0.6", "-L", "-z");
        assertEquals("id\tminD\tnneib\tsimcnt\tavgD\tmaxD\tlist_of_similar_objects ...", lines[0]);
        // 11: Tanimoto 0.5, numbers 0.1 apart: sqrt(0.25 + 0.01)
        assertEquals("1\t0.0000\t10\t2\t", lines[1].substring(0, 14));
        assertTrue(lines[1].endsWith("\t10\t11"));
        assertTrue(lines[3].startsWith("Compounds: 2 x 3"));
    }

    @Test
    public void weightsAndCapKeepTheClosest() throws IOException {
        // the number weighs nothing, so 1 is 0 from 10 and 0.5 from 11; one item, the closest, is kept
        String[] lines = run("-i", file(SET1), file(SET2), "-f", "32", "-m", "1", "-w", "0",
                "-t", "0.6", "-L", "-r", "-c", "1");
        assertEquals("1\t0.0000\t10\t2\t0.0000\t0.0000\t10", lines[1]);
        // 2 (bits 0-3) is 0.5 from 10 and 1 from 11 and 12, which share none of its bits
        assertEquals("2\t0.5000\t10\t1\t0.0000\t0.0000\t10", lines[2]);
    }

    @Test
    public void onlyDissimilarAndThreshold() throws IOException {
        // Object 1 has a neighbour at distance 0 and is left out, so only the header and object
        // 2's row are printed.
        String[] lines = run("-i", file(SET1), file(SET2), "-f", "32", "-m", "1", "-y", "-t", "0.4");
        assertEquals(2, lines.length);
        assertTrue(lines[1].startsWith("2\t"));
    }

    @Test
    public void missingFileGivesItsMessage() {
        try {
            new Compare().setInput2("no-such-set.txt");
            fail();
        } catch (MDReaderException e) {
            // The file is opened by the setter itself, so a missing file fails right there with
            // its name in the message.
            assertTrue(e.getMessage().startsWith("Cannot read descriptor file no-such-set.txt"));
        }
    }
}
