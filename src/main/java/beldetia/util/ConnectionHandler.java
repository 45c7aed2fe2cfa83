/*
 * Holds JDBC connection settings (driver, URL, login, password, property table name) and an
 * optional live Connection, and fires bean property change events when a setting changes. The
 * setters for driver, URL, login and password reconnect at once while a connection object is held,
 * through connect_NE, which stores any failure in the inherited exception field instead of
 * throwing. setConnected(true) closes the old connection, loads the driver class and opens a new
 * connection through DriverManager. Settings round-trip through a Properties object, and the
 * password is written only when rememberPassword is set.
 */
package beldetia.util;

import beldetia.jchem.db.DatabaseProperties;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Class for handling connection and its parameters.
 */
public class ConnectionHandler extends ErrorHandler implements Serializable {
    private PropertyChangeSupport propertySupport;
    private Connection con = null;
    private String url;
    private String driver;
    private String loginName;
    private String password;
    private String propertyTableName = DatabaseProperties.DEFAULT_PROPERTY_TABLE;
    private boolean rememberPassword;

    public ConnectionHandler() {
        propertySupport = new PropertyChangeSupport(this);
    }

    /**
     * Copies only the settings, not the connection or listeners, so the copy starts disconnected
     * with its own empty listener list.
     */
    public ConnectionHandler(ConnectionHandler ch) {
        propertySupport = new PropertyChangeSupport(this);
        this.url = ch.url;
        this.driver = ch.driver;
        this.loginName = ch.loginName;
        this.password = ch.password;
        this.propertyTableName = ch.propertyTableName;
        this.rememberPassword = ch.rememberPassword;
    }


    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(listener);
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        String oldDriver = this.driver;
        this.driver = driver;
        // Reconnects only while a connection object is held; a failed reconnect leaves con null
        // with the error in exception, and the change event still fires.
        if (con != null) {
            connect_NE();
        }
        propertySupport.firePropertyChange("driver", oldDriver, this.driver);
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        String oldUrl = this.url;
        this.url = url;
        if (con != null) {
            connect_NE();
        }
        propertySupport.firePropertyChange("url", oldUrl, this.url);
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        String oldLoginName = this.loginName;
        this.loginName = loginName;
        if (con != null) {
            connect_NE();
        }
        propertySupport.firePropertyChange("loginName", oldLoginName, this.loginName);
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        String oldPassword = this.password;
        this.password = password;
        if (con != null) {
            connect_NE();
        }
        propertySupport.firePropertyChange("password", oldPassword, this.password);
    }

    public String getPropertyTable() {
        return this.propertyTableName;
    }

    /**
     * Unlike the connection settings, changing the property table never triggers a reconnect.
     */
    public void setPropertyTable(String propertyTableName) {
        String oldPropertyTableName = this.propertyTableName;
        this.propertyTableName = propertyTableName;
        propertySupport.firePropertyChange("propertyTable", oldPropertyTableName,
            this.propertyTableName);
    }

    public boolean getRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        boolean oldRememberPassword = this.rememberPassword;
        this.rememberPassword = rememberPassword;
        propertySupport.firePropertyChange("rememberPassword", oldRememberPassword,
            this.rememberPassword);
    }


    public boolean isConnected() {
        boolean connected = false;
        try {
            // A connection object that is non-null but already closed counts as not connected.
            if (con != null && !con.isClosed()) {
                connected = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Rethrown unchecked, so callers of isConnected need no SQLException handling.
            throw new RuntimeException(e);
        }
        return connected;
    }

    public void setConnected(boolean connected)
            throws SQLException, ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // Cleared before each attempt, so exception only ever describes the latest failure.
        this.exception = null;
        if (connected) {
            // Releases the old connection before replacing it; if the following steps throw, con
            // stays null.
            close();
            // Loading and instantiating the driver class lets the driver register with
            // DriverManager before getConnection is called.
            Class.forName(driver).newInstance();
            con = DriverManager.getConnection(url,
                    loginName,
                    password);
        } else {
            con.close();
            con = null;
        }
    }

    public Connection getConnection() {
        return con;
    }

    public void setConnection(Connection con) {
        Connection oldcon = this.con;
        // The settings are cleared because the adopted connection was not opened from them.
        this.con = null;
        url = null;
        driver = null;
        loginName = null;
        password = null;
        this.con = con;
        propertySupport.firePropertyChange("connection", oldcon, this.con);
    }

    public void connect()
            throws SQLException, ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        setConnected(true);
    }

    public void connect_NE() {
        try {
            connect();
        } catch (Throwable e) {
            // Any Throwable is swallowed here; callers must inspect exception to learn that
            // connecting failed.
            exception = e;
            con = null;
        }
    }

    public void close()
            throws SQLException {
        if (con != null) {
            con.close();
            con = null;
        }
    }

    public void close_NE() {
        try {
            close();
        } catch (Throwable e) {
            exception = e;
            // con ends up null even when closing fails, so the handler reports itself disconnected
            // afterwards.
            con = null;
        }
    }


    public boolean loadValuesFromProperties(Properties settings) {
        driver = settings.getProperty("connection.jdbcDriver");
        url = settings.getProperty("connection.jdbcUrl");
        loginName = settings.getProperty("connection.login");
        password = settings.getProperty("connection.password");
        // A missing key yields null, so every earlier setting is overwritten even when absent from
        // settings.
        propertyTableName = settings.getProperty("connection.propertyTable");
        if (propertyTableName == null) {
            propertyTableName = DatabaseProperties.DEFAULT_PROPERTY_TABLE;
        }
        // rememberPassword follows whether a password key was present. For example, settings with
        // a driver and URL but no password return true and leave rememberPassword false.
        rememberPassword = password != null;
        // Only driver and URL are required to report success; login and password may be null.
        if ((driver == null) || (url == null)) {
            return false;
        }
        return true;
    }

    public void storeValuesToProperties(Properties settings) {
        // Properties is a Hashtable and cannot hold null, so a null value removes its key.
        putOrRemove(settings, "connection.jdbcDriver", driver);
        putOrRemove(settings, "connection.jdbcUrl", url);
        putOrRemove(settings, "connection.login", loginName);
        putOrRemove(settings, "connection.propertyTable", propertyTableName);
        // Without rememberPassword any previously stored password key is removed, so turning the
        // flag off and storing again deletes a saved password.
        if (rememberPassword) {
            putOrRemove(settings, "connection.password", password);
        } else {
            settings.remove("connection.password");
        }
    }

    private static void putOrRemove(Properties settings, String key, String value) {
        if (value != null) {
            settings.put(key, value);
        } else {
            settings.remove(key);
        }
    }
}
