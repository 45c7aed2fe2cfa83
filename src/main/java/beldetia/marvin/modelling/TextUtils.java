/*
 * Splits the option strings of the 3D clean into commands, each a name with its brace arguments,
 * and formats numbers with four decimals.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** Text helpers of the 3D clean: the option tokenizer and number formatting. */
public class TextUtils {
    /**
     * Always four decimals and at least one integer digit: 1.5 gives 1.5000, 0.12345 gives 0.1235.
     */
    private static final DecimalFormat NUMBER = new DecimalFormat("0.0000");

    public static String formatNumber(double d) {
        return NUMBER.format(d);
    }

    /**
     * Splits an option string such as "S{fine}L{3}E,c{0}{1}" into commands, each a name followed
     * by its arguments in braces: {{"S","fine"},{"L","3"},{"E"},{"c","0","1"}}. Whitespace, ',' and
     * ';' separate commands too.
     */
    public static String[][] tokenizeOptions(String opts, debugPrintout debug) {
        List cmds = new ArrayList();
        List cur = null;
        // A null string gives no commands.
        int i = 0, n = opts == null ? 0 : opts.length();
        while (i < n) {
            char c = opts.charAt(i);
            if (Character.isWhitespace(c) || c == ',' || c == ';') {
                // A separator ends the current command, so a brace group after it starts a new
                // one.
                cur = null;
                i++;
            } else if (c == '{') {
                int end = opts.indexOf('}', i);
                // An unclosed brace takes the rest of the string as its argument.
                if (end < 0) end = n;
                // A brace group with no command before it gets an empty name: "{x}" gives
                // {"","x"}.
                if (cur == null) {
                    cur = new ArrayList();
                    cur.add("");
                    cmds.add(cur);
                }
                cur.add(opts.substring(i + 1, end));
                i = end + 1;
                // Only a brace right after the closing brace adds another argument to this
                // command; anything else ends it, so "c{0}{1}" gives {"c","0","1"}.
                if (i < n && opts.charAt(i) != '{') cur = null;
            } else {
                int j = i;
                while (j < n && "{,; \t\r\n".indexOf(opts.charAt(j)) < 0) j++;
                cur = new ArrayList();
                cur.add(opts.substring(i, j));
                cmds.add(cur);
                i = j;
                // A name not directly followed by a brace is a command without arguments, such as
                // "E".
                if (i >= n || opts.charAt(i) != '{') cur = null;
            }
        }
        String[][] r = new String[cmds.size()][];
        for (int k = 0; k < r.length; k++) {
            r[k] = (String[]) ((List) cmds.get(k)).toArray(new String[0]);
            if (debug != null && debug.getWillPrint()) {
                StringBuffer b = new StringBuffer();
                // Each command is echoed as its name and its arguments in braces, e.g. "c {0}
                // {1}".
                for (int a = 0; a < r[k].length; a++) b.append(a == 0 ? "" : " {").append(r[k][a]).append(a == 0 ? "" : "}");
                debug.println(b.toString());
            }
        }
        return r;
    }
}
