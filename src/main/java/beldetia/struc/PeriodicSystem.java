/*
 * Loads the periodic table from a zipped, tab-separated resource when the class is initialized and
 * answers per-element lookups by atomic number z (1-based) through static arrays indexed by z - 1.
 * Isotope data come from a second zipped resource that is read lazily, the first time any isotope
 * method runs, guarded by isotopesInitialized. The isotopes of one element occupy a contiguous run
 * of the isotope arrays, located through ISOTOPE_POSITION and ISOTOPE_COUNT. A mass number m is
 * matched as z plus the neutron count. Symbols map back to atomic numbers through two
 * letter-indexed tables, which are built after the element arrays are filled.
 */
package beldetia.struc;

import beldetia.marvin.util.Environment;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

public class PeriodicSystem {
    private static final String ELEMENT_FILE = "/beldetia/elements.zip";
    private static final String ISOTOPE_FILE = "/beldetia/isotopes.zip";

    /**
     * Element arrays are indexed by atomic number minus one and sized from the count on the first
     * line of the element resource.
     */
    private static String[] ELEMENT_NAME;
    private static String[] ELEMENT_SYMBOL;
    private static double[] ELEMENT_MASS;
    private static int[] ELEMENT_MASS_PRECISION;

    /**
     * Isotope arrays are indexed by line position in the isotope resource, not by atomic number.
     */
    private static double[] ISOTOPE_MASS;
    private static int[] ISOTOPE_MASS_PRECISION;
    private static int[] ISOTOPE_NEUTRON;
    private static double[] ISOTOPE_ABUNDANCE;
    /**
     * Per element, these hold how many isotopes it has and the index of its first one in the
     * isotope arrays; MOST_FREQUENT_NATURAL_ISOTOPE holds an isotope index or -1.
     */
    private static int[] ISOTOPE_COUNT;
    private static int[] ISOTOPE_POSITION;
    private static int[] MOST_FREQUENT_NATURAL_ISOTOPE;

    private static double[] ATOMIC_RADIUS;
    private static double[] COVALENT_RADIUS;
    private static double[] VANDERWAALS_RADIUS;

    /**
     * Symbol lookup tables hold one slot per letter for one-letter symbols and 26*26 slots for
     * two-letter ones, each holding an atomic number, or 0 if unused.
     */
    private static int[] ATOMIC_NUMBER_1;
    private static int[] ATOMIC_NUMBER_2;

    private static boolean isotopesInitialized = false;

    /**
     * Cached class object used as the anchor for resource loading; both readers fill it on first
     * use through classForName and reuse it afterwards.
     */
    static Class periodicSystemClass;
    
    static {
        // Runs once at class load, so element data is present before any static method runs, while
        // isotopes wait until first needed.
        readElements();
    }

