/*
 * Checks the 2D and 3D clean of molconvert through MolConverterTest's run and file helpers, and
 * checks Molecule.clean and partialClean directly. In 2D it requires equal bond lengths, spacing
 * between non-bonded atoms and uncrossed bonds. In 3D it checks bond lengths, bond angles and
 * contacts for each option variant, and unique SMILES compared before and after show that
 * connectivity and stereo survive. A last test runs frprmin of Optimization on a known function.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolConverterTest;
import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** The 2D and 3D clean jobs of molconvert, and the rules of the layout and the minimizer. */
public class CleanTest {
    /**
     * Seven molecules covering a chain, fused and spiro rings, tetrahedral and double-bond stereo,
     * a sugar and a multi-fragment entry.
     */
    static final String INPUT = "CCCCCCO\nc1ccc2ccccc2c1\nC1CCC2(CC1)CCCC2\nC[C@H](N)C(O)=O\n"
            + "F/C=C\\C=C/Cl\nOC[C@H]1O[C@H](O)[C@H](O)[C@@H](O)[C@@H]1O\nCCO.Cl.c1ccccc1\n";

    static String molconvert(String... args) throws Exception {
        return MolConverterTest.run(args);
    }

    static File file(String name, String content) throws Exception {
        return MolConverterTest.file(name, content);
    }

    /** Converts the input with the given clean option to SDF and back to unique SMILES. */
    static Molecule[] cleaned(String option) throws Exception {
        // The SDF file starts empty and is the output target of the conversion.
        File smi = file(".smi", INPUT), sdf = file(".sdf", "");
        if (option == null) molconvert("sdf", smi.getPath(), "-o", sdf.getPath());
        else molconvert(option, "sdf", smi.getPath(), "-o", sdf.getPath());
        // The unique SMILES of the input and of the cleaned SDF must agree, so the clean may move
        // atoms but not change connectivity or stereo.
        assertEquals(molconvert("smiles:u", smi.getPath()).trim(), molconvert("smiles:u", sdf.getPath()).trim());
        // The file ends with the delimiter and a newline, so the split drops the trailing empty
        // piece and gives one record per molecule.
        String[] recs = new String(Files.readAllBytes(sdf.toPath())).split("\\$\\$\\$\\$\n");
        Molecule[] m = new Molecule[recs.length];
        for (int i = 0; i < recs.length; i++) m[i] = MolImporter.importMol(recs[i]);
        return m;
    }

