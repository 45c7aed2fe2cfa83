/*
 * Carries a plugin error with an optional wrapped exception and an integer error level. When the
 * wrapped exception is another object, both stack-trace printers add its trace after a "Caused
 * by:" line.
 */
package beldetia.marvin.plugin;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Generic class for plugin-related exceptions.
 */
public class PluginException extends Exception {

    /**
     * Holds the wrapped exception, or this object itself when none is given; the printers compare
     * against this to skip the cause section.
     */
    private Exception e = null;
    /**
     * Stays zero unless a level-taking constructor sets it.
     */
    private int level = 0;

    public PluginException() {
        super();
        e = this;
    }

    public PluginException(String msg) {
        super(msg);
        e = this;
    }

    public PluginException(Exception e) {
        // Only the wrapped exception's message is copied; the exception itself is kept in the
        // field, not passed as the standard cause.
        super(e.getMessage());
        this.e = e;
    }

    public PluginException(String msg, Exception e) {
        super(msg);
        this.e = e;
    }

    public PluginException(String msg, int level) {
        this(msg);
        this.level = level;
    }

    public PluginException(Exception e, int level) {
        this(e);
        this.level = level;
    }

    public Exception getException() {
        return e;
    }

    public int getErrorLevel() {
        return level;
    }

    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (e != this) {
            s.println("Caused by:");
            e.printStackTrace(s);
        }
    }

    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (e != this) {
            s.println("Caused by:");
            e.printStackTrace(s);
        }
    }
    

}