    private static void readElements() {
        BufferedReader eleReader;
        int i;
        int elements;

        int e = 0;

        InputStream resource = Environment.getResourceAsStream(periodicSystemClass != null ? periodicSystemClass :
										 (periodicSystemClass = classForName("beldetia.struc.PeriodicSystem")), ELEMENT_FILE);

        try {
	    ZipInputStream zipresource = new ZipInputStream(resource);
	    // Positions the stream at the first zip entry; only that entry is read.
	    zipresource.getNextEntry();

            eleReader = new BufferedReader(new InputStreamReader(zipresource));


            String line = eleReader.readLine();
            // An empty entry is raised as FileNotFoundException, which the catch below prints.
            if (line == null){
                throw new FileNotFoundException();
            }
            elements = Integer.parseInt(line);
            // The second line is read and ignored.
            eleReader.readLine();

            ELEMENT_NAME = new String[elements];
            ELEMENT_SYMBOL = new String[elements];

            ELEMENT_MASS = new double[elements];
            ELEMENT_MASS_PRECISION = new int[elements];

            ATOMIC_RADIUS = new double[elements];
            COVALENT_RADIUS = new double[elements];
            VANDERWAALS_RADIUS = new double[elements];

            for (i = 0; i < elements; i++){
                line = eleReader.readLine();
                if (line == null){
                    throw new EOFException();
                }

                StringTokenizer tokenizer = new StringTokenizer(line, "\t");
                // The slot comes from the atomic number in the first column, not from line order;
                // the columns after it are symbol, name, mass, then atomic, covalent and Van der
                // Waals radii.
                e = Integer.parseInt(tokenizer.nextToken()) - 1;
                ELEMENT_SYMBOL[e] = tokenizer.nextToken();
                ELEMENT_NAME[e] = tokenizer.nextToken();

                String token = tokenizer.nextToken().trim();
                // Precision is the count of characters after the '.', e.g. "12.011" has length 6
                // with '.' at 2, giving 6 - 2 - 1 = 3.
                ELEMENT_MASS_PRECISION[e] = token.length() - token.indexOf('.') - 1;
                ELEMENT_MASS[e] = Double.valueOf(token).doubleValue();

                ATOMIC_RADIUS[e] = Double.valueOf(tokenizer.nextToken()).doubleValue();
                COVALENT_RADIUS[e] = Double.valueOf(tokenizer.nextToken()).doubleValue();
                VANDERWAALS_RADIUS[e] = Double.valueOf(tokenizer.nextToken()).doubleValue();
            }

            ATOMIC_NUMBER_1 = new int[26];
            ATOMIC_NUMBER_2 = new int[26*26];
            for (i = 0; i < ELEMENT_SYMBOL.length; i++){
                // Slots are letter offsets from 'A' and 'a': "Cl" gives c1 = 2 and a second letter
                // of 11, so slot 2 * 26 + 11 = 63 stores its atomic number.
                int c1 = ELEMENT_SYMBOL[i].charAt(0) - 'A';
                if (ELEMENT_SYMBOL[i].length() == 1){
                    ATOMIC_NUMBER_1[c1] = i + 1;
                }
                if (ELEMENT_SYMBOL[i].length() == 2){
                    ATOMIC_NUMBER_2[c1 * 26 + ELEMENT_SYMBOL[i].charAt(1) - 'a'] = i + 1;
                }
            }
            // Set after the loop, so these aliases resolve to atomic number 1 whatever the loop
            // wrote into those slots.
            ATOMIC_NUMBER_1[3] = 1; // for D
            ATOMIC_NUMBER_1[19] = 1; // for T

        } catch (Exception ex){
            // Any failure is printed and not rethrown, so class initialization completes with
            // whatever arrays were filled up to that point.
            ex.printStackTrace();
        }
    }


