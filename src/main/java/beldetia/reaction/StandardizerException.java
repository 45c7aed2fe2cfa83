package beldetia.reaction;

import beldetia.util.BeldetiaException;

/**
 * Thrown when a standardizer configuration cannot be read.
 */
public class StandardizerException extends BeldetiaException {
    public StandardizerException(String message) {
        super(message);
    }

    /**
     * Keeps the parse or read error as the cause of the configuration failure.
     */
    public StandardizerException(String message, Throwable cause) {
        super(message, cause);
    }
}
