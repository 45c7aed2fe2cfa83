package beldetia.descriptors;

/**
 * Thrown when a descriptor source cannot be opened or one of its records cannot be read.
 */
public class MDReaderException extends Exception {
    public MDReaderException(String message) {
        // The message names the file or query and, for a bad record, its line.
        super(message);
    }
}
