package beldetia.stat;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/** Abstract superclass for similarity searches.
 * It handles common aspects like output generation, statistics
 * and weight management.
 */
public abstract class Common {

    boolean onlyStat = false;
    boolean statsNeeded = false;
    int dimensions = 0;
    int fpSize = 0;
    /** Weights for calculating metric values.
     * The first element is always 1.
     */
    float[] weights = null;
    boolean generateID = false;

    /**
     * Statistics go to standard output until a file output or a stat stream is set.
     */
    PrintStream statStream = System.out;

    static final String lineSep = System.getProperty("line.separator");
    static final String homeDir = System.getProperty("user.home");
    /**
     * The path is resolved once, when the class is loaded.
     */
    static final String configFile = new File(
                DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();

    long startMemory = 0L;
    long startTime = 0L;

    ResultProcessor output = null;
    InputStream input = null;


    /** Sets database output of the job.
     *  @param con Database connection with <CODE>insert</CODE> permission
     *  @param insertSQL The SQL statement used to insert the results
     */
    public void setOutput(Connection con, String insertSQL)
            throws SQLException
    {
        output = new ResultDBWriter(con, insertSQL);
    }

    /** Sets file output of the job.
     *  @param file the target file
     *  @throws FileNotFoundException if the file cannot be opened for writing
     */
    public void setOutput(File file) throws FileNotFoundException
    {
        PrintStream fStream = null;
        try {
            fStream = new PrintStream(new FileOutputStream(file));
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (IOException ioe) {
        }
        // Results and statistics share the same file stream, so a later setStatStream call
        // redirects only the statistics.
        output = new ResultPrintStream(fStream);
        statStream = fStream;
    }

    /** Overloaded method of {@link #setOutput(java.io.File)}
     *
     * @param fileName name of this file
     * @throws FileNotFoundException
     */
    public void setOutput(String fileName) throws FileNotFoundException {
        setOutput(new File(fileName));
    }

    /** Sets user output of the job.
     *  @param ps the target stream (e.g. <CODE>System.out</CODE>)
     */
    public void setOutput(PrintStream ps) {
        // Unlike the file variant, this leaves statStream unchanged.
        output = new ResultPrintStream(ps);
    }


    /** Enables an automatic generation of row IDs for the results.
     */
    public void setIdGeneration(boolean b) {
        generateID = b;
    }

    /** Returns the current state of identifier generation.
     *
     * @return Value of propertyIdGeneration.
     */
    public boolean getIdGeneration() {
        return generateID;
    }



    /** Sets whether only statistics should be produced.
     */
    public void setOnlyStat(boolean b) {
        onlyStat = b;
    }

    /** Returns whether only statistics should be produced.
     *
     * @return Value of property onlyStat.
     */
    public boolean isOnlyStat() {
        return onlyStat;
    }

    /** Use this option to show statistic informations after finishing
     *  the job.
     */
    public void setStatNeeded(boolean b) {
        statsNeeded = b;
    }

    /** Returns whether the statistic informations are needed or not.
     *
     * @return Value of property statsNeeded.
     */
    public boolean isStatNeeded() {
        return statsNeeded;
    }


    /** Sets the dimension of the coordinates of the similarity function.
     */
    public void setDimensions(int dim) {
        dimensions = dim;
    }


    /** Returns the current dimension of the coordinate of the
     *  similarity function.
     *
     * @return Value of property dimensions.
     */
    public int getDimensions() {
        return dimensions;
    }

    /** Sets the fingerprint size.
     */
    public void setFpSize(int fpSize) {
        this.fpSize = fpSize;
    }


    /** Returns the fingerprint size.
     */
    public int getFpSize() {
        return fpSize;
    }



    /** Sets the weights for the metric calculation.
     *  @param weights the new weights, one for each dimension of the
     *  used metric. A leading weight of 1 is stored in front of them.
     */
    public void setWeights(float[] weights) {
        // Slot 0 is reserved for the fixed leading weight, so the stored array is one longer than
        // the input; {0.5, 2} is stored as {1, 0.5, 2}.
        this.weights = new float[weights.length + 1];
        for(int x = 0; x < weights.length; x++)
            this.weights[x + 1] = weights[x];
        this.weights[0] = 1f;
    }

    /** Returns the current weights without the leading weight.
     *
     * @return Value of property weights.
     */
    public float[] getWeights() {
        if (weights == null) {
            return null;
        }
        // Only the leading weight is stored here, so null is returned instead of an empty array.
        if (weights.length < 2) {
            return null;
        }
        // The copy drops slot 0, so callers never see or change the leading weight.
        float[] result = new float[weights.length - 1];
        for (int x = 0; x < result.length; x++) {
            result[x] = weights[x + 1];
        }
        return result;
    }


    /** Returns the starting time of calculation in milliseconds.
     */
    public long getStartTime() {
        return startTime;
    }


    /** Returns the elapsed time in milliseconds, since the calculation
     *  was started.
     */
    public long getElapsedTime() {
        // If startTime was never set it is still 0, and the result is the current epoch time.
        return System.currentTimeMillis() - startTime;
    }


    /** Sets the PrintStream on which the statistical information should
     *  be written on.
     */
    public void setStatStream(PrintStream pst) {
        statStream = pst;
    }


    /** Returns the PrintStream on which the statistical information will be
     *  written on.
     */
    public PrintStream getStatStream() {
        return statStream;
    }


    /** Saves the configuration. */
    static void saveConfig(Properties props)
            throws IOException
    {
        SettingsHandler sh = new SettingsHandler();
        sh.save(props);
    }




    /** Opens connection of search.*/
    static ConnectionHandler openConn(CLQ clq) throws
            ArgumentException, SQLException, ClassNotFoundException,
            InstantiationException, IllegalAccessException
    {
        ConnectionHandler conh = getConnectionHandler(clq);
        // The handler is connected before it is returned, so callers receive an open connection.
        conh.connect();

        return conh;
    }



    /** Builds a connection handler from the connection parameters. */
    static ConnectionHandler getConnectionHandler(CLQ clq)
            throws ArgumentException
    {
        // Each value can come from a short option, a long option or a configuration key.
        CLQ.Parameter driver = clq.lookup("-d", "--driver",
                "connection.jdbcDriver", 2, true, true);
        CLQ.Parameter url = clq.lookup("-u", "--dburl",
                "connection.jdbcUrl", 2, true, true);
        CLQ.Parameter login = clq.lookup("-l", "--login",
                "connection.login", 2, true, true);
        CLQ.Parameter pwd = clq.lookup("-p", "--password",
                "connection.password", 2, true, true);
        CLQ.Parameter prop = clq.lookup("-P", "--proptable",
                 "connection.propertyTable", 2, true, true);

        ConnectionHandler conh = new ConnectionHandler();

        conh.setUrl(url.getString());
        conh.setDriver(driver.getString());
        conh.setLoginName(login.getString());
        conh.setPassword(pwd.getString());
        String propTable = prop.getString();
        // Falls back to the default property table when none is given on the command line or in
        // the configuration.
        if (propTable == null) {
            propTable = DatabaseProperties.DEFAULT_PROPERTY_TABLE;
        }
        conh.setPropertyTable(propTable);
        return conh;
    }





    /** Fills in default weights if none are set and checks their count. */
    void checkWeights()
            throws IllegalArgumentException
    {
        // The expected length counts the leading weight; 3 dimensions need 4 entries.
        int wnum = 1 + dimensions;
        if(weights == null) {
            // Default weights are all 1, including the leading one.
            weights = new float[wnum];
            for(int i = 0; i < wnum; i++)
                weights[i] = 1f;
        }
        // Weights set through setWeights must match the dimension count at the time of this check,
        // so the call order of setWeights and setDimensions does not matter. The message subtracts
        // one on both sides so it reports counts without the leading weight.
        if(weights.length != wnum) {
            throw new IllegalArgumentException(
                    "Incorrect number of weights.\n"+
                    "Expected: " + (wnum - 1) + "  Specified:" + (weights.length - 1));
        }
    }

}
