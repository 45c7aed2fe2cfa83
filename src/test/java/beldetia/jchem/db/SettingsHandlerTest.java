/*
 * Points user.home at a new temporary directory before each test and restores the old value after
 * it, so the settings file goes there and not to the real home. The test saves a handler's
 * connection values through SettingsHandler, checks that the file exists, and loads the values
 * into a new handler.
 */
package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.util.ConnectionHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Connection settings saved to the user's settings file and read back. */
public class SettingsHandlerTest {
    private String home;

    @Before
    public void setUp() throws Exception {
        home = System.getProperty("user.home");
        // SettingsHandler follows user.home as it is when called, so the file lands in the
        // temporary directory.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", home);
    }

    @Test
    public void savesAndReadsBack() throws Exception {
        // A fresh home has no settings file, so the settings come back empty.
        assertTrue(new SettingsHandler().getSettings().isEmpty());
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(TestDatabase.DRIVER);
        ch.setUrl(TestDatabase.URL);
        ch.setLoginName("someone");
        ch.setPropertyTable("props");
        Properties p = new Properties();
        // The handler's values are copied into Properties, and those are saved to .beldetia/.jchem
        // under home.
        ch.storeValuesToProperties(p);
        new SettingsHandler().save(p);
        assertTrue(new File(System.getProperty("user.home"), ".beldetia/.jchem").isFile());

        ConnectionHandler back = new ConnectionHandler();
        // A true result means the loaded settings were enough to fill the handler.
        assertTrue(back.loadValuesFromProperties(new SettingsHandler().getSettings()));
        assertEquals(TestDatabase.URL, back.getUrl());
        assertEquals("someone", back.getLoginName());
        assertEquals("props", back.getPropertyTable());
    }
}
