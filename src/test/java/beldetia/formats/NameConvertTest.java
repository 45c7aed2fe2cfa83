/*
 * Runs molconvert name jobs through MolConverterTest's file and molconvert helpers. The tests
 * convert names to SMILES, convert structures to names and back in a round trip, refuse structures
 * the namer cannot handle, and report an unreadable name with exit code 1. Standard error is
 * swapped for a buffer around the failing run and restored in finally.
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
import java.nio.file.Files;

import org.junit.Test;

/**
 * The name jobs of molconvert: names to structures, structures to names, unreadable names.
 */
public class NameConvertTest {

    @Test
    public void namesGiveTheirStructures() throws Exception {
        File names = file(".name", "ethanol\n2-methylpropane\nchlorobenzene\npropan-2-ol\n"
            + "1-chloro-4-methylbenzene\n2-methylpropan-1-ol\ntetrachloromethane\n");
        // The "{name:}" after the path makes molconvert read the file as names, one per line.
        assertEquals("CCO\nCC(C)C\nClc1ccccc1\nCC(C)O\nCc1ccc(Cl)cc1\nCC(C)CO\nClC(Cl)(Cl)Cl",
            molconvert("smiles", names.getPath() + "{name:}"));
    }

    @Test
    public void twoDigitLocantOfABracketedSideChain() throws Exception {
        // The two-digit locant 10 places a bracketed side chain, and the chain is written from the
        // C1 end.
        assertEquals("CC(CCCl)CCCCCCCCCO",
            molconvert("smiles", file(".name", "10-(2-chloroethyl)undecan-1-ol\n").getPath() + "{name:}"));
    }

    @Test
    public void namesOfStructuresReadBack() throws Exception {
        String smiles = "CC(C)(C)C\nCC(C)CO\nOCCO\nClc1ccccc1Cl\nCCc1ccc(Br)cc1\nCC(Cl)Cl";
        File names = file(".name", "");
        // Names go to a file; reading that file back below must give the same SMILES in order.
        molconvert("name", file(".smi", smiles + "\n").getPath(), "-o", names.getPath());
        assertEquals("2,2-dimethylpropane\n2-methylpropan-1-ol\nethane-1,2-diol\n"
            + "1,2-dichlorobenzene\n1-bromo-4-ethylbenzene\n1,1-dichloroethane",
            new String(Files.readAllBytes(names.toPath())).trim());
        assertEquals(smiles, molconvert("smiles", names.getPath() + "{name:}"));
        // With option t, the name of methylbenzene is "toluene".
        assertEquals("toluene", molconvert("name:t", "-s", "Cc1ccccc1"));
        // -s takes the structure from the argument instead of a file.
        assertEquals("1,1,1,2,2,3,3,3-octachloropropane",
            molconvert("name", "-s", "ClC(Cl)(Cl)C(Cl)(Cl)C(Cl)(Cl)Cl"));
    }

    @Test
    public void structuresBeyondTheNamersRuleAreRefused() throws Exception {
        // a heptane with a propan-2-yl group, a stereo centre, a chain of 13: -g leaves them empty
        assertEquals("propane", molconvert("-g", "name",
            file(".smi", "CCCC(CCC)C(C)C\nC[C@H](O)CC\nCCCCCCCCCCCCC\nCCC\n").getPath()));
    }

    @Test
    public void unreadableNameGivesNameImportsError() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            // The first name reads fine, but the unreadable second one fails the whole run.
            molconvert("smiles", file(".name", "ethanol\nxyzzyl\n").getPath() + "{name:}");
            fail();
        } catch (RuntimeException e) {
            assertEquals("molconvert exit:1", e.getMessage());
        } finally {
            System.setErr(err);
        }
        assertTrue(bytes.toString().contains("xyzzyl : error in molecule file"));
    }
}
