package beldetia.descriptors;

import beldetia.util.ConnectionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads descriptor sets from a text file, one compound a line: its id, unless ids are generated,
 * then the values of each descriptor of the set in order, separated by spaces, tabs, commas or
 * semicolons. Blank lines and lines starting with '#' are skipped. From a database, each row of
 * an SQL query is read as such a line, its columns in order.
 */
public class MDReader {
    private final File file;
    private BufferedReader reader;
    private MDSet set;
    private boolean generateId;
    private int count;
    private int lineNumber;
    private ConnectionHandler conh;
    private String querySQL;
    private Statement stmt;
    private ResultSet rs;

    public MDReader(File file) throws MDReaderException {
        this.file = file;
        // The file is opened here, so a missing file fails at construction.
        reset();
    }

    /** Reads the rows of an SQL query; the query runs at {@link #reset}. */
    public MDReader(ConnectionHandler conh, String querySQL) {
        this.file = null;
        this.conh = conh;
        // The query runs only in reset, so call reset before the first next; until then rs is
        // null.
        this.querySQL = querySQL;
    }

    /** The set that each record is read into; its descriptors say how to read the values. */
    public void setMDSet(MDSet set) {
        this.set = set;
    }

    public void setGenerateId(boolean generateId) {
        this.generateId = generateId;
    }

    /** Starts again from the first record. */
    public void reset() throws MDReaderException {
        // A non-null querySQL selects database mode; file is null then.
        if (querySQL != null) {
            // The counts restart so that generated ids begin at 1 again.
            count = 0;
            lineNumber = 0;
            try {
                if (stmt != null) {
                    // Closing the statement also closes its result set, as JDBC requires.
                    stmt.close();
                }
                stmt = conh.getConnection().createStatement();
                rs = stmt.executeQuery(querySQL);
            } catch (SQLException e) {
                throw new MDReaderException("Cannot read descriptors by " + querySQL + ": " + e.getMessage());
            }
            return;
        }
        try {
            if (reader != null) {
                reader.close();
            }
            // FileReader decodes with the platform's default charset.
            reader = new BufferedReader(new FileReader(file));
        } catch (IOException e) {
            throw new MDReaderException("Cannot read descriptor file " + file + ": " + e.getMessage());
        }
        count = 0;
        lineNumber = 0;
    }

    /**
     * Reads the next record into the set given to {@link #setMDSet} and returns that set, or null
     * at the end of the file.
     */
    public Object next() throws MDReaderException {
        String line;
        if (querySQL != null) {
            line = nextRow();
        } else try {
            do {
                line = reader.readLine();
                // Skipped blank and '#' lines still count, so lineNumber in errors is the file
                // line.
                lineNumber++;
            } while (line != null && (line.trim().length() == 0 || line.trim().startsWith("#")));
        } catch (IOException e) {
            throw new MDReaderException("Cannot read descriptor file " + file + ": " + e.getMessage());
        }
        if (line == null) {
            return null;
        }
        // Trimming first avoids an empty leading token, including the leading space of a database
        // row. A NULL column reads as the word "null" and fails to parse.
        String[] tokens = line.trim().split("[\\s,;]+");
        try {
            int from = 0;
            // Generated ids are 1, 2, 3 by records read, not by lines. Otherwise the first token
            // must be an integer id.
            set.setId(generateId ? count + 1 : Integer.parseInt(tokens[from++]));
            MolecularDescriptor[] mds = set.getDescriptors();
            for (int i = 0; i < mds.length; i++) {
                // Each descriptor takes its own token count and returns where the next starts;
                // trailing extra tokens are ignored.
                from = mds[i].parse(tokens, from);
            }
        } catch (RuntimeException e) {
            throw new MDReaderException((file != null ? file.toString() : querySQL) + " line "
                    + lineNumber + ": not a descriptor record: " + line);
        }
        count++;
        // The same MDSet object is refilled on every call; copy it with new MDSet(set) to keep a
        // record.
        return set;
    }

    /** The columns of the next row separated by spaces, or null after the last row. */
    private String nextRow() throws MDReaderException {
        try {
            if (!rs.next()) {
                return null;
            }
            lineNumber++;
            StringBuilder line = new StringBuilder();
            // JDBC column indexes start at 1.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                line.append(' ').append(rs.getString(i));
            }
            return line.toString();
        } catch (SQLException e) {
            throw new MDReaderException("Cannot read descriptors by " + querySQL + ": " + e.getMessage());
        }
    }
}
