package beldetia.marvin.modelling.debug;

import java.io.PrintStream;
import java.text.DecimalFormat;

/**
 * Debug printer of the 3D clean: indented text on standard error, printed only when it is
 * switched on (the trace option); otherwise every call does nothing.
 */
public class debugPrintout {
    private final PrintStream out;
    /**
     * Fixed at construction: a null stream makes every call do nothing.
     */
    private final boolean willPrint;
    private int level = 0;
    private static final DecimalFormat NUMBER = new DecimalFormat("0.0000");

    /** A printer that prints nothing. */
    public debugPrintout() {
        this(null);
    }

    public debugPrintout(PrintStream out) {
        this.out = out;
        willPrint = out != null;
    }

    public boolean getWillPrint() {
        return willPrint;
    }

    private void line(String s) {
        if (!willPrint) return;
        StringBuffer b = new StringBuffer();
        // Two spaces per level.
        for (int i = 0; i < level; i++) b.append("  ");
        out.println(b.append(s).toString());
    }

    public void println(String s) { line(s); }

    /** Ends the line started with startPrint. */
    public void println() { if (willPrint) out.println(); }

    /** Starts a line printed piece by piece (indented). */
    public void startPrint() {
        if (willPrint) for (int i = 0; i < level; i++) out.print("  ");
    }
    public void print(String s) { if (willPrint) out.print(s); }
    /**
     * printB and printBC print exactly as println does.
     */
    public void printB(String s) { line(s); }
    public void printBC(String s) { line(s); }
    public void printHR() { line("----------------------------------------"); }
    public void reportError(String s) { line("ERROR: " + s); }

    public void incLevel(String title) {
        line(title);
        level++;
    }

    public void decLevel() {
        // Level never drops below 0, so an extra decLevel is ignored.
        if (level > 0) level--;
    }

    /**
     * Four decimals: 1.23456 gives "1.2346".
     */
    public static String formatNumber(double d) {
        return NUMBER.format(d);
    }

    public void printVector(int[] v) {
        if (!willPrint || v == null) return;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.length; i++) b.append(v[i]).append(' ');
        line(b.toString());
    }

    public void printVector(double[] v) {
        if (!willPrint || v == null) return;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.length; i++) b.append(formatNumber(v[i])).append(' ');
        line(b.toString());
    }

    public void printMatrix(double[][] m) {
        if (m != null) for (int i = 0; i < m.length; i++) printVector(m[i]);
    }

    // table rows: a row is collected and printed when the next one starts or the table stops
    private StringBuffer row = null;

    /**
     * Drops a collected row without printing it.
     */
    public void Tstart() { row = null; }
    /**
     * Printing the previous row first means each row appears only once the next starts or Tstop is
     * called.
     */
    public void Trow() { Tstop(); row = new StringBuffer(); }
    /**
     * Cells given before the first Trow are dropped. Each cell ends with a tab.
     */
    public void Tprint(String s) { if (row != null) row.append(s).append('\t'); }
    public void TprintBC(String s) { Tprint(s); }
    public void TprintBC(int i) { Tprint(String.valueOf(i)); }
    /** A heading cell spanning span columns. */
    public void TprintBC(int span, String s) { Tprint(s); for (int i = 1; i < span; i++) Tprint(""); }
    public void TprintC(String s) { Tprint(s); }

    public void Tstop() {
        if (row != null) line(row.toString());
        row = null;
    }
}
