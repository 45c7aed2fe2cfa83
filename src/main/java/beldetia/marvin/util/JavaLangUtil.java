package beldetia.marvin.util;

import java.io.IOException;

/**
 * Creates exceptions with a cause.
 */
public class JavaLangUtil {
    public static IOException newIOException(String message, Throwable cause) {
        return new IOException(message, cause);
    }

    public static IllegalArgumentException newIllegalArgumentException(Throwable cause) {
        // The new exception takes its cause's message, so both read the same.
        return new IllegalArgumentException(cause.getMessage(), cause);
    }

    public static RuntimeException newRuntimeException(Throwable cause) {
        return new RuntimeException(cause.getMessage(), cause);
    }

    /** Sets the cause of t unless it already has one. */
    public static void setCauseIfPossible(Throwable t, Throwable cause) {
        // A null cause is skipped, and cause != t avoids the IllegalArgumentException that
        // initCause throws for a self cause.
        if (t.getCause() == null && cause != null && cause != t) {
            t.initCause(cause);
        }
    }
}
