/*
 * Runs the evaluate command-line program end to end through its main method. Each test writes
 * molecules or expressions to temporary files, then calls evaluate, which captures standard output
 * and discards standard error. The tests compare the trimmed text, which holds one result line per
 * input molecule. The cases cover expressions and functions, SMARTS matching, expression files and
 * precision, runs without input, extract and SDF output, an XML configuration of the test's own,
 * and how -g carries on past bad records.
 */
package beldetia.jep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.nfunk.jep.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The jobs of the evaluate program, run as its main runs them.
 */
public class EvaluatorTest {

    /** Runs evaluate and returns what it printed, trimmed. */
    static String evaluate(String... args) throws Exception {
        // Both streams are saved so the finally block can put them back; without that, every later
        // test would print into this buffer.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        // Standard error goes to a buffer that is never read, so messages from main do not show up
        // in the output being compared.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            // An exception from main still reaches the caller once the streams are restored; the
            // errors test relies on this to catch a ParseException.
            Evaluator.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Trimming drops the final newline, and the platform separator becomes "\n", so the
        // expected strings hold on any operating system.
        return bytes.toString().trim().replace(System.getProperty("line.separator"), "\n");
    }

    static String file(String name, String content) throws Exception {
        // The name is used as the suffix, so the temporary file keeps the given extension, such as
        // ".smi", at the end of its name.
        File f = File.createTempFile("evaluate", name);
        f.deleteOnExit();
        Files.write(f.toPath(), content.getBytes());
        return f.getPath();
    }

    /**
     * Three molecules, each followed by a space and a name, so every expression over MOLS prints
     * three lines.
     */
    static final String MOLS = "CCO ethanol\nOC(=O)CC[NH3+] alanine\nClc1ccccc1 chlorobenzene\n";

    @Test
    public void expressionsOverMolecules() throws Exception {
        String in = file(".smi", MOLS);
        // An expression that ignores the molecule is still evaluated once per molecule: three
        // molecules give "7" three times.
        assertEquals("7\n7\n7", evaluate("-e", "2*3+1", in));
        // Without -p the values come out with at most two decimals, and 90.1 shows that a trailing
        // zero is dropped.
        assertEquals("46.07\n90.1\n112.56", evaluate("-e", "mass()", in));
        assertEquals("0\n1\n0", evaluate("-e", "totalCharge()", in));
        // The argument is an atom index. In CCCCCC atom 5 is a carbon with charge 0, in
        // OC(=O)CC[NH3+] the atoms run O, C, O, C, C, N, so index 5 is the charged N giving 1, and
        // in CCCCC[O-] it is the O giving -1.
        assertEquals("0\n1\n-1", evaluate("-e", "charge(5)", file(".smi", "CCCCCC\nOC(=O)CC[NH3+]\nCCCCC[O-]\n")));
        assertEquals("0.3\n-2.4\n3.9", evaluate("-e", "logP()", in));
        assertEquals("0\n1\n0", evaluate("-e", "maxValue(\"charge()\")", in));
        // The sum of the per-atom increments equals the whole-molecule logP printed two lines
        // above.
        assertEquals("0.3\n-2.4\n3.9", evaluate("-e", "sum(logP(\"increments\"))", in));
        // Counts the carbons: 2 in ethanol, 3 in alanine and 6 in chlorobenzene.
        assertEquals("2\n3\n6", evaluate("-e", "count(filter(\"atno() == 6\"))", in));
        // A boolean result prints as 1 or 0. Ethanol fails the mass test (46.07), alanine fails
        // the charge test (1), and only chlorobenzene passes both.
        assertEquals("0\n0\n1", evaluate("-e", "mass() > 60 && totalCharge() == 0", in));
        // Acetone written with implicit and with explicit hydrogens must give the same tautomer
        // count.
        assertEquals("2\n2", evaluate("-e", "tautomerCount()",
            file(".smi", "CC(C)=O\n[H]C([H])([H])C(=O)C([H])([H])[H]\n")));
    }

    @Test
    public void matchAndNamedGroups() throws Exception {
        String in = file(".smi", "CCO ethanol\nOC(=O)CC[NH3+] alanine\nOc1ccccc1 phenol\nCC(=O)OC acetate\n");
        // [OX2H] needs an oxygen with two connections and a hydrogen. Ethanol, the alanine acid
        // group and phenol have one, while the ester (last line) has none.
        assertEquals("1\n1\n1\n0", evaluate("-e", "match(\"[OX2H]\")", in));
        // Upper-case C matches only aliphatic carbon: 2 in ethanol, 3 in alanine and the ester,
        // and 0 in phenol, whose carbons are aromatic.
        assertEquals("2\n3\n0\n3", evaluate("-e", "matchCount(\"C\")", in));
        // each call of match keeps its own query
        assertEquals("1\n0\n1\n1", evaluate("-e", "match(\"[#8]\") && !match(carboxyl)", in));
        // hydroxyl is a group of two queries (mols.smarts)
        assertEquals("1\n0\n1\n0", evaluate("-e", "match(hydroxyl)", in));
    }

