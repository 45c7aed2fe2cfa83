package beldetia.reaction;

import beldetia.util.BeldetiaException;

/**
 * Thrown when a reaction cannot be read or applied.
 */
public class ReactionException extends BeldetiaException {
    public ReactionException(String message) {
        super(message);
    }
}
