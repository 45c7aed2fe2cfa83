package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public final class FingerprintHandler {

    /**
     * Returns the number of bits of a fingerprint stored in the database
     *
     * @param conh ConnectionHandler object
     * @param tableName name of the table
     * @param indexTable true if indexTable, otherwise false
     */
    public static int getNumberOfBits(ConnectionHandler conh,
            String tableName, boolean indexTable) throws SQLException {

        DatabaseProperties prop = new DatabaseProperties(conh);
        boolean error = false;
        int result = 0;

        try {
            String prefix = indexTable ? "idxtable." : "table.";
            // Index tables keep their settings under "idxtable." keys and plain tables under
            // "table." keys. Only the "table." keys are written by save().
            result = prop.getIntProperty(prefix + tableName + 
                ".fingerprint.numberOfBits");
        } catch (NumberFormatException e) {
            error = true;
        }
        
        // Integer.MIN_VALUE is taken as the marker for an unset property, so it is reported like a
        // missing table rather than returned.
        if (result == Integer.MIN_VALUE) {
            error = true;
        }
        
        if (error) {
            throw new SQLException("The table " + 
                tableName + " doesn't exist or size of fingerprint is not " +
                    "properly set in property table \"" + 
                        conh.getPropertyTable() + "\".");
        }

        return result;
    }

    /**
     * Returns the number of structural fingerprint columns
     *
     * @param conh    ConnectionHandler object
     * @param tableName    table name
     * @param indexTable   true if indexTable, otherwise false
     */
    public static int getNumberOfStructuralFPColumns(ConnectionHandler conh, 
            String tableName, boolean indexTable) throws SQLException {

        DatabaseProperties prop = new DatabaseProperties(conh);

        try {
            String prefix = indexTable ? "idxtable." : "table.";
            // Unlike the bit count, an unset or negative value is not an error here. Every
            // negative value, including Integer.MIN_VALUE, is returned as 0.
            int value = prop.getIntProperty(prefix + tableName +
                ".fingerprint.numberOfStrucFPCols");
            if (value < 0) {
                value = 0;
            }
            return value;
        } catch (NumberFormatException e) {
            throw new SQLException("The number of " +
                "structural fingerprint columns is not properly set " +
                    "for table  " + tableName +
                        "in property table \"" + 
                            conh.getPropertyTable() + "\".");
        }
    }

    /**
     * Returns structural keys of a fingerprint stored in the database
     *
     * @param conh   ConnectionHandler object
     * @param tableName    table name
     * @param indexTable   true if indexTable, otherwise false
     */
    public static String getStructuralKeys(ConnectionHandler conh,
            String tableName, boolean indexTable) throws SQLException {

        DatabaseProperties prop = new DatabaseProperties(conh);

        String prefix = indexTable ? "idxtable." : "table.";
        // The stored string is returned as is, with no check that it is set.
        return prop.getProperty(prefix + tableName + 
            ".fingerprint.structuralKeys");
    }

    /**
     * Returns the number of bytes of a fingerprint stored in the database
     *
     * @param conh ConnectionHandler object
     * @param tableName name of the table
     * @param indexTable true if indexTable, otherwise false
     */
    public static int getNumberOfBytes(ConnectionHandler conh,
            String tableName, boolean indexTable) throws SQLException {

        // For example, 1024 bits gives 128 bytes and 1025 bits gives 129 bytes.
        return translateBitCountToByteCount(
            getNumberOfBits(conh, tableName, indexTable));
    }

    /**
     * Returns the number of integers of a fingerprint stored in the database
     *
     * @param conh ConnectionHandler object
     * @param tableName name of the table
     * @param indexTable true if indexTable, otherwise false
     */
    public static int getNumberOfInts(ConnectionHandler conh,
            String tableName, boolean indexTable) throws SQLException {

        // For example, 1024 bits gives 32 ints and 1025 bits gives 33 ints.
        return translateBitCountToIntCount(
            getNumberOfBits(conh, tableName, indexTable));
    }

    /**
     * Returns the number of ones of a fingerprint stored in the database
     *
     * @param conh ConnectionHandler object
     * @param tableName name of the table
     * @param indexTable true if indexTable, otherwise false
     */
    public static int getNumberOfOnes(ConnectionHandler conh, 
            String tableName, boolean indexTable) throws SQLException {
        
        DatabaseProperties prop = new DatabaseProperties(conh);
        boolean error = false;
        int result = 0;

        try {
            String prefix = indexTable ? "idxtable." : "table.";
            result = prop.getIntProperty(prefix + tableName + 
                ".fingerprint.numberOfOnes");
        } catch (NumberFormatException e) {
            error = true;
        }

        // value == Integer.MIN_VALUE if it is not set
        if (result == Integer.MIN_VALUE) {
            error = true;
        }
        
        if (error) {
            throw new SQLException("The table " +
                tableName + " doesn't exist or number of ones in fingerprint " +
                "is not properly set in property table \"" + 
                    conh.getPropertyTable() + "\".");
        }

        return result;
    }
    
    /**
     * Returns the number of edges of a fingerprint stored in the database
     *
     * @param conh ConnectionHandler object
     * @param tableName name of the table
     * @param indexTable true if indexTable, otherwise false
     */
    public static int getNumberOfEdges(ConnectionHandler conh, String tableName,
            boolean indexTable) throws SQLException {
        
        DatabaseProperties prop = new DatabaseProperties(conh);
        boolean error = false;
        int result = 0;
        
        try {
            String prefix = indexTable ? "idxtable." : "table.";
            result = prop.getIntProperty(prefix + tableName + 
                ".fingerprint.numberOfEdges");
        } catch (NumberFormatException e) {
            error = true;
        }
        
        if (result == Integer.MIN_VALUE) {
            error = true;
        }
        
        if (error) {
            throw new SQLException("The table " +
                tableName + " doesn't exist or number of edges in " +
                    "fingerprint is not " +
                        "properly set in property table \"" + 
                            conh.getPropertyTable() + "\".");
        }
        
        return result;
    }

    /**
     * Saves the number of bits, number of ones and edges of the 
     * fingerprint, number of structural FP fields in the table,
     * and structural keys in the property table.
     *
     * @param conh    ConnectionHandler object
     * @param tableName    table name
     * @param numberOfBits    size of fingerprint
     * @param numberOfOnes    number of ones in the fingerprint
     * @param numberOfEdges   number of edges in the fingerprint
     * @param structuralKeyColumnCount    number of structural FP fields in
     *                                    the table
     * @param structuralKeys    structural keys
     */
    public static void save(ConnectionHandler conh, String tableName, 
            int numberOfBits, int numberOfOnes, int numberOfEdges, 
                int structuralKeyColumnCount, String structuralKeys) 
                    throws SQLException {

        DatabaseProperties prop = new DatabaseProperties(conh);
        String name;
        // The name is folded to the case in which the database reports that it stores identifiers.
        // Readers look up keys with the table name exactly as passed, so they must use that same
        // case to find these entries.
        DatabaseMetaData dbmd = conh.getConnection().getMetaData(); 
        if (dbmd.storesUpperCaseIdentifiers()) {
            name = tableName.toUpperCase();
        } else if (dbmd.storesLowerCaseIdentifiers()) {
            name = tableName.toLowerCase();
        } else {
            name = tableName;
        }

        // All five entries go under the "table." prefix, and each is written by its own
        // setProperty call.
        prop.setProperty("table." + name + 
            ".fingerprint.numberOfBits", new Integer(numberOfBits).toString());

        prop.setProperty("table." + name + 
            ".fingerprint.numberOfOnes", new Integer(numberOfOnes).toString());

        prop.setProperty("table." + name + 
            ".fingerprint.numberOfEdges", new Integer(numberOfEdges).toString());

        prop.setProperty("table." + name + 
            ".fingerprint.numberOfStrucFPCols", 
                new Integer(structuralKeyColumnCount).toString());

        prop.setProperty("table." + name + 
            ".fingerprint.structuralKeys", structuralKeys);

    }

    /**
     * Translates the number of bits to the number of bytes required to represent
     * the bit sequence
     * 
     * @param bitCount Number of bits
     * @return Number of bytes
     */
    public static int translateBitCountToByteCount(int bitCount) {
        // Rounds up to whole bytes: 12 bits gives 2 bytes, and 16 bits gives 2 bytes.
        return bitCount % 8 == 0 ? bitCount / 8 : bitCount / 8 + 1;
    }

    /**
     * Translates the number of bits to the number of integers required to 
     * represent the bit sequence
     * 
     * @param bitCount Number of bits
     * @return Number of integers
     */
    public static int translateBitCountToIntCount(int bitCount) {
        // Rounds up to whole ints: 32 bits gives 1 int, and 33 bits gives 2 ints.
        return bitCount % 32 == 0 ? bitCount / 32 : bitCount / 32 + 1;
    }

    /**
     * Translates the number of integers to the number of bits that can be 
     * stored by the given number of integers
     * 
     * @param intCount Number of Integer value
     * @return Number of bits
     */
    public static int translateIntCountToBitCount(int intCount) {

        // Each int holds 32 bits, so 2 ints give 64 bits. Counts above 67108863 overflow int.
        return intCount * 8 * 4;
    }

    ///////////////////////////////////////////////////////////////////////////
    // static utils
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Builds an integer from four consecutive bytes of the fingerprint
     * (big-endian).
     *
     * @param fingerprint    fingerprint to convert
     * @param nthInt    the nth integer value to calculate
     */
    public static int getFingerprintInInt(byte[] fingerprint, int nthInt) {
        int part = 0;

        // Walks from the lowest-order byte (j = 3) up to the highest, multiplying the place value
        // m by 256 at each step.
        for (int j = 3, m = 1, i; j >= 0; j--) {
            // The three lower bytes are made unsigned. The top byte keeps its sign, so the
            // result's sign comes from it. For example, {0,0,1,2} gives 258 and {-1,-1,-1,-1}
            // gives -1.
            i = (fingerprint[4 * nthInt + j] < 0 && j > 0) ?
                fingerprint[4 * nthInt + j] + 256 :
                    fingerprint[4 * nthInt + j];
            part += i * m;
            m = m * 256;
        }
        return part;
    }

    /**
     * Splits each integer into four bytes (big-endian).
     */
    public static byte[] getFingerprintInBytes(int[] fp) {
        // This is the inverse of getFingerprintInInt. For example, 258 becomes {0,0,1,2}, and the
        // array becomes four times longer.
        byte[] bytes = new byte[fp.length * 4];
        int j = 0;
        for (int i = 0, v; i < fp.length; i++) {
            v = fp[i];
            bytes[j++] = (byte) ((v >>> 24) & 255);
            bytes[j++] = (byte) ((v >>> 16) & 255);
            bytes[j++] = (byte) ((v >>> 8) & 255);
            bytes[j++] = (byte) (v & 255);
        }
        return bytes;
    }

    /**
     * ORs fp1 with fp, and results in fp.
     */
    public static void or(byte[] fp, byte[] fp1) {
        // The loop runs over fp's length, so fp1 must be at least that long. Any extra bytes in
        // fp1 are ignored.
        for (int i = 0; i < fp.length; i++) {
            fp[i] |= fp1[i];
        }
    }

    /**
     * ANDs fp1 into fp in place. The same length rule applies as for or().
     */
    public static void and(byte[] fp, byte[] fp1) {
        for (int i = 0; i < fp.length; i++) {
            fp[i] &= fp1[i];
        }
    }

    //-------------------------------------------------------------------------
    // Public methods
    
    /**
     * Returns true if every bit set in the query fingerprint is also set
     * in the target fingerprint.
     */
    public static boolean targetContainsQuery(int[] FPQuery, int[] FPTarget) {
        
        // FPTarget must be at least as long as FPQuery. Any extra target ints are not examined.
        int size = FPQuery.length;
        
        for (int x = 0; x < size; x ++) {
            
            int query = FPQuery[x];            
            int target = FPTarget[x];
            
            // The query is contained when masking it with the target changes nothing. Query 0101
            // with target 0111 passes, and with target 0011 it fails.
            if ((query & target) != query) {
                return false;
            }
        }
        
        return true;        
    }
}
