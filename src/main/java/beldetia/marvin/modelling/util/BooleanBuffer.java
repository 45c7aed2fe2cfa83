package beldetia.marvin.modelling.util;

/** A boolean that can be handed on and changed by the receiver. */
public class BooleanBuffer {
    /**
     * The receiver writes b; the caller reads it after the call returns.
     */
    public boolean b;

    public BooleanBuffer(boolean b) {
        this.b = b;
    }
}
