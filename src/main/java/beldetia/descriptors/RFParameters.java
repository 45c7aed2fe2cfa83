package beldetia.descriptors;

/**
 * Settings of a {@link ReactionFingerprint}: the length in bits of the hashed fingerprint of each
 * side, the longest path in bonds and the number of bits set for each path.
 */
public class RFParameters extends MDParameters {
    /**
     * Defaults are 5 bonds and 2 bits; the length stays MDParameters' 512.
     */
    private int bondCount = 5;
    private int bitCount = 2;

    public void setBondCount(int bondCount) {
        this.bondCount = bondCount;
    }

    public int getBondCount() {
        return bondCount;
    }

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
    }

    public int getBitCount() {
        return bitCount;
    }
}
