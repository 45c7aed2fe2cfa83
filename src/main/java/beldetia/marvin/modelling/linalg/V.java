package beldetia.marvin.modelling.linalg;

/** Vector algebra on double arrays, with a diagonal metric where named. */
public class V {
    /** a - b as a new vector. */
    public static double[] minus(double[] a, double[] b) {
        // The length comes from a, so b must be at least as long.
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i] - b[i];
        return r;
    }

    /** a -= b. */
    public static void minusWriteBackToa(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++) a[i] -= b[i];
    }

    /** s * v as a new vector. */
    public static double[] dot(double s, double[] v) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++) r[i] = s * v[i];
        return r;
    }

    /** The scalar product of a and b under the diagonal metric m. */
    public static double dotUsingMetric(double[] a, double[] b, double[] m) {
        double s = 0;
        // Each product is weighted by m: a = (1, 2), b = (3, 4), m = (1, 0.5) gives 3 + 4 = 7.
        for (int i = 0; i < a.length; i++) s += a[i] * b[i] * m[i];
        return s;
    }

    /** The square length of a under the diagonal metric m. */
    public static double dotUsingMetric(double[] a, double[] m) {
        return dotUsingMetric(a, a, m);
    }

    /** Divides a by len in place. */
    public static void normalize(double[] a, double len) {
        // A len of 0 gives infinities or NaN.
        for (int i = 0; i < a.length; i++) a[i] /= len;
    }
}
