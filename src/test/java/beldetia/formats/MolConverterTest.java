/*
 * Exercises the molconvert command through MolConverter.mainWithoutExit and captures what it
 * prints, and also calls MolImporter, Molecule and ElementalAnalyser directly. Input comes either
 * as a string after -s or as a temporary file with a chosen extension. run returns the raw output
 * and molconvert the trimmed output. A RuntimeException reading molconvert exit:0 counts as a
 * normal end, while any other exit message, such as exit:1, reaches the caller. The cases cover
 * molfile, SDF, reaction and SMILES options, SDF field filters, stereo, data Sgroups, V3000 atom
 * ids and rings.
 */
package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.ElementalAnalyser;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The molconvert jobs of the core: MDL formats, SMILES, SMARTS and the common options.
 */
public class MolConverterTest {

    /** Runs molconvert as its main does and returns what it printed, trimmed. */
    static String molconvert(String... args) throws Exception {
        return run(args).trim();
    }

    public static String run(String... args) throws Exception {
        // Standard output is swapped for a byte buffer for one run. The finally block restores the
        // real stream even when the run throws, so later output is printed normally.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer.
        System.setOut(new PrintStream(bytes, true));
        try {
            MolConverter.mainWithoutExit(args);
        } catch (RuntimeException e) {
            // Exit code 0 arrives as an exception and is swallowed; any other message is rethrown
            // so callers can assert on it.
            if (!"molconvert exit:0".equals(e.getMessage())) {
                throw e;
            }
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    public static File file(String name, String content) throws Exception {
        // The name becomes the suffix of a fresh temporary file, so each call gives a distinct
        // file with that extension. deleteOnExit removes it when the JVM ends.
        File f = File.createTempFile("molconvert", name);
        f.deleteOnExit();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void molfileAndSdfRoundTrip() throws Exception {
        File smi = file(".smi", "CCO\nOC(=O)c1ccccc1\n");
        File sdf = file(".sdf", "");
        // Two SMILES become an SDF file written via -o, where each record holds M  END and ends
        // with $$$$. Reading the SDF back gives the two SMILES one per line.
        molconvert("sdf", smi.getPath(), "-o", sdf.getPath());
        String text = new String(Files.readAllBytes(sdf.toPath()));
        assertTrue(text.contains("M  END") && text.contains("$$$$"));
        assertEquals("CCO\nOC(=O)c1ccccc1", molconvert("smiles", sdf.getPath()));
        // run is used instead of molconvert because trimming would strip whitespace that belongs
        // to the molfile's lines.
        File mol = file(".mol", run("mol", "-s", "CC(N)=O"));
        assertEquals("CC(N)=O", molconvert("smiles", mol.getPath()));
    }

    /** The converter that opens its output file by name replaces what the file held. */
    @Test
    public void namedOutputFileIsReplaced() throws Exception {
        // The old content is longer than the new. If it were not replaced, the rest of the
        // 20-carbon line would remain after CCO and CCN.
        File out = file(".smi", "CCCCCCCCCCCCCCCCCCCC\nCCCCCCCCCC\n");
        MolConverter mc = new MolConverter(new FileInputStream(file(".smi", "CCO\nCCN\n")),
            out.getPath(), "smiles", false);
        // convert() is called until it returns false, which drains the input; the file is read
        // only after close().
        while (mc.convert()) {
        }
        mc.close();
        assertEquals("CCO\nCCN\n", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void molfileTitleBeyondAscii() throws Exception {
        String mol = run("mol", "-s", "CCO");
        // rest runs from the end of the first line on, so only the title line is replaced.
        String rest = mol.substring(mol.indexOf('\n'));
        for (String charset : new String[] {"UTF-8", "ISO-8859-1"}) {
            File f = file(".mol", "");
            // The same non-ASCII title is written once in UTF-8 and once in ISO-8859-1, and read
            // with {mol:} appended to the path. Both encodings must give CCO.
            Files.write(f.toPath(), ("M\u00fcller-H\u00f6\u00df" + rest).getBytes(charset));
            assertEquals(charset, "CCO", molconvert("smiles", f.getPath() + "{mol:}"));
        }
    }

    @Test
    public void reactionAndRgroupFiles() throws Exception {
        // A reaction SMILES exported as rxn starts with $RXN and reads back to the same SMILES. An
        // rgf export of a plain molecule contains a $MOL block.
        String rxn = run("rxn", "-s", "CC(O)=O.CCO>>CCOC(C)=O");
        assertTrue(rxn.startsWith("$RXN"));
        assertEquals("CC(O)=O.CCO>>CCOC(C)=O", molconvert("smiles", file(".rxn", rxn).getPath()));
        assertTrue(molconvert("rgf", "-s", "CC").contains("$MOL"));
    }

    @Test
    public void smilesOptions() throws Exception {
        // Format options after the colon: a writes the aromatic form, -a the Kekulé form, H
        // explicit hydrogens. With -F only the six-carbon fragment of the three is kept. --smarts
        // takes the string as SMARTS.
        assertEquals("Oc1ccccc1", molconvert("smiles:a", "-s", "OC1=CC=CC=C1"));
        assertEquals("OC1=CC=CC=C1", molconvert("smiles:-a", "-s", "Oc1ccccc1"));
        assertEquals("[H]OC([H])([H])C([H])([H])[H]", molconvert("smiles:H", "-s", "CCO"));
        assertEquals("CCCCCC", molconvert("smiles", "-F", "-s", "CCO.CCCCCC.[Na+]"));
        assertEquals("[#6]~[#8]", molconvert("smarts", "--smarts", "[#6]~[#8]"));
    }

    @Test
    public void sdfFieldFilterAndPrint() throws Exception {
        // Two records carry an SDF field n, with values 1 and 5. -c n>2 keeps only the CCN record,
        // and -T n puts the field value, 5, in the output.
        String sdf = run("mol", "-s", "CCO") + ">  <n>\n1\n\n$$$$\n"
            + run("mol", "-s", "CCN") + ">  <n>\n5\n\n$$$$\n";
        File f = file(".sdf", sdf);
        assertEquals("CCN", molconvert("smiles", "-c", "n>2", f.getPath()));
        assertTrue(molconvert("smiles", "-T", "n", f.getPath()).contains("5"));
    }

    @Test
    public void wrongInputIsRefused() throws Exception {
        // An unknown format name and an unparsable SMILES both end with exit code 1, which run
        // rethrows. With -g the bad middle line [Xy] yields an empty line and conversion goes on
        // to the third.
        for (String[] args : new String[][] {{"nosuchformat", "-s", "CCO"},
                                             {"smiles", file(".smi", "C(((\n").getPath()}}) {
            try {
                molconvert(args);
                fail();
            } catch (RuntimeException e) {
                assertEquals("molconvert exit:1", e.getMessage());
            }
        }
        assertEquals("CCO\n\nCC(O)=O", molconvert("-g", "smiles", file(".smi", "CCO\n[Xy]\nCC(=O)O\n").getPath()));
    }

    @Test
    public void elementalAnalysis() throws Exception {
        ElementalAnalyser ea = new ElementalAnalyser();
        // An open-chain aldohexose: formula C6H12O6, average mass 180.156 and monoisotopic mass
        // 180.0634.
        ea.setMolecule(MolImporter.importMol("OCC(O)C(O)C(O)C(O)C=O"));
        assertEquals("C6H12O6", ea.formula());
        assertEquals(180.156, ea.mass(), 0.001);
        assertEquals(180.0634, ea.exactMass(), 0.0001);
    }

    @Test
    public void aromatizationAndImplicitHydrogens() throws Exception {
        // Kekulé benzaldehyde aromatizes into the c1ccccc1 ring form, and atom 0 is a ring carbon
        // with one implicit hydrogen. Cyclohexane has six atoms in the graph and two implicit
        // hydrogens on each carbon.
        Molecule m = MolImporter.importMol("C1=CC=CC=C1C=O");
        m.aromatize();
        assertEquals("O=Cc1ccccc1", m.toFormat("smiles"));
        assertEquals(1, m.getAtom(0).getImplicitHcount());
        m.dearomatize();
        assertEquals(6, MolImporter.importMol("C1CCCCC1").getAtomCount());
        assertEquals(2, MolImporter.importMol("C1CCCCC1").getAtom(0).getImplicitHcount());
    }

    @Test
    public void parityAndChirality() throws Exception {
        // The two alanine SMILES differ only at atom 1: both parities there are nonzero and
        // unequal, and so are the chirality values.
        Molecule l = MolImporter.importMol("C[C@H](N)C(O)=O");
        Molecule d = MolImporter.importMol("C[C@@H](N)C(O)=O");
        assertTrue(l.getParity(1) != 0 && l.getParity(1) != d.getParity(1));
        assertTrue(l.getChirality(1) != d.getChirality(1));
        assertEquals("C[C@H](N)C(O)=O", l.toFormat("smiles"));
        // A SMILES without stereo marks stays without them. In the last case the output lists
        // water first and starts the centre with F, writing @ instead of @@ for the reordered
        // neighbours.
        assertEquals("CC(N)C(O)=O", molconvert("smiles", "-s", "CC(N)C(=O)O"));
        assertEquals("O.F[C@H](Cl)Br", molconvert("smiles", "-s", "O.[C@@H](F)(Cl)Br"));
    }

    /** A page setting that is no number stays a data Sgroup and reading goes on. */
    @Test(timeout = 20000)
    public void pageSettingThatIsNoNumber() throws Exception {
        // A data Sgroup named MRV_PAGE_WIDTH holds abc, which is no number. Reading must still
        // give CO, and the timeout fails the test if reading hangs.
        String mol = run("mol", "-s", "CO").replace("M  END", "M  STY  1   1 DAT\nM  SAL   1  1   1\n"
            + "M  SDT   1 MRV_PAGE_WIDTH\nM  SDD   1     0.0000    0.0000    DA    ALL  1       5\n"
            + "M  SED   1 abc\nM  END");
        assertEquals("CO", molconvert("smiles", file(".mol", mol).getPath()));
    }

    /** A cloned data Sgroup has data lines of its own: editing them leaves the original. */
    @Test
    public void clonedDataSgroupKeepsTheOriginalData() throws Exception {
        // The added Sgroup lines attach a NOTE data Sgroup holding first to atom 1.
        String mol = run("mol", "-s", "CO").replace("M  END", "M  STY  1   1 DAT\nM  SAL   1  1   1\n"
            + "M  SDT   1 NOTE\nM  SDD   1     0.0000    0.0000    DA    ALL  1       5\n"
            + "M  SED   1 first\nM  END");
        Molecule m = MolImporter.importMol(mol);
        // The clone's first data line is replaced and a second is appended. The original's data
        // must still read first.
        DataSgroup copy = (DataSgroup) m.cloneMolecule().getSgroup(0);
        copy.setDataLine(0, "changed");
        copy.addDataLine("added");
        assertEquals("first", ((DataSgroup) m.getSgroup(0)).getData());
        assertEquals("changed\nadded", copy.getData());
    }

    /** V3000 bonds name their atoms by the ids of the atom block, in whatever order they come. */
    @Test
    public void v3000AtomIdsOutOfOrder() throws Exception {
        // Atoms are listed in the order 2, 3, 1. Bond 1 joins ids 1 and 2 (C-N), and the double
        // bond 2 joins ids 2 and 3 (N=O), so CN=O comes out only if bonds follow the ids rather
        // than the list positions.
        String mol = "\n  test\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\n"
            + "M  V30 COUNTS 3 2 0 0 0\nM  V30 BEGIN ATOM\nM  V30 2 N 1.5 0 0 0\nM  V30 3 O 3 0 0 0\n"
            + "M  V30 1 C 0 0 0 0\nM  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 2 2 2 3\n"
            + "M  V30 END BOND\nM  V30 END CTAB\nM  END\n";
        assertEquals("CN=O", molconvert("smiles", file(".mol", mol).getPath()));
    }

    @Test
    public void ringPerception() throws Exception {
        // Naphthalene has two smallest rings and cyclopropane one, so the SSSR has three; the dot
        // makes two fragments.
        Molecule m = MolImporter.importMol("c1ccc2ccccc2c1.C1CC1");
        assertEquals(3, m.getSSSR().length);
        assertEquals(2, m.getFragCount());
    }
}
