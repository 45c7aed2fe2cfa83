package beldetia.util;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.jchem.db.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.sql.PreparedStatement;

import org.junit.Test;

/**
 * Diff of a table with a table or a file: each molecule of the first is searched for in the
 * second and written out when it is missing there, or in matching mode when it is found.
 */
public class DiffTest {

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

    /** The second input is a table, or a file when its name has a dot. */
    private static String diff(ConnectionHandler ch, String second, boolean matching)
            throws Exception {
        Diff diff = new Diff();
        diff.setExportMatchingPairs(matching);
        diff.setInput1(ch, "SELECT mol FROM diff_a");
        if (second.contains(".")) {
            diff.setInput2(second);
        } else {
            diff.setInput2(ch, "SELECT mol FROM " + second);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        diff.setOutput(out);
        diff.run();
        return out.toString();
    }

    /** The atom count of the one record written. */
    private static int atoms(String sdf) throws Exception {
        assertEquals(1, sdf.split("\\$\\$\\$\\$").length - 1);
        return MolImporter.importMol(sdf).getAtomCount();
    }

    @Test
    public void writesTheRecordsThatBelongInTheOutput() throws Exception {
        ConnectionHandler ch = TestDatabase.connect();
        table(ch, "diff_a", "CCO", "c1ccccc1");
        table(ch, "diff_b", "CCC", "OCC");
        table(ch, "diff_c", "CCN", "c1ccccc1");
        assertEquals(3, atoms(diff(ch, "diff_b", true)));
        assertEquals(6, atoms(diff(ch, "diff_b", false)));
        assertEquals(6, atoms(diff(ch, "diff_c", true)));
        assertEquals(3, atoms(diff(ch, "diff_c", false)));
        File f = File.createTempFile("diff", ".smi");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("CCN\nOCC\n");
        w.close();
        assertEquals(6, atoms(diff(ch, f.getPath(), false)));
        ch.close();
    }
}
