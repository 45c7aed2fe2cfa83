package beldetia.util;

/**
 * String helpers.
 */
public class StringUtil {
    /**
     * Replaces every occurrence of a literal string.
     */
    public static String replaceAll(String s, String what, String with) {
        // Behaves exactly as StringTools.replaceString, which returns a null s as null.
        return StringTools.replaceString(s, what, with);
    }
}
