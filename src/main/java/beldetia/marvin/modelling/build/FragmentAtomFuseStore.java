package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.util.IntegerBuffer;

/** Descriptors of the atoms of built fragments. */
public class FragmentAtomFuseStore {
    public static class FinalDescriptorArray {
        /** A point is off a line or a plane when it is at least this far from it. */
        static final double MIN_HEIGHT = 0.5;

        /**
         * Looks for four points spanning a large tetrahedron: the first point, the one farthest
         * from it, the one farthest from their line, the one farthest from their plane. Their
         * indices go to n1..n4. False if the points lie on a plane (or there are fewer than 4).
         */
        public static boolean findBigTetrahedron(double[][] c, IntegerBuffer n1, IntegerBuffer n2,
                IntegerBuffer n3, IntegerBuffer n4) {
            // Fewer than four points span no tetrahedron.
            if (c.length < 4) return false;
            n1.i = 0;
            n2.i = farthest(c, c[0], null, null);
            double[] u = unit(sub(c[n2.i], c[0]));
            // Null when every point coincides with the first.
            if (u == null) return false;
            n3.i = farthest(c, c[0], u, null);
            double[] w = sub(c[n3.i], c[0]);
            // v is the part of w perpendicular to u, so u and v are an orthonormal basis of the
            // plane.
            double[] v = unit(sub(w, mul(u, dot(w, u))));
            // A third point nearer than MIN_HEIGHT to the line means the points lie nearly on a
            // line.
            if (v == null || dist(c[n3.i], c[0], u, null) < MIN_HEIGHT) return false;
            n4.i = farthest(c, c[0], u, v);
            return dist(c[n4.i], c[0], u, v) >= MIN_HEIGHT;
        }

        /** The index of the point farthest from o, from the line o+u or from the plane o+u+v. */
        private static int farthest(double[][] c, double[] o, double[] u, double[] v) {
            int best = 0;
            // Starting at -1 takes the first point even at distance 0; on ties the lower index
            // stays.
            double d = -1;
            for (int i = 0; i < c.length; i++) {
                double di = dist(c[i], o, u, v);
                if (di > d) {
                    d = di;
                    best = i;
                }
            }
            return best;
        }

        private static double dist(double[] p, double[] o, double[] u, double[] v) {
            double[] r = sub(p, o);
            // Removes the components along u and v; this gives the distance only while u and v are
            // orthonormal.
            if (u != null) r = sub(r, mul(u, dot(r, u)));
            if (v != null) r = sub(r, mul(v, dot(r, v)));
            return Math.sqrt(dot(r, r));
        }

        private static double[] sub(double[] a, double[] b) {
            return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
        }

        private static double[] mul(double[] a, double s) {
            return new double[] {a[0] * s, a[1] * s, a[2] * s};
        }

        private static double dot(double[] a, double[] b) {
            return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        }

        private static double[] unit(double[] a) {
            double l = Math.sqrt(dot(a, a));
            // Near-zero lengths give null instead of dividing by them.
            return l < 1e-9 ? null : mul(a, 1 / l);
        }
    }
}
