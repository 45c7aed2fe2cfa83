/*
 * Writes a file with two SMARTS queries, runs StrucFPConfig's main and reads what it printed to
 * System.err. That output must start with the smartsMode flag followed by the first query, joined
 * by the "<#*%*#>" separator. It then parses a config string and checks the flag, the query count,
 * and that getConfig gives back the same string.
 */
package beldetia.sss.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class StrucFPConfigTest {

    @Test
    public void writesTheConfigAndReadsItBack() throws Exception {
        // main reads this very name from the working directory
        File keys = new File("c:\\cvs\\smarts_queries.smarts");
        FileWriter w = new FileWriter(keys);
        w.write("[#6]=O\nc1ccccc1\n");
        w.close();
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            StrucFPConfig.main(new String[0]);
        } finally {
            System.setErr(err);
            // The keys file is removed in finally, so it goes away even when main throws.
            keys.delete();
        }
        String out = bytes.toString();
        assertTrue(out.startsWith("smartsMode=false<#*%*#>[#6]=O"));
        assertEquals(2, out.split("----------------").length - 1);

        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig("smartsMode=true<#*%*#>[#6]=O<#*%*#>[N;!H0]");
        assertTrue(sc.getSmartsMode());
        assertEquals(2, sc.getMolecules().size());
        assertEquals("smartsMode=true<#*%*#>[#6]=O<#*%*#>[N;!H0]", sc.getConfig());
    }
}
