/*
 * Checked exception for the package, whose message also carries the message of any wrapped cause.
 */
package beldetia.util;

public class BeldetiaException extends Exception {

    public BeldetiaException() {
        super();
    }
    
    public BeldetiaException(String message) {
        super(message);
    }

    public BeldetiaException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public BeldetiaException(Throwable cause) {
        super(cause);
    }

    public String getMessage() {
        String message = super.getMessage();
        Throwable cause = getCause();
        // Adds the cause's message on a new line under a "Caused by:" header, so one message shows
        // both failures.
        if (cause != null) {
            message += "\nCaused by:\n" + cause.getMessage();
        }
        return message;
    }

}
