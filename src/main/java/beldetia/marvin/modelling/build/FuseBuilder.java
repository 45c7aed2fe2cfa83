package beldetia.marvin.modelling.build;

/*
 * A plain 3D builder: the fragment is laid out in 2D (Clean2D, which keeps the parities and the
 * double bond configurations), lifted into 3D along its wedges with a small random puckering (with
 * explicit hydrogens, the heavy atoms alternately up and down; marked centres set as in the input)
 * and minimized with the Dreiding force field of Opt3D, first keeping those centres. Attempts whose
 * stereo differs from the input are mirrored or retried. It stands in for a fragment-fusing builder.
 */

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.CleanCheck;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modules.FunctionOptimization;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Each attempt works in mol.coord, so the fragment's coordinates are those of the last attempt,
 * possibly mirrored.
 */
public class FuseBuilder {
    public static final int OK = 1;
    public static final int FAILED = 2;
    public static final int CANCELLED = 3;
    /** the method bits of Optimization.GradOpt: conjugate gradient, analytic gradient */
    private static final int CG_ANALYTIC = 48;
    /**
     * Parities are compared after this mask; this class treats only the masked values 16 and 32 as
     * centres to keep.
     */
    private static final int PARITY_MASK = 0x70;

    /** The parameters of one build attempt. */
    public static class CleanParams implements Cloneable {
        /** How many tries (multiplicity) chains, rings and ring closures get. */
        public int OPT_CP_FRAGMULTI_CHAIN = 1;
        public int OPT_CP_FRAGMULTI_RING = 1;
        public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 1;
        public int OPT_CP_FRAGMULTI_MAX = 1;
        /** Accept a structure whose stereo differs from the input. */
        public boolean ACCEPT_STEREO_NOK = false;

        /**
         * The fields are all primitives, so the shallow copy of Object.clone is a full copy.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.getMessage());
            }
        }

        public void printout(debugPrintout debug) {
            debug.println("multiplicity chain " + OPT_CP_FRAGMULTI_CHAIN + " ring " + OPT_CP_FRAGMULTI_RING
                    + " ring before close " + OPT_CP_FRAGMULTI_RINGBEFORECLOSE + " max " + OPT_CP_FRAGMULTI_MAX
                    + " accept faulty " + ACCEPT_STEREO_NOK);
        }
    }

    private final myMolecule mol;
    private final List coords = new ArrayList();
    private final List energies = new ArrayList();

    public FuseBuilder(myMolecule mol) {
        this.mol = mol;
    }

    /** The conformers built: [conformer][atom][x, y, z]. */
    public double[][][] getCoordinates() {
        // The arrays returned are the stored ones, not copies.
        return (double[][][]) coords.toArray(new double[coords.size()][][]);
    }

    /** The Dreiding energies (kcal/mol) of the conformers. */
    public double[] getEnergies() {
        double[] e = new double[energies.size()];
        for (int i = 0; i < e.length; i++) e[i] = ((Double) energies.get(i)).doubleValue();
        return e;
    }

