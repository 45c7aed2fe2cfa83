/*
 * Tests FingerprintHandler in two parts. The first stores fingerprint settings for a table in a
 * recreated property table and reads them back, and checks the SQLException messages for a table
 * with no settings. The second works without a database and checks the int-to-byte conversions,
 * the rounding of bit counts, the in-place OR and AND, and bit containment.
 */
package beldetia.jchem.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

import org.junit.Test;

/**
 * The fingerprint settings that FingerprintHandler keeps in the property table, and its
 * fingerprint arithmetic.
 */
public class FingerprintHandlerTest {

    @Test
    public void fingerprintSettings() throws Exception {
        ConnectionHandler ch = TestDatabase.connect();
        TestDatabase.propertyTable(ch, "fp_props");
        // The settings are saved under "Mols" and read under "mols", so the table name lookup
        // ignores case.
        FingerprintHandler.save(ch, "Mols", 512, 2, 6, 3, "keys");
        assertEquals(512, FingerprintHandler.getNumberOfBits(ch, "mols", false));
        // 512 bits give 64 bytes and 16 ints.
        assertEquals(64, FingerprintHandler.getNumberOfBytes(ch, "mols", false));
        assertEquals(16, FingerprintHandler.getNumberOfInts(ch, "mols", false));
        assertEquals(2, FingerprintHandler.getNumberOfOnes(ch, "mols", false));
        assertEquals(6, FingerprintHandler.getNumberOfEdges(ch, "mols", false));
        assertEquals(3, FingerprintHandler.getNumberOfStructuralFPColumns(ch, "mols", false));
        assertEquals("keys", FingerprintHandler.getStructuralKeys(ch, "mols", false));
        // A table with no settings gives 0 structural columns, while bits and edges throw.
        assertEquals(0, FingerprintHandler.getNumberOfStructuralFPColumns(ch, "other", false));
        try {
            FingerprintHandler.getNumberOfBits(ch, "other", false);
            fail();
        } catch (SQLException e) {
            assertEquals("The table other doesn't exist or size of fingerprint is not properly "
                    + "set in property table \"fp_props\".", e.getMessage());
        }
        try {
            FingerprintHandler.getNumberOfEdges(ch, "other", false);
            fail();
        } catch (SQLException e) {
            assertEquals("The table other doesn't exist or number of edges in fingerprint is not "
                    + "properly set in property table \"fp_props\".", e.getMessage());
        }
        ch.close();
    }

    @Test
    public void bytesIntsAndContainment() {
        // Ints are written most significant byte first: 258 = 0x102 gives 0, 0, 1, 2, and -1 gives
        // four 0xFF bytes, read as -1 each.
        byte[] bytes = FingerprintHandler.getFingerprintInBytes(new int[] {258, -1});
        assertArrayEquals(new byte[] {0, 0, 1, 2, -1, -1, -1, -1}, bytes);
        assertEquals(258, FingerprintHandler.getFingerprintInInt(bytes, 0));
        assertEquals(-1, FingerprintHandler.getFingerprintInInt(bytes, 1));
        // Counts are rounded up: 12 bits need 2 bytes, and 33 bits need 2 ints.
        assertEquals(2, FingerprintHandler.translateBitCountToByteCount(12));
        assertEquals(2, FingerprintHandler.translateBitCountToIntCount(33));
        byte[] fp = {5, 0};
        // The OR works in place on the first array: 5 | 2 = 7 and 0 | 8 = 8.
        FingerprintHandler.or(fp, new byte[] {2, 8});
        assertArrayEquals(new byte[] {7, 8}, fp);
        // 7 & 6 = 6 and 8 & 0 = 0.
        FingerprintHandler.and(fp, new byte[] {6, 0});
        assertArrayEquals(new byte[] {6, 0}, fp);
        // Every bit of 5 (101) is in 7 (111), but 3 (011) lacks the bit of value 4.
        assertTrue(FingerprintHandler.targetContainsQuery(new int[] {5}, new int[] {7}));
        assertFalse(FingerprintHandler.targetContainsQuery(new int[] {5}, new int[] {3}));
    }
}
