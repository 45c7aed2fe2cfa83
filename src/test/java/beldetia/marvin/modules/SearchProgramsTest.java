/*
 * Runs the SubstructureSearch and MCS programs through their main methods and checks the text they
 * print, which output() captures by swapping System.out for a byte buffer. Tests of MCS main first
 * write their molecules to temporary molfiles with mol(), because main takes file paths. Other
 * tests drive SubstructureSearch and MCS instances directly: set the query and target or the
 * molecule pair, call findFirst, then read getResult.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The SubstructureSearch and MCS programs, run through their mains.
 */
public class SearchProgramsTest {

    /**
     * Lets a lambda that calls a main, which may throw a checked exception, be handed to output().
     */
    interface Main {
        void run() throws Exception;
    }

    /**
     * Restores the old System.out in finally, so a main that throws does not leave standard output
     * redirected for later tests; the captured bytes are decoded with the default charset.
     */
    static String output(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush on, so each println reaches the buffer before toString reads it.
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void substructureSearchPrintsItsHits() throws Exception {
        String out = output(() -> SubstructureSearch.main(new String[0]));
        // The number of pieces minus one counts the occurrences of "match" that have more text
        // after them; four hits are expected.
        assertEquals(4, out.split("match").length - 1);
        // The first hit is expected to list atoms 0 to 6 in order.
        assertTrue(out, out.contains("match0, 1, 2, 3, 4, 5, 6, "));
    }

    /** Hydrogens are never a start atom, so a query of hydrogens alone has no match. */
    @Test
    public void substructureSearchOfHydrogensAlone() throws Exception {
        SubstructureSearch sss = new SubstructureSearch();
        sss.setQuery(MolImporter.importMol("[H][H]"));
        sss.setTarget(MolImporter.importMol("CC"));
        // Both checks must hold: findFirst reports no hit, and no result array is kept.
        assertTrue(!sss.findFirst() && sss.getResult() == null);
    }

    /**
     * The exporter is closed inside the try block, before try-with-resources closes the file
     * stream; the file is deleted when the JVM exits.
     */
    static File mol(String smiles) throws Exception {
        File f = File.createTempFile("mcs", ".mol");
        f.deleteOnExit();
        try (FileOutputStream os = new FileOutputStream(f)) {
            MolExporter ex = new MolExporter(os, "mol");
            ex.write(MolImporter.importMol(smiles));
            ex.close();
        }
        return f;
    }

    @Test
    public void mcsOfTwoFiles() throws Exception {
        String a = mol("c1ccccc1CC(=O)O").getPath();
        String b = mol("c1ccccc1CCN").getPath();
        String out = output(() -> MCS.main(new String[] {a, b}));
        // the phenyl ring and the two chain carbons
        assertTrue(out, out.contains("hit found") && out.contains("8 -> 8") && !out.contains("9 ->"));
    }

    /** In fast mode a new target gets the same result as a fresh search with the same query. */
    @Test
    public void mcsFastSearchOfASecondTarget() throws Exception {
        MCS reused = new MCS();
        MCS fresh = new MCS();
        // Both instances get the same options, so the only difference between them is whether the
        // instance is reused.
        for (MCS mcs : new MCS[] {reused, fresh}) {
            mcs.setFastSearch(true);
            mcs.setIgnoreBondType(true);
            mcs.setDontBreakRingBonds(false);
            mcs.setMinimumCommonSize(3);
        }
        reused.setMolecules(MolImporter.importMol("c1ccccc1CC(=O)O"), MolImporter.importMol("c1ccccc1CCN"));
        assertTrue(reused.findFirst());
        // Only the target changes; the query from setMolecules stays.
        reused.setTarget(MolImporter.importMol("OC(=O)CCc1ccccc1"));
        fresh.setMolecules(MolImporter.importMol("c1ccccc1CC(=O)O"), MolImporter.importMol("OC(=O)CCc1ccccc1"));
        assertTrue(reused.findFirst() && fresh.findFirst());
        // Arrays.toString compares the hit arrays by content rather than by reference.
        assertEquals(java.util.Arrays.toString(fresh.getResult()), java.util.Arrays.toString(reused.getResult()));
    }

    /** A query atom of any element (MDL "A") is scored apart from the element counts. */
    @Test
    public void mcsWithAnyAtomQuery() throws Exception {
        String a = mol("*c1ccccc1").getPath();
        String b = mol("Cc1ccccc1CC").getPath();
        String out = output(() -> MCS.main(new String[] {a, b}));
        // A line starting with 7 must appear in the hit printout.
        assertTrue(out, out.contains("hit found") && out.contains("7 -> "));
    }
}