    /**
     * Builds the coordinates: OK, FAILED (no attempt had the input's stereo and faulty
     * structures are not accepted) or CANCELLED. With conformers requested the good attempts
     * that differ from each other are kept, ordered by energy; otherwise only the lowest.
     */
    public int makeCoords2(CleanCheck.BuildParamLog paramlog, CleanParams ap, String finalsfile,
            ProgressMonitor pm, boolean conformers) {
        // Cleared so that only this call's conformers are returned.
        coords.clear();
        energies.clear();
        Molecule flat = layout2D();
        int n = mol.a;
        int[] parity = new int[n];
        // Parities are read from the 2D layout, i.e. the input's stereo as Clean2D read it.
        for (int i = 0; i < n; i++) parity[i] = flat.getParity(i) & PARITY_MASK;
        int[][] ct = doubleBonds(mol.graph);
        trans(flat, ct);
        Molecule probe = (Molecule) flat.clone();
        // As a 3D copy the probe gives parities from the z coordinates that parityOf and stereoOK
        // copy into it.
        probe.setDim(3);
        int[] bridge = bridges(flat);
        // Without conformers the multiplicity is clamped to 1..8, e.g. 0 gives 1 and 20 gives 8. A
        // bridge needs at least 4 attempts so that both bridge sides and the unraised start are
        // tried.
        int tries = conformers ? 8 : Math.max(1, Math.min(ap.OPT_CP_FRAGMULTI_MAX, 8));
        if (bridge != null) tries = Math.max(tries, 4);
        if (pm != null) pm.init(tries);
        // A fixed seed makes the results repeat from run to run for the same parameters.
        Random rnd = new Random(12345L + ap.OPT_CP_FRAGMULTI_MAX);
        double[][] faulty = null;
        double faultyE = 0;
        for (int t = 0; t < tries; t++) {
            // Checked once before each attempt.
            if (CleanArgs.isCancelled()) return CANCELLED;
            // With a bridge, attempts 0, 1, 2, 3 raise the bridge by 1, 0, -1, 0; without one, up
            // is always 0, which keeps bridge from being read while null.
            lift(flat, parity, rnd, 0.4, bridge, t % 2 == 1 || bridge == null ? 0 : t % 4 == 0 ? 1 : -1);
            // The start must match the input's centres before minimizing, since Restrained keeps
            // the signs it starts with.
            follow(probe, parity, flat.getCtab());
            double e = minimize(parity, flat.getCtab());
            boolean good = stereoOK(probe, parity, ct);
            if (!good) {
                // Mirroring inverts every centre at once, so it rescues an attempt whose centres
                // all came out inverted.
                for (int i = 0; i < n; i++) mol.coord[i][2] = -mol.coord[i][2]; // the mirror image
                good = stereoOK(probe, parity, ct);
                // Undone, so a faulty candidate keeps its minimized orientation.
                if (!good) for (int i = 0; i < n; i++) mol.coord[i][2] = -mol.coord[i][2];
            }
            if (paramlog != null) paramlog.add(t, e, good);
            if (good) {
                keep(copy(mol.coord), e, conformers);
            } else if (faulty == null || e < faultyE) {
                faulty = copy(mol.coord);
                faultyE = e;
            }
            if (pm != null) pm.set(t + 1);
        }
        // The fallback is used only when no attempt was good and faulty structures are accepted,
        // and then alone.
        if (coords.isEmpty() && ap.ACCEPT_STEREO_NOK && faulty != null) keep(faulty, faultyE, false);
        return coords.isEmpty() ? FAILED : OK;
    }

    /**
     * With all, near duplicates of a kept conformer are dropped. Insertion goes after equal
     * energies, e.g. stored [1, 3] and e = 3 give position 2.
     */
    private void keep(double[][] c, double e, boolean all) {
        for (int k = 0; all && k < coords.size(); k++) {
            if (FragClean.rmsd((double[][]) coords.get(k), c) < CleanArgs.OPT_FINALSTEP_MINRMSD) return;
        }
        int at = 0;
        while (at < energies.size() && ((Double) energies.get(at)).doubleValue() <= e) at++;
        if (!all) {
            // Without all, only a strictly lower energy replaces the stored one: stored 5 and e =
            // 5 give at = 1 and are rejected.
            if (!energies.isEmpty() && at > 0) return;
            coords.clear();
            energies.clear();
            at = 0;
        }
        coords.add(at, c);
        energies.add(at, Double.valueOf(e));
    }

    private static double[][] copy(double[][] c) {
        double[][] r = new double[c.length][];
        // A deep copy, since the next attempt overwrites the rows of mol.coord.
        for (int i = 0; i < c.length; i++) r[i] = c[i].clone();
        return r;
    }

    /** A copy of the fragment with 2D coordinates; the stereo of the input is read by Clean2D. */
    private Molecule layout2D() {
        MoleculeGraph g = mol.graph;
        Molecule c = new Molecule();
        g.clonecopy(c);
        boolean any = false, z = false;
        for (int i = 0; i < c.getAtomCount(); i++) {
            MolAtom a = c.getAtom(i);
            // All-zero coordinates count as no layout (dimension 0); any nonzero z means 3D.
            any |= a.getX() != 0 || a.getY() != 0 || a.getZ() != 0;
            z |= a.getZ() != 0;
        }
        c.setDim(!any ? 0 : z ? 3 : 2);
        c.clean(2, null);
        return c;
    }

