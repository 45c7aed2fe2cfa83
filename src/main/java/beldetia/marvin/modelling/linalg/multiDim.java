package beldetia.marvin.modelling.linalg;

/** Coordinates of n points in dim dimensions, with a weight (metric) for each dimension. */
public class multiDim {
    private final double[][] v;
    private final double[] m;

    public multiDim(int n, int dim) {
        // All points start at the origin.
        v = new double[n][dim];
        m = new double[dim];
        // Every weight is 1 and nothing here changes it, so getM returns 1.0.
        java.util.Arrays.fill(m, 1.0);
    }

    public double getV(int i, int j) {
        return v[i][j];
    }

    public void putV(int i, int j, double d) {
        v[i][j] = d;
    }

    public double getM(int j) {
        return m[j];
    }
}
