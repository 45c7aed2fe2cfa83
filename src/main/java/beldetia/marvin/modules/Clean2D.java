package beldetia.marvin.modules;

import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 2D coordinate calculation. Bonds get the standard length, rings are regular polygons, fused,
 * bridged and spiro rings share their atoms, chains are zig-zag, branches are spread around their
 * atom and fragments are laid side by side. The parities and the cis/trans double bonds of the
 * input are kept: they are written back as wedges and as bond geometry.
 * <p>
 * Options: O0 no optimization, O1 optimize if atoms overlap or bonds cross (default), O2 always
 * optimize, e mark the double bonds of unknown cis/trans configuration as "either".
 * Arguments of modfunc: {molecule, options, fixed atom indices or a progress monitor}.
 */
public class Clean2D extends MarvinModule {
    /**
     * Flag bits are used as given; storeParityInFlags and reSetToNoParity copy or clear exactly
     * these bits.
     */
    static final int PARITY_MASK = 0x70;
    private static final int CISTRANS = 0x60;
    /**
     * writeBack writes CISTRANS under this wider mask, so the mask's other bits are cleared at the
     * same time.
     */
    private static final int CTUMASK = 0xe0;
    private static final int STEREO1_MASK = 0x18;
    private static final double BL = MolBond.CCLENGTH;
    /** Atoms nearer than this are taken as overlapping. */
    private static final double CLOSE = 0.5 * BL;

    /** Lays out the whole graph even when fixed atoms are given. */
    boolean forceFullClean = false;
    /** Writes the parities back as wedges after the layout. */
    boolean setParities = true;
    private int optimize = 1;
    private boolean ctEither = false;

