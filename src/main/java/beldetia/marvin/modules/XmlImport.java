/*
 * A hand-written XML tokenizer and tag reader that subclasses drive while parsing a format from a
 * PositionedInputStream. initImport must be called first: it resets the reader state and applies
 * any encoding named in an XML declaration. nextToken0 splits the current line into tokens and
 * nextToken joins quoted strings. readNextTag builds on these to skip comments and declarations,
 * report tag names and fill tagProperties. The line buffer, column and file-position fields are
 * shared by all these methods, so every read moves one common cursor.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.util.text.EncodingUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is the base class for importer modules that use an XML
 * based file format.
 */
public abstract class XmlImport
{

    /**
     * True for characters that end a plain token in nextToken0: anything except ASCII letters,
     * digits and the listed punctuation. Indexed by char; characters from 256 up are plain.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];

    /**
     * Source stream; set by initImport and read line by line by nextToken0 and readCdata.
     */
    protected PositionedInputStream inputStream;
    /**
     * Set by readNextTag: only closing is set for </tag>, both are set for a singleton <tag/>, and
     * neither for an opening tag.
     */
    private boolean tagClosing, tagSingle;
    /**
     * While true, '=' ends a token and is returned alone, so name="v" splits into name, = and v.
     */
    private boolean readingTagProperties;
    /**
     * Stream file pointer taken just before currentLine was read; adding a column to it gives a
     * file offset.
     */
    private long currentLineFilePos;
    /**
     * File offset recorded by readNextTag or readClosing for the tag read most recently.
     */
    private long currentTagFilePos;
    /**
     * File offset of the first character of the latest token, computed as currentLineFilePos plus
     * its column.
     */
    private long lastTokenStartPos;
    /**
     * Index in currentLine of the next character to read.
     */
    private int currentColumn;
    /**
     * Line being tokenized, with a '\n' appended; null means the next read fetches a new line.
     */
    private String currentLine;
    /**
     * Attributes of the last opening tag, keyed by lower-cased name, with values still escaped.
     */
    private Properties tagProperties = new Properties();

