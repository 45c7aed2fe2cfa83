package beldetia.marvin.modelling.util;

/** Cancel state of a running clean. */
public interface Canceller {
    boolean isCancelled();
    /**
     * Marks the clean cancelled until reset; isCancelled reports it to the running code.
     */
    void set();
    void reset();
}
