package beldetia.formats;

import beldetia.marvin.modules.AminoAcidSource;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * This class contains utility methods for molecule formats.
 */
public class MFileFormatUtil {
    /**
     * Flag returned by preprocessFormatAndOptions for the MULTISET option.
     */
    public static final int MULTISET = 1;

    private static final String[] MOLFILE_EXTS;
    private static final String[] OTHER_EXTS;
    private static final String[] MOLFILE_FMT_EXT_ARRAY;

    private static final boolean[] CAN_BE_IN_CHIME;
    private static final boolean[] CAN_BE_IN_BRACKETLESS_SMARTS;
    private static final String[] IN_FORMATS;

    private static final String[] PDB_RECORD_TYPES = {
        "HEADER","JRNL  ","OBSLTE","TITLE ","CAVEAT","COMPND",
        "SOURCE","KEYWDS","EXPDTA","AUTHOR","REVDAT","SPRSDE",
        "REMARK","DBREF ",
        "SEQADV","SEQRES","MODRES",
        "FTNOTE","HET   ","HETNAM","HETSYN","FORMUL",
        "CRYST1","CRYST2","CRYST3",
        "ORIGX1","ORIGX2","ORIGX3",
        "SCALE1","SCALE2","SCALE3",
        "ATOM  ","SIGATM",
        "HETATM",
    };

    static {
        StringTokenizer st = new StringTokenizer(
            "mrv .mrv " +
            "abbrevgroup .abbrevgroup " +
            "csmol .csmol " +
            "csrdf .csrdf " +
            "csrxn .csrxn " +
            "cssdf .cssdf " +
            "cssdf .t " +
            "cxsmiles .cxsmiles " +
            "cxsmiles .cxsmi " +
            "cxsmarts .cxsmarts " +
            "cxsmarts .cxsma " +
            "jtf .jtf " +
            "mol .mol " +
            "rdf .rdf " +
            "rdf .rd " +
            "rxn .rxn " +
            "sdf .sdf " +
            "sdf .sd " +
            "cml .cml " +
            "sybyl .sybyl " +
            "sybyl .syb " +
            "sybyl .mol " +
            "mol2 .mol2 " +
            "pdb .pdb " +
            "smiles .smiles " +
            "smiles .smi " +
            "smarts .smarts " +
            "smarts .sma " +
            "xyz .xyz " +
            "cube .cube " +
            "cube .cub " +
            "inchi .inchi " +
            "name .name " +
           "peptide .seq " +
           "peptide .txt " +
           "");
        // Tokens come in format/extension pairs, so n is the number of pairs; the array holds n
        // plain entries followed by n gzip entries. With 36 pairs, MOLFILE_EXTS has 72 slots and
        // MOLFILE_FMT_EXT_ARRAY has 144.
        int n = st.countTokens()/2;
        MOLFILE_EXTS = new String[2*n];
        MOLFILE_FMT_EXT_ARRAY = new String[4*n];
        for (int i = 0; i < n; i++) {
            int k = 2*i;
            String fmt = st.nextToken();
            String ext = st.nextToken();
            MOLFILE_FMT_EXT_ARRAY[k] = fmt;
            MOLFILE_FMT_EXT_ARRAY[k+1] = ext;
            MOLFILE_EXTS[i] = ext;
            // The gzip variant of pair i is written at the same offset shifted by 2*n. For
            // example, pair 0 ("mrv", ".mrv") also yields "gzip:mrv"/".mrv.gz" at index 2*n.
            k += 2*n;
            ext += ".gz";
            MOLFILE_FMT_EXT_ARRAY[k] = "gzip:" + fmt;
            MOLFILE_FMT_EXT_ARRAY[k+1] = ext;
            MOLFILE_EXTS[n+i] = ext;
        }
        st = new StringTokenizer("xml txt " +
                                 "html htm " +
                                 "cgi gif " +
                                 "jpg jpeg " +
                                 "msbmp png " +
                                 "ppm svg " +
                                 "svgz pov " +
                                 "emf pdf");
        n = st.countTokens();
        OTHER_EXTS = new String[n];
        for (int i = 0; i < n; i++) {
            OTHER_EXTS[i] = st.nextToken();
        }

        // These lookup tables are indexed by char code. Callers reject any char of 256 or above
        // before indexing, so the tables only need to cover 0 to 255.
        boolean[] inChime = new boolean[256];
        boolean[] inBlSMARTS = new boolean[256];
        for (int i = 0; i < 256; i++) {
            if (i == '$' || i == '^' || i >= '0' && i <= '9' ||
                    i >= 'a' && i <= 'z' || i >= 'A' && i <= 'Z') {
                inChime[i] = true;
            }
            // The string contains the characters allowed outside square brackets in SMARTS; 'r'
            // and 'l' are allowed here only so that "Br" and "Cl" can pass, and canBeSMARTS checks
            // that they follow 'B' or 'C'.
            if ("aAbBrcClnNoOpPsSIF0123456789.%\\/-=#:~!@?;()*,&".indexOf(i) >= 0) {
                inBlSMARTS[i] = true;
            }
            // Line breaks are accepted by both tables so that multi-line text is not rejected on
            // that ground alone.
            if (i == '\n' || i == '\r') {
                inChime[i] = true;
                inBlSMARTS[i] = true;
            }
        }
        CAN_BE_IN_CHIME = inChime;
        CAN_BE_IN_BRACKETLESS_SMARTS = inBlSMARTS;

        st = new StringTokenizer(
            "mrv " +
            "abbrevgroup " +
            "csmol " +
            "csrdf " +
            "csrxn " +
            "cssdf " +
            "cxsmiles cxsmarts mol rdf rgf rxn sdf smiles smarts " +
            "sybyl mol2 cml pdb xyz cube inchi" +
            "");
        n = st.countTokens();
        IN_FORMATS = new String[n];
        for (int i = 0; i < n; i++) {
            IN_FORMATS[i] = st.nextToken();
        }
    }

