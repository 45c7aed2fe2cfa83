package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * A molecular descriptor: a fingerprint (a bit vector) or a vector of numbers, compared with the
 * dissimilarity metrics of its kind. Metric index 0 is the default of each kind.
 */
public class MolecularDescriptor implements Cloneable {
    /**
     * Indexes are positions in the list of each kind, so index 0 means Tanimoto for bits but
     * Euclidean for numbers.
     */
    private static final String[] BIT_METRICS = {"Tanimoto", "Euclidean"};
    private static final String[] NUMBER_METRICS = {"Euclidean", "Tanimoto"};

    protected String name;
    protected boolean bits;
    /** Bit i of a fingerprint is bit i%32 of fp[i/32]. */
    protected int[] fp = new int[0];
    protected float[] values = new float[0];
    protected MDParameters parameters;

    protected MolecularDescriptor(String name, boolean bits, MDParameters parameters) {
        this.name = name;
        this.bits = bits;
        this.parameters = parameters;
    }

    /**
     * Names ending in "Fingerprint" give a fingerprint made by {@link ReactionFingerprint} (the
     * chemical hashed fingerprint of a molecule); other names give a vector of one number.
     */
    public static MolecularDescriptor newInstance(String name) {
        // The suffix test is case-sensitive.
        if (!name.endsWith("Fingerprint")) {
            return new MolecularDescriptor(name, false, new MDParameters(1));
        }
        MolecularDescriptor md = new ReactionFingerprint();
        // Only the name changes; the parameters stay RFParameters, which generate casts to.
        md.name = name;
        return md;
    }

    public Object clone() {
        try {
            MolecularDescriptor md = (MolecularDescriptor) super.clone();
            // The arrays are deep-copied; the parameters object is still shared with the original.
            md.fp = fp.clone();
            md.values = values.clone();
            return md;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public void setParameters(MDParameters parameters) {
        this.parameters = parameters;
    }

    /** Sets the length from a settings string such as "512"; null keeps the current one. */
    public void setParameters(String settings) {
        if (settings != null) {
            // A non-integer string throws NumberFormatException. The change reaches every
            // descriptor sharing this parameters object.
            parameters.setLength(Integer.parseInt(settings.trim()));
        }
    }

    public String getParametersClassName() {
        return parameters.getClass().getName();
    }

    public int getDefaultMetricIndex() {
        return 0;
    }

    public int getMetricIndex(String metric) {
        String[] metrics = bits ? BIT_METRICS : NUMBER_METRICS;
        for (int i = 0; i < metrics.length; i++) {
            // Matching ignores case; an unknown name throws rather than falling back to the
            // default.
            if (metrics[i].equalsIgnoreCase(metric)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown metric for " + name + ": " + metric);
    }

    /** Only fingerprints can be made from a structure; see {@link ReactionFingerprint}. */
    public void generate(Molecule mol) throws MDGeneratorException {
        throw new MDGeneratorException(name + " cannot be generated from a structure");
    }

    /**
     * Reads the descriptor from tokens, starting at index from: a fingerprint of n bits takes
     * ceil(n/32) integers, a number vector takes its length of numbers.
     * @return the index of the first token not read
     */
    public int parse(String[] tokens, int from) {
        int n = parameters.getLength();
        if (bits) {
            // The int count rounds up: 512 bits take 16 ints, 100 bits take 4.
            fp = new int[(n + 31) / 32];
            for (int i = 0; i < fp.length; i++) {
                // Parsed as long and cast, so unsigned words fit: 4294967295 gives -1 with all 32
                // bits set.
                fp[i] = (int) Long.parseLong(tokens[from++]);
            }
        } else {
            values = new float[n];
            for (int i = 0; i < n; i++) {
                values[i] = Float.parseFloat(tokens[from++]);
            }
        }
        return from;
    }

    /**
     * Tanimoto dissimilarity is 1 - common/(all) for bits and 1 - xy/(xx+yy-xy) for numbers, 0
     * when both are empty; Euclidean is the square root of the differing bits or of the summed
     * squared differences.
     */
    public float getDissimilarity(MolecularDescriptor other, int metric) {
        // For bits, a and b are the set-bit counts and c the common bits. For numbers they are xx,
        // yy and xy. The other descriptor's arrays must be at least as long as this one's.
        double a = 0, b = 0, c = 0;
        if (bits) {
            for (int i = 0; i < fp.length; i++) {
                a += Integer.bitCount(fp[i]);
                b += Integer.bitCount(other.fp[i]);
                c += Integer.bitCount(fp[i] & other.fp[i]);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                a += values[i] * values[i];
                b += other.values[i] * other.values[i];
                c += values[i] * other.values[i];
            }
        }
        if (isTanimoto(metric)) {
            // a + b - c is the union. Example: a=10, b=8, c=6 gives 1 - 6/12 = 0.5. Two empty
            // descriptors give 0, not a division by zero.
            return (a + b - c) == 0 ? 0f : (float) (1 - c / (a + b - c));
        }
        // For bits a + b - 2c counts the differing bits: 10 + 8 - 12 = 6, so sqrt 6 ≈ 2.45.
        // Math.max keeps float rounding from going below 0.
        return (float) Math.sqrt(Math.max(0, a + b - 2 * c));
    }

    /**
     * A cheap value never above {@link #getDissimilarity}: for fingerprints it uses the bit counts
     * alone, for numbers it is the dissimilarity itself.
     */
    public float getLowerBound(MolecularDescriptor other, int metric) {
        if (!bits) {
            return getDissimilarity(other, metric);
        }
        int a = 0, b = 0;
        for (int i = 0; i < fp.length; i++) {
            a += Integer.bitCount(fp[i]);
            b += Integer.bitCount(other.fp[i]);
        }
        // Common bits are at most min(a,b) and the union at least max(a,b), so 1 - min/max ≤
        // Tanimoto. Example: 1 - 8/10 = 0.2 ≤ 0.5. a == b also covers two empty prints.
        if (isTanimoto(metric)) {
            return a == b ? 0f : 1f - (float) Math.min(a, b) / Math.max(a, b);
        }
        // At least |a - b| bits differ: sqrt 2 ≈ 1.41 ≤ 2.45.
        return (float) Math.sqrt(Math.abs(a - b));
    }

    private boolean isTanimoto(int metric) {
        // A metric index beyond its kind's list throws ArrayIndexOutOfBoundsException.
        return (bits ? BIT_METRICS : NUMBER_METRICS)[metric].equals("Tanimoto");
    }
}
