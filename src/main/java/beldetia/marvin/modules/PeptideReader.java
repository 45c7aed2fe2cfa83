/*
 * Turns a peptide sequence string, written in one-letter or three-letter residue codes, into atoms
 * and bonds added to a given Molecule. convert checks the format and loads residue names,
 * attachment indices and SMILES from AminoAcidSource into static fields. The string then goes
 * through OrderName, which gives the normalized "H-...-OH" form with one residue per
 * hyphen-separated token. findAminoAcids checks that token list against the names, and build fuses
 * and bonds the residues in order. The helpers read the static fields, so they only give
 * meaningful results after convert has filled them for the current mode; each convert call
 * overwrites them.
 */
package beldetia.marvin.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Converts peptide strings to molecular graphs.
 */
public class PeptideReader {

    /**
     * Import names for the current mode, refilled by each convert call; OrderName takes the code
     * width from its first entry, and build maps tokens to their index in it.
     */
    private static Vector NAMES = new Vector(); // amino acid names
    public static Vector AA_SMILES;               // amino acid SMILES
    private static Vector aa3LetterAbbrevs = new Vector();
    /**
     * Attachment atom indices per residue, read in build by the same index as NAMES, AA_SMILES and
     * aa3LetterAbbrevs, so all these lists must share one residue order.
     */
    private static int[] firstStrap;
    private static int[] secondStrap;

    /**
     * Converts peptides to graph. Peptide symbol must be in continuous form,
     * without whitespaces.
     */
    public static void convert(Molecule mol, String peptideStr,
            boolean isOneLetter) throws MolFormatException {

        // Null and empty strings are rejected along with any string the format check refuses.
        boolean isCorrectFormat = (peptideStr != null) && !peptideStr.equals("");

        if (isCorrectFormat) {
            if (isOneLetter) {
                isCorrectFormat = MFileFormatUtil.canBe1LetterPeptide(peptideStr);
            } else {
                isCorrectFormat = MFileFormatUtil.canBe3LetterPeptide(peptideStr);
            }
        }

        if (!isCorrectFormat) {
            // Long inputs are cut to 50 characters plus "..." so the exception message stays
            // short; a 60-character string is reported by its first 50.
            int maxReportLength = 50;
            if (peptideStr != null && peptideStr.length() > maxReportLength) {
                peptideStr = peptideStr.substring(0, maxReportLength) + "...";
            }
            throw new MolFormatException("Incorrect peptide format: " + peptideStr +
                    "\n Use " + "all uppercase for one letter peptides and " +
                    "\"AlaTyrGly\"" + " format for three-letter notation.");
        }

        AminoAcidSource aas = AminoAcidSource.getInstance();
        final String[] NAMES_1_LETTER = aas.getImportNamesWithOneLetter();
        final String[] NAMES_3_LETTER = aas.getImportNamesWithThreeLetters();

        // Cleared before refilling so that names from an earlier call in the other mode do not
        // remain.
        NAMES.clear();

        if (isOneLetter) {
            for (int i = 0; i < NAMES_1_LETTER.length; i++) {
                NAMES.add(NAMES_1_LETTER[i]);
            }

        } else { // 3-letter
            for (int i = 0; i < NAMES_3_LETTER.length; i++) {
                NAMES.add(NAMES_3_LETTER[i]);
            }
        }

        // 3-letter names are used as the sgroup names of AAs
        aa3LetterAbbrevs.clear();
        for (int i = 0; i < NAMES_3_LETTER.length; i++) {
            aa3LetterAbbrevs.add(NAMES_3_LETTER[i]);
        }

        firstStrap = aas.getImportFirtsAttachPoints();
        secondStrap = aas.getImportSecondAttachPoints();

        AA_SMILES = aas.getAA_SMILESVector();

        // build substrings and re-order string to be "H-...-OH"
        peptideStr = OrderName(peptideStr);

        // OrderName returns null when a reversed string cannot be split into whole residue codes.
        boolean orderOK = peptideStr != null;

        if (orderOK) {
            // find amino acids in the ordered peptide
            Vector aaStr;
            try {
                aaStr = findAminoAcids(peptideStr, isOneLetter);
            } catch (IOException ioex) {
                throw new MolFormatException("Could not find aminacid in " +
                        "peptide string " + peptideStr);
            }

            if (aaStr != null) {
                build(mol, aaStr);
            }

        } else {
            throw new MolFormatException("Could not reorder peptide string " +
                    peptideStr);
        }
    }


