/*
 * Records one fragment's build attempts as rows of attempt number, energy and stereo outcome. The
 * rows can be printed to standard error, reduced to a Summary, or written as an HTML table through
 * a debugPrintout.
 */
package beldetia.marvin.modelling.diag;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Checks of a 3D clean. */
public class CleanCheck {
    /** The log of the build attempts of a fragment (option paramlog): energy and stereo result. */
    public static class BuildParamLog implements Serializable {
        private final int atoms;
        /**
         * Each row is a double[3]; the attempt number is held as a double and the outcome as 1 or
         * 0.
         */
        private final List rows = new ArrayList(); // {attempt, energy, ok}

        public BuildParamLog(int atoms) {
            this.atoms = atoms;
        }

        public void add(int attempt, double energy, boolean ok) {
            rows.add(new double[] {attempt, energy, ok ? 1 : 0});
        }

        public void print() {
            System.err.println("Build attempts of a fragment of " + atoms + " atoms:");
            for (int i = 0; i < rows.size(); i++) {
                double[] r = (double[]) rows.get(i);
                System.err.println("  " + (int) r[0] + " energy " + r[1] + (r[2] > 0 ? " ok" : " stereo differs"));
            }
        }

        /** The summary: attempts, good ones, lowest energy of the good ones. */
        public Summary evalParamLog() {
            Summary s = new Summary();
            for (int i = 0; i < rows.size(); i++) {
                double[] r = (double[]) rows.get(i);
                s.attempts++;
                // Only attempts that kept the stereo count towards good and lowest. If none did,
                // lowest stays Double.MAX_VALUE, and printout then omits it.
                if (r[2] > 0) {
                    s.good++;
                    s.lowest = Math.min(s.lowest, r[1]);
                }
            }
            return s;
        }

        public void renderToHTML(debugPrintout debug) {
            // debugPrintout.print adds no line break and prints nothing when the printer is off.
            debug.print("<TABLE BORDER=1><TR><TD>Attempt</TD><TD>Energy</TD><TD>Stereo</TD></TR>");
            for (int i = 0; i < rows.size(); i++) {
                double[] r = (double[]) rows.get(i);
                // formatNumber keeps four decimals, so 12.3 appears as 12.3000.
                debug.print("<TR><TD>" + (int) r[0] + "</TD><TD>" + debug.formatNumber(r[1]) + "</TD><TD>"
                        + (r[2] > 0 ? "ok" : "differs") + "</TD></TR>");
            }
            debug.print("</TABLE>");
        }
    }

    public static class Summary {
        int attempts, good;
        /**
         * Starting at the largest double lets Math.min take the first good energy.
         */
        double lowest = Double.MAX_VALUE;

        public void printout() {
            System.err.println(attempts + " attempts, " + good + " with the input's stereo"
                    + (good > 0 ? ", lowest energy " + lowest : ""));
        }
    }
}
