/*
 * Resolves, opens and creates files in a per-user directory under the user's home directory. The
 * directory name comes from the static dotDirName, which every method reads, so setDotDirName
 * changes where all later calls resolve. Relative paths given to getDotFile are split on "/" into
 * nested File objects, and create builds any missing parent directories before opening its stream.
 */
package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class DotfileUtil {

    private static String dotDirName = "beldetia";

    /** Get user-specific dot-directory */
    public static File getDotDir() {
        String sep = System.getProperty("file.separator");
        String home = System.getProperty("user.home");
        // On systems whose file separator is "/", the directory gets a leading dot, so the default
        // becomes ".beldetia"; elsewhere the bare name is used.
        String dir = sep.equals("/") ? "." + dotDirName : dotDirName;
        return getFile(new File(home), dir);
    }

    /** Get file in user-specific dot-directory */
    public static File getDotFile(String relpath) {
        return getFile(getDotDir(), relpath);
    }

    /** Create output stream for file in user-specific dot-directory */
    public static OutputStream create(String f) throws IOException {
        File file = new File(getDotDir(), f);
        // Without this step, opening the FileOutputStream fails when the target's directories do
        // not exist yet.
        ensureParentExists(file);
        return new FileOutputStream(file);
    }

    /** Open input stream for file in user-specific dot-directory */
    public static InputStream open(String f) throws IOException {
        File file = new File(getDotDir(), f);
        return new FileInputStream(file);
    }

    /** Check file modification time */
    public static long lastModified(String f) {
        File file = new File(getDotDir(), f);
        return file.lastModified();
    }

    /** Check name of the dot-directory (without the leading dot) */
    public static String getDotDirName() {
        return dotDirName;
    }

    /** Set name of the dot-directory (without the leading dot) */
    public static void setDotDirName(String d) {
        dotDirName = d;
    }

    /**
     * Each "/"-separated token becomes one nested level, so "a/b" under the dot-directory gives
     * dot-directory/a/b; the tokenizer skips empty tokens, such as the one between "a//b".
     */
    private static File getFile(File f, String relpath) {
        StringTokenizer st = new StringTokenizer(relpath, "/");
        while (st.hasMoreTokens())
            f = new File(f, st.nextToken());
        return f;
    }

    private static void ensureParentExists(File f) throws IOException {
        String p = f.getParent();
        if (p == null)
            throw new IOException("Cannot create parent directory");
        f = new File(p);
        boolean success = false;
        try {
            if (f.isDirectory())
                return;
            if (f.exists())
                throw new IOException("Parent is not a directory");
            success = f.mkdir();
        } catch(SecurityException ex) {
            ex.printStackTrace();
        }
        // When mkdir fails, the ancestor chain is created recursively and mkdir is tried again.
        // For x/y/f with neither x nor y present, the call for y creates x, and then y is made. A
        // null parent ends the recursion with an IOException.
        if (!success) {
            ensureParentExists(f);
            if (!f.mkdir())
                throw new IOException("Cannot create parent directory");
        }
    }
}
