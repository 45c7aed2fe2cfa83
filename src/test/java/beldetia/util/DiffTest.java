package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.jchem.db.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;

import org.junit.Test;

/**
 * Diff on two tables: the first molecule of the first is searched for in the second and written
 * out when it is missing there, or in matching mode when it is found.
 */
public class DiffTest {

    /**
     * Recreates a one-column table holding each SMILES as a molfile, one row each.
     */
    private static void table(ConnectionHandler ch, String name, String... smiles)
            throws Exception {
        TestDatabase.exec(ch, "DROP TABLE IF EXISTS " + name,
                "CREATE TABLE " + name + " (mol BYTEA)");
        PreparedStatement ps = ch.getConnection().prepareStatement(
                "INSERT INTO " + name + " VALUES (?)");
        for (String s : smiles) {
            ps.setBytes(1, MolImporter.importMol(s).toFormat("mol").getBytes());
            ps.executeUpdate();
        }
        ps.close();
    }

    private static String diff(ConnectionHandler ch, String second, boolean matching)
            throws Exception {
        Diff diff = new Diff();
        diff.setExportMatchingPairs(matching);
        diff.setInput1(ch, "SELECT mol FROM diff_a");
        diff.setInput2(ch, "SELECT mol FROM " + second);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        diff.setOutput(out);
        diff.run();
        return out.toString();
    }

    @Test
    public void writesTheRecordThatBelongsInTheOutput() throws Exception {
        ConnectionHandler ch = TestDatabase.connect();
        table(ch, "diff_a", "CCO", "c1ccccc1");
        table(ch, "diff_b", "CCC", "OCC");
        table(ch, "diff_c", "CCN", "c1ccccc1");
        // CCO and OCC are the same molecule: matching mode writes the record, which ends in the SD
        // separator, and missing mode writes nothing.
        assertTrue(diff(ch, "diff_b", true).contains("$$$$"));
        assertEquals("", diff(ch, "diff_b", false));
        // Benzene is in both tables, yet nothing is written, since only the first molecule of
        // diff_a is searched for.
        assertEquals("", diff(ch, "diff_c", true));
        String missing = diff(ch, "diff_c", false);
        // The missing ethanol comes out as a molfile with its three heavy atoms.
        assertEquals(3, MolImporter.importMol(missing).getAtomCount());
        ch.close();
    }
}
