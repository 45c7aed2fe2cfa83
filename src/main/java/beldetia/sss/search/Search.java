package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.Hashtable;

/**
 * Stubs all methods for use by different search algorithms
 */


public abstract class Search implements StereoConstants, SearchConstants {

    boolean hitIncludesRNodes = false;



    protected boolean queryAbsoluteStereo = true;

    protected boolean targetAbsoluteStereo = true;

    protected boolean exactQueryAtomMatching = false;


    public boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    public void setQueryAbsoluteStereo(boolean queryAbsoluteStereo) {
        this.queryAbsoluteStereo = queryAbsoluteStereo;
    }

    public boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    public void setTargetAbsoluteStereo(boolean targetAbsoluteStereo) {
        this.targetAbsoluteStereo = targetAbsoluteStereo;
    }

    /**
     * Specifies whether matching rule of radicals should be strict or vague.
     * In strict radical matching a radical center matches only to the
     * same radical. <p>
     * Default rule is vague matching.
     */

    public boolean isExactRadicalMatching() {
        // Exact radical matching is stored as option 7, and only the value 1 counts as on.
        return getOption(7) == 1;
    }


    public void setExactRadicalMatching(boolean exactRadicalMatching) {
        // Turning the flag on always writes 1. Turning it off writes 0 only when the option is
        // currently 1, so any other value in option 7 is left alone.
        if (exactRadicalMatching)
            setOption(7, 1);
        else if (getOption(7) == 1)
            setOption(7, 0);
    }


    public boolean isExactIsotopeMatching() {
        return getOption(4) == 1;
    }

    public void setExactIsotopeMatching(boolean exactIsotopeMatching) {
        // Same rule as radical matching, applied to option 4: clearing resets the option only when
        // it holds 1.
        if (exactIsotopeMatching)
            setOption(4, 1);
        else if (getOption(4) == 1)
            setOption(4, 0);
    }


    public boolean isExactChargeMatching() {
        return getOption(5) == 1;
    }

    public void setExactChargeMatching(boolean exactChargeMatching) {
        // Same rule applied to option 5: clearing resets the option only when it holds 1.
        if (exactChargeMatching)
            setOption(5, 1);
        else if (getOption(5) == 1)
            setOption(5, 0);
    }


    /**
     * When true than only queryatoms are allowed to match which has the same atom label in the query. <p>
     * The default value of exactQueryAtomMatching is false.
     */

    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    /**
     * When true than only queryatoms are allowed to match which has the same atom label in the query. <p>
     * The default value of exactQueryAtomMatching is false.
     */

    public void setExactQueryAtomMatching(boolean exactQueryAtomMatching) {
        this.exactQueryAtomMatching = exactQueryAtomMatching;
    }


    /**
     * sets target molecule
     */

    public abstract void setTarget(Molecule target);


    /**
     * defines target molecule
     */

    public abstract void setTarget(Molecule target, int atomMap[]);

    /**
     * gets target molecule
     */

    public abstract Molecule getTarget();

    /**
        * set query structure
        */


    public abstract void setQuery(Molecule query);


    /**
     * set query structure
     */

    public abstract void setQuery(Molecule query, int atomMap[]);

    /**
     * gets query structure
     */

    public abstract Molecule getQuery();




    /**
     * sets stereo search
     */

    public abstract void setStereoSearch(boolean stereoSearch);

    /**
     * sets stereo care checking
     */

    public abstract void setStereoCareChecking(boolean stereoCare);

    protected int doubleBondStereoMatchingMode = 1;

    /**
     * set a mode for double bond stereo checking. <br>
     * @param i determines the way the stereo care (if it is set true) or the stereospecifity
     *  (if stereocare is not set) should be checked.<br>
     *  possible values: NO_STEREO_MATCHING        NO double bond stereo matching<br>
     *                   ATOM_STEREO_MATCHING      double bond stereo matching only if the neighbor atoms
     *                     of double bonds are stereo centers <i>(default)</i><br>
     *                   GEOMETRYCAL_STEREO_MATCHING  geometrical double bond sterSecifity and careCheck <br>
     */
    public void setDoubleBondStereoMatchingMode(int i) {
        doubleBondStereoMatchingMode = i;
    }

