package beldetia.util;

import java.io.UnsupportedEncodingException;

/**
 * Provides string manipulation and conversion.
 */
public class StringConverter{

  /**
   * Find first occurence of query substring in the input string
   * starting from 0 index, and then search all subsequent occurences
   * by starting the search from the end of the previously found query
   * substring. The found substrings are replaced with the replacement
   * string.
   *
   * @param  input       input string to be searched
   * @param  query       query string to search for
   * @param  replacement string replaces query substring in input string
   * @return String      the modified input string if input string contains
   *                     the query substring, otherwise the input string
   */
  public static String replaceString(String input, String query, String replacement){
    StringBuffer sb = new StringBuffer();
    int from = 0;
    // The search resumes after each replaced match, so matches never overlap. Replacing "aa" in
    // "aaa" gives the replacement followed by "a".
    for(int pos; (pos = input.indexOf(query, from)) >= 0; from = pos+query.length()){
      if(pos>from)
        sb.append(input.substring(from, pos));
      sb.append(replacement);
    }
    if(input.length()>from)
      sb.append(input.substring(from, input.length()));

    return sb.toString();
  }

  /**
   * Replace CR and CR+LF with LF.
   *
   * @param  input         the input string to be converted
   * @return               the input string in TEXT style
   */
  public static String convertToUNIXStyle(String input){
    String value = input;
    // CR+LF must be replaced before a lone CR, or "\r\n" would become "\n\n".
    value = replaceString(value, "\r\n", "\n");
    value = replaceString(value, "\r", "\n");
    return value;
  }
  
	/**
	 * Skips until the nth non delimiter block
	 * @param s string to parse
	 * @param d delimiter chars
	 * @param pos start pos
	 * @param n nth block
	 * @return pos of nth non delimiter
	 */
	public static int skipDelimiters(String s, String d, int pos, int n) {
		// prevdelim is seeded from character 0, not pos, so s must be non-empty. A block counts
		// only after a delimiter. Example: s="ab cd", d=" ", pos=0, n=1 returns 3.
		boolean prevdelim = (d.indexOf(s.charAt(0)) != -1);
		int blcount = 0;
		for (int j = pos; j < s.length(); j++) {
			char c = s.charAt(j);
			if (d.indexOf(c) != -1) {
				prevdelim = true;
			} else if (prevdelim) {
				prevdelim = false;
				blcount++;
				if (blcount >= n)
					return j;
			}
		}
		// Returned when fewer than n blocks start at or after pos.
		return -1;
	}

	/**
	 * Decodes a "$CxCr$" prefixed string; other strings are returned unchanged.
	 */
	public static String megfejt(String ss){
  	// Strings without the prefix, or shorter than 32 characters, are returned as they are.
  	if(!ss.startsWith("$CxCr$")||!ss.startsWith("$CxCr$")||ss.length()<32)
  		return ss;
  	String ret = null;
  	try{
  		// Characters 6 to 25 serve as the key; the last six characters are excluded from the coded
  		// part.
  		byte key[] = ss.substring(6, 26).getBytes("ASCII");
  		byte code[] = ss.substring(26,ss.length()-6).getBytes("ASCII");
  		
  		for(int x = 0;x<code.length;x++){
  			int nn = code[x]-32-key[x%key.length];
  			while(nn<0)
  				nn+=96;
  			code[x] = (byte)(nn+32);
  		}
  		ret = new String(code,"ASCII");
  	}catch (UnsupportedEncodingException ue){

  	}
  	// Stays null only if the ASCII charset is reported unsupported.
  	return ret;
  }

}
