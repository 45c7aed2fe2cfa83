/*
 * Holds one Throwable in the protected exception field and reports it as a numeric code, a message
 * or a stack trace string, or rethrows it through checkError or checkException. Every accessor
 * reads the field through getException, so a subclass that overrides getException changes all of
 * them. A null exception means no error: getError gives NO_ERROR, the message and stack trace
 * methods give null, and the check methods return normally.
 */
package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.MaxSearchFrequencyExceededException;
import beldetia.jchem.db.PropertyNotSetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;

public abstract class ErrorHandler implements Serializable {
    public static final int NO_ERROR = 0;
    public static final int UNIDENTIFIED_ERROR = 1;
    public static final int MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR = 2;
    public static final int DATABASE_SEARCH_ERROR = 3;
    public static final int MOL_FORMAT_ERROR = 4;
    public static final int IO_ERROR = 5;
    public static final int PROPERTY_NOT_SET_ERROR = 6;
    public static final int CLASS_NOT_FOUND_ERROR = 7;
    public static final int INSTANTIATION_ERROR = 8;
    public static final int ILLEGAL_ACCESS_ERROR = 9;
    public static final int SQL_ERROR = 10;

    /**
     * This class only reads the field; subclasses or code in the same package must assign it.
     */
    protected Throwable exception = null;


    public Throwable getException() {
	return exception;
    }

    public int getError() {
        Throwable e = getException();
        if (e == null) {
            return NO_ERROR;
        }
        // The instanceof tests run in order and the first match wins, so if one listed type
        // extends another, the more specific test must stay above it; a Throwable matching none,
        // such as a plain RuntimeException, yields UNIDENTIFIED_ERROR.
        if (e instanceof MaxSearchFrequencyExceededException) {
            return MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR;
        }
        else if (e instanceof DatabaseSearchException) {
            return DATABASE_SEARCH_ERROR;
        }
        else if (e instanceof MolFormatException) {
            return MOL_FORMAT_ERROR;
        }
        else if (e instanceof IOException) {
            return IO_ERROR;
        }
        else if (e instanceof PropertyNotSetException) {
            return PROPERTY_NOT_SET_ERROR;
        }
        else if (e instanceof ClassNotFoundException) {
            return CLASS_NOT_FOUND_ERROR;
        }
        else if (e instanceof InstantiationException) {
            return INSTANTIATION_ERROR;
        }
        else if (e instanceof IllegalAccessException) {
            return ILLEGAL_ACCESS_ERROR;
        }
        else if (e instanceof SQLException) {
            return SQL_ERROR;
        }
        return UNIDENTIFIED_ERROR;
    }

    public String getErrorMessage() {
        Throwable e = getException();
        if (e != null) {
            return e.getMessage();
        }
        return null;
    }

    public String getStackTrace() {
        String s = null;
        
        Throwable e = getException();
        if (e != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(os);

	    e.printStackTrace(pw);

	    pw.write("");

	    try {
		// Closing the writer flushes its buffered text into the byte stream; without it
		// toByteArray could return a partial or empty trace.
		pw.close();
		os.close();
	    }
	    catch (IOException ioe) {}

            // The bytes are decoded with the platform default charset, the same one the
            // PrintWriter used to encode them.
            s = new String(os.toByteArray());	    
        }
        
        return s;
    }

    public void checkError() throws Throwable {
	Throwable e = getException();
	if (e != null) {
	    throw e;
	}
    }

    /**
     * Declares only Exception: an Exception is rethrown as is, while an Error or other Throwable
     * is printed to standard error and replaced by a new Exception whose message ends with the
     * class name, e.g. "Unknown error (java.lang.StackOverflowError)" when the original had no
     * message.
     */
    public void checkException() throws Exception {
	Throwable e = getException();
	if (e != null) {
	    if (e instanceof Exception) {
		throw (Exception) e;
	    }
	    else {
		e.printStackTrace();
		throw new Exception((e.getMessage() == null ? "Unknown error" :
			e.getMessage()) + " (" + e.getClass().getName() + ")");
	    }
	}
    }
}