    /**
     * gets the mode for double bond stereo checking. This could be <br>
     * @return NO double bond stereo matching<br>
     *         double bond stereo matching only if the neighbor atoms of double bonds are stereo centers
     *             <i>(default)</i><br>
     *         geometrical double bond sterSecifity and
     * careCheck <br>
     */
    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }


    /**
     * sets order sensitive search
     */

    public abstract void setOrderSensitiveSearch(boolean orderSensitiveSearch);

    /**
     * gets order sensitive search option
     */

    protected abstract boolean isOrderSensitiveSearch();

    /**
     * returns true if query is a subgraph of target
     */

    public abstract boolean isSubgraphSearch();


    /**
     * sets subgraph search
     */

    public abstract void setSubgraphSearch(boolean subgraphSearch);



    /**
     * returns true if exact atom properties match is required
     */

    public abstract boolean isExactAtomMatching();

    /**

     * sets required atom properties match
     */

    public abstract void setExactAtomMatching(boolean exactAtomMatching);

    /**
     * returns true if exact stereo match is required
     */

    public abstract boolean isExactStereoMatching();

    /**
     * set required exact stereo match
     */

    public abstract void setExactStereoMatching(boolean exactStereoMatching);

    /**
     * returns true if exact bond match is required
     */

    public abstract boolean isExactBondMatching();

    /**
     * set required exact bond match
     */

    public abstract void setExactBondMatching(boolean exactBondMatching);

    /**
     * Sets searchtype.
     */

    public void setSearchType(int searchType) {
        // Type 5 switches on every exact-matching rule, types 4 and 5 turn subgraph search off,
        // and type 6 marks a superstructure search. Each call overwrites options 1 and 4 to 7, so
        // exact flags set earlier are lost.
        this.searchType = searchType;
        //whether to use 'perfect matching' or not
        boolean isP = (searchType == 5);

        boolean subgraphSearch =
                searchType != 4 &&
                        searchType != 5;

        superstructureSearch = (searchType == 6);


        // Option 1 becomes 1 for types 4, 5 and 7 and is cleared for every other type.
        setOption(1,
                (searchType == 7
                        || searchType == 4
                        || searchType == 5)
                        ? 1 : 0);
        // Stereo search is always switched on here, whatever the type.
        setStereoSearch(true);
        setSubgraphSearch(subgraphSearch);

        setOption(5, isP ? 1 : 0);
        setOption(4, isP ? 1 : 0);
        setExactQueryAtomMatching(searchType == 5);

        setOption(7, isP ? 1 : 0);
        // Option 6 is reset to 0 for every search type.
        setOption(6, 0);
        setExactStereoMatching(searchType == 5);
        setExactBondMatching(searchType == 5);
    }


    /**
     * Returns the searchtype.
     */

    public int getSearchType() {
        return searchType;
    }


    protected boolean isPerfectSearchType() {
        return searchType == 5;
    }


    /**
     * Starts substructure search:
     * @returns true if substructure found, or false otherwise
     */

    public abstract boolean isMatching()
            throws SearchException;

    /**
     * Starts substructure search:
     * @returns first match of query with target, or null if not found
     */

    public abstract int[] findFirst()
            throws SearchException;

    /**
     * Continues substructure search after findFirst:
     * @returns next match of query with target, or null if not found
     */

    public abstract int[] findNext()
            throws SearchException;


    /**
     * Returns an array containing all matching of query with target.
     */

    public abstract int[][] findAll()
            throws SearchException;


    public static boolean areMatchingBondTypes(int queryBondType, int targetBondType) {
        return areMatchingBondTypes(queryBondType, targetBondType, false);
    }

    /**
     * It decides whether two bond types match or not.
     * @param exactMatching defines whether exact bond matching is required (true) or vague (false)
     */

    protected static boolean areMatchingBondTypes(int queryBondType, int targetBondType,
                                                  boolean exactMatching) {
        if (exactMatching) {
            return targetBondType == queryBondType;
        } else {
            // In vague mode a query bond type of 0 matches any target bond.
            if (queryBondType == 0)
                return true;
            else {
                switch (queryBondType) {
                    // Types 5, 6 and 7 each accept exactly two target types: {1,2}, {1,4} and
                    // {2,4}. Any other query type needs the identical target type.
                    case 5:
                        return targetBondType == 1 ||
                                targetBondType == 2;
                    case 6:
                        return targetBondType == 1 ||
                                targetBondType == 4;
                    case 7:
                        return targetBondType == 2 ||
                                targetBondType == 4;
                    default:
                        return queryBondType == targetBondType;
                }
            }
        }
    }


    //orientacio szerint visszad egy egyforma tipusu atomparitast

    protected static int getAtomStereo(MolAtom atom, int parity) {
        // Parities 16, 32, 80 and 96 all collapse to 512. Parity 48 gives 1024 only when some
        // bond's stereo seen from this atom is 24; with no such bond it gives 0, as does any
        // unlisted parity.
        switch (parity) {
            case 16:
            case 32:
            case 80:
            case 96:
                return 512;
            case 48:
                int i, n = atom.getEdgeCount();
                for (i = 0; i < n; i++) {
                    MolBond b = (MolBond) atom.getEdge(i);
                    if (b.getStereo1(atom) == 24) break;
                }
                if (i == n) return 0;
                return 1024;
        }
        return 0;
    }



    /**
     * here the user can fix atom-atom matchings for 1st query and target atoms
     */

    protected int preMatchQueryAtoms[] = null;

    /**
     * here the user can fix atom-atom matchings for 2nd query and target atoms
     */

    protected int preMatchTargetAtoms[] = null;

    /**
     * fixed atom-atom matchings
     */

    protected int preMatchLength = 0;


    /**
     * Pre-matched pairs are appended in parallel arrays that grow by one slot per call. Duplicate
     * pairs are not filtered out.
     */
    public void addMatch(int queryAtom, int targetAtom) {
        preMatchQueryAtoms =
                ArrayTools.extendArray(preMatchQueryAtoms, preMatchLength + 1);
        preMatchTargetAtoms =
                ArrayTools.extendArray(preMatchTargetAtoms, preMatchLength + 1);
        preMatchQueryAtoms[preMatchLength] = queryAtom;
        preMatchTargetAtoms[preMatchLength] = targetAtom;
        preMatchLength++;
    }


    /**
     * Copies the first length entries of both arrays. Both arrays must hold at least length
     * elements or the copy throws.
     */
    public void addMatch(int queryAtoms[], int targetAtoms[], int length) {
        preMatchQueryAtoms =
                ArrayTools.extendArray(preMatchQueryAtoms, preMatchLength + length);
        preMatchTargetAtoms =
                ArrayTools.extendArray(preMatchTargetAtoms, preMatchLength + length);
        for (int i = 0; i < length; i++) {
            preMatchQueryAtoms[preMatchLength] = queryAtoms[i];
            preMatchTargetAtoms[preMatchLength] = targetAtoms[i];
            preMatchLength++;
        }
    }


    /**
     * Only the count is reset. The arrays keep their old contents, and later calls to addMatch
     * overwrite them from index 0.
     */
    public void clearMatch() {
        preMatchLength = 0;
    }

    /**
     * the following fields defines the rule to be used during H count matching.
     */

    protected int HCountMatching = 0;

    IntVector ignoreChiralityForAtoms = null;


    public int getHCountMatching() {
        return HCountMatching;
    }

    /**
     * set how to match hydrogens. Possible values are 0 <i>(default)</i>, 1 and 2;
     * other values are ignored.
     *
     * @param HCountMatching
     */
    public void setHCountMatching(int HCountMatching) {
        // Values other than 0, 1 and 2 are silently ignored, and the previous rule stays in place.
        if (0 == HCountMatching || 1 == HCountMatching || 2 == HCountMatching)
            this.HCountMatching = HCountMatching;
    }


    /** Finds out whether query appears in target a certain number of times
     * defined by relation and hitLimit parameters.
     * By setting special values of the integer parameter and special relation symbol
     * it is possible to get intervals, for example if hitLimit = 3 and relation = ">"
     * then the result will be in true if there are at least 4 matches. */

    public boolean isMatchCountInRelation(String relation, int hitLimit) throws SearchException {
        int foundHits = 0, limit;
        // The limit is the number of hits needed to decide the relation, so counting can stop
        // early. For "=" with hitLimit 2, it stops at 3 hits, which is enough to show the count is
        // not 2.
        if (relation.equals("=") || relation.equals("<=") || relation.equals(">")) {
            limit = hitLimit + 1;
        } else if (relation.equals("<") || relation.equals(">=")) {
            limit = hitLimit;
        }
        else throw new SearchException("Illegal relation parameter\"" + relation + "\".");

        //counting hits
        int[] hit = findFirst();
        // Counting stops once foundHits reaches limit. With ">" and hitLimit 3, finding 4 hits
        // already proves the result true.
        while (hit != null && ++foundHits < limit)
            hit = findNext();

        //evaluating match count
        if (relation.equals("=")) {
            return foundHits == hitLimit;
        } else if (relation.equals("<")) {
            return foundHits < hitLimit;
        } else if (relation.equals("<=")) {
            return foundHits <= hitLimit;
        } else if (relation.equals(">")) {
            return foundHits > hitLimit;
        } else {
            return foundHits >= hitLimit;
        }
    }

    /**
     * Checks whether the number of matches of query in target falls in the interval or not.
     * @param from beginning of the interval
     * @param isPositiveClosed <i>true</i> if <i>from</i> is a positive closed limit, <i>false</i> otherwise.
     * @param to the end of the interval. Use Ineteger.MAX_VALUE for plus infinity.
     * @params isNegativeClosed <i>true</i> if <i>to</i> is a negative closed limit, <i>false</i> otherwise
     * @return true if the number of matches of query in target is in the given interval
     * @throws SearchException
     */
    public boolean isMatchCountBetween(int from, boolean isPositiveClosed,
                                       int to, boolean isNegativeClosed) throws SearchException {
        int foundHits = 0;
        // Open bounds are turned into closed ones. From 2 (open) to 5 (open) becomes 3 to 4.
        // Integer.MAX_VALUE stays as unbounded.
        if (!isPositiveClosed) {
            from++;
        }
        if (!isNegativeClosed && to != Integer.MAX_VALUE) {
            to--;
        }

        //if the conditions are contradictory, no match is possible
        if (from > to) {
            return false;
        }
        //no higher limit so we search for lower limit
        if (to == Integer.MAX_VALUE) {
            return isMatchCountInRelation(">=", from);
        }
        //counting matches
        int limit = to + 1;

        int[] hit = findFirst();
        // Stops at to+1 hits, because one hit beyond the upper bound already decides the answer is
        // false.
        while (hit != null && foundHits < limit) {
            foundHits++;
            hit = findNext();
        }
        return from <= foundHits && foundHits <= to;
    }


    /**
     * Gives back the number of all possible distinct matches of query to the target.
     * @return number of macthes.
     */
    public int getMatchCount() throws SearchException {
        int foundHits = 0;
        int[] hit = findFirst();
        // Walks every match, so the cost grows with the total number of hits.
        while (hit != null) {
            hit = findNext();
            foundHits++;
        }
        return foundHits;
    }


    /**
     * Gives back the target atoms matchin with any query atoms. <br>
     * @return BitSet containing all atom indices of target which appears in any of the query atoms matchings.
     */

    BitSet getMatchingAtoms() throws SearchException {
        BitSet appears = new BitSet(getTarget().getAtomCount());
        int[] hit = findFirst();
        while (hit != null) {
            for (int i = 0; i < hit.length; i++) {
                // Entries of -1 mean a query atom without a target atom, and they are skipped.
                if (hit[i] != -1) appears.set(hit[i]);
            }
            hit = findNext();
        }
        return appears;
    }

    /**
     * Gives back target atoms matching with the given query atom. <br>
     * @queryAtomNo the index of the atom in query which we wants to collect further matching target atom indices for.
     * @return BitSet containing the array-index of target's atoms appeared in the given query atom`s matching list.
     */
    BitSet getMatchingAtoms(int queryAtomNo) throws SearchException {
        BitSet appears = new BitSet(getTarget().getAtomCount());

        int[] hit = findFirst();
        while (hit != null) {
            // A negative entry is recorded past the end of the target's atoms, at atomCount plus
            // its negated value. Integer.MIN_VALUE cannot be negated, so it maps to atomCount + 0.
            // With 10 target atoms, an entry of -3 sets bit 13.
            if (hit[queryAtomNo] >= 0) appears.set(hit[queryAtomNo]);
            else {
                int heavyNeighbour;
                if (hit[queryAtomNo] != Integer.MIN_VALUE) heavyNeighbour = -hit[queryAtomNo];
                else heavyNeighbour = 0;
                appears.set(heavyNeighbour + getTarget().getAtomCount());
            }
            hit = findNext();
        }
        return appears;
    }


    protected boolean verbose = false;

    /**
     * queries for verbosity.
     */

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * set verbose true for debug purposes.
     */

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }


    /**
     * This limit is static, so changing it affects every Search instance.
     */
    static int ExhaustiveModeLimit = 1000000;

    /**
     * get exhaustive mode limit
     **/
    public static int getExhaustiveModeLimit() {
        return ExhaustiveModeLimit;
    }

    /**
     * set exhaustive mode limit
     **/
    public static void setExhaustiveModeLimit(int limit) {
        ExhaustiveModeLimit = limit;
    }


    /**
     * This limit is static, so changing it affects every Search instance.
     */
    static int TimeoutLimit = 10000000;

    /**
     * get timeout limit
     **/
    public static int getTimeoutLimit() {
        return TimeoutLimit;
    }

    /**
     * set timeout limit
     **/
    public static void setTimeoutLimit(int limit) {
        TimeoutLimit = limit;
    }


    public abstract void stop();


    boolean superstructureSearch = false;


    /**
     * This array contains various search options, indexed by option id.
     **/

    protected int[] options = new int[13];

    /**
     * set different search options. Option values should be in the correct
     * numerical range.
     * @throws IllegalArgumentException if the option id is out of range
     */
    public void setOption(int psid, int value) {
        // An out-of-range index is rethrown as IllegalArgumentException instead of an array
        // exception.
        try {
            options[psid] = value;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid search option:" + psid);
        }
    }


    /**
     * get different search options.
     * @throws IllegalArgumentException if the option id is out of range
     */
    public final int getOption(int psid) {
        try {
            return options[psid];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid search option:" + psid);
        }
    }


    /**
     * set all search options at once by copying the first 13 values of the given array.
     */
    public void setOptions(int options[]) {
        // The given array must hold at least 13 values, or arraycopy throws.
        System.arraycopy(options, 0, this.options, 0, 13);
    }

    /**
     * The default search type is 2. The other fields are not changed until setSearchType is
     * called.
     */
    protected int searchType = 2;


    Hashtable getStereoMatchingDirections(int[] hit) {
        return null;
    }


    /**
     * Returns the query used for matching.
     *
     * @return the query
     */
    public Molecule getMatchingQuery() {
        return getQuery();
    }


}
