/*
 * Runs MolEnumerator's main and related classes as command-line jobs would run them, and captures
 * what they print. run swaps System.out for a stream on a byte buffer and restores it in finally,
 * so output printed before an exception stays in the buffer the caller passed in. data resolves
 * test resource files, and file writes a temporary .smi input. The tests cover help, counts,
 * enumeration that stops with a licence exception after ten structures, the valence filter, gzip
 * output, tautomers, aromatic forms, and the Supergraph licence check.
 */
package beldetia.enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/**
 * The jobs of the enumeration programs, run as their mains run them, without licence keys.
 */
public class MolEnumeratorTest {

    static String data(String name) {
        // getResource gives null for a missing resource, so a wrong name fails here with a
        // NullPointerException.
        return MolEnumeratorTest.class.getResource("/beldetia/enumeration/" + name).getPath();
    }

    static File file(String content) throws Exception {
        File f = File.createTempFile("enum", ".smi");
        f.deleteOnExit();
        // The content is ASCII, so the platform default charset of getBytes does not change it.
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    /** Runs MolEnumerator as its main does; what it printed before any exception is kept in out. */
    static String run(ByteArrayOutputStream bytes, String... args) throws Exception {
        PrintStream out = System.out;
        // Autoflush is on, so every line printed before an exception is already in the buffer.
        System.setOut(new PrintStream(bytes, true));
        try {
            MolEnumerator.main(args);
        } finally {
            // Restoring in finally keeps later tests printing to the real console even after a
            // LicenseException.
            System.setOut(out);
        }
        // The output is trimmed, so a one-line result compares as "18" with no newline.
        return bytes.toString().trim();
    }

    static String run(String... args) throws Exception {
        return run(new ByteArrayOutputStream(), args);
    }

    @Test
    public void helpWithoutArgumentsAndWithH() throws Exception {
        assertTrue(run().contains("Usage:"));
        assertTrue(run("-h").contains("enumerate [input file(s)] -e <enumeration-code>"));
    }

    @Test
    public void countPrintsTheExpansionsOfEachMolecule() throws Exception {
        // Without -e, main prints the number of expansions, 18 for this file.
        assertEquals("18", run(data("markush.rgf")));
        // -a: only the atom list (atom 4) is counted
        assertEquals("2", run(data("markush.rgf"), "-a", "4"));
    }

    @Test
    public void enumerateWritesTenStructuresThenTheLicenceStopsIt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // twice.rgf has 16 expansions (R1 twice, with 4 members), but only 10 are written
            // before the licence check throws.
            run(bytes, data("twice.rgf"), "-e", "r");
            fail("no licence check");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("MarkushEnumeration"));
        }
        // Splitting on whitespace gives one token per SMILES written.
        String[] lines = bytes.toString().trim().split("\\s+");
        assertEquals(10, lines.length);
        assertEquals("ClCCCl", lines[0]);
        assertEquals("ClCCBr", lines[1]);
    }

    @Test
    public void enumerateInOtherFormatsWithClean() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            run(bytes, data("markush.rgf"), "-e", "lra", "-f", "sdf", "-C", "2");
            fail("no licence check");
        } catch (LicenseException e) {
        }
        // Each SDF record ends with $$$$, so ten records and the text after the last one give 11
        // pieces.
        assertEquals(11, bytes.toString().split("\\$\\$\\$\\$").length);
        // -C 2: the first atom is moved off the line the file draws the chain on
        String atom1 = bytes.toString().split("\n")[4];
        assertTrue(atom1.endsWith("C   0  0  0  0  0  0  0  0  0  0  0  0"));
        // In a molfile atom line, columns 10 to 20 hold the y coordinate, which must be off zero
        // after cleaning.
        assertTrue(Math.abs(Double.parseDouble(atom1.substring(10, 20).trim())) > 0.01);
    }

    @Test
    public void valenceFilterDropsWrongValencesUnlessAll() throws Exception {
        // The middle atom is a list of C and F, so the count is 2.
        String smarts = file("C[C,F]C\n").getPath();
        assertEquals("2", run(smarts));
        // The default valence filter drops the form with a two-bonded F and leaves only CCC.
        assertEquals("CCC", run(smarts, "-e", "a"));
        // -A keeps every expansion; the F form is written as [F].
        assertEquals("CCC\nC[F]C", run(smarts, "-e", "a", "-A"));
        try {
            // Each letter of the -e code is checked, and the unknown x is named in the exception
            // message.
            run(smarts, "-e", "ax");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid command: x", e.getMessage());
        }
    }

    /** -o with a wrapped format: the gzip trailer is written when the enumeration ends. */
    @Test
    public void gzipOutputFileIsComplete() throws Exception {
        File out = file("");
        run(file("C[C,F]C\n").getPath(), "-e", "a", "-A", "-f", "gzip:smiles", "-o", out.getPath());
        // Reading the whole stream works only if the gzip trailer was written; a truncated stream
        // ends in an EOFException.
        byte[] text = new GZIPInputStream(new FileInputStream(out)).readAllBytes();
        assertEquals("CCC\nC[F]C\n", new String(text));
    }

    @Test
    public void tautomersOfAKetone() throws Exception {
        HashSet<String> t = new HashSet<String>(Arrays.asList(
            run(file("CC(=O)CC\n").getPath(), "-e", "t").split("\n")));
        // Butan-2-one gives the ketone and both enols, each written once.
        assertEquals(new HashSet<String>(Arrays.asList("CCC(C)=O", "CCC(O)=C", "CC=C(C)O")), t);
        String acac = run(file("CC(=O)CC(C)=O\n").getPath(), "-e", "t");
        assertTrue(acac.contains("CC(O)=CC(C)=O"));
        // No tautomer of acetylacetone may have cumulated double bonds.
        assertTrue(!acac.contains("=C="));
        // 2-hydroxypyridine must include the pyridone form.
        assertTrue(Arrays.asList(run(file("Oc1ccccn1\n").getPath(), "-e", "t").split("\n"))
            .contains("O=c1cccc[nH]1"));
        // -S applies with the default valence filter too
        assertEquals("OC1=NC=CC=C1\nO=C1NC=CC=C1\nO=C1C=CCC=N1",
            run(file("Oc1ccccn1\n").getPath(), "-e", "t", "-S", "dearomatize"));
    }

    @Test
    public void ambiguousAromaticFiveRingGivesBothForms() throws Exception {
        // Cyclopentadiene gives two forms: the input form first, then an aromatic form.
        String[] forms = run(file("C1C=CC=C1\n").getPath(), "-e", "A").split("\n");
        assertEquals(2, forms.length);
        assertEquals("C1C=CC=C1", forms[0]);
        assertTrue(forms[1].startsWith("c1"));
    }

    @Test
    public void tautomerEnumeratorGivesTheEnols() throws Exception {
        TautomerEnumerator e = new TautomerEnumerator(MolImporter.importMol("CC(=O)C"));
        int n = 0;
        while (e.hasMoreElements()) {
            e.nextElement();
            n++;
        }
        assertEquals(2, n);
    }

    @Test
    public void ringMemberPathIsAromatizedWhereTheRgroupAtomIsAromatic() throws Exception {
        MolImporter mi = new MolImporter(data("ring.rgf"));
        // Only R-groups are enumerated, and ring.rgf yields a single product.
        Molecule[] out = MolEnumerator.enumerate(mi.read(), MolEnumerator.ENUMERATE_RGROUP);
        mi.close();
        assertEquals(1, out.length);
        for (int i = 0; i < out[0].getBondCount(); i++) {
            MolAtom a1 = out[0].getBond(i).getAtom1();
            MolAtom a2 = out[0].getBond(i).getAtom2();
            // Bond type 1 is single and 4 is aromatic: every bond to oxygen stays single, and all
            // other bonds must come out aromatic.
            boolean toO = a1.getAtno() == 8 || a2.getAtno() == 8;
            assertEquals(toO ? 1 : 4, out[0].getBond(i).getType());
        }
    }

    @Test
    public void supergraphRefusesWithoutLicence() throws Exception {
        try {
            // The constructor itself checks the licence, and the message names MarkushSearch.
            new Supergraph(MolImporter.importMol("CCO"));
            fail("no licence check");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("MarkushSearch"));
        }
    }
}