    /** {bond, ligand1, ligand4, 32 or 64} of the double bonds with a set configuration in the input. */
    private static int[][] doubleBonds(MoleculeGraph m) {
        List r = new ArrayList();
        int[][] c = m.getCtab();
        int[] ring = m.getSmallestRingSizeForIdx();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int i2 = m.indexOf(b.getAtom1()), i3 = m.indexOf(b.getAtom2());
            // Both ends need a further ligand for a configuration.
            if (b.getType() != MolBond.DOUBLE || c[i2].length < 2 || c[i3].length < 2) continue;
            // Bonds with both atoms in rings smaller than 8 are skipped; ring size 0 means the
            // atom is in no ring.
            if (ring[i2] > 0 && ring[i2] < 8 && ring[i3] > 0 && ring[i3] < 8) continue;
            // Each ligand is the first neighbour other than the bond partner.
            int l1 = c[i2][0] == i3 ? c[i2][1] : c[i2][0], l4 = c[i3][0] == i2 ? c[i3][1] : c[i3][0];
            // Only the masked values 32 and 64 are stored and checked.
            int s = m.getStereo2(b, m.getAtom(l1), m.getAtom(l4)) & 0x60;
            if (s == 32 || s == 64) r.add(new int[] {i, l1, l4, s});
        }
        return (int[][]) r.toArray(new int[r.size()][]);
    }

    /**
     * Moves ligand4 of each double bond whose configuration the 2D layout does not have (Clean2D
     * draws ring double bonds cis) to the other side of the bond.
     */
    private static void trans(Molecule m, int[][] ct) {
        for (int k = 0; k < ct.length; k++) {
            MolBond b = m.getBond(ct[k][0]);
            MolAtom a = b.getAtom1(), l = m.getAtom(ct[k][2]);
            if ((m.getStereo2(b, m.getAtom(ct[k][1]), l) & 0x60) == ct[k][3]) continue;
            double dx = b.getAtom2().getX() - a.getX(), dy = b.getAtom2().getY() - a.getY();
            // Reflects l across the line of the bond through a. E.g. a = (0,0), bond along x, l =
            // (1,1): f = 2, and l moves to (1,-1).
            double f = 2 * ((l.getX() - a.getX()) * dx + (l.getY() - a.getY()) * dy) / (dx * dx + dy * dy);
            l.setXY(2 * a.getX() + f * dx - l.getX(), 2 * a.getY() + f * dy - l.getY());
        }
    }

