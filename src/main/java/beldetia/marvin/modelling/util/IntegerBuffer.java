package beldetia.marvin.modelling.util;

/** An int that can be handed on and set by the receiver. */
public class IntegerBuffer {
    /**
     * Starts at 0, because no constructor sets it.
     */
    public int i;
}