    /**
     * Normalizes to "H-res-res-...-OH". A leading "HO-"/"OH-" or a trailing "-H" marks a reversed
     * string, whose codes are then taken in reverse order. For example, "HO-GlyAla-H" is stripped
     * to "GlyAla", reversed to "AlaGly", given endings as "H-AlaGly-OH", and split to
     * "H-Ala-Gly-OH".
     */
    private static String OrderName(String name) {
        // A width of 1 selects the one-letter branch below; any other width takes the three-letter
        // branch.
        int letterNum = ((String) NAMES.firstElement()).length();
        boolean reversed = false;

        // End markers are stripped in either letter case; CreateEndings adds them back in
        // uppercase.
        if (name.startsWith("H-") || name.startsWith("h-")) {
            name = name.substring(2);
        }

        if (name.startsWith("OH-") || name.startsWith("oh-") ||
                name.startsWith("HO-") || name.startsWith("ho-")) {
            name = name.substring(3);
            reversed = true;
        }

        if (name.endsWith("-H") || name.endsWith("-h")) {
            name = name.substring(0, name.length() - 2);
            reversed = true;
        }

        if (name.endsWith("-OH") || name.endsWith("-oh") ||
                name.endsWith("-HO") || name.endsWith("-ho"))
            name = name.substring(0, name.length() - 3);

        String orderedName = name;

        if (reversed) {
            orderedName = "";

            try {
                // Walks backward one code at a time, copying a hyphen found just before a code so
                // that separators survive the reversal. If the length does not split into whole
                // codes, substring throws and null is returned.
                for (int i = name.length(); i > 0; ) {
                    orderedName += name.substring(i - letterNum, i);
                    i -= letterNum;

                    if (i > 0 && name.charAt(i - 1) == '-') {
                        orderedName += "-";
                        i--;
                    }
                } // i
            } catch (Exception e) {
                return null;
            }
        }

        orderedName = CreateEndings(orderedName);

        if (letterNum == 1) { // one letter code

            // start is just after the first hyphen and end is the last hyphen, so the iterator
            // only sees the residue part between "H-" and "-OH".
            int start = orderedName.indexOf('-') + 1;
            int end = orderedName.lastIndexOf('-');

            String newName = orderedName.substring(0, start);
            CharacterIterator cit = new StringCharacterIterator(orderedName,
                    start, end, start);

            // Each one-letter code becomes its own token followed by a hyphen, so "H-AG-OH" yields
            // "H-A-G-OH". A hyphen already present is copied too, giving "--", which the
            // StringTokenizer in findAminoAcids treats as a single separator.
            for (char ch = cit.first(); ch != CharacterIterator.DONE; ch = cit.next()) {

                // An X followed by a parenthesized name is copied through the closing parenthesis
                // as one token.
                if (ch == 'X') { // full name is used

                    newName += ch;

                    do {
                        ch = cit.next();
                        newName += ch;
                    } while (ch != ')' && ch != CharacterIterator.DONE);

                    newName += "-";

                } else if (ch != '-') {
                    newName += ch + "-";
                } else {
                    newName += ch;
                }
            }

            // Re-attaches the "OH" that follows the last hyphen.
            orderedName = newName + orderedName.substring(end + 1);

        } else { // three letter code

            int start = orderedName.indexOf('-') + 1;
            int end = orderedName.lastIndexOf('-');
            String newName = orderedName.substring(0, start);

            CharacterIterator cit = new StringCharacterIterator(orderedName,
                    start, end, start);

            for (char ch = cit.first(); ch != CharacterIterator.DONE; ch = cit.next()) {

                if (ch == 'X') { // full name is used

                    newName += ch;

                    do {
                        ch = cit.next();
                        newName += ch;
                    } while (ch != ')' && ch != CharacterIterator.DONE);

                    newName += "-";

                } else if (ch != '-') {
                    // A three-letter code takes this character and the next two, so the residue
                    // part must hold whole codes.
                    newName += ch;
                    newName += cit.next();
                    newName += cit.next();
                    newName += "-";
                } else {
                    newName += ch;
                }
            }

            orderedName = newName + orderedName.substring(end + 1);
        }

        return orderedName;
    }



 
    /**
     * Adds beginning "H-" and ending "-OH" if needed.
     */
    private static String CreateEndings(String str) {
        // A string too short to hold the suffix or prefix simply gets it added; "AG" becomes
        // "H-AG-OH".
        if ((str.length() < 3) ||
                (!(str.substring(str.length() - 3).equals("-OH")))) {
            str += "-OH";
        }

        if ((str.length() < 2) || (!(str.substring(0, 2).equals("H-")))) {
            str = "H-" + str;
        }

        return str;
    }

    
    /**
     * Finds 3-letter or 1-letter amino acid codes in the peptide. Peptide must
     * be ordered.
     */
    private static Vector findAminoAcids(String str, boolean oneLetter)
            throws MolFormatException {
        if (oneLetter) {
            str = str.toUpperCase();  // has to be uppercase for exact search
        }

        Vector abbrevStr = new Vector();
        StringTokenizer st = new StringTokenizer(str, "-");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            // Three-letter codes get a capital first letter and a lowercase rest, so "ALA" and
            // "ala" both become "Ala" and match NAMES whatever the input case. The length test
            // leaves "H" and "OH" untouched.
            if (!oneLetter && (token.length() > 2) && !token.startsWith("X(") &&
                    !token.startsWith("x(")) { // 3-letter & not a X(YYY) peptide
                token = token.toLowerCase();
                String first = token.substring(0, 1);
                first = first.toUpperCase();
                token = first + token.substring(1);
            } else if (token.startsWith("X(") || token.startsWith("x(")) {
                // Full names keep the "X(" prefix, with their first letter uppercased and the rest
                // lowercased, so "x(abc)" becomes "X(Abc)".
                String third = token.substring(2, 3).toUpperCase();
                token = "X(" + third + token.substring(3).toLowerCase();
            }

            // The terminal "H" and "OH" tokens made by CreateEndings are accepted besides residue
            // names; any other token stops the conversion.
            if (NAMES.contains(token.replace('-', '\0')) || token.equals("OH") ||
                    token.equals("H")) { // if YYY is in NAMES
                abbrevStr.add(token); // add to amino acid symbols vector

            } else { // amino acid not found
                throw new MolFormatException("Unknown amino acid " + token);
            }
        }