    /**
     * Recognizes simple URLs or relative filenames. Returns false for SMARTS,
     * abbrevgroup definition, SMILES.
     * @param s the string to recognize
     * @return true if the string can be URL or file
     */
    public static boolean isURLOrFileName(String s) {
        // Text containing CR or LF is never treated as a file name or URL.
        if (s.indexOf(0x0D) >= 0 || s.indexOf(0x0A) >= 0) {
            return false;
        }
        //a backslash just before "M  END" suggests molfile text, not a file name
        int mend = s.indexOf("M  END");
        // The condition mend > 2 keeps mend-3 non-negative. Any of the three characters before "M
        // END" being a backslash counts as molfile text.
        if (mend > 2 &&
           (s.charAt(mend - 1) == '\\' ||
            s.charAt(mend - 2) == '\\' ||
            s.charAt(mend - 3) == '\\')) {
            return false;
        }
        //ending: the most reliable thing
        if (getKnownExtension(s) != null) {
           return true;
        }
        int qmark = s.indexOf('?');
        // If all characters between the last dot and the '?' are lowercase letters, the string is
        // taken as a URL. For example, "a.cgi?x=1" matches, while "a.c1?x" does not.
        if (qmark > 1) {
           //extension before question mark: does it look like a file name?
           String ss = s.substring(0, qmark).toLowerCase();
           int i = ss.lastIndexOf('.');
           if (i != -1) {
               i++;
               for ( ; i < qmark; i++) {
                   int c = ss.charAt(i);
                   if (c < 'a' || c > 'z') {
                       break;
                   }
               }
               if (i == qmark) {
                   //seems good
                   return true;
               }
           }
        }
        // Any bracket or parenthesis rules out a file name. This is tested before the more
        // expensive format probes.
        for (int i=0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ("()[]".indexOf(c) >= 0) {
                return false;
            }
        }
        if (canBeSMARTS(s)) {
            return false;
        }
        if (canBeAbbrevgroup(s)) {
            return false;
        }
        if (canBeChime(s)) {
            return false;
        }
        if (canBe1LetterPeptide(s)) {
            return false;
        }
        if (canBe3LetterPeptide(s)) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the given format is the input format other is
     * or can be a substream of other. For example "mol" can be a substream
     * of "mdl".
     * @param f sub format to check
     * @param other supreme format to check
     * @return true if f is a substream of other
     */
    public static boolean isSubFormatOf(String f, String other) {
        if (other == null) {//is anything a substream of null?
            return f == null;
        }
        if (f == null) {
            return false;
        }
        if (f.equals(other)) {
            return true;
        }
        // The ":options" suffix is stripped, so "sdf:-a" compares like "sdf".
        int k = f.indexOf(':');
        if (k >= 0) {
            f = f.substring(0, k);
        }
        if (f.equals(other)) {
            return true;
        }
        if (other.equals("mdl")) {
            return f.equals("mol") || f.equals("sdf") ||
                   f.equals("rdf") || f.equals("rxn");
        }
        if (other.equals("csmdl")) {
            return f.equals("csmol") || f.equals("cssdf") ||
                   f.equals("csrdf") || f.equals("csrxn");
        }
        return false;
    }

    /**
     * Checks whether the given string can be lowercase format name, followed
     * by colon and variable content.
     * @param s string to check
     * @return true if the string can be format name, false if it is false for
     *              sure (false for empty string)
     */
    private static boolean canBeFormatName(String s) {
        if (s.length() == 0) {
            return false;
        }
        char c = s.charAt(0);
        if (c < 'a' || c > 'z') {
            return false;
        }
        for (int j = 1; j < s.length(); j++) {
            c = s.charAt(j);
            if (c < 'a' || c > 'z') {
                if (c < '0' || c > '9') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether the given string can be Base64. A Base64 string consists of the
     * [a-zA-Z0-9+/=] alphabet and has a length divisible by 4.
     * @param line the string to test
     * @return true if the string can be Base64, false if it is false for sure
     */
    public static boolean canBeBase64(String line) {
        // A length that is not a multiple of 4 is rejected without scanning; 0 passes.
        if ((line.length() & 0x3) != 0) {
            return false;
        }
        for (int i=0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Padding '=' may appear only as the last one or two characters. For example, "QQ=="
            // is true and "Q=Q=" is false.
            if (c == '=') {
                if (i == line.length()-1) {
                    return true;
                }
                if (i == line.length()-2) {
                    return line.charAt(i+1) == '=';
                }
                return false;
            }
            if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9')
                && c != '+' && c != '/') {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the given string can be legal CHIME text. Empty 
     * string (length 0) returns true.
     * @param s string to check
     * @return true if the string can be CHIME
     */
    public static boolean canBeChime(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0 || c >= CAN_BE_IN_CHIME.length || !CAN_BE_IN_CHIME[c]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks whether the given string can be legal bracketless SMARTS text.
     * @param s string to check
     * @return true if the string can be SMARTS
     * This method tests only first part of SMARTS before the first tab or space
     * character.
     */
    public static boolean canBeSMARTS(String s) {
        if (canBeSMILESComment(s)) {
            return true;
        }
        // The search starts at index 1, so a leading space or tab is not treated as a cut point.
        // Only the part before the first later space or tab is checked.
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                s = s.substring(0, i);
                break;
            }
        }
        int dollar = s.indexOf('$');
        // A '$' is accepted only as the start of a recursive "$(" expression, and the result is
        // decided by the first '$' alone.
        if (dollar >= 0) {
            return dollar < s.length() - 1 && s.charAt(dollar + 1) == '(';
        }
        // A plain signed integer such as "42" is rejected because every digit would otherwise pass
        // the character table.
        if (isInteger(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each bracketed atom "[...]" is cut out before the character check, since its
            // contents are free-form. Nested or unclosed '[' is rejected. The i-- rescans the
            // character that moved into position i.
            if (c == '[') {
                int b2 = s.indexOf(']', i + 1);
                int b3 = s.indexOf('[', i + 1);
                if (b2 < 0 || (b3 >= 0 && b3 < b2)) {
                    return false;
                }
                s = s.substring(0, i).concat(s.substring(b2 + 1));
                i--;
                continue;
            }
            if (c == ']') {
                return false;
            }
        }
        // Exactly two '>' marks are taken as a reaction "r>a>p". The '>' are dropped and '+'
        // becomes '.', so that the components pass the same character check.
        int irxn1 = s.indexOf('>');
        int irxn2 = s.indexOf('>', irxn1 + 1);
        int irxn3 = s.indexOf('>', irxn2 + 1);
        if (irxn1 >= 0 && irxn2 >= 0 && irxn3 < 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '>') {
                    continue;
                }
                if (c == '+') {
                    c = '.';
                }
                sb.append(c);
            }
            s = sb.toString();
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0 || c >= CAN_BE_IN_BRACKETLESS_SMARTS.length ||
                !CAN_BE_IN_BRACKETLESS_SMARTS[c]) {
                return false;
            }
            if ("rl".indexOf(c) >= 0) {
                if (i == 0) {
                    return false;
                }
                // 'r' must follow 'B' and 'l' must follow 'C'; otherwise the string is not
                // bracketless SMARTS.
                char cc = s.charAt(i - 1);
                if ((cc != 'B' && c == 'r') || (cc != 'C' && c == 'l')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether the given string can be only SMILES. 
     * @param s string to check
     * @return true if the string can be SMILES
     * This method tests only first part of SMILES before the first tab or space
     * character.
     */
    public static boolean canBeSMILES(String s) {
        if (canBeSMILESComment(s)) {
            return true;
        }
        // SMILES is treated as the subset of SMARTS without query operators. Scanning stops at the
        // first space or tab, so a trailing title may contain them.
        if (canBeSMARTS(s)) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\t') {
                    return true;
                }
                // These characters occur only in SMARTS queries, so any of them before the first
                // space or tab makes the text SMARTS only.
                if ("~,$&!;".indexOf(c) >= 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Tests whether a peptide is represented in 1-letter codes.
     */
    public static boolean canBe1LetterPeptide(String s) {
        // The pattern check runs on the raw text, and the uppercase check runs only after the
        // X(...) custom amino acids are removed, so the digits inside parentheses do not affect
        // the case test.
        boolean canBePeptide = !containsInvalidPeptideChar(s) && isCustomAAPatternValid(s);

        if (canBePeptide) {
            s = removeCustomAAs(s);
            String uc = s.toUpperCase();
            canBePeptide = uc.equals(s);
        }

        if (canBePeptide) {
            // Checking possible structures represented via numbers.
            if (isNumberSequence(s)) {
                // Once the parenthesized groups are removed, any remaining 'X' or parenthesis
                // gives an index at or above -1. Comparing xIdx to them rejects leftover fragments
                // such as a dangling ')'.
                int xIdx = s.indexOf("X");
                int leftParen = s.indexOf("(");
                int rightParen = s.indexOf(")");
                if ( (xIdx > leftParen) || (xIdx > rightParen) ) {
                    canBePeptide = false;
                } else if (xIdx < 0 && (leftParen >= 0 || rightParen >= 0)) {
                    canBePeptide = false;
                } else if (xIdx < 0 && leftParen < 0 && rightParen < 0) {
                    // Reject X, B, J, U, O, Z and digits; gaps (-) are allowed.
                    String nonAcids = "XBJUOZxbjuoz1234567890";
                    // With no custom amino acid notation, letters that are not standard 1-letter
                    // codes, as well as digits, reject the string. A '-' gap is allowed.
                    for (int i = 0; i < s.length() && canBePeptide; i++) {
                        char c = s.charAt(i);
                        if (c != '-') {
                            canBePeptide = (nonAcids.indexOf(c) < 0);
                        }
                    }
                }
            }
        }
        return canBePeptide;
    }

    /**
     * Checks the X-s in the number sequence which represent Custom
     * Amino Acids and which MUST be followed by patterns of the following type:
     * ([number sequence][comma])+ -> X(9)X(8,5,4)XXD...
     * @param s The 1-letter peptide sequence string.
     */
    private static boolean isCustomAAPatternValid(String s) {

        int xIdx = s.indexOf('X');
        //check lower X-s
        boolean areValidCAAs = s.indexOf('x') < 0;

        // Parentheses carry custom amino acid numbers only after an 'X'. Without any 'X', they
        // make the pattern invalid.
        if (areValidCAAs && xIdx < 0) {
            if (s.indexOf('(') >= 0 || s.indexOf(')') >= 0) {
                // So Aa-s are represented via numbers but there is no X in the sequence->numbers are invalid!
                areValidCAAs = false;
            }
        }

        if (areValidCAAs) {
            areValidCAAs = isNumberSequence(s);
        }

        //check that parenthesis-es are correctly positioned in the code
        int parenIncr = 0;
        // Parentheses may not nest. The depth must stay between 0 and 1 at every position.
        for (int i = 0; i < s.length() && areValidCAAs; i++) {
            if (s.charAt(i) == '(') {
                parenIncr++;
            } else if (s.charAt(i) == ')') {
                parenIncr--;
            }
            areValidCAAs = parenIncr >= 0 && parenIncr < 2;
        }
        // Every uppercase 'X' except one in the last position must be directly followed by '('.
        // For example, "X(9)A" passes and "XA" fails.
        while (areValidCAAs && xIdx >= 0 && xIdx < (s.length() - 1)) {
            char next = s.charAt(xIdx+1);
            areValidCAAs = (next == '(');
            s = s.substring(xIdx+1);
            xIdx = s.indexOf('X');
        }
        return areValidCAAs;
    }

    /**
     * Checks whether peptide sequence is represented with numbers.
     * @param s The one letter peptide sequence string.
     */
    private static boolean isNumberSequence(String s) {
        boolean numSeq = true;
        // When both parentheses are present, numbers are assumed to belong to custom amino acids
        // and are allowed. Otherwise, any digit within the first 100 characters makes this false.
        if (s.indexOf('(') >= 0 && s.indexOf(')') >= 0) {
            // String can be represented via numbers.
        } else {
            int sMaxLength = s.length() > 100 ? 100 : s.length();
            String nums = "0123456789";
            for (int i = 0; i < sMaxLength && numSeq; i++) {
                numSeq = nums.indexOf(s.charAt(i)) < 0;
            }
        }
        return numSeq;
    }

    /**
     * Checks first 100 characters of a sequence whether they can't be only 1 or 3 letter
     * notations.
     */
    private static boolean containsInvalidPeptideChar(String s) {

        boolean containsInvalidChar = false;
        int sMaxLength = s.length() > 100 ? 100 : s.length();
        String invalidChars = "@#$!%^&*[]+|\\/\"'`.,?~=:;";
        for (int i = 0; i < sMaxLength && !containsInvalidChar; i++) {
            containsInvalidChar = invalidChars.indexOf(s.charAt(i)) >= 0;
        }
        return containsInvalidChar;
    }
    
    /**
     * Tests whether a peptide is represented in 3-letter codes.
     */
    public static boolean canBe3LetterPeptide(String s) {
        if (s == null || s.equals("")) {
            return false;
        }
        
        // These flags are computed on the whole input, but only the first whitespace-separated
        // token is matched against the 3-letter codes below.
        boolean canBeAA = !containsInvalidPeptideChar(s) && isCustomAAPatternValid(s) && isNumberSequence(s);

        StringTokenizer st = new StringTokenizer(s, " \t\n");
        if (!st.hasMoreTokens()) {
            return false;
        }
        s = st.nextToken().trim();
        
        // Terminal groups such as "H-", "OH-", "-H" and "-OH" are stripped so that they are not
        // counted as residues.
        if (s.startsWith("H-")) {
            s = s.substring(2);
        } else if (s.startsWith("OH-")) {
            s = s.substring(3);
        }
        if (s.endsWith("-H")) {
            s = s.substring(0, s.length()-2);
        } else if (s.endsWith("-OH")) {
            s = s.substring(0, s.length()-3);
        }
        
        if (canBeAA && s != null && s.length() > 2) {
            
            s = removeCustomAAs(s);

            if (isCorrect3LetterFormat(s)) {
                
                AminoAcidSource aas = AminoAcidSource.getInstance();
                String[] acids = aas.getImportNamesWithThreeLetters();
        
                // The return value of this call is discarded, so s still contains any '-'
                // characters.
                StringUtil.replaceAll(s, "-", "");
                
                // The replacement pass runs only when the length is a multiple of 3. The input
                // counts as peptide only if every character is consumed by a known 3-letter name.
                canBeAA = s.length() % 3 == 0;

                if (canBeAA) {
                    for (int i = 0; i < acids.length; i++) {
                        // "H" and "OH" are terminal groups, not residues, so they are skipped
                        // here.
                        if (!acids[i].equals("H") && !acids[i].equals("OH")) {
                            s = StringUtil.replaceAll(s, acids[i], "");
                        }
                    }
                }
            }

            canBeAA = s.equals("");
        }
        
        return canBeAA;
    }

    private static boolean isCorrect3LetterFormat(String s) {
        boolean isCorrect = s.length() > 2;
        if (isCorrect) {
            int ucIdx = 0;
            // Finds the last uppercase letter at index 1 or above and keeps only the text before
            // it. The prefix must split into "Xxx" chunks. For example, "AlaGly" keeps "Ala",
            // which passes.
            for (int i = s.length() - 1; i > 0 && ucIdx == 0; i--) {
                if (Character.isUpperCase(s.charAt(i))) {
                    ucIdx = i;
                }
            }
            s = s.substring(0, ucIdx);
            isCorrect = s.length() % 3 == 0;
            if (isCorrect) {
                String chunk;
                while (s.length() > 2 && isCorrect) {
                    chunk = s.substring(0,3);
                    isCorrect = Character.isUpperCase(chunk.charAt(0)) &&
                            Character.isLowerCase(chunk.charAt(1)) && Character.isLowerCase(chunk.charAt(2));
                    s = s.substring(3);
                }
            }
        }
        return isCorrect;
    }

    /**
     * Tries to recognize the format of a single line text.
     * @param s the input string
     * @return "cxsmarts", "cxsmiles", "abbrevgroup", "peptide:3", "peptide:1",
     *         or null (if recognition has been unsuccessful)
     */
    public static String recognizeOneLineFormat(String s) {
        //checking them in fixed order
        if (canBeSMARTS(s) && !canBeSMILES(s)) {
            return "cxsmarts";
        } else if (canBeSMILES(s)) {
            return "cxsmiles";
        } else if (canBeAbbrevgroup(s)) {
            return "abbrevgroup";
        } else if (canBe3LetterPeptide(s)) {
            return "peptide:3";
        } else if (canBe1LetterPeptide(s)) {
            return "peptide:1";
        }
        return null;
    }

    /**
     * Tests whether a single (first) line of SMILES/SMARTS is a comment/title line.
     * @param s the text input line
     * @return true if the line begins with '#', false otherwise
     */
    private static boolean canBeSMILESComment(String s) {
        return s.startsWith("#");
    }

    /**
     * Tests whether a text line is a pseudoatom definition.
     * @param line the text line to be tested
     * @return true if the text starts with a name, a tabulator, a SMILES/SMARTS
     * string, a tabulator and continues with keys and values separated by the '='
     * character
     */
    public static boolean canBeAbbrevgroup(String line) {
        MStringTokenizer st = new MStringTokenizer(line, '\t');
        if (!st.hasMoreTokens()) {
            return false;
        }
        String tok = st.nextToken();
        if (!canBeAbbrevGroupName(tok)) {
            return false;
        }
        if (!st.hasMoreTokens()) {
            return false;
        }
        tok = st.nextToken();
        if (!canBeSMILES(tok)) {
            return false;
        }
        //other fields should be names, "center=AUTO" or numbers
        int i = 0;
        while (st.hasMoreTokens()) {
            try {
                String s = st.nextToken();
                if (s.startsWith("leftName=")) {
                    if (!canBeAbbrevGroupName(s.substring(9))) {
                        return false;
                    }
                } else if (s.startsWith("rightName=")) {
                    if (!canBeAbbrevGroupName(s.substring(10))) {
                        return false;
                    }
                } else if (!s.equals("center=AUTO")) {
                    Integer.parseInt(s);
                }
            } catch (NumberFormatException ex) {
                return false;
            }
            i++;
        }
        // At most two optional fields may follow the name and SMILES. With more, the line is not
        // an abbreviation group.
        return i <= 2;
    }

    private static boolean canBeAbbrevGroupName(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean letter = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
            // The name must start with a letter. After that, letters, digits, '-' and '+' are
            // allowed. An empty name passes.
            if (i == 0 && !letter) {
                return false;
            }
            if (!letter && (c < '0' || c > '9') && c != '-' && c != '+') {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests whether a text line is a correct descriptor line of a JTF file.
     * @param line the text to be tested
     * @return true if the text can be a descriptor line
     */
    public static boolean canBeJTF(String line) {
        String fieldName = null;

        String[] fields = getJTFFields(line);
        if(fields == null) return false;

        for(int x=0;x < fields.length;x++) {
            fieldName = fields[x];
            if(fieldName == null) return false;

            // A JTF descriptor line is recognized only by a field named "CD_STRUCTURE", matched
            // case-insensitively. A null field, which comes from consecutive delimiters, rejects
            // the line first.
            if(fieldName.toUpperCase().equals("CD_STRUCTURE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the given string is a correct PDB record name ("header",
     * "atom", etc.).
     * @param recName PDB record name
     * @return true if <tt>recName</tt> is a known PDB record
     */
    public static boolean canBePDBRecord(String recName) {
        for (int i=0; i < PDB_RECORD_TYPES.length; i++) {
            if (recName.equals(PDB_RECORD_TYPES[i]))
                return true;
        }
        return false;
    }

    /**
     * Tokenizes (starting, summarizing and delimiting spaces and tabs are
     * ignored) some fields of a string containing JTF fields.
     * @param line the string containing fields
     * @return the string array containing the processed fields.
     */
    public static String[] getJTFFields(final String line) {
        String[] fields = new String[0];
        int nfields = 0;
        String delims = " :;,\t";

        if(line == null) return null;
        if(line.length() == 0) return null;

        int st = 0;
        boolean inside = false;
        boolean lastWasDelim = true;
        char lastQuotation = 0;
        for(int x=0;x < line.length();x++) {
            char ch = line.charAt(x);

            // A quoted field is stored without its quotes. Once lastQuotation is set, the same
            // character later closes a field even outside quotes, and the closing quote counts as
            // a non-delimiter.
            if(!inside && (ch == '"' || ch == '\'')) {
                inside = true;
                st = x+1;
                lastQuotation = ch;
            } else if(ch == lastQuotation) {
                inside = false;
                fields = addToStringArray(fields,nfields++,line.substring(st,x));
            }

            if(!inside && delims.indexOf(ch) != -1) {
                // Consecutive delimiters, or a delimiter at the start, add a null field. The
                // initial lastWasDelim=true means a leading delimiter produces one null field.
                if(lastWasDelim) {
                    fields = addToStringArray(fields,nfields++,null);
                }
                lastWasDelim = true;
            } else {
                lastWasDelim = false;
            }
        }
        // An unclosed quote makes the whole line unparseable, which returns null.
        if(inside) return null;
        if(fields.length != nfields) {
            String tmp[] = new String[nfields];
            System.arraycopy(fields,0,tmp,0,nfields);
            fields = tmp;
        }
        return fields;
    }

    /**
     * Separates the part after a possible filename plus the options.
     * @param arg the incoming file specification
     * @return <code>res</code> where <code>res[0]</code> contains the partial or
     * full file specification and <code>res[1]</code> contains the options content
     * or null if options couldn't be found.
     * The options part is null if:
     * <ul>
     * <li>options couldn't be found.
     * <li>the <code>arg</code> looks like a SMARTS, peptide notation
     * </ul>
     */
    public static String[] splitFileAndOptions(String arg) {
        String[] result = new String[2];
        String opts = null;

        int i = -1;
        // A trailing ')' is read as an options group only when the text cannot also be SMARTS or
        // peptide notation. Otherwise, "CC(O)" would lose its branch.
        if (arg.endsWith("}") || (arg.endsWith(")") && !canBeSMARTS(arg) &&
                !canBe1LetterPeptide(arg) && !canBe3LetterPeptide(arg))) {
            // Need correct reading of options
            i = findOpeningBracket(arg);
        }
        
        // The options exclude both brackets. For example, "a.sdf{x}" gives "a.sdf" and "x".
        if (i >= 0) {
            opts = arg.substring(i+1, arg.length()-1);
            arg = arg.substring(0, i);
        }
        
            
        result[0] = arg;
        result[1] = opts;
        
        return result;
    }

    /**
     * Finds the proper e.g. '(' opening bracket in an arg
     * (e.g. "test.sma(test.mol)", "OCC(O)CO(ch[(:mol{bla(gg)}:)(test)}","(aa() etc.). If the closing
     * bracket (")" or "}") is not recognized then it will not fetch an opening one.
     * @return the position of the opening bracket or -1 if not recognized
     */
    private static int findOpeningBracket(final String arg) {
        int i=arg.length()-1;
        final int closech = arg.charAt(i);
        // Only the closing bracket's own type is counted, and other bracket types are ignored. The
        // scan returns the first position, from the right, where the counts balance. If '(' and
        // ')' never balance, it returns -1.
        final int opench = closech == '}' ? '{' : closech == ')' ? '(' : 0;
        int closes = 0;
        for (int j=i; j>=0; j--) {
            final char c = arg.charAt(j);
            if (c == closech) {
                closes++;
            } else if (c == opench) {
                closes--;
            }
            if (closes == 0) {
                return j;
            }
        }
        return -1;
    }

    /**
     * A kind of tokenization of the incoming option string,
     * that treats the head token as file format specification
     * and the rest as option part.
     * <br><br>
     * 1. If the whole string is equal to any in format list (e.g. "sdf") then
     * it is the format specification and the options are empty.
     * <br>
     * 2. If colon is not the first character and preceding part can be a
     * valid format name then it is the format specification and the rest are the
     * options.
     * <br>
     * 3. If options starts with colon then that is a valid option so the rest of it
     * is needed.
     * <br><br>
     * The options are null only if the incoming string is null; the format
     * field is null if there is no format specification.
     * @param opts options string to be analyzed
     * @return string array with two elements: [0] for format, [1] for options
     */
    public static String[] splitFormatAndOptions(String opts)
    {
        return splitFormatAndOptions(opts,IN_FORMATS);
    }

    private static String[] splitFormatAndOptions(String options, String[] fmts)
    {
        String[] result = new String[2];
        result[1] = options;
        if (options != null) {
            int i = options.indexOf(':');
            // A leading ':' means the options are given without a format. The format stays null
            // and the colon is removed.
            if (i == 0) { //explicit override
                result[1] = options.substring(1);
            } else if (i > 0) {
                String s = options.substring(0, i);
                // If the text before the first colon is not a lowercase identifier, as with
                // "C:/dir", the whole string stays as options and the format stays null.
                if (!canBeFormatName(s)) {//not a format name: file with options
                    return result;
                }
                result[0] = s;
                result[1] = options.substring(i+1);
            } else if (fmts != null) {
                for (int j=0; j < fmts.length; j++) {
                    if (fmts[j].equals(options)) {//format only specification, no options
                        result[0] = options;
                        result[1] = "";
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Retrieves the MULTISET option from the given format/option string array
     * and sets the options part to contain the next token (stripped of commas and spaces).
     * @param fmtopts format and options string array where [0] contains the
     *        format specification and [1] - if present - contains the option string
     * @return the constant MULTISET or 0
     */
    public static int preprocessFormatAndOptions(String[] fmtopts) {
        String s = fmtopts[1];
        int result = 0;
        if (s != null) {
            int i = 0;
            if (s.startsWith("MULTISET")) {
                result |= MULTISET;
                i = 8;
            }
            // Skips whitespace, control characters, ',' and ';' that follow "MULTISET", or that
            // lead the options when there is no MULTISET, so that option parsing starts at the
            // next real token.
            for (; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c > ' ' && c != ',' && c != ';') {
                    break;
                }
            }
            fmtopts[1] = s.substring(i);
        }
        return result;
    }

    /**
     * Looks for possible <tt>enc{ }</tt> phrase in the options string and
     * separates it from the rest of the option.
     * @param fmtopts the incoming options string
     * @return a two-element array: the encoding (or null if not given) and the
     *         remaining part of the options; null if the options parameter is null.
     */
    public static String[] getEncodingFromOptions(final String fmtopts) {
        if (fmtopts == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        int i = fmtopts.indexOf("enc{");
        if (i >= 0) {
            // Only the first "enc{...}" is taken, and it is cut out of the options. Without a
            // closing '}', the options are returned unchanged with a null encoding.
            int j = fmtopts.indexOf("}",i+1);
            if (j >= 0) {
                sb.append(fmtopts.substring(0,i));
                String enc = fmtopts.substring(i+4,j);
                sb.append(fmtopts.substring(j+1));
                return new String[] { enc, sb.toString() };
            }
        }
        return new String[] { null, fmtopts };
    }

    /**
     * Tests whether the given encoding is supported by the JVM.
     * @param enc the original encoding string
     * @throws IllegalArgumentException has the string a wrong encoding.
     */
    public static void testEncoding(final String enc) throws IllegalArgumentException {
        if (enc == null) {
            return;
        }
        final String test = "TEST";
        try {
            // Encoding a fixed string is used to test whether the charset name is supported.
            test.getBytes(enc);
        } catch(UnsupportedEncodingException ex) {
            throw new IllegalArgumentException("Encoding \""+enc+"\" is not supported");
        }
    }

    /**
     * Recognizes only such formats which are not likely to be found for
     * the filename only.
     */
    public static String getUnguessableFormat(String fname) {
        if (fname != null) {
            fname = fname.toLowerCase();
            if (fname.endsWith(".smiles")) {
                return "cxsmiles";
            }
            if (fname.endsWith(".smarts")) {
                return "cxsmarts";
            }
            if (fname.endsWith(".smi")) {
                return "cxsmiles";
            }
            if (fname.endsWith(".sma")) {
                return "cxsmarts";
            }
            if (fname.endsWith(".cxsmiles")) {
                return "cxsmiles";
            }
            if (fname.endsWith(".cxsmarts")) {
                return "cxsmarts";
            }
            if (fname.endsWith(".cxsmi")) {
                return "cxsmiles";
            }
            if (fname.endsWith(".cxsma")) {
                return "cxsmarts";
            }
        }
        return null;
    }

    /**
     * Gets the file extension following the last dot like "txt" for a myfile.txt
     * name.
     * @return the text after the last dot or null if no dot can be found
     */
    public static String getFileExtensionLC(final File f) {
        // The extension is not lowercased here, despite the method name.
        return getFileExtensionLC(f.getName());
    }

    /**
     * Gets the file extension following the last dot like "txt" for a myfile.txt
     * name.
     * @return the text after the last dot or null if no dot can be found
     */
    public static String getFileExtensionLC(final String fname) {
        int opti = fname.lastIndexOf('.');
        return opti != -1 ? fname.substring(opti+1) : null;
    }

    public static String getMostLikelyMolFormat(String fname) {
        if (fname != null) {
            // Entries are scanned in table order and the first suffix match wins. Since ".mol" is
            // listed for "mol" before "sybyl", a ".mol" name maps to "mol", and plain entries
            // shadow nothing because gzip names end in ".gz".
            for (int i=0; i < MOLFILE_FMT_EXT_ARRAY.length; i += 2) {
                if (fname.endsWith(MOLFILE_FMT_EXT_ARRAY[i+1])) {
                    return MOLFILE_FMT_EXT_ARRAY[i];
                }
            }
        }
        return null;
    }

    /**
     * Obtains molfile extensions like .mol, .sdf, or .gif.
     * @param fname file name
     * @return extension found for the name (lowercase) or null
     * if no known extension was found.
     */
    public static String getKnownExtension(String fname) {
        fname = fname.toLowerCase();
        for (int i=0; i < MOLFILE_EXTS.length; i++) {
            String s = MOLFILE_EXTS[i];
            // MOLFILE_EXTS entries already carry their leading dot, while OTHER_EXTS entries do
            // not, which is why only the second loop prepends one.
            if (fname.endsWith(s)) {
                return s;
            }
        }
        for (int i=0; i < OTHER_EXTS.length; i++) {
            String s = OTHER_EXTS[i];
            if (fname.endsWith("."+s)) {
                return s;
            }
        }
        return null;
    }

    public static String[] getMolfileExtensions() {
        String[] v = new String[MOLFILE_EXTS.length];
        System.arraycopy(MOLFILE_EXTS, 0, v, 0, v.length);
        return v;
    }

    /**
     * Obtains the supported molecule input/output formats.
     * @return string array of the "common case" format names.
     */
    public static String[] getMolfileFormats() {
        String[] v = new String[IN_FORMATS.length];
        System.arraycopy(IN_FORMATS, 0, v, 0, v.length);
        return v;
    }

    /**
     * Checks whether the output of the given format can be cleaned.
     * @param fmt the format for which the check is made
     * @return true if no export module is found for the format or the module
     *         is cleanable
     */
    public static boolean isOutputCleanable(String fmt) throws SecurityException {
        MolExportModule me = MolExportModule.loadMarvinModule(fmt);
        return me == null || me.isCleanable();
    }

    private static boolean isInteger(String line) {
        String s = line.trim();
        if (s.startsWith("-") || s.startsWith("+")) {
            s = s.substring(1);
        }
        if (s.length() != 0) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static String[] addToStringArray(String[] arr, int len, String s) {
        // An empty array that starts at len 0 is replaced with one of capacity 8, which is then
        // doubled whenever it is full. Callers must trim the result to the count they keep.
        if ((arr != null && arr.length != 0) || len != 0) {
            if (len == arr.length) {
                String[] t = new String[2*arr.length];
                System.arraycopy(arr, 0, t, 0, len);
                arr = t;
            }
        } else {
            arr = new String[8];
        }
        arr[len] = s;
        return arr;
    }

    /**
     * Guess the peptide format for importing.
     * @return peptide:1 or peptide:3
     */
    public static String guessPeptideFormat(String header) {

        String format = "peptide:1";
        header = header.trim();

        int fnlIdx = header.indexOf('\n');
        int lstIdx = header.lastIndexOf('\n');
        if (fnlIdx >= 0) {
            header = header.substring(0, fnlIdx);
        }

        // Text of 3 or fewer characters stays 1-letter. A longer first line is 3-letter when its
        // length, without custom amino acids, is a multiple of 3 and it has lowercase letters. For
        // example, "AlaGly" has 6 letters and mixed case, so it is 3-letter.
        if (header.length() > 3) {
            header = removeCustomAAs(header);

            if (header.length() % 3 == 0 && !(header.toUpperCase().equals(header))) {
                format = "peptide:3";
            } else {
                format = "peptide:1";
            }

        }
        return format;
    }

    /**
     * Remove custom amino acids described via numbers and X-s.
     * @param p
     */
    private static String removeCustomAAs(String p) {

        // If the string ends in an unclosed parenthesis, cut it off together with the character before it.
        int lastClosingParen = p.lastIndexOf(')');
        int lastStartParen = p.lastIndexOf('(');
        String tp = p;
        // A trailing '(' that is never closed is cut off, together with the character before it,
        // so that a partial "X(" does not count toward the length.
        if (lastStartParen >= 0 && (lastClosingParen < lastStartParen)) {
            tp = tp.substring(0, Math.max(0, lastStartParen-1));
        }
        
        //if the sequence can be represented via numbers, removing the number descriptions for length valuation.
        int spIdx = tp.indexOf('(');
        int epIdx = tp.indexOf(')');

        String ss, es;
        // Removes each "(...)" span, taking the first '(' with the first ')'. This assumes no
        // nesting, which isCustomAAPatternValid enforces.
        while (spIdx >= 0 && epIdx >= 0) {

            ss = tp.substring(0, spIdx);
            es = tp.substring(epIdx+1);
            tp = ss.concat(es);
            spIdx = tp.indexOf('(');
            epIdx = tp.indexOf(')');
        }

        //removing the X-s for length valuation.
        tp = StringUtil.replaceAll(tp, "X", "");
        return tp;
    }
}