    /**
     * args[1], if present, must be a String or null. args[2] counts only as an int[]; anything
     * else, such as a progress monitor, is not used here. Always returns TRUE.
     */
    public Object modfunc(Object arg) {
        Object[] args = (Object[]) arg;
        MoleculeGraph m = (MoleculeGraph) args[0];
        setOptions(args.length > 1 ? (String) args[1] : null);
        int[] fixed = args.length > 2 && args[2] instanceof int[] ? (int[]) args[2] : null;
        // Each reactant, agent and product is cleaned whole; fixed atoms do not apply to
        // reactions.
        if (m instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) m;
            for (int i = 0; i < r.getReactantCount(); i++) clean(r.getReactant(i));
            for (int i = 0; i < r.getAgentCount(); i++) clean(r.getAgent(i));
            for (int i = 0; i < r.getProductCount(); i++) clean(r.getProduct(i));
            CleanUtil.arrangeReaction(r);
        } else if (fixed != null && fixed.length > 0 && !forceFullClean && m.getDim() == 2) {
            partialClean(m, fixed);
        } else {
            clean(m);
        }
        return Boolean.TRUE;
    }

    private void setOptions(String opts) {
        // Reset on every call so the options of an earlier call do not carry over.
        optimize = 1;
        ctEither = false;
        if (opts == null) return;
        for (int i = 0; i < opts.length(); i++) {
            char c = opts.charAt(i);
            // Only the digit right after O counts: "O12" sets 1 and skips the 2, and an O without
            // a digit is ignored. Any value of 2 or more always optimizes.
            if (c == 'O' && i + 1 < opts.length() && Character.isDigit(opts.charAt(i + 1))) {
                optimize = opts.charAt(++i) - '0';
            } else if (c == 'e') {
                ctEither = true;
            }
        }
    }

    /** Cleans the whole graph: new coordinates for every atom. */
    void clean(MoleculeGraph g) {
        // An empty graph is left as it is; no dimension is set.
        if (g.getAtomCount() == 0) return;
        // The input stereo is read before any coordinate changes, so the retry below restores the
        // same configurations.
        Stereo st = new Stereo(g, setParities);
        Layout lay = new Layout(g);
        lay.layout();
        finish(g, lay, st);
        if (lay.firm && lay.touches()) { // a re-placed system left an atom on a bond: drawn as first placed
            lay = new Layout(g);
            lay.plain = true;
            lay.layout();
            finish(g, lay, st);
        }
    }

    /**
     * Cleans only the atoms that are not fixed. Free parts bound to the fixed part at one point
     * grow from it; others are cleaned apart and fitted by PartialCleanHelper.
     */
    void partialClean(MoleculeGraph m, int[] fixed) {
        PartialCleanHelper h = new PartialCleanHelper();
        // With every atom fixed the helper is skipped; CHAIN_CONN leads to the layout below, which
        // keeps all atoms.
        int type = fixed.length == m.getAtomCount() ? PartialCleanHelper.CHAIN_CONN
                : h.determinePartialCleanType(m, m.getCtab(), fixed);
        if (type == PartialCleanHelper.FULL_CLEAN) {
            clean(m);
            return;
        }
        Stereo st = new Stereo(m, setParities);
        // The coordinates are saved so a failed fit can be undone.
        double[] saved = CleanUtil.createSavedCoordsArray(m);
        CleanUtil.saveCoords(m, saved);
        // the free parts are fitted to the fixed part, which must be in one piece
        if (type == PartialCleanHelper.CLEAN_FROM_PARTS && h.getFragCount(m, fixed) == 1) {
            boolean ok = h.cleanFromParts(m);
            m.fuse(m); // the fragments took the atoms over; give them back to m
            // A fresh layout loaded from the fitted coordinates, used only to count overlaps.
            Layout check = new Layout(m);
            check.load();
            // The fit stands only if it succeeded, no fixed atom moved by more than 1e-6 and
            // nothing overlaps; otherwise the layout below places the free atoms.
            if (ok && fixedStayed(m, fixed, saved) && check.overlaps() == 0) return;
            CleanUtil.restoreCoords(m, saved);
        }
        Layout lay = new Layout(m);
        // Fixed atoms are placed first, so their fragments grow from them.
        for (int i = 0; i < fixed.length; i++) lay.fix(fixed[i]);
        lay.layout();
        finish(m, lay, st);
    }

    /**
     * saved holds x, y and z per atom (stride 3); only x and y are compared.
     */
    private static boolean fixedStayed(MoleculeGraph m, int[] fixed, double[] saved) {
        for (int i = 0; i < fixed.length; i++) {
            MolAtom a = m.getAtom(fixed[i]);
            int k = 3 * fixed[i];
            if (Math.abs(a.getX() - saved[k]) > 1e-6 || Math.abs(a.getY() - saved[k + 1]) > 1e-6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters: coordinates are stored before placeDoubleBonds, which reads the geometry from
     * the graph, and the stereo is written back last, on the final coordinates.
     */
    private void finish(MoleculeGraph g, Layout lay, Stereo st) {
        lay.store();
        g.setDim(2);
        st.placeDoubleBonds(lay);
        // O0 never optimizes, O1 only on overlaps or crossings, and O2 and above always.
        if (optimize >= 2 || (optimize == 1 && (lay.overlaps() > 0 || lay.crossings() > 0))) {
            lay.untangle(20);
            lay.store();
        }
        st.writeBack(ctEither);
    }

    /** Saves the parity of every atom into its flags; true if any atom has one. */
    boolean storeParityInFlags(MoleculeGraph m) {
        boolean any = false;
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Atoms without a parity get their PARITY_MASK bits cleared too.
            int p = m.getParity(i) & PARITY_MASK;
            m.getAtom(i).setFlags(p, PARITY_MASK);
            any |= p != 0;
        }
        return any;
    }

    /** Puts every atom back into the plane (z = 0). */
    void setbackZ(MoleculeGraph m) {
        for (int i = 0; i < m.getAtomCount(); i++) m.getAtom(i).setZ(0);
    }

    /**
     * Finds the pairs of unbonded atoms that lie on or near each other. For each pair the two
     * atom indices go to r1 and r2, the atom path between them to r3. Pairs of two ring atoms
     * (bit 1 of atomFlags) are left out: only chains can be moved.
     */
    void findCoincidence(MoleculeGraph m, Vector r1, Vector r2, Vector r3, int[] atomFlags) {
        Layout lay = new Layout(m);
        lay.load();
        // Quadratic in the atom count, with a path search for each close pair.
        int n = m.getAtomCount();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (lay.dist(i, j) >= CLOSE || lay.bonded(i, j)
                        || ((atomFlags[i] & atomFlags[j] & 1) != 0)) {
                    continue;
                }
                // Pairs with no path between them (different fragments) are not reported.
                int[] path = lay.path(i, j);
                if (path != null) {
                    r1.add(Integer.valueOf(i));
                    r2.add(Integer.valueOf(j));
                    r3.add(path);
                }
            }
        }
    }

    /**
     * Moves the coinciding pairs found by findCoincidence apart: the chains on their path are
     * first turned over, then the chain bonds between non-ring atoms are shortened by 1/mu part
     * in each step (at most to 3/4) until the pair is apart.
     */
    void decreaseChainBondLength(MoleculeGraph m, int mu, Vector r1, Vector r2, Vector r3,
            int[] atomFlags) {
        Layout lay = new Layout(m);
        lay.load();
        // Chains are turned over first; only pairs still close after that are shortened.
        lay.untangle(10);
        for (int k = 0; k < r1.size(); k++) {
            int i = ((Integer) r1.elementAt(k)).intValue();
            int j = ((Integer) r2.elementAt(k)).intValue();
            int[] path = (int[]) r3.elementAt(k);
            double f = 1.0;
            // f is tested before each step. Example: mu = 4 takes one step to 0.75; mu = 8 takes
            // two, 0.875 then 0.75.
            while (lay.dist(i, j) < CLOSE && f > 0.75) {
                f -= 1.0 / mu;
                for (int p = 0; p + 1 < path.length; p++) {
                    int a = path[p], b = path[p + 1];
                    if ((atomFlags[a] & 1) == 0 && (atomFlags[b] & 1) == 0) {
                        // Every chain bond on the path is set to BL * f, whatever its length was;
                        // bonds at ring atoms and ring bonds keep theirs.
                        lay.setBondLength(a, b, BL * f);
                    }
                }
            }
        }
        lay.store();
    }

    /** Removes the wedges and the stored parities. */
    void reSetToNoParity(MoleculeGraph m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            // A bond with both bits of STEREO1_MASK keeps them; a bond with one bit alone has it
            // cleared.
            if ((b.getFlags() & STEREO1_MASK) != STEREO1_MASK) b.setFlags(0, STEREO1_MASK);
        }
        for (int i = 0; i < m.getAtomCount(); i++) m.getAtom(i).setFlags(0, PARITY_MASK);
    }

    /** The stereo of the input: parities and the cis/trans double bonds. */
    private static final class Stereo {
        final MoleculeGraph g;
        int[] parity;
        boolean wedged;
        final List ct = new ArrayList(); // {bond, ligand1, ligand4, stereo}

        Stereo(MoleculeGraph g, boolean parities) {
            this.g = g;
            int n = g.getAtomCount();
            // Parities are read only for four or more atoms and only when setParities is on;
            // otherwise writeBack leaves them untouched.
            if (parities && n >= 4) {
                parity = new int[n];
                for (int i = 0; i < n; i++) {
                    parity[i] = g.getParity(i);
                    // Parities are written back only if the input had one or had a wedge.
                    wedged |= parity[i] != 0 || g.getAtom(i).hasWedgedBond();
                }
            }
            int[][] c = g.getCtab();
            for (int i = 0; i < g.getBondCount(); i++) {
                MolBond b = g.getBond(i);
                // Ring double bonds are not tracked: only chain double bonds can be turned over.
                if (b.getType() != MolBond.DOUBLE || g.isRingBond(i)) continue;
                int i2 = g.indexOf(b.getAtom1()), i3 = g.indexOf(b.getAtom2());
                // The first neighbour other than the opposite end, on each side. The same pair is
                // used when the geometry is read again, so the comparison holds whichever ligand
                // is picked.
                int l1 = ligand(c, i2, i3), l4 = ligand(c, i3, i2);
                // A double bond with a bare end has no cis/trans and is skipped.
                if (l1 < 0 || l4 < 0) continue;
                int s = g.getStereo2(b, g.getAtom(l1), g.getAtom(l4)) & CISTRANS;
                ct.add(new int[] {i, l1, l4, s});
            }
        }

        private static int ligand(int[][] c, int i, int other) {
            for (int k = 0; k < c[i].length; k++) {
                if (c[i][k] != other) return c[i][k];
            }
            return -1;
        }

        /** Turns over one side of each double bond whose geometry differs from the input. */
        void placeDoubleBonds(Layout lay) {
            for (int k = 0; k < ct.size(); k++) {
                int[] d = (int[]) ct.get(k);
                MolBond b = g.getBond(d[0]);
                // Only the single-bit values 32 and 64 are restored; none and both bits (CISTRANS)
                // are left as laid out.
                if (d[3] != 32 && d[3] != 64) continue;
                b.setFlags(0, CISTRANS);
                int now = g.getStereo2(b, g.getAtom(d[1]), g.getAtom(d[2])) & CISTRANS;
                if (now != d[3]) {
                    // Mirrors the smaller side, stored at once so the next bond reads the moved
                    // atoms.
                    lay.flip(g.indexOf(b.getAtom1()), g.indexOf(b.getAtom2()));
                    lay.store();
                }
            }
        }

        void writeBack(boolean either) {
            if (parity != null && wedged) g.setParity(parity, false);
            if (!either) return;
            for (int k = 0; k < ct.size(); k++) {
                int[] d = (int[]) ct.get(k);
                // With option e, bonds whose input stereo had both bits are marked with CISTRANS.
                if (d[3] == CISTRANS) g.getBond(d[0]).setFlags(CISTRANS, CTUMASK);
            }
        }
    }

    /** The coordinate calculation on index arrays. */
    static final class Layout {
        final MoleculeGraph g;
        final int n;
        final int[][] ct;
        final double[] x, y;
        final boolean[] placed;
        /**
         * The zig-zag sense of a chain atom, 1 or -1; 0 where never set.
         */
        final int[] side;
        final int[] sys; // ring system of each atom, -1 for chain atoms
        final List systems = new ArrayList(); // List of int[][] rings (cyclic order)
        final boolean[] ringBond;
        final int[][] bonds; // the two atoms of each bond
        final boolean[] inner; // atoms of a bridge drawn inside a ring round a substituted bridge, or of a re-placed system
        private boolean straight; // inner bridges go straight, for the relax to bend
        private boolean firm; // a bridged system was re-placed: the relax keeps its bond lengths
        private boolean plain; // no bridged system is re-placed
        /**
         * Fixed atoms are placed and are not moved by flip, turn, relax or settle.
         */
        private final boolean[] fixed;

        Layout(MoleculeGraph g) {
            this.g = g;
            n = g.getAtomCount();
            ct = g.getCtab();
            x = new double[n];
            y = new double[n];
            placed = new boolean[n];
            fixed = new boolean[n];
            side = new int[n];
            sys = new int[n];
            inner = new boolean[n];
            ringBond = new boolean[g.getBondCount()];
            bonds = new int[g.getBondCount()][];
            for (int k = 0; k < bonds.length; k++) {
                bonds[k] = new int[] {g.indexOf(g.getBond(k).getAtom1()), g.indexOf(g.getBond(k).getAtom2())};
            }
            java.util.Arrays.fill(sys, -1);
            // Ring systems are found once, from the graph's SSSR, before any placement.
            findRingSystems();
        }

        void fix(int i) {
            MolAtom a = g.getAtom(i);
            x[i] = a.getX();
            y[i] = a.getY();
            // load uses this too and then clears fixed: every atom is placed at its coordinates
            // and none is held.
            placed[i] = fixed[i] = true;
        }

        void load() {
            for (int i = 0; i < n; i++) fix(i);
            java.util.Arrays.fill(fixed, false);
        }

        void store() {
            // z is always written as 0.
            for (int i = 0; i < n; i++) g.getAtom(i).setXYZ(x[i], y[i], 0);
        }

        double dist(int i, int j) {
            return Math.hypot(x[i] - x[j], y[i] - y[j]);
        }

        boolean bonded(int i, int j) {
            for (int k = 0; k < ct[i].length; k++) if (ct[i][k] == j) return true;
            return false;
        }

        private void findRingSystems() {
            int[][] sssr = g.getSSSR();
            int[] owner = new int[sssr.length];
            for (int r = 0; r < sssr.length; r++) owner[r] = r;
            for (int r = 0; r < sssr.length; r++) {
                for (int s = 0; s < r; s++) {
                    // Rings sharing any atom, spiro rings included, fall into one system.
                    if (shares(sssr[r], sssr[s])) union(owner, r, s);
                }
            }
            int[][] btab = g.getBtab();
            for (int r = 0; r < sssr.length; r++) {
                if (find(owner, r) != r) continue;
                List rings = new ArrayList();
                for (int s = 0; s < sssr.length; s++) {
                    // The system's rings keep SSSR order; the system id follows the smallest ring
                    // index, because union keeps the smaller root.
                    if (find(owner, s) == r) rings.add(order(sssr[s]));
                }
                int id = systems.size();
                int[][] a = (int[][]) rings.toArray(new int[rings.size()][]);
                systems.add(a);
                for (int k = 0; k < a.length; k++) {
                    for (int j = 0; j < a[k].length; j++) {
                        sys[a[k][j]] = id;
                        int b = btab[a[k][j]][a[k][(j + 1) % a[k].length]];
                        // b < 0 where order kept an unordered ring and two listed neighbours are
                        // not bonded.
                        if (b >= 0) ringBond[b] = true;
                    }
                }
            }
        }

        private static boolean shares(int[] a, int[] b) {
            for (int i = 0; i < a.length; i++) for (int j = 0; j < b.length; j++) if (a[i] == b[j]) return true;
            return false;
        }

        private static int find(int[] o, int r) {
            while (o[r] != r) r = o[r];
            return r;
        }

        private static void union(int[] o, int a, int b) {
            a = find(o, a);
            b = find(o, b);
            if (a < b) o[b] = a; else o[a] = b;
        }

        /** The ring atoms in the order of the cycle. */
        private int[] order(int[] r) {
            int[] o = new int[r.length];
            boolean[] used = new boolean[r.length];
            o[0] = r[0];
            used[0] = true;
            for (int k = 1; k < r.length; k++) {
                int next = -1;
                for (int j = 0; j < r.length && next < 0; j++) {
                    // Greedy walk: the first unused ring atom bonded to the previous one comes
                    // next.
                    if (!used[j] && bonded(o[k - 1], r[j])) next = j;
                }
                if (next < 0) return r; // not a simple cycle: keep the given order
                used[next] = true;
                o[k] = r[next];
            }
            return o;
        }

        /** Lays out every fragment; atoms placed before (fixed) stay. */
        void layout() {
            int[] comp = g.findComponentIds();
            int ncomp = 0;
            // ncomp is one more than the largest component id.
            for (int i = 0; i < n; i++) ncomp = Math.max(ncomp, comp[i] + 1);
            double right = -Double.MAX_VALUE;
            boolean[] anchored = new boolean[ncomp];
            for (int i = 0; i < n; i++) {
                if (placed[i]) {
                    anchored[comp[i]] = true;
                    right = Math.max(right, x[i]);
                }
            }
            for (int c = 0; c < ncomp; c++) {
                // Fragments with placed atoms grow in place and are never shifted.
                if (anchored[c]) grow(comp, c);
            }
            for (int i = 0; i < n; i++) {
                // Recomputed after growing, as new atoms may lie further right.
                if (anchored[comp[i]]) right = Math.max(right, x[i]);
            }
            for (int c = 0; c < ncomp; c++) {
                // anchored is tested first, so anchored fragments are not grown a second time;
                // grow returns false only for a fragment without atoms.
                if (anchored[c] || !grow(comp, c)) continue;
                double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
                for (int i = 0; i < n; i++) {
                    if (comp[i] != c) continue;
                    minx = Math.min(minx, x[i]);
                    maxx = Math.max(maxx, x[i]);
                    miny = Math.min(miny, y[i]);
                    maxy = Math.max(maxy, y[i]);
                }
                // Each free fragment starts 2 BL right of the rightmost atom so far, the first at
                // x = 0 when nothing was placed, and is centred on y = 0.
                double dx = right == -Double.MAX_VALUE ? -minx : right + 2 * BL - minx;
                double dy = -(miny + maxy) / 2;
                for (int i = 0; i < n; i++) {
                    if (comp[i] == c) {
                        x[i] += dx;
                        y[i] += dy;
                    }
                }
                right = maxx + dx;
            }
        }

        /** Places the atoms of one fragment, breadth first from its placed atoms or a seed. */
        private boolean grow(int[] comp, int c) {
            List queue = new ArrayList();
            for (int i = 0; i < n; i++) {
                if (comp[i] == c && placed[i]) queue.add(Integer.valueOf(i));
            }
            // Runs at most once, because placeSystem fills the queue; the ring system with most
            // rings is the seed.
            for (int i = 0; i < n && queue.isEmpty(); i++) {
                if (comp[i] == c && sys[i] >= 0 && placed[i] == false) {
                    int best = sys[i];
                    for (int j = 0; j < n; j++) {
                        if (comp[j] == c && sys[j] >= 0 && ringCount(sys[j]) > ringCount(best)) best = sys[j];
                    }
                    placeSystem(best);
                    for (int j = 0; j < n; j++) if (sys[j] == best) queue.add(Integer.valueOf(j));
                }
            }
            if (queue.isEmpty()) {
                int seed = -1;
                for (int i = 0; i < n; i++) {
                    // The first terminal atom of the fragment, else its first atom.
                    if (comp[i] == c && (seed < 0 || (ct[i].length == 1 && ct[seed].length != 1))) seed = i;
                }
                if (seed < 0) return false;
                placed[seed] = true;
                side[seed] = 1;
                queue.add(Integer.valueOf(seed));
            }
            // The queue grows while it is read, which makes the walk breadth first.
            for (int q = 0; q < queue.size(); q++) {
                int a = ((Integer) queue.get(q)).intValue();
                branch(a, queue);
            }
            return true;
        }

        private int ringCount(int s) {
            return ((int[][]) systems.get(s)).length;
        }

        /** Places the free neighbours of a placed atom. */
        private void branch(int a, List queue) {
            List free = new ArrayList();
            List done = new ArrayList();
            for (int k = 0; k < ct[a].length; k++) {
                int b = ct[a][k];
                if (placed[b]) done.add(Integer.valueOf(b)); else free.add(Integer.valueOf(b));
            }
            int nf = free.size();
            if (nf == 0) return;
            double[] dir = new double[nf];
            int[] sides = new int[nf];
            if (done.isEmpty()) {
                for (int k = 0; k < nf; k++) {
                    // An even spread starting at 30 degrees: three neighbours go to 30, 150 and
                    // 270.
                    dir[k] = Math.PI / 6 + 2 * Math.PI * k / nf;
                    sides[k] = 1;
                }
            } else if (done.size() == 1) {
                int p = ((Integer) done.get(0)).intValue();
                double f0 = Math.atan2(y[p] - y[a], x[p] - x[a]);
                if (nf == 1 && linear(a)) {
                    // Straight on, for the middle atom of a triple bond or of two double bonds.
                    dir[0] = f0 + Math.PI;
                    sides[0] = side[a];
                } else if (nf <= 2) {
                    // the larger branch goes on in zig-zag, the other to the opposite side
                    int s = side[a] == 0 ? 1 : side[a];
                    if (nf == 2 && branchSize(a, ((Integer) free.get(1)).intValue())
                            > branchSize(a, ((Integer) free.get(0)).intValue())) {
                        free.add(free.remove(0));
                    }
                    for (int k = 0; k < nf; k++, s = -s) {
                        // f0 points back to the parent, so each child lies 120 degrees from that
                        // bond; the sides alternate to give the zig-zag.
                        dir[k] = f0 + s * 2 * Math.PI / 3;
                        sides[k] = -s;
                    }
                } else {
                    // the largest branch goes straight on, the others spread beside it
                    int big = 0;
                    for (int k = 1; k < nf; k++) {
                        if (branchSize(a, ((Integer) free.get(k)).intValue())
                                > branchSize(a, ((Integer) free.get(big)).intValue())) big = k;
                    }
                    // The largest branch goes to the middle slot. With three branches the slots
                    // are f0 + 90, 180 and 270 degrees, and the largest takes 180, straight on.
                    free.add(nf / 2, free.remove(big));
                    for (int k = 0; k < nf; k++) {
                        dir[k] = f0 + 2 * Math.PI * (k + 1) / (nf + 1);
                        sides[k] = k % 2 == 0 ? -1 : 1;
                    }
                }
            } else {
                double[] ang = new double[done.size()];
                for (int k = 0; k < ang.length; k++) {
                    int p = ((Integer) done.get(k)).intValue();
                    ang[k] = Math.atan2(y[p] - y[a], x[p] - x[a]);
                }
                java.util.Arrays.sort(ang);
                // the widest gap; of equal ones (as at a ring fusion) the one with most room
                double gs = 0, gw = -1, room = 0;
                for (int k = 0; k < ang.length; k++) {
                    double s0 = ang[k], w = k + 1 < ang.length ? ang[k + 1] - s0 : ang[0] + 2 * Math.PI - s0;
                    double r = room(a, s0 + w / 2);
                    // Gaps within 1e-6 of each other count as equal.
                    if (w > gw + 1e-6 || (w > gw - 1e-6 && r > room)) {
                        gs = s0;
                        gw = w;
                        room = r;
                    }
                }
                for (int k = 0; k < nf; k++) {
                    // The free neighbours split the gap evenly: two in a 240 degree gap go at 80
                    // and 160 degrees into it.
                    dir[k] = gs + gw * (k + 1) / (nf + 1);
                    sides[k] = k % 2 == 0 ? 1 : -1;
                }
            }
            for (int k = 0; k < nf; k++) {
                int b = ((Integer) free.get(k)).intValue();
                if (placed[b]) continue; // placed meanwhile with its ring system
                double tx = x[a] + BL * Math.cos(dir[k]), ty = y[a] + BL * Math.sin(dir[k]);
                // A ring system not yet started is laid out apart and turned so that b lands on
                // the target; a started one gets b at the target and its rings completed from
                // there.
                if (sys[b] >= 0 && !anyPlaced(sys[b])) {
                    placeSystem(sys[b]);
                    attach(sys[b], b, a, tx, ty);
                    for (int j = 0; j < n; j++) if (sys[j] == sys[b]) queue.add(Integer.valueOf(j));
                } else if (sys[b] >= 0) {
                    x[b] = tx;
                    y[b] = ty;
                    placed[b] = true;
                    placeRings(sys[b]);
                    for (int j = 0; j < n; j++) if (sys[j] == sys[b]) queue.add(Integer.valueOf(j));
                } else {
                    x[b] = tx;
                    y[b] = ty;
                    placed[b] = true;
                    side[b] = sides[k];
                    queue.add(Integer.valueOf(b));
                    // Only the bonds at b are checked for crossings.
                    boolean[] s = new boolean[n];
                    s[b] = true;
                    if (crossings(s) > 0) { // no room: a short bond for the clean to stretch
                        x[b] = (x[a] + tx) / 2;
                        y[b] = (y[a] + ty) / 2;
                    }
                }
            }
        }

        /** The distance of the nearest placed atom from the point a bond from a in direction f. */
        private double room(int a, double f) {
            double px = x[a] + BL * Math.cos(f), py = y[a] + BL * Math.sin(f), r = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) if (placed[i] && i != a) r = Math.min(r, Math.hypot(x[i] - px, y[i] - py));
            return r;
        }

        /** The number of atoms reached from b without passing a (a ring counts as all). */
        private int branchSize(int a, int b) {
            boolean[] s = sideOf(a, b);
            int c = 0;
            for (int i = 0; s != null && i < n; i++) if (s[i]) c++;
            // A ring bond counts as the whole molecule, so rings always win as the largest branch.
            return s == null ? n : c;
        }

        /** True for the middle atom of a triple bond or of two double bonds. */
        private boolean linear(int a) {
            MolAtom at = g.getAtom(a);
            int dbl = 0;
            for (int k = 0; k < at.getBondCount(); k++) {
                int t = at.getBond(k).getType();
                if (t == 3) return true;
                if (t == 2) dbl++;
            }
            return dbl >= 2;
        }

        private boolean anyPlaced(int s) {
            for (int i = 0; i < n; i++) if (sys[i] == s && placed[i]) return true;
            return false;
        }

        /** Places a ring system with none of its atoms placed, its first ring around the origin. */
        private void placeSystem(int s) {
            int[][] rings = (int[][]) systems.get(s);
            int first = 0, best = -1;
            for (int r = 0; r < rings.length; r++) {
                int fused = 0;
                for (int q = 0; q < rings.length; q++) if (q != r && shares(rings[r], rings[q])) fused++;
                // Most fused first, then the largest: a 6-ring fused twice scores 206 and beats an
                // 8-ring fused once at 108.
                if (fused * 100 + rings[r].length > best) {
                    best = fused * 100 + rings[r].length;
                    first = r;
                }
            }
            int[] r0 = envelope(rings);
            // stiff keeps firm so a failed attempt can put it back.
            boolean bridged = r0 != null && !plain, stiff = firm;
            if (r0 == null) r0 = rings[first];
            boolean[] was = placed.clone(), in = inner.clone();
            double[] x0 = null, y0 = null;
            for (int r = -1; r <= rings.length; r++) {
                if (r >= 0) { // bridged bonds cross: ring r outside, the other atoms straight inside it, relaxed
                    // Only this system's atoms count as placed while its crossings are checked;
                    // the others come back at the end.
                    for (int i = 0; i < n; i++) placed[i] = sys[i] == s && placed[i];
                    // r = 0 checks the first layout, which stands with no crossings. A later r
                    // checks the previous ring's attempt, which must also fit.
                    if (!bridged || crossings(placed) == 0 && (r == 0 || fits(s))) break;
                    if (r == 0) {
                        x0 = x.clone();
                        y0 = y.clone();
                    }
                    if (r == rings.length) { // no ring outside mends it: the first layout stays
                        System.arraycopy(x0, 0, x, 0, n);
                        System.arraycopy(y0, 0, y, 0, n);
                        System.arraycopy(in, 0, inner, 0, n);
                        firm = stiff;
                        break;
                    }
                    r0 = rings[r];
                    firm = true;
                    // Sets placed to false and inner to true for every atom of the system.
                    for (int i = 0; i < n; i++) if (sys[i] == s) inner[i] = !(placed[i] = false);
                }
                // The circumradius of a regular polygon: a hexagon gets rad = BL. The first atom
                // sits at the top.
                double rad = BL / (2 * Math.sin(Math.PI / r0.length));
                for (int j = 0; j < r0.length; j++) {
                    double f = Math.PI / 2 + 2 * Math.PI * j / r0.length;
                    x[r0[j]] = rad * Math.cos(f);
                    y[r0[j]] = rad * Math.sin(f);
                    placed[r0[j]] = true;
                }
                // Re-placed attempts draw inner bridges straight, for relax to bend.
                straight = r >= 0;
                placeRings(s);
                if (r >= 0) relax(300);
            }
            straight = false;
            for (int i = 0; i < n; i++) placed[i] |= was[i];
        }

        /**
         * The outer cycle of the first two rings that share more than two atoms (a bridged
         * system), or null. Where the bridge inside that cycle has substituents, one of the two
         * rings with at least six atoms is the outer cycle if the bridge left inside it has none.
         */
        private int[] envelope(int[][] rings) {
            for (int a = 0; a < rings.length; a++) {
                for (int b = a + 1; b < rings.length; b++) {
                    int shared = 0;
                    for (int i = 0; i < rings[a].length; i++) {
                        for (int j = 0; j < rings[b].length; j++) if (rings[a][i] == rings[b][j]) shared++;
                    }
                    // Fused rings share two atoms; three or more make a bridged pair.
                    if (shared < 3) continue;
                    List atoms = new ArrayList();
                    int[][] rs = {rings[a], rings[b]};
                    for (int r = 0; r < 2; r++) {
                        int[] o = rs[1 - r];
                        for (int i = 0; i < rs[r].length; i++) {
                            int u = rs[r][i], v = rs[r][(i + 1) % rs[r].length];
                            // Bonds shared by both rings are left out, which leaves the outer
                            // cycle.
                            if (inRingEdge(o, u, v)) continue;
                            if (!atoms.contains(Integer.valueOf(u))) atoms.add(Integer.valueOf(u));
                            if (!atoms.contains(Integer.valueOf(v))) atoms.add(Integer.valueOf(v));
                        }
                    }
                    int[] e = new int[atoms.size()];
                    for (int i = 0; i < e.length; i++) e[i] = ((Integer) atoms.get(i)).intValue();
                    int big = rs[0].length >= rs[1].length ? 0 : 1;
                    int[][] outer = {order(e), rs[big], rs[1 - big]};
                    // Tried in order: the outer cycle, the larger ring, the smaller ring. The
                    // first with more than five atoms whose leftover atoms are unsubstituted is
                    // taken; only the two rings mark those atoms inner.
                    for (int o = 0; o < 3; o++) if (outer[o].length > 5 && bare(rs, outer[o], o > 0)) return outer[o];
                    return outer[0];
                }
            }
            return null;
        }

        /**
         * True if the atoms of the rings rs that are not in the cycle e have no other neighbours;
         * then they are marked inner if mark.
         */
        private boolean bare(int[][] rs, int[] e, boolean mark) {
            boolean[] in = new boolean[n];
            for (int j = 0; j < e.length; j++) in[e[j]] = true;
            for (int r = 0; r < rs.length; r++) {
                // An atom with more than two neighbours counts as substituted.
                for (int i = 0; i < rs[r].length; i++) if (!in[rs[r][i]] && ct[rs[r][i]].length > 2) return false;
            }
            for (int r = 0; r < rs.length && mark; r++) {
                for (int i = 0; i < rs[r].length; i++) inner[rs[r][i]] |= !in[rs[r][i]];
            }
            return true;
        }

        private static boolean inRingEdge(int[] r, int u, int v) {
            for (int i = 0; i < r.length; i++) {
                int a = r[i], b = r[(i + 1) % r.length];
                if ((a == u && b == v) || (a == v && b == u)) return true;
            }
            return false;
        }

        /** Places the rings of a system that have placed atoms, the most anchored ring first. */
        private void placeRings(int s) {
            int[][] rings = (int[][]) systems.get(s);
            boolean[] done = new boolean[rings.length];
            while (true) {
                int best = -1, bestk = 0;
                for (int r = 0; r < rings.length; r++) {
                    if (done[r]) continue;
                    int k = 0;
                    for (int j = 0; j < rings[r].length; j++) if (placed[rings[r][j]]) k++;
                    // Fully placed rings are done; rings with no placed atom are left, since k
                    // must exceed 0.
                    if (k == rings[r].length) done[r] = true;
                    else if (k > bestk) {
                        best = r;
                        bestk = k;
                    }
                }
                if (best < 0) return;
                // Placing one ring places atoms of others, so the counts are taken again.
                placeRing(rings[best], bestk);
                done[best] = true;
            }
        }

        private void placeRing(int[] r, int k) {
            int len = r.length;
            if (k == 1) { // spiro: a new polygon on the free side of the shared atom
                int s = 0;
                while (!placed[r[s]]) s++;
                double[] away = away(r[s]);
                double rad = BL / (2 * Math.sin(Math.PI / len));
                // The centre lies rad from the shared atom, away from its placed neighbours.
                double cx = x[r[s]] + away[0] * rad, cy = y[r[s]] + away[1] * rad;
                double f0 = Math.atan2(y[r[s]] - cy, x[r[s]] - cx);
                for (int j = 1; j < len; j++) {
                    int i = r[(s + j) % len];
                    x[i] = cx + rad * Math.cos(f0 + 2 * Math.PI * j / len);
                    y[i] = cy + rad * Math.sin(f0 + 2 * Math.PI * j / len);
                    placed[i] = true;
                }
                return;
            }
            // each run of free atoms becomes an arc between its two placed ends
            int start = 0;
            while (!(placed[r[start]] && !placed[r[(start + 1) % len]])) start++;
            List run = new ArrayList();
            for (int j = 1; j <= len; j++) {
                int i = r[(start + j) % len];
                if (!placed[i]) {
                    run.add(Integer.valueOf(i));
                } else if (!run.isEmpty()) {
                    // The placed atom just before the run.
                    int p = r[(start + j - run.size() - 1 + len) % len];
                    arc(p, i, run, r);
                    run.clear();
                }
            }
        }

        /** The unit vector from an atom away from its placed neighbours. */
        private double[] away(int a) {
            double sx = 0, sy = 0;
            for (int k = 0; k < ct[a].length; k++) {
                int b = ct[a][k];
                if (placed[b]) {
                    sx += x[b] - x[a];
                    sy += y[b] - y[a];
                }
            }
            double l = Math.hypot(sx, sy);
            return l < 1e-9 ? new double[] {1, 0} : new double[] {-sx / l, -sy / l};
        }

        /** Places the free path between the placed p and q on a circular arc of equal chords. */
        private void arc(int p, int q, List run, int[] ring) {
            // m free atoms make c = m + 1 chords.
            int m = run.size(), c = m + 1;
            double dx = x[q] - x[p], dy = y[q] - y[p], d = Math.hypot(dx, dy);
            // the arc bulges away from the other placed atoms around p and q
            double rx = 0, ry = 0;
            int nr = 0;
            for (int j = 0; j < ring.length; j++) {
                int i = ring[j];
                if (placed[i] && i != p && i != q) { rx += x[i]; ry += y[i]; nr++; }
            }
            int[] ends = {p, q};
            for (int e = 0; e < 2; e++) {
                for (int k = 0; k < ct[ends[e]].length; k++) {
                    int i = ct[ends[e]][k];
                    if (placed[i] && i != p && i != q) { rx += x[i]; ry += y[i]; nr++; }
                }
            }
            // an inner bridge bulges to the middle of its ring system, whatever the crowding
            boolean in = inner[((Integer) run.get(0)).intValue()];
            for (int i = 0; i < n && in; i++) {
                if (placed[i] && sys[i] == sys[p]) { rx += x[i]; ry += y[i]; nr++; }
            }
            double mx = (x[p] + x[q]) / 2, my = (y[p] + y[q]) / 2;
            // Coinciding ends get an arbitrary direction, which avoids a division by zero.
            if (d < 1e-6) {
                dx = 1; dy = 0; d = 1e-6;
            }
            double nx = -dy / d, ny = dx / d;
            if (nr > 0 && ((rx / nr - mx) * nx + (ry / nr - my) * ny > 0) != in) {
                nx = -nx;
                ny = -ny;
            }
            // c chords of length BL span at most c * BL; from about there on no arc fits.
            if (d >= c * BL * 0.999 || straight && in) { // too far apart for an arc: a straight line
                for (int j = 0; j < m; j++) {
                    int i = ((Integer) run.get(j)).intValue();
                    x[i] = x[p] + (x[q] - x[p]) * (j + 1) / c;
                    y[i] = y[p] + (y[q] - y[p]) * (j + 1) / c;
                    placed[i] = true;
                }
                // a lone bridge atom with substituents leaves them room: it moves off the line
                // to the side with fewer substituted atoms
                int b = ((Integer) run.get(0)).intValue(), k = 0;
                for (int i = 0; i < n && m == 1 && ct[b].length > 2; i++) {
                    if (placed[i] && ct[i].length > 2) k += (int) Math.signum(side(p, q, b == i ? p : i));
                }
                // A lone substituted bridge atom is moved 0.3 BL off the p-q line, perpendicular
                // to it.
                double o = m == 1 && ct[b].length > 2 ? (k > 0 ? 0.3 : -0.3) * BL / d : 0;
                x[b] += o * dy;
                y[b] -= o * dx;
                return;
            }
            // find the arc angle phi where the chords of the arc are BL long
            double lo = 1e-9, hi = 2 * Math.PI - 1e-9;
            // Example: d = BL and c = 5 (four free atoms of a hexagon) give phi = 300 degrees and
            // rad = BL. 100 halvings go beyond double precision.
            for (int it = 0; it < 100; it++) {
                double phi = (lo + hi) / 2;
                // The chord grows with phi, so a chord over BL means phi is too large.
                if (d * Math.sin(phi / (2 * c)) / Math.sin(phi / 2) > BL) hi = phi; else lo = phi;
            }
            double phi = (lo + hi) / 2, rad = d / (2 * Math.sin(phi / 2));
            // the side away from the other atoms first; the other side if that is less crowded
            double[][] best = null;
            double bestScore = Double.MAX_VALUE;
            // An inner bridge tries only its own side.
            for (int t = 0; t < (in ? 1 : 2); t++, nx = -nx, ny = -ny) {
                double cx = mx - nx * rad * Math.cos(phi / 2), cy = my - ny * rad * Math.cos(phi / 2);
                double f0 = Math.atan2(y[p] - cy, x[p] - cx), th = phi / c;
                // the walk of c chords that ends on q; of two such walks the one on this side
                double e1 = Math.hypot(cx + rad * Math.cos(f0 + phi) - x[q], cy + rad * Math.sin(f0 + phi) - y[q]);
                double e2 = Math.hypot(cx + rad * Math.cos(f0 - phi) - x[q], cy + rad * Math.sin(f0 - phi) - y[q]);
                // If both ends match within 1e-6 BL, the walk that bulges along n is taken.
                double s = Math.abs(e1 - e2) > 1e-6 * BL ? (e1 < e2 ? 1 : -1)
                        : ((cx + rad * Math.cos(f0 + phi / 2) - mx) * nx
                        + (cy + rad * Math.sin(f0 + phi / 2) - my) * ny) > 0 ? 1 : -1;
                double[][] xy = new double[2][m];
                double score = 0;
                for (int j = 0; j < m; j++) {
                    xy[0][j] = cx + rad * Math.cos(f0 + s * th * (j + 1));
                    xy[1][j] = cy + rad * Math.sin(f0 + s * th * (j + 1));
                    for (int i = 0; i < n; i++) {
                        // Each placed atom nearer than BL (by more than 0.01) adds (BL - d)^2.
                        double e = placed[i] ? BL - Math.hypot(x[i] - xy[0][j], y[i] - xy[1][j]) : 0;
                        if (e > 0.01) score += e * e;
                    }
                }
                // Ties keep the first side. The straight line must beat both arcs by 1e-6 and is
                // never used for an inner bridge.
                if (score < bestScore - 1e-6) {
                    bestScore = score;
                    best = xy;
                }
            }
            double[][] line = new double[2][m];
            double score = 0;
            for (int j = 0; j < m; j++) {
                line[0][j] = x[p] + (x[q] - x[p]) * (j + 1) / c;
                line[1][j] = y[p] + (y[q] - y[p]) * (j + 1) / c;
                for (int i = 0; i < n; i++) {
                    double e = placed[i] ? BL - Math.hypot(x[i] - line[0][j], y[i] - line[1][j]) : 0;
                    if (e > 0.01) score += e * e;
                }
            }
            if (score < bestScore - 1e-6 && !in) best = line;
            for (int j = 0; j < m; j++) {
                int i = ((Integer) run.get(j)).intValue();
                x[i] = best[0][j];
                y[i] = best[1][j];
                placed[i] = true;
            }
        }

        /** Turns and moves a ring system laid out apart so that atom u binds to a from (tx, ty). */
        private void attach(int s, int u, int a, double tx, double ty) {
            double sx = 0, sy = 0;
            for (int k = 0; k < ct[u].length; k++) {
                int b = ct[u][k];
                if (sys[b] == s && b != a) {
                    sx += x[b] - x[u];
                    sy += y[b] - y[u];
                }
            }
            // exo points out of the ring at u, away from its ring neighbours.
            double exo = Math.atan2(-sy, -sx);
            double want = Math.atan2(y[a] - ty, x[a] - tx);
            // Rotates the system about u so exo points from the target back to a, then moves u
            // onto the target; only this system's atoms move.
            double rot = want - exo, cs = Math.cos(rot), sn = Math.sin(rot);
            double ux = x[u], uy = y[u];
            for (int i = 0; i < n; i++) {
                if (sys[i] != s) continue;
                double px = x[i] - ux, py = y[i] - uy;
                x[i] = tx + cs * px - sn * py;
                y[i] = ty + sn * px + cs * py;
            }
        }

        /** The atoms reached from b without passing a. */
        boolean[] sideOf(int a, int b) {
            boolean[] seen = new boolean[n];
            seen[b] = true;
            List st = new ArrayList();
            st.add(Integer.valueOf(b));
            while (!st.isEmpty()) {
                int i = ((Integer) st.remove(st.size() - 1)).intValue();
                for (int k = 0; k < ct[i].length; k++) {
                    int j = ct[i][k];
                    // The direct b-a bond is the only way back to a that is allowed.
                    if (seen[j] || (i == b && j == a)) continue;
                    if (j == a) return null; // a ring bond: no sides
                    seen[j] = true;
                    st.add(Integer.valueOf(j));
                }
            }
            return seen;
        }

        /**
         * Mirrors the smaller side of the a-b bond across the bond's line. Fixed atoms do not
         * move: false if both sides hold one.
         */
        boolean flip(int a, int b) {
            boolean[] s = movable(a, b);
            if (s == null) return false;
            // Reflects each point across the a-b line; coinciding ends return false.
            double dx = x[b] - x[a], dy = y[b] - y[a], l2 = dx * dx + dy * dy;
            if (l2 < 1e-12) return false;
            for (int i = 0; i < n; i++) {
                if (!s[i]) continue;
                double px = x[i] - x[a], py = y[i] - y[a];
                double t = (px * dx + py * dy) / l2;
                x[i] = x[a] + 2 * t * dx - px;
                y[i] = y[a] + 2 * t * dy - py;
            }
            return true;
        }

        /** The smaller side of the a-b chain bond without fixed atoms, or null. */
        private boolean[] movable(int a, int b) {
            boolean[] s1 = sideOf(a, b), s2 = sideOf(b, a);
            if (s1 == null) return null;
            int c1 = 0, c2 = 0;
            boolean f1 = false, f2 = false;
            for (int i = 0; i < n; i++) {
                if (s1[i]) { c1++; f1 |= fixed[i]; }
                if (s2[i]) { c2++; f2 |= fixed[i]; }
            }
            if (f1 && f2) return null;
            // The side without fixed atoms; if neither side has one, the smaller, with s1 on a
            // tie.
            return (c1 <= c2 && !f1) || f2 ? s1 : s2;
        }

        /** Turns the atoms of s around atom p by angle phi. */
        private void turn(boolean[] s, int p, double phi) {
            double cs = Math.cos(phi), sn = Math.sin(phi);
            for (int i = 0; i < n; i++) {
                if (!s[i]) continue;
                double px = x[i] - x[p], py = y[i] - y[p];
                x[i] = x[p] + cs * px - sn * py;
                y[i] = y[p] + sn * px + cs * py;
            }
        }

        /** Sets the a-b bond length by moving the side of b (chain bonds only). */
        void setBondLength(int a, int b, double len) {
            boolean[] s = sideOf(a, b);
            if (s == null) return;
            double dx = x[b] - x[a], dy = y[b] - y[a], l = Math.hypot(dx, dy);
            if (l < 1e-9) return;
            // Moves b's side along the bond by len - l: going from BL to 0.75 BL shifts it 0.25 BL
            // toward a.
            double mx = dx * (len / l - 1), my = dy * (len / l - 1);
            for (int i = 0; i < n; i++) {
                if (s[i]) { x[i] += mx; y[i] += my; }
            }
        }

        /** The number of unbonded atom pairs, and of atoms and bonds not at them, nearer than CLOSE. */
        int overlaps() {
            int c = 0;
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) if (dist(i, j) < CLOSE && !bonded(i, j)) c++;
                // Atoms near a bond are counted as well; the result is a count, not a distance.
                for (int p = 0; p < bonds.length; p++) if (offBond(i, p) < CLOSE) c++;
            }
            return c;
        }

        /** True if the bonds of system s are 0.8-1.2 long and its atoms lie 0.3 of a bond off them. */
        private boolean fits(int s) {
            for (int p = 0; p < bonds.length; p++) {
                int u = bonds[p][0], w = bonds[p][1];
                if (sys[u] != s || sys[w] != s) continue;
                if (dist(u, w) < 0.8 * BL || dist(u, w) > 1.2 * BL) return false;
                for (int i = 0; i < n; i++) if (sys[i] == s && offBond(i, p) < 0.3 * BL) return false;
            }
            return true;
        }

        /** The distance of atom i from bond p where i is not on p and falls between its ends. */
        private double offBond(int i, int p) {
            int u = bonds[p][0], w = bonds[p][1];
            double l = dist(u, w), t = ((x[i] - x[u]) * (x[w] - x[u]) + (y[i] - y[u]) * (y[w] - y[u])) / (l * l);
            // t must lie strictly inside (0, 1), so atoms beyond the ends are not measured;
            // coinciding ends give NaN and so MAX_VALUE.
            return i == u || i == w || !(t > 0 && t < 1) ? Double.MAX_VALUE : Math.abs(side(u, w, i)) / l;
        }

        private double crowding() {
            boolean[] all = new boolean[n];
            java.util.Arrays.fill(all, true);
            return crowding(all, true);
        }

        /**
         * The crowding of the atoms of s with the others (or among all atoms if inner); a bond
         * at s that crosses another counts as two atoms on each other.
         */
        private double crowding(boolean[] s, boolean inner) {
            double e = 0, lim = BL * 1.2;
            for (int i = 0; i < n; i++) {
                if (!s[i]) continue;
                for (int j = inner ? i + 1 : 0; j < n; j++) {
                    if (!inner && s[j]) continue;
                    double d = dist(i, j);
                    // lim = 1.2 BL: unbonded atoms closer than that add (lim - d)^2.
                    if (d < lim && !bonded(i, j)) e += (lim - d) * (lim - d);
                }
            }
            // Each crossing adds 4 lim^2, more than any single close pair (at most lim^2).
            return e + 4 * crossings(s) * lim * lim;
        }

        /** True if an atom lies within 0.15 of a bond length of a bond it is not on. */
        private boolean touches() {
            for (int i = 0; i < n; i++) {
                for (int p = 0; p < bonds.length; p++) if (offBond(i, p) < 0.15 * BL) return true;
            }
            return false;
        }

        /** The number of pairs of bonds that cross. */
        int crossings() {
            boolean[] all = new boolean[n];
            java.util.Arrays.fill(all, true);
            return crossings(all);
        }

        /** The number of pairs of crossing bonds, one of which has an atom in s. */
        private int crossings(boolean[] s) {
            int c = 0;
            for (int p = 0; p < bonds.length; p++) {
                int i = bonds[p][0], j = bonds[p][1];
                for (int q = 0; q < bonds.length && (s[i] || s[j]); q++) {
                    int u = bonds[q][0], w = bonds[q][1];
                    // A pair is counted once: from the lower bond, or from p alone when q has no
                    // atom in s. Bonds sharing an atom, unplaced atoms and touching ends (strict
                    // signs) do not count.
                    if ((q > p || !s[u] && !s[w]) && i != u && i != w && j != u && j != w
                            && placed[i] && placed[j] && placed[u] && placed[w]
                            && side(i, j, u) * side(i, j, w) < 0 && side(u, w, i) * side(u, w, j) < 0) c++;
                }
            }
            return c;
        }

        /** The cross product of j - i and k - i: its sign tells the side of the line i-j k is on. */
        private double side(int i, int j, int k) {
            // Positive when k lies to the left of the line from i to j.
            return (x[j] - x[i]) * (y[k] - y[i]) - (y[j] - y[i]) * (x[k] - x[i]);
        }

        /** The atom path from i to j, or null if they are not connected. */
        int[] path(int i, int j) {
            int[] prev = new int[n];
            java.util.Arrays.fill(prev, -1);
            // prev[i] = i marks the start as seen; -1 means unseen.
            prev[i] = i;
            List q = new ArrayList();
            q.add(Integer.valueOf(i));
            for (int h = 0; h < q.size() && prev[j] < 0; h++) {
                int a = ((Integer) q.get(h)).intValue();
                for (int k = 0; k < ct[a].length; k++) {
                    if (prev[ct[a][k]] < 0) {
                        prev[ct[a][k]] = a;
                        q.add(Integer.valueOf(ct[a][k]));
                    }
                }
            }
            if (prev[j] < 0) return null;
            List p = new ArrayList();
            for (int a = j; a != i; a = prev[a]) p.add(0, Integer.valueOf(a));
            p.add(0, Integer.valueOf(i));
            int[] r = new int[p.size()];
            for (int k = 0; k < r.length; k++) r[k] = ((Integer) p.get(k)).intValue();
            return r;
        }

        /**
         * Removes crowding and crossing bonds by moving chains (terminal atoms too) around their
         * single bonds, while it helps, at most rounds times: a chain is turned over (which keeps
         * the double bond configurations) or, at an atom without multiple bonds, turned around it.
         * Atoms still on atoms or bonds are then pushed apart.
         */
        void untangle(int rounds) {
            int[][] btab = g.getBtab();
            // Trial turns of 30, 60 and 15 degrees each way.
            double[] turns = {Math.PI / 6, -Math.PI / 6, Math.PI / 3, -Math.PI / 3, Math.PI / 12, -Math.PI / 12};
            for (int it = 0; it < rounds; it++) {
                if (crowding() < 1e-9) return;
                int bi = -1, bj = -1;
                double gain = 1e-6, how = 0;
                for (int i = 0; i < n; i++) {
                    for (int k = 0; k < ct[i].length; k++) {
                        int j = ct[i][k];
                        int b = btab[i][j];
                        // Each non-ring single bond is tried once (j > i).
                        if (j < i || ringBond[b] || g.getBond(b).getType() != MolBond.SINGLE) continue;
                        boolean[] s = movable(i, j);
                        if (s == null) continue;
                        // p is the atom on the side that stays: the pivot.
                        int p = s[i] ? j : i;
                        double e0 = crowding(s, false);
                        double[] sx = x.clone(), sy = y.clone();
                        // m = -1 is the flip; turns are tried only at a pivot without multiple
                        // bonds.
                        for (int m = -1; m < (linear(p) || multiple(p) ? 0 : turns.length); m++) {
                            if (m < 0) flip(i, j); else turn(s, p, turns[m]);
                            double d = e0 - crowding(s, false);
                            // NaN in how marks a flip. Only the best move of the round is applied,
                            // and only if it gains more than 1e-6.
                            if (d > gain) { gain = d; bi = i; bj = j; how = m < 0 ? Double.NaN : turns[m]; }
                            // The coordinates are restored after each trial.
                            System.arraycopy(sx, 0, x, 0, n);
                            System.arraycopy(sy, 0, y, 0, n);
                        }
                    }
                }
                // No move helps, so the rounds stop early.
                if (bi < 0) break;
                if (Double.isNaN(how)) flip(bi, bj);
                else {
                    boolean[] s = movable(bi, bj);
                    turn(s, s[bi] ? bj : bi, how);
                }
            }
            if (overlaps() > 0) relax(300);
        }

        private boolean multiple(int a) {
            MolAtom at = g.getAtom(a);
            for (int k = 0; k < at.getBondCount(); k++) if (at.getBond(k).getType() != MolBond.SINGLE) return true;
            return false;
        }

        /**
         * Pulls the bonds to 0.9-1.05 of the standard length and pushes unbonded atoms nearer than
         * it apart, and atoms off bonds they are near, steps times; fixed atoms do not move. In a
         * re-placed system atoms are pushed apart below 0.7 of it and off bonds below 0.55; its
         * terminal atoms push too, and are settled every ten steps.
         */
        void relax(int steps) {
            int[][] btab = g.getBtab();
            boolean[] all = placed.clone(), skeleton = placed.clone();
            // Terminal atoms on inner atoms are hidden from placed during the moves, so crossing
            // checks ignore them; settle places them.
            for (int i = 0; i < n; i++) skeleton[i] &= ct[i].length != 1 || !inner[ct[i][0]];
            for (int st = 0; st < steps; st++) {
                System.arraycopy(all, 0, placed, 0, n);
                if (st % 10 == 0) settle();
                double[] fx = new double[n], fy = new double[n];
                for (int i = 0; i < n; i++) {
                    for (int j = i + 1; j < n && placed[i]; j++) {
                        if (!placed[j]) continue;
                        double d = dist(i, j);
                        // Bonded pairs are pulled into 0.9-1.05 BL. Unbonded pairs are pushed out
                        // to BL (0.7 BL in a re-placed system) and never pulled in.
                        double want = btab[i][j] >= 0 ? Math.max(0.9 * BL, Math.min(d, 1.05 * BL)) : Math.max(d, firm ? 0.7 * BL : BL);
                        if (Math.abs(d - want) < 1e-9) continue;
                        double ux, uy;
                        // Coinciding atoms are pushed apart along a direction taken from i + j.
                        if (d < 1e-6) { ux = Math.cos(i + j); uy = Math.sin(i + j); d = 1e-6; }
                        else { ux = (x[j] - x[i]) / d; uy = (y[j] - y[i]) / d; }
                        // Bonds pull with 0.4 of the error and unbonded pairs push with 0.1: a
                        // bond at 1.2 BL moves each end 0.06 BL.
                        double f = (btab[i][j] >= 0 ? 0.4 : 0.1) * (d - want);
                        fx[i] += f * ux; fy[i] += f * uy;
                        fx[j] -= f * ux; fy[j] -= f * uy;
                    }
                    // an atom near a bond it is not on is pushed off it, the bond's atoms back
                    for (int p = 0; p < bonds.length; p++) {
                        double d = offBond(i, p), lim = (firm ? 0.55 : 0.7) * BL;
                        if (d >= lim || d < 1e-9 || !placed[i] || !placed[bonds[p][0]] || !placed[bonds[p][1]]) continue;
                        int u = bonds[p][0], w = bonds[p][1];
                        // The atom gets 0.25 of the shortfall, and each bond end half of that in
                        // the other direction.
                        double s = side(u, w, i) > 0 ? 1 : -1, l = dist(u, w), f = 0.25 * (lim - d);
                        double ux = -s * (y[w] - y[u]) / l, uy = s * (x[w] - x[u]) / l;
                        fx[i] += f * ux; fy[i] += f * uy;
                        fx[u] -= f * ux / 2; fy[u] -= f * uy / 2;
                        fx[w] -= f * ux / 2; fy[w] -= f * uy / 2;
                    }
                }
                boolean[] one = new boolean[n];
                System.arraycopy(skeleton, 0, placed, 0, n);
                // Forces come from the positions at the start of the step. In a re-placed system
                // an atom's move is undone if it adds a crossing at that atom.
                for (int i = 0; i < n; i++) {
                    if (fixed[i]) continue;
                    one[i] = firm;
                    int c = firm ? crossings(one) : 0;
                    x[i] += fx[i];
                    y[i] += fy[i];
                    if (firm && crossings(one) > c) { // a re-placed system: no move that crosses a bond
                        x[i] -= fx[i];
                        y[i] -= fy[i];
                    }
                    one[i] = false;
                }
                // Ten passes over the bonds. Each pass moves both ends half way into 0.82-1.18 BL,
                // or the free end all the way when the other is fixed, and is undone on a new
                // crossing.
                for (int q = 0; q < 10 * bonds.length && firm; q++) { // a re-placed system: bonds kept in 0.82-1.18
                    int u = bonds[q % bonds.length][0], w = bonds[q % bonds.length][1];
                    double d = dist(u, w), f = d < 1e-9 || !placed[u] || !placed[w] ? 0
                            : (Math.max(0.82 * BL, Math.min(d, 1.18 * BL)) / d - 1) / (fixed[u] || fixed[w] ? 1 : 2);
                    double mx = (x[w] - x[u]) * f, my = (y[w] - y[u]) * f;
                    one[u] = one[w] = true;
                    int c = crossings(one);
                    if (!fixed[u]) { x[u] -= mx; y[u] -= my; }
                    if (!fixed[w]) { x[w] += mx; y[w] += my; }
                    if (crossings(one) > c) {
                        if (!fixed[u]) { x[u] += mx; y[u] += my; }
                        if (!fixed[w]) { x[w] -= mx; y[w] -= my; }
                    }
                    one[u] = one[w] = false;
                }
            }
            // placed goes back to all atoms before the final settle.
            System.arraycopy(all, 0, placed, 0, n);
            settle();
        }

        /**
         * Puts each terminal atom of a re-placed system, in turn, where it and its bond are
         * farthest from the other atoms and bonds, crossing none.
         */
        private void settle() {
            boolean[] one = new boolean[n];
            // Three passes, since each atom's move changes the room the others have.
            for (int r = 0; r < 3 * n; r++) {
                int h = r % n, a = ct[h].length == 1 ? ct[h][0] : -1;
                // Only terminal atoms that are bonded to an inner atom and are not fixed are
                // moved.
                if (a < 0 || !inner[a] || fixed[h] || !placed[h]) continue;
                one[h] = true;
                double bx = x[h], by = y[h], best = -1;
                for (int k = 0; k < 216; k++) {
                    // 72 directions 5 degrees apart at 0.85, 1.0 and 1.15 BL: 216 candidates.
                    double f = Math.PI * (k % 72) / 36, l = (0.85 + 0.15 * (k / 72)) * BL;
                    x[h] = x[a] + l * Math.cos(f);
                    y[h] = y[a] + l * Math.sin(f);
                    double c = clearance(h);
                    // If no candidate is free of crossings, the atom stays where it was.
                    if (c > best && crossings(one) == 0) {
                        best = c;
                        bx = x[h];
                        by = y[h];
                    }
                }
                x[h] = bx;
                y[h] = by;
                one[h] = false;
            }
        }

        /** The distance of atom h from the nearest bond, and of the bonds at h from the nearest atom. */
        private double clearance(int h) {
            double c = Double.MAX_VALUE;
            for (int p = 0; p < bonds.length; p++) {
                int u = bonds[p][0], w = bonds[p][1];
                // For bonds at h every atom is measured; for other bonds only h itself.
                for (int i = u == h || w == h ? 0 : h; i < (u == h || w == h ? n : h + 1); i++) {
                    if (i == u || i == w || !placed[i] || !placed[u] || !placed[w]) continue;
                    double l = dist(u, w), t = ((x[i] - x[u]) * (x[w] - x[u]) + (y[i] - y[u]) * (y[w] - y[u])) / (l * l);
                    // t is clamped to [0, 1], giving the distance to the segment with its ends
                    // included.
                    t = Math.max(0, Math.min(1, t));
                    c = Math.min(c, Math.hypot(x[u] + t * (x[w] - x[u]) - x[i], y[u] + t * (y[w] - y[u]) - y[i]));
                }
            }
            return c;
        }
    }
}
