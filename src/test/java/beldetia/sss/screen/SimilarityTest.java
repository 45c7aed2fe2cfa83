package beldetia.sss.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimilarityTest {

    @Test
    public void tanimotoOnKnownBytes() {
        // 0x0F and 0x03 share 2 bits of 4; 0xFF (-1 as a byte) and 0x80 share 1 of 8
        byte[] a = {0x0F, (byte) 0xFF};
        byte[] b = {0x03, (byte) 0x80};
        // With the third argument 1 only the first byte counts, giving 2 of 4 bits.
        assertEquals(0.5, Similarity.getTanimoto(a, b, 1), 1e-9);
        // Over both bytes, 2 + 1 = 3 bits are shared out of 4 + 8 = 12 bits set in either.
        assertEquals(3.0 / 12, new Similarity(a, b).Tanimoto(), 1e-9);
        assertEquals(1.0, Similarity.getTanimoto(a, a), 1e-9);
    }
}
