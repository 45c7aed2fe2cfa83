package beldetia.marvin.util.text;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class EncodingUtil {

    /**
     * Flag bit for escape's opts. When set, LF and CR become \n and \r; otherwise they are copied
     * unchanged.
     */
    public static final int ESC_NL = 1;


    public static String getEncoding(String str) {
        str = str.trim();
        String lstr = str.toLowerCase();

        // Only a trimmed string starting with "<?xml " (any case) is examined, and only up to the
        // first "?>". An encoding attribute outside that declaration is ignored.
        if (lstr.startsWith("<?xml ")) {
            int i = lstr.indexOf("?>");
            if (i >= 0) {
                str = str.substring(0, i);
                lstr = lstr.substring(0, i);
                i = lstr.indexOf("encoding=");
                if (i >= 0) {
                    // Skips the nine characters of "encoding=" and takes the first token bounded
                    // by quotes or whitespace, so encoding="UTF-8" yields UTF-8.
                    StringTokenizer st = new StringTokenizer(str.substring(i+9), "\"' \t\n\r");
                    return st.hasMoreTokens() ? st.nextToken() : null;
                }
            }
        }
        return null;
    }

    public static byte[] getBytes(String str) throws UnsupportedEncodingException {
        String enc = getEncoding(str);
        // Without a declared encoding the platform default charset is used. An unknown declared
        // name makes getBytes throw UnsupportedEncodingException.
        return enc == null ? str.getBytes() : str.getBytes(enc);
    }

    public static String escape(String text, int opts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Backslashes are doubled so unescape can tell a literal backslash from the start of a
            // sequence.
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n' || c == '\r') {
                if ((opts & ESC_NL) != 0) {
                    sb.append((c == '\n') ? "\\n" : "\\r");
                } else {
                    sb.append(c);
                }
            } else if (c != (char)(c & 0x7f)) {
                sb.append("\\u");
                String s = "000" + Integer.toString((int)c, 16);
                sb.append(s.substring(s.length() - 4));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c0 = text.charAt(i);
            // A lone backslash at the very end is copied as is.
            if (c0 == '\\' && i+1 < text.length()) {
                char c1 = text.charAt(i+1);
                if (c1 == '\\') {
                    sb.append('\\');
                    i++;
                } else if (c1 == 'n') {
                    sb.append('\n');
                    i++;
                } else if (c1 == 'r') {
                    sb.append('\r');
                    i++;
                } else if (c1 == 'u' && i+2 <= text.length()-4) {
                    String s = text.substring(i+2, i+6);
                    try {
                        int hex = Integer.parseInt(s, 16);
                        sb.append((char)hex);
                        i += 5;
                    } catch (NumberFormatException nfe) {
                        sb.append(c0);
                    }
                } else {
                    // An unknown pair keeps the backslash; the following character is handled on
                    // the next pass.
                    sb.append(c0);
                }
            } else {
                sb.append(c0);
            }
        }
        return sb.toString();
    }


    public static String unescapeJs(String s) {
        if (s!=null && s.startsWith("@javascript-escape-encoded@")) {
            // 27 is the length of the marker prefix. Null or unmarked strings fall through and are
            // returned unchanged.
            s = s.substring(27);
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<s.length(); i++) {
                char c = s.charAt(i);
                if (c=='%') {
                    try {
                        // Each %XX becomes the character with that code, and i += 2 plus the loop
                        // step skips all three characters, e.g. "%41" gives 'A'. Non-hex digits
                        // make the whole result null.
                        sb.append((char)Integer.parseInt(s.substring(i+1, i+3), 16));
                        i += 2;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        return s;
    }
}
