package beldetia.jchem.db;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The columns of a database table, as FieldInfo elements in column order, and the
 * standardization of the structures stored in such tables.
 */
public class TableInfo extends Vector<FieldInfo> {

    /**
     * Reads the columns of a table from the database metadata. The table name is folded to the
     * case in which the database stores unquoted identifiers, as FingerprintHandler does.
     *
     * @param schema the schema of the table, or null for any schema
     * @throws SQLException if the table does not exist or has no columns
     */
    public static TableInfo getTableInfo(ConnectionHandler ch, String schema, String tableName)
            throws SQLException {
        DatabaseMetaData dbmd = ch.getConnection().getMetaData();
        String name = tableName;
        // The metadata match the stored form of the name, e.g. "mols" is looked up as "MOLS" where
        // unquoted names are stored upper case; other databases get the name as given.
        if (dbmd.storesUpperCaseIdentifiers()) {
            name = tableName.toUpperCase();
        } else if (dbmd.storesLowerCaseIdentifiers()) {
            name = tableName.toLowerCase();
        }
        TableInfo info = new TableInfo();
        // A null catalog matches any catalog; "%" matches every column.
        ResultSet rs = dbmd.getColumns(null, schema, name, "%");
        try {
            while (rs.next()) {
                info.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME")));
            }
        } finally {
            rs.close();
        }
        // getColumns gives no error for an unknown table, only no rows, so an empty result means
        // the table is missing.
        if (info.isEmpty()) {
            throw new SQLException("The table " + tableName + " doesn't exist.");
        }
        return info;
    }

    /**
     * Standardizes a molecule in place as a query or as a target: with no standardizer it is
     * aromatized, otherwise the standardizer's "query" or "target" group runs on it.
     */
    public static void standardize(Molecule mol, Standardizer std, boolean target) {
        if (std == null) {
            mol.aromatize();
            return;
        }
        // The group stays active on the standardizer after this call.
        std.setActiveGroup(target ? "target" : "query");
        try {
            std.standardize(mol);
        } catch (SearchException e) {
            // Rethrown unchecked with the cause kept.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
