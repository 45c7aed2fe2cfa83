/*
 * Environment probes the Java runtime once, when the class loads, and keeps the answers in static
 * final flags. These cover the operating system, whether the running code is refused property
 * access, whether it runs as an applet or under Web Start, and Java version levels. Later flags
 * build on earlier ones: APPLET reads UNTRUSTED, and the version and image-copy flags read
 * JAVA14_COMPATIBLE. Mutable static settings (code base, desktop mode, skin) are set by callers at
 * run time. Resource loading uses the code base as a fallback.
 */
package beldetia.marvin.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;

public class Environment {

    public static final boolean LINUX = System.getProperty("os.name").startsWith("Linux");
    public static final boolean MACOS = System.getProperty("os.name").startsWith("Mac OS");
    public static final boolean MSWINDOWS = System.getProperty("os.name").startsWith("Windows");
    
    /**
     * True when a security manager is installed and refuses read access to the user.home property.
     */
    public static final boolean UNTRUSTED;
    public static final boolean APPLET;
    public static final boolean JAVAWEBSTART;
    public static final boolean JAVA14_COMPATIBLE;
    public static final boolean JAVA142_COMPATIBLE;
    public static final boolean JAVA15_COMPATIBLE;
    public static final boolean IMAGECOPY_ENABLED;

    private static URL codeBase = null;
	private static boolean isDesktopApplication = false;
	private static boolean isSkinEnabled = false;

    static {
	    String os = System.getProperty("os.name");
	    
	    boolean flag;

	    // UNTRUSTED
	    flag = false;
	    try {
        	SecurityManager sm = System.getSecurityManager();
        	if (sm != null) sm.checkPropertyAccess("user.home");
	    }
	    catch (Throwable thw) {
		    // Any Throwable from the check sets the flag, not only a SecurityException.
		    flag = true;
	    }
	    UNTRUSTED = flag;
	    
	    // APPLET
	    if (UNTRUSTED)  flag = true; // untrusted code is treated as an applet
	    else {
            flag = false;
            String s = System.getProperty("os.name.applet");
            // Outside the UNTRUSTED case, the only way to get an applet is the os.name.applet
            // property holding exactly "true".
            if (s != null  &&  s.equals("true")) {
        	    flag = true;
            }
	    }
	    APPLET = flag;

	    // JAVAWEBSTART    
	    flag = false;
	    // Web Start is never reported for applets; outside applets, either Web Start version
	    // property being present is enough.
	    if (!APPLET) {
	        // heuristic test
		    try {
               flag =
               		System.getProperty("deployment.javaws.version") != null || 
               		System.getProperty("javawebstart.version") != null;
	        }
	        catch (Throwable thw) {}
        }
        JAVAWEBSTART = flag;

	    // JAVA14_COMPATIBLE
		String jver = System.getProperty("java.version");
		// Versions qualify by exclusion, so "1.4.1_02" gives JAVA14 true, JAVA142 false and JAVA15
		// false. "1.4.2" gives JAVA142 true and JAVA15 false. Any version not starting with 1.0 to
		// 1.3, such as "11", passes all three.
		JAVA14_COMPATIBLE = !jver.startsWith("1.3") && !jver.startsWith("1.2") && !jver.startsWith("1.1") && !jver.startsWith("1.0");
			
        // JAVA142_COMPATIBLE
		JAVA142_COMPATIBLE = JAVA14_COMPATIBLE && !jver.startsWith("1.4.1");
			
		// JAVA15_COMPATIBLE
		JAVA15_COMPATIBLE = JAVA14_COMPATIBLE && !jver.startsWith("1.4");
		
	    // IMAGECOPY_ENABLED
		IMAGECOPY_ENABLED = JAVA14_COMPATIBLE && !UNTRUSTED;
    }

	public static synchronized void setSkinEnabled(boolean b) {
		isSkinEnabled = b;
	}

	public static boolean isSkinEnabled() {
		return isSkinEnabled;
	}
    
    public Environment() {}

    public static URL getCodeBase() {
        return codeBase;
    }

    public static synchronized void setCodeBase(URL url) {
        codeBase = url;
    }
    
    public static boolean isDesktopApplication() {
    	return isDesktopApplication;
    }
    
	/**
	 * Marks the running program as a desktop application.
	 */
	public static void registerAsDesktopApplication() {
		isDesktopApplication = true;
	}
	
	public static boolean isMSpaceEnabled() {
	    boolean enabled = false;
	    // Needs access and 1.4.2 or later. Without a code base, the installer class must also
	    // load; with a code base set, that class is not checked.
	    if (!UNTRUSTED && JAVA142_COMPATIBLE) {
		    enabled = true;
		    if (Environment.getCodeBase() == null) {
			    try {
					Class.forName("beldetia.marvin.space.MSpaceInstaller");
				}
			    catch (Exception e) {enabled = false;}
            }
        }
	    return enabled;
    }

    public static InputStream getResourceAsStream(Class cl, String filename) {
        InputStream resource;
        try {
            // Looks up the resource through the class first; an exception is treated the same as
            // not found.
            resource = cl.getResourceAsStream(filename);
        }
        catch (Exception ex) {resource = null;}
        if (resource == null && codeBase != null) {
            try {
                // Drops a leading slash so that "/a/b.txt" resolves as "a/b.txt" relative to the
                // code base, not the server root.
                String uristr = filename.charAt(0) != '/' ? filename : filename.substring(1);
                resource = new URL(codeBase, uristr).openStream();
            }
            catch (Exception ex) {resource = null;}
        }
        // Null when both the class lookup and the code base lookup fail, or when there is no code
        // base.
        return resource;
    }

    public static synchronized void printMem() {
	    long total = Runtime.getRuntime().totalMemory();
	    long free = Runtime.getRuntime().freeMemory();

	    StringBuffer sb = new StringBuffer("Memory: ");

	    DecimalFormat fmt = new DecimalFormat("0.0");
	    // 1048576 is the number of bytes in a megabyte, so a total of 52428800 bytes prints as
	    // "50.0MB total".
	    sb.append(fmt.format(total/1048576.)).append("MB total\t").append(fmt.format((total-free)/1048576.)).append("MB used");
	    System.err.println(sb.toString());
    }
    
    
	/**
	 * Copies the URL's content into localfile in 1000-byte chunks, creating or overwriting the
	 * file.
	 */
	public static void downloadURL(URL url, File localfile) throws IOException {

                int buff_size = 1000;
		BufferedInputStream is = new BufferedInputStream(url.openStream());
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(localfile));
	
		byte [] buff = new byte[buff_size];
		int size;
		while ( (size = is.read(buff,0, buff_size)) != -1 ) {
			os.write(buff,0,size);
		}
		os.flush();
		is.close();
		os.close();
	}    
}
