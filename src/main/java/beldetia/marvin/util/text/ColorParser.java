/*
 * Converts colour text to java.awt.Color and back. A static table maps lowercase names to colours.
 * It is built once at class load from a space-separated name/hex string, plus six java.awt.Color
 * constants. parseColor trims and lowercases its input, then accepts "#" with six hex digits, a
 * table name, or six bare hex digits. The toString methods render an RGB int or a Color as "#"
 * plus six lowercase hex digits.
 */
package beldetia.marvin.util.text;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ColorParser {

    /**
     * Tokens alternate: name, then six hex digits. The static block reads them in pairs, so every
     * name needs a value after it or nextToken throws during class loading.
     */
    private static final String COLORSTR =
        "black 000000 white FFFFFF red FF0000 " +
        "yellow FFFF00 lime 00FF00 aqua 00FFFF " +
        "blue 0000FF fuchsia FF00FF gray 808080 " +
        "silver C0C0C0 maroon 800000 olive 808000 " +
        "green 008000 teal 008080 navy 000080 " +
        "purple 800080 brown 5c3317 darkgreen 006400";

    private static final Hashtable COLORHASH = new Hashtable();
    static
    {
        StringTokenizer st = new StringTokenizer(COLORSTR);
        while (st.hasMoreTokens())
        {
            String key = st.nextToken();
            String sval = st.nextToken();
            // Color(int) takes red from bits 16-23, green from 8-15 and blue from 0-7, with alpha
            // 255.
            int rgb = Integer.parseInt(sval, 16);
            COLORHASH.put(key, new Color(rgb));
        }
        // These are added after the loop, so a name that also appeared in COLORSTR would end up
        // mapped to the constant.
        COLORHASH.put("cyan", Color.cyan);
        COLORHASH.put("darkgray", Color.darkGray);
        COLORHASH.put("lightgray", Color.lightGray);
        COLORHASH.put("magenta", Color.magenta);
        COLORHASH.put("orange", Color.orange);
        COLORHASH.put("pink", Color.pink);
    }

    public static Color parseColor(String str) throws IllegalArgumentException {
        // Lowercasing makes both names and hex digits case-insensitive. A null str throws
        // NullPointerException here.
        str = str.trim().toLowerCase();
        if (str.startsWith("#")) {
            str = str.substring(1);
            // Exactly six digits must follow '#', so a three-digit form such as "#fff" is
            // rejected.
            if (str.length() != 6) {
                throw new IllegalArgumentException(
                    "color #" + str + " is not a 6-digit hexadecimal value"
                );
            }
            int rgb;
            try {
                rgb = Integer.parseInt(str, 16);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(
                    "color #" + str + " is not a valid hexadecimal value"
                );
            }
            return new Color(rgb);
        }

        // Names are tried before bare hex, so a six-letter name such as "purple" resolves from the
        // table.
        Color c = (Color)COLORHASH.get(str);
        if (c != null) {
            return c;
        }
        if (str.length() != 6) {
            throw new IllegalArgumentException(
                "color " + str + " is neither a known color name" +
                " nor a 6-digit hexadecimal value"
            );
        }
        int colorval;
        try {
            colorval = Integer.parseInt(str, 16);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                "color #" + str + " is not a valid hexadecimal value"
            );
        }
        return new Color(colorval);
    }

    public static String toString(int rgb) {
        // getRGB puts alpha in the top byte, which makes opaque colours negative. Masking keeps
        // only the RGB bits, e.g. 0xFFFF0000 becomes 0xFF0000.
        rgb = rgb & 0xffffff;

        // Padding with six zeros and keeping the last six characters zero-fills short values: 0xFF
        // gives "ff", then "000000ff", then "#0000ff".
        String s = "000000" + Integer.toString(rgb, 16);
        return "#" + s.substring(s.length() - 6, s.length());
    }

    public static String toString(Color color) {
        // A null colour gives null rather than an exception.
        return color == null ? null : toString(color.getRGB());
    }

}
