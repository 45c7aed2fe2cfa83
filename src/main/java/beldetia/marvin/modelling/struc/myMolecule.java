/*
 * Copies the atoms, coordinates and bonds of one MoleculeGraph fragment into flat arrays, serves
 * them through the Opt3D.MolCT interface, and can build a new Molecule from any such table. The
 * constructor reads the graph once, so later coordinate writes change only coord and leave the
 * graph alone. Coordinates pass through reusable scratch arrays: a caller asks for coordinates,
 * reads or edits the scratch, then writes back with setCoordinates. The neighbour lists, bond
 * indices and doubled bond orders of an atom share positions, so index j means the same neighbour
 * in ctab, blist and bolist.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * The connection table and the 3D coordinates of one fragment in arrays, as the force field and
 * the builders read them. Bond orders are doubled (single 2, aromatic 3, double 4, triple 6).
 */
public class myMolecule implements Opt3D.MolCT {
    /** atom and bond counts */
    public int a, b;
    /**
     * anum[i] is the atomic number of atom i, in the graph's atom order.
     */
    public int[] anum;
    /** bond ends: bat[0][i], bat[1][i] */
    public int[][] bat;
    /**
     * ctab[i] holds the neighbour atom indices of atom i, as the graph returned them.
     */
    public int[][] ctab;
    /** coordinates: coord[atom][0..2] */
    public double[][] coord;
    /** the fragment the arrays were read from */
    public final MoleculeGraph graph;
    /**
     * The doubled order of each bond, by bond index.
     */
    private final int[] border;
    /**
     * blist[i][j] is the index of the bond from atom i to ctab[i][j], and bolist[i][j] is that
     * bond's doubled order.
     */
    private final int[][] blist, bolist;
    /**
     * The scratch arrays are reused on every call, so each call overwrites what the last one left.
     * They have four rows, so askLocalCoordinates takes at most four atoms.
     */
    private final int[] atomNumberScratch = new int[4];
    private final double[][] localScratch = new double[4][3];
    private final double[] coordScratch = new double[3];
    private final double[][] derivScratch = new double[4][3];

    public myMolecule(MoleculeGraph frag, debugPrintout debug) {
        graph = frag;
        a = frag.getAtomCount();
        b = frag.getBondCount();
        anum = new int[a];
        coord = new double[a][3];
        for (int i = 0; i < a; i++) {
            MolAtom at = frag.getAtom(i);
            anum[i] = at.getAtno();
            coord[i][0] = at.getX();
            coord[i][1] = at.getY();
            coord[i][2] = at.getZ();
        }
        bat = new int[2][b];
        border = new int[b];
        for (int i = 0; i < b; i++) {
            MolBond bo = frag.getBond(i);
            bat[0][i] = frag.indexOf(bo.getAtom1());
            bat[1][i] = frag.indexOf(bo.getAtom2());
            int t = bo.getType();
            // Bond type 4 maps to 3, types 1 to 3 map to twice their value (2 maps to 4), and any
            // other type, such as 0 or 5, counts as single (2).
            border[i] = t == 4 ? 3 : (t >= 1 && t <= 3 ? 2 * t : 2);
        }
        ctab = frag.getCtab();
        int[][] btab = frag.getBtab();
        blist = new int[a][];
        bolist = new int[a][];
        for (int i = 0; i < a; i++) {
            blist[i] = new int[ctab[i].length];
            bolist[i] = new int[ctab[i].length];
            for (int j = 0; j < ctab[i].length; j++) {
                // btab is indexed by the two atom indices and gives the bond index between them.
                blist[i][j] = btab[i][ctab[i][j]];
                bolist[i][j] = border[blist[i][j]];
            }
        }
        if (debug != null && debug.getWillPrint()) printout(debug);
    }

    public int getBondOrder(int i) {
        return border[i];
    }

    public void printout(debugPrintout debug) {
        debug.println("Atoms: " + a + " bonds: " + b);
        for (int i = 0; i < a; i++) {
            debug.println(i + " " + anum[i] + " " + debug.formatNumber(coord[i][0]) + " "
                    + debug.formatNumber(coord[i][1]) + " " + debug.formatNumber(coord[i][2]));
        }
        for (int i = 0; i < b; i++) debug.println(bat[0][i] + "-" + bat[1][i] + " order/2 " + border[i]);
    }

    /** Shows the molecule in the trace (as an SDF record). */
    public void placeApplet(String title) {
        debugPrintout debug = beldetia.marvin.modelling.CleanArgs.getDebug();
        if (debug != null) debug.println(title + "\n" + constructMolecule(this).toFormat("sdf"));
    }

    /** A molecule of the atoms, bonds and coordinates of a connection table. */
    public static Molecule constructMolecule(Opt3D.MolCT m) {
        Molecule ret = new Molecule();
        int[] an = m.getAtomNumbers();
        double[] c = m.getAtomCoordinateScratch();
        for (int i = 0; i < an.length; i++) {
            MolAtom at = new MolAtom(an[i]);
            m.askCoordinates(i);
            // A MolCT whose scratch holds only x and y gets z = 0.
            at.setXYZ(c[0], c[1], c.length > 2 ? c[2] : 0);
            ret.add(at);
        }
        int[] b1 = m.getBAtom1(), b2 = m.getBAtom2(), bo = m.getBondOrders();
        for (int i = 0; i < b1.length; i++) {
            // This reverses the doubling: 3 maps to aromatic type 4, and other orders are halved
            // with integer division, so 6 gives 3 and an odd 5 gives 2.
            int t = bo[i] == 3 ? 4 : bo[i] / 2;
            ret.add(new MolBond(ret.getAtom(b1[i]), ret.getAtom(b2[i]), t));
        }
        ret.setDim(3);
        return ret;
    }

    // the Opt3D.MolCT interface

    public int[] getAtomNumberScratch() { return atomNumberScratch; }
    public double[][] getAtomLocalCoordinateScratch() { return localScratch; }
    public double[] getAtomCoordinateScratch() { return coordScratch; }
    public double[][] getLocalDerivateScratch() { return derivScratch; }

    public void askLocalCoordinates(int n) {
        // Before this call, the caller puts the first n atom indices into atomNumberScratch. Each
        // row k then receives the coordinates of atom atomNumberScratch[k].
        for (int k = 0; k < n; k++) System.arraycopy(coord[atomNumberScratch[k]], 0, localScratch[k], 0, 3);
    }

    public void askCoordinates(int i) {
        System.arraycopy(coord[i], 0, coordScratch, 0, 3);
    }

    public void setCoordinates(int i) {
        System.arraycopy(coordScratch, 0, coord[i], 0, 3);
    }

    public void derivateUpdatedNotification() {
    }

    public int[] getAtomNumbers() { return anum; }
    public int[] getBondOrders() { return border; }
    public int[] getBAtom1() { return bat[0]; }
    public int[] getBAtom2() { return bat[1]; }
    public int[][] getCtab() { return ctab; }
    public int[][] getBOlist() { return bolist; }
    public int[][] getBList() { return blist; }

    public int getBond(int a1, int a2) {
        // Returns -1 if a2 is not a neighbour of a1.
        for (int j = 0; j < ctab[a1].length; j++) if (ctab[a1][j] == a2) return blist[a1][j];
        return -1;
    }
}
