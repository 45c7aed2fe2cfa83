/*
 * Runs Inchi.main on files: a one-molecule SDF written to a temporary directory, plus output, log
 * and problem file paths and the -AuxNone option. The test then requires the chloromethane InChI
 * line in the output, a non-empty log and an empty problem file.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The InChI program run as Inchi.main(in.sdf, out, log, prb): the native library installed from
 * inchi-native-linux.jar beside the code base.
 */
public class InchiTest {

    @Test
    public void mainRunsTheInchiProgramOnFiles() throws Exception {
        File dir = Files.createTempDirectory("inchi").toFile();
        File sdf = new File(dir, "in.sdf");
        // A V2000 molfile with three empty header lines, a counts line for two atoms and one bond,
        // C and Cl, and a single bond between atoms 1 and 2.
        Files.write(sdf.toPath(), ("\n\n\n  2  1  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n"
            + "    1.0000    0.0000    0.0000 Cl  0  0\n"
            + "  1  2  1  0\nM  END\n$$$$\n").getBytes());
        File out = new File(dir, "out");
        File prb = new File(dir, "prb");
        Inchi.main(new String[] {sdf.getPath(), out.getPath(), new File(dir, "log").getPath(),
            prb.getPath(), "-AuxNone"});
        assertTrue(new String(Files.readAllBytes(out.toPath()))
            .contains("\nInChI=1S/CH3Cl/c1-2/h1H3\n"));
        assertTrue(new File(dir, "log").length() > 0);
        // The problem file exists but stays empty when the molecule converts.
        assertEquals(0, prb.length());
    }
}
