package beldetia.marvin.modules.smarts;

/**
 * Thrown when a SMARTS atom or bond expression does not follow the grammar.
 */
public class ParseException extends Exception {
    /**
     * The parsers put the column and the whole expression text in the message.
     */
    public ParseException(String message) {
        super(message);
    }
}
