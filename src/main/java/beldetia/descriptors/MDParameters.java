package beldetia.descriptors;

/**
 * Settings of a molecular descriptor: its length, in bits for a fingerprint and in values for a
 * vector of numbers.
 */
public class MDParameters {
    private int length;

    public MDParameters() {
        // The default is 512: bits for a fingerprint, values for a number vector.
        this(512);
    }

    /**
     * newInstance uses this with length 1 for number vectors.
     */
    MDParameters(int length) {
        this.length = length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
