/*
 * Builds HTML and script-safe text. The escaping helpers first normalize line ends through
 * StringTools and then apply replacements in a fixed order. The exception formatters render a
 * Throwable as an HTML fragment or full page, with a chained report for SQLException. The colour
 * helpers convert between java.awt.Color and "#rrggbb" strings or a set of colour names. All
 * members are static, and the private constructor blocks instantiation.
 */
package beldetia.util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Utility class for creating HTML content.
 */
public class HTMLTools {

    private HTMLTools() { // cannot be instantiated
    }

    /**
     * Shortcut to insert a special string (typically "<br>") 
     * before a line end.
     */
    public static String insertStringBeforeLineEnds(final String text,String insertion) {
	String sb =StringTools.convertToUNIXStyle(text); // < New line type conversion
	// Places the insertion before each newline, e.g. with "<br>" the text "a\nb" becomes
	// "a<br>\nb".
	sb=StringTools.replaceString(sb,"\n",insertion+"\n");
	return sb;
    }
    
    public static String convertForJavaScript(final String text) {
	String sb=StringTools.convertToUNIXStyle(text); // < New line type conversion
	// Backslashes are doubled first, so the backslashes added by the later steps for newlines and
	// quotes are not doubled again; the result can sit inside single or double quotes.
	sb=StringTools.replaceString(sb,"\\","\\\\");
	sb=StringTools.replaceString(sb,"\n","\\n");
	sb=StringTools.replaceString(sb,"\"","\\\"");
	sb=StringTools.replaceString(sb,"'","\\'");
	return sb;
    }
    
    /**
     *  Converts to a safe format for Applet parameters.
     */
    public static String convertForAppletParameter(String param) {
	String sb=StringTools.convertToUNIXStyle(param); // < New line type conversion
	// Each newline is kept but preceded by a backslash.
	sb=StringTools.replaceString(sb,"\n","\\\n");
	return sb;
    }
    
    private static String sqlExceptionToString(SQLException e) {
	StringBuffer msg = new StringBuffer("<p><font size=\"+1\">SQL error</font>\n");
	SQLException er = e;
	// Walks the getNextException chain, writing one paragraph per SQLException with its SQLState,
	// message and vendor error code.
	while (er != null) {
	    String s = er.getMessage();		
	    msg.append("<p>SQLState: " + er.getSQLState() + "<br>\n");
	    msg.append("Message:  <font color=\"red\">" + s + "</font><br>\n");
	    msg.append("Vendor:   " + er.getErrorCode()+"<br>\n");
	    er = er.getNextException();
	}
	return msg.toString();
    }
    
    /**
     *  Converts an exception to HTML string (without <html><body> tags).
     *  "<br>" is inserted before each line end.
     */
    public static String exceptionToString(Throwable e) {
	StringBuffer sb=new StringBuffer();
	try {
            // Rethrowing the argument lets the catch clauses pick the formatter by type: an
            // SQLException gets the chained SQL report, anything else a generic heading with its
            // message.
            throw e;
	} catch (java.sql.SQLException sqlex) {
            sb.append(sqlExceptionToString(sqlex));
	} catch (Throwable ex) {
            sb.append("<p><font size=\"+1\">Error:</font>\n<p><font color=\"red\">"+ex.getMessage()+"</font>");
	}
	sb.append("\n<p>");
	OutputStream os = new ByteArrayOutputStream();
	PrintWriter pw = new PrintWriter(os);
	e.printStackTrace(pw);
	// The flush pushes the writer's buffered text into the byte stream before it is read; toString
	// then decodes it with the default charset.
	pw.flush();
	String s=os.toString();
	sb.append(insertStringBeforeLineEnds(s,"<br>"));
	return sb.toString();
    }
    
    /**
     *  puts the string in <html><body></body></html> tags.
     */
    public static String stringToPage(String html) {
	return "<html><body bgcolor=\"white\">"+html+"</body></html>";
    }
    
    
    /**
     *  Converts an exception to HTML page.
     */
    public static String exceptionToPage(Throwable e) {
	return stringToPage(exceptionToString(e));
    }
    
    public static String getHTMLColorString(Color c) {
	if (c == null) return null;		
	// Packs the channels as red*65536 + green*256 + blue and ignores alpha; e.g. red 0, green 128,
	// blue 255 gives 33023, hex "80ff", padded to "#0080ff".
	int i = c.getRed();
	i *= 256;
	i += c.getGreen();
	i *= 256;
	i += c.getBlue();
	String s = Integer.toHexString(i);
	// Left-pads with zeros to six hex digits so a small red value keeps its position.
	for (; s.length() <6; s = "0" + s) ;
	return "#" + s;
    }

    public static Color getColor(String s0) {
	String s = s0.trim();
	s = s.toLowerCase();
	// The input is trimmed and lowercased first, so " #FF8000" and "Navy" are accepted; anything
	// shorter than three characters cannot match and returns null.
	if (s.length() < 3) return null;
	if (s.charAt(0) == '#') {
	    // Only the seven-character "#rrggbb" form is accepted; the six digits are parsed as one
	    // hex RGB integer, e.g. "#ff8000" gives 16744448, and non-hex digits return null.
	    if (s.length() != 7) return null;
	    int code = 0;
	    try{ code = Integer.parseInt(s.substring(1),16);}
            catch(NumberFormatException e) {return null;}
	    return new Color(code);	    
	}
	if (s.equals("black")) return new Color(0);
	if (s.equals("white")) return new Color(16777215);
	if (s.equals("red")) return new Color(16711680);
	if (s.equals("yellow")) return new Color(16776960);
	if (s.equals("lime")) return new Color(65280);
	if (s.equals("aqua")) return new Color(65535);
	if (s.equals("blue")) return new Color(255);
	if (s.equals("fuchsia")) return new Color(16711935);
	if (s.equals("gray")) return new Color(8421504);
	if (s.equals("silver")) return new Color(12632256);
	if (s.equals("maroon")) return new Color(8388608);
	if (s.equals("olive")) return new Color(8421376);
	if (s.equals("green")) return new Color(32768);
	if (s.equals("teal")) return new Color(32896);
	if (s.equals("navy")) return new Color(128);
	if (s.equals("purple")) return new Color(8388736);
	if (s.equals("cyan")) return Color.cyan;
	if (s.equals("darkgray")) return Color.darkGray;
	if (s.equals("lightgray")) return Color.lightGray;
	if (s.equals("magenta")) return Color.magenta;
	if (s.equals("orange")) return Color.orange;
	if (s.equals("pink")) return Color.pink;
	if (s.equals("brown")) return new Color(6042391);
	if (s.equals("darkgreen")) return new Color(25600);
	// Unrecognized names return null rather than a default colour.
	return null;
    }
}
