/*
 * Runs Compare twice on the same rows: once from temporary descriptor files with printed output,
 * and once from database tables with results inserted through a prepared statement. Both runs must
 * give the same overall average distance and identical result rows. A second test builds a CLQ
 * from command-line style arguments and expects Common.openConn to throw SQLException for a bad
 * password.
 */
package beldetia.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.db.TestDatabase;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * Compare with its sets read by SQL queries gives the rows it gives from descriptor files, and
 * writes them to a table through ResultDBWriter; a wrong password stops it at the connection.
 */
public class CompareDatabaseTest {
    /**
     * Each row holds an id, a fingerprint and two coordinates; setDimensions(2) matches those two
     * trailing numbers. The same strings feed the files (space-separated) and the tables (spaces
     * turned into commas).
     */
    private static final String[] SET1 = {"1 7 0.5 1.0", "2 255 0.1 0.2", "3 3 0.9 0.4"};
    private static final String[] SET2 = {"10 7 0.5 1.1", "11 15 0.2 0.2", "12 1 3.0 2.0"};

    /**
     * Both runs share these settings, so any difference in their results can only come from the
     * input source: a 32-bit fingerprint, 2 dimensions, a 0.6 threshold and statistics on.
     */
    private static Compare compare() {
        Compare cp = new Compare();
        cp.setFpSize(32);
        cp.setDimensions(2);
        cp.setThreshold(0.6f);
        cp.setStatNeeded(true);
        return cp;
    }

    /**
     * Each next() that returns true is followed by exactly one writeResult, and the loop ends when
     * next returns false.
     */
    private static void run(Compare cp) throws SQLException {
        while (cp.next()) {
            cp.writeResult();
        }
    }

    private static File file(String[] rows) throws Exception {
        File f = File.createTempFile("set", ".txt");
        Files.write(f.toPath(), String.join("\n", rows).getBytes());
        return f;
    }

    private static void table(ConnectionHandler ch, String name, String[] rows) throws Exception {
        // Dropping first lets the test run again on a database left by an earlier run.
        TestDatabase.exec(ch, "DROP TABLE IF EXISTS " + name,
                "CREATE TABLE " + name + " (id INTEGER, fp INTEGER, x REAL, y REAL)");
        for (String row : rows) {
            // The row text goes straight into the SQL, so it must stay purely numeric.
            TestDatabase.exec(ch, "INSERT INTO " + name + " VALUES (" + row.replace(' ', ',') + ")");
        }
    }

    @Test
    public void databaseSetsGiveTheFileResultsAndWriteThemBack() throws Exception {
        Compare fromFiles = compare();
        fromFiles.setInput1(file(SET1));
        fromFiles.setInput2(file(SET2));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        fromFiles.setOutput(new PrintStream(printed, true));
        run(fromFiles);

        ConnectionHandler ch = TestDatabase.connect();
        table(ch, "cmp_set1", SET1);
        table(ch, "cmp_set2", SET2);
        // The six columns line up with the six ? placeholders and with the six fields of the
        // printed header.
        TestDatabase.exec(ch, "DROP TABLE IF EXISTS cmp_result", "CREATE TABLE cmp_result "
                + "(id INTEGER, mind REAL, nneib INTEGER, simcnt INTEGER, avgd REAL, maxd REAL)");
        Compare fromDb = compare();
        fromDb.setInput1(ch, "SELECT * FROM cmp_set1 ORDER BY id");
        fromDb.setInput2(ch, "SELECT * FROM cmp_set2 ORDER BY id");
        fromDb.setOutput(ch.getConnection(), "INSERT INTO cmp_result VALUES (?,?,?,?,?,?)");
        run(fromDb);
        assertEquals(fromFiles.getOverallAvgDistance(), fromDb.getOverallAvgDistance(), 1e-6);

        // This header is the one the file run prints. The rows read back and formatted to four
        // decimals must therefore equal the printed text exactly, once carriage returns are
        // dropped.
        StringBuilder rows = new StringBuilder("id\tminD\tnneib\tsimcnt\tavgD\tmaxD\n");
        Statement st = ch.getConnection().createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM cmp_result ORDER BY id");
        while (rs.next()) {
            rows.append(String.format("%d\t%.4f\t%d\t%d\t%.4f\t%.4f\n", rs.getInt(1),
                    rs.getFloat(2), rs.getInt(3), rs.getInt(4), rs.getFloat(5), rs.getFloat(6)));
        }
        st.close();
        ch.close();
        assertEquals(printed.toString().replace("\r", ""), rows.toString());
        // For id 1 against 10 the fingerprints are both 7 and only y differs, by 0.1, which
        // matches the expected minimum distance of 0.1000.
        assertTrue(rows.toString().contains("1\t0.1000\t10\t1\t"));
    }

    @Test
    public void wrongPasswordStopsAtTheConnection() throws Exception {
        String[] args = {"-d", TestDatabase.DRIVER, "-u", TestDatabase.URL, "-l", TestDatabase.LOGIN,
                "-p", "not-the-password", "-P", "props"};
        try {
            // The bad password must come back out of openConn as an SQLException carrying the
            // server's authentication message.
            Common.openConn(new CLQ(args, new Properties()));
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("password authentication failed"));
        }
    }
}