        return abbrevStr;
    }

    /**
     * Converts the amino acid list to molecule. 
     */
    private static Molecule build(Molecule mol, Vector aaStr)
            throws MolFormatException {
        // A list holding only the two end tokens adds no atoms, but sgroups are still contracted
        // below.
        if (aaStr.size() > 2) { // 'H' and 'OH' cut out

            MolAtom rightAtom = null;

            for (int i = 0; i < aaStr.size(); i++) {
                Molecule aa = new Molecule();

                int firstLink = -1;
                int secondLink = -1;

                // Middle entries are residues; index 0 is the N-terminal H and the last index is
                // the terminal OH.
                if ((i != 0) && (i != aaStr.size() - 1)) {
                    String abbrev = (String) aaStr.elementAt(i);
                    // This NAMES index selects the matching entries in the attachment arrays,
                    // AA_SMILES and aa3LetterAbbrevs.
                    int aaIdx = NAMES.indexOf(abbrev);

                    firstLink = firstStrap[aaIdx];
                    secondLink = secondStrap[aaIdx];

                    // generate abbrev SGroup string
                    String abbrevStr = makeAbbrevString(aa, firstLink,
                            secondLink, aaIdx);

                    readAbbrev(aa, abbrevStr); // read the abbreviated group

                    // Attachment marks on the group that was read override the array values; links
                    // are stored 1-based, hence j + 1.
                    for (int j = 0; j < aa.getAtomCount(); j++) {
                        MolAtom a = aa.getAtom(j);

                        switch (a.getAttach()) {
                        case 1:
                            firstLink = j + 1;

                            break;

                        case 2:
                            secondLink = j + 1;

                            break;

                        default:
                        }
                    }
                } else { // if H or OH starts or ends the peptide chain
                    // The ends are a single hydrogen and a single oxygen, each using its only atom
                    // as both attachment points.
                    if (i == 0) {
                        readMol(aa, "[H]");
                        firstLink = 1;
                        secondLink = 1;
                    } else if (i == (aaStr.size() - 1)) {
                        readMol(aa, "O");
                        firstLink = 1;
                        secondLink = 1;
                    }
                }

                // find attachment points
                MolAtom leftAtom = aa.getAtom(firstLink - 1);

                // add residue with all its bonds
                mol.fuse(aa);

                // make connection
                if (leftAtom != null) {
                    // The first fragment has no previous right atom, so bonding starts with the
                    // second. Each fragment's first attachment joins the previous fragment's
                    // second attachment, giving H-res1-...-O.
                    if (rightAtom != null)
                        mol.add(new MolBond(leftAtom, rightAtom));
                }

                // Kept as the atom that the next fragment bonds to.
                rightAtom = aa.getAtom(secondLink - 1);
            }
        }

        mol.contractSgroups(); // contracts sgroups

        return mol;
    }

  
    /**
     * Generates the abbreviated group string: sgroup name, SMILES and the
     * two attachment atom indices, separated by tabs.
     */
    private static String makeAbbrevString(Molecule aa, int firstLink,
            int secondLink, int aaIdx) throws MolFormatException {
        // The string is built from the source SMILES and the array indices, read once, then
        // regenerated so that the returned indices match the atom order of the SMILES written by
        // toFormat.
        String aaSmiles = (String) AA_SMILES.elementAt(aaIdx);
        String sgroupName = (String) aa3LetterAbbrevs.elementAt(aaIdx);
        String abbrevStr = sgroupName + "\t" + aaSmiles + "\t" + firstLink +
                "\t" + secondLink;

        readAbbrev(aa, abbrevStr);

        // map attach nodes
        for (int j = 0; j < aa.getAtomCount(); j++) {
            MolAtom a = aa.getAtom(j);
            // Attachment atoms are tagged with atom maps 1 and 2 so they can be found again after
            // the SMILES round trip.
            a.clearQProps();

            int attachInfo = a.getAttach();

            switch (attachInfo) {
            case 1:
                a.setAtomMap(1);

                break;

            case 2:
                a.setAtomMap(2);

                break;

            default:
            }
        }

        // The map numbers are carried in this SMILES, so they survive re-reading even if the atom
        // order changes.
        aaSmiles = aa.toFormat("smiles");


        SmilesImport si = new SmilesImport();

        try {
            si.readMol(aaSmiles, aa);
        } catch (IOException ioex) {
            throw new MolFormatException("Could not import amino acid " +
                    "abbreviated group.");
        }

        // Positions of the mapped atoms give the new 1-based attachment indices; the maps are then
        // cleared so the final SMILES has none.
        for (int i = 0; i < aa.getAtomCount(); i++) {
            MolAtom a = aa.getAtom(i);

            switch (a.getAtomMap()) {
            case 1:
                a.setAtomMap(0);
                firstLink = i + 1;

                break;

            case 2:
                a.setAtomMap(0);
                secondLink = i + 1;

                break;

            default:
            }
        }

        aaSmiles = aa.toFormat("smiles");
        abbrevStr = sgroupName + "\t" + aaSmiles + "\t" + firstLink + "\t" +
                secondLink;
        return abbrevStr;
    }

    /**
     * Reads an abbreviated group string into the molecule.
     */
    private static void readAbbrev(Molecule mol, String str)
            throws MolFormatException {
        MolInputStream mis;

        try {
            // The string is converted to bytes with the platform default charset.
            mis = new MolInputStream(new ByteArrayInputStream(str.getBytes()),
                    "abbrevgroup");
        } catch (IOException e) {
            throw new MolFormatException("Could not import abbreviated " +
                    "groups during peptide export.");
        }

        // The importer is loaded by module name on every call.
        MolImportIface mii = (MolImportIface) MarvinModule.load("AbbrevgroupImport",
                null);

        try {
            mii.initMolImport(mis, null);
            mii.readMol(mol);
        } catch (IOException ioex) {
            throw new MolFormatException("Could not initialize imnporter.");
        }
    }

    /**
     * Reads a SMILES string into mol; any exception is caught and printed instead of thrown, so
     * the caller continues with whatever mol holds.
     */
    private static void readMol(Molecule mol, String str) {
        try {
            MolInputStream mis = new MolInputStream(new ByteArrayInputStream(str.getBytes()),
                    "cxsmiles");
            MolImportIface mii = (MolImportIface) MarvinModule.load("SmilesImport",
                    null);

            mii.initMolImport(mis, null);
            mii.readMol(mol);
        } catch (Exception e) {
            System.out.println("Exception in readMol");
        }
    }
}
