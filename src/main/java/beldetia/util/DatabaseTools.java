package beldetia.util;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * A utility class for various database related tasks. Currently, it contains
 * functions for testing database connections, getting list of field names and
 * determining field types, and converting BLOB or CLOB fields into byte arrays.
 */
public class DatabaseTools {
    /**
     * Returns true if the connection passed as argument is alive (usable). Any
     * exception thrown while running a trivial query is taken as a dead
     * connection.
     */
    public static boolean isConnectionAlive(Connection con){
        try {
            String s = "SELECT 1";
            // The statement is closed after the query; any failure, including a closed connection or a
            // driver that rejects this query, is reported as a dead connection.
            Statement stmt = con.createStatement();
            try {
                stmt.executeQuery(s);
            } finally {
                stmt.close();
            }
            return true;
        } catch (Exception e) {
            System.err.println("Connection is dead.");
            return false;
        }
    }

    /**
     * Gets a list of field names.
     *
     * @param ch the connectionHandler
     * @param types if types is <code>null</code>, then no type info is added.
     *      Otherwise types is assumed to be a list, of the same size as the
     *      return field list. It receives the type <code>String</code> for
     *      every field in the table.
     */
    public static ArrayList getFieldNames(ConnectionHandler ch,
            String tableName, ArrayList types) throws SQLException {
        // A fresh list is filled when the caller passes null, so the loop can always add a type
        // name; that list is discarded on return.
        if(types == null) types = new ArrayList();
        TableInfo tableFields = TableInfo.getTableInfo(ch, null, tableName);
        Enumeration fields = tableFields.elements();
        ArrayList tableFieldList = new ArrayList();
        while (fields.hasMoreElements()){
            FieldInfo fi = (FieldInfo)fields.nextElement();
            tableFieldList.add(fi.getName());
            // Each name and its type are added in the same iteration, so index i of the types list
            // matches index i of the returned names, counted from the entries the caller's list
            // already held.
            types.add(fi.getTypeName());
        }
        return tableFieldList;
    }

    /**
     * Gets a list of field types.
     *
     * @param ch the connectionHandler
     * @param tableName the name of the table we are looking at.
     * @return the field types, where each value is a constant int
     * <code>java.sql.Types</code> (from which the appropriate getXXX() method
     * of ResultSet can be determined).
     */
    public static int[] getFieldTypes(ConnectionHandler ch, String tableName)
    throws SQLException {
        Connection con = ch.getConnection();
        Statement stmt = con.createStatement();
        try {
        StringBuffer sql = new StringBuffer("SELECT ");
        // The names go into the SELECT list unquoted, so a name that needs quoting in SQL makes
        // the query fail with an SQLException.
        ArrayList fieldList = DatabaseTools.getFieldNames(ch, tableName, new ArrayList());
        for(int x = 0; x < fieldList.size(); x++) {
            if(x != 0) sql.append(",");
            sql.append(fieldList.get(x));
        }
        // The WHERE 1=2 clause matches no row, so the query returns only column metadata; the type
        // array follows the order of the names returned by getFieldNames.
        sql.append(" FROM " + tableName + " WHERE 1=2");
        ResultSet rs = stmt.executeQuery(sql.toString());
        ResultSetMetaData md = rs.getMetaData();
        int colnum = md.getColumnCount();
        int[] types = new int[colnum];
        for(int x = 0; x < colnum; x++) {
            // JDBC columns are numbered from 1, so array slot x holds the type of column x+1.
            types[x] = md.getColumnType(x+1);
        }
        return types;
        } finally {
            stmt.close();
        }
    }

    /**
     * Decides about whether the given type name is a text type. (Only
     * <code>Types.LONGVARCHAR</code>, <code>Types.CHAR</code>, and
     * <code>Types.VARCHAR</code> are accepted as text types.)
     */
    public static boolean isTextType(int type) {
        return type == java.sql.Types.LONGVARCHAR
            || type == java.sql.Types.CHAR
            || type == java.sql.Types.VARCHAR;
    }

    /**
     * Decides about whether the given type name is an integer type. (Only
     * <code>Types.BIGINT</code>, <code>Types.INTEGER</code>,
     * <code>Types.SMALLINT</code> and <code>Types.TINYINT</code> are accepted.)
     */
    public static boolean isIntType(int type) {
        return type == java.sql.Types.BIGINT
            || type == java.sql.Types.INTEGER
            || type == java.sql.Types.SMALLINT
            || type == java.sql.Types.TINYINT;
    }

