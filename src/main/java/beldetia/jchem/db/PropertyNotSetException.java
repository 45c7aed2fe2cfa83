package beldetia.jchem.db;

/**
 * A property that a database operation needs is not set in the property table.
 */
public class PropertyNotSetException extends Exception {
}
