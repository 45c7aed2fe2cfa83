/*
 * Holds the options of a 3D clean in static fields, so every part of a clean reads the same
 * values: the cleaner choice, the skips, the conformer RMSD threshold, the index of the final
 * optimization limit, the verbosity, the tracer and the canceller. Because the fields are static,
 * every clean in the program sees the same values until they are changed or reset puts them back.
 * getHelpMessage builds the text of the -3 options from the limit names and a parameter set.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.Canceller;

/** The settings of one 3D clean, shared by its parts. */
public class CleanArgs {
    /** 0 fragment builder, 1 Minkowski builder, 2 none, 3 fragment cleaner. */
    public static int OPT_CLEAN_CLEANERTOUSE = 0;
    public static boolean OPT_CLEAN_SKIP3D = false;
    public static boolean OPT_CLEAN_SKIPDBLOOKUP = false;
    public static boolean OPT_CLEAN_PREHYDROGENIZE = false;
    public static boolean OPT_FRAGCLEAN_HYPERFINE = false;
    public static boolean OPT_DOPROGRESSBAR_HACK = false;
    /** Conformers nearer to each other than this RMSD count as one. */
    public static double OPT_FINALSTEP_MINRMSD = 0.1;
    /** Stop limits of the final optimization: the RMS gradient (kcal/mol per Angstrom) where it stops. */
    public static final String[] OPT_LIMITS_NAMES = {"loose", "normal", "strict", "very strict"};
    /**
     * In step with OPT_LIMITS_NAMES: the default index 1 gives 0.01, named "normal".
     */
    public static final double[] OPT_LIMITS_VALUES = {0.1, 0.01, 0.001, 0.0001};
    /**
     * An index into OPT_LIMITS_VALUES and OPT_LIMITS_NAMES, so it must lie between 0 and 3.
     */
    public static int OPT_LIMITS_FINALOPT = 1;
    public static int verboseLevel = 0;
    public static Tracer cltracer = null;
    public static Canceller cleanCanceller = null;

    /**
     * Each non-final field gets back its initial value, the tracer and canceller included; the two
     * limit arrays are not touched.
     */
    public static void reset() {
        OPT_CLEAN_CLEANERTOUSE = 0;
        OPT_CLEAN_SKIP3D = false;
        OPT_CLEAN_SKIPDBLOOKUP = false;
        OPT_CLEAN_PREHYDROGENIZE = false;
        OPT_FRAGCLEAN_HYPERFINE = false;
        OPT_DOPROGRESSBAR_HACK = false;
        OPT_FINALSTEP_MINRMSD = 0.1;
        OPT_LIMITS_FINALOPT = 1;
        verboseLevel = 0;
        cltracer = null;
        cleanCanceller = null;
    }

    public static boolean doVerbose() {
        return verboseLevel > 0;
    }

    /**
     * Prints whatever the verbosity; doVerbose tells whether verboseLevel is above 0.
     */
    public static void verbose(String s) {
        System.err.println(s);
    }

    /** The debug printer of the running trace, or null. */
    public static debugPrintout getDebug() {
        return cltracer == null ? null : cltracer.getDebug();
    }

    /** True if the clean was cancelled (time limit or user). */
    public static boolean isCancelled() {
        // With no canceller set the clean can never count as cancelled.
        return cleanCanceller != null && cleanCanceller.isCancelled();
    }

    public static String getDefaultHelpMessage() {
        // A new CleanParams carries the default multiplicity, so the fm line of this text shows 1.
        return getHelpMessage(new FuseBuilder.CleanParams());
    }

    public static String getHelpMessage(FuseBuilder.CleanParams p) {
        StringBuffer b = new StringBuffer("3D clean options (-3:opts), e.g. -3:S{fine}L{2}\n");
        b.append("  S{fast}      fast clean; if it fails, fine clean, accept any structure (default)\n");
        b.append("  S{nofaulty}  as S{fast}, but leave failed fragments intact\n");
        b.append("  S{fine}      find a low energy conformer, leave failed fragments intact\n");
        b.append("  S{conformers} conformers   ca{n}{m} conformational analysis\n");
        b.append("  c{0..3}{0|1} cleaner: 0 fragment builder, 1 Minkowski, 2 none, 3 fragment cleaner;\n");
        b.append("               second argument 1: skip structures already in 3D\n");
        b.append("  o{1}{1}{L}   Dreiding optimization after the clean, print energy, limit\n");
        // The range and the name list come from OPT_LIMITS_NAMES, so with its four names the line
        // reads 0..3 (loose, normal, strict, very strict).
        b.append("  L{n}         optimization limit 0..").append(OPT_LIMITS_NAMES.length - 1).append(" (");
        for (int i = 0; i < OPT_LIMITS_NAMES.length; i++) b.append(i == 0 ? "" : ", ").append(OPT_LIMITS_NAMES[i]);
        b.append(")\n  E            store the Dreiding energy in the Energy property\n");
        b.append("  hydrogenize, prehydrogenize   add H atoms after / before the clean\n");
        b.append("  timelimit{s} time limit in seconds   v, vv verbose\n");
        // The current multiplicity comes from the given parameter set, not from a fixed default.
        b.append("  fm{n}        fragment multiplicity (now ").append(p.OPT_CP_FRAGMULTI_MAX).append(")\n");
        return b.toString();
    }
}