    /**
     * 3D start coordinates: the 2D layout, wedged ligands moved up or down, the ligands of other
     * four-bonded atoms alternately up and down around them (as a tetrahedron seen along its
     * fourfold axis), some puckering. With explicit hydrogens (whose 2D layout draws chains
     * straight) the heavy atoms go alternately up and down along the bonds (chains zig-zag, rings
     * start as chairs), each hydrogen with its atom (against it at a stereo centre, so that the
     * wedges alone set the stereo), and the hydrogens of a four-bonded atom in the places of one
     * parity (the one holding more of them) further to its side. With up (+1 or -1) the bridge
     * atoms of a bridged ring system are raised about 1 Angstrom to that side, and they and the
     * bridgeheads are left out of the alternation and the zig-zag.
     */
    private void lift(Molecule flat, int[] parity, Random rnd, double noise, int[] bridge, int up) {
        int n = mol.a;
        for (int i = 0; i < n; i++) {
            MolAtom a = flat.getAtom(i);
            mol.coord[i][0] = a.getX();
            mol.coord[i][1] = a.getY();
            // With noise 0.4 the puckering is uniform in [-0.2, 0.2]; bridge atoms are
            // additionally raised by up.
            mol.coord[i][2] = noise * (rnd.nextDouble() - 0.5) + (up != 0 && bridge[i] == 2 ? up : 0);
        }
        for (int i = 0; i < flat.getBondCount(); i++) {
            MolBond b = flat.getBond(i);
            int f = b.getFlags() & MolBond.STEREO1_MASK;
            if (f == MolBond.UP || f == MolBond.DOWN) {
                // A wedge moves its second atom 0.8 Angstrom up or down.
                mol.coord[flat.indexOf(b.getAtom2())][2] += f == MolBond.UP ? 0.8 : -0.8;
            }
        }
        int[][] ct = flat.getCtab();
        int[] side = new int[n], queue = new int[n];
        boolean anyH = false;
        // Breadth-first walk from atom 0, alternating sides along bonds; atoms not connected to
        // atom 0 keep side 0 and are not shifted.
        side[0] = 1;
        for (int h = 0, t = 1; h < t; h++) {
            int i = queue[h];
            anyH |= mol.anum[i] == 1;
            for (int k = 0; k < ct[i].length; k++) {
                int j = ct[i][k], c = mol.anum[i] == 1 ? j : i;
                if (side[j] != 0) continue;
                // c is the heavy atom of a bond to hydrogen. A hydrogen shares its atom's side,
                // except at a marked centre, where it goes opposite.
                boolean same = (mol.anum[i] == 1 || mol.anum[j] == 1) && parity[c] != 16 && parity[c] != 32;
                side[j] = same ? side[i] : -side[i];
                queue[t++] = j;
            }
        }
        for (int i = 0; anyH && i < n; i++) {
            // A hydrogen's atom is taken as its first neighbour.
            if (up == 0 || bridge[mol.anum[i] == 1 ? ct[i][0] : i] == 0) mol.coord[i][2] += 0.4 * side[i];
        }
        for (int i = 0; i < n; i++) {
            int an = mol.anum[i];
            // Three-bonded N, P or As without multiple bonds.
            if (ct[i].length == 3 && (an == 7 || an == 15 || an == 33) && !multiple(flat.getAtom(i))) {
                mol.coord[i][2] += 0.5; // a pyramid to start from
            }
            // Only four-bonded atoms that are not marked centres, and with a raised bridge not its
            // atoms.
            if (ct[i].length != 4 || parity[i] == 16 || parity[i] == 32 || up != 0 && bridge[i] != 0) continue;
            Integer[] lig = new Integer[4];
            final double[] ang = new double[4];
            for (int k = 0; k < 4; k++) {
                lig[k] = Integer.valueOf(k);
                ang[k] = Math.atan2(mol.coord[ct[i][k]][1] - mol.coord[i][1], mol.coord[ct[i][k]][0] - mol.coord[i][0]);
            }
            // Sorted by angle around the atom, so even and odd positions alternate up and down.
            java.util.Arrays.sort(lig, (x, y) -> Double.compare(ang[x.intValue()], ang[y.intValue()]));
            int hs = 0;
            // hs > 0 means more hydrogens at even positions; a tie counts as even.
            for (int k = 0; k < 4; k++) if (mol.anum[ct[i][lig[k].intValue()]] == 1) hs += k % 2 == 0 ? 1 : -1;
            for (int k = 0; k < 4; k++) {
                int j = ct[i][lig[k].intValue()];
                if (up != 0 && bridge[j] != 0) continue;
                // Hydrogens on the other parity stay where they are.
                if (!anyH || mol.anum[j] != 1) mol.coord[j][2] += k % 2 == 0 ? 0.6 : -0.6;
                else if ((k % 2 == 0) == (hs >= 0)) mol.coord[j][2] += 1.6 * side[i];
            }
        }
    }

    /**
     * The bridges as Clean2D finds them (two SSSR rings sharing three or more atoms, the inner
     * atoms of the shared path): 2 for the bridge atoms and their non-ring branches, 1 for the
     * bridgeheads, 0 for the others; null without a bridge.
     */
    private static int[] bridges(Molecule m) {
        int[][] sssr = m.getSSSR(), ct = m.getCtab();
        int[] ring = m.getSmallestRingSizeForIdx(), r = new int[ct.length], queue = new int[ct.length];
        int t = 0;
        for (int a = 0; a < sssr.length; a++) {
            for (int b = a + 1; b < sssr.length; b++) {
                boolean[] inA = new boolean[ct.length], shared = new boolean[ct.length];
                for (int i = 0; i < sssr[a].length; i++) inA[sssr[a][i]] = true;
                int k = 0;
                for (int j = 0; j < sssr[b].length; j++) {
                    if (inA[sssr[b][j]]) {
                        shared[sssr[b][j]] = true;
                        k++;
                    }
                }
                // Only ring pairs sharing at least three atoms have a bridge.
                for (int j = 0; k >= 3 && j < sssr[b].length; j++) {
                    int u = sssr[b][j];
                    boolean inner = shared[u];
                    // A shared atom is inner if all its neighbours in ring a are shared; a shared
                    // atom with an unshared neighbour in a is a bridgehead (1).
                    for (int l = 0; l < ct[u].length; l++) inner &= !inA[ct[u][l]] || shared[ct[u][l]];
                    // The check on r[u] keeps an atom from being queued twice, so queue cannot
                    // overflow.
                    if (inner && r[u] != 2) queue[t++] = u;
                    if (shared[u]) r[u] = inner ? 2 : Math.max(r[u], 1);
                }
            }
        }
        // Spreads 2 to the non-ring branches of the bridge atoms; the queue grows while it is
        // walked, and each atom is queued at most once.
        for (int h = 0; h < t; h++) {
            for (int l = 0; l < ct[queue[h]].length; l++) {
                int j = ct[queue[h]][l];
                if (ring[j] == 0 && r[j] == 0) {
                    r[j] = 2;
                    queue[t++] = j;
                }
            }
        }
        // No atom queued means no bridge.
        return t == 0 ? null : r;
    }

