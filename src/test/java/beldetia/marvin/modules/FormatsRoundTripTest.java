/*
 * Round-trips structures through MolExporter and MolImporter in memory: a molfile string is
 * parsed, exported in a named format to a byte array, read back, and compared as SMILES. ACID, a
 * 3D acetic acid with explicit hydrogens, serves the formats that keep bond orders. ETHANOL, which
 * has only single bonds, serves the coordinate formats, where import options such as b or cube:b
 * give bonds back. Further cases build small inputs by hand or load the tripeptide.pdb resource to
 * check bond perception, charges, residue names, serialization limits and the messages of damaged
 * input.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Scanner;

import org.junit.Test;

/**
 * The formats that molconvert loads by name: each one written by MolExporter and read back by
 * MolImporter, then the rules of PDB, peptide and wrapped input that they rest on.
 */
public class FormatsRoundTripTest {

    /**
     * The counts line gives 8 atoms and 7 bonds, matching the blocks below. Bond 2-3, the C=O, is
     * the only double bond.
     */
    private static final String ACID = "acetic acid\n  Marvin  01012500003D\n\n"
        + "  8  7  0  0  0  0            999 V2000\n"
        + atom(0, 0, 0, "C") + atom(1.5, 0, 0, "C") + atom(2.105, 1.048, 0, "O")
        + atom(2.17, -1.16, 0, "O") + atom(3.13, -1.06, 0, "H") + atom(-0.363, 1.028, 0, "H")
        + atom(-0.363, -0.514, 0.89, "H") + atom(-0.363, -0.514, -0.89, "H")
        + "  1  2  1\n  2  3  2\n  2  4  1\n  4  5  1\n  1  6  1\n  1  7  1\n  1  8  1\nM  END\n";
    /**
     * Every hydrogen is explicit in the molfile, so the SMILES read back keeps them as [H] atoms.
     */
    private static final String ACID_SMILES = "[H]OC(=O)C([H])([H])[H]";

    /** Ethanol in 3D: formats without bond orders give it back whole. */
    private static final String ETHANOL = "ethanol\n  Marvin  01012500003D\n\n"
        + "  9  8  0  0  0  0            999 V2000\n"
        + atom(0, 0, 0, "C") + atom(1.52, 0, 0, "C") + atom(1.986, 1.352, 0, "O")
        + atom(2.93, 1.52, 0, "H") + atom(-0.363, 1.028, 0, "H") + atom(-0.363, -0.514, 0.89, "H")
        + atom(-0.363, -0.514, -0.89, "H") + atom(1.883, -0.514, 0.89, "H")
        + atom(1.883, -0.514, -0.89, "H")
        + "  1  2  1\n  2  3  1\n  3  4  1\n  1  5  1\n  1  6  1\n  1  7  1\n  2  8  1\n  2  9  1\nM  END\n";
    private static final String ETHANOL_SMILES = "[H]OC([H])([H])C([H])([H])[H]";

    /**
     * Expected SMILES of the tripeptide.pdb resource: water and ethanol groups first, then the
     * Ala-Gly-Ser chain with its two stereo centres.
     */
    private static final String TRIPEPTIDE_SMILES = "O.CCO.C[C@H](N)C(=O)NCC(=O)N[C@@H](CO)C=O";

    private static String atom(double x, double y, double z, String sym) {
        // A fixed-width molfile atom line: three coordinates in 10.4f columns, the symbol
        // left-justified in three, then twelve zero fields.
        return String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n", x, y, z, sym);
    }

    private static Molecule read(String text, String opts) throws Exception {
        // The text is encoded as UTF-8 before MolImporter gets it. Callers pass null opts wherever
        // the importer must recognise the format from the content.
        return read(text.getBytes("UTF-8"), opts);
    }

    private static Molecule read(byte[] bytes, String opts) throws Exception {
        return new MolImporter(new ByteArrayInputStream(bytes), opts).read();
    }

    private static byte[] write(Molecule m, String fmt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes are taken only after close().
        MolExporter ex = new MolExporter(out, fmt);
        ex.write(m);
        ex.close();
        return out.toByteArray();
    }

    /** Writes the mol file in fmt, reads it back with the import options and gives SMILES. */
    private static String roundTrip(String molfile, String fmt, String opts) throws Exception {
        // Three steps: parse the molfile without options, export it as fmt, then import those
        // bytes with opts. trim drops surrounding whitespace such as a final newline.
        return read(write(read(molfile, null), fmt), opts).toFormat("smiles").trim();
    }

