/*
 * Finds the directory or jar folder this class was loaded from by asking for its own .class
 * resource and cutting the resource path off the URL path. getEncodedAbsolutPath loads the Class
 * object once and caches it in a static field. getCodeBaseDir then strips the file: prefix and the
 * jar suffix. It returns an http or https base unchanged, or decodes a local one and returns its
 * canonical path.
 */
package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

/** 
 * Determines the code base.  
 */
public class FindCodeBase {
    private static String classfile="/beldetia/util/FindCodeBase.class";
    static Class findCodeBaseClass = null;

    private static String getEncodedAbsolutPath(String c) {	
	Class fcb = findCodeBaseClass;
	if (fcb == null) findCodeBaseClass = fcb = 
	    classForName("beldetia.util.FindCodeBase");
	URL url = fcb.getResource(c);
	if (url == null) return null;
	return url.getPath();
    }

    public static String getCodeBaseDir() {
        String j_cf = getEncodedAbsolutPath(classfile);
	if (j_cf == null) {
	  System.err.println("The code base can not be determined.");
	  return null;
        }
	// Example: the jar path "file:/opt/app/lib.jar!/beldetia/util/FindCodeBase.class" is cut to
	// "file:/opt/app/lib.jar!" and ends as "/opt/app/"; the directory path
	// "/opt/app/classes/beldetia/util/FindCodeBase.class" becomes "/opt/app/classes".
	int i = j_cf.lastIndexOf(classfile);
	String j_codebase = j_cf.substring(0, i);
	if (j_codebase.startsWith("file:")) j_codebase=j_codebase.substring("file:".length());
	if (j_codebase.endsWith("!")) {
            // inside a jar: drop the "!" and the jar file name, keep its directory
	    j_codebase = j_codebase.substring(0, j_codebase.length()-1);
            i = j_codebase.lastIndexOf("/");
            j_codebase = j_codebase.substring(0, i+1);
        }
	if (j_codebase.startsWith("http://") || 
	    j_codebase.startsWith("https://")) return j_codebase;		
	else {
	    // URLDecoder turns '+' into a space, so literal plus signs are escaped as %2B first to
	    // survive decoding, while escapes such as %20 are decoded.
	    String decoded = URLDecoder.decode(j_codebase.replace("+", "%2B"));

	    File f = new File(decoded);

	    try {
		return f.getCanonicalPath();
	    }
	    catch(IOException ioe) {
		System.err.println("Incorrect code base syntax:"+decoded);
		return null;
	    }
	}
    }

    static Class classForName(String s) {
	try {
	    return Class.forName(s);
	}
	catch(ClassNotFoundException e) {
	    // The checked exception becomes an Error so callers need no throws clause.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
