package beldetia.sss.search;

import beldetia.enumeration.CombinationEnumerator;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Class for performing structure searches. <P>
 *
 * Usage: <UL>
 * <LI> create an instance of the class.
 * <LI> set the parameters of the search: search type and other options.
 * <LI> set the target and the query.
 * <LI> run the searches.
 * </UL> <P>
 *
 * Supported query types: <UL>
 * <LI> ordinary molecules
 * <LI> rgroup queries
 * <LI> reaction queries
 * <LI> markush structures
 * </UL>
 */
public class MolSearch extends Search {

    /**
     * Integer constant for placeholding atoms during RGROUP searches.
     */
    public static final int R_NODE_PLACEHOLDER = Integer.MIN_VALUE + 1;

    private static final int UKNOWN_SEARCH_MODE = 0;
    private static final int SUBSTRUCTURE_SEARCH_MODE = 1;
    private static final int RGROUP_SEARCH_MODE = 2;
    private static final int REACTION_SEARCH_MODE = 3;
    private static final int MARKUSH_SEARCH_MODE = 4;
    private static final int MARKUSH_PERFECT_SEARCH_MODE = 5;

    //default mode at startup
    private int searchMode = UKNOWN_SEARCH_MODE;

    private boolean queryInitialized = false;
    private boolean targetInitialized = false;
    private boolean parametersInitialized = false;
    private boolean searcherInitialized = false;

    private Molecule target;
    private Molecule query;
    private int[] excludedTargetAtoms;
    private int[] excludedQueryAtoms;

    private RgSearch rgsearch;
    private ReactionSearch reactionsearch;
    private StructureSearch structuresearch;
    private MarkushSGSearch markushSearch = null;
    private StructureSearch markushPerfectSearch = null;
    // This variable points to one of the objects in the above five variables:
    private Search searcher;

    private boolean orderSensitiveSearch = false;
    private boolean stereoSearch = true;
    private boolean subgraphSearch = true;
    private boolean exactAtomMatching = false;
    private boolean exactStereoMatching = false;
    private boolean exactBondMatching = false;

    private boolean prevSuperstructureSearch = false;

    // Hit filtering
    private String filteringExpression = null;
    private SearchContext filteringContext = null;
    private ChemJEP filteringJEP = null;
    private Evaluator filteringEvaluator = null;
    private int filteringLevel = 0;	// no target/query/hit context set yet
    private boolean filteringOK = true;	// no error yet
    private boolean filterInitialized = false;

    private MolEnumerator molEnum = null;
    private Molecule nextQuery = null;

    private Standardizer standardizer = null;
    private File evaluatorConfig = null;
    protected boolean isQueryStandardizable = false;
    protected boolean isTargetStandardizable = false; //normally not standardized

    private Molecule unStandardizedTarget = null;

    private boolean isQueryEnumerable = false;

    /**
     * Initializes an instance of the class.
     */
    public MolSearch() {
    }

    /**
     * Sets the target molecule. The target can be RgMolecule and RxnMolecule.
     */
    public void setTarget(Molecule mol) {
        // The simplified molecule is stored, and standardization is left for the next search,
        // because it depends on the search direction.
        unStandardizedTarget = mol.getSimplifiedMolecule();
        clearMatch();
        excludedTargetAtoms = null;
        targetInitialized = false;
    }

    /**
     * Sets the target molecule with excluded atoms.
     * @param mol target molecule
     * @param exclude exclude atom indices.
     */
    public void setTarget(Molecule mol, int[] exclude) {
        setTarget(mol);
        excludedTargetAtoms = exclude;
    }

    /**
     * Sets the target molecule. The target can be RgMolecule and RxnMolecule.
     */
    public void setMolecule(Molecule mol) {
        setTarget(mol);
    }

    /**
     * Gets the (non-standardized) target molecule.
     */
    public Molecule getTarget() {
        return unStandardizedTarget;
    }

    /**
     * Gets the molecule used in the search process. If the setting
     * is a Markush search then the molecule representing the Markush structure
     * is returned.
     * @return the molecule used in the search process
     * The object should not be modified.
     */
    public Molecule getMolecule() {
        return target;
    }

    /**
     * Sets the query structure. The query can be RgMolecule and RxnMolecule
     * in our Search class.
     */
    public void setQuery(Molecule mol) {
        // The query is simplified here but standardized later, when the searcher receives it.
        query = mol.getSimplifiedMolecule();
        clearMatch();
        excludedQueryAtoms = null;
        queryInitialized = false;
    }

