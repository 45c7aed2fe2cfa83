package beldetia.marvin.modules;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * InChi library access.
 * This class installs and loads the InChI native library and runs
 * its native entry point with command line arguments.
 */
public class Inchi {
    /**
     * Current version of the inchi package.
     */
    public static final String INCHI_VERSION = "1_0";
    /**
     * Set by configure; install uses both, so configure must run first.
     */
    private static  File inchiDir = null;
    private static String libname = null;
    /**
     * True once configure and install both return without an exception; otherwise instErr keeps
     * the cause.
     */
    private static boolean loaded = false;
    private static Exception instErr = null;

    // install InChI shared lib
    static {
        // Failures are stored instead of thrown, so loading this class still succeeds; main
        // reports the stored cause.
        try {
            configure();
            install();
            loaded = true;
        } catch (Exception e) {
            instErr = e;
        }
    }

    /**
     * Sets the native library name and the local installation directory.
     *
     * @throws SecurityException if the installing is not allowed (untrusted)
     */
    public static void configure() throws SecurityException {

        // Refused in an untrusted environment before touching files or native code.
        if (Environment.UNTRUSTED) {
            throw new SecurityException("Non secure context: InChi library is not accessible");
        }
        // platform dependent part
        libname = System.mapLibraryName("inchi");
        // The file name follows the platform's library naming, and the directory name carries
        // INCHI_VERSION, so each version gets its own directory.
        inchiDir = DotfileUtil.getDotFile("lib/inchi-" + INCHI_VERSION);
    }

    public static void install() throws IOException {

        // make dirs
        if (!inchiDir.exists() && !inchiDir.mkdirs()) {
            throw new IOException("Cannot create " +
                                  inchiDir.getAbsolutePath());
        }

        // With a code base, the native jar is downloaded from it; otherwise it is extracted from a
        // jar in the local code base directory.
        URL codebase = Environment.getCodeBase();
        if (codebase != null) {
            install(codebase);
            return;
        }
        // extract native library from local jar file
        File inchiNatlibFile = new File(inchiDir, libname);
        // A library file already present is reused and not extracted again.
        if (!inchiNatlibFile.exists()) {
            File localjar = new File(FindCodeBase.getCodeBaseDir(),
                                     getNativeJarName());
            InstallFromJar.extractFromJar(localjar, libname, inchiDir);
        }
        // load inchi native library
        if (inchiNatlibFile.canRead()) {
            // Loaded only when readable; an unreadable file leaves the library unloaded without an
            // exception.
            System.load(inchiNatlibFile.getCanonicalPath());
        }
    }

    private static void install(URL codebase) throws IOException {
        // Check inchi-native library
        File inchiNatlibFile = new File(inchiDir, libname);
        // Download and extraction happen only when the library file is missing; the downloaded jar
        // is kept in inchiDir.
        if (!inchiNatlibFile.exists()) {
            // download
            String natjarname = getNativeJarName();
            URL remotejar = new URL(codebase, natjarname);
            File localjar = new File(inchiDir, natjarname);
            Environment.downloadURL(remotejar, localjar);
            InstallFromJar.extractFromJar(localjar, libname, inchiDir);
        }

        if (inchiNatlibFile.canRead()) {
            System.load(inchiNatlibFile.getCanonicalPath());
        }
    }

    public static String getNativeJarName() throws IOException {
        // detect os
        String jarname = null;
        if (Environment.MSWINDOWS) {
            jarname = "inchi-native-windows.jar";
        } else if (Environment.MACOS) {
            jarname = "inchi-native-macosx.jar";
        } else if (Environment.LINUX) {
            jarname = "inchi-native-linux.jar";
        } else {
            throw new IOException(
                    "Unsupported platform: no InChi library for this platform");
        }

        // Java Web Start jar name prefix
        if (Environment.JAVAWEBSTART) {
            // Java Web Start deployments use jar names with an RM prefix.
            jarname = "RM" + jarname;
        }
        return jarname;
    }

    public native void callInchiC(String[] args);

    public static void main(String[] args) throws IOException {
        // instErr is non-null here, since loaded stays false only when the static block caught an
        // exception.
        if (!loaded) {
            IOException ioex = new IOException(
                    "Cannot load InChi library:" + instErr.getMessage());
            throw ioex;
        }
        new Inchi().callInchiC(args);
    }

}
