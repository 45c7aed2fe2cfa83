package beldetia.jchem.db;

import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Searches the structures that an SQL query reads from the database (its first column, as
 * molecule file bytes or text) for a query structure, with a MolSearch of the given search type.
 */
public class JChemSearch {
    private ConnectionHandler conh;
    private String targetSQL;
    private String queryStructure;
    private int searchType;
    private boolean waitingForResult;
    private int maxResultCount;
    private int resultCount;

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    /** The SQL query whose first column gives the structures searched. */
    public void setTargetSQL(String targetSQL) {
        this.targetSQL = targetSQL;
    }

    /** The query structure in a molecule file format, such as a molfile. */
    public void setQueryStructure(String queryStructure) {
        this.queryStructure = queryStructure;
    }

    /** One of the search types of beldetia.sss.SearchConstants. */
    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    /**
     * The search always runs in the caller's thread, so run() returns with the result either way.
     */
    public void setWaitingForResult(boolean waitingForResult) {
        this.waitingForResult = waitingForResult;
    }

    /** The search stops after this many hits; 0 or less means no limit. */
    public void setMaxResultCount(int maxResultCount) {
        this.maxResultCount = maxResultCount;
    }

    public int getResultCount() {
        return resultCount;
    }

    public void run() throws Exception {
        // Reset first, so a reused instance counts only the hits of this run.
        resultCount = 0;
        MolSearch ms = new MolSearch();
        ms.setSearchType(searchType);
        ms.setQuery(MolImporter.importMol(queryStructure));
        Statement stmt = conh.getConnection().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(targetSQL);
            // The limit is checked before rs.next(), so no further row is read once it is reached;
            // with maxResultCount 0 or less every row is read.
            while ((maxResultCount <= 0 || resultCount < maxResultCount) && rs.next()) {
                byte[] data = DatabaseTools.readBytes(rs, 1);
                // A null first column is skipped and does not count towards the limit.
                if (data == null) {
                    continue;
                }
                Molecule target = MolImporter.importMol(data);
                ms.setTarget(target);
                if (ms.isMatching()) {
                    resultCount++;
                }
            }
        } finally {
            // Closing the statement also closes its result set, even when importing or matching
            // throws.
            stmt.close();
        }
    }
}
