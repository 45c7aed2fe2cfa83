package beldetia.util;

import java.util.ArrayList;

/**
 * String helpers.
 */
public class StringTools {

    /**
     * Replaces every occurrence of a literal string.
     */
    public static String replaceString(String s, String what, String with) {
        // An empty what would match at every position without advancing, so s is returned
        // unchanged.
        if (s == null || what.length() == 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int from = 0, i;
        while ((i = s.indexOf(what, from)) >= 0) {
            sb.append(s, from, i).append(with);
            // Resuming after the match means the inserted text is never searched, and matches do
            // not overlap: "aa" in "aaa" is replaced once.
            from = i + what.length();
        }
        return sb.append(s.substring(from)).toString();
    }

    /**
     * Converts DOS and Mac line ends to UNIX line ends.
     */
    public static String convertToUNIXStyle(String s) {
        // CRLF goes first; otherwise each "\r\n" would become two newlines.
        return replaceString(replaceString(s, "\r\n", "\n"), "\r", "\n");
    }

    /**
     * Skips count tokens separated by the delimiter characters from pos, then
     * the delimiters after them.
     * @return the position of the next token, or -1 at the end of the string
     */
    public static int skipDelimiters(String s, String delims, int pos, int count) {
        int n = s.length();
        for (int k = 0; k < count; k++) {
            // s = "a, b, c" with delims ", ", pos 0 and count 1 skips "a" and returns 3, the
            // position of "b".
            while (pos < n && delims.indexOf(s.charAt(pos)) >= 0) {
                ++pos;
            }
            while (pos < n && delims.indexOf(s.charAt(pos)) < 0) {
                ++pos;
            }
        }
        while (pos < n && delims.indexOf(s.charAt(pos)) >= 0) {
            ++pos;
        }
        // -1 when only delimiters or nothing remain.
        return pos < n ? pos : -1;
    }

    /**
     * Splits the string at each occurrence of the separator string.
     */
    public static ArrayList tokenize(String s, String separator) {
        ArrayList list = new ArrayList();
        int from = 0, i;
        // Empty tokens are kept: "a,,b" gives "a", "", "b", and a trailing separator adds a
        // trailing empty string.
        while ((i = s.indexOf(separator, from)) >= 0) {
            list.add(s.substring(from, i));
            from = i + separator.length();
        }
        list.add(s.substring(from));
        return list;
    }
}
