package beldetia.util;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
 * JDBC-based tool for comparing molecular libraries.
 */
public class Diff {
    /**
     * Platform line separator, so the help text prints with native line endings.
     */
    static final String lineSep = System.getProperty("line.separator");
    static final String homeDir = System.getProperty("user.home");
    /**
     * Resolved once when the class loads, so a later call to DotfileUtil.setDotDirName does not
     * change the path shown in the help text.
     */
    static final String configFile = new File(DotfileUtil.getDotDir(), ".jchem").
                                            getAbsolutePath();
    private static final String helptext =
            "Diff, (C) 2002-2005 Example Software Inc." + lineSep +
            "Extracting different molecules of two molecular libraries." +
                lineSep +
            "Usage:" + lineSep + "  diff [options]" + lineSep + "" + lineSep +
            "" + "General options: " + lineSep +
            "  -h  --help                    this help message" + lineSep +
            "  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
            "  -u  --dburl <url>             URL of database" + lineSep +
            "  -l  --login <login>           login name" + lineSep +
            "  -p  --password <password>     password" + lineSep +
            "  -s  --saveconf                save settings into" + lineSep +
                    "\"" + configFile + "\"" +
            lineSep + "" + lineSep + "Input options (default: standard input):" +
            lineSep +
            "  -i  --input <path1> <path2>   input file to compare (text file input)"
                     + lineSep +
            "  -q  --query <sql1> <sql2>     SQL query strings for reading input " +
                     lineSep +
            "                                (database input)" + lineSep +
            "Combined input (table vs. file comparison):" + lineSep +
            "  -i <path> -q <sql>" + lineSep + "" + lineSep + "" +
            "Output options (default: standard output):" + lineSep +
            "  -o  --output <filepath>       output file path (SDF file output)" +
                     lineSep +
            "  -a  --statement <sql>         SQL statement for inserting results" +
                     lineSep +
            "                                (database output)" + lineSep + "" +
                     lineSep +
            "" + "Execution mode" + lineSep + "" +
            "  -m  --matching             export matching pairs" + lineSep +
            "                             (otherwise different ones)" + lineSep;


    //exportMatchingPairs :
    // - if it is true, then export matching pairs (records appearing in both input files).
    // - if it is false, then write whose molecules are different.
    private boolean exportMatchingPairs = false;

    //input info
    String[] inputSQL = new String[2];
    /**
     * Slot 0 is the first input and slot 1 the second; inputSQL and dbInput use the same indices.
     */
    InputStream[] inputStream = new InputStream[2];

    //receiver table name
    String outputTableName = null;

    //output
    OutputStream outputStream = null;

    //the ConnectionHandler in question (only used if one of the input or output
    //is a table)
    ConnectionHandler conh = null;

    //are the inputs database tables
    boolean[] dbInput = new boolean[2];

    //is the output a database table
    boolean dbOutput = false;

    //result set if used
    ResultSet rs = null;

    //moleculeimporter
    MolImporter[] molImporter = new MolImporter[2];

    public Diff() {
    }

    /**
     * If this flag is set to true, then export all records which appear in both
     * molecular libraries (detect these pairs and write them to output). Effectively
     * filters out all such records which appear uniquely in one of the
     * input libraries / or in the output set.
     */
    public void setExportMatchingPairs(boolean exportMatchingPairs) {
        this.exportMatchingPairs = exportMatchingPairs;
    }

