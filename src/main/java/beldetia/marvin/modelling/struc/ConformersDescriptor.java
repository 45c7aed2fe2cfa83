package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.Serializable;

/**
 * The 3D results of a clean: the conformers of each fragment with their energies, placed side by
 * side and written back into the molecule. They can be kept in the molecule, as the properties
 * "CONFORMERS" (the coordinates of conformer 0, 1, ...: x, y, z of each atom) and
 * "CONFORMER_ENERGIES", and read back as conformer molecules.
 */
public class ConformersDescriptor implements Serializable {
    private static final String KEY = "CONFORMERS";
    private static final String KEY_E = "CONFORMER_ENERGIES";
    /** The gap between neighbouring fragments. */
    private static final double GAP = 3.0;

    /**
     * src and frags are transient: after deserialization only fragCoords, energy and coords
     * remain, and src is null.
     */
    private final transient Molecule src;
    private transient SelectionMolecule[] frags = null;
    private double[][][][] fragCoords = null; // [fragment][conformer][atom][xyz]
    private double[][] energy = null; // [fragment][conformer]
    private double[][][] coords = null; // [atom][conformer][xyz]

    public ConformersDescriptor(Molecule src) {
        this.src = src;
    }

    /** The connected fragments of the molecule. */
    public SelectionMolecule[] getFrags() {
        // Found once; fragCoords and energy are sized to match here, so storeResults and
        // placeFragments call this first.
        if (frags == null) {
            frags = src.findFrags();
            fragCoords = new double[frags.length][][][];
            energy = new double[frags.length][];
        }
        return frags;
    }

    /** One conformer of a fragment: coords[atom][xyz]. */
    public void storeResults(int frag, double[][] c, double e) {
        storeResults(frag, new double[][][] {c}, new double[] {e});
    }

    /** The conformers of a fragment: c[conformer][atom][xyz], lowest energy first. */
    public void storeResults(int frag, double[][][] c, double[] e) {
        getFrags();
        // The arrays are kept as given, not copied.
        fragCoords[frag] = c;
        energy[frag] = e;
    }

    /**
     * Builds the conformers of the whole molecule: the k-th takes the k-th conformer of each
     * fragment (the last one where a fragment has fewer). The fragments are moved side by side
     * along x.
     */
    public void placeFragments() {
        getFrags();
        int nconf = 1;
        // The most conformers of any fragment, and at least 1.
        for (int f = 0; f < frags.length; f++) if (fragCoords[f] != null) nconf = Math.max(nconf, fragCoords[f].length);
        coords = new double[src.getAtomCount()][][];
        double right = 0;
        for (int f = 0; f < frags.length; f++) {
            double[][][] fc = fragCoords[f];
            // A fragment without results is skipped; its atoms keep null rows, which
            // writeCoordsBack leaves untouched.
            if (fc == null || fc.length == 0) continue;
            double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
            double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            // The bounding box comes from conformer 0 alone, and every conformer of the fragment
            // gets the same shift.
            for (int i = 0; i < fc[0].length; i++) {
                for (int j = 0; j < 3; j++) {
                    lo[j] = Math.min(lo[j], fc[0][i][j]);
                    hi[j] = Math.max(hi[j], fc[0][i][j]);
                }
            }
            // Fragment 0 starts at x = 0, each later one GAP to the right of the last, and y and z
            // are centred. Fragment 0 with x in [-2, 1] is shifted by 2 to [0, 3]. Fragment 1 with
            // x in [-1, 4] is then shifted by 3 + 3 + 1 = 7 to [6, 11].
            double[] shift = {f == 0 ? -lo[0] : right + GAP - lo[0], -(lo[1] + hi[1]) / 2, -(lo[2] + hi[2]) / 2};
            right = hi[0] + shift[0];
            for (int i = 0; i < fc[0].length; i++) {
                // Row i of the fragment's coordinates belongs to the fragment's atom i; indexOf
                // maps it to the molecule's index.
                int a = src.indexOf(frags[f].getAtom(i));
                coords[a] = new double[nconf][3];
                for (int k = 0; k < nconf; k++) {
                    // A fragment with fewer conformers repeats its last one.
                    double[] p = fc[Math.min(k, fc.length - 1)][i];
                    for (int j = 0; j < 3; j++) coords[a][k][j] = p[j] + shift[j];
                }
            }
        }
    }

    /**
     * Writes a conformer into the molecule (conf[0], the first if null) and makes it 3D. With
     * killflags the wedges, which mean nothing in 3D, are removed.
     */
    public void writeCoordsBack(int[] conf, boolean killflags, boolean keepDim) {
        // Only conf[0] is read.
        int k = conf == null ? 0 : conf[0];
        for (int i = 0; i < coords.length; i++) {
            if (coords[i] == null) continue;
            // The index is clamped, so a conformer past the end gives the atom's last one.
            double[] p = coords[i][Math.min(k, coords[i].length - 1)];
            src.getAtom(i).setXYZ(p[0], p[1], p[2]);
        }
        if (killflags) {
            for (int i = 0; i < src.getBondCount(); i++) {
                MolBond b = src.getBond(i);
                // Wavy bonds keep their flag; every other STEREO1 bit is cleared.
                if ((b.getFlags() & MolBond.STEREO1_MASK) != MolBond.WAVY) b.setFlags(0, MolBond.STEREO1_MASK);
            }
        }
        // With keepDim the molecule's dimension is left as it was.
        if (!keepDim) src.setDim(3);
    }

