package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;

import java.util.BitSet;

/**
 * Minimization of a function of many variables: the Polak-Ribiere conjugate gradient method
 * (frprmin) with a bracketing and Brent line search. A subclass gives the function in f and its
 * gradient in df; otherwise they come from a FunctionOptimization.
 */
public class Optimization {
    /** GradOpt method bit: conjugate gradient directions (steepest descent without it). */
    static final int METHOD_CG = 32;
    /** GradOpt method bit: analytic gradient (numeric without it). */
    static final int METHOD_ANALYTIC = 16;
    /**
     * GOLD is the golden ratio, the expansion factor of the bracket. CGOLD is the golden section
     * fraction. TINY keeps Brent's tolerance above zero at x = 0. EPS keeps the relative stop test
     * meaningful when both values are near zero.
     */
    private static final double GOLD = 1.618034, CGOLD = 0.3819660, TINY = 1.0e-20, EPS = 1.0e-10;

    protected debugPrintout debug = null;
    /** The iteration limit of frprmin. */
    int ITMAX_frprmin = 1000;
    /** Gradient from df (true) or from central differences of f (false). */
    boolean Use_Derivatives = true;
    /** frprmin stops when the root mean square of the gradient falls below this. */
    double gradLimit = 0.0;
    private FunctionOptimization fo = null;
    /**
     * The variable array of the FunctionOptimization. f and df write each trial point into it
     * before evaluating.
     */
    private double[] vars = null;

    public Optimization() {
    }

    public Optimization(FunctionOptimization fo) {
        this.fo = fo;
    }

    /** The function value at x. */
    double f(double[] x) {
        load(x);
        BitSet b = new BitSet(4);
        b.set(0);
        b.set(3);
        return fo.GetFunction(b);
    }

    /** The gradient at x. */
    double[] df(double[] x) {
        load(x);
        BitSet b = new BitSet(4);
        b.set(1);
        b.set(3);
        fo.GetFunction(b);
        // A copy, so that later evaluations writing the scratch array cannot change a gradient
        // frprmin still holds.
        return fo.getGradientsScratch().clone();
    }

    private void load(double[] x) {
        // Copying is skipped when x is vars itself. x must not be longer than vars.
        if (vars != x) System.arraycopy(x, 0, vars, 0, x.length);
    }