    /**
     * Decides about whether the given type name is a real type. (Only
     * <code>Types.FLOAT</code>, <code>Types.DOUBLE</code>,
     * <code>Types.DECIMAL</code> and <code>Types.NUMERIC</code> types are
     * accepted.)
     */
    public static boolean isRealType(int type) {
        return type == java.sql.Types.FLOAT
            || type == java.sql.Types.DOUBLE
            || type == java.sql.Types.DECIMAL
            || type == java.sql.Types.NUMERIC;
    }

    /**
     * Reads binary data from the specified <code>ResultSet</code> in JDBC
     * column number <code>idx</code>. If the type is is a BLOB/CLOB, then it is
     * read as binary and the resulting array is returned. If it is a string
     * type, then it is converted to a byte array with the .getBytes() method of
     * java.lang.String.
     *
     * @return <code>null</code> if the field is NULL.
     */
    public static byte[] readBytes(ResultSet rs, int idx) throws SQLException {
        return readBytes(rs, idx, null);
    }

    /**
     * Reads binary data from the specified <code>ResultSet</code> using the
     * field name <code>columnName</code>. If the type is is a BLOB/CLOB, then it is
     * read as binary and the resulting array is returned. If it is a string
     * type, then it is converted to a byte array with the .getBytes() method of
     * java.lang.String.
     *
     * @return <code>null</code> if the field is NULL.
     */
    public static byte[] readBytes(ResultSet rs, String columnName)
            throws SQLException {
        // Index 0 tells readBytesOrString to look the column up by name.
        return readBytes(rs, 0, columnName);
    }

    private static byte[] readBytes(ResultSet rs, int idx, String columnName)
            throws SQLException {
        byte[] bytes = null;

        Object result = readBytesOrString(rs, idx, columnName);
        if (result == null) return null;

        if (result instanceof String) {
            try {
                // Characters outside ASCII are replaced by the encoding, so a CLOB or string
                // column with such characters does not survive a round trip.
                bytes = ((String)result).getBytes("ASCII");
            } catch (java.io.UnsupportedEncodingException e) {
            }
        } else
            bytes = (byte[]) result;

        return bytes;
    }

    /**
     * Reads string data from the specified <code>ResultSet</code> in JDBC
     * column number <code>idx</code>. If the string data is stored as an BLOB/CLOB,
     * then it is converted into a string by the java ASCII encoding.
     *
     * @return <code>null</code> if the field is NULL.
     */
    public static String readString(ResultSet rs, int idx) throws SQLException {
        // Only the index form is offered here, so a non-positive index is rejected rather than
        // falling through to a lookup by a null name.
        if (idx < 1)
            throw new IllegalArgumentException("Column index must be 1 or higher (\"" + idx + "\")");

        Object result = readBytesOrString(rs, idx, null);
        if (result == null) return null;

        if (result instanceof String)
            return (String)result;
        else
            try {
                // BLOB bytes are decoded as ASCII; bytes above 127 become replacement characters.
                return new String((byte[])result, "ASCII");
            } catch (java.io.UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            // Reached only if the ASCII charset is unavailable, in which case null is returned as
            // if the field were NULL.
            return null;
    }

    /**
     * Retrieves a data cell both by index or name. If the field is null, then null is returned.
     * If this is a BLOB, then its contents are returned as a byte array; a CLOB is
     * returned as a String.
     * If the field is neither binary nor a string, then it is an error, and a SQLException
     * is thrown.
     *
     * @param idx if positive, then the column is accessed via the resultset
     * index. Otherwise the field is accessed by name.
     * @param columnName columnName in question (only used if idx is not positive)
     *
     * @return either a byte[] or a String object, depending how the field was encoded in the
     * result set.
     *
     * @throws SQLException if the field type is not binary and not string.
     */
    private static Object readBytesOrString(ResultSet rs, int idx, String columnName)
            throws SQLException {
        Object o = null;
        // A positive index takes precedence; columnName is consulted only when idx is 0 or
        // negative.
        if (idx > 0)
            o = rs.getObject(idx);
        else
            o = rs.getObject(columnName);

        if (o == null) return null;

        if (o instanceof Blob) {
            Blob blob = (Blob) o;
            // Blob positions start at 1; the length is cast to int, so a value longer than
            // Integer.MAX_VALUE is truncated by the cast.
            return blob.getBytes(1, (int) blob.length());
        } else if (o instanceof Clob) {
            Clob clob = (Clob)o;
            return clob.getSubString(1, (int) clob.length());
        } else if (o instanceof byte[])
            return o;
        else if (o instanceof String)
            return o;
        else {
            String fName = null;
            // The column name is looked up only to build the error message.
            if (idx > 0)
                fName = rs.getMetaData().getColumnName(idx);
            else
                fName = columnName;
            throw new SQLException("Cannot handle type in field \"" + fName + "\": "
                + o.getClass().getName());
        }
    }
}
