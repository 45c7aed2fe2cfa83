package beldetia.formats;

import beldetia.util.StringTools;

import java.io.UnsupportedEncodingException;

public class MolChiralFlagSetter {

    /**
     * Accordingly to <code>value</code>, set/unset the molecules to have an
     * Absolute Stereo flag, ie. to be non-enantiomeric.
     * <U>Note</U>: the molfile is expected to be encoded in US-ASCII.
     *
     * @param molfile the molfile or rdfile to alter of type byte[]
     * @param format one of: mol, molfile, rd, rdfile, csmolfile, csrdfile
     * @param value the new chiral flag is set as specified by value
     * @return Returns the changed file
     *
     * @see java.io.UnsupportedEncodingException
     */
    public static byte[] setChiralFlagInMDLFile( byte[] molfile, String format, boolean value) throws MolFormatException {

        String struc = null;
        try {
            struc = new String(molfile, "ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //call the string variant here!
        String result = setChiralFlagInMDLFile( struc, format, value);

        try {
            return result.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accordingly to <code>value</code>, set/unset the molecules to have an
     * Absolute Stereo flag, ie. to be non-enantiomeric.
     *
     * @param molfile the molfile or rdfile to alter
     * @param format one of: mol, molfile, rd, rdfile, csmolfile, csrdfile
     * @param value the new chiral flag is set as specified by value
     * @return Returns the changed file
     */
    public static String setChiralFlagInMDLFile(String molfile, String format,boolean value)
            throws MolFormatException {
        // Matching is by prefix, so "mol" and "molfile" both reach the molfile path; any other
        // format throws MolFormatException.
        if (format.startsWith("mol") || (format.startsWith("csmol"))) {
            return setChiralFlagInMolfile( molfile, value);
        }
        if (format.startsWith("rd") || (format.startsWith("csrd"))) {
            return setChiralFlagInRDF( molfile, value);
        }
        throw new MolFormatException("Cannot change chiral flag in format:" + format);
    }

    private final static String[] molTags = {"$MFMT", "$MOL"};
    private static final String COUNTS = "  0  0  0  0  0";

    private static String setChiralFlagInRDF( String rdfile, boolean value)
            throws MolFormatException {
        StringBuffer mf = new StringBuffer(rdfile);
        for (int x = 0; x < molTags.length; x++) {
            String tag = molTags[x];
            int idx = 0;
            // Each tagged record's molfile starts on the line after the tag and ends after "M
            // END"; the length can change, so search positions are taken from the edited buffer.
            while ((idx = mf.indexOf(tag, idx)) != -1) {
                idx = skip(mf.toString(), idx, 1, '\n');
                int end = mf.indexOf("\nM  END", idx) + 7;
                String molfile = mf.substring(idx, end);
                molfile = setChiralFlagInMolfile( molfile, value);
                mf.replace(idx, end, molfile);
            }
        }
        return mf.toString();
    }

    private static String setChiralFlagInMolfile( String molfile, boolean value)
            throws MolFormatException {
        StringBuffer mf = new StringBuffer(molfile);
        // The counts line is the fourth line; eol points just past its newline, so eol - 1
        // excludes it.
        int idx = skip(molfile, 0, 3, '\n');
        int eol = skip(molfile, idx, 1, '\n');
        String line = molfile.substring(idx, eol - 1);
        boolean v30 = line.indexOf("V3000") != -1;
        if (v30)  { // V3000: overwrite the flag in place, otherwise pad the counts line if needed
            // In V3000 the flag is the seventh whitespace-separated field two lines further on.
            idx = skip(molfile, idx, 2, '\n');
            idx = skipWhiteSpace(molfile, idx, 7);
            mf.setCharAt( idx, value ? '1' : '0');
        } else {
            int length = line.length();            
            // A V2000 counts line shorter than 15 characters is padded from COUNTS so the chiral
            // flag at columns 13-15 exists; for example a 9-character line gets the 6 characters
            // COUNTS.substring(9, 15).
            if (length < 15) {  // we expect here 15 characters
                String toAdd = COUNTS.substring(length, 15);
                mf.insert(eol - 1, toAdd);
            }
            // Columns 13-14 are blanked and column 15 holds the flag digit.
            mf.setCharAt(idx + 12, ' ');
            mf.setCharAt(idx + 13, ' ');
            mf.setCharAt(idx + 14, (value) ? '1' : '0');
        }
        idx = molfile.indexOf("\n", idx);
        return mf.toString();
    }

    private static int skipWhiteSpace(String molfile, int pos, int count)
            throws MolFormatException {
        int newPos = StringTools.skipDelimiters(molfile, " \t", pos, (count));
        if (newPos == -1) {
            throw new MolFormatException("Cannot locate chiral flag in molfile:\n" + molfile + '\n');            
        }
        return newPos;
    }

    private static int skip(String str, int pos, int count, char ch)
            throws MolFormatException {
        for (int x = 0; x < count; ++x) {
            // indexOf returns -1 when missing, so pos becomes 0 and signals failure; the result is
            // the position just after the count-th delimiter.
            pos = str.indexOf(ch, pos) + 1;
            if (pos == 0) {
                throw new MolFormatException("Cannot locate chiral flag in molfile:\n" + str + '\n');                
            }
        }
        return pos;
    }
}