    private static String resource(String name) {
        InputStream is = FormatsRoundTripTest.class.getResourceAsStream(name);
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one token.
        return new Scanner(is, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void cxsmiles() throws Exception {
        assertEquals(ACID_SMILES, roundTrip(ACID, "cxsmiles", null));
    }

    @Test
    public void cxsmarts() throws Exception {
        assertEquals(ACID_SMILES, roundTrip(ACID, "cxsmarts", null));
    }

    @Test
    public void mrv() throws Exception {
        assertEquals(ACID_SMILES, roundTrip(ACID, "mrv", null));
    }

    /** An atom reference of a graphic object keeps naming the structure that holds the atom. */
    @Test
    public void mrvAtomReferenceToSecondStructure() throws Exception {
        // Both structures have an atom with id a2, so only the molecule prefix m2 tells which one
        // the first point refers to. The export must keep m2.a2.
        String mrv = "<cml>\n<MDocument>\n<MChemicalStruct><molecule molID=\"m1\">"
            + "<atomArray atomID=\"a1 a2\" elementType=\"C O\" x2=\"0 1\" y2=\"0 0\"/>"
            + "</molecule></MChemicalStruct>\n<MChemicalStruct><molecule molID=\"m2\">"
            + "<atomArray atomID=\"a1 a2\" elementType=\"N S\" x2=\"3 4\" y2=\"0 0\"/>"
            + "</molecule></MChemicalStruct>\n<MPolyline id=\"o3\"><MAtomSetPoint atomRefs=\"m2.a2\"/>"
            + "<MAtomSetPoint atomRefs=\"m1.a1\"/></MPolyline>\n</MDocument>\n</cml>\n";
        String out = new String(write(read(mrv, null), "mrv"), "UTF-8");
        // The whole export is the assertion message, so a failure shows what was written.
        assertTrue(out, out.contains("<MAtomSetPoint atomRefs=\"m2.a2\" />"));
    }

    @Test
    public void cmlWithArrays() throws Exception {
        assertEquals(ACID_SMILES, roundTrip(ACID, "cml:A", null));
    }

    @Test
    public void mol2() throws Exception {
        assertEquals(ACID_SMILES, roundTrip(ACID, "mol2", null));
    }

    @Test
    public void sybyl() throws Exception {
        assertEquals(ACID_SMILES, roundTrip(ACID, "sybyl", null));
    }

    @Test
    public void abbrevgroup() throws Exception {
        // The abbrevgroup export is read back with the abbrevgroup: import option.
        assertEquals(ACID_SMILES, roundTrip(ACID, "abbrevgroup", "abbrevgroup:"));
    }

    @Test
    public void gzip() throws Exception {
        // gzip: wraps an inner format. A reaction SMILES goes through gzip:rdf and comes back as
        // the same reaction.
        assertEquals(ACID_SMILES, roundTrip(ACID, "gzip:mrv", null));
        assertEquals("CC=O>>CCO", read(write(read("CC=O>>CCO", null), "gzip:rdf"), null).toFormat("smiles").trim());
    }

    @Test
    public void base64() throws Exception {
        // Here the import option names both layers, base64 around mrv.
        assertEquals(ACID_SMILES, roundTrip(ACID, "base64:mrv", "base64:mrv"));
    }

    @Test
    public void pdb() throws Exception {
        assertEquals(ETHANOL_SMILES, roundTrip(ETHANOL, "pdb", null));
    }

    @Test
    public void xyz() throws Exception {
        // The xyz export carries no bonds; option b makes the importer rebuild them, giving
        // ethanol back.
        assertEquals(ETHANOL_SMILES, roundTrip(ETHANOL, "xyz", "b"));
        // Methane exported by molconvert with -3 as xyz:H. Each of the four hydrogens lies 1.09
        // from the carbon, and i%4+1 pairs hydrogens 1-2, 2-3, 3-4 and 4-1, each 1.78 apart, as in
        // a tetrahedron.
        Molecule ch4 = read(beldetia.formats.MolConverterTest.run("-3", "xyz:H", "-s", "C"), null);
        for (int i = 1; i < 5; i++) {
            assertEquals(1.09, ch4.getAtom(0).getLocation().distance(ch4.getAtom(i).getLocation()), 1e-3);
            assertEquals(1.78, ch4.getAtom(i).getLocation().distance(ch4.getAtom(i % 4 + 1).getLocation()), 1e-2);
        }
    }

    /** Guessing bond orders leaves a lone noble gas atom neutral. */
    @Test
    public void xyzLoneNobleGasStaysNeutral() throws Exception {
        // The argon atom sits 5 units from the water along each axis, so it gets no bond and no
        // charge.
        String xyz = "4\nwater and argon\nO 0 0 0\nH 0.957 0 0\nH -0.24 0.927 0\nAr 5 5 5\n";
        assertEquals("[Ar].[H]O[H]", read(xyz, "xyz:b").toFormat("smiles").trim());
    }

    /** Guessed bond orders follow the lengths: short bonds are double or triple. */
    @Test
    public void xyzBondOrdersFromLengths() throws Exception {
        // The C-C distances are 1.2 and 1.34 with C-H at 1.06. The shorter gives a triple bond and
        // the longer a double bond, and HCN's C-N distance of 1.16 also gives a triple bond.
        String ethyne = "4\nethyne\nC 0 0 0\nC 1.2 0 0\nH -1.06 0 0\nH 2.26 0 0\n";
        String ethene = "6\nethene\nC 0 0 0\nC 1.34 0 0\nH -0.55 0.93 0\nH -0.55 -0.93 0\n"
            + "H 1.89 0.93 0\nH 1.89 -0.93 0\n";
        assertEquals("[H]C#C[H]", read(ethyne, "xyz:b").toFormat("smiles").trim());
        // The ethene SMILES carries / and \ marks taken from the planar geometry.
        assertEquals("[H]\\C([H])=C(/[H])[H]", read(ethene, "xyz:b").toFormat("smiles").trim());
        assertEquals("[H]C#N", read("3\nHCN\nH -1.07 0 0\nC 0 0 0\nN 1.16 0 0\n", "xyz:b").toFormat("smiles").trim());
    }

    @Test
    public void cube() throws Exception {
        assertEquals(ETHANOL_SMILES, roundTrip(ETHANOL, "cube", "cube:b"));
    }

    /** A negative grid count marks an axis in angstroms: read with the grid, nothing is scaled. */
    @Test
    public void cubeAngstromAxesWithGrid() throws Exception {
        // The header holds comment lines a and b, one atom at origin zero, then three axis lines,
        // each with count -1 and step 2.0. The atom line gives atomic number 6, charge 6.0 and x
        // 1.5, followed by a single grid value.
        String cube = "a\nb\n    1    0.000000    0.000000    0.000000\n"
            + "   -1    2.000000    0.000000    0.000000\n   -1    0.000000    2.000000    0.000000\n"
            + "   -1    0.000000    0.000000    2.000000\n    6    6.000000    1.500000    0.000000    0.000000\n"
            + " 0.00000E0\n";
        Molecule m = read(cube, "cube:V");
        // With cube:V the grid is kept as VolumetricData. The atom x stays 1.5 and step[0] stays
        // 2.0, exactly as given.
        assertEquals(1.5, m.getAtom(0).getX(), 1e-6);
        assertEquals(2.0, ((VolumetricData) m.getPropertyObject(VolumetricData.PROPKEY)).step[0], 1e-6);
    }

    @Test
    public void peptide() throws Exception {
        // Three-letter residue text becomes a molecule and goes through SMILES and back. peptide
        // export then restores the three-letter names, and peptide:1 gives one-letter codes.
        Molecule m = read("AlaGlySerTrp", null);
        Molecule back = read(m.toFormat("smiles"), null);
        assertEquals("AlaGlySerTrp", new String(write(back, "peptide"), "UTF-8").trim());
        assertEquals("AGSW", new String(write(back, "peptide:1"), "UTF-8").trim());
    }

    /** Java serialization: what MolExporter writes, MolImporter reads from any stream. */
    @Test
    public void serializedMolecule() throws Exception {
        // The format name is the fully qualified class name, and reading with null options
        // recognises the stream.
        assertEquals(ACID_SMILES, roundTrip(ACID, "beldetia.struc.Molecule", null));
    }

    /** A reaction keeps its arrow through serialization. */
    @Test
    public void serializedReactionArrow() throws Exception {
        // The reaction element carries arrow coordinates x1,y1 and x2,y2. After serializing and
        // deserializing, the mrv export must write the same four values.
        String mrv = "<cml><MDocument><MChemicalStruct><reaction x1=\"2.0\" y1=\"0.5\" x2=\"5.5\" y2=\"0.5\">"
            + "<reactantList><molecule molID=\"m1\"><atomArray atomID=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>"
            + "</molecule></reactantList><productList><molecule molID=\"m2\"><atomArray atomID=\"a1\" "
            + "elementType=\"O\" x2=\"8\" y2=\"0\"/></molecule></productList></reaction></MChemicalStruct>"
            + "</MDocument></cml>\n";
        byte[] ser = write(read(mrv, null), "beldetia.struc.Molecule");
        String out = new String(write(read(ser, null), "mrv"), "UTF-8");
        assertTrue(out, out.contains("<reaction x1=\"2.0\" y1=\"0.5\" x2=\"5.5\" y2=\"0.5\">"));
    }

    /** A serialized object of a class that no molecule holds is refused before it is built. */
    @Test
    public void serializedOtherObjectIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(out);
        // A File is serializable but belongs to no molecule. Reading must fail with
        // InvalidClassException, whose message carries the REJECTED status that a Java
        // serialization filter reports.
        oos.writeObject(new java.io.File("acid.mol"));
        oos.close();
        try {
            read(out.toByteArray(), null);
            fail("a File was read as a molecule");
        } catch (java.io.InvalidClassException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("REJECTED"));
        }
    }