    @Test
    public void expressionFilePrecisionAndExpression() throws Exception {
        String in = file(".smi", MOLS);
        // -f reads the expression from a file and -p 4 sets four decimals; 37.519 shows that a
        // trailing zero is still dropped.
        assertEquals("15.3561\n30.0337\n37.519", evaluate("-f", file(".txt", "mass() / 3"), "-p", "4", in));
        // -i prints the expression before each molecule's result, so three molecules give six
        // lines.
        assertEquals("totalCharge()\n0\ntotalCharge()\n1\ntotalCharge()\n0", evaluate("-i", "-e", "totalCharge()", in));
    }

    @Test
    public void noInput() throws Exception {
        // -n evaluates once with no molecules: sqrt(16) is 4 and 2^3 is 8, which gives 12.
        assertEquals("12", evaluate("-n", "-e", "sqrt(16) + 2^3"));
        assertEquals("0", evaluate("-n", "-e", "dissimilarity(\"CF\", \"Oc1ccccc1\", \"Oc1ccccc1\")"));
        // Extract mode with -n does not throw; the message is printed to standard output.
        assertEquals("Extract mode requires input molecules.", evaluate("-n", "-x", "sdf", "-e", "1"));
    }

    @Test
    public void extractAndSdfOutput() throws Exception {
        String in = file(".smi", MOLS);
        // Only molecules for which the expression is true are written, as SMILES without their
        // names; the alanine SMILES comes out written differently from the input.
        assertEquals("[NH3+]CCC(O)=O\nClc1ccccc1", evaluate("-e", "mass() > 60", "-x", "smiles", in));
        // -S writes SDF records with the result stored under the tag given by -t.
        String sdf = evaluate("-S", "-t", "MASS", "-e", "mass()", in);
        assertTrue(sdf, sdf.contains(">  <MASS>\n46.07\n") && sdf.contains(">  <MASS>\n112.56\n"));
        // Three records end in three delimiters, and since the output is trimmed the split yields
        // three pieces.
        assertEquals(3, sdf.split("\\$\\$\\$\\$").length);
    }

    @Test
    public void ownConfiguration() throws Exception {
        // Defines a matching function m, an atom-property function q for charge, two plugins and a
        // named molecule water, all usable by ID in expressions.
        String config = file(".xml", "<Evaluator><Matching ID=\"m\"/><Functions>"
            + "<Function ID=\"q\" Class=\"beldetia.jep.function.AtomProperties\">"
            + "<Param Name=\"property\" Value=\"charge\"/></Function></Functions>"
            + "<Plugins><Plugin ID=\"lipo\" Class=\"beldetia.marvin.calculations.logPPlugin\"/>"
            + "<Plugin ID=\"avg2\" Class=\"beldetia.marvin.calculations.MultiformPlugin\">"
            + "<Param Name=\"pH\" Value=\"2\"/></Plugin></Plugins>"
            + "<Mols><Mol ID=\"water\" Structure=\"O\" Type=\"smiles\"/></Mols></Evaluator>");
        // water is a query molecule: its implicit hydrogens are not counted
        assertEquals("16.3\n13.6", evaluate("-c", config, "-e", "lipo() + q(0) + mass(water)",
            file(".smi", "CCO\nOC(=O)CC[NH3+]\n")));
        // the Plugin's Param pH is the default pH
        assertEquals("-0\n1", evaluate("-c", config, "-e", "avg2()", file(".smi", "CC(=O)O\nNCC\n")));
        // a query file is found beside the configuration
        String acid = new File(file(".smi", "C(=O)[OH]\n")).getName();
        // Only the bare file name is passed; both temporary files are in the same directory, so
        // the query is found next to the configuration. Ethanol gives 0 and alanine 1.
        assertEquals("0\n1", evaluate("-c", config, "-e", "m(\"" + acid + "\")", file(".smi", "CCO\nOC(=O)CC[NH3+]\n")));
    }

    @Test
    public void errors() throws Exception {
        String in = file(".smi", "CCO\nC(((\nCCN\n");
        // With -g the unparsable second line yields 0, and evaluation continues with the third
        // molecule.
        assertEquals("46.07\n0\n45.08", evaluate("-g", "-e", "mass()", in));
        try {
            // Without -g an unknown function name escapes main as a ParseException.
            evaluate("-e", "mas()", in);
            fail("misspelled function");
        } catch (ParseException e) {
            assertEquals("Unrecognized function \"mas\"", e.getMessage());
        }
        // a missing SDF field is an error that -g goes past
        String sdf = file(".sdf", MolImporter.importMol("CCO").toFormat("sdf").replace("$$$$", ">  <LOGS>\n-0.31\n\n$$$$")
            + MolImporter.importMol("CCC").toFormat("sdf"));
        // Only the first record carries LOGS (-0.31 < 0 gives 1); the second record lacks the
        // field and with -g produces no line.
        assertEquals("1", evaluate("-g", "-e", "property(\"LOGS\") < 0", sdf));
        // and so it does in extract mode
        assertEquals("CCO", evaluate("-g", "-x", "smiles", "-e", "property(\"LOGS\") < 0", sdf));
    }
}
