package beldetia.marvin.modelling.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The trace of a 3D clean (option trace{file}): the debug printout goes to the file, or to
 * standard error without one. Each task (option processing, clean, fragment) is headed in it.
 */
public class Tracer {
    /**
     * Standard error until parseOptionParameters opens a file.
     */
    private PrintStream out = System.err;
    private debugPrintout debug = new debugPrintout(System.err);

    /** Prints the use of the trace option if tracehelp is among the options. */
    public static void checkTracehelp(String[][] opt) {
        // The help line is printed once for each tracehelp option given.
        for (int i = 0; i < opt.length; i++) {
            if (opt[i].length > 0 && opt[i][0].equalsIgnoreCase("tracehelp")) {
                System.err.println("trace{file}: write the trace of the 3D clean to the file (standard error if none)");
            }
        }
    }

    public void parseOptionParameters(String[] opt) {
        // opt[0] is the option name and opt[1] the file. An empty name, or a file that cannot be
        // opened, leaves the trace on standard error.
        if (opt.length > 1 && opt[1].length() > 0) {
            try {
                // Auto-flush keeps what was traced if the run ends early.
                out = new PrintStream(new FileOutputStream(opt[1]), true);
                debug = new debugPrintout(out);
            } catch (IOException e) {
                System.err.println("Cannot open trace file " + opt[1] + ": " + e.getMessage());
            }
        }
    }

    public debugPrintout getDebug() {
        return debug;
    }

    public void changeTaskID(int task) {
        debug.printHR();
        debug.println("Task " + task);
    }

    public void changeTaskID(int task, int fragment) {
        debug.printHR();
        debug.println("Task " + task + " fragment " + fragment);
    }

    public void reportException(Exception e) {
        debug.reportError(String.valueOf(e));
        e.printStackTrace(out);
    }

    public void close() {
        out.flush();
        // Only a trace file is closed, never standard error.
        if (out != System.err) out.close();
    }
}
