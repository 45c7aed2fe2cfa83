package beldetia.marvin.modelling.util;

/** Progress of a clean: init with the maximum, set the current value, close at the end. */
public interface ProgressMonitor {
    /**
     * Call before set: the values given to set are read against this maximum.
     */
    void init(int max);
    void set(int value);
    void close();
}
