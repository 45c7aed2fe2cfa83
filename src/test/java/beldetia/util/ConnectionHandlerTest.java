/*
 * Tests ConnectionHandler against the test database. It covers a live connect and close, and
 * connect_NE, which keeps a failure in the handler instead of throwing. It also covers mapping the
 * stored exception to ErrorHandler codes, and loading and storing settings under "connection."
 * keys in a Properties object. The password is written there only when remembering is on.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MaxSearchFrequencyExceededException;
import beldetia.jchem.db.TestDatabase;

import java.util.Properties;

import org.junit.Test;

/**
 * Connecting to the test database and closing, the error path of a wrong password, and the
 * connection settings kept in Properties.
 */
public class ConnectionHandlerTest {

    @Test
    public void connectsAndCloses() throws Exception {
        ConnectionHandler ch = TestDatabase.connect();
        assertTrue(ch.isConnected());
        ch.close();
        assertFalse(ch.isConnected());
    }

    @Test
    public void wrongPasswordKeepsTheDatabaseError() {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(TestDatabase.DRIVER);
        ch.setUrl(TestDatabase.URL);
        ch.setLoginName(TestDatabase.LOGIN);
        ch.setPassword("not-the-password");
        // Nothing is thrown here; the failure is read back afterwards through getError and
        // getErrorMessage.
        ch.connect_NE();
        assertFalse(ch.isConnected());
        assertEquals(ErrorHandler.SQL_ERROR, ch.getError());
        assertTrue(ch.getErrorMessage(), ch.getErrorMessage().contains("password"));
    }

    @Test
    public void unknownDriverIsAClassNotFoundError() {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("no.such.Driver");
        ch.setUrl(TestDatabase.URL);
        ch.connect_NE();
        // A driver class that cannot be loaded is reported with its own code, not as SQL_ERROR.
        assertEquals(ErrorHandler.CLASS_NOT_FOUND_ERROR, ch.getError());
    }

    @Test
    public void errorCodesTestSubclassesFirst() {
        ConnectionHandler ch = new ConnectionHandler();
        assertEquals(ErrorHandler.NO_ERROR, ch.getError());
        // The exception field is set directly, so getError maps whatever is stored there; a
        // MaxSearchFrequencyExceededException gets its own code.
        ch.exception = new MaxSearchFrequencyExceededException();
        assertEquals(ErrorHandler.MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR, ch.getError());
    }

    @Test
    public void settingsRoundTripAndDefaults() {
        Properties p = new Properties();
        p.setProperty("connection.jdbcDriver", TestDatabase.DRIVER);
        p.setProperty("connection.jdbcUrl", TestDatabase.URL);
        p.setProperty("connection.login", "someone");
        ConnectionHandler ch = new ConnectionHandler();
        // Returns true for these three keys and false for an empty Properties. Keys left unset
        // fall back to defaults, such as the property table, with remembering the password off.
        assertTrue(ch.loadValuesFromProperties(p));
        assertEquals(DatabaseProperties.DEFAULT_PROPERTY_TABLE, ch.getPropertyTable());
        assertFalse(ch.getRememberPassword());

        ch.setPassword("secret");
        Properties out = new Properties();
        out.setProperty("connection.password", "old");
        // With remembering off, storing removes a password already present in the target rather
        // than keeping the old one.
        ch.storeValuesToProperties(out);
        assertNull(out.getProperty("connection.password"));
        assertEquals("someone", out.getProperty("connection.login"));
        ch.setRememberPassword(true);
        // Once remembering is on, the same call writes the current password.
        ch.storeValuesToProperties(out);
        assertEquals("secret", out.getProperty("connection.password"));

        assertFalse(new ConnectionHandler().loadValuesFromProperties(new Properties()));
    }

    @Test
    public void storesSettingsWithoutALogin() {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(TestDatabase.DRIVER);
        ch.setUrl(TestDatabase.URL);
        Properties out = new Properties();
        // With no login set, no connection.login key is written at all.
        ch.storeValuesToProperties(out);
        assertEquals(TestDatabase.URL, out.getProperty("connection.jdbcUrl"));
        assertNull(out.getProperty("connection.login"));
    }
}