    /**
     * Sets the query structure with excluded atoms.
     * @param mol query structure
     * @param exclude exclude atom indices.
     */
    public void setQuery(Molecule mol, int[] exclude) {
        setQuery(mol);
        excludedQueryAtoms = exclude;
    }

    /**
     * Gets a query structure.
     *
     * @return the query structure, or <code>null</code> if a query structure
     * is not set.
     */
    public Molecule getQuery() {
        return query;
    }

    /**
     * Gets a query structure.
     *
     * @return the query structure, or <code>null</code> if a query structure
     * is not set.
     */
    public Molecule getQueryStructure() {
        return query;
    }

    /**
     * Sets a query structure.
     * @param mol a query structure
     */
    public void setQueryStructure(Molecule mol) {
        setQuery(mol);
    }

    /**
     * Sets a standardizer for tautomer search.
     */
    public void setStandardizer(Standardizer st, boolean bq, boolean bt) {
        standardizer = st;
        isQueryStandardizable = bq;
        isTargetStandardizable = bt;
    }

    /**
     * Sets a configuration file for the standardization tool used by the filter expression
     * and a standardizer for tautomer search, if not null. Needed for standardization of
     * query and target molecules.
     * @param config a configuration File
     * @param st a standardizer
     */
    public void setFilterConfig(File config, Standardizer st) throws SearchException {
        setStandardizer(st, false, false);
        setFilterConfig(config);
    }

    /**
     * Sets a configuration file for the standardization tool used by the filter expression stage.
     * Needed for standardization of query and target molecules.
     * @param config a configuration File
     */
    public void setFilterConfig(File config) throws SearchException {
        evaluatorConfig = config;
    }

    /**
     * Sets the filter expression. Parsed by JEP, its result is a boolean value.
     * @param filteringExpression the filter expression
     */
    public void setFilter(String filteringExpression) throws SearchException {
        // The compiled expression is dropped so that it is compiled again, and the context level
        // is worked out again, on the next search.
        this.filteringExpression = filteringExpression;
        filteringLevel = 0;
        filteringContext = null;
        filteringJEP = null;
        filterInitialized = false;
    }

    /** Returns the filter expression. */
    public String getFilter() {
        return filteringExpression;
    }

    /**
     * Sets the stereo mode. The default is <i>true</i>, i.e. stereo selectors
     * turned on. The stereo mode is applied when the next search is run.
     *
     * @param value the stereo mode.
     */
    public void setStereoSearch(boolean value) {
        if (stereoSearch != value) {
            stereoSearch = value;
            parametersInitialized = false;
        }
    }

    /** Switches double bond stereo matching on (1) or off (0). */
    public void setStereoCareChecking(boolean value) {
        int mode = value ? 1 : 0;
        if (doubleBondStereoMatchingMode != mode) {
            doubleBondStereoMatchingMode = mode;
            parametersInitialized = false;
        }
    }

