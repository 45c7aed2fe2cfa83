package beldetia.util;

/**
 * Thrown by {@link BooleanParser} when an expression is malformed.
 */
public class BadExpressionException extends Exception {
}
