/*
 * Transforms strings for embedding in other text. It offers a literal substring replacer and a
 * JavaScript escaper built on it. A third method reads a base64 string through Base64InputStream
 * and GZIPInputStream and returns the uncompressed bytes as text, falling back to the input on any
 * IOException.
 */
package beldetia.util;

import beldetia.marvin.modules.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Transform utility operations.
 */
public final class HTMLUtil {

	/**
	* Replaces the substring <code>query</code> of 
	* <code>input</code> String with <code>replacement</code> and
	* returns a new String.
	*/
	public static String replaceString(final String input, String query, String replacement) {
       		StringBuffer sb=new StringBuffer();
		int pos;
		int from=0;
		// Each search resumes after the end of the previous match, so replacement text is never
		// rescanned; e.g. replacing "-" with "+" in "a-b-c" gives "a+b+c".
		while ((pos=input.indexOf(query,from))>=0) {
			if (pos>from) sb.append(input.substring(from,pos));
			sb.append(replacement);
			from=pos+query.length();
		}
		if (input.length()>from) {
			sb.append(input.substring(from,input.length()));
		}
        	return sb.toString();
	}

	/**
	* Converts to a format which can be put between 
	* apostrophies in JavaScript.
	*/
	public static String convertForJavaScript(String param) {
		String sb=param;
		// CRLF pairs are folded before lone CRs, so a Windows line end becomes one newline rather
		// than two; backslashes are escaped before the newline and quote escapes add their own.
		sb=replaceString(sb,"\r\n","\n");
		sb=replaceString(sb,"\r","\n");
		sb=replaceString(sb,"\\","\\\\");
		sb=replaceString(sb,"\n","\\n");
		sb=replaceString(sb,"\"","\\\"");
		sb=replaceString(sb,"'","\\'");
		return sb;
	}

	public static String convertBase64Gzip2Text(String s) {
	    ByteArrayInputStream bin = new ByteArrayInputStream (s.getBytes());
	    Base64InputStream gin = new Base64InputStream(bin);
	    InputStream in = null;
	    int b = -1;
	    StringBuffer sb = new StringBuffer();

	    try {
		in = new GZIPInputStream(gin);
	    } catch (IOException e) {
		return s;
	    }

	    try {
		while ((b = in.read()) != -1) {
		    // Each decompressed byte becomes one char from 0 to 255, so multi-byte encodings such
		    // as UTF-8 are not reassembled.
		    sb.append((char) b);
		}
		in.close();
	    }
	    catch (IOException e) {
		return s;
	    }
	    return sb.toString();
	}
}