    /** Returns true if order sensitive matching on. */
    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }

    /**
     * Sets whether order sensitive matching is on.
     *
     * @param value order sensitive matching
     */
    public void setOrderSensitiveSearch(boolean value) {
        if (orderSensitiveSearch != value) {
            orderSensitiveSearch = value;
            parametersInitialized = false;
        }
    }

    /**
     * Returns <code>true</code> when subgraph search is requested.
     */
    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    /**
     * @param value turn on/off the subgraph searching. i.e. set the value
     * true for substructure (also called subgraph) 
     * and false for exact search.
     * Default value is true.
     */
    public void setSubgraphSearch(boolean value) {
        if (subgraphSearch != value) {
            subgraphSearch = value;
            parametersInitialized = false;
        }
    }

    /** Returns true if exact atom matching is on. */
    public boolean isExactAtomMatching() {
        return exactAtomMatching;
    }

    /**
     * Sets whether only the exactly matching atoms match. The default value
     * is false. If this property of a search is turned on then the
     * <code>exactQueryAtomMatching</code>, <code>exactIsotopeMatching</code>,
     * <code>exactChargeMatching</code> and
     * <code>exactRadicalMatching</code> properties are turned on too.
     *
     * @param value whether only the exactly matching atoms match.
     */
    public void setExactAtomMatching(boolean value) {
        // The group is reset even if exactAtomMatching already equals value, so that all five
        // settings end up the same.
        if (exactAtomMatching != value || isExactRadicalMatching() != value ||
                isExactIsotopeMatching() != value || isExactChargeMatching() != value ||
                isExactQueryAtomMatching() != value) {
            exactAtomMatching = value;
            setExactRadicalMatching(value);
            setExactIsotopeMatching(value);
            setExactChargeMatching(value);
            setExactQueryAtomMatching(value);
            parametersInitialized = false;
        }
    }

    /** Returns true if exact stereo atom matching is on. */
    public boolean isExactStereoMatching() {
        return exactStereoMatching;
    }

    /**
     * Sets whether only the exactly matching stereo atoms match. The default value
     * is false.
     *
     * @param value whether only the exactly matching stereo atoms match
     */
    public void setExactStereoMatching(boolean value) {
        if (exactStereoMatching != value) {
            exactStereoMatching = value;
            parametersInitialized = false;
        }
    }

    /** Returns true if exact bond matching is on. */
    public boolean isExactBondMatching() {
        return exactBondMatching;
    }

    /**
     * Sets whether only the exactly matching bonds match. The default value
     * is false.
     *
     * @param value whether only the exactly matching bonds match
     */
    public void setExactBondMatching(boolean value) {
        if (exactBondMatching != value) {
            exactBondMatching = value;
            parametersInitialized = false;
        }
    }

    /** Returns <code>true</code> if the radical value of the atoms are exactly matching. */
    public boolean isExactRadicalMatching() {
        return super.isExactRadicalMatching();
    }

    /**
     * Sets whether only the atoms with exactly the same value of the
     * radical property match.
     * @param isExact whether only the atoms with exactly the same radical property match
     */
    public void setExactRadicalMatching(boolean isExact) {
        if (super.isExactRadicalMatching() != isExact) {
            super.setExactRadicalMatching(isExact);
            parametersInitialized = false;
        }
    }

    /** Returns <code>true</code> if the exact isotope matching is on. */
    public boolean isExactIsotopeMatching() {
        return super.isExactIsotopeMatching();
    }

    /**
     * Sets whether only the atoms with exactly the same value of the
     * isotope property match.
     * @param isExact whether only the atoms with exactly the same isotope property match
     */
    public void setExactIsotopeMatching(boolean isExact) {
        if (super.isExactIsotopeMatching() != isExact) {
            super.setExactIsotopeMatching(isExact);
            parametersInitialized = false;
        }
    }

    /** Returns <code>true</code> if the exact charge atoms matching is on. */
    public boolean isExactChargeMatching() {
        return super.isExactChargeMatching();
    }

    /**
     * Sets whether only the atoms with exactly the same value of the
     * charge property match.
     * @param isExact whether only the atoms with exactly the same charge property match
     */
    public void setExactChargeMatching(boolean isExact) {
        if (super.isExactChargeMatching() != isExact) {
            super.setExactChargeMatching(isExact);
            parametersInitialized = false;
        }
    }

    /**
     * Returns the state of the exact query atom matching property.
     */
    public boolean isExactQueryAtomMatching() {
        return super.isExactQueryAtomMatching();
    }

    /**
     * Sets whether only the atoms with exactly the same atom list match.
     *
     * @param isExact whether only the atoms with exactly the same atom list match
     */
    public void setExactQueryAtomMatching(boolean isExact) {
        if (super.isExactQueryAtomMatching() != isExact) {
            super.setExactQueryAtomMatching(isExact);
            parametersInitialized = false;
        }
    }

    /** see {@link beldetia.sss.search.RgSearch#setHitIncludesRNodes(boolean) RgSearch.setHitIncludesRNodes}
     * for details */
    public void setHitIncludesRNodes(boolean value) {
        if (hitIncludesRNodes != value) {
            hitIncludesRNodes = value;
            parametersInitialized = false;
        }
    }

    /**
     * Returns the structure for which the last reported match
     * was found. In case of enumerated queries the current query may be
     * different from the input query.
     * @return the structure which caused the last match. If a match is not
     * found or is not set then the returned object is the set
     * query. The returned object may not be modified.
     */
    public Molecule getMatchingQuery() {
        if (nextQuery != null) {
            return nextQuery;
        }
        return query;
    }

    /**
     * Sets an option.
     */
    public void setOption(int option, int value) {
        if (getOption(option) != value) {
            super.setOption(option, value);
            parametersInitialized = false;

            checkTautomerStandardization();
        }
    }

    /**
     * The flag is only turned on here, never off, so an earlier false from setStandardizer can be
     * overridden by option 3 being set to 1.
     */
    private void checkTautomerStandardization() {
        /* we enable tautomer standardization only if the option is selected,
        i.e. we don't switch the standardization on if it was set false previously */
        if (getOption(3) == 1) {
            isQueryStandardizable = true;
        }
    }

    /**
     * Changes the values of the search options to the given new options.
     */
    public void setOptions(int[] newOptions) {
        super.setOptions(newOptions);
        parametersInitialized = false;
        checkTautomerStandardization();
    }

    protected boolean hasFilter() {
        return hasHitFilter() || filteringExpression != null;
    }

    /**
     * Level 3 means the filter can only be decided per hit.
     */
    protected boolean hasHitFilter() {
        return filteringLevel == 3;
    }

    /**
     * True iff matched at least once.
     *
     * @throws SearchException in case of any error encountered. The user
     * has to capture and handle them accordingly.
     */
    public boolean isMatching() throws SearchException {
        // With a filter, each hit has to be checked, so this falls back to findFirst instead of
        // the searcher's plain match test.
        if (hasFilter()) {
            return findFirst() != null;
        }
        if (initSearch()) {
            if (!isEnumInitializedOk()) {
                return false;
            }
            // Each enumerated query is tried in turn until one matches.
            do {
                if (searcher.isMatching()) {
                    return true;
                }
            } while (stepEnumeration());
        }
        return false;
    }

    /**
     * Finds the first match of the query.
     *
     * @return List of atoms matched on query atoms. If the
     * <code>i<sup>th</sup></code> element of the list is <code>j</code>
     * then the <code>i<sup>th</sup></code> query atom matched on the
     * <code>j<sup>th</sup></code> atom of the target. If the return value
     * is <code>null</code> then the match was not successful.
     * @throws SearchException in case of any error encountered. The user
     * has to capture and handle them accordingly.
     */
    public int[] findFirst() throws SearchException {
        int[] hit = null;

        if (initSearch()) {
            hit = findNextFiltered(true);
        }
        return hit;
    }

    /**
     * Iterates the search process of the query that was found last
     * by {@link #findFirst findFirst}.
     *
     * @return List of atoms matched on query atoms. If the
     * <code>i<sup>th</sup></code> element of the list is <code>j</code>
     * then the <code>i<sup>th</sup></code> query atom matched on the
     * <code>j<sup>th</sup></code> atom of the target. If the return value
     * is <code>null</code> then all matching is already provided.
     * @throws SearchException in case of any error encountered. The user
     * has to capture and handle them accordingly.
     */
    public int[] findNext() throws SearchException {
        int[] hit = null;

        if (initSearch()) {
            hit = findNextFiltered(false);
        }
        return hit;
    }

    /**
     * List of atoms matched on query atoms. The <code>i<sup>th</sup></code>
     * row of the two dimensional array refers to the
     * <code>i<sup>th</sup></code> match. If the
     * <code>j<sup>th</sup></code> value in the row is <code>k</code>
     * then the <code>j<sup>th</sup></code> query atom matched on the
     * <code>k<sup>th</sup></code> atom of the target.
     * If the return value is <code>null</code> then matching was not successful.
     *
     * @throws SearchException in case of any error encountered. The user
     * has to capture and handle them accordingly.
     */
    public int[][] findAll() throws SearchException {
        int[][] hits = null;

        if (initSearch()) {
            hits = findAllFiltered();
        }
        return hits;
    }

    /**
     * Temporarily sets <i>orderSensitiveSearch</i> to true and returns all hits,
     * then restores the previous setting.
     *
     * @return the hit vector
     * @throws SearchException in case of any error encountered. The user
     * has to capture and handle them accordingly.
     */
    public int[][] findAllOrder() throws SearchException {
        // The earlier order setting is put back only on a normal return; an exception leaves order
        // sensitive search on.
        int[][] hits = null;
        boolean oldOrderSensitiveSearch = isOrderSensitiveSearch();

        setOrderSensitiveSearch(true);
        if (initSearch()) {
            hits = findAllFiltered();
        }
        setOrderSensitiveSearch(oldOrderSensitiveSearch);
        return hits;
    }

    /**
     * Stops the running search of the underlying searcher. The use of this
     * method is only needed when accurate <i>timeouting</i> is necessary,
     * hence is an optional method.
     */
    public void stop() {
        if (searcher != null) {
            searcher.stop();
        }
    }

    /**
     * Returns the next hit that passes a hit-level filter; skipped hits are consumed, so the
     * enumeration moves past them. When a target or query level filter has already failed, no
     * search is run.
     */
    private int[] findNextFiltered(boolean first) throws SearchException {
        int[] hit = null;

        if (filteringOK) {
            if (first && !isEnumInitializedOk()) {
                return null;
            }
            hit = findNextEnumerated(first);
            if (hasHitFilter()) {	// =3 => the complete filter available => check result
                // filter(null) returns true, so the loop ends when the hits run out.
                while (!filter(hit)) {
                    hit = findNextEnumerated(false);
                }
            }
        }
        return hit;
    }

    /**
     * Builds a fresh enumerator on every first search, so findFirst restarts the enumeration from
     * its first member. In superstructure mode the target is enumerated, because it takes the
     * query role.
     */
    private boolean isEnumInitializedOk() {
        boolean enumOk = true;
        Molecule q = query;
        if (superstructureSearch) {
            q = target;
        }
        if (isQueryEnumerable) {
            int enumOption = getEnumerationOption();
            molEnum = new CombinationEnumerator(q, enumOption);
            if (isQueryStandardizable) {
                molEnum.setStandardizer(standardizer);
            }
            if (molEnum.hasMoreElements()) {
                nextQuery = (Molecule) molEnum.nextElement();
                setEnumerated();
            } else {
                enumOk = false;
                molEnum = null;
                nextQuery = query;
            }
        } else {
            molEnum = null;
        }
        return enumOk;
    }

    /**
     * Queries and targets are standardized only when their flag is set. The input is cloned before
     * it is changed, so the caller's molecule is left as it was, except a Supergraph target, which
     * is passed through unchanged.
     */
    private Molecule standardize(Molecule molecule, boolean isQuery) throws SearchException {
        Molecule newMol = molecule;
        if (isQuery && !isQueryStandardizable) {
            return newMol;
        } else if (!isQuery && !isTargetStandardizable) {
            return newMol;
        }
        if (isQuery) {
            newMol = (Molecule) molecule.clone();
            if (standardizer == null) {
                newMol.aromatize();
            } else {
                standardizer.setActiveGroup("query");
                standardizer.standardize(newMol);
            }
        } else {
            // Supergraph targets are left unchanged and returned as given.
            if (molecule instanceof Supergraph) {
                // supergraphs are used as they are
            } else if (Supergraph.isMarkushMolecule(molecule)) {
                MarkushAromata ma = new MarkushAromata();
                newMol = (Molecule) molecule.clone();
                ma.aromatize(newMol);
            } else {
                newMol = (Molecule) molecule.clone();
                if (standardizer == null) {
                    newMol.aromatize();
                } else {
                    standardizer.setActiveGroup("target");
                    standardizer.standardize(newMol);
                }
            }
        }
        return newMol;
    }

    /**
     * Tries the current enumerated query and, once it has no more hits, moves to the next member
     * and restarts with findFirst on it; it returns null only when every member is used up.
     */
    private int[] findNextEnumerated(boolean first) throws SearchException {
        while (true) {
            int[] hit;
            if (first) {
                hit = searcher.findFirst();
                first = false;
            } else {
                hit = searcher.findNext();
            }
            if (hit != null) {
                return hit;
            }
            if (!stepEnumeration()) {
                return null;
            }
            first = true;
        }
    }

    /**
     * Returns false when the query is not being enumerated, so non-enumerated searches stop after
     * one pass.
     */
    private boolean stepEnumeration() {
        if (molEnum != null && molEnum.hasMoreElements()) {
            nextQuery = (Molecule) molEnum.nextElement();
            setEnumerated();
            return true;
        }
        return false;

    }

    /**
     * The excluded atoms belong to whichever structure plays the query role, so in superstructure
     * mode the target exclusions are used.
     */
    private void setEnumerated() {
        int[] excluded;
        if (superstructureSearch) {
            excluded = excludedTargetAtoms;
        } else {
            excluded = excludedQueryAtoms;
        }
        searcher.setQuery(nextQuery, excluded);

        if (verbose) {
            try {
                // Not every structure can be written as SMARTS; MRV is the fallback for logging.
                System.err.println("Next enumerated:" + nextQuery.toFormat("smarts"));
            } catch (IllegalArgumentException e) {
                System.err.println("Next enumerated:" + nextQuery.toFormat("mrv"));
            }
        }
    }

    private int[][] findAllFiltered() throws SearchException {
        ArrayList hits = new ArrayList();
        int i;
        for (int[] hit = findFirst(); hit != null; hit = findNext()) {
            hits.add(hit);
        }

        // No hits gives null, not an empty array, as documented.
        if (hits.size() == 0) {
            return null;
        }
        int[][] hitsA = new int[hits.size()][];
        for (i = 0; i < hits.size(); i++) {
            hitsA[i] = (int[]) hits.get(i);
        }
        return hitsA;
    }

    /**
     * Markush mode requires option 8 set to 1, one of search types 2, 4 or 7, and a Markush or
     * Supergraph target. Search type 5 with Markush on either side uses the perfect Markush
     * search. Otherwise the mode depends on the structure in the query role.
     */
    private void selectSearchMode() {
        if (getOption(8) == 1 && (searchType == 2
                || searchType == 4 || searchType == 7)
                && (target instanceof Supergraph || Supergraph.isMarkushMolecule(target))) {
            setSearchMode(MARKUSH_SEARCH_MODE);
        } else if (searchType == 5 && (Supergraph.isMarkushMolecule(target) || Supergraph.isMarkushMolecule(query))) {
            setSearchMode(MARKUSH_PERFECT_SEARCH_MODE);
        } else {
            Molecule q, t;
            if (!superstructureSearch) {
                q = query.getSimplifiedMolecule();
                t = target.getSimplifiedMolecule();
            } else {
                t = query.getSimplifiedMolecule();
                q = target.getSimplifiedMolecule();
            }

            if (q == null || t == null) {
                setSearchMode(UKNOWN_SEARCH_MODE);
            } else {
                // An RgMolecule with no R-groups is searched as a plain substructure.
                if (q instanceof RgMolecule && ((RgMolecule) q).getRgroupCount() > 0) {
                    setSearchMode(RGROUP_SEARCH_MODE);
                } else if (q instanceof RxnMolecule) {
                    setSearchMode(REACTION_SEARCH_MODE);
                } else {
                    setSearchMode(SUBSTRUCTURE_SEARCH_MODE);
                }
            }
        }
    }

    private void setSearchMode(int mode) {
        if (searchMode != mode) {
            searchMode = mode;
            searcherInitialized = false;
        }
    }

    /**
     * Settings are rebuilt lazily: switching the superstructure direction swaps the roles of query
     * and target, so every cached setup, including the filter level, is reset before anything
     * else.
     */
    private boolean initSearch() throws SearchException {
        if (prevSuperstructureSearch != superstructureSearch) {
            parametersInitialized = false;
            targetInitialized = false;
            queryInitialized = false;
            filteringLevel = 0;
            filterInitialized = false;
            prevSuperstructureSearch = superstructureSearch;
        }

        // A new query or target may change which searcher fits, so the target is standardized and
        // the mode chosen again; when nothing is stale the cached searcher is reused untouched.
        if (!queryInitialized || !targetInitialized) {
            standardizeTarget();
            selectSearchMode();
        } else if (parametersInitialized && searcherInitialized && filterInitialized) {
            return true;
        }

        Search newsearcher;
        if (!searcherInitialized) {
            newsearcher = null;
            switch (searchMode) {
                case SUBSTRUCTURE_SEARCH_MODE:
                    if (structuresearch == null) {
                        structuresearch = new StructureSearch();
                    }
                    newsearcher = structuresearch;
                    break;
                case RGROUP_SEARCH_MODE:
                    if (rgsearch == null) {
                        rgsearch = new RgSearch();
                    }
                    newsearcher = rgsearch;
                    break;
                case REACTION_SEARCH_MODE:
                    if (reactionsearch == null) {
                        reactionsearch = new ReactionSearch();
                    }
                    newsearcher = reactionsearch;
                    break;
                case MARKUSH_SEARCH_MODE:
                    if (markushSearch == null) {
                        markushSearch = new MarkushSGSearch();
                    }
                    newsearcher = markushSearch;
                    break;
                case MARKUSH_PERFECT_SEARCH_MODE:
                    if (markushPerfectSearch == null) {
                        markushPerfectSearch = new MarkushPerfectSearch();
                    }
                    newsearcher = markushPerfectSearch;
                    break;
                // With no usable query or target the mode stays unknown and the search reports no
                // hit.
                default:
                    return false;
            }
            // A different searcher object holds none of the current query, target or parameters,
            // so all of them are marked for re-sending to it.
            if (searcher != newsearcher) {
                searcher = newsearcher;
                queryInitialized = false;
                targetInitialized = false;
                filteringLevel = 0;
                filterInitialized = false;
                parametersInitialized = false;
            }
            searcherInitialized = true;
        }

        if (!queryInitialized) {
            if (!superstructureSearch) {
                initSubSearcherQuery(query, excludedQueryAtoms);
            } else {
                searcher.setTarget(query, excludedQueryAtoms);
            }
            // The filter context is updated only if an earlier evaluation already needed the
            // query, which is why filteringLevel is checked here.
            if (filteringLevel >= 2) {
                filteringContext.setQuery(query);
                filterInitialized = false;
            }
            queryInitialized = true;
        }

        if (!targetInitialized) {
            if (superstructureSearch) {
                // In superstructure mode the roles are swapped: the caller's target becomes the
                // sub-searcher's query, and the field target is set to the prepared (possibly
                // first enumerated) structure.
                initSubSearcherQuery(unStandardizedTarget, excludedTargetAtoms);	// product is the new source
                target = nextQuery;
            } else {
                searcher.setTarget(target.getSimplifiedMolecule(), excludedTargetAtoms);
            }
            // Level 1 or higher means the context already holds a target, so it must be replaced
            // with the new one.
            if (filteringLevel >= 1) {
                filteringContext.setTarget(target);
                filterInitialized = false;
            }
            targetInitialized = true;
        }

        if (!filterInitialized) {
            initFilter();
        }

        if (!parametersInitialized) {
            setParameters();
        }
        return true;
    }

    /**
     * An enumerable query is passed without standardization, because the enumerator standardizes
     * each member itself (see isEnumInitializedOk). Enumeration option 0 turns enumeration off.
     */
    private void initSubSearcherQuery(Molecule m, int[] excludedAtoms) throws SearchException {
        int enumOption = getEnumerationOption();
        isQueryEnumerable = (enumOption == 0) ? false : MolEnumerator.isEnumerable(m, enumOption);
        if (isQueryEnumerable) {
            nextQuery = m.getSimplifiedMolecule();
        } else {
            nextQuery = standardize(m.getSimplifiedMolecule(), true);
        }
        searcher.setQuery(nextQuery, excludedAtoms);
    }

    /**
     * In superstructure mode the query is the structure being searched in, so it gets target-style
     * standardization, and the target stays as given.
     */
    private void standardizeTarget() throws SearchException {
        if (superstructureSearch) {
            if (!queryInitialized) {
                query = standardize(query, false);
            }
            if (!targetInitialized) {
                target = unStandardizedTarget;
            }
        } else {
            if (!targetInitialized) {
                target = standardize(unStandardizedTarget, false);
            }
        }
    }

    private void setParameters() {
        searcher.setSearchType(searchType);
        searcher.setStereoSearch(stereoSearch);
        searcher.setDoubleBondStereoMatchingMode(doubleBondStereoMatchingMode);
        searcher.setOrderSensitiveSearch(orderSensitiveSearch);
        searcher.setExactStereoMatching(exactStereoMatching);
        searcher.setExactBondMatching(exactBondMatching);
        searcher.setSubgraphSearch(subgraphSearch);
        // Absolute stereo flags follow the role swap in superstructure mode.
        if (!superstructureSearch) {
            searcher.setQueryAbsoluteStereo(queryAbsoluteStereo);
            searcher.setTargetAbsoluteStereo(targetAbsoluteStereo);
        } else {
            searcher.setQueryAbsoluteStereo(targetAbsoluteStereo);
            searcher.setTargetAbsoluteStereo(queryAbsoluteStereo);
        }
        searcher.setExactQueryAtomMatching(super.isExactQueryAtomMatching());
        if (searcher instanceof RgSearch) {
            ((RgSearch) searcher).setHitIncludesRNodes(hitIncludesRNodes);
        }
        // Fixed pre-matched atom pairs are re-sent in full each time, so the searcher's earlier
        // pairs are cleared first.
        searcher.clearMatch();
        searcher.addMatch(preMatchQueryAtoms, preMatchTargetAtoms, preMatchLength);
        searcher.setHCountMatching(HCountMatching);
        searcher.setVerbose(verbose);
        searcher.setOptions(options);
        parametersInitialized = true;
    }

    /**
     * Works out how much context the filter expression needs: level 1 evaluates with the target
     * only, level 2 adds the query, level 3 means it needs the hit too and is checked per hit in
     * findNextFiltered.
     */
    private void initFilter() throws SearchException {
        if (filteringExpression == null) {
            filteringOK = true;
            filterInitialized = true;
            return;	// no filter
        }

        if (filteringJEP == null) {
            try {
                if (evaluatorConfig == null && standardizer == null) {
                    filteringEvaluator = new Evaluator();
                } else {
                    filteringEvaluator = new Evaluator(evaluatorConfig, standardizer);
                }
                filteringJEP = filteringEvaluator.compile(filteringExpression, SearchContext.class);
                filteringContext = new SearchContext();
            } catch (ParseException e) {
                throw new SearchException(e);
            }
        }
        boolean result = true;

        // The target is tried first so that a filter depending only on the target can reject the
        // whole molecule before any matching is done.
        if (filteringLevel == 0) {
            // Try to evaluate. Use the target as much as possible
            filteringLevel = 1;
            filteringContext.setTarget(target);
        }
        try {
            result = filteringJEP.evaluate_boolean(filteringContext);
        } catch (ParseException e) {
            if (filteringLevel < 2) {
                filteringLevel = 2;
                filteringContext.setQuery(query);
            }
            try {
                result = filteringJEP.evaluate_boolean(filteringContext);
            } catch (ParseException f) {
                // A failure even with query and target means the expression refers to the hit, so
                // evaluation is deferred to each found hit.
                filteringLevel = 3;
            }
        }
        // A false result at level 1 or 2 holds for every hit, so filteringOK being false makes
        // findNextFiltered return null without searching.
        filteringOK = result || filteringLevel == 3;
        filterInitialized = true;
    }

    public void addMatch(int queryAtom, int targetAtom) {
        super.addMatch(queryAtom, targetAtom);
        parametersInitialized = false;
    }

    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        super.addMatch(queryAtoms, targetAtoms, length);
        parametersInitialized = false;
    }

    public void clearMatch() {
        super.clearMatch();
        parametersInitialized = false;
    }

    public void setHCountMatching(int HCountMatching) {
        super.setHCountMatching(HCountMatching);
        parametersInitialized = false;
    }

    public void setVerbose(boolean verbose) {
        super.setVerbose(verbose);
        parametersInitialized = false;
    }

    /**
     * In superstructure mode a hit maps target atoms to query atoms, so it is inverted for the
     * filter. Query atoms left unmatched stay Integer.MAX_VALUE; negative entries are skipped. For
     * example, hit {2,-1,0} on a 3-atom query gives {2,MAX,0}.
     */
    private void setFilterHit(int[] hit) {
        if (superstructureSearch) {
            int[] invHit = new int[query.getAtomCount()];
            Arrays.fill(invHit, Integer.MAX_VALUE);
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    invHit[hit[i]] = i;
                }
            }
            filteringContext.setHit(invHit);
        } else {
            filteringContext.setHit(hit);
        }
    }

    protected boolean filter(int[] hit) throws SearchException {
        if (filteringJEP == null || hit == null) {
            return true;
        }
        setFilterHit(hit);
        try {
            return filteringJEP.evaluate_boolean(filteringContext);
        } catch (ParseException e) {
            throw new SearchException(e);
        }
    }

    /**
     * Returns null, not an empty array, when no hit passes, in line with findAll.
     */
    private int[][] filter(int[][] hits) throws SearchException {
        if (!hasFilter() || hits == null) {
            return hits;
        }
        ArrayList v = new ArrayList();
        for (int i = 0; i < hits.length; i++) {
            if (filter(hits[i])) {
                v.add(hits[i]);
            }
        }
        if (v.size() == 0) {
            return null;
        } else {
            hits = new int[v.size()][];
            v.toArray(hits);
            return hits;
        }
    }

    //********************* some static and other useful method ********************/
    public static void checkFilter(String filteringExpression) throws ParseException {
        checkFilter(filteringExpression, null);
    }

    /**
     * Just checks the filter expression syntax for errors. If the syntax is o.k. then it returns
     * without any exception, othwerwise it throws an exception.
     * @param filteringExpression the expression to check
     */
    public static void checkFilter(String filteringExpression, File config) throws ParseException {
        // Compiling alone is enough to check syntax; a ParseException passes to the caller.
        new Evaluator(config).compile(filteringExpression, SearchContext.class);
    }

    Hashtable getStereoMatchingDirections(int[] hit) {
        return searcher.getStereoMatchingDirections(hit);
    }

    private int getEnumerationOption() {

        int aaOption = getOption(9);
        boolean tautomerSearch = (getOption(3) == 1);

        return SearchUtil.getEnumerationOption(exactQueryAtomMatching, exactBondMatching, tautomerSearch, aaOption);
    }

}
