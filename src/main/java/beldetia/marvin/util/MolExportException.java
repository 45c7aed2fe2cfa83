package beldetia.marvin.util;

import java.io.IOException;

/**
 * Thrown when a molecule cannot be exported to the requested format.
 */
public class MolExportException extends IOException {
    public MolExportException() {
    }

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(Throwable cause) {
        // Takes the cause's message, so the export error shows the underlying reason.
        super(cause.getMessage(), cause);
    }
}
