package beldetia.marvin;

/**
 * Version of the structure toolkit, printed by the programs' help pages.
 */
public class VersionInfo {
    /**
     * Not final, so it can be changed at run time and callers read the current value.
     */
    public static String MARVIN_VERSION = "4.1";
}
