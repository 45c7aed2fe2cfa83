/*
 * Checks the counts that ExpansionCounter gives. read loads the first molecule of a test resource,
 * and count builds a counter over it. A null index array counts every atom and bond list or
 * R-group, while an index array limits counting to the atoms it marks. The main program writes the
 * graph to standard output and the count to standard error, and both streams are swapped and
 * restored around it.
 */
package beldetia.enumeration.supergraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The counting rules that MolEnumerator's count rests on.
 */
public class ExpansionCounterTest {

    static Molecule read(String name) throws Exception {
        // The importer is closed after the first molecule, which is the only one read.
        MolImporter mi = new MolImporter(ExpansionCounterTest.class.getResource(
            "/beldetia/enumeration/" + name).getPath());
        Molecule mol = mi.read();
        mi.close();
        return mol;
    }

    static long count(Molecule mol, int[] indexes) throws Exception {
        return new ExpansionCounter(mol, indexes).countExpansions();
    }

    @Test
    public void eachRgroupOccurrenceCountsApart() throws Exception {
        // R1 twice, 4 members: 4 * 4
        assertEquals(16, count(read("twice.rgf"), null));
    }

    @Test
    public void atomAndBondListsCountTheirChoices() throws Exception {
        // Two atom lists of two choices each give 2 * 2 = 4.
        assertEquals(4, count(MolImporter.importMol("[#6][N,O][N,O]"), null));
        // The bond list - or = has two choices.
        assertEquals(2, count(MolImporter.importMol("CC-,=CC"), null));
        // The any-bond ~ counts as three choices.
        assertEquals(3, count(MolImporter.importMol("CC~CC"), null));
        // With no lists or R-groups, the molecule counts as its own single expansion.
        assertEquals(1, count(MolImporter.importMol("CCO"), null));
    }

    @Test
    public void bondListCountsOnlyWhenBothAtomsAreMarked() throws Exception {
        // Atoms are 0 to 3 and the bond list joins atoms 1 and 2; marking only atom 1 leaves the
        // list uncounted, so the result is 1.
        assertEquals(1, count(MolImporter.importMol("CC-,=CC"), new int[] {1}));
    }

    @Test
    public void programWritesTheGraphAndItsCount() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream graph = new ByteArrayOutputStream();
        ByteArrayOutputStream count = new ByteArrayOutputStream();
        // The graph goes to System.out and the count to System.err; the finally block puts both
        // back.
        System.setOut(new PrintStream(graph, true));
        System.setErr(new PrintStream(count, true));
        try {
            ExpansionCounter.main(new String[] {ExpansionCounterTest.class.getResource(
                "/beldetia/enumeration/markush.rgf").getPath()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("18", count.toString().trim());
        // The count also appears in the written graph as a scalar.
        assertTrue(graph.toString().contains("<scalar>18</scalar>"));
    }
}