    static {
        // Marks every char below 256 that is not an ASCII letter, digit or one of the listed
        // punctuation marks; '=' is among the plain ones, which is why attribute parsing splits it
        // out separately.
        for (int c = 0; c < 256; c++) {
             // CDATA is not needed in a few cases:
            if (((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') &&
                 (c < '0' || c > '9')) &&
                "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(c) < 0) {
                NEEDS_CDATA[c] = true;
            }
        }
    }

    protected void initImport(final PositionedInputStream is) throws IOException
    {
        inputStream = is;
        // Clearing the cursor state lets the same instance be reused on a new stream.
        currentLine = null;
        currentLineFilePos = 0;
        currentColumn = 0;
        lastTokenStartPos = 0;

        String s;
        // Skips leading blank lines; input with only blank lines leaves currentLine null and
        // returns.
        do {
            s = is.readLine();
            currentLine = s;
            if (s == null) {
                return;
            }
            s = s.trim().toLowerCase();
        } while (s.length() == 0);

        // The test uses the trimmed, lower-cased copy, while tokenizing works on the raw line in
        // currentLine from column 0.
        if (s.startsWith("<?xml ")) {
            do {
                if ((s = nextToken()) == null)
                    break;
                // '=' is plain here because readingTagProperties is false, so the attribute name
                // and '=' arrive as the single token encoding=, and the next token is the quoted
                // value.
                if (s.equalsIgnoreCase("encoding=")) {
                    if ((s = nextToken()) == null)
                        break;
                    inputStream.setEncoding(s);
                }
            } while (!s.equals(">"));
        }
    	else {
    		// Without a declaration the line is pushed back and currentLine cleared, so the first
    		// nextToken0 call reads it again from the stream.
    		is.putBackLine();
    		currentLine = null;
    	}	
    }

	/**
	 * Returns the property value specified for the tag. Returns null if the
	 * property is not specified.
	 */
    public String getTagProperty(final String key)
    {
        String s = getTagPropertyEscaped(key);
        return s != null ? unescapeString(s) : null;
    }

    protected String getTagPropertyEscaped(final String key)
    {
        // readTagProperties stores keys lower-cased, so this lookup is case-insensitive.
        return tagProperties.getProperty(key.toLowerCase());
    }

    protected Integer getTagPropertyAsInteger(final String key)
    {
        String s = getTagPropertyEscaped(key);
        if (s != null) {
            try {
                // One leading '+' is removed, so "+2" gives 2; an absent or unparseable value
                // gives null.
                if (s.startsWith("+")) {
                    s = s.substring(1);
                }
                return Integer.valueOf(s);
            } catch (NumberFormatException ex) {
            }
        }
        return null;
    }

    protected double[] getTagPropertyAsDoubleArray(final String key) throws IOException
    {
        String s = getTagPropertyEscaped(key);
        if (s != null) {
            // Values are split on whitespace, so "1.5 2 -3" gives {1.5, 2.0, -3.0}; an empty value
            // gives an empty array.
            StringTokenizer st = new StringTokenizer(s);
            int n = st.countTokens();
            try {
                double[] x = new double[n];
                for (int i=0; i<n; i++) {
                    x[i] = Double.valueOf(st.nextToken()).doubleValue();
                }
                return x;
            } catch (NumberFormatException ex) {
                // One bad entry rejects the whole array.
                throw new MolFormatException("invalid number in floating point array");
            }
        }
        return null;
    }

    protected void addTagProperties(final Properties hash)
    {
        for (Enumeration en = tagProperties.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            String val = tagProperties.getProperty(key);
            // Values are unescaped as they are copied, and entries in hash with the same
            // lower-cased key are replaced.
            hash.put(key, unescapeString(val));
        }
    }

    protected long getCurrentTagFilePos()
    {
        return currentTagFilePos;
    }

    public boolean isTagClosing()
    {
        return tagClosing;
    }

    public boolean isTagSingle()
    {
        return tagSingle;
    }

    /**
     * Expects the opening tag name to have been read already, and consumes everything up to and
     * including its matching closing tag.
     */
    protected void skipTag(String name) throws IOException
    {
        name = name.toLowerCase();
        String s;
        for (; (s = readNextTag()) != null;) {
            s = s.toLowerCase();
            if (!isTagClosing()) {
                // Nested opening tags are skipped recursively, so their closing tags are consumed
                // at the inner level.
                skipTag(s);
            } else {
                // Singleton tags have no content and no separate closing tag, so nothing more is
                // read for them.
                if (isTagSingle()) {
                    continue;
                }
                // The name comparison is case-insensitive because both sides are lower-cased; a
                // closing tag for any other element throws.
                if (s.equals(name)) {
                    break;
                }
                throw new MolFormatException("unexpected tag closing");
            }
        }
        if (s == null) {
            throw new MolFormatException("unexpected end of file");
        }
    }

    /**
     * Reads the next tag encountered in the file. Returns the name of the tag,
     * null if end of file was reached.
     * A closing tag (&lt;/tag&gt;) is reported by {@link #isTagClosing}
     * returning true. For a singleton tag (&lt;tag .../&gt;) both
     * {@link #isTagClosing} and {@link #isTagSingle} return true.
     */
    public String readNextTag() throws IOException
    {
        // Tokens outside tags, such as text content, are passed over until a token beginning with
        // '<' arrives.
        for (String s; (s = nextToken()) != null; ) {
            if (s.equals("<![CDATA[")) {
                // CDATA between tags is read and discarded, so its contents are never taken for
                // tags.
                readCdata();
            } else if (s.startsWith("<!--")) {
                while ((s = nextToken()) != null && !s.equals("-->"));
            } else if (s.startsWith("<!")) {
                while ((s = nextToken()) != null && !s.equals(">"));
            } else if (s.startsWith("</")) {
                tagClosing = true;
                tagSingle = false;

                // The whole "</name" arrives as one token because '/' is plain, so the next token
                // must be '>'.
                String ss = nextToken();
                if (!ss.equals(">")) {
                    throw new MolFormatException("'>' expected");
                }

                // The position defaults to the end of the line, then moves to the first
                // non-whitespace character after the '>' on the same line, if there is one.
                currentTagFilePos = currentLineFilePos+currentLine.length();
                for (int i=currentColumn; i<currentLine.length(); i++) {
                    char c = currentLine.charAt(i);
                    if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                        currentTagFilePos = currentLineFilePos+i;
                        break;
                    }
                }
                // Strips the "</" prefix, so "</atom" gives "atom".
                s = s.substring(2);
                return s;
            } else if (s.startsWith("<")) {
                // For an opening tag, the position is that of its '<'.
                currentTagFilePos = lastTokenStartPos;
                s = s.substring(1);
                // Example: <atom id="a1"/> returns "atom" with id=a1 stored and both flags true;
                // <atom id="a1"> leaves both flags false.
                boolean beg = readTagProperties(s);
                tagClosing = !beg;
                tagSingle = !beg;
                return s;
            }
        }
        return null;
    }

