/*
 * Holds a list of molecules together with their source strings and a SMARTS-mode flag. It fills
 * them from a config string, from a list of strings, or from a molecule stream. getConfig writes
 * them back as the settings followed by each molecule string, all joined by SEPARATOR, and
 * parseConfig reads that same layout. The two lists stay parallel, with entry x of each describing
 * the same molecule.
 */
package beldetia.sss.screen;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;
import beldetia.util.StringTools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Utility class to build and parse configuration strings for the
 * structure fingerprint.
 * The configuration string contains setting information (SMARTS mode)
 * and the molecules used for the fingerprint.
 */

public final class StrucFPConfig {


    /**
     * Both lists stay null until parseConfig, setMolStrings or readMolecules runs. getConfig needs
     * molStrings to be set first.
     */
    private ArrayList molecules = null;
    private ArrayList molStrings = null;
    private boolean smartsMode;

    /**
     * Splits the settings part from each molecule string. A molecule string that contains this
     * sequence would split wrongly when parsed back.
     */
    private static final String SEPARATOR = "<#*%*#>";

    public StrucFPConfig() {
    }

    public ArrayList getMolecules() {
        return molecules;
    }

    public ArrayList getMolStrings() {
        return molStrings;
    }

    public boolean getSmartsMode() {
        return smartsMode;
    }

    /**
     * A null config leaves both lists empty with SMARTS mode off. Otherwise token 0 is a
     * ";"-separated list of key=value settings. Every later token is a molecule string, parsed by
     * MolHandler using the SMARTS mode found in the settings.
     */
    public void parseConfig(String config) throws MolFormatException {

        molStrings = new ArrayList();
        molecules = new ArrayList();
        smartsMode = false;
        if (config == null) {
            return;
        }
        ArrayList tokens = StringTools.tokenize(config, SEPARATOR);

        String settings = (String)tokens.get(0);

        StringTokenizer st = new StringTokenizer(settings, ";");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            StringTokenizer st2 = new StringTokenizer(token, "=");
            // A setting without "=" and a value makes nextToken throw NoSuchElementException.
            String key = st2.nextToken();
            String value = st2.nextToken();

            // Each pair overwrites the flag, so the last pair wins, and any key other than
            // smartsMode turns the mode off again.
            if (key.equals("smartsMode") && value.equals("true")) {
                smartsMode = true;
            } else {
                smartsMode = false;
            }
        }

        for (int x = 1; x < tokens.size(); x++) {
            String token = (String)tokens.get(x);
            molStrings.add(token);

            MolHandler mh = new MolHandler(token, smartsMode);
            molecules.add(mh.getMolecule());
        }

    }

    /**
     * Gives, for example, "smartsMode=false" followed by SEPARATOR and each stored molecule
     * string. That is the layout parseConfig expects.
     */
    public String getConfig() {
        StringBuffer result = new StringBuffer();
        result.append("smartsMode=");
        result.append(smartsMode);
        for (int x = 0; x < molStrings.size(); x++) {
            result.append(SEPARATOR);
            result.append(molStrings.get(x));
        }
        return result.toString();
    }

    public void setMolStrings(ArrayList strings, boolean smartsMode) throws MolFormatException {
        molecules = new ArrayList();
        molStrings = new ArrayList();
        this.smartsMode = smartsMode;
        for (int x = 0; x < strings.size(); x++) {
            String molString = (String)strings.get(x);
            Molecule mol = new MolHandler(molString, smartsMode).getMolecule();
            molecules.add(mol);
            molStrings.add(molString);
        }
    }


    /**
     * Reads molecules until the importer reports no more. Each read gets a fresh RgMolecule, and
     * the importer's grabbed source text for it is stored at the same index.
     */
    public void readMolecules(InputStream input, boolean smartsMode) throws IOException {
        molecules = new ArrayList();
        molStrings = new ArrayList();
        this.smartsMode = smartsMode;

        MolInputStream mis = new MolInputStream(input);

        MolImporter molimp = new MolImporter(mis);
        molimp.setQueryMode(smartsMode);
        molimp.setGrabbingEnabled(true);

        while (true) {
            Molecule mol = new RgMolecule();
            boolean read = molimp.read(mol);
            if (!read) {
                break;
            }

            molecules.add(mol);
            molStrings.add(molimp.getGrabbedMoleculeString());
        }
        mis.close();

    }

    /**
     * Round-trips a file of queries: it reads them, prints the config string, parses that string
     * into a second instance, and prints each molecule in SMARTS form beside its stored string.
     */
    public static void main(String[] args) throws Exception {
        FileInputStream fis = new FileInputStream("c:\\cvs\\smarts_queries.smarts");

        StrucFPConfig sc = new StrucFPConfig();
        sc.readMolecules(fis, false);
        fis.close();

        String config = sc.getConfig();
        System.err.println("" + config);


        // parsing back the config

        StrucFPConfig sc2 = new StrucFPConfig();
        sc2.parseConfig(config);
        ArrayList mols = sc2.getMolecules();
        ArrayList molstrings = sc2.molStrings;

        for (int x = 0; x < mols.size(); x++) {
            System.err.println("" + ((Molecule)mols.get(x)).toFormat("smarts"));
            System.err.println("" + molstrings.get(x));
            System.err.println("----------------");
        }

    }
}
