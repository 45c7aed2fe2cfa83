package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Statement;

/**
 * The PostgreSQL database that .ci/run starts on this machine; the system properties
 * beldetia.db.url, beldetia.db.login and beldetia.db.password point elsewhere.
 */
public class TestDatabase {
    public static final String DRIVER = "org.postgresql.Driver";
    /**
     * Each system property, when set, replaces the local default.
     */
    public static final String URL =
            System.getProperty("beldetia.db.url", "jdbc:postgresql://localhost:5432/beldetia");
    public static final String LOGIN = System.getProperty("beldetia.db.login", "beldetia");
    public static final String PASSWORD = System.getProperty("beldetia.db.password", "beldetia");

    /** A connected handler. */
    public static ConnectionHandler connect() throws Exception {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(DRIVER);
        ch.setUrl(URL);
        ch.setLoginName(LOGIN);
        ch.setPassword(PASSWORD);
        // The handler is returned connected. The caller closes it.
        ch.connect();
        return ch;
    }

    /** Runs each statement in turn. */
    public static void exec(ConnectionHandler ch, String... sql) throws Exception {
        Statement st = ch.getConnection().createStatement();
        try {
            for (String s : sql) {
                // Statements run in order, and the first failure stops the rest.
                st.execute(s);
            }
        } finally {
            // The statement is closed even when one of the statements fails.
            st.close();
        }
    }

    /** Makes the property table afresh under the given name. */
    public static void propertyTable(ConnectionHandler ch, String name) throws Exception {
        // Dropping first means a table left by an earlier run starts empty.
        exec(ch, "DROP TABLE IF EXISTS " + name,
                "CREATE TABLE " + name + " (prop_name VARCHAR(200) PRIMARY KEY, prop_value TEXT)");
        // Later calls on ch read and write this table.
        ch.setPropertyTable(name);
    }
}