    protected boolean readTagProperties(String tagName) throws IOException
    {
        // Properties from the previous tag are dropped first, even if this tag has none.
        tagProperties.clear();
        readingTagProperties = true;
        try {
            // Each attribute arrives as name, '=' and value tokens; a quoted value keeps its
            // spaces because nextToken joins it.
            for (String s, name, val; (s = nextToken()) != null; ) {
                if (s.equals(">")) {
                    return true;
                } else if (s.equals("/>")) {
                    readingTagProperties = false;
                    return false;
                } else {
                    name = s;
                    s = nextToken();
                    if (!s.equals("=")) {
                        throw new MolFormatException("Bad <"+tagName+" "+name+"=...> syntax"+
                                                     ", = missing");
                    }
                    val = nextToken();
                    if (val == null) {
                        throw new MolFormatException("Bad <"+tagName+" "+name+"=...> syntax"+
                                                     ", value missing");
                    }
                    tagProperties.put(name.toLowerCase(), val);
                }
            }
            // End of file inside the tag is reported the same way as a singleton.
            return false;
        } finally {
            // The flag is reset on every exit, including exceptions, so '=' stays plain in
            // content.
            readingTagProperties = false;
        }
    }

    /**
     * Expects the next token to be "</key" followed by '>'; the comparison is case-sensitive.
     */
    protected void readClosing(final String key) throws IOException
    {
        String s;
        if ((s = nextToken()) == null) {
            throw new MolFormatException("Premature end of file");
        }
        if (!s.startsWith("</")) {
            throw new MolFormatException("Closing tag expected for <"+key+">, not "+s);
        }
        // The '>' is consumed before the name check, so a wrong name is reported only after the
        // whole closing tag has been read.
        readKet(key);
        if (!s.equals("</"+key)) {
            throw new MolFormatException("Bad <"+key+"> closing "+s+">");
        }
        // Records the offset just past the consumed '>'.
        currentTagFilePos = currentLineFilePos+currentColumn;
    }

    protected void readKet(final String key) throws IOException
    {
        String s;
        if ((s = nextToken()) == null) {
            throw new MolFormatException("Premature end of file");
        }
        if (!s.equals(">")) {
            throw new MolFormatException("Bad <"+key+"> closing");
        }
    }

    // tokenizer-style read, unescapes all special characters
    protected String readData() throws IOException
    {
        // A token is read when the cursor is at end of line, at a character other than '<', or at
        // a CDATA start; if the next character opens a tag, the element is empty and "" is
        // returned.
        if (currentColumn >= currentLine.length() ||
            currentLine.charAt(currentColumn) != '<' ||
            (currentLine.length() >= currentColumn+9 &&
             currentLine.substring(currentColumn, currentColumn+9).
             equals("<![CDATA["))) {

            // Only one token is taken, so unquoted content stops at its first whitespace.
            String v = nextToken();
            if (v.equals("<![CDATA[")) {
                // CDATA text is also passed through EncodingUtil.unescape.
                v = readCdata();
            }
            v = EncodingUtil.unescape(v);
            return v;
        } else {
            return "";
        }
    }

    protected String nextToken() throws IOException
    {
        // Tokens from nextToken0 are filtered: empty ones left at line ends are skipped, and a '"'
        // starts a quoted string.
        for (String s; (s = nextToken0(false)) != null;) {
            if (s.equals("\"")) {
                StringBuffer sbuf = new StringBuffer();
                // In quoted mode, whitespace and '=' are kept and lines are crossed, so a value
                // may span lines with the '\n' included; "" gives an empty token, and end of file
                // returns what was collected.
                while ((s = nextToken0(true)) != null &&
                       !s.equals("\"")) {
                    sbuf.append(s);
                }
                s = sbuf.toString();
                return s;
            }
            if (s.length() != 0) {
                return s;
            }
        }
        return null;
    }

