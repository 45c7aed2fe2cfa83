package beldetia.descriptors;

/**
 * Thrown when a descriptor cannot be generated from a structure.
 */
public class MDGeneratorException extends Exception {
    /**
     * Thrown by MolecularDescriptor.generate, with the descriptor name in the message.
     */
    public MDGeneratorException(String message) {
        super(message);
    }
}
