package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Name and value pairs kept in the property table of a database: the table that the connection
 * handler names, with the text columns prop_name (unique) and prop_value.
 */
public class DatabaseProperties {
    public static final String DEFAULT_PROPERTY_TABLE = "jchemproperties";

    private final Connection con;
    private final String table;

    public DatabaseProperties(ConnectionHandler conh) {
        // The connection is taken once, here, and used for every later call.
        con = conh.getConnection();
        table = conh.getPropertyTable();
    }

    /**
     * Returns the value stored under the name, or null if it is not set.
     */
    public String getProperty(String name) throws SQLException {
        PreparedStatement ps = con.prepareStatement(
                "SELECT prop_value FROM " + table + " WHERE prop_name = ?");
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            // prop_name is unique, so at most one row matches.
            return rs.next() ? rs.getString(1) : null;
        } finally {
            // Closing the statement also closes its result set.
            ps.close();
        }
    }

    /**
     * Returns the integer stored under the name, or Integer.MIN_VALUE if it is not set.
     *
     * @throws NumberFormatException if the stored value is not an integer
     */
    public int getIntProperty(String name) throws SQLException {
        String value = getProperty(name);
        // Integer.MIN_VALUE means not set, so a stored MIN_VALUE cannot be told from a missing
        // one.
        return value == null ? Integer.MIN_VALUE : Integer.parseInt(value.trim());
    }

    /**
     * Stores the value under the name, replacing an earlier value.
     */
    public void setProperty(String name, String value) throws SQLException {
        PreparedStatement ps = con.prepareStatement(
                "UPDATE " + table + " SET prop_value = ? WHERE prop_name = ?");
        try {
            ps.setString(1, value);
            ps.setString(2, name);
            // executeUpdate returns the number of rows changed; 0 means the name is new.
            if (ps.executeUpdate() > 0) {
                return;
            }
        } finally {
            ps.close();
        }
        ps = con.prepareStatement(
                "INSERT INTO " + table + " (prop_name, prop_value) VALUES (?, ?)");
        try {
            ps.setString(1, name);
            ps.setString(2, value);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
