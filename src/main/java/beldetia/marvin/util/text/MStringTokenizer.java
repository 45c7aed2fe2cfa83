/*
 * Splits a string on a single delimiter character, keeping empty tokens, into an array built
 * eagerly in the constructor. A cursor then walks the array: nextToken moves it forward and back
 * moves it one step left. n delimiters always give n+1 tokens. Static helpers return the tokens of
 * a string, or of a ResourceBundle value whose first character is the delimiter, as arrays.
 */
package beldetia.marvin.util.text;

import java.util.ResourceBundle;

public class MStringTokenizer {
    private String[] tokens;
    private int lastIndex;

    /**
     * The first character is the delimiter and the rest is the text, so ",a,,b" gives "a", "" and
     * "b". An empty s throws.
     */
    public MStringTokenizer(String s) {
        this(s.substring(1), s.charAt(0));
    }

    public MStringTokenizer(String str, char c) {
        // The token count is the number of delimiters plus one, so "" gives one empty token and
        // "a," gives "a" and "".
        int count = 1;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                count++;
            }
        }

        tokens = new String[count];

        int k, i, j;
        for (i = 0, k = 0; k < count; k++) {
            // For the last token indexOf returns -1, so that token runs to the end of the string.
            j = str.indexOf(c, i);
            if (j == -1) {
                j = str.length();
            }

            tokens[k] = str.substring(i, j);
            i = j + 1;
        }
        // -1 means nothing has been read yet, because nextToken pre-increments.
        lastIndex = -1;
    }

    public static String[] convertToArray(String s) {
        return convertToArray(s.substring(1), s.charAt(0));
    }

    public static String[] convertToArray(String s, char c) {
        MStringTokenizer st = new MStringTokenizer(s, c);
        String[] arr = new String[st.countTokens()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = st.nextToken();
        }
        return arr;
    }

    public final boolean hasMoreTokens() {
        return lastIndex < tokens.length - 1;
    }

    public final int countTokens() {
        return tokens.length;
    }

    public final String nextToken() {
        lastIndex++;
        // Past the end it returns null but still advances lastIndex, so each extra read needs one
        // extra back to undo.
        if (lastIndex < tokens.length) {
            return tokens[lastIndex];
        } else {
            return null;
        }
    }

    public final void back() {
        // Stops at -1, so back before the first read does nothing.
        if (lastIndex >= 0)
           lastIndex--;
    }

    public final int nextInt() {
        String s = trimNextToken();
        // Blank tokens and reads past the end make parseInt throw NumberFormatException.
        return Integer.parseInt(s);
    }

    public final int nextIntDefault(int d) {
        String s = trimNextToken();
        // A blank or missing token gives d, but a non-numeric token still throws.
        return s == null || s.length() == 0 ? d : Integer.parseInt(s);
    }

    public final String trimNextToken() {
        String s = nextToken();
        return s != null ? s.trim() : null;
    }

    public final String trimNextToken(String d) {
        String s = trimNextToken();
        return s == null || s.length() == 0 ? d : s;
    }

   public static String[] split(String str, char c) {
      MStringTokenizer mst = new MStringTokenizer(str, c);
      String[] t = new String[mst.tokens.length];
      // Returns a fresh copy, so callers cannot change the tokenizer's array.
      System.arraycopy(mst.tokens, 0, t, 0, t.length);
      return t;
   }

    public static String[] getStringArrayRC(String key, ResourceBundle rc) {
        // The value's first character is the delimiter, as in the one-argument constructor. A
        // missing key throws MissingResourceException.
        String s = rc.getString(key);
        MStringTokenizer st = new MStringTokenizer(s);
        String[] arr = new String[st.countTokens()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = st.nextToken();
        }
        return arr;
    }
}
