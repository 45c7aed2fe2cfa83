/*
 * Creates a small PostgreSQL table with integer, text, bytea and real columns and checks
 * DatabaseTools against it. It checks column names with driver type names, JDBC type codes and
 * their classes, and reading cells as bytes or strings by name or index. It also checks NULL
 * cells, and isConnectionAlive before and after close.
 */
package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.db.TestDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Column names and types of a table, and reading its binary and text cells. */
public class DatabaseToolsTest {

    @Test
    public void fieldsTypesAndCells() throws Exception {
        ConnectionHandler ch = TestDatabase.connect();
        TestDatabase.exec(ch, "DROP TABLE IF EXISTS tools_t",
                "CREATE TABLE tools_t (id INTEGER, name VARCHAR(20), mol BYTEA, w REAL)",
                "INSERT INTO tools_t VALUES (1, 'abc', 'CCO'::bytea, 0.5), (2, NULL, NULL, 1)");
        ArrayList types = new ArrayList();
        assertEquals(Arrays.asList("id", "name", "mol", "w"),
                DatabaseTools.getFieldNames(ch, "TOOLS_T", types));
        assertEquals(Arrays.asList("int4", "varchar", "bytea", "float4"), types);
        int[] t = DatabaseTools.getFieldTypes(ch, "tools_t");
        assertTrue(DatabaseTools.isIntType(t[0]));
        assertTrue(DatabaseTools.isTextType(t[1]));
        // The bytea column is reported as Types.BINARY.
        assertEquals(Types.BINARY, t[2]);
        assertFalse(DatabaseTools.isRealType(t[0]));

        Statement st = ch.getConnection().createStatement();
        ResultSet rs = st.executeQuery("SELECT mol, name, w FROM tools_t ORDER BY id");
        rs.next();
        assertArrayEquals("CCO".getBytes(), DatabaseTools.readBytes(rs, "mol"));
        // Index 2 is name in this SELECT, not in the table, so readBytes also reads a varchar
        // cell.
        assertArrayEquals("abc".getBytes(), DatabaseTools.readBytes(rs, 2));
        // readString turns the binary cell at index 1 into text.
        assertEquals("CCO", DatabaseTools.readString(rs, 1));
        try {
            // A REAL cell is neither binary nor text, so readString throws an SQLException naming
            // the column.
            DatabaseTools.readString(rs, 3);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot handle type in field \"w\""));
        }
        rs.next();
        // The second row's NULL bytea comes back as null.
        assertNull(DatabaseTools.readBytes(rs, 1));
        st.close();
        assertTrue(DatabaseTools.isConnectionAlive(ch.getConnection()));
        ch.close();
        // The same Connection object counts as not alive once the handler is closed.
        assertFalse(DatabaseTools.isConnectionAlive(ch.getConnection()));
    }
}