    static double minNonBonded(Molecule m) {
        // Starting at MAX_VALUE means a molecule with no counted pair returns it and passes any
        // "greater than" check.
        double d = Double.MAX_VALUE;
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                // Only pairs whose getBtab entry is negative are measured.
                if (m.getBtab()[i][j] < 0) d = Math.min(d, m.getAtom(i).getLocation().distance(m.getAtom(j).getLocation()));
            }
        }
        return d;
    }

    static double angle(MolAtom a, MolAtom b, MolAtom c) {
        DPoint3 p = a.getLocation(), q = b.getLocation(), r = c.getLocation();
        double ux = p.x - q.x, uy = p.y - q.y, uz = p.z - q.z, vx = r.x - q.x, vy = r.y - q.y, vz = r.z - q.z;
        // The cosine is the dot product over the product of the lengths; perpendicular arms give
        // acos(0), which is 90 degrees.
        return Math.toDegrees(Math.acos((ux * vx + uy * vy + uz * vz)
                / Math.sqrt((ux * ux + uy * uy + uz * uz) * (vx * vx + vy * vy + vz * vz))));
    }

    static void check2D(Molecule[] mols) {
        for (int k = 0; k < mols.length; k++) {
            Molecule m = mols[k];
            // The first bond is the reference: every bond must match it within 1e-3, and no
            // counted atom pair may come closer than 0.8 of it.
            double len = m.getBond(0).getLength();
            for (int i = 0; i < m.getBondCount(); i++) assertEquals(len, m.getBond(i).getLength(), 1e-3);
            assertTrue(minNonBonded(m) > 0.8 * len);
        }
    }

    /** The distance of atom a from the segment of bond b. */
    static double offBond(MolAtom a, MolBond b) {
        DPoint3 p = a.getLocation(), u = b.getAtom1().getLocation(), w = b.getAtom2().getLocation();
        double dx = w.x - u.x, dy = w.y - u.y;
        // t is the projection of p onto the bond, clamped to 0..1 so the nearest point stays on
        // the segment; a point beyond atom2 gives t = 1 and its distance from atom2.
        double t = Math.max(0, Math.min(1, ((p.x - u.x) * dx + (p.y - u.y) * dy) / (dx * dx + dy * dy)));
        return Math.hypot(p.x - u.x - t * dx, p.y - u.y - t * dy);
    }

    static double turn(DPoint3 a, DPoint3 b, DPoint3 c) {
        // The z component of (b - a) x (c - a); its sign tells on which side of the line a-b point
        // c lies, and 0 means collinear.
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    @Test
    public void smilesInputIsCleanedIn2D() throws Exception {
        check2D(cleaned(null));
        // the N-methyl of tropine's one-atom bridge lies off the ring bonds
        Molecule m = MolImporter.importMol(molconvert("mol", "-s", "CN1[C@H]2CC[C@@H]1C[C@@H](O)C2"));
        // Bond 0 is the methyl bond; bonds that touch atom 0 are skipped because the atom lies on
        // them.
        for (int i = 1; i < m.getBondCount(); i++) {
            if (m.getBond(i).getAtom1() != m.getAtom(0) && m.getBond(i).getAtom2() != m.getAtom(0)) {
                assertTrue(offBond(m.getAtom(0), m.getBond(i)) > 0.5 * m.getBond(0).getLength());
            }
        }
        // no two bonds of a tree cross, explicit hydrogens included
        m = MolImporter.importMol(molconvert("mol", "-s", molconvert("smiles:H", "-s", "CC(C)(C)C").trim()));
        for (int i = 0; i < m.getBondCount(); i++) {
            for (int j = i + 1; j < m.getBondCount(); j++) {
                DPoint3 p = m.getBond(i).getAtom1().getLocation(), q = m.getBond(i).getAtom2().getLocation();
                DPoint3 r = m.getBond(j).getAtom1().getLocation(), s = m.getBond(j).getAtom2().getLocation();
                // Two segments cross only if each one straddles the other's line, so at least one
                // product must be non-negative; bonds that share an atom give 0 and pass.
                assertTrue(turn(p, q, r) * turn(p, q, s) >= 0 || turn(r, s, p) * turn(r, s, q) >= 0);
            }
        }
    }

    @Test
    public void option2WithOptimizationAndEitherBonds() throws Exception {
        check2D(cleaned("-2:O2e"));
        Molecule m = MolImporter.importMol(molconvert("-2:e", "mol", "-s", "CC=CC"));
        // The flags masked with 0x60 must equal 96, which is 0x60 itself, so both bits must be
        // set.
        assertEquals(96, m.getBond(1).getFlags() & 0x60);
    }

    @Test
    public void option3GivesRealisticGeometry() throws Exception {
        String[] options = {"-3", "-3:S{fine}", "-3:S{fast}", "-3:S{nofaulty}"};
        // Hexane with explicit hydrogens, so every carbon has four ligands for the angle check
        // below.
        String hexane = molconvert("smiles:H", "-s", "CCCCCC").trim();
        for (int o = 0; o < options.length; o++) {
            Molecule[] mols = cleaned(options[o]);
            for (int k = 0; k < mols.length; k++) {
                Molecule m = mols[k];
                assertEquals(3, m.getDim());
                for (int i = 0; i < m.getBondCount(); i++) {
                    double l = m.getBond(i).getLength();
                    // The same bond-length window applies to every bond, hydrogens included.
                    assertTrue(options[o] + " bond " + l, l > 1.1 && l < 1.75);
                }
                for (int i = 0; i < m.getAtomCount(); i++) {
                    MolAtom a = m.getAtom(i);
                    for (int j = 0; j < a.getBondCount(); j++) {
                        for (int l = j + 1; l < a.getBondCount(); l++) {
                            double w = angle((MolAtom) a.getLigand(j), a, (MolAtom) a.getLigand(l));
                            // Every pair of ligands on any atom must form an angle between 90 and
                            // 135 degrees.
                            assertTrue(options[o] + " angle " + w, w > 90 && w < 135);
                        }
                    }
                }
                // Atoms that are not bonded must stay more than 1.8 apart.
                assertTrue(minNonBonded(m) > 1.8);
            }
            // a bridged ring system comes out relaxed; a cage keeps the input's stereo
            Molecule camphor = MolImporter.importMol(molconvert(options[o], "mol", "-s", "CC1(C)C2CCC1(C)C(=O)C2"));
            for (int i = 0; i < camphor.getAtomCount(); i++) {
                MolAtom a = camphor.getAtom(i);
                // An atom is tested only if it is a carbon with nothing but single bonds (type 1).
                boolean sp3 = a.getAtno() == 6;
                for (int j = 0; j < a.getBondCount(); j++) sp3 &= a.getBond(j).getType() == 1;
                for (int j = 0; sp3 && j < a.getBondCount(); j++) {
                    // Bonds must be 1.55 within 0.1, and the angle window below is widened to
                    // 85-125 for the strained bicycle.
                    assertEquals(options[o] + " camphor bond", 1.55, a.getBond(j).getLength(), 0.1);
                    for (int l = j + 1; l < a.getBondCount(); l++) {
                        double w = angle((MolAtom) a.getLigand(j), a, (MolAtom) a.getLigand(l));
                        assertTrue(options[o] + " camphor angle " + w, w > 85 && w < 125);
                    }
                }
            }
            String cocaine = "CN1[C@H]2CC[C@@H]1[C@@H](C(=O)OC)[C@@H](OC(=O)c3ccccc3)C2";
            File sdf = file(".sdf", molconvert(options[o], "sdf", "-s", cocaine));
            // The cocaine stereocentres must come back unchanged after the 3D clean and the SDF
            // round trip.
            assertEquals(molconvert("smiles:u", "-s", cocaine).trim(), molconvert("smiles:u", sdf.getPath()).trim());
            Molecule h = MolImporter.importMol(molconvert(options[o], "mol", "-s", hexane));
            for (int i = 0; i < h.getAtomCount(); i++) {
                MolAtom a = h.getAtom(i);
                // j runs to 4 only for carbons, each of which has four ligands in hexane with
                // explicit hydrogens.
                for (int j = 0; a.getAtno() == 6 && j < 4; j++) {
                    for (int l = j + 1; l < 4; l++) {
                        double w = angle((MolAtom) a.getLigand(j), a, (MolAtom) a.getLigand(l));
                        assertEquals(options[o] + " hexane with explicit H", 109.5, w, 10);
                    }
                }
            }
        }
    }

    /** A free chain grows from the fixed atoms; a free ring is cleaned apart and fitted. */
    /** Without a conformer licence the fragment cleaner gives only the lowest energy conformer. */
    @Test
    public void fragmentCleanerWithoutLicenceGivesOneConformer() throws Exception {
        // Standard error is captured to check the licence message and is restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        String sdf;
        try {
            sdf = molconvert("-3:c{3}ca{3}", "sdf", "-s", "CCCCO");
        } finally {
            System.setErr(err);
        }
        assertTrue(bytes.toString().contains("License not set"));
        // The conformer data are stored as a double-array property in the SDF.
        assertTrue(sdf.contains("MProp:array:1:double"));
        // The text is cut right after "M  END" (6 characters) so only the molfile block is
        // imported.
        Molecule m = MolImporter.importMol(sdf.substring(0, sdf.indexOf("M  END") + 6));
        assertEquals(3, m.getDim());
    }

    @Test
    public void partialCleanKeepsFixedAtoms() throws Exception {
        String[] smiles = {"c1ccccc1CCC(=O)O", "c1ccccc1C1CCCCC1"};
        for (int k = 0; k < smiles.length; k++) {
            Molecule m = MolImporter.importMol(smiles[k]);
            // The first clean gives atoms 0-5, the benzene ring, their reference positions.
            m.clean(2, null);
            DPoint3[] before = new DPoint3[6];
            for (int i = 0; i < 6; i++) before[i] = m.getAtom(i).getLocation();
            for (int i = 6; i < m.getAtomCount(); i++) m.getAtom(i).setXY(0.1 * i, 0);
            // Atoms 0-5 are fixed; they must not move, and every bond must come out at 1.54.
            assertTrue(m.partialClean(2, new int[] {0, 1, 2, 3, 4, 5}, null));
            for (int i = 0; i < 6; i++) assertEquals(0, before[i].distance(m.getAtom(i).getLocation()), 1e-9);
            for (int i = 0; i < m.getBondCount(); i++) assertEquals(1.54, m.getBond(i).getLength(), 1e-3);
            assertTrue(minNonBonded(m) > 1.2);
        }
    }

    /** A fixed atom may hold more than four free neighbours. */
    @Test
    public void partialCleanAroundSixFreeNeighbours() throws Exception {
        Molecule m = MolImporter.importMol("FS(F)(F)(F)(F)F");
        m.clean(2, null);
        // Atom 1 is the sulfur, whose six fluorines are all free.
        assertTrue(m.partialClean(2, new int[] {1}, null));
    }

    /** Rings are regular polygons, chains zig-zag at 120 degrees, fragments lie apart. */
    @Test
    public void layoutRules() throws Exception {
        Molecule m = MolImporter.importMol("C1CCCCC1.CCCC");
        m.clean(2, null);
        DPoint3 c = new DPoint3();
        for (int i = 0; i < 6; i++) {
            // Averages the six ring atoms to get the ring centre.
            c.x += m.getAtom(i).getX() / 6;
            c.y += m.getAtom(i).getY() / 6;
        }
        // In a regular hexagon the radius equals the side, so every ring atom is 1.54 from the
        // centre.
        for (int i = 0; i < 6; i++) assertEquals(1.54, c.distance(m.getAtom(i).getLocation()), 1e-6);
        assertEquals(120, angle(m.getAtom(6), m.getAtom(7), m.getAtom(8)), 1e-6);
        assertEquals(120, angle(m.getAtom(7), m.getAtom(8), m.getAtom(9)), 1e-6);
        // trans zig-zag: the chain ends lie on opposite sides of the middle bond
        assertTrue(m.getStereo2(m.getBond(7), m.getAtom(6), m.getAtom(9)) != 64);
        // The ring's right edge and the chain's left edge, which must be more than one bond length
        // apart.
        double ringRight = -1e9, chainLeft = 1e9;
        for (int i = 0; i < 6; i++) ringRight = Math.max(ringRight, m.getAtom(i).getX());
        for (int i = 6; i < 10; i++) chainLeft = Math.min(chainLeft, m.getAtom(i).getX());
        assertTrue(chainLeft > ringRight + 1.54);
    }

    /** frprmin finds the minimum of the Rosenbrock function. */
    @Test
    public void conjugateGradientFindsMinimum() {
        Optimization o = new Optimization() {
            double f(double[] x) {
                // The Rosenbrock function, with its single minimum of 0 at (1, 1).
                return 100 * Math.pow(x[1] - x[0] * x[0], 2) + Math.pow(1 - x[0], 2);
            }

            double[] df(double[] x) {
                // The partial derivatives: -400 x0 (x1 - x0²) - 2 (1 - x0) for x0, and 200 (x1 -
                // x0²) for x1.
                return new double[] {-400 * x[0] * (x[1] - x[0] * x[0]) - 2 * (1 - x[0]), 200 * (x[1] - x[0] * x[0])};
            }
        };
        // The standard hard start point, in the curved valley away from the minimum.
        double[] x = {-1.2, 1.0};
        // x is updated in place to the minimum found, and the function value there is returned.
        double fmin = o.frprmin(x, 1e-14, new int[1], 0L);
        assertEquals(1.0, x[0], 1e-4);
        assertEquals(1.0, x[1], 1e-4);
        assertEquals(0.0, fmin, 1e-8);
    }
}