    @Test
    public void nullExportWritesNothing() throws Exception {
        assertEquals(0, write(read(ACID, null), "null").length);
    }

    /** Base64 of gzip hands the options after the inner format on to it. */
    @Test
    public void base64GzipPassesInnerOptions() throws Exception {
        // Three layers: base64 around gzip around xyz. Reading with b alone must find both outer
        // layers and pass b on to xyz, and the fully spelt base64:gzip:xyz:b must give the same.
        byte[] b = write(read(ETHANOL, null), "base64:gzip:xyz");
        assertEquals(ETHANOL_SMILES, read(b, "b").toFormat("smiles").trim());
        assertEquals(ETHANOL_SMILES, read(b, "base64:gzip:xyz:b").toFormat("smiles").trim());
    }

    /**
     * Residue templates bond the chain atoms and join the residues, CONECT records bond the
     * hetero group, and without them its bonds come from coordinates within the cut-off f#.
     */
    @Test
    public void pdbBondsWithAndWithoutConect() throws Exception {
        String pdb = resource("tripeptide.pdb");
        // Every CONECT line is removed, leaving bonds to the residue templates and to distances.
        String noConect = pdb.replaceAll("CONECT.*\n", "");
        assertEquals(TRIPEPTIDE_SMILES, read(pdb, null).toFormat("smiles").trim());
        assertEquals(TRIPEPTIDE_SMILES, read(noConect, null).toFormat("smiles").trim());
        // With the cut-off f0.5, CONECT records still bond the hetero groups. Without them the
        // hetero atoms stay unbonded, so the SMILES starts with the separate atoms C, C, O, O.
        assertEquals(TRIPEPTIDE_SMILES, read(pdb, "f0.5").toFormat("smiles").trim());
        assertTrue(read(noConect, "f0.5").toFormat("smiles").startsWith("C.C.O.O."));
        // A hetero group with no CONECT records: bonds come from distances alone, Cl-C 1.77, C-C
        // about 1.53 and C-Br 1.94, giving ClCCBr.
        String dce = "HETATM    1 CL   DCE A   1       0.000   0.000   0.000\n"
            + "HETATM    2  C1  DCE A   1       1.770   0.000   0.000\n"
            + "HETATM    3  C2  DCE A   1       2.300   1.440   0.000\n"
            + "HETATM    4 BR   DCE A   1       4.240   1.440   0.000\nEND\n";
        assertEquals("ClCCBr", read(dce, null).toFormat("smiles:u").trim());
    }

