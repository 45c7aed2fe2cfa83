/*
 * Stand-in for the maker's modified JEP parser (beldetia.nfunk.jep): the error of parsing and
 * evaluating expressions. It extends the served parser's exception (org.scijava:jep), so that
 * the project's functions can throw it from inside that parser's evaluation.
 */
package beldetia.nfunk.jep;

public class ParseException extends org.nfunk.jep.ParseException {

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public ParseException(Throwable cause) {
        this(String.valueOf(cause), cause);
    }
}
