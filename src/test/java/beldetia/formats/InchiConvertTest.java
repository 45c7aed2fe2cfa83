/*
 * Runs molconvert InChI jobs through MolConverterTest's helpers. file writes a temporary file with
 * the given suffix and content, and molconvert runs the converter with the given arguments and
 * returns its output. On failure it throws a RuntimeException carrying the exit code. Standard
 * error is swapped for a buffer and restored in finally wherever the error text is checked.
 */
package beldetia.formats;

import static beldetia.formats.MolConverterTest.file;
import static beldetia.formats.MolConverterTest.molconvert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The InChI jobs of molconvert: InChI export with its options, InChI import, and errors.
 */
public class InchiConvertTest {

    /** D-alanine with a wedge on the stereo centre. */
    static final String ALANINE = "alanine\n\n\n"
        + "  6  5  0  0  0  0            999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0\n"
        + "    1.3000    0.7500    0.0000 C   0  0\n"
        + "    1.3000    2.2500    0.0000 N   0  0\n"
        + "    2.6000    0.0000    0.0000 C   0  0\n"
        + "    3.9000    0.7500    0.0000 O   0  0\n"
        + "    2.6000   -1.5000    0.0000 O   0  0\n"
        + "  1  2  1  0\n  2  3  1  1\n  2  4  1  0\n  4  5  2  0\n  4  6  1  0\n"
        + "M  END\n$$$$\n";

    /**
     * The /t2-/m1/s1 layers carry the stereo centre given by the wedge in ALANINE.
     */
    static final String ALANINE_INCHI =
        "InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m1/s1";

    @Test
    public void inchiOfMadeMolecules() throws Exception {
        String out = molconvert("inchi", file(".smi", "CCO\nC[N+](C)(C)C\n").getPath());
        // By default each InChI is followed by an AuxInfo line; the quaternary ammonium adds the
        // /q+1 charge layer.
        assertTrue(out.startsWith("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3\nAuxInfo="));
        assertTrue(out.contains("\nInChI=1S/C4H12N/c1-5(2,3)4/h1-4H3/q+1\n"));
        assertTrue(molconvert("inchi", file(".sdf", ALANINE).getPath())
            .startsWith(ALANINE_INCHI + "\n"));
    }

    @Test
    public void inchiGivesTheStructuresBack() throws Exception {
        File inchi = file(".inchi", "");
        // Written to a file with AuxInfo kept, then read back, alanine returns with its stereo
        // centre as @@.
        molconvert("inchi", file(".sdf", ALANINE).getPath(), "-o", inchi.getPath());
        assertEquals("C[C@@H](N)C(O)=O", molconvert("smiles", inchi.getPath()));
        // without AuxInfo lines the structures are restored from the InChI alone
        File bare = file(".inchi", "InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3\n"
            + "InChI=1S/C2H4O2/c1-2(3)4/h1H3,(H,3,4)/p-1\nInChI=1S/CHCl3/c2-1(3)4/h1H/i1D\n");
        // /p-1 gives acetate and /i1D gives the deuterium label.
        assertEquals("CCO\nCC([O-])=O\n[2H]C(Cl)(Cl)Cl", molconvert("smiles", bare.getPath()));
    }

    @Test
    public void exportOptionsReachTheInchiProgram() throws Exception {
        // Options follow the colon, separated by commas: SNon drops the stereo layers, AuxNone the
        // AuxInfo line, and Key adds the InChIKey line.
        String out = molconvert("inchi:SNon,AuxNone,Key", file(".sdf", ALANINE).getPath());
        assertEquals("InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)\n"
            + "InChIKey=QNAYBMKLOCPYGJ-UHFFFAOYSA-N", out);
        // switches that would change the files the exporter reads are left out
        assertEquals("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3",
            molconvert("inchi:OutputSDF,AuxNone", file(".smi", "CCO\n").getPath()));
    }

    @Test
    public void structureWithoutInchiIsReported() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        String out;
        try {
            // *CC has no InChI; -g makes molconvert go on after the error.
            out = molconvert("-g", "inchi:AuxNone", file(".smi", "CCO\n*CC\nCCC\n").getPath());
        } finally {
            System.setErr(err);
        }
        // The message gives the input line and the molecule's position, both 2 here.
        assertTrue(bytes.toString().contains(":2: cannot convert molecule 2 to inchi"));
        // -g goes on: the empty molecule in its place, then the rest
        assertEquals("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3\nInChI=1S//\n"
            + "InChI=1S/C3H8/c1-3-2/h3H2,1-2H3", out);
    }

    @Test
    public void damagedInchiGivesTheImportersError() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            // Q is no element, so the import fails and molconvert exits with code 1.
            molconvert("smiles", file(".inchi", "InChI=1S/C2H6Q/c1-2x\n").getPath());
            fail();
        } catch (RuntimeException e) {
            assertEquals("molconvert exit:1", e.getMessage());
        } finally {
            System.setErr(err);
        }
        // The error text quotes the damaged InChI line.
        assertTrue(bytes.toString().contains("Error in InChI format:\nInChI=1S/C2H6Q/c1-2x"));
    }
}
