package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The property table: values written and read back, and the fingerprint settings that
 * FingerprintHandler keeps in it.
 */
public class DatabasePropertiesTest {
    private ConnectionHandler ch;

    @Before
    public void setUp() throws Exception {
        ch = TestDatabase.connect();
        TestDatabase.propertyTable(ch, "test_props");
    }

    @After
    public void tearDown() throws Exception {
        ch.close();
    }

    @Test
    public void writesAndReadsProperties() throws Exception {
        DatabaseProperties prop = new DatabaseProperties(ch);
        assertNull(prop.getProperty("a.b"));
        assertEquals(Integer.MIN_VALUE, prop.getIntProperty("a.b"));
        prop.setProperty("a.b", "12");
        prop.setProperty("a.b", "42");
        prop.setProperty("c", "text");
        assertEquals(42, new DatabaseProperties(ch).getIntProperty("a.b"));
        assertEquals("text", prop.getProperty("c"));
        try {
            prop.getIntProperty("c");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void fingerprintSettings() throws Exception {
        FingerprintHandler.save(ch, "Mols", 512, 2, 6, 3, "keys");
        assertEquals(512, FingerprintHandler.getNumberOfBits(ch, "mols", false));
        assertEquals(64, FingerprintHandler.getNumberOfBytes(ch, "mols", false));
        assertEquals(16, FingerprintHandler.getNumberOfInts(ch, "mols", false));
        assertEquals(2, FingerprintHandler.getNumberOfOnes(ch, "mols", false));
        assertEquals(6, FingerprintHandler.getNumberOfEdges(ch, "mols", false));
        assertEquals(3, FingerprintHandler.getNumberOfStructuralFPColumns(ch, "mols", false));
        assertEquals("keys", FingerprintHandler.getStructuralKeys(ch, "mols", false));
        assertEquals(0, FingerprintHandler.getNumberOfStructuralFPColumns(ch, "other", false));
        try {
            FingerprintHandler.getNumberOfBits(ch, "other", false);
            fail();
        } catch (SQLException e) {
            assertEquals("The table other doesn't exist or size of fingerprint is not properly "
                    + "set in property table \"test_props\".", e.getMessage());
        }
    }

    @Test(expected = SQLException.class)
    public void missingPropertyTableIsAnSqlError() throws Exception {
        ch.setPropertyTable("no_such_props");
        new DatabaseProperties(ch).getProperty("x");
    }
}
