package beldetia.jchem.db;

import beldetia.util.DotfileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's settings (connection settings and program options) in the file ".jchem" of the
 * user's dot directory, the file that the programs' help texts name.
 */
public class SettingsHandler {
    static final String SETTINGS_FILE = ".jchem";

    private final Properties settings = new Properties();

    /**
     * Loads the saved settings; with no settings file yet the settings are empty.
     */
    public SettingsHandler() throws IOException {
        InputStream in;
        try {
            in = DotfileUtil.open(SETTINGS_FILE);
        } catch (FileNotFoundException e) {
            // Only a missing file leaves the settings empty; other read errors propagate.
            return;
        }
        try {
            settings.load(in);
        } finally {
            // Closed even when load fails.
            in.close();
        }
    }

    public Properties getSettings() {
        return settings;
    }

    /**
     * Writes the settings to the settings file, creating the dot directory if needed.
     */
    public void save(Properties props) throws IOException {
        OutputStream out = DotfileUtil.create(SETTINGS_FILE);
        try {
            // With a null comment, store writes no comment line of its own, only its date line and
            // the entries.
            props.store(out, null);
        } finally {
            out.close();
        }
    }
}