    private static void readIsotopes(){
        // Needs the element count, so this relies on readElements having run in the static
        // initializer.
        int elements = getElementCount();
        int i, e = 0;

        InputStream resource = Environment.getResourceAsStream(periodicSystemClass != null ? periodicSystemClass :
										 (periodicSystemClass = classForName("beldetia.struc.PeriodicSystem")), ISOTOPE_FILE);

        try {
            ZipInputStream zipresource = new ZipInputStream(resource);
            zipresource.getNextEntry();

            BufferedReader eleReader = new BufferedReader(new InputStreamReader(zipresource));
            String line = eleReader.readLine();
            if (line == null){
                throw new FileNotFoundException();
            }
            int isotopes = Integer.parseInt(line);

            ISOTOPE_MASS = new double[isotopes];
            ISOTOPE_MASS_PRECISION = new int[isotopes];
            ISOTOPE_NEUTRON = new int[isotopes];
            ISOTOPE_ABUNDANCE = new double[isotopes];
            ISOTOPE_COUNT = new int[elements];
            ISOTOPE_POSITION = new int[elements];
            // The per-element tables are sized by element count; the loop below fills the
            // most-frequent table with -1 to mark elements with no isotope at 100 percent
            // abundance.
            MOST_FREQUENT_NATURAL_ISOTOPE = new int[elements];

            for (i = 0; i < elements; i++){
                MOST_FREQUENT_NATURAL_ISOTOPE[i] = -1;
            }

            // The second line is ignored, as in readElements.
            eleReader.readLine();
            for (i = 0; i < isotopes; i++){
                line = eleReader.readLine();
                if (line == null){
                    throw new EOFException();
                }

                StringTokenizer tokenizer = new StringTokenizer(line, "\t");
                e = Integer.parseInt(tokenizer.nextToken()) - 1;
                // The first line for an element records its start index and later lines only bump
                // the count, so an element's isotopes must be consecutive lines for position plus
                // count to address them.
                if (ISOTOPE_COUNT[e] == 0){
                    ISOTOPE_POSITION[e] = i;
                }
                ISOTOPE_COUNT[e]++;

                ISOTOPE_NEUTRON[i] = Integer.parseInt(tokenizer.nextToken());
                String token = tokenizer.nextToken().trim();
                ISOTOPE_MASS_PRECISION[i] = token.length() - token.indexOf('.') - 1;
                ISOTOPE_MASS[i] = Double.valueOf(token).doubleValue();
                ISOTOPE_ABUNDANCE[i] = Double.valueOf(tokenizer.nextToken()).doubleValue();
                // Only an exact abundance of 100 marks an isotope as the most frequent natural
                // one; otherwise the entry stays -1.
                if (ISOTOPE_ABUNDANCE[i] == 100){
                    MOST_FREQUENT_NATURAL_ISOTOPE[e] = i;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // Set after the try block, so a failed read is not attempted again on later calls.
        isotopesInitialized = true;
    }


    /**
     * Scans the element's contiguous isotope run for a neutron count equal to m - z; e.g. z = 6
     * and m = 13 match the entry with 7 neutrons. Returns -1 for an out-of-range z or when nothing
     * matches.
     */
    private static int indexOfIsotope(int z, int m){
        if (!isotopesInitialized){
            readIsotopes();
        }
        if (z <= 0 || z > getElementCount()){
            return -1;
        }
        for (int i = 0; i < ISOTOPE_COUNT[z - 1]; i++){
            if (z + ISOTOPE_NEUTRON[ISOTOPE_POSITION[z - 1] + i] == m){
                return ISOTOPE_POSITION[z - 1] + i;
            }
        }
        return -1;
    }


    public static int getElementCount(){
        return ELEMENT_SYMBOL.length;
    }


    /**
     * Total number of isotope lines across all elements.
     */
    public static int getIsotopeCount(){
        if (!isotopesInitialized){
            readIsotopes();
        }
        return ISOTOPE_NEUTRON.length;
    }


    public static int getIsotopeCount(int z){
        if (!isotopesInitialized){
            readIsotopes();
        }
        if (z <= 0 || z > getElementCount()){
            return 0;
        }
        return ISOTOPE_COUNT[z - 1];
    }


    /**
     * Returns the mass number of the element's i-th isotope in file order, or 0 when z or i is out
     * of range.
     */
    public static int getIsotope(int z, int i){
        if (!isotopesInitialized){
            readIsotopes();
        }
        if (z <= 0 || z > getElementCount() || i < 0 || i >= getIsotopeCount(z)){
            return 0;
        }
        return z + ISOTOPE_NEUTRON[ISOTOPE_POSITION[z - 1] + i];
    }


    public static String getName(int z){
        if (z <= 0 || z > getElementCount()){
            // An empty string marks z outside 1 to the element count; getSymbol below does the
            // same.
            return "";
        }
        return ELEMENT_NAME[z - 1];
    }


    public static String getSymbol(int z){
        if (z <= 0 || z > getElementCount()){
            return "";
        }
        return ELEMENT_SYMBOL[z - 1];
    }


    public static double getMass(int z){
        return getMass(z, 0);
    }


    /**
     * m == 0 asks for the element's own mass without loading isotope data; otherwise the isotope
     * with mass number m is looked up, and 0 is returned if none matches.
     */
    public static double getMass(int z, int m){
        if (z <= 0 || z > getElementCount()){
            return 0;
        }
        if (m == 0){
            return ELEMENT_MASS[z - 1];
        }
        int i = indexOfIsotope(z, m);
        return i != -1 ? ISOTOPE_MASS[indexOfIsotope(z, m)] : 0;
    }


    public static int getMassPrecision(int z){
        return getMassPrecision(z, 0);
    }


    /**
     * Uses the same selection as getMass(int, int) but returns digit counts instead of masses.
     */
    public static int getMassPrecision(int z, int m){
        if (z <= 0 || z > getElementCount()){
            return 0;
        }
        if (m == 0){
            return ELEMENT_MASS_PRECISION[z - 1];
        }
        int i = indexOfIsotope(z, m);
        return i != -1 ? ISOTOPE_MASS_PRECISION[indexOfIsotope(z, m)] : 0;
    }


    /**
     * Has no range check of its own: indexOfIsotope loads isotopes if needed and returns -1 for a
     * bad z, which yields 0 here.
     */
    public static double getAbundance(int z, int m){
        int i = indexOfIsotope(z, m);
        return i != -1 ? ISOTOPE_ABUNDANCE[i] : 0;
    }


    public static int getMostFrequentNaturalIsotope(int z){
        if (!isotopesInitialized){
            readIsotopes();
        }

        int i = -1;
        if (z > 0 && z <= getElementCount()){
            i = MOST_FREQUENT_NATURAL_ISOTOPE[z - 1];
        }
        // Converts the stored isotope index to a mass number, z plus its neutron count; returns 0
        // when none was marked.
        return i != -1 ? z + ISOTOPE_NEUTRON[i] : 0;
    }


    /**
     * Letters are accepted in either case, so "cl", "CL" and "Cl" give the same result. Returns -1
     * for a wrong length or a non-letter, and 0 for a letter pattern that no element uses, since
     * unused table slots stay 0.
     */
    public static int getAtomicNumber(String symbol){
        if (symbol.length() < 1 || symbol.length() > 2){
            return -1;
        }
        int c1 = symbol.charAt(0);
        if (c1 >= 'A' && c1 <= 'Z'){
            c1 -= 'A';
        } else if (c1 >= 'a' && c1 <= 'z'){
            c1 -= 'a';
        } else {
            return -1;
        }
        if (symbol.length() == 1){
            return ATOMIC_NUMBER_1[c1];
        } else {
            int c2 = symbol.charAt(1);
            if (c2 >= 'A' && c2 <= 'Z'){
                c2 -= 'A';
            } else if (c2 >= 'a' && c2 <= 'z'){
                c2 -= 'a';
            } else {
                return -1;
            }
            return ATOMIC_NUMBER_2[c1 * 26 + c2];
        }
    }


    public static double getAtomicRadius(int z){
        double result = 0;
        if (z > 0 && z <= getElementCount()){
            result = ATOMIC_RADIUS[z - 1];
        }
        // A stored radius of 0 or an invalid z falls back to 1.5, as in the covalent radius; the
        // Van der Waals fallback is 2.
        return result != 0 ? result : 1.5;
    }


    public static double getCovalentRadius(int z){
        double result = 0;
        if (z > 0 && z <= getElementCount()){
            result = COVALENT_RADIUS[z - 1];
        }
        return result != 0 ? result : 1.5;
    }


    public static double getVanDerWaalsRadius(int z){
        double result = 0;
        if (z > 0 && z <= getElementCount()){
            result = VANDERWAALS_RADIUS[z - 1];
        }
        return result != 0 ? result : 2;
    }


    /**
     * Maps z to its group 1..18 by offsetting within the row from getRow; e.g. z = 5 is in row 2
     * and gives 5 + 8 = 13, while z = 3 gives 1. Returns 0 whenever getRow does.
     */
    public static int getColumn(int z){
        switch (getRow(z)){
        case 1:
            return (z == 1) ? 1 : 18;
        case 2:
            return (z >= 5) ? z + 8 : z - 2;
        case 3:
            return (z >= 13) ? z : z - 10;
        case 4:
            return z - 18;
        case 5:
            return z - 36;
        case 6:
            // For example, z = 72 gives 4, z = 60 gives 3 and z = 56 gives 2.
            return (z >= 71) ? z - 68 : (z >= 57) ? 3 : z - 54; // lanthanides are placed in column 3
        case 7:
            // For example, z = 104 gives 4 and z = 88 gives 2.
            return (z >= 103) ? z - 100 : (z >= 89) ? 3 : z - 86; // actinides are placed in column 3
        default:
            return 0;                           
        }
    }


    /**
     * Rows end at z = 2, 10, 18, 36, 54, 86 and 118; e.g. z = 37 gives 5. Returns 0 for z below 1
     * or above the element count.
     */
    public static int getRow(int z){
        if (z < 1 || z > getElementCount()){
            return 0;
        }
        return (z <= 2) ? 1 :
        (z <= 10) ? 2 :
        (z <= 18) ? 3 :
        (z <= 36) ? 4 :
        (z <= 54) ? 5 :
        (z <= 86) ? 6 :
        (z <= 118) ? 7 : 0;
    }


    /**
     * Walks descending thresholds whose ranges alternate between true and false; e.g. z = 50 is
     * above 36 and gives true, while z = 34 is above 32 but not above 36 and gives false. Only the
     * last step tests equality, so among z up to 4 only 3 is true. There is no element-count
     * check, so any z above 86 returns true.
     */
    public static boolean isMetal(int z){
        return z > 86 ? true :
        (z > 84) ? false :
        (z > 54) ? true :
        (z > 51) ? false :
        (z > 36) ? true :
        (z > 32) ? false :
        (z > 18) ? true :
        (z > 13) ? false :
        (z > 10) ? true :
        (z > 4) ? false :
        (z == 3) ? true : false;
    }
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
     * in field expressions need not declare it.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	}	
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
