package beldetia.descriptors;

/**
 * The weight and the metric index of each descriptor of an {@link MDSet}.
 */
public class MDSetParameters {
    final float[] weights;
    final int[] metricIndexes;

    public MDSetParameters(float[] weights, int[] metricIndexes) {
        // The arrays are kept as given, indexed by descriptor position in the set.
        this.weights = weights;
        this.metricIndexes = metricIndexes;
    }
}
