/*
 * Tests DatabaseProperties against a live database reached through TestDatabase. setUp connects
 * and recreates the test_props table before each test and points the handler at it, and tearDown
 * closes the connection. The tests check read-back through a new instance, replacement of a value,
 * the result for an unset key, a non-numeric value, and a missing table.
 */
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
 * The property table: values written and read back, replaced, unset and not a number.
 */
public class DatabasePropertiesTest {
    private ConnectionHandler ch;

    @Before
    public void setUp() throws Exception {
        // The table is rebuilt before every test, so no value carries over from one test to the
        // next.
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
        // An unset key gives Integer.MIN_VALUE from the int getter, not an exception.
        assertEquals(Integer.MIN_VALUE, prop.getIntProperty("a.b"));
        prop.setProperty("a.b", "12");
        // The second write to a.b replaces the first.
        prop.setProperty("a.b", "42");
        prop.setProperty("c", "text");
        // A fresh instance reads 42, so the value was stored in the table.
        assertEquals(42, new DatabaseProperties(ch).getIntProperty("a.b"));
        assertEquals("text", prop.getProperty("c"));
        try {
            prop.getIntProperty("c");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test(expected = SQLException.class)
    public void missingPropertyTableIsAnSqlError() throws Exception {
        // With no table under that name, the first read must throw an SQLException.
        ch.setPropertyTable("no_such_props");
        new DatabaseProperties(ch).getProperty("x");
    }
}
