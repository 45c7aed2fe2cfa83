/*
 * Runs MolSearch with queries built by smiles(), which imports and aromatizes, and by smarts(),
 * which reads in query mode and aromatizes. hits() sets the query and the target, then formats
 * findAll as one list per hit of target atom indices in query-atom order, or "no hit" when findAll
 * returns null. Each test configures its own MolSearch for the search type, charge, isotope,
 * stereo, bond or filter options. Other tests cover R-group queries, RgSearch main, reaction
 * queries, RGroupDecomposition's licence check and the SMARTS parse error.
 */
package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.LicenseException;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * MolSearch on SMILES, SMARTS, R-group and reaction queries, its search types and options, and the
 * matching rules the searches rest on.
 */
public class MolSearchTest {

    /**
     * Aromatizes, so that Kekule and aromatic input take the same form before matching.
     */
    static Molecule smiles(String s) throws Exception {
        Molecule m = MolImporter.importMol(s);
        m.aromatize();
        return m;
    }

    static Molecule smarts(String s) throws Exception {
        // Query mode is set before read(), so the text is read as a SMARTS query rather than as a
        // plain molecule.
        MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes()), "smarts");
        mi.setQueryMode(true);
        Molecule m = mi.read();
        m.aromatize();
        return m;
    }

    /** Returns all hits of the query in the target, or "no hit". */
    static String hits(MolSearch ms, Molecule query, String target) throws Exception {
        // The query is set before the target on every call, so a single MolSearch can be reused
        // for several hits() calls.
        ms.setQuery(query);
        ms.setTarget(smiles(target));
        int[][] all = ms.findAll();
        // For example, C(=O)O in CC(=O)O gives [[1, 2, 3]]: query atoms 0, 1 and 2 fall on target
        // atoms 1, 2 and 3.
        return all == null ? "no hit" : Arrays.deepToString(all);
    }

    static String hits(Molecule query, String target) throws Exception {
        return hits(new MolSearch(), query, target);
    }

    @Test
    public void smilesQueryHitAtoms() throws Exception {
        assertEquals("[[1, 2, 3]]", hits(smiles("C(=O)O"), "CC(=O)O"));
        assertEquals("no hit", hits(smiles("C(=O)N"), "CC(=O)O"));
        // An anonymous subclass sets the query and target in its instance initializer; CO occurs
        // in OCCO, so isMatching is true.
        assertTrue(new MolSearch() {{ setQuery(smiles("CO")); setTarget(smiles("OCCO")); }}.isMatching());
    }

    @Test
    public void smartsQueries() throws Exception {
        // ring, not, low-precedence and
        assertEquals("[[0], [1], [2]]", hits(smarts("[#6;R]"), "C1CC1C"));
        // In C1CC1C, atoms 0 to 2 form the ring, so atom 3 alone is a non-ring carbon.
        assertEquals("[[3]]", hits(smarts("[#6;!R]"), "C1CC1C"));
        // explicit hydrogens in the target leave ring membership on the right atoms
        assertEquals("[[1], [2], [3]]", hits(smarts("[#6;R]"), "[H]C1CC1.CCO"));
        // H count, negated
        assertEquals("no hit", hits(smarts("[N;!H0]"), "CN(C)C"));
        assertEquals("[[1]]", hits(smarts("[N;!H0]"), "CNC"));
        // recursive SMARTS: an oxygen single bonded to a carbonyl carbon
        assertEquals("[[3]]", hits(smarts("[O;$(OC=O)]"), "CC(=O)OC"));
        assertEquals("[[0]]", hits(smarts("[$([OH]c)]"), "Oc1ccccc1"));
        // charge
        assertEquals("[[3]]", hits(smarts("[O-]"), "CC(=O)[O-]"));
        assertEquals("no hit", hits(smarts("[O-]"), "CC(=O)O"));
        // aromatic and aliphatic atoms
        assertEquals("[[1]]", hits(smarts("[c;H0]"), "Cc1ccccc1"));
        assertEquals("[[0]]", hits(smarts("[C;H3]"), "Cc1ccccc1"));
    }

    @Test
    public void smartsBondQueries() throws Exception {
        // CCC1CC1 has chain atoms 0 and 1 and ring atoms 2, 3 and 4, so the non-ring single bonds
        // are 0-1 and 1-2.
        assertEquals("[[0, 1], [1, 2]]", hits(smarts("C-;!@C"), "CCC1CC1"));
        assertEquals("[[2, 3], [2, 4], [3, 4]]", hits(smarts("C@C"), "CCC1CC1"));
        // Propane has no double or triple bond.
        assertEquals("no hit", hits(smarts("C=,#C"), "CCC"));
        assertEquals("[[1, 2], [1, 6], [2, 3], [3, 4], [4, 5], [5, 6]]", hits(smarts("c:c"), "Oc1ccccc1"));
        // The ~ bond matches any bond; only atom 0 is an oxygen.
        assertEquals("[[0, 1]]", hits(smarts("O~C"), "OC(C)C"));
    }

    @Test
    public void atomListsAndHCounts() throws Exception {
        // The atom list matches the oxygen, target atom 2, so the hit is listed in query order as
        // [2, 1].
        assertEquals("[[2, 1]]", hits(smiles("[N,O]C"), "CCO"));
        // The carbon bonded to oxygen in tert-butanol has no hydrogens; in COC(C)(C)C, methyl atom
        // 0 is bonded to oxygen atom 1.
        assertEquals("no hit", hits(smarts("[C;H3]O"), "CC(C)(C)O"));
        assertEquals("[[0, 1]]", hits(smarts("[C;H3]O"), "COC(C)(C)C"));
        assertEquals("[[0, 1]]", hits(smarts("[!#6;!#1][C;H2]"), "OCC"));
        // the molfile any atom '*'
        assertEquals("[[1, 3]]", hits(MolImporter.importMol("\n\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 *   0  0\n    1.0000    0.0000    0.0000 O   0  0\n  1  2  1  0\nM  END\n"), "CC(=O)O"));
    }

    @Test
    public void aromaticityIsMatched() throws Exception {
        // The Kekule query is aromatized by smiles(), so it matches toluene's ring atoms 1 to 6;
        // saturated cyclohexane does not.
        assertEquals("[[1, 2, 3, 4, 5, 6]]", hits(smiles("C1=CC=CC=C1"), "Cc1ccccc1"));
        assertEquals("no hit", hits(smiles("C1CCCCC1"), "Cc1ccccc1"));
        // a standardizer aromatizes the Kekule forms of query and target
        MolSearch ms = new MolSearch();
        // The molecules below are imported without smiles() and so are not aromatized; the
        // standardizer is what lets the Kekule query hit the ring.
        ms.setStandardizer(new beldetia.reaction.Standardizer("aromatize"), true, true);
        ms.setQuery(MolImporter.importMol("C1=CC=CC=C1"));
        ms.setTarget(MolImporter.importMol("CC1=CC=CC=C1"));
        assertEquals("[1, 2, 3, 4, 5, 6]", Arrays.toString(ms.findFirst()));
    }

    @Test
    public void exactAndPerfectSearch() throws Exception {
        MolSearch exact = new MolSearch();
        exact.setSearchType(SearchConstants.EXACT);
        assertEquals("[[0, 1, 2]]", hits(exact, smiles("CCO"), "CCO"));
        // In EXACT mode a fragment of the target is not a hit.
        assertEquals("no hit", hits(exact, smiles("CO"), "CCO"));
        MolSearch perfect = new MolSearch();
        perfect.setSearchType(SearchConstants.PERFECT);
        // In PERFECT mode a charged query atom does not match the neutral target oxygen.
        assertEquals("no hit", hits(perfect, smiles("CC[O-]"), "CCO"));
    }

    @Test
    public void chargeAndIsotopeOptions() throws Exception {
        // By default a charged query atom needs a charged target atom, but an uncharged query atom
        // matches a charged one.
        assertEquals("no hit", hits(smiles("C[O-]"), "CCO"));
        assertEquals("[[1, 2]]", hits(smiles("CO"), "CC[O-]"));
        MolSearch exactCharge = new MolSearch();
        exactCharge.setOption(SearchConstants.OPTION_CHARGE_MATCHING, SearchConstants.CHARGE_MATCHING_EXACT);
        assertEquals("no hit", hits(exactCharge, smiles("CO"), "CC[O-]"));
        // A labelled query atom does not match an unlabelled one by default;
        // ISOTOPE_MATCHING_IGNORE allows the hit.
        assertEquals("no hit", hits(smiles("[13CH3]O"), "CO"));
        MolSearch ignoreIsotope = new MolSearch();
        ignoreIsotope.setOption(SearchConstants.OPTION_ISOTOPE_MATCHING, SearchConstants.ISOTOPE_MATCHING_IGNORE);
        assertEquals("[[0, 1]]", hits(ignoreIsotope, smiles("[13CH3]O"), "CO"));
    }

    /** Exact isotope matching of SMARTS trees: an isotope in the atom's AND group decides. */
    @Test
    public void exactIsotopeInSmartsAndGroup() throws Exception {
        MolSearch exact = new MolSearch();
        exact.setOption(SearchConstants.OPTION_ISOTOPE_MATCHING, SearchConstants.ISOTOPE_MATCHING_EXACT);
        assertEquals("[[0, 1]]", hits(exact, smarts("[13C&H3,N]O"), "[13CH3]O"));
        // With exact matching, a query AND group that gives no isotope does not match 13C, yet it
        // still matches ordinary carbon.
        assertEquals("no hit", hits(exact, smarts("[C&H3,N]O"), "[13CH3]O"));
        assertEquals("[[0, 1]]", hits(exact, smarts("[C&H3,N]O"), "CO"));
    }

    @Test
    public void stereoIsMatched() throws Exception {
        // The trans query matches a trans target and fails on the cis one; the chirality mismatch
        // fails for both SMILES and SMARTS.
        assertEquals("[[0, 1, 2, 3]]", hits(smiles("C/C=C/C"), "C/C=C/CC"));
        assertEquals("no hit", hits(smiles("C/C=C/C"), "C/C=C\\CC"));
        assertEquals("no hit", hits(smiles("N[C@@H](C)C(=O)O"), "N[C@H](C)C(=O)O"));
        assertEquals("no hit", hits(smarts("N[C@@H](C)C(=O)O"), "N[C@H](C)C(=O)O"));
        MolSearch noStereo = new MolSearch();
        noStereo.setStereoSearch(false);
        assertEquals("[[0, 1, 2, 3, 4, 5]]", hits(noStereo, smiles("N[C@@H](C)C(=O)O"), "N[C@H](C)C(=O)O"));
        // With stereo off, the query still fails here: the central carbon of this target has no
        // hydrogen, so the [C@@H] H count rules it out.
        assertEquals("no hit", hits(noStereo, smarts("N[C@@H](C)C(=O)O"), "CC(C)(N)C(=O)O"));
    }

    @Test
    public void exactBondMatchingComparesQueryBonds() throws Exception {
        MolSearch ms = new MolSearch();
        ms.setExactBondMatching(true);
        // With exact bond matching, the single-or-double query bond does not match a plain single
        // bond; by default it does.
        assertEquals("no hit", hits(ms, smarts("C-,=C"), "CC"));
        assertEquals("[[0, 1]]", hits(smarts("C-,=C"), "CC"));
    }

    @Test
    public void filterSetAfterASearchApplies() throws Exception {
        MolSearch ms = new MolSearch();
        assertEquals("[[1, 2]]", hits(ms, smiles("CO"), "CCO"));
        // The filter is set after a search and applies to the next findAll on the same query and
        // target; ethanol fails mass() > 1000, so the result is null.
        ms.setFilter("mass() > 1000");
        assertEquals(null, ms.findAll());
    }

    /**
     * Chlorobenzene's Cl becomes R1; the members are Cl and methoxy, each attached through its
     * atom 0.
     */
    static RgMolecule rgroupQuery() throws Exception {
        RgMolecule rg = new RgMolecule();
        Molecule root = smiles("Clc1ccccc1");
        root.getAtom(0).setAtno(MolAtom.RGROUP);
        root.getAtom(0).setRgroup(1);
        rg.setRoot(root);
        for (String member : new String[] {"Cl", "OC"}) {
            Molecule m = smiles(member);
            m.getAtom(0).setAttach(1);
            rg.addRgroup(1, m);
        }
        return rg;
    }

    @Test
    public void rgroupQueryHits() throws Exception {
        // In anisole the ring is atoms 2 to 7 and R1 is methoxy; bromine is not a member, so
        // bromobenzene has no hit.
        assertEquals("[[2, 3, 4, 5, 6, 7]]", hits(rgroupQuery(), "COc1ccccc1"));
        assertEquals("no hit", hits(rgroupQuery(), "Brc1ccccc1"));
        // a second search of the same target starts again from the first member
        MolSearch ms = new MolSearch();
        // In the two-fragment target, chlorobenzene's ring (atoms 9 to 14) is listed before
        // anisole's ring (2 to 7).
        assertEquals("[[9, 10, 11, 12, 13, 14], [2, 3, 4, 5, 6, 7]]", hits(ms, rgroupQuery(), "COc1ccccc1.Clc1ccccc1"));
        // A second findAll on the same instance and target must again find both hits.
        assertEquals(2, ms.findAll().length);
    }

    @Test
    public void reactionQuery() throws Exception {
        String target = "[CH3:1][C:2](=[O:3])[OH:4].[OH:5][CH2:6][CH3:7]>>[CH3:1][C:2](=[O:3])[O:5][CH2:6][CH3:7]";
        // Target atoms 0 to 6 are the reactants and 7 to 12 the product; the hit covers reactant
        // atoms 0 to 3 and product atoms 7 to 11.
        assertEquals("[[0, 1, 2, 3, 7, 8, 9, 10, 11]]", hits(smiles("C[C:1](=O)O>>C[C:1](=O)OC"), target));
        assertEquals("no hit", hits(smiles("C[C:1](=O)O>>C[C:1](=O)N"), target));
        assertEquals("[[1, 2, 3, 8, 9, 10, 11]]", hits(smarts("[C:1](=O)[OX2H1]>>[C:1](=O)O[#6]"), target));
        // mapped atoms must keep their partners
        assertEquals("no hit", hits(smiles("[CH3:1]C(=O)O>>C[C:1](=O)OC"), target));
        // a reaction query finds nothing in a molecule
        assertEquals("no hit", hits(smiles("CO>>CO"), "CO"));
    }

    @Test
    public void rgSearchMainPrintsItsHits() throws Exception {
        // Anisole matches through the methoxy member and 2-chlorotoluene through Cl, but
        // bromobenzene does not, hence 3 searched and 2 hits.
        java.io.File q = java.io.File.createTempFile("rgquery", ".mol");
        java.io.File t = java.io.File.createTempFile("targets", ".smi");
        q.deleteOnExit();
        t.deleteOnExit();
        java.nio.file.Files.write(q.toPath(), rgroupQuery().toFormat("mol").getBytes());
        java.nio.file.Files.write(t.toPath(), "COc1ccccc1\nBrc1ccccc1\nClc1ccccc1C\n".getBytes());
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(bytes, true));
        try {
            RgSearch.main(new String[] {q.getPath(), t.getPath()});
        } finally {
            System.setOut(out);
        }
        assertTrue(bytes.toString(), bytes.toString().contains("Total molecules searched:3\nHits:2\n"));
    }

    @Test
    public void rgroupDecompositionIsLicenceChecked() throws Exception {
        Molecule scaffold = smiles("Clc1ccccc1");
        scaffold.getAtom(0).setAtno(MolAtom.RGROUP);
        scaffold.getAtom(0).setRgroup(1);
        RGroupDecomposition rd = new RGroupDecomposition();
        rd.setQuery(scaffold);
        rd.setTarget(smiles("CCOc1ccccc1"));
        int[] hit = rd.findFirst();
        // The ligand replacing R1 on the ethoxybenzene target is written as CCO.
        assertEquals("CCO", rd.findLigands(hit)[0].toFormat("smiles").trim());
        try {
            // Up to ten calls are allowed before the LicenseException must come; if none is
            // thrown, fail() is reached.
            for (int i = 0; i < 10; i++) {
                rd.findLigandIds(hit);
            }
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license key has been found for RGroupDecomposition"));
        }
    }

    @Test
    public void wrongSmartsGivesTheParserError() throws Exception {
        Molecule q = smiles("CC");
        // Attaches a SMARTS string to query atom 0; both ethane carbons have four connections, so
        // the search matches.
        q.getAtom(0).setQuerystr("[C;X4]");
        MolSearch ms = new MolSearch();
        ms.setQuery(q);
        ms.setTarget(smiles("CC"));
        assertTrue(ms.isMatching());
        try {
            smarts("[C;&]C");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Error in smarts atom expression"));
        }
    }
}