    private String nextToken0(final boolean quoted) throws IOException
    {
        // A new line is fetched once the current one is used up; currentLineFilePos is taken
        // before reading, so it points at the line's start.
        if (currentLine == null || currentColumn >= currentLine.length()) {
            currentColumn = 0;
            currentLineFilePos = inputStream.getFilePointer();
            if ((currentLine = inputStream.readLine()) == null) {
                return null;
            }
            // linefeed is important (e.g. for End Of Tag detection)
            currentLine += "\n";
        }

        StringBuffer sbuf = new StringBuffer();
        for (; currentColumn < currentLine.length(); ) {
            char c = currentLine.charAt(currentColumn);
            currentColumn++;
            if (quoted) {
                if (c == '"') {
                    if (sbuf.length() == 0) {
                        // An opening or closing quote is returned alone; a quote met after text is
                        // left unread for the next call.
                        lastTokenStartPos = currentLineFilePos+currentColumn-1;
                        return "\"";
                    } else {
                        currentColumn--;
                        return sbuf.toString();
                    }
                }
                if (sbuf.length() == 0) { // keep token start position
                    lastTokenStartPos = currentLineFilePos+currentColumn-1;
                }
                // Entity references like "&gt;" stay whole and escaped within a token; a '&' with
                // no later ';' on the line is kept as a plain character.
                if (c == '&') {
                    int j = currentLine.indexOf(';', currentColumn);
                    if (j >= currentColumn) {
                        sbuf.append(currentLine.substring(currentColumn-1, j+1));
                        currentColumn = j+1;
                        continue;
                    }
                    sbuf.append(c);
                } else {
                    sbuf.append(c);
                }
            } else {
                // Outside quotes, an entity such as in "a&amp;b" stays within one token, although
                // '&' and ';' would otherwise split it.
                if (c == '&') {
                    int j = currentLine.indexOf(';', currentColumn);
                    if (j >= currentColumn) {
                        sbuf.append(currentLine.substring(currentColumn-1, j+1));
                        currentColumn = j+1;
                        continue;
                    }
                    sbuf.append(c);
                } else if (c == '<') {
                    final String l = currentLine;
                    final int i = currentColumn;
                    // '<' followed by "![CDATA[" returns the marker as one token and leaves the
                    // cursor on the first content character, ready for readCdata.
                    if (l.length() > i+7 &&
                        l.charAt(i+0) == '!' && l.charAt(i+1) == '[' &&
                        l.charAt(i+2) == 'C' && l.charAt(i+3) == 'D' &&
                        l.charAt(i+4) == 'A' && l.charAt(i+5) == 'T' &&
                        l.charAt(i+6) == 'A' && l.charAt(i+7) == '[') {

                        currentColumn += 8;
                        return "<![CDATA[";
                    }
                    // '<' can only start a token; met inside a token, it ends that token and is
                    // reread next time.
                    if (sbuf.length() == 0) { // keep token start position
                        lastTokenStartPos = currentLineFilePos+currentColumn-1;
                        sbuf.append(c);
                    } else {
                        currentColumn--;
                        return sbuf.toString();
                    }
                } else if (c == '>' && sbuf.toString().endsWith("--")) {
                    // For '>' after "--", a token that is just "--" becomes "-->"; otherwise the
                    // "-->" is pushed back and the text before it is returned, so "abc-->" yields
                    // "abc" and then "-->".
                    if (sbuf.length() == 2) {
                        sbuf.append(c);
                        return sbuf.toString();
                    } else {
                        currentColumn -= 3;
                        return sbuf.toString().substring(0, sbuf.length()-2);
                    }
                } else if (c == '>' && sbuf.length() == 1 && sbuf.charAt(0) == '/') {
                    sbuf.append(c);
                    return sbuf.toString();
                } else if ((c >= 256 || !NEEDS_CDATA[c]) && (c != '=' || !readingTagProperties)) {
                    if (sbuf.length() == 0) { // keep token start position
                        lastTokenStartPos = currentLineFilePos+currentColumn-1;
                    }
                    sbuf.append(c);
                } else {
                    // Spaces, tabs and the appended '\n' end a token and are otherwise dropped.
                    if (" \t\n".indexOf(c) >= 0) {
                        if (sbuf.length() != 0) {
                            return sbuf.toString();
                        }
                        continue; // skip whitespace
                    } else if (sbuf.length() == 0) {
                        // Any other special character, such as '>' or a quote, is a token of its
                        // own, or ends the token in progress and is reread.
                        lastTokenStartPos = currentLineFilePos+currentColumn-1;
                        return String.valueOf(c);
                    } else {
                        currentColumn--;
                        return sbuf.toString();
                    }
                }
            }
        }
        // Reaching the end of the line returns what was gathered, possibly "", which nextToken
        // skips.
        return sbuf.toString();
    }

