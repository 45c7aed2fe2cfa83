package beldetia.jchem.db;

/**
 * A structure search in the database failed.
 */
public class DatabaseSearchException extends Exception {
}