    /** [atom][conformer][xyz] */
    public double[][][] getCoords() {
        return coords;
    }

    public void setCoords(double[][][] c) {
        coords = c;
    }

    /** [fragment][conformer] */
    public double[][] getEnergy() {
        return energy;
    }

    public void setEnergy(double[][] e) {
        energy = e;
    }

    public void storeInSourceStructure() {
        int n = coords.length, nconf = 0;
        for (int i = 0; i < n; i++) if (coords[i] != null) nconf = Math.max(nconf, coords[i].length);
        // Conformer after conformer, atom after atom, with x, y and z for each. With n = 2,
        // conformer 1 of atom 0 starts at (1*2 + 0)*3 = 6.
        double[] c = new double[nconf * n * 3];
        for (int k = 0; k < nconf; k++) {
            // Every non-null row is read at index k, so each must have nconf conformers, as
            // placeFragments builds them. Atoms with null rows stay 0.
            for (int i = 0; i < n; i++) if (coords[i] != null) System.arraycopy(coords[i][k], 0, c, (k * n + i) * 3, 3);
        }
        double[] e = new double[nconf];
        // A conformer's energy is the sum over the fragments, each clamped to its last conformer.
        // Fragments without energies add nothing.
        for (int f = 0; energy != null && f < energy.length; f++) {
            for (int k = 0; energy[f] != null && energy[f].length > 0 && k < nconf; k++) {
                e[k] += energy[f][Math.min(k, energy[f].length - 1)];
            }
        }
        src.setPropertyObject(KEY, c);
        src.setPropertyObject(KEY_E, e);
    }

    /**
     * Only the type of the property is tested, not whether it fits the atoms.
     */
    public static boolean check(Molecule m) {
        return m.getPropertyObject(KEY) instanceof double[];
    }

    public static void invalidate(Molecule m) {
        if (check(m)) {
            m.setPropertyObject(KEY, null);
            m.setPropertyObject(KEY_E, null);
        }
    }

    /**
     * The conformers kept in the molecule, or null; if valid is set, only when they fit its
     * atoms.
     */
    public static ConformersDescriptor getConformersDescriptor(Molecule m, boolean valid) {
        if (!check(m)) return null;
        double[] c = (double[]) m.getPropertyObject(KEY);
        int n = m.getAtomCount();
        ConformersDescriptor d = new ConformersDescriptor(m);
        // The length must be a whole multiple of 3n: n = 5 with 30 values gives 2 conformers.
        // Otherwise, when valid is false, the descriptor comes back with coords null.
        if (n == 0 || c.length == 0 || c.length % (3 * n) != 0) return valid ? null : d;
        int nconf = c.length / (3 * n);
        d.coords = new double[n][nconf][3];
        for (int k = 0; k < nconf; k++) {
            for (int i = 0; i < n; i++) System.arraycopy(c, (k * n + i) * 3, d.coords[i][k], 0, 3);
        }
        Object e = m.getPropertyObject(KEY_E);
        // The energies are not checked against nconf; without any, zeros stand in.
        d.energy = new double[][] {e instanceof double[] ? (double[]) e : new double[nconf]};
        return d;
    }

    public static boolean checkDescriptorPresence(Molecule m, boolean valid) {
        return getConformersDescriptor(m, valid) != null;
    }

    public static boolean checkConformersDescriptor(Molecule m, boolean any) {
        // any means no fit is required.
        return getConformersDescriptor(m, !any) != null;
    }

    /** The conformers kept in the molecule as molecules, or null if there are none. */
    public static Molecule[] getConformers(Molecule m, boolean any) {
        return checkConformersDescriptor(m, any) ? constructConformers(m) : null;
    }

    public static Molecule[] constructConformers(Molecule m) {
        // Always requires the stored coordinates to fit the atoms.
        ConformersDescriptor d = getConformersDescriptor(m, true);
        if (d == null) return null;
        // The conformer count is taken from atom 0; all rows read here have the same length.
        int n = d.coords.length == 0 ? 0 : d.coords[0].length;
        Molecule[] r = new Molecule[n];
        for (int k = 0; k < n; k++) {
            Molecule c = new Molecule();
            m.clonecopy(c);
            // Each copy drops the stored conformers, so it carries only its own coordinates.
            invalidate(c);
            for (int i = 0; i < d.coords.length; i++) {
                double[] p = d.coords[i][k];
                MolAtom a = c.getAtom(i);
                a.setXYZ(p[0], p[1], p[2]);
            }
            c.setDim(3);
            r[k] = c;
        }
        return r;
    }
}
