package beldetia.descriptors;

/**
 * The descriptors of one compound under an id. Its dissimilarity to another set is the weighted
 * Euclidean combination sqrt(sum of weight * d * d) of the descriptors' dissimilarities d, each
 * with its own metric.
 */
public class MDSet {
    /** The distance of the latest comparison, kept here by the caller. */
    public float dissim;

    private int id;
    private MolecularDescriptor[] descriptors = new MolecularDescriptor[0];
    private MDSetParameters parameters;

    public MDSet() {
    }

    /** A copy with its own descriptors, sharing the parameters. */
    public MDSet(MDSet other) {
        // The descriptors are cloned, so refilling the source does not change the copy. The
        // parameters are shared, so changed weights affect both.
        id = other.id;
        parameters = other.parameters;
        descriptors = new MolecularDescriptor[other.descriptors.length];
        for (int i = 0; i < descriptors.length; i++) {
            descriptors[i] = (MolecularDescriptor) other.descriptors[i].clone();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDescriptors(MolecularDescriptor[] descriptors) {
        this.descriptors = descriptors;
    }

    public MolecularDescriptor[] getDescriptors() {
        return descriptors;
    }

    public void setParameters(MDSetParameters parameters) {
        this.parameters = parameters;
    }

    public float getDissimilarity(MDSet other) {
        return combine(other, false);
    }

    /** Never above {@link #getDissimilarity}, and cheaper for fingerprints. */
    public float getLowerBound(MDSet other) {
        return combine(other, true);
    }

    /**
     * Descriptor i is compared with the other set's descriptor i by this set's weights and
     * metrics. Both sets need the same descriptor order. Example: weights 1 and 4 with d 0.3 and
     * 0.1 give sqrt(0.09 + 0.04) = 0.36.
     */
    private float combine(MDSet other, boolean bound) {
        double sum = 0;
        for (int i = 0; i < descriptors.length; i++) {
            int metric = parameters.metricIndexes[i];
            float d = bound ? descriptors[i].getLowerBound(other.descriptors[i], metric)
                    : descriptors[i].getDissimilarity(other.descriptors[i], metric);
            // With non-negative weights, a smaller d per term keeps the sum no larger, so the
            // lower bound holds for the set.
            sum += parameters.weights[i] * d * d;
        }
        return (float) Math.sqrt(sum);
    }
}
