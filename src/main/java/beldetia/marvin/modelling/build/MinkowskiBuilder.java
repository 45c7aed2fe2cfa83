/*
 * Gives each connected fragment of orig 3D coordinates and writes them back into orig. For each
 * fragment, DistanceMatrixCalculator fills pair tables, Opt3D minimises random four-dimensional
 * start coordinates against them, and a force field gradient optimisation refines the result. The
 * coordinates are mirrored if most stereo centres came out inverted. Each fragment's result and
 * energy are stored in one shared ConformersDescriptor. Only after every fragment is stored are
 * the fragments placed side by side and written into the molecule.
 */
package beldetia.marvin.modelling.build;

/*
 * A plain version of the old (Minkowski) 3D cleaner: distance geometry. The desired distances of
 * each fragment come from DistanceMatrixCalculator, Opt3D embeds them in 4 dimensions and presses
 * the fourth one out, then the Dreiding force field finishes the geometry.
 */

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modules.DistanceMatrixCalculator;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Random;

public class MinkowskiBuilder {
    private static final int DIM = 4;
    private final debugPrintout debug;
    private final int method;
    private final Molecule orig;

    public MinkowskiBuilder(debugPrintout debug, SelectionMolecule frag, int method, Molecule orig,
            MoleculeGraph graph, boolean noDevel) {
        this.debug = debug;
        this.method = method;
        this.orig = orig;
    }

    public void startClean(ProgressMonitor pm) {
        ConformersDescriptor cd = new ConformersDescriptor(orig);
        SelectionMolecule[] frags = cd.getFrags();
        if (pm != null) pm.init(frags.length);
        // The fixed seed makes the start coordinates repeat from run to run. One generator serves
        // all fragments, so a fragment's start also depends on the fragments before it.
        Random rnd = new Random(4711L);
        for (int f = 0; f < frags.length; f++) {
            SelectionMolecule m = frags[f];
            int n = m.getAtomCount();
            double[][] c = new double[n][3];
            // A fragment of one atom skips distance geometry and keeps c as all zeros.
            if (n > 1) {
                // Both tables are triangular, with one entry for each pair i<j: for n=4 the rows
                // hold 3, 2, 1 and 0 entries.
                double[][][] M = new double[2][n][];
                for (int i = 0; i < n; i++) {
                    M[0][i] = new double[n - i - 1];
                    M[1][i] = new double[n - i - 1];
                }
                BitSet[] near = new BitSet[n];
                DistanceMatrixCalculator.distanceMatrix(M,
                        DistanceMatrixCalculator.getInitialCisPairs(m, debug), near, m, debug);
                // The cube of the side grows with the atom count: n=8 gives side 3.0, so each
                // start value lies in [-1.5, 1.5).
                double side = 1.5 * Math.cbrt(n);
                // Flat layout, with DIM consecutive values for each atom.
                double[] x = new double[n * DIM];
                for (int i = 0; i < x.length; i++) x[i] = side * (rnd.nextDouble() - 0.5);
                Opt3D o = new Opt3D(m, M[0], M[1], near, new int[n], DIM, new double[] {1, 1, 1, 1}, 3, debug);
                c = o.findMin(x, 1e-10, 0L);
            }
            myMolecule mm = new myMolecule(m, null);
            // The input parities are read from m before optimisation, so they can be compared with
            // the parities of the new coordinates.
            int[] parity = new int[n];
            for (int i = 0; i < n; i++) parity[i] = m.getParity(i);
            mm.coord = c;
            Opt3D.MMOptimization ff = new Opt3D.MMOptimization(mm, null);
            new Optimization(ff).GradOpt(method, CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_FINALOPT]);
            // Negating z reflects the whole fragment, which turns the handedness of every stereo
            // centre at once.
            if (wrongHanded(m, mm.coord, parity)) {
                for (int i = 0; i < n; i++) mm.coord[i][2] = -mm.coord[i][2];
            }
            cd.storeResults(f, mm.coord, ff.MM.getEnergy());
            if (pm != null) pm.set(f + 1);
        }
        cd.placeFragments();
        cd.writeCoordsBack(null, true, false);
    }

    /** True if most stereo centres of the coordinates are the mirror images of the given parities. */
    private static boolean wrongHanded(SelectionMolecule m, double[][] c, int[] parity) {
        Molecule probe = new Molecule();
        m.clonecopy(probe);
        probe.setDim(3);
        for (int i = 0; i < c.length; i++) probe.getAtom(i).setXYZ(c[i][0], c[i][1], c[i][2]);
        int wrong = 0, right = 0;
        for (int i = 0; i < c.length; i++) {
            // Atoms with any parity other than these two values are skipped.
            if (parity[i] != 16 && parity[i] != 32) continue;
            if (probe.getParity(i) == parity[i]) right++; else wrong++;
        }
        // A tie, including a fragment with no counted centre, returns false and leaves the
        // coordinates unmirrored.
        return wrong > right;
    }
}
