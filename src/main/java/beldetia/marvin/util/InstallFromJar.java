/*
 * Copies chosen entries out of a jar file into a directory, rebuilding each entry's relative path
 * under it. extractFromJar scans every entry and hands each one whose name exactly equals the
 * query to installFile, which writes it out. Progress messages go through report and print only
 * when DEBUG is on.
 */
package beldetia.marvin.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class InstallFromJar {

	private static boolean DEBUG = false;
	
    /**
     * queryentry must be the full entry name, for example "lib/x.dat". If no entry matches,
     * nothing is written and no error is raised.
     */
    public static void extractFromJar(File jarf, String queryentry, File todir) throws IOException {

		if( !jarf.exists() ) {
			throw new IOException( jarf.getAbsolutePath() + " is not found." );
		}
        JarFile jarfile = new JarFile( jarf.getAbsolutePath() );
        report(jarfile.getName());

        Enumeration            e = jarfile.entries();
        byte[]                 buf = new byte[8192];
        
        String name;
        while (e.hasMoreElements()) {
            JarEntry je = (JarEntry)e.nextElement();
            name = je.getName();
            if (name.equals(queryentry)) {
                installFile(todir, jarfile, name, buf);
            }
        }
    }

    private static void installFile( File installDir,
                                    JarFile jar,
                                    String fileName,
                                    byte[] buf ) throws IOException {
                                    	                                    	
        JarEntry entry = jar.getJarEntry(fileName);
        if (entry == null) throw new IOException( jar.getName() + "does not include " + fileName );

        InputStream is = jar.getInputStream(entry);

        BufferedOutputStream out = null;
        File outputFile = new File(installDir, fileName);
        File parentDir = outputFile.getParentFile();
        // Creates missing parent folders, so the entry "lib/x.dat" lands in todir/lib/x.dat.
        if (parentDir != null) parentDir.mkdirs();
        try {
            out = new BufferedOutputStream( new FileOutputStream(outputFile) );
        }
        catch (Exception e) {
            // The cause of the open failure is dropped; only the entry name is reported.
            throw new IOException( "Cannot open " + fileName + " for writing" );
        }
        
        try {
            int len;
            while ( (len = is.read(buf)) > 0 ) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
        }
        catch (IOException ioe) {
            // Deletes the partly written file before the error is raised again.
            outputFile.delete();
            throw new IOException( "Cannot write " + fileName + " to local machine" );
        }

        String outputPath;
        // The path is only used for the report message, so the absolute path is good enough when
        // canonicalizing fails.
        try { outputPath = outputFile.getCanonicalPath(); }
        catch (IOException ioe) { outputPath = outputFile.getAbsolutePath(); }

        report( "Save " + fileName + " from " + jar.getName() + " as " + outputPath );
    }

	private static void report(String msg) {
		if (DEBUG) System.err.println(msg);
	}	
}