    private double[] gradient(double[] x) {
        if (Use_Derivatives) return df(x);
        double[] g = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            // The step is relative for large coordinates and at least 1e-6. For example, x = 250
            // gives h = 2.5e-4.
            double h = 1e-6 * Math.max(1.0, Math.abs(x[i])), xi = x[i];
            x[i] = xi + h;
            double fp = f(x);
            x[i] = xi - h;
            double fm = f(x);
            // Restored before the next coordinate, so every partial derivative is taken around the
            // same point.
            x[i] = xi;
            g[i] = (fp - fm) / (2 * h);
        }
        return g;
    }

    /**
     * Minimizes the function of the FunctionOptimization from its current variables and leaves
     * the model at the minimum found. method: bits METHOD_CG and METHOD_ANALYTIC; limit: the RMS
     * gradient to stop at, of the unscaled energy of an Opt3D.MMOptimization (kcal/mol per
     * Angstrom). Returns the function value at the minimum.
     */
    public double GradOpt(int method, double limit) {
        vars = fo.getVariablesScratch();
        fo.getGradientsScratch();
        Use_Derivatives = (method & METHOD_ANALYTIC) != 0;
        // limit is in unscaled units, but an MMOptimization evaluates the scaled function. For
        // example, limit 0.1 with scale 2 gives 0.2.
        gradLimit = fo instanceof Opt3D.MMOptimization ? limit * ((Opt3D.MMOptimization) fo).scale : limit;
        int[] iter = new int[1];
        // The search must work on a copy: each trial point is loaded into vars, which would
        // overwrite p if p were vars.
        double[] x = vars.clone(); // f and df load their argument into vars
        double r;
        if ((method & METHOD_CG) != 0) {
            r = frprmin(x, 1e-10, iter, 0L);
        } else {
            int itmax = ITMAX_frprmin;
            ITMAX_frprmin = 1; // steepest descent: restart every step
            r = 0;
            // A call that stops for convergence, deadline or cancel does not count its step, so
            // iter[0] falls behind i and the loop ends. There are at most 1000 restarts.
            for (int i = 0; i < 1000 && iter[0] == i; i++) r = frprmin(x, 1e-10, iter, 0L);
            ITMAX_frprmin = itmax;
        }
        // The last evaluation may have been at a trial or perturbed point. This reloads x into the
        // model before its coordinates are updated.
        f(x);
        fo.UpdateCoords();
        return r;
    }

    /**
     * The Polak-Ribiere conjugate gradient minimization of f from p (changed in place to the
     * minimum). Stops when a line search lowers f by less than ftol relatively, when the RMS
     * gradient is below gradLimit, after ITMAX_frprmin iterations, after itime ms (0: no
     * limit) or when the clean is cancelled. iter[0] is increased by the iterations done that
     * did not end the minimization.
     * Returns the function value at p.
     */
    double frprmin(double[] p, double ftol, int[] iter, long itime) {
        int n = p.length;
        // itime 0 or below means no deadline.
        long deadline = itime > 0 ? System.currentTimeMillis() + itime : Long.MAX_VALUE;
        double fp = f(p);
        double[] xi = gradient(p);
        double[] g = new double[n], h = new double[n];
        // The first direction is steepest descent. g holds the negative gradient and h the search
        // direction.
        for (int j = 0; j < n; j++) {
            g[j] = -xi[j];
            xi[j] = h[j] = g[j];
        }
        for (int its = 0; its < ITMAX_frprmin; its++) {
            double fret = linmin(p, xi);
            // Relative change test. For example, fp = -100.000001 and fret = -100.0 with ftol
            // 1e-10 give 2e-6 > 2e-8, so the search goes on.
            if (2.0 * Math.abs(fret - fp) <= ftol * (Math.abs(fret) + Math.abs(fp) + EPS)) return fret;
            fp = fret;
            xi = gradient(p);
            double gg = 0, dgg = 0, g2 = 0;
            for (int j = 0; j < n; j++) {
                gg += g[j] * g[j];
                // Since g is the old negative gradient, this sums (new - old gradient) times the
                // new gradient: the Polak-Ribiere numerator.
                dgg += (xi[j] + g[j]) * xi[j];
                g2 += xi[j] * xi[j];
            }
            // gg == 0 also prevents the division below. Math.max keeps the RMS defined for n = 0.
            if (gg == 0.0 || Math.sqrt(g2 / Math.max(1, n)) < gradLimit) return fp;
            if (System.currentTimeMillis() > deadline || CleanArgs.isCancelled()) return fp;
            // Only iterations that continue are counted; the steepest descent loop in GradOpt
            // relies on this.
            iter[0]++;
            // A negative factor is clamped to 0, which restarts along steepest descent.
            double gam = Math.max(0.0, dgg / gg);
            for (int j = 0; j < n; j++) {
                g[j] = -xi[j];
                xi[j] = h[j] = g[j] + gam * h[j];
            }
        }
        return fp;
    }

    /** Moves p to the minimum of f along xi; xi becomes the step taken. Returns f there. */
    private double linmin(double[] p, double[] xi) {
        int n = p.length;
        double[] xt = new double[n];
        double[] br = bracket(p, xi, xt);
        double xmin = brent(br, p, xi, xt);
        for (int j = 0; j < n; j++) {
            // xi becomes the actual step; frprmin replaces it with the new gradient afterwards.
            xi[j] *= xmin;
            p[j] += xi[j];
        }
        // Evaluating at p leaves vars at the new point.
        return line(p, xi, 0.0, xt);
    }

    private double line(double[] p, double[] xi, double t, double[] xt) {
        for (int j = 0; j < p.length; j++) xt[j] = p[j] + t * xi[j];
        return f(xt);
    }

    /** Finds a < b < c with f(b) below f(a) and f(c) along the line. Returns {a, b, c, f(b)}. */
    private double[] bracket(double[] p, double[] xi, double[] xt) {
        double len = 0;
        for (int j = 0; j < xi.length; j++) len = Math.max(len, Math.abs(xi[j]));
        // The first trial moves no coordinate by more than 0.1. For example, max |xi| = 5 gives bx
        // = 0.02. A zero direction uses 1.0.
        double ax = 0.0, bx = len > 0 ? Math.min(1.0, 0.1 / len) : 1.0;
        double fa = line(p, xi, ax, xt), fb = line(p, xi, bx, xt);
        // Uphill at once: the step shrinks by CGOLD up to 60 times. If f never falls to f(a), the
        // degenerate bracket {a, a, b} makes Brent start at 0.
        if (fb > fa) {
            // shrink toward a until f falls below f(a)
            for (int k = 0; k < 60 && fb > fa; k++) {
                double cx = bx;
                bx *= CGOLD;
                fb = line(p, xi, bx, xt);
                if (fb <= fa) return new double[] {ax, bx, cx, fb};
            }
            return new double[] {ax, ax, bx, fa};
        }
        // Downhill: the step expands by the golden ratio while f keeps falling, at most 60 times.
        // For example, 0 and 0.02 give c = 0.0524.
        double cx = bx + GOLD * (bx - ax), fc = line(p, xi, cx, xt);
        for (int k = 0; k < 60 && fb > fc; k++) {
            ax = bx;
            bx = cx;
            fb = fc;
            cx = bx + GOLD * (bx - ax);
            fc = line(p, xi, cx, xt);
        }
        return new double[] {ax, bx, cx, fb};
    }

    /** Brent's minimization on the bracket {a, b, c, f(b)}; returns the abscissa of the minimum. */
    private double brent(double[] br, double[] p, double[] xi, double[] xt) {
        double a = Math.min(br[0], br[2]), b = Math.max(br[0], br[2]);
        double x = br[1], w = x, v = x, fx = br[3], fw = fx, fv = fx, d = 0, e = 0;
        for (int it = 0; it < 100; it++) {
            // The tolerance is 1e-4 relative to |x|, plus TINY so it is never zero.
            double xm = 0.5 * (a + b), tol1 = 1e-4 * Math.abs(x) + TINY, tol2 = 2 * tol1;
            if (Math.abs(x - xm) <= tol2 - 0.5 * (b - a)) break;
            boolean golden = true;
            if (Math.abs(e) > tol1) {
                double r = (x - w) * (fx - fv), q = (x - v) * (fx - fw), pp = (x - v) * q - (x - w) * r;
                q = 2 * (q - r);
                if (q > 0) pp = -pp;
                q = Math.abs(q);
                double etemp = e;
                e = d;
                // A parabolic step is taken only if it is shorter than half the step before last
                // and falls inside (a, b). Otherwise a golden section step is taken.
                if (!(Math.abs(pp) >= Math.abs(0.5 * q * etemp) || pp <= q * (a - x) || pp >= q * (b - x))) {
                    d = pp / q;
                    double u = x + d;
                    // This avoids evaluating within tol2 of an end of the interval.
                    if (u - a < tol2 || b - u < tol2) d = xm >= x ? tol1 : -tol1;
                    golden = false;
                }
            }
            if (golden) {
                e = x >= xm ? a - x : b - x;
                d = CGOLD * e;
            }
            // Every step is at least tol1, so f is never evaluated at x again.
            double u = Math.abs(d) >= tol1 ? x + d : x + (d >= 0 ? tol1 : -tol1);
            double fu = line(p, xi, u, xt);
            // x stays the best point so far, w the second best and v the previous w.
            if (fu <= fx) {
                if (u >= x) a = x; else b = x;
                v = w; fv = fw;
                w = x; fw = fx;
                x = u; fx = fu;
            } else {
                if (u < x) a = u; else b = u;
                if (fu <= fw || w == x) {
                    v = w; fv = fw;
                    w = u; fw = fu;
                } else if (fu <= fv || v == x || v == w) {
                    v = u; fv = fu;
                }
            }
        }
        // The lowest point found, after at most 100 evaluations.
        return x;
    }
}
