/*
 * Holds the library version string and table-structure version number, and prints both to standard
 * output when run as a program.
 */
package beldetia.jchem;

public class VersionInfo {
    /**
     * JChem version number
     */
    public static String JCHEM_VERSION = "3.2.12";

    /**
     * JChem table structure version number
     */
    public static int JCHEM_TABLE_VERSION = 42;

    public static void main(String[] args) {
        System.out.println("\nJChem version: " + JCHEM_VERSION);
        System.out.println("Table version: " + JCHEM_TABLE_VERSION + "\t" +
            "(for determining if regeneration is necessary)");
    }
}