    /** Residue names and atom names survive PDB and MRV export through ResidueInfo. */
    @Test
    public void residueAtomNames() throws Exception {
        Molecule m = read(resource("tripeptide.pdb"), null);
        String pdb = new String(write(m, "pdb"), "UTF-8");
        // Fixed PDB columns: ATOM serial 15, atom name OG, residue SER, residue number 3. Atom 16,
        // a carbon, is written as HETATM of residue UNK 0.
        assertTrue(pdb, pdb.contains("ATOM     15  OG  SER     3"));
        assertTrue(pdb, pdb.contains("HETATM   16  C   UNK     0"));
        String mrv = new String(write(m, "mrv"), "UTF-8");
        assertTrue(mrv, mrv.contains("OG"));
        assertEquals(TRIPEPTIDE_SMILES, read(mrv, null).toFormat("smiles").trim());
        // getAtomId maps a residue type and atom name to an id, and getAtomName maps the id back.
        // For residue type 0, OG gives id 0.
        int ser = MolAtom.residueTypeOf("Ser");
        assertEquals("OG", ResidueInfo.getAtomName(ser, ResidueInfo.getAtomId(ser, "OG")));
        assertEquals(0, ResidueInfo.getAtomId(0, "OG"));
    }

    /** The charge columns hold digit then sign, as written and as read. */
    @Test
    public void pdbCharges() throws Exception {
        Molecule m = read("[Na+].[Cl-]", null);
        String pdb = new String(write(m, "pdb"), "UTF-8");
        // Na+ ends its line as Na1+, and reading the PDB text back restores both ions.
        assertTrue(pdb, pdb.contains("Na1+\n"));
        assertEquals("[Na+].[Cl-]", read(pdb, null).toFormat("smiles").trim());
    }