    private static boolean multiple(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) if (a.getBond(k).getType() != MolBond.SINGLE) return true;
        return false;
    }

    /**
     * Dreiding minimization of mol.coord, first with the marked centres kept as they start
     * (Restrained), then free; returns the energy in kcal/mol.
     */
    private double minimize(int[] parity, int[][] ct) {
        double limit = CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_FINALOPT];
        // The restrained pass comes first so that the flat start does not invert centres; the
        // energy returned is that of the free pass, without penalties.
        new Optimization(new Restrained(new Opt3D.MMOptimization(mol, null), parity, ct)).GradOpt(CG_ANALYTIC, limit);
        Opt3D.MMOptimization ff = new Opt3D.MMOptimization(mol, null);
        new Optimization(ff).GradOpt(CG_ANALYTIC, limit);
        return ff.MM.getEnergy();
    }

    /**
     * Makes the start follow the input at each marked centre: where it does not, the centre is
     * put 1 Angstrom off the plane of its three ligands (with four ligands, the one with the
     * fewest heavy neighbours off the plane of the other three, its hydrogens then turned to its
     * far side from the centre), on the side that has the input's parity.
     */
    private void follow(Molecule m, int[] parity, int[][] ct) {
        // Three passes, since moving one centre's ligand can change a centre already handled.
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < parity.length; i++) {
                if ((parity[i] != 16 && parity[i] != 32) || parityOf(m, i) == parity[i]) continue;
                // With four ligands p is the one with fewest heavy neighbours, the first on ties;
                // with three, the centre itself moves.
                int p = ct[i].length == 4 ? ct[i][0] : i, k = 0;
                for (int l = 1; p != i && l < 4; l++) if (heavy(ct, ct[i][l]) < heavy(ct, p)) p = ct[i][l];
                int[] q = new int[3];
                for (int l = 0; l < ct[i].length; l++) if (ct[i][l] != p) q[k++] = ct[i][l];
                double[] a = mol.coord[q[0]], x = mol.coord[p];
                double[] w = cross(diff(mol.coord[q[1]], a), diff(mol.coord[q[2]], a));
                double len = Math.sqrt(dot(w, w));
                // Tries signed distance +1 from the plane first, then -1, stopping once the parity
                // matches; a degenerate plane is left alone.
                for (int side = 1; len > 1e-6 && side >= -1 && parityOf(m, i) != parity[i]; side -= 2) {
                    // d is the target distance minus the current signed distance.
                    double d = side - dot(diff(x, a), w) / len;
                    for (int j = 0; j < 3; j++) x[j] += d * w[j] / len;
                }
                double[] u = diff(x, mol.coord[i]);
                for (int h = 0; p != i && h < mol.a; h++) { // the hydrogens of p turned away from i
                    double f = mol.anum[h] == 1 && ct[h][0] == p ? dot(diff(mol.coord[h], x), u) / dot(u, u) : 0;
                    // A hydrogen on i's side (f < 0) is reflected through the plane through x
                    // perpendicular to u.
                    for (int j = 0; f < 0 && j < 3; j++) mol.coord[h][j] -= 2 * f * u[j];
                }
            }
        }
    }

    /** The number of neighbours of atom i that are not hydrogens. */
    private int heavy(int[][] ct, int i) {
        int k = 0;
        for (int l = 0; l < ct[i].length; l++) if (mol.anum[ct[i][l]] != 1) k++;
        return k;
    }

    /** The parity of atom i in the coordinates. */
    private int parityOf(Molecule m, int i) {
        // Copies all coordinates for each query, so each call costs a pass over the atoms.
        for (int j = 0; j < mol.a; j++) m.getAtom(j).setXYZ(mol.coord[j][0], mol.coord[j][1], mol.coord[j][2]);
        return m.getParity(i) & PARITY_MASK;
    }

    private static double[] diff(double[] u, double[] v) {
        return new double[] {u[0] - v[0], u[1] - v[1], u[2] - v[2]};
    }

    private static double[] cross(double[] u, double[] v) {
        return new double[] {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
    }

    private static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    /**
     * The Dreiding energy with a penalty on each marked centre whose signed volume (of its first
     * three ligands seen from it, or from its fourth ligand) is not at least 1 (4 with four
     * ligands) cubic Angstrom of the sign it has at the start, so that the minimization keeps the
     * start's configurations.
     */
    private static class Restrained implements FunctionOptimization {
        private final Opt3D.MMOptimization ff;
        private final double[] x;
        private final List centres = new ArrayList();

        Restrained(Opt3D.MMOptimization ff, int[] parity, int[][] ct) {
            this.ff = ff;
            x = ff.getVariablesScratch();
            for (int i = 0; i < parity.length; i++) {
                if (parity[i] != 16 && parity[i] != 32) continue;
                // {three ligands, apex, sign, minimum volume}; the apex is the fourth ligand or
                // the centre itself.
                int[] r = {ct[i][0], ct[i][1], ct[i][2], ct[i].length == 4 ? ct[i][3] : i, 1, ct[i].length == 4 ? 4 : 1};
                // The sign is taken from the start, and the penalty keeps it.
                if (volume(r, null, 0) < 0) r[4] = -1;
                centres.add(r);
            }
        }

        /** The volume of centre r in x; adds f times its gradient into g. */
        private double volume(int[] r, double[] g, double f) {
            double[][] d = new double[3][];
            for (int l = 0; l < 3; l++) d[l] = diff(new double[] {x[3 * r[l]], x[3 * r[l] + 1], x[3 * r[l] + 2]},
                    new double[] {x[3 * r[3]], x[3 * r[3] + 1], x[3 * r[3] + 2]});
            // c[l] is the gradient of d0·(d1×d2) with respect to d[l]; the apex gets the negative
            // sum.
            double[][] c = {cross(d[1], d[2]), cross(d[2], d[0]), cross(d[0], d[1])};
            for (int l = 0; g != null && l < 3; l++) {
                for (int j = 0; j < 3; j++) {
                    g[3 * r[l] + j] += f * c[l][j];
                    g[3 * r[3] + j] -= f * c[l][j];
                }
            }
            // The triple product; unit vectors along the three axes give 1.
            return dot(d[0], c[0]);
        }

        public double GetFunction(java.util.BitSet flags) {
            double e = ff.GetFunction(flags);
            for (int k = 0; k < centres.size(); k++) {
                int[] r = (int[]) centres.get(k);
                // v is negative when the signed volume falls below its minimum; the penalty is v²,
                // its gradient 2v times the sign times the volume gradient.
                double v = r[4] * volume(r, null, 0) - r[5];
                if (v >= 0) continue;
                // Bit 0 of flags adds the value, bit 1 the gradient.
                if (flags.get(0)) e += v * v;
                // Added into the scratch after ff.GetFunction has filled it.
                if (flags.get(1)) volume(r, ff.getGradientsScratch(), 2 * v * r[4]);
            }
            return e;
        }

        public double[] getVariablesScratch() {
            return ff.getVariablesScratch();
        }

        public double[] getGradientsScratch() {
            return ff.getGradientsScratch();
        }

        public void UpdateCoords() {
            ff.UpdateCoords();
        }
    }

    /** True if the coordinates have the given parities and double bond configurations. */
    private boolean stereoOK(Molecule m, int[] parity, int[][] ct) {
        for (int i = 0; i < mol.a; i++) m.getAtom(i).setXYZ(mol.coord[i][0], mol.coord[i][1], mol.coord[i][2]);
        for (int i = 0; i < parity.length; i++) {
            // Only the marked centres are compared.
            if ((parity[i] == 16 || parity[i] == 32) && (m.getParity(i) & PARITY_MASK) != parity[i]) return false;
        }
        for (int k = 0; k < ct.length; k++) {
            MolBond b = m.getBond(ct[k][0]);
            if ((m.getStereo2(b, m.getAtom(ct[k][1]), m.getAtom(ct[k][2])) & 0x60) != ct[k][3]) return false;
        }
        return true;
    }
}
