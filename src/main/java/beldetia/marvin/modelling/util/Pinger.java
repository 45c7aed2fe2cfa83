package beldetia.marvin.modelling.util;

/** Called back at each step of a long calculation (progress, cancel checks). */
public interface Pinger {
    /**
     * Returns nothing, so a cancel has to be signalled through other state.
     */
    void ping();
}
