package beldetia.marvin.modules.nameexport;

/**
 * Naming options of the name export (stand-in, see IUPACNamer): systematic (IUPAC) or
 * traditional names, and whether the name may use Unicode characters.
 */
public class Options {
    /** Unicode characters allowed in names. */
    public static boolean unicode = false;

    static boolean traditional = false;

    /** Systematic names. */
    public static void IUPAC() {
        traditional = false;
    }

    /** Traditional names where one is known. */
    public static void traditional() {
        traditional = true;
    }
}