    //throws all relevant type of exceptions, no point them replicating them all
    static ConnectionHandler openConn(CLQ clq) throws ArgumentException,
                                                      SQLException,
            ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // connect() is called before returning, so callers get a handler that is already
        // connected.
        ConnectionHandler conh = getConnectionHandler(clq);
        conh.connect();
        return conh;
    }

    /**
     * Sets input number <code>#0</code>. Molecules to compare with the input
     * <code>#1, #2, #3, ...N</code> are set with this method.
     *
     * @param querySQL the SQL string for reading molecules.
     */
    public void setInput1(ConnectionHandler conh, String querySQL)
            throws SQLException {
        // Both database setters share one ConnectionHandler field; a later call replaces the
        // handler set by an earlier one.
        this.conh = conh;
        inputStream[0] = null;
        inputSQL[0] = querySQL;
        dbInput[0] = true;
    }

    /**
     * Sets input number <code>#1</code>. Molecules to compare with this input
     * are set with this method.
     *
     * @param querySQL the SQL string for reading molecules.
     */
    public void setInput2(ConnectionHandler conh, String querySQL)
            throws SQLException {
        this.conh = conh;
        inputStream[1] = null;
        inputSQL[1] = querySQL;
        dbInput[1] = true;
    }

    /**
     * Sets the input <code>#0</code>. Molecules to compare with the input
     * <code>#1, #2, #3, ...N</code> are set with this method.
     *
     * @param fileName file name to set as input.
     */
    public void setInput1(String fileName) throws FileNotFoundException {
        // The stream is opened at once, so a missing file fails here rather than in run().
        inputStream[0] = new FileInputStream(fileName);
        inputSQL[0] = null;
        dbInput[0] = false;
    }

    /**
     * Sets the input <code>#1</code>. Molecules to compare with this
     * input are read from this method.
     *
     * @param fileName file name to set as input.
     */
    public void setInput2(String fileName) throws FileNotFoundException {
        inputStream[1] = new FileInputStream(fileName);
        inputSQL[1] = null;
        dbInput[1] = false;
    }

    /**
     * Sets the output stream. In this case output is written to file.
     */
    public void setOutput(OutputStream os) {
        outputStream = os;
        dbOutput = false;
    }

    //shared method for turning parameters into a ConnectionHandler
    private static ConnectionHandler getConnectionHandler(CLQ clq)
            throws ArgumentException {
        //loading the connection parameters:
        CLQ.Parameter driver = clq.lookup("-d", "--driver",
                                          "connection.jdbcDriver", 2, true,
                                          true);
        CLQ.Parameter url = clq.lookup("-u", "--dburl", "connection.jdbcUrl",
                                       2, true, true);
        CLQ.Parameter login = clq.lookup("-l", "--login", "connection.login", 2,
                                         true, true);
        CLQ.Parameter pwd = clq.lookup("-p", "--password",
                                       "connection.password", 2, true, true);
        CLQ.Parameter prop = clq.lookup("-P", "--proptable",
                                        "connection.propertyTable", 2, true,
                true);

        ConnectionHandler conh = new ConnectionHandler();
        // Every option except the property table is required by the lookup flags; a missing
        // property table falls back to the default table.
        conh.setUrl(url.getString());
        conh.setDriver(driver.getString());
        conh.setLoginName(login.getString());
        conh.setPassword(pwd.getString());
        String propTable = prop.getString();
        if (propTable == null)
            propTable = DatabaseProperties.DEFAULT_PROPERTY_TABLE;
        conh.setPropertyTable(propTable);
        return conh;
    }

    //reads the next molecule of the given input; null at the end or on error
    private Molecule getNextMolecule(int set) {
        try {
            if (dbInput[set]) {
                // There is one ResultSet for both inputs; the query of the first database input
                // asked for creates it, and later calls read on from it whichever set is given.
                if (rs == null) {
                    Statement stmt = conh.getConnection().
                                              createStatement();
                    rs = stmt.executeQuery(inputSQL[set]);
                }
                if (!rs.next())
                    return null;
                else {
                    Molecule mol = null;
                    // Column 1 must hold raw bytes; any other type throws ClassCastException,
                    // which is caught below and ends the input as if exhausted.
                    byte[] data = (byte[]) rs.getObject(1);
                    mol = MolImporter.importMol(data);
                    return mol;
                }
            } else {
                if (molImporter[set] == null) {
                    BufferedInputStream bis = new BufferedInputStream(
                            inputStream[set]);
                    MolInputStream mis = new MolInputStream(bis);
                    molImporter[set] = new MolImporter(mis);
                }
                // An RgMolecule is used so that R-group structures in the file can be read as
                // well.
                RgMolecule mol = new RgMolecule();
                if (molImporter[set].read(mol)) {
                    return mol;
                } else
                    return null;
            }
        } catch (Exception e) {
            // Read errors are printed and reported as end of input, so a broken record ends the
            // comparison early instead of aborting it.
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Runs the comparison on the previously specified inputs.
     */
    public void run() throws Exception {
        // A second input read from a file is compared in memory, so its molecules are read once.
        ArrayList targets = new ArrayList();
        for (Molecule m; !dbInput[1] && (m = getNextMolecule(1)) != null; ) {
            targets.add(m);
        }
        // Each molecule of input 0 is looked for in input 1.
        while (true) {
            Molecule query = getNextMolecule(0);
            if (query == null) {
                // The end of the first input closes a file output and stops.
                if (outputStream != null) {
                    outputStream.close();
                }
                return;
            }

            boolean found;
            if (dbInput[1]) {

                //then this is not done in memory, but through a search
                JChemSearch searcher = new JChemSearch();
                searcher.setConnectionHandler(conh);
                searcher.setTargetSQL(inputSQL[1]);

                //setting search paramters:
                searcher.setQueryStructure(query.toFormat("mol"));

                // The search type is passed as a plain number understood by JChemSearch.
                searcher.setSearchType(5);

                searcher.setWaitingForResult(true);

                //we just want to know if a matching record is in the DB or not.
                searcher.setMaxResultCount(1);
                searcher.run();

                found = searcher.getResultCount() > 0;
            } else {
                MolSearch ms = new MolSearch();
                ms.setSearchType(5);
                ms.setQuery(query);
                found = false;
                for (int i = 0; i < targets.size() && !found; i++) {
                    ms.setTarget((Molecule) targets.get(i));
                    found = ms.isMatching();
                }
            }
            // found equals exportMatchingPairs when the record belongs in the output: matches in
            // matching mode, misses otherwise.
            if (found == exportMatchingPairs) {
                outputStream.write(query.toFormat("sdf").getBytes());
            }
        }
    }



    private static void main(String[] args) {
        ConnectionHandler conh = null;

        long start = System.currentTimeMillis();

        CLQ.Parameter verbose = null;

        Properties p = new Properties();
        Diff diff = new Diff();

        //load options
        SettingsHandler settingsHandler = null;
        try {
            settingsHandler = new SettingsHandler();
            p = settingsHandler.getSettings();
        } catch (IOException exc) {
        }
        CLQ clq = new CLQ(args, p);

        try {
            if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
                System.out.println(helptext);
                return;
            }

            //Input handling.
            CLQ.Parameter inputfiles = clq.lookup("-i", "--input", "", 2, false,
                    false);
            CLQ.Parameter inputqueries = clq.lookup("-q", "--query", "", 2,
                    false, false);
            // Two-value lookups are tried first for the mixed table-versus-file case; the query
            // becomes input 0 and the file input 1.
            if (inputfiles != null && inputqueries != null) {
                //special case for table vs. file
                conh = openConn(clq);
                diff.setInput1(conh, inputqueries.getString(0));
                diff.setInput2(inputfiles.getString(0));
            } else {
                //normal case
                inputfiles = clq.lookup("-i", "--input", "", 3, false, false);
                inputqueries = clq.lookup("-q", "--query", "", 3, false, false);
                if (inputfiles == null && inputqueries == null)
                    throw new ArgumentException("Input not defined");
                if (inputfiles != null && inputqueries != null)
                    throw new ArgumentException("Ambiguous input");
                if (inputfiles != null) {
                    // filename input
                    diff.setInput1(inputfiles.getString(0));
                    diff.setInput2(inputfiles.getString(1));
                } else if (inputqueries != null) {
                    // SQL query
                    conh = openConn(clq);
                    diff.setInput1(conh, inputqueries.getString(0));
                    diff.setInput2(conh, inputqueries.getString(1));
                }
            }

            CLQ.Parameter matching = clq.lookup("-m", "--matching", "", 1, false, false);
            diff.setExportMatchingPairs(matching != null);

            //output handling
            CLQ.Parameter outputfile = clq.lookup("-o", "--output", "", 2,
                                                  false,
                                                  false);
            // Database output is selected by the statement option.
            CLQ.Parameter outputtable = clq.lookup("-a", "--statement", "", 2,
                    false, false);
            if (outputfile == null && outputtable == null)
                // standard output
                diff.setOutput(System.out);
            else {
                if (outputfile != null && outputtable != null)
                    throw new ArgumentException("Ambiguous output");
                if (outputfile != null)
                    diff.setOutput(new FileOutputStream(outputfile.getString()));
                else if (outputtable != null && conh == null) {
                    conh = openConn(clq);
                }
            }

            // save the options if requested
            CLQ.Parameter store = clq.lookup("-s", "--saveconf", "", 1, false, false);
            // settingsHandler is null if loading settings threw, so -s then fails with a
            // NullPointerException caught below.
            if (store != null) settingsHandler.save(p);
            // Any option left unconsumed by the lookups above is rejected before running.
            String s = clq.notUsed();
            if (s != null)
                throw new ArgumentException("Unknown or unnecessary parameter: " + s);

            diff.run();

        } catch (Throwable thr) {
            if (thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
                // debug information:
                if (verbose != null) thr.printStackTrace();
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            // Every failure, including argument errors, exits with status 1.
            System.exit(1);
        }
    }
}
