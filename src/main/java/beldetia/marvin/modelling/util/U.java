package beldetia.marvin.modelling.util;

/** Small numeric helpers. */
public class U {
    /** True for a finite number (not NaN, not infinite). */
    public static boolean isDoubleOK(double d) {
        // Gives the same result as Double.isFinite.
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }
}
