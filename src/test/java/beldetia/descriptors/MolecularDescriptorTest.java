/*
 * Checks descriptor metrics and the descriptor file reader on small hand-made vectors, so that
 * every expected distance can be worked out by hand. The fingerprint helper builds a
 * ChemicalFingerprint descriptor sized at 32 bits per given int and fills it by parsing those ints
 * as strings, which toStrings makes. The set test puts a fingerprint and a number descriptor into
 * a weighted MDSet and reads records from a temporary file through an MDReader. It then checks the
 * ids, the combined distance, the error for a bad line, and id generation after reset.
 */
package beldetia.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

public class MolecularDescriptorTest {

    private static MolecularDescriptor fingerprint(int... ints) {
        MolecularDescriptor md = MolecularDescriptor.newInstance("ChemicalFingerprint");
        // The length is set before parse so that the descriptor matches the ints given; one int
        // gives "32", two give "64".
        md.setParameters(String.valueOf(32 * ints.length));
        md.parse(toStrings(ints), 0);
        return md;
    }

    private static String[] toStrings(int... ints) {
        String[] s = new String[ints.length];
        for (int i = 0; i < ints.length; i++) {
            s[i] = String.valueOf(ints[i]);
        }
        return s;
    }

    @Test
    public void bitMetricsOnKnownVectors() {
        // 0xFF and 0x0F: 8 and 4 bits, 4 in common
        MolecularDescriptor a = fingerprint(0xFF), b = fingerprint(0x0F);
        // 0xFF and 0x0F have 4 bits in common out of 8 set in either, and 1 - 4/8 gives the 0.5
        // expected from the default metric; the Euclidean distance counts the 4 differing bits,
        // and sqrt(4) = 2.
        assertEquals(0.5f, a.getDissimilarity(b, a.getDefaultMetricIndex()), 1e-6);
        assertEquals(2f, a.getDissimilarity(b, a.getMetricIndex("Euclidean")), 1e-6);
        // Two empty fingerprints must be at distance exactly 0 under metric 0, with no tolerance
        // allowed.
        assertEquals(0f, fingerprint(0).getDissimilarity(fingerprint(0), 0), 0);
        // the lower bound from bit counts alone never exceeds the dissimilarity
        MolecularDescriptor c = fingerprint(0xF0);
        // 0x0F and 0xF0 both have 4 bits, so their counts alone allow full overlap and the bound
        // is 0, while they share no bit and their dissimilarity is 1.
        assertEquals(0f, b.getLowerBound(c, 0), 0);
        assertEquals(1f, b.getDissimilarity(c, 0), 0);
        // Counts of 8 and 4 allow at most 4 shared bits, so the bound 1 - 4/8 = 0.5 here equals
        // the real dissimilarity.
        assertEquals(0.5f, a.getLowerBound(b, 0), 1e-6);
    }

    @Test
    public void numberMetricsOnKnownVectors() {
        MolecularDescriptor x = MolecularDescriptor.newInstance("Float");
        MolecularDescriptor y = (MolecularDescriptor) x.clone();
        x.setParameters("2");
        x.parse(new String[] {"0", "3"}, 0);
        y.parse(new String[] {"4", "0"}, 0);
        // (0, 3) against (4, 0) gives sqrt(16 + 9) = 5 under the default metric.
        assertEquals(5f, x.getDissimilarity(y, x.getDefaultMetricIndex()), 1e-6);
        // xy = 0: Tanimoto dissimilarity 1
        assertEquals(1f, x.getDissimilarity(y, x.getMetricIndex("tanimoto")), 1e-6);
        try {
            // The lookup accepted the lowercase "tanimoto" above, but this descriptor has no
            // Cosine metric, so an IllegalArgumentException must follow.
            x.getMetricIndex("Cosine");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void setCombinesWeightedDescriptors() throws Exception {
        MDSet set = new MDSet();
        set.setDescriptors(new MolecularDescriptor[] {fingerprint(0), MolecularDescriptor.newInstance("Float")});
        // The fingerprint gets weight 1 and the number weight 4; the second array is all zeros.
        set.setParameters(new MDSetParameters(new float[] {1f, 4f}, new int[2]));
        File f = File.createTempFile("descriptors", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("# id, fingerprint, number\n7 255 1.0\n\n8,15,1.5\n9 x 2\n");
        w.close();
        MDReader reader = new MDReader(f);
        reader.setMDSet(set);
        MDSet first = new MDSet((MDSet) reader.next());
        MDSet second = (MDSet) reader.next();
        assertEquals(7, first.getId());
        assertEquals(8, second.getId());
        // sqrt(1 * 0.5^2 + 4 * 0.5^2)
        assertEquals((float) Math.sqrt(1.25), first.getDissimilarity(second), 1e-6);
        assertTrue(first.getLowerBound(second) <= first.getDissimilarity(second));
        try {
            reader.next();
            fail();
        } catch (MDReaderException e) {
            // The reported line number counts the comment line and the blank line too.
            assertTrue(e.getMessage().contains("line 5"));
        }
        reader.reset();
        reader.setGenerateId(true);
        // After reset with generated ids, the first record gets id 1 instead of the 7 in the file.
        assertEquals(1, ((MDSet) reader.next()).getId());
    }

    @Test
    public void missingFileIsReported() {
        try {
            new MDReader(new File("no-such-descriptors.txt"));
            fail();
        } catch (MDReaderException e) {
            // The error for a missing file must name the path it was given.
            assertTrue(e.getMessage().contains("no-such-descriptors.txt"));
        }
    }
}
