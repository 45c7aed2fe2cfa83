package beldetia.sss.search;

/**
 * Thrown when a search cannot be carried out.
 */
public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Per Throwable(Throwable), the message becomes cause.toString().
     */
    public SearchException(Throwable cause) {
        super(cause);
    }
}