    /**
     * Only these three named entities are decoded; others, such as &quot;, are copied unchanged.
     */
    private static final Properties xmlEscapedChars = new Properties();
    static {
        xmlEscapedChars.put("&gt;", ">");
        xmlEscapedChars.put("&lt;", "<");
        xmlEscapedChars.put("&amp;", "&");
    }

    // & ... ; string unescaping, like &#129;, &gt; etc.
    protected static String unescapeString(final String str)
    {
        // Input without '&' is returned as it is.
        if (str.indexOf('&') < 0) {
            return str;
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c == '&') {
                    int j = str.indexOf(';', i+1);
                    if (j >= 0) {
                        // Numeric references are decimal only: "&#65;" gives 'A'. A hex or
                        // malformed number falls through and the '&' is copied literally.
                        if (str.charAt(i+1) == '#') {
                            try {
                                String s = str.substring(i+2, j);
                                int k = Integer.parseInt(s);
                                sb.append((char) k);
                                i = j;
                                continue;
                            } catch (NumberFormatException ex) {
                            }
                        } else {
                            // The named lookup uses the whole text from '&' to ';', so "&gt;" maps
                            // to ">".
                            String s = str.substring(i, j+1);
                            String v = xmlEscapedChars.getProperty(s);
                            if (v != null) {
                                sb.append(v);
                                // Moves i to the ';'. For "&gt;" with value ">": 4 - 1 = 3 added
                                // to i.
                                i += (s.length()-v.length());
                                continue;
                            }
                        }
                    }
                    // An '&' with no later ';', an unknown name or a bad number is copied
                    // literally, and scanning continues after it.
                    sb.append(c);
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Called with the cursor just after "<![CDATA["; collects raw text up to "]]>", reading
     * further lines as needed, and leaves the cursor after the terminator.
     */
    private String readCdata() throws IOException
    {
        final StringBuffer sbuf = new StringBuffer();
     cdatarun:
        while (true) {
            int i = currentLine.indexOf("]]>", currentColumn);
            if (i >= 0) {
                sbuf.append(currentLine.substring(currentColumn, i));
                currentColumn = i+3;
                // Example: "<![CDATA[a]]>]]&gt;<![CDATA[b]]>" gives "a]]>b".
                while (currentLine.length() >= currentColumn+6 &&
                       currentLine.substring(currentColumn, currentColumn+6).
                       equals("]]&gt;")) {

                    // escaped "]]>" inside CDATA: ]]>]]&gt;<![CDATA[
                    // continues the section
                    sbuf.append("]]>");
                    currentColumn += 6;
                    if (currentLine.length() >= currentColumn+9 &&
                        currentLine.substring(currentColumn, currentColumn+9).
                            equals("<![CDATA[")) {

                        currentColumn += 9;
                        continue cdatarun;
                    }
                }
                break;
            }

            // With no terminator on this line, the rest of the line, with its '\n', is kept and
            // the next line is read; at end of file the text so far is returned.
            sbuf.append(currentLine.substring(currentColumn));
            currentLine = inputStream.readLine();
            if (currentLine == null) {
                break;
            }
            currentLine += "\n";
            currentColumn = 0;
        }
        return sbuf.toString();
    }
}
