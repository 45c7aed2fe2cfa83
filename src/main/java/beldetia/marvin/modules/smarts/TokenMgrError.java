package beldetia.marvin.modules.smarts;

/**
 * Thrown when a SMARTS expression holds a character that starts no token.
 */
public class TokenMgrError extends Error {
    /**
     * An Error, so callers catching only ParseException do not stop it.
     */
    public TokenMgrError(String message) {
        super(message);
    }
}