    @Test
    public void pdbReaderSummary() throws Exception {
        java.io.File f = java.io.File.createTempFile("tripeptide", ".pdb");
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), resource("tripeptide.pdb").getBytes("UTF-8"));
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PDBReader.main prints a summary, so standard output is swapped for a buffer and restored
        // in finally. The checks read the name, the atom count of 19, a bond count of 2 and the
        // hetero id EOH.
        System.setOut(new PrintStream(bytes, true));
        try {
            PDBReader.main(new String[] {f.getPath()});
        } finally {
            System.setOut(out);
        }
        String s = bytes.toString();
        assertTrue(s, s.contains("name = TRIPEPTIDE\n"));
        assertTrue(s, s.contains("defined atom count = 19\n"));
        assertTrue(s, s.contains("bi.bondCount=2\n"));
        assertTrue(s, s.contains("hetId=EOH"));
    }

    @Test
    public void damagedFilesGiveTheModulesMessage() throws Exception {
        // Each damaged input must fail with a message containing the given text. The cases are an
        // xyz count of 5 with only two atom lines, model serial 0, residue Xyz, an unknown SMILES
        // extension, attachment point 9, a bond to a99, and the coordinate 1.5q00.
        assertFails("5\nx\nC 0 0 0\nC 1.5 0 0\n", null, "file truncated");
        assertFails("HEADER    X\nMODEL        0\nEND\n", null, "Bad model serial number");
        assertFails("AlaXyzGly", "peptide:", "Incorrect peptide format");
        assertFails("CCO |Q:1|", null, "unknown BeldeTia Extended SMILES feature");
        assertFails("Ala\tNC(C)C=O\t9\t4", "abbrevgroup:", "Invalid attachment point number 9");
        // The cml and mol2 cases start from a valid export and damage a single token.
        String cml = new String(write(read(ACID, null), "cml"), "UTF-8");
        assertFails(cml.replaceFirst("atomRefs2=\"a1 a2\"", "atomRefs2=\"a1 a99\""), null, "Atom a99 does not exist");
        String mol2 = new String(write(read(ACID, null), "mol2"), "UTF-8");
        assertFails(mol2.replaceFirst("1\\.5000", "1.5q00"), null, "Invalid X coordinate");
    }

    private static void assertFails(String text, String opts, String message) throws Exception {
        try {
            read(text, opts);
            fail("no error for " + message);
        } catch (java.io.IOException | RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /** The data files that the modules read ship with the main code. */
    @Test
    public void residueChargesAndAminoAcids() {
        // readPartialCharges is called before any lookup. Residue and atom names map to indices:
        // SER OG gives -0.6546 and VAL N gives -0.4157. The amino-acid source lists 20
        // three-letter import names.
        PDBResidues.readPartialCharges();
        int ser = PDBResidues.getResidueTypeId("SER");
        int val = PDBResidues.getResidueTypeId("VAL");
        assertEquals(-0.6546, PDBResidues.getPartialAtomCharge(ser, PDBResidues.getResidueAtomIndex(ser, "OG")), 1e-6);
        assertEquals(-0.4157, PDBResidues.getPartialAtomCharge(val, PDBResidues.getResidueAtomIndex(val, "N")), 1e-6);
        assertEquals(20, AminoAcidSource.getInstance().getImportNamesWithThreeLetters().length);
    }
}
