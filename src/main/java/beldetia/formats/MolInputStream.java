/*
 * Wraps a molecule input stream and settles its file format, either from a caller-supplied name
 * refined by peeking at the first line, or by scanning the opening bytes line by line. The scan
 * reads through the buffered PositionedInputStream and keeps a copy of every byte it consumes.
 * When a verdict is reached or the data runs out, it splices those bytes back in front of the
 * unread buffer contents, so later reads see the stream from its first byte. Small static helpers
 * test single lines (counts lines, XYZ atoms, cube grids, PDB records, SDF tags), while
 * MFileFormatUtil supplies the broader text-format checks, and getFormat reports the result after
 * construction.
 */
package beldetia.formats;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.struc.MolAtom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MolInputStream extends PositionedInputStream {
    /**
     * Format name fixed during construction; init may overwrite it many times while scanning, and
     * chooseSMILESorSMARTS reads it as well as writing it.
     */
    private String fileFormat;

    /**
     * Construct an {@link InputStream} for an arbitrary molecule file.
     * It requires an <tt>InputStream</tt> object to read from. The
     * molecule file type will be automatically guessed.
     *
     * @param is the stream to read
     * @exception IOException if an I/O error occurs
     */
    public MolInputStream(InputStream is) throws IOException {
        this(is, null, null, null);
    }


    /**
     * Construct an {@link InputStream} for an arbitrary molecule file.
     * It requires an <tt>InputStream</tt> object to read from. If the
     * <tt>fmt</tt> argument is not specified (or null) the molecule file
     * type will be automatically guessed.
     *
     * @param is the stream to read
     * @param fmt one of MFileFormatUtil's formats. For "mol" and "csmol"
     *            the first line is checked for RXN and RGfile headers.
     *
     * @exception IOException if an I/O error occurs
     */
    public MolInputStream(InputStream is, String fmt) throws IOException {
        this(is, fmt, null, null);
    }


    /**
     * Construct an {@link InputStream} for an arbitrary molecule file.
     * It requires an <tt>InputStream</tt> object to read from. If the
     * <tt>fmt</tt> argument is not specified (or null) the molecule file
     * type will be automatically guessed.
     *
     * @param is the stream to read
     * @param fmt one of MFileFormatUtil's formats. For "mol" and "csmol"
     *            the first line is checked for RXN and RGfile headers.
     * @param enc the character encoding to be used, or null
     *
     * @exception IOException if an I/O error occurs
     */
    public MolInputStream(InputStream is, String fmt, String enc)
                                                         throws IOException {
        this(is, fmt, enc, null);
    }


    /*
     * @param fname the name of the file that the stream reads from - can be null
     */
    public MolInputStream(InputStream is, String fmt, String enc, String fname)
                                                         throws IOException {
        // The encoding is used by init to decode each line; the 8192-byte buffer can be enlarged
        // by init when the consumed head plus the unread bytes do not fit.
        super(is, 8192, enc);

        // Only a null format triggers content sniffing; fname is used solely as a fallback for a
        // name-based guess when the content is empty or unrecognized.
        if (fmt == null) {
            init(fname);
        } else {

            boolean compressed = fmt.equals("csmol");
            // The first line is peeked to upgrade the format: "$RXN V3000" gives "rxn:V3" whether
            // compressed or not, plain "$RXN" gives "rxn" or "csrxn", and "$MDL REV" with one or
            // two spaces gives "rgf" or "csrgf".
            if(fmt.equals("mol") || compressed) {
                String s = readLine();
                if(s != null) {
                    if(s.startsWith("$RXN")) {
                        if(s.startsWith("$RXN V3000")) {
                            fmt = "rxn:V3";
                        } else {
                            fmt = compressed ? "csrxn" : "rxn";
                        }
                    } else if(s.startsWith("$MDL  REV") || s.startsWith("$MDL REV")) {
                        fmt = compressed ? "csrgf" : "rgf";
                    }
                    // Puts the peeked line back so the reader still sees it; this runs only when a
                    // line was actually read.
                    putBackLine();
                }
            }
            // Any other explicit format name is stored unchanged, with no content check.
            fileFormat = fmt;
        }
    }


    /**
     * Acts only while the format still starts with "cxsmiles" and every line so far can be SMARTS,
     * so once it switches to "cxsmarts" it never switches back. A line without '@', '/' or '\'
     * moves to cxsmarts only when the lines can no longer be SMILES; otherwise canBeSMILES alone
     * picks between the two.
     */
    private void chooseSMILESorSMARTS(String s, boolean canBeSMARTS,
                                               boolean canBeSMILES) {
        if (canBeSMARTS) {
            if (fileFormat.startsWith("cxsmiles")) {
                if ((s.indexOf('@') < 0) && (s.indexOf('/') < 0) &&
                    (s.indexOf('\\') < 0)) {
                    if (!canBeSMILES) {
                        fileFormat = "cxsmarts";
                    }
                } else {
                    fileFormat = canBeSMILES ? "cxsmiles" : "cxsmarts";
                }
            }
        }
    }


    private void init(String fname) throws IOException {
        int prevc = 0;
        // "cxsmiles" stands for undecided here; if it survives the scan, the fallback chain after
        // the loop picks the text format.
        fileFormat = "cxsmiles";

        // nlines is the 1-based number of the line being classified once incremented; off counts
        // the bytes consumed so far and locates the two-byte magic numbers at offsets 0 and 1.
        int nlines = 0;
        int off = 0;
        int c;
        boolean line1Comment = false;
        boolean line1CanBePDB = false;
        boolean line1XYZCount = false;
        boolean line2XYZCount = false;
        boolean line1XML = false;

        // Each allLines flag is ANDed over every processed line, so a single failing line rules
        // that format out for good.
        boolean allLinesCanBeCube = true;
        boolean allLinesCanBeChime = true;
        boolean allLinesCanBeSMARTS = true;
        boolean allLinesCanBeSMILES = true;
        boolean allLinesCanBeAbbrevgroup = true;
        boolean canBeInchi = false;
        String s;
        String encoding = getEncoding();

        // Records every byte read, including line terminators, so the head can be restored in
        // front of the buffer afterwards.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Bytes are collected in lineBuf up to a terminator, with lineCurrentColumn as the current
        // length, and the completed line is then classified.
        lineLoop:
        while ((c = bufincRead()) != -1) {
            baos.write(c);
            if ((c == '\015') || (c == '\012')) {
                // A CR LF or LF CR pair counts as one terminator: the second byte is skipped and
                // prevc cleared, so "a\r\n\r\n" gives the line "a" followed by one empty line.
                if ((prevc == '\015') && (c == '\012') ||
                    (prevc == '\012') && (c == '\015')) {
                    prevc = 0;
                    continue;
                }

                /* process the line */

                if (encoding != null) {
                    s = new String(lineBuf, 0, lineCurrentColumn, encoding);
                } else {
                    s = new String(lineBuf, 0, lineCurrentColumn);
                }
                // These accumulate over every line before any format-specific exit, so they also
                // cover the line that ends the scan.
                allLinesCanBeChime      &= MFileFormatUtil.canBeChime(s);
                allLinesCanBeSMARTS     &= MFileFormatUtil.canBeSMARTS(s);
                allLinesCanBeSMILES     &= MFileFormatUtil.canBeSMILES(s);
                allLinesCanBeAbbrevgroup &= 
                                MFileFormatUtil.canBeAbbrevgroup(s);
                canBeInchi |= canBeInchiLine(s);
                chooseSMILESorSMARTS(s, allLinesCanBeSMARTS, allLinesCanBeSMILES);

                // A line beginning with the empty-cxsmiles marker settles the format at once.
                if (isCxSMILESLine(s)) {
                    fileFormat = "cxsmiles";
                    break;
                }

                // An XML declaration is not sent through the switch; nlines and off are advanced
                // by hand because continue skips the updates at the bottom of the loop.
                if((nlines == 0) && isXmlLine1(s)) {
                    line1XML = true;
                    lineCurrentColumn = 0;
                    prevc = c;
                    ++off;
                    ++nlines;
                    continue;
                }

                // A CML or MRV root element on the first line means mrv.
                if((nlines == 0) && (isCmlLine(s) || isMrvLine(s))) {
                    fileFormat = "mrv";
                    break;
                }

                // After an XML declaration, the next line is taken as mrv whatever it holds.
                if((nlines == 1) && line1XML) {
                    fileFormat = "mrv";
                    break;
                }


                int length = s.length();
                // Resets the line buffer before the switch, so nlines now matches the line being
                // classified.
                lineCurrentColumn = 0;
                nlines++;


                switch (nlines) {
                    case 1:
                        // A base64 first line beginning "H4" whose third character is s, t, u or v
                        // is taken as base64:gzip.
                        if (MFileFormatUtil.canBeBase64(s) && s.length() > 2 && s.startsWith("H4")) {
                            c = s.charAt(2);
                            if (c == 's' || c == 't' || c == 'u' || c == 'v') {
                                fileFormat = "base64:gzip";
                                break lineLoop;
                            }
                        }

                        if (MFileFormatUtil.canBeJTF(s)) {
                            fileFormat = "jtf";
                            break;
                        }

                        if ((length > 0) && (s.charAt(0) == '#')) {
                            line1Comment = true;
                            break;
                        }

                        if (isXYZCount(s)) {
                            line1XYZCount = true;
                            break;
                        }

                        if (canBePDBLine(s)) {
                            line1CanBePDB = true;
                            break;
                        }

                        if (isXYZLine(s)) {
                            fileFormat = "xyz";
                            break lineLoop;
                        }

                        if(canBeSDFLine(s)) {
                            fileFormat = "sdf";
                            break lineLoop;
                        }

                        // A right-aligned integer in the first four columns followed by " MOL"
                        // means sybyl; for "  12 MOL", checkPositiveInteger finds a digit only at
                        // the right edge and "12" parses, giving RIGHT_ALIGNED.
                        if ((length >= 8) &&
                            ((checkPositiveInteger(s, 0, 4) & RIGHT_ALIGNED) != 0) &&
                            s.substring(4, 8).equals(" MOL")) {
                            fileFormat = "sybyl";
                            break lineLoop;
                        }

                        if (length >= 4 && s.startsWith("$RXN")) {
                            fileFormat = s.startsWith("$RXN V3000")? "rxn:V3": "rxn";
                            break lineLoop;
                        }

                        if (length >= 8 && s.startsWith("$RDFILE ")) {
                            fileFormat = "rdf";
                            break lineLoop;
                        }

                        if (length >= 8 && s.substring(0, 8).equals("$MDL REV") ||
                            length >= 9 && s.substring(0, 9).equals("$MDL  REV")) {
                            fileFormat = "rgf";
                            break lineLoop;
                        }

                        // The Tripos header is compared case-insensitively.
                        if (length >= 17 &&
                            s.substring(0, 17).toLowerCase().equals("@<tripos>molecule")) {
                            fileFormat = "mol2";
                            break lineLoop;
                        }

                        break;

                    case 2:

                        if (line1CanBePDB && canBePDBLine(s)) {
                            fileFormat = "pdb";
                            break lineLoop;
                        }

                        if (line1Comment && isXYZLine(s)) {
                            fileFormat = "xyz";
                            break lineLoop;
                        }

                        if (isXYZCount(s))
                            line2XYZCount = true;

                        break;

                    case 3:

                        if (line1XYZCount && isXYZLine(s)) {
                            fileFormat = "xyz";
                            break lineLoop;
                        }

                        if (allLinesCanBeCube)
                            allLinesCanBeCube &= isCubeLine(s, 3);

                        break;

                    case 4:

                        if (isMDLCountsLine(s)) {
                            fileFormat = "mol";
                            if (s.substring(0, 3).equals("  0")) {
                                if (isMDLV3CountsLine(s))
                                    fileFormat = "mol:V3";

                                break lineLoop;
                            }
                        }

                        if (line1Comment && line2XYZCount && isXYZLine(s)) {
                            fileFormat = "xyz";
                            break lineLoop;
                        }

                        if (allLinesCanBeCube)
                            allLinesCanBeCube &= isCubeLine(s, 3);

                        break;

                    case 5:

                        if (fileFormat.equals("mol")) {
                            if (s.startsWith("M  V30 "))
                                fileFormat = "mol:V3";
                            else if (s.length() == 10 || s.length() == 14) {
                                fileFormat = "csmol";
                            }
                            break lineLoop;
                        }

                        if (allLinesCanBeCube) {
                            allLinesCanBeCube &= isCubeLine(s, 3);
                        }
                        break;

                    case 6:

                        if (!s.startsWith("#") && s.trim().length() != 0) {
                            // Without the cube pattern, the first substantive sixth line ends the
                            // scan.
                            if (!allLinesCanBeCube) {
                                break lineLoop;
                            }
                            allLinesCanBeCube &= isCubeLine(s, 3);
                            if (allLinesCanBeCube) {
                                break;
                            }
                            break lineLoop;
                        }
                        break;

                    case 7:

                        if (!s.startsWith("#") && s.trim().length() != 0) {
                            if (allLinesCanBeCube && isCubeLine(s, 4)) {
                                fileFormat = "cube";
                            }
                            break lineLoop;
                        }
                        break;


                    default: /* skip empty lines */

                        if (!s.startsWith("#") && s.trim().length() != 0) {
                            if (length >= 17 &&
                                s.substring(0, 17).toLowerCase().equals("@<tripos>molecule")) {
                                fileFormat = "mol2";
                            }
                            break lineLoop;
                        }
                        break;
                }
            } else {
                /* gzip magic number */
                if ((off == 1) && (prevc == 0x1f) && (c == 0x8b)) {
                    // Matched only on the first two bytes of the stream, since off is 1 exactly
                    // while the second byte is examined.
                    fileFormat = "gzip";
                    break;
                }

                /* Java serialization stream magic number */
                if ((off == 1) && (prevc == 0xac) && (c == 0xed)) {
                    fileFormat = "beldetia.struc.Molecule";
                    break;
                }

                // Doubles lineBuf when full, copying the bytes stored so far, so long lines are
                // never truncated.
                if (lineCurrentColumn >= lineBuf.length) {
                    byte[] newLineBuf = new byte[lineBuf.length << 1];
                    System.arraycopy(lineBuf, 0, newLineBuf, 0, lineCurrentColumn);
                    lineBuf = newLineBuf;
                }
                lineBuf[lineCurrentColumn++] = (byte) c;
            }

            /* at this point the file type detection is not known */

            prevc = c;
            off++;
        }


        // The first 20 consumed bytes, mapped one to one to chars and trimmed, form headStr for
        // the peptide tests.
        byte[] head = baos.toByteArray();
        final int maxHeadSize = 20;
        String headStr;
        if (head.length > maxHeadSize) {
            char[] headCharBuff = new char[maxHeadSize];
            for (int i = 0; i < headCharBuff.length; i++) {
                headCharBuff[i] = (char)(head[i] & 0xff);
            }
            headStr = String.copyValueOf(headCharBuff).trim();
        } else {
            char[] headCharBuff = new char[head.length];
            for (int i = 0; i < headCharBuff.length; i++) {
                headCharBuff[i] = (char)(head[i] & 0xff);
            }
            headStr = String.copyValueOf(headCharBuff).trim();
        }
        boolean canBe1LetterPeptide = MFileFormatUtil.canBe1LetterPeptide(headStr);
        boolean canBe3LetterPeptide = MFileFormatUtil.canBe3LetterPeptide(headStr);

        // nlines is still 0 when the input ended before any terminator or the scan stopped on the
        // first line; the pending lineBuf bytes are then tested as the only line.
        if (nlines == 0) {
            if (encoding != null) {
                s = new String(lineBuf, 0, lineCurrentColumn, encoding);
            } else {
                s = new String(lineBuf, 0, lineCurrentColumn);
            }
            allLinesCanBeChime       &= MFileFormatUtil.canBeChime(s);
            allLinesCanBeSMARTS      &= MFileFormatUtil.canBeSMARTS(s);
            allLinesCanBeSMILES      &= MFileFormatUtil.canBeSMILES(s);
            allLinesCanBeAbbrevgroup &= allLinesCanBeSMILES && 
                                        MFileFormatUtil.canBeAbbrevgroup(s);
            chooseSMILESorSMARTS(s, allLinesCanBeSMARTS, allLinesCanBeSMILES);
            // When the single line fits none of the text formats and the format is undecided, the
            // peptide flags are recomputed from the whole line instead of the 20-byte head.
            if (!(allLinesCanBeChime || allLinesCanBeSMARTS ||
                 allLinesCanBeSMILES || allLinesCanBeAbbrevgroup) &&
                fileFormat.equals("cxsmiles")) {
                canBe1LetterPeptide = MFileFormatUtil.canBe1LetterPeptide(s);
                canBe3LetterPeptide = MFileFormatUtil.canBe3LetterPeptide(s);
            }
        }

        // Empty input falls back to a name-based guess and throws IOException when fname gives
        // none.
        if (head.length == 0) {
            fileFormat = MFileFormatUtil.getMostLikelyMolFormat(fname);
            if (fileFormat != null) {
                return;
            }
            throw new IOException("Cannot read empty molecule file");
        }

        int bufsize = buf.length;
        // total is the consumed head plus the unread bytes still in buf; for example, with an 8192
        // buffer, a 100-byte head and 8150 unread bytes, total is 8250 and bufsize doubles to
        // 16384.
        int total = head.length + count - pos;

        while (bufsize < total)
            bufsize <<= 1;

        // Holds the old array because buf may be replaced before the unread bytes are moved.
        byte[] oldBuf = buf;
        if (bufsize != buf.length)
            buf = new byte[bufsize];

        // This shift must come before the head copy, since both may use the same array and the head
        // copy would otherwise overwrite the unread bytes.
        System.arraycopy(oldBuf, pos, buf, head.length, count - pos);
        System.arraycopy(head, 0, buf, 0, head.length);

        // Only an undecided scan reaches this fallback chain; every other format already set stays
        // as it is.
        if (fileFormat.equals("cxsmiles")) {
            String fmt = fileFormat;
            // For single-line input the whole head is tested in this order: abbrevgroup if
            // SMILES-compatible, then, if it is not SMARTS, 1-letter peptide, 3-letter peptide and
            // chime. If none fits, allLinesCanBeSMARTS is cleared so the name-based guess below
            // takes over.
            if (nlines == 0) {
                char[] chars = new char[head.length];
                for (int i = 0; i < chars.length; ++i) {
                    chars[i] = (char)(head[i] & 0xff);
                }
                s = String.copyValueOf(chars, 0, chars.length);
                if (allLinesCanBeSMILES && MFileFormatUtil.canBeAbbrevgroup(s)) {
                    fmt = "abbrevgroup";
                } else if (!MFileFormatUtil.canBeSMARTS(s)) {
                    if (MFileFormatUtil.canBe1LetterPeptide(s)) {
                        fmt = "peptide:1";
                    } else if (MFileFormatUtil.canBe3LetterPeptide(s)) {
                        fmt = "peptide:3";
                    } else if (MFileFormatUtil.canBeChime(s)) {
                        fmt = "chime";
                    } else {
                        allLinesCanBeSMARTS = false;
                    }
                }
            } else {
                // For multi-line input the order is abbrevgroup, InChI, peptide, then chime when
                // the text is not also SMARTS.
                if (allLinesCanBeAbbrevgroup) {
                    fmt = "abbrevgroup";
                } else if (canBeInchi) {
                    fmt = "inchi";
                } else if (!allLinesCanBeSMILES && !allLinesCanBeSMILES &&
                           (canBe1LetterPeptide || canBe3LetterPeptide)) {
                    if (canBe1LetterPeptide && !canBe3LetterPeptide) {
                        fmt = "peptide:1";
                    } else if (!canBe1LetterPeptide && canBe3LetterPeptide) {
                        fmt = "peptide:3";
                    } else {
                        // When both peptide notations fit, the 20-byte head decides.
                        fmt = MFileFormatUtil.guessPeptideFormat(headStr);
                    }
                } else if (allLinesCanBeChime && !allLinesCanBeSMARTS) {
                    fmt = "chime";
                }
            }

            // The reference comparison is true only when no branch assigned a new name; then
            // non-SMARTS text needs a name-based guess, and without one the stream is rejected.
            if ((fmt == fileFormat) && !allLinesCanBeSMARTS) {
                fmt = MFileFormatUtil.getMostLikelyMolFormat(fname);
                if (fmt == null) {
                    throw new IOException("file format not recognized");
                }
            }
            fileFormat = fmt;
        }
        // Resetting pos and count makes the next read return the first restored head byte.
        count = total;
        pos = 0;
        resetFilePointer();
        setDesiredBufferSize(buf.length);
    }


    /**
     * Checks if the <code>w</code> characters wide field of the string
     * argument <code>s</code> starting at <code>offset</code> holds an
     * integer number.
     * @return one of the flags: <code>LEFT_ALIGNED, RIGHT_ALIGNED.</code>
     * Or <code>0</code> if the integer number cannot be recognized.
     */
    private static int checkPositiveInteger(String s, int offset, int w) {
        // Callers check the length first, because substring throws when the field runs past the
        // end of s. For example, "  3" gives RIGHT_ALIGNED, "3  " gives LEFT_ALIGNED, "123" gives
        // both, and " 3 " gives 0 because neither edge is a digit.
        s = s.substring(offset, offset + w);
        int cl = s.charAt(0);
        int cr = s.charAt(s.length() - 1);
        int align = 0;
        if (cl >= '0' && cl <= '9') {
            align |= LEFT_ALIGNED;
        }
        if (cr >= '0' && cr <= '9') {
            align |= RIGHT_ALIGNED;
        }

        // After trimming, the field must still parse as an int, so "1 2" has digits at both edges
        // but still returns 0.
        if (align != 0) {
            s = s.trim();
            cl = s.charAt(s.length() - 1);
            cr = s.charAt(0);
            if (((cr >= '0') && (cr <= '9')) ||
                ((cl >= '0') && (cl <= '9'))
            ) {
                try {
                    Integer.parseInt(s);
                    return align;
                } catch (NumberFormatException ex) { }
            }
        }
        return 0;
    }


    /**
     * Bit flags, so a field with digits at both edges carries both and has the value 3.
     */
    private static final int LEFT_ALIGNED = 1;
    private static final int RIGHT_ALIGNED = 2;


    /**
     * The first two 3-character fields must share an alignment bit: "  5 12" passes as both are
     * right-aligned, while "5    7" fails because "5  " is left-aligned and "  7" right-aligned.
     */
    private static boolean isMDLCountsLine(String s) {
        if (s.length() >= 6) {
            int align1 = checkPositiveInteger(s, 0, 3);
            int align2 = checkPositiveInteger(s, 3, 3);
            if ((align1 & align2) != 0) {
                return true;
            }
        }

        return false;
    }


    /**
     * Index 34 to 38 is where a V3000 counts line places its version tag.
     */
    private static boolean isMDLV3CountsLine(String s) {
        return s.length() >= 39 && s.substring(34, 39).equals("V3000");
    }

    /**
     * Accepts an SDF data header ">  <NAME>": the name starts with a letter and continues with
     * letters, digits, '_', '.' or '-'. The first other character must be '>', and anything after
     * it must begin with a space, so ">  <ID> (1)" passes and ">  <ID>x" fails; a name running to
     * the end of the line also passes.
     */
    private static boolean canBeSDFLine(String s) {
        if(s.startsWith(">  <")) {
            char c0 = s.charAt(4);
            if(Character.isLetter(c0)) {
                boolean valid;
                int i = 5;
                for(; i < s.length(); ++i) {

                    char c = s.charAt(i);
                    valid = Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-';
                    if(!valid) {
                        if(c != '>') {
                            return false;
                        }
                        break;
                    }
                }

                if(i < s.length() - 1 && s.charAt(i + 1) != ' ') {
                    return false;
                }
                return true;
            }

        }
        return false;
    }


    /**
     * Accepts a trimmed positive integer, so " 12 " passes but "0" and "-3" fail.
     */
    private static boolean isXYZCount(String line) {
        try {
            int n = Integer.parseInt(line.trim());
            return n > 0;
        } catch (NumberFormatException ex) { }
        return false;
    }


    /**
     * The first six upper-cased characters are checked as a PDB record name, or a "MODEL" record
     * padded to column 10 with an integer serial in columns 11–14.
     */
    private static boolean canBePDBLine(String line) {
        String upper = line.toUpperCase();

        if(upper.length() < 6) {
            return false;
        }

        if(MFileFormatUtil.canBePDBRecord(upper.substring(0, 6))) {
            return true;
        }

        if(upper.startsWith("MODEL     ") && upper.length() >= 14) {
            String ss = upper.substring(10, 14).trim();
            if(ss.length() > 0) {
                try {
                    Integer.parseInt(ss);
                    return true;
                } catch(NumberFormatException ex) {
                }
            }
        }

        return false;
    }


    private static boolean isXmlLine1(String line) {
        String s = line.trim().toLowerCase();
        return s.startsWith("<?xml");
    }


    private static boolean isCmlLine(String line) {
        String s = line.trim().toLowerCase();
        return s.startsWith("<cml>") || s.startsWith("<cml ");
    }


    /**
     * Matching is done after trimming and lowercasing, and a space after the tag name allows
     * attributes.
     */
    private static boolean isMrvLine(String line) {
        String s = line.trim().toLowerCase();
        return s.startsWith("<mdocument>") ||
               s.startsWith("<mdocument ") ||
               s.startsWith("<molecule>") ||
               s.startsWith("<molecule ") ||
               s.startsWith("<reaction>") ||
               s.startsWith("<reaction ");
    }


    /**
     * The first non-blank character, upper-cased, plus the lowercase letters after it form an
     * element symbol that MolAtom.numOf must map to a nonzero value. Three reals must follow, so
     * "cl 1 2 3" gives "Cl", and "C1 0 0 0" fails because the symbol "C" is followed by "1" rather
     * than whitespace.
     */
    private static boolean isXYZLine(String line) {
        int j =  0;
        int i;

        if ((i = findNonWS(line, 0)) < 0)
            return false;
        else {

            /* Element symbols read according to no. of chars:
             1st char upper case, others lower case
             */

            for (j = i + 1; j < line.length(); j++)
                if ((line.charAt(j) < 'a') || (line.charAt(j) > 'z'))
                    break;

            if(i < line.length()) {
                String s = line.substring(i, i + 1).toUpperCase() + line.substring(i + 1, j);
                int atno = MolAtom.numOf(s);
                if(atno == 0) {
                    return false;
                }

                /* And followed by three reals separated with whitespaces */

                j = findWS(line, j);

                // Tokens after the third real are ignored.
                return (findReals(line, j, 3) >= 0);
            }
        }
        return false;
    }


    /**
     * The first token is an optional '-' followed by digits and must be followed by count reals;
     * "-5 0.0 0.0 0.0" passes with count 3.
     */
    private static boolean isCubeLine(String line, int count) {
        int j = 0;
        int i;
        char c;

        if ((i = findNonWS(line, 0)) < 0)
            return false;
        else {
            j = findWS(line, i);
            c = line.charAt(i);
            if (c != '-' && (c < '0' || c > '9')) {
                return false;
            }
            for (int k = i + 1; k < j; ++k) {
                c = line.charAt(k);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return findReals(line, j, count) >= 0;
        }
    }


    /**
     * Returns the index just past the last real, or -1 if a token is missing or fails
     * Double.valueOf, which also accepts exponent forms such as "1e-3".
     */
    private static int findReals(String s, int i, int count) {
        int j = i;
        for (int k = 0; k < count; k++) {
            if ((i = findNonWS(s, j)) < 0)
                return -1;
            else {
                j = findWS(s, i);
                String real = s.substring(i, j);
                try {
                    Double.valueOf(real);
                } catch (NumberFormatException ex) {
                    return -1;
                }
            }
        }
        return j;
    }


    /**
     * Treats space, tab, CR and LF as separators and returns s.length() when none is found, so the
     * caller's substring ends at the string end.
     */
    private static int findWS(String s, int i) {
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);
            if ((c == ' ') || (c == '\t') ||
                (c == '\015') || (c == '\012'))
                return j;
        }
        return s.length();
    }


    /**
     * Only space and tab count as blank here; -1 means the rest of the string is blank.
     */
    private static int findNonWS(String s, int i) {
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);
            if ((c != ' ') && (c != '\t'))
                return j;
        }
        return -1;
    }


    /**
     * Fixed once construction finishes; init never leaves it null, since undecided or empty input
     * throws instead.
     */
    public String getFormat() {
        return fileFormat;
    }


    /**
     * Public static pass-throughs to MFileFormatUtil for callers that test single lines.
     */
    public static boolean canBeBase64(String line) {
        return MFileFormatUtil.canBeBase64(line);
    }


    public static boolean canBeChime(String s) {
        return MFileFormatUtil.canBeChime(s);
    }


    public static boolean canBeSMARTS(String s) {
        return MFileFormatUtil.canBeSMARTS(s);
    }


    public static boolean canBeSMILES(String s) {
        return MFileFormatUtil.canBeSMILES(s);
    }


    public static boolean canBeAbbrevgroup(String line) {
        return MFileFormatUtil.canBeAbbrevgroup(line);
    }

    private static boolean isCxSMILESLine(String s) {
        // The marker must begin with the leading space exactly as written.
        return s.startsWith(" |(-:cxsmiles:empty:-)|");
    }

    /**
     * Checks if the string argument could be a valid JTF header.
     */
    public static boolean canBeJTF(String line) {
        return MFileFormatUtil.canBeJTF(line);
    }


    /**
     * Copies the JTF fields into a Vector in the same order, returning null when MFileFormatUtil
     * finds no fields.
     */
    public static Vector getJtfFields(String line) {
        String[] fields = MFileFormatUtil.getJTFFields(line);
        if (fields == null) {
            return null;
        }

        Vector v = new Vector(fields.length);
        for (int i = 0; i < fields.length; i++) {
            v.addElement(fields[i]);
        }

        return v;
    }


    /**
     * Needs "InChI=" followed by a digit, as in "InChI=1S/..."; a line too short to hold that
     * digit throws IndexOutOfBoundsException and yields false.
     */
    private static boolean canBeInchiLine(String s) {
        boolean ok = s.startsWith("InChI=");
        try {
            ok &= (s.charAt(6) >= '0') && (s.charAt(6) <= '9');
        } catch (IndexOutOfBoundsException e) {
            ok = false;
        }
        return ok;
    }
 }
