package beldetia.util;

/**
 * Thrown when a command line argument is wrong.
 */
public class ArgumentException extends Exception {
    public ArgumentException(String message) {
        // The message becomes the detail message that getMessage() returns.
        super(message);
    }
}
