/*
 * Searches for a maximum common substructure between a query and a target molecule by
 * odometer-style backtracking over a breadth-first spanning tree of the query. For each start
 * atom, taken from a list ranked by atomScore, createSpannigTree lays out a route of query atoms.
 * setupConstrainedBacktrack then lists the candidate target atoms for each route position, with -1
 * as a final "leave unmapped" value, and find, good and next walk the combinations while match,
 * matchAtoms and the ring methods prune them. Maps that reach minCommonSize and beat the best size
 * so far are kept in mcs and allHits. Callers set the molecules and options, call findFirst before
 * findNext (or search), and read the getResult methods; all search state lives in instance arrays
 * sized by alloc, so one instance must not run two searches at once.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.ArrayTools;

import java.util.Arrays;
import java.util.Vector;

/**
 * Holds one query, one target, the option flags and all search state as fields; findNext continues
 * from the fields left by the previous findFirst or findNext, so results depend on the call order.
 */
public class MCS {

    /**
     * Smallest number of mapped atoms a map needs before find offers it to addCommonSubstructure;
     * setMinimumCommonSize replaces it per instance.
     */
    public static final int	    DEFAULT_MIN_COMMON_SIZE     = 10;

    public static final int         MAX_NON_BREAKING_RING_SIZE  = 8;

    /**
     * MODE_EXACT leaves fastMode off in setMode, while MODE_FAST and MODE_TURBO switch it on;
     * MODE_TURBO also makes good refuse the -1 value at a non-first position that has real
     * candidates.
     */
    public static final int         MODE_EXACT		        = 1;
    public static final int         MODE_FAST		        = 2;
    public static final int         MODE_TURBO	                = 3;

    /**
     * Fixed-capacity circular buffer of ints used by the breadth-first walk, which always adds and
     * removes values in (parent, node) pairs; it throws RuntimeException instead of growing.
     */
    private class Queue {

        private int values[] = null;
        private int head = -1;
        private int tail = -1;
        /**
         * head and tail alone cannot tell an empty buffer from a full one, since in both cases
         * (tail + 1) % length equals head, so this flag separates them.
         */
        private boolean empty = true;

        public Queue() {
        }

        /**
         * Reallocates only when a larger capacity is asked for, so a smaller request keeps the old
         * array and its larger capacity; either way the contents are discarded.
         */
        public void setMaxSize(int maxSize) {
            if (values == null || maxSize > values.length) {
                values = new int[maxSize];
            }
            clear();
        }

        /**
         * The empty state is head 0 and tail -1, so the first addLast writes slot 0.
         */
        public void clear() {
            head = 0;
            tail = -1;
            empty = true;
        }

        public boolean isEmpty() {
            return empty;
        }

        /**
         * Example with capacity 4: after four adds tail is 3 and (3 + 1) % 4 equals head 0, so a
         * fifth add overflows.
         */
        public void addLast(int value) throws RuntimeException {

            if (overflow()) {
                throw new RuntimeException("Queue overflow.");
            }

            tail = (tail + 1) % values.length;
            values[tail] = value;
            empty = false;
        }

        /**
         * empty is computed before head moves: removing the only element, where head equals tail,
         * leaves head one past tail, the same relation as after clear.
         */
        private int removeFirst() throws RuntimeException {

            if (empty) {
                throw new RuntimeException("Queue underflow.");
            }

            final int r = values[head];
            empty = head == tail;
            head = (head + 1) % values.length;

            return r;
        }

        private boolean overflow() {
            return !empty && (tail + 1) % values.length == head;
        }

    }

    /**
     * Changed only by setMode; setFastSearch changes fastMode alone, so mode and fastMode can
     * disagree.
     */
    private int                     mode	                = MODE_TURBO;
    private StaticMolecule          targetMol                   = null;
    private StaticMolecule          queryMol                    = null;
    /**
     * When true, init rebuilds the ranked start list; addCommonSubstructure in fast mode also sets
     * it so the next findFirst starts from a full list again.
     */
    private boolean                 queryMolChanged             = true;
    private int                     minCommonSize               = DEFAULT_MIN_COMMON_SIZE;
    /**
     * Set in init to the smaller of the two atom counts, the most atoms any map can hold; a map of
     * this size sets solutionFound.
     */
    private int                     maxCommonSize		= 0;
    private boolean                 ignoreAtomType              = false;
    private boolean                 ignoreBondType              = false;
    private boolean                 ignoreCharge		= false;
    private boolean                 ignoreHybridization		= true;
    private boolean                 ignoreIsotopes		= true;
    private boolean                 ignoreHydrogens             = true;
    /**
     * When true, adequateAtoms compares extended atom types instead of plain types, and
     * initAdequateAtoms generates them on both molecules first.
     */
    private boolean                 extendedAtomTypes		= false;
    /**
     * Keeps rings whole: enables the ring size check in adequateAtoms, the ring bookkeeping in
     * goodRings and next, and the ringsComplete test before a map is recorded.
     */
    private boolean                 dontBreakRingBond           = true;
    private boolean                 allowedQueryAtoms[]		= null; //when null all atoms are allowed to be matched
    private boolean                 allowedTargetAtoms[]	= null; //when null all atoms are allowed to be matched
    /**
     * When true, each recorded map removes entries from startBFSFromAtom, so those starting nodes
     * are skipped for the rest of the run.
     */
    private boolean                 fastMode                    = false;
    private boolean                 allowedDisjoint             = false;
    /**
     * Scratch array for extractSubstructure: the new atom made for each query atom, or null when
     * that atom is not in the map.
     */
    private MolAtom                 molAtom[]                   = null;
    /**
     * Best map so far, indexed by query atom, holding the target atom or -1; null until the first
     * map is recorded after init.
     */
    private int                     mcs[]                       = null;
    /**
     * Query atoms ordered by ascending atomScore; an entry of -1 makes findFirst and findNext skip
     * that starting node.
     */
    private int                     startBFSFromAtom[]          = null;
    private Molecule                substruct                   = null;
    /**
     * Every map recorded since init, compared element by element in isNewSolution.
     */
    private Vector                  allHits                     = new Vector();
    private int                     treeSize                    = 0;
    /**
     * Query atoms of the current spanning tree in breadth-first order; the first treeSize entries
     * are valid and route[i] is the query atom at odometer position i.
     */
    private int                     route[]                     = null;
    private boolean		    visited[]			= null;
    private Queue		    visitQueue		        = new Queue();
    /**
     * Flat query-by-target compatibility table, entry queryAtom * targetAtomCount + targetAtom,
     * filled by initAdequateAtoms and read by setupConstrainedBacktrack.
     */
    private boolean                 adequateAtoms[]     	= null;
    private int                     qRingCount			= 0;
    /**
     * Per query ring, its atom count; qRingsMappedAtomCount tracks how many of its atoms are
     * currently mapped.
     */
    private int                     qRingsSize[]		= null;
    private int                     qRingsMappedAtomCount[]	= null;
    /**
     * Per query atom, a mask with bit i set when the atom is in ring i; qAtomIsInRingOfSize
     * instead sets bit (1 << size) for each ring the atom is in.
     */
    private int			    qAtomIsInRing[]		= null;
    private int			    qAtomIsInRingOfSize[]	= null;
    /**
     * Target ring data, laid out like the query ring fields above.
     */
    private int                     tRingCount			= 0;
    private int                     tRingsSize[]		= null;
    private int                     tRingsMappedAtomCount[]	= null;
    private int			    tAtomIsInRing[]		= null;
    private int			    tAtomIsInRingOfSize[]	= null;
    private int			    qRingToTRingMapped[]	= null; //for each query ring gives a bit mask of the target rings in which any of its atoms have been mapped               
    /**
     * Per position, the number of values it can take: each candidate target atom plus the final
     * -1, so state == baseNumber - 1 means the atom is left unmapped.
     */
    private int                     baseNumber[]                = null;
    /**
     * Odometer digits: state[i] indexes valueToTargetAtomIndex[i], and position 0 is the most
     * significant digit.
     */
    private int			    state[]			= null;
    /**
     * Set by next when the odometer overflows at position 0 or the time limit is hit; the search
     * loops then move on to the next starting node.
     */
    private boolean                 carry			= false;
    /**
     * Current odometer position; positions below it hold accepted values.
     */
    private int                     pos				= 0;
    /**
     * Per position, the candidate target atoms in ascending index order followed by -1; rows have
     * one more column than the target has atoms to hold that -1.
     */
    private int                     valueToTargetAtomIndex[][]	= null;
    /**
     * Per position from 1: -1 when the query atom is bonded to the previous route atom, else the
     * nearest earlier bonded position, or -2 when there is none; good uses it to pick the
     * predecessor or to treat the position like position 0.
     */
    private int			    parentQueryNode[]		= null;
    /**
     * Index into startBFSFromAtom of the start atom being searched; it equals the query atom count
     * once all starts have been tried.
     */
    private int			    startingNode		= -1;
    /**
     * Per target atom, whether some position currently maps to it, so no target atom is used
     * twice.
     */
    private boolean                 targetAtomMapped[]	= null;
    /**
     * Per position, whether good counted a real target atom there; next uses it to know what to
     * undo.
     */
    private boolean                 mappedAtPos[]		= null;
    private int			    mappedQRingAtPos[]		= null; //stores the the mapped query rings at each query atom position (if any)     
    private int			    mappedTRingAtPos[]		= null; //stores the the mapped target rings at each query atom position (if any) 
    /**
     * Inverse of route for the current tree: the route position of each query atom.
     */
    private int                     queryAtomIndexToPos[]	= null;
    /**
     * Number of positions currently holding a real target atom.
     */
    private int                     currentMapSize		= 0;
    /**
     * Size of the largest map recorded since init; getResultSize and the result arrays use it.
     */
    private int                     currentMaxCommonSize	= 0;
    private int			    reverseMap[]		= null; //complement of mcs
    private long                    timeLimit                   = 0;
    private long                    startTime                   = 0;
    /**
     * Set when the recorded map reaches maxCommonSize; the loops in findFirst and findNext return
     * early only on this.
     */
    private boolean                 solutionFound               = false;
    /**
     * Count of query atoms per atom type, filled by doElemAnal; types at or beyond the table
     * length are not counted and atomScore handles them apart.
     */
    private int[]                   elemAnal                    = new int[112];

    public MCS() {
    }

    /**
     * Wraps both molecules in new StaticMolecule objects and drops any exclusions, so
     * excludeQueryAtom and excludeTargetAtom must be called after this; the element counts used to
     * rank start atoms are rebuilt from the query.
     */
    public void setMolecules(Molecule query, Molecule target) {

        queryMol = new StaticMolecule(query);
        queryMolChanged = true;
        targetMol = new StaticMolecule(target);
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        doElemAnal();
    }

    /**
     * Uses the given StaticMolecule objects directly rather than wrapping them, so
     * generateExtendedAtomType in initAdequateAtoms works on the caller's objects when extended
     * atom types are on.
     */
    public void setMolecules(StaticMolecule query, StaticMolecule target) {

        queryMol = query;
        queryMolChanged = true;
        targetMol = target;
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        doElemAnal();
    }

    /**
     * Only the query side is reset; a target set earlier is kept.
     */
    public void setQuery(Molecule query) {
        queryMol = new StaticMolecule(query);
        allowedQueryAtoms = null;
        queryMolChanged = true;
        doElemAnal();
    }

    /**
     * Only target state is reset; the element counts and the ranked start list come from the query
     * and are kept.
     */
    public void setTarget(Molecule target) {
        targetMol = new StaticMolecule(target);
        allowedTargetAtoms = null;
    }

    public void setMinimumCommonSize(int minMCSsize) {
        minCommonSize = minMCSsize;
    }

    public void setIgnoreAtomType(boolean ignore) {
        ignoreAtomType = ignore;
    }

    public void setIgnoreHybridization(boolean ignore) {
        ignoreHybridization = ignore;
    }

    public void setIgnoreCharge(boolean ignore) {
        ignoreCharge = ignore;
    }

    public void setIgnoreIsotopes(boolean ignore) {
        ignoreIsotopes = ignore;
    }

    public void setIgnoreBondType(boolean ignore) {
        ignoreBondType = ignore;
    }

    public void setIgnoreHydrogens(boolean ignore) {
        ignoreHydrogens = ignore;
    }

    public void setDontBreakRingBonds(boolean dontBreakRingBond) {
        this.dontBreakRingBond = dontBreakRingBond;
    }

    public void setMode(int newMode) {
        mode = newMode;
        fastMode = mode == MODE_FAST || mode == MODE_TURBO;
    }

    public void setMatchExtendedAtomTypes(boolean extendedAtomTypes) {
	this.extendedAtomTypes = extendedAtomTypes;
    }

    /**
     * Allocates the mask lazily with every atom allowed, then clears one entry; queryMol must
     * already be set and the index must be below its atom count. An excluded atom never enters a
     * spanning tree.
     */
    public void excludeQueryAtom(int excludedQueryAtom) {
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        allowedQueryAtoms[excludedQueryAtom] = false;
    }

    /**
     * Same lazy mask for the target; setupConstrainedBacktrack leaves excluded target atoms out of
     * every candidate list.
     */
    public void excludeTargetAtom(int excludedTargetAtom) {
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        allowedTargetAtoms[excludedTargetAtom] = false;
    }

    /**
     * Sets fastMode without touching mode, so it can be combined with either MODE_EXACT or the
     * stricter unmapped rule of MODE_TURBO.
     */
    public void setFastSearch(boolean fastSearch) {
        fastMode = fastSearch;
    }

    /**
     * Sets the maximum allowed search time in ms. If zero the default is
     * unlimited time.
     *
     * @param maxAllowedSearchTime
     */
    public void setTimeLimit(long maxAllowedSearchTime) {
        timeLimit = maxAllowedSearchTime;
    }

    /**
     * Runs findFirst and then findNext until it returns false; mcs is only replaced by a larger
     * map, so afterwards getResult holds the largest map recorded. Returns false only when
     * findFirst fails.
     */
    public boolean search() {

        if (!findFirst()) {
            return false;
        }

        while (findNext()) {
        }

        return true;
    }

    /**
     * Finds the first common substructure having atomcount bigger than or equal
     * to the pre-set limit.
     *
     * @return true if a solution was found
     */
    public boolean findFirst() {

        // init resets mcs, allHits and the best size, so every findFirst starts a fresh search.
        init();
        // The time limit checked in find and next is measured from here.
        startTime = System.currentTimeMillis();
        startingNode = 0;

        while (startingNode < queryMol.getAtomCount()) {

            // Entries set to -1 by updateBFSStartingPoints in fast mode are skipped.
            if (startBFSFromAtom[startingNode] != -1) {
                createSpannigTree(startBFSFromAtom[startingNode]);

                if (treeSize >= 2) { // atleast 2 atoms should be mappable ...otherwise an empty solution is not allowed
                    setupConstrainedBacktrack();

                    carry = false;
                    pos = 0;

                    // Odometer loop: find extends the assignment as far as good allows, and next
                    // undoes the last position and steps it; carry ends this start atom.
                    while (!carry) {

                        // find also returns true after a full route or a timeout without a new
                        // best map, so solutionFound decides whether to stop; the odometer state
                        // is left in place for findNext.
                        if (find() && solutionFound) {
                            return true;
                                
                        }

                        next();
                    }

                }
            }

            startingNode++;

        }

	// All starts were tried without reaching maxCommonSize, so success means some map of at least
	// minCommonSize was recorded; startingNode now equals the atom count, so a following findNext
	// returns false at once.
	return mcs != null;

    }

    /**
     * Finds the next common substructure having atomcount bigger than or equal
     * to the pre-set limit, and different from all the previous results.
     *
     * @return true if a solution was found
     */
    public boolean findNext() {

	if (startingNode == queryMol.getAtomCount()) {
            return false; //we already processed all the atoms of the query molecule at the end of the previous findFist/findNext method
        }

        // we need to process all the atoms of the query molecule.         
        solutionFound = false;

	// When carry is already set, the last start atom is exhausted and the loop below moves
	// straight on to the next starting node.
	if (!carry) {
            next(); // to avoid to give back the same solution several times (returned just a moment ago)
        }

	// Each pass finishes the current start atom, then advances startingNode and rebuilds the tree
	// and candidate lists; pos and carry are reset so the new odometer starts at position 0.
	while (true) {

            while (!carry) {

                if (find() && solutionFound) {
                    return true;
                }

                next();
            }

            // after the first find of the first starting node has been done this part will be processed           
            carry = false;
            pos = 0;
            startingNode++;

	    if (startingNode == queryMol.getAtomCount()) {
                return mcs != null; // job is done :)
            }

            if (startBFSFromAtom[startingNode] == -1) {
                continue;
            }

            createSpannigTree(startBFSFromAtom[startingNode]);

            // A tree with fewer than two atoms is skipped, as in findFirst.
            if (treeSize < 2) {
                continue;
            }

            setupConstrainedBacktrack();

        }

    }

    /**
     * Gets the results after the <CODE>search()</CODE> method has been called.
     * The array is indexed by the query atoms and stores the target atom each
     * query atom is mapped to; -1 means the atom is not in the common
     * substructure.
     *
     * @return <CODE>null</CODE> if no common substructure has been found
     */
    public int[] getResult() {
        return mcs;
    }

    /**
     * Returns the size of the MCS.
     *
     * @return the number of atoms in the MCS
     */
    public int getResultSize() {
        return currentMaxCommonSize;
    }

    /**
     * Returns the MCS in SMILES format.
     *
     * @return <CODE>null</CODE> if no common substructure has been found
     */
    public String getResultAsSmiles(boolean unique) {
        
        if (mcs == null) {
            return null;
        }

        // Builds the substructure from the query side, so atom types and bond orders are those of
        // the mapped query atoms.
        return extractSubstructure(mcs, unique);
    }

    public Molecule getResultAsMolecule() {
	
        if (mcs == null) {
            return null;
        }

        // Called for its side effect: extractSubstructure leaves the built Molecule in substruct,
        // and the SMILES string is discarded.
        extractSubstructure(mcs, false);
        return substruct;
    }

    public StaticMolecule getResultAsStaticMolecule() {
	
        if (mcs == null) {
            return null;
        }

        // This local molAtom shadows the field: it gives each mapped query atom its compact index
        // in the new molecule, e.g. map [-1, 5, -1, 2] gives query atoms 1 and 3 the indexes 0 and
        // 1.
        final int molAtom[] = new int[queryMol.getAtomCount()];
        int ai = 0;
        StaticMolecule sm = new StaticMolecule(currentMaxCommonSize);

        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            if (mcs[i] != -1) {
                sm.addAtom(molAtom[i] = ai++, (byte) queryMol.getAtomType(i));
            }
        }

        // Each query bond between two mapped atoms is added once, by visiting only j < i, with the
        // query bond order.
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            if (mcs[i] != -1) {
                for (int j = 0; j < i; j++) {
                    if (mcs[j] != -1 && queryMol.getBondOrder(i, j) != 0) {
                        sm.addBond(molAtom[i], molAtom[j], queryMol.getBondOrder(i, j));
                    }
                }
            }
        }

        // R-group atoms come back as query atom indexes and are rewritten in place to compact
        // indexes before being stored under the "RG" property; duplicates are kept.
        final int[] rgAtoms = getRGroupAtoms();
        
        for (int i = 0; i < rgAtoms.length; i++) {            
            rgAtoms[i] = molAtom[rgAtoms[i]];
        }
        
        sm.properties().setObject("RG", rgAtoms);
        return sm;

    }

    /**
     * Lists, possibly more than once, the mapped query atoms that have a neighbour outside the
     * mapping, first in the query and then in the target. The buffer has room for one entry per
     * query and target bond.
     */
    public int[] getRGroupAtoms() {

	// Each query-side entry stands for a distinct query bond from a mapped to an unmapped atom,
	// and each target-side entry for a distinct target bond leaving the mapped target atoms, so
	// the two bond counts bound rgaCount.
	int[] rga = new int[queryMol.getBondCount() + targetMol.getBondCount()];
	int rgaCount = 0;

	for (int i = 0; i < queryMol.getAtomCount(); i++) {
	    if (mcs[i] != -1) {
		for (int j = 0; j < queryMol.getNeighborCount(i); j++) {
		    int n = queryMol.getNeighbor(i, j);
		    // An atom with two unmapped query neighbours is listed twice.
		    if (mcs[n] == -1) {
			rga[rgaCount++] = i;
		    }
		}
	    }
	}

	// Target side: a neighbour counts as outside when it is not among the mapped target atoms in
	// mcs; the entry written is still the query atom i.
	for (int i = 0; i < queryMol.getAtomCount(); i++) {
	    if (mcs[i] != -1) {
                
                int targetAtom = mcs[i];
                
                for (int j = 0; j < targetMol.getNeighborCount(targetAtom); j++) {
                    int n = targetMol.getNeighbor(targetAtom, j);
		    if (!ArrayTools.foundInArray(mcs, n)) {
			rga[rgaCount++] = i;
		    }
		}
	    }
	}

	// Trims the buffer to the entries written.
	int[] rgaFinal = new int[rgaCount];
	System.arraycopy(rga, 0, rgaFinal, 0, rgaCount);

	return rgaFinal;
    }

    /**
     * Returns the query atoms of the MCS.
     *
     * @return <CODE>null</CODE> if no common substructure has been found
     */
    public int[] getResultQueryAtoms() {

        if (mcs == null) {
            return null;
        }

	// Sized by currentMaxCommonSize and filled with the query atoms whose entry is not -1, in
	// ascending index order.
	int[] resultAtoms = new int[currentMaxCommonSize];
	int j = 0;

        for (int i = 0; i < mcs.length; i++) {
            if (mcs[i] != -1) {
                resultAtoms[j++] = i;
            }
        }

	return resultAtoms;
    }

    /**
     * Returns the target atoms of the MCS.
     *
     * @return <CODE>null</CODE> if no common substructure has been found
     */
    public int[] getResultTargetAtoms() {

        if (mcs == null) {
            return null;
        }

	// Same walk as getResultQueryAtoms, but each slot gets the target atom, so slot k of both
	// arrays forms one mapped pair.
	int[] resultAtoms = new int[currentMaxCommonSize];
	int j = 0;

        for (int i = 0; i < mcs.length; i++) {
            if (mcs[i] != -1) {
                resultAtoms[j++] = mcs[i];
	    }
	}

	return resultAtoms;
    }

    /**
     * @return <CODE>null</CODE> if no common substructure has been found
     */
    public MolBond[] getResultQueryBonds() {
	
        if (mcs == null) {
            return null;
        }

	MolBond[] resultBonds = null;

        return resultBonds;
	    
    }

    /**
     * @return <CODE>null</CODE> if no common substructure has been found
     */
    public MolBond[] getResultTargetBonds() {

        if (mcs == null) {
            return null;
        }

	MolBond[] resultBonds = null;
	int bondCount = 0;

	// Visits each target atom pair once (j < i) and counts the bonds whose ends both map back to
	// query atoms joined by a matching bond.
	for (int i = 0; i < targetMol.getAtomCount(); i++) {
	    for (int j = 0; j < i; j++) {
		if (targetMol.getBondOrder(i, j) != 0) {
		    bondCount += targetBondInMCS(i, j) ? 1 : 0;
                }
            }
	}
	
        resultBonds = new MolBond[bondCount];

        return resultBonds;
        
    }

    /**
     * Matches a bond against the first size entries of list by endpoints in either order.
     */
    @SuppressWarnings("unused")
    private boolean inBondList(MolBond b, MolBond list[], int size) {

	for (int i = 0; i < size; i++) {
	    if (b.getAtom1() == list[i].getAtom1() && b.getAtom2() == list[i].getAtom2()) {
		return true;
            } else if (b.getAtom1() == list[i].getAtom2() && b.getAtom2() == list[i].getAtom1()) {
		return true;
            }
        }
	
	return false;
	
    }

    /**
     * Looks up the target atoms of both query atoms and compares bond orders unless ignoreBondType
     * is set; false when either query atom is unmapped.
     */
    private boolean queryBondInMCS(int a1, int a2) {

	boolean bondInMCS = mcs[a1] != -1 && mcs[a2] != -1;

	if (!bondInMCS) {
            return false;
        }

	int ta1 = mcs[a1];
	int ta2 = mcs[a2];
	int tbi = this.targetMol.getBondOrder(ta1, ta2);

	if (tbi == -1) {
            return false;
        }

	int qbi = this.queryMol.getBondOrder(a1, a2);
	return this.ignoreBondType ? true : tbi == qbi;
    }

    /**
     * Finds the query atoms mapped to ta1 and ta2 by linear search over mcs, then compares the
     * query and target bond orders unless bond types are ignored; false when either target atom is
     * outside the map.
     */
    private boolean targetBondInMCS(int ta1, int ta2) {
	
	int a1;
        for (a1 = 0; a1 < this.mcs.length; a1++) {
            if (this.mcs[a1] == ta1) {
                break;
            }
        }

	if (a1 == this.mcs.length) {
            return false;
        }

	int a2;
        for (a2 = 0; a2 < this.mcs.length; a2++) {
            if (this.mcs[a2] == ta2) {
                break;
            }
        }

	if (a2 == this.mcs.length) {
            return false;
        }

	int qbi = this.queryMol.getBondOrder(a1, a2);

	if (qbi == -1) {
            return false;
        }

	int tbi = this.targetMol.getBondOrder(ta1, ta2);
	return this.ignoreBondType ? true : qbi == tbi;
    }

    /**
     * Advances pos while good accepts the value there, offering each accepted prefix to
     * addCommonSubstructure once it has minCommonSize atoms and, when rings must stay whole,
     * ringsComplete holds. Returns false at the first rejected position, leaving pos there for
     * next to step; returns true after the whole route or a timeout.
     */
    private boolean find() {

	do {

            if (pos == treeSize) {
                break;
            }

	    if (timeLimit != 0 && (System.currentTimeMillis() - startTime) >= timeLimit) {
                break;
            }

            if (good()) {
		// Checked after every accepted position, so a prefix can be recorded;
		// addCommonSubstructure ignores it unless it beats the best size.
		if (currentMapSize >= minCommonSize && (!dontBreakRingBond || ringsComplete())) {
		    addCommonSubstructure();
		}

		pos++;
	    } else {
		return false;
            }

	} while (true);
	
        // After a full route pos equals treeSize, one past the last position, so it is moved back
        // before next steps it.
        pos--;
	return true;

    }

    boolean trace = false;

    /**
     * Checks the value at pos against the positions before it and, for a real target atom, marks
     * that atom used, sets mappedAtPos and counts it; next undoes exactly these marks. A position
     * with no bonded earlier position is handled like position 0.
     */
    private boolean good() {

	int targetAtom = this.valueToTargetAtomIndex[this.pos][this.state[this.pos]];
	
        if (this.pos == 0 || this.parentQueryNode[this.pos] == -2) { // first constraint

	    // A first-constraint position must hold a real atom: its -1 value is refused, so no map is
	    // built around an empty start.
	    if (this.state[this.pos] == this.baseNumber[this.pos] - 1) {
		return false;
	    }

	    // Only the atoms are compared here, since there is no mapped predecessor whose bond could
	    // be checked.
	    if (!this.matchAtoms(this.route[this.pos], targetAtom)) {
		return false;
	    }

	    if (!goodRings(targetAtom)) {
		return false;
	    }

	    this.targetAtomMapped[targetAtom] = true;
	    this.mappedAtPos[this.pos] = true;
	    this.currentMapSize++;
	    return true;

        } else { // second constraint 
	    
	    // The -1 value: accepted when it is the only value, refused in MODE_TURBO, otherwise
	    // refused only when rings must stay whole and the query atom is in a ring. E.g. baseNumber
	    // 3 means two candidates and -1 at state 2.
	    if (this.state[this.pos] == this.baseNumber[this.pos] - 1) {

		if (this.baseNumber[this.pos] == 1) {
                    return true;
                }

		if (this.mode == MODE_TURBO) {
                    return false;
                }

		return !dontBreakRingBond || this.qAtomIsInRing[this.route[this.pos]] == 0;
	    }

	    // One target atom per map.
	    if (this.targetAtomMapped[targetAtom]) {
                return false;
            }

	    // takes care of disjoint structures
	    int predecessorPos = this.parentQueryNode[this.pos] == -1 ? this.pos - 1 : this.parentQueryNode[this.pos];
	    
	    // Requiring a mapped predecessor ties every mapped atom to an earlier mapped atom it is
	    // bonded to.
	    if (this.state[predecessorPos] == this.baseNumber[predecessorPos] - 1) {
                return false; // predecessor is not in MCS
            }
	    
	    if (!match(predecessorPos)) {
                return false;
            }

	    if (!goodRings(targetAtom)) {
                return false;
            }

	    // With rings kept whole, the last route position must leave no ring partly mapped, since
	    // no later position could complete it.
	    if (this.dontBreakRingBond && (this.pos + 1 == this.treeSize || allTargetAtomsMapped()) && !ringsComplete()) {
		return false;
            }

	    this.targetAtomMapped[targetAtom] = true;
	    this.mappedAtPos[this.pos] = true;
	    this.currentMapSize++;
	    return true;

        }

    }

    private boolean allTargetAtomsMapped() {
	
	for (int i = 0; i < this.targetAtomMapped.length; i++) {
	    if (!this.targetAtomMapped[i]) {
		return false;
	    }
        }
	
	return true;

    }

    /**
     * A ring with none or all of its atoms mapped is fine, and a partly mapped ring passes only
     * through joinedRingCheck; query and target rings are checked the same way, each with its own
     * ring data.
     */
    private boolean ringsComplete() {

	/* rings in query molecule are complete? */
	for (int i = 0; i < this.qRingsMappedAtomCount.length; i++) {
	    if (this.qRingsMappedAtomCount[i] != 0 && this.qRingsMappedAtomCount[i] != this.qRingsSize[i]) {
		if (!joinedRingCheck(i, this.qAtomIsInRing, this.qRingCount, this.qRingsMappedAtomCount, this.qRingsSize)) {
		    return false;
                }
            }
        }

	/* rings in target molecule are complete */
	for (int i = 0; i < this.tRingsMappedAtomCount.length; i++) {
	    if (this.tRingsMappedAtomCount[i] != 0 && this.tRingsMappedAtomCount[i] != this.tRingsSize[i]) {
		if (!joinedRingCheck(i, this.tAtomIsInRing, this.tRingCount, this.tRingsMappedAtomCount, this.tRingsSize)) {
		    return false;
                }
            }
        }

	return true;

    }

    /**
     * Applies only when rings are kept whole and the query atom at pos is in some ring; otherwise
     * every target atom passes here. On success it also raises the ring counts that next later
     * lowers again.
     */
    private boolean goodRings(int targetAtom) {

	if (this.dontBreakRingBond && this.qAtomIsInRing[this.route[this.pos]] != 0) {
	    // Up to four ring indexes are collected for one atom.
	    int qri[] = new int[4];
	    int tri[] = new int[4];

	    /* does they have common ring? */
	    if (!goodRingMapping(qri, tri, targetAtom)) {
		return false;
            }

	    if (this.pos + 1 == this.treeSize) {
            }

	    /* update ring mapped atom counts */
	    updateRingMapping(qri, tri, targetAtom);

	}

	return true;

    }

    /**
     * Collects the query rings through the atom at pos, then drops each ring already linked to
     * target rings of which the target atom is in none; true if some ring is left. Example: query
     * atom in rings 0 and 1, ring 0 linked to target mask 0b100, target atom in mask 0b010: ring 0
     * is dropped, ring 1 (not yet linked) stays, so the result is true. tRingIndices is only
     * reset.
     */
    private boolean goodRingMapping(int qRingIndices[], int tRingIndices[], int targetAtom) {

	fill(qRingIndices, -1);
	fill(tRingIndices, -1);

	/* do they have any common rings */
	int nqri = 0;
	// Bit i of a ring mask stands for ring i, so the bit walks in step with the index.
	int ringIndexBit = 1;

	for (int i = 0; i < this.qRingCount; i++) {
	    if ((this.qAtomIsInRing[this.route[this.pos]] & ringIndexBit) != 0) {
		qRingIndices[nqri++] = i;
            }
	    
            ringIndexBit = ringIndexBit << 1;
	}

	/* are the  common query rings only containing mapped query atoms to the same target atoms ? */
	for (int i = 0; i < nqri; i++) {
	    if (this.qRingToTRingMapped[qRingIndices[i]] != 0) {
		if ((this.qRingToTRingMapped[qRingIndices[i]] & this.tAtomIsInRing[targetAtom]) == 0) {
		    qRingIndices[i] = -1;
		    nqri--;
		}
	    }
	}
	
        return nqri != 0;
    }

    /**
     * Links each kept query ring to every target ring of targetAtom and counts the atom in it,
     * recording the ring bits at pos for next; then counts the atom in each target ring it belongs
     * to.
     */
    private void updateRingMapping(int qRingIndices[], int tRingIndices[], int targetAtom) {

	for (int i = 0; i < qRingIndices.length; i++) {
	    if (qRingIndices[i] != -1) {
		this.qRingToTRingMapped[qRingIndices[i]] |= this.tAtomIsInRing[targetAtom];
		this.qRingsMappedAtomCount[qRingIndices[i]]++;
		this.mappedQRingAtPos[this.pos] |= (1 << qRingIndices[i]);
		this.mappedTRingAtPos[this.pos] |= this.tAtomIsInRing[targetAtom];		
	    }
        }

	int tRingBit = 1;

	// Example: tAtomIsInRing 0b101 raises the counts of target rings 0 and 2.
	for (int j = 0; j < this.tRingsMappedAtomCount.length; j++) {

	    if ((this.tAtomIsInRing[targetAtom] & tRingBit) != 0) {
		this.tRingsMappedAtomCount[j]++;
            }

	    tRingBit = tRingBit << 1;
	}
	
    }

    /**
     * A partly mapped ring is accepted only when it is fused with other rings and each of those is
     * unmapped or fully mapped. It gathers up to four other rings with one shared atom each and
     * returns false when the ring shares no atom with another ring. Example: ring 0 with 4 of 6
     * atoms mapped fused to ring 1 with all 6 mapped passes; with ring 1 at 3 of 6 it fails.
     */
    private boolean joinedRingCheck(int ringIndex, int atomInRing[], int ringCount, int mappedAtomCount[], int ringSize[]) {

	int sharedAtom[] = new int[4];
	int sharedAtomCount = 0;
	int otherRings[] = new int[4];
	int otherRingCount = 0;

	int ringBitMask = 1 << ringIndex;

	for (int atom = 0; atom < atomInRing.length; atom++) {
	    // An atom in this ring and at least one other: subtracting the ring's own bit leaves the
	    // other ring bits, e.g. 0b011 minus 0b001 gives 0b010.
	    if ((atomInRing[atom] & ringBitMask) != 0 && atomInRing[atom] - ringBitMask != 0) {

		int otherRingIndexes = atomInRing[atom] - ringBitMask;

		{
		int riMask = 1;
		for (int ri = 0; ri < ringCount; ri++) {
		    if ((otherRingIndexes & riMask) != 0) {
			boolean found = false;
			// A ring already seen through an earlier shared atom is not added again.
			for (int i = 0; !found && i < otherRingCount; i++) {
			    found = otherRings[i] == ri;
                        }

			if (!found) {
			    otherRings[otherRingCount++] = ri;
			    sharedAtom[sharedAtomCount++] = atom;
			}
		    }

		    riMask = riMask << 1;
		}
		}
	    }
	}

	if (sharedAtomCount == 0) {
            return false;
        }

	for (int i = 0; i < otherRingCount; i++) {

	    ringBitMask = 1;

	    for (int b = 0; b < ringCount; b++) {

		if (otherRings[i] == b && mappedAtomCount[b] != 0 && mappedAtomCount[b] != ringSize[b]) {
		    return false;
		}

		ringBitMask = ringBitMask << 1;
	    }
	    
        }

	return true;

    }

    /**
     * Checks the value at pos against its predecessor: the two target atoms must be bonded, the
     * atoms must match, the bond orders must agree unless ignored, and the other earlier query
     * neighbours must agree too. good calls it only after ruling out -1 at both positions, though
     * -1 is still read as unmapped here.
     */
    private boolean match(int predecessorPos) {

	int targetAtomMappedToPredecessor
		= this.state[predecessorPos] == this.baseNumber[predecessorPos] - 1 ? -1 : this.valueToTargetAtomIndex[predecessorPos][this.state[predecessorPos]];

	int atomAtPos = this.route[this.pos];
	int targetAtomMappedToAtomAtPos
		= this.state[this.pos] == this.baseNumber[this.pos] - 1 ? -1 : this.valueToTargetAtomIndex[this.pos][this.state[this.pos]];

	/* target bond exsist? */
	int targetBond = 0;

	if (targetAtomMappedToAtomAtPos != -1 && targetAtomMappedToPredecessor != -1) {
	    targetBond = this.targetMol.getBondOrder(targetAtomMappedToAtomAtPos, targetAtomMappedToPredecessor);

	    // A missing target bond between the two images would drop the bond to the predecessor from
	    // the map.
	    if (targetBond == 0) {
		return false;
            }

	}

	/* match atoms */
	if (targetAtomMappedToAtomAtPos != -1 && !matchAtoms(atomAtPos, targetAtomMappedToAtomAtPos)) {
            return false;
        }

	int predecessorAtom = this.route[predecessorPos];

	// Bond orders must be equal unless bond types are ignored, e.g. a query double bond against a
	// target single bond fails.
	if (targetBond != 0 && !this.ignoreBondType) {
	    int queryBond = this.queryMol.getBondOrder(atomAtPos, predecessorAtom);

	    if (queryBond != targetBond) {
		return false;
            }
	}
	
	// check query-target induced edges             
	if (targetAtomMappedToAtomAtPos != -1 && !checkQueryTargetInducedEdges(predecessorAtom, atomAtPos, targetAtomMappedToAtomAtPos)) {
            return false;
        }

	return true;

    }

    /* checks the bonds between the atom at pos and its already placed query neighbors (other than the predecessor) against the target */
    private boolean checkQueryTargetInducedEdges(int predecessorAtom, int atomAtPos, int targetAtomAtPos) {

	// Only neighbours at earlier positions matter; a later one is checked when its own position is
	// reached, with this atom as its earlier neighbour. With ignoreBondType set the loop accepts
	// everything.
	for (int i = 0; i < this.queryMol.getNeighborCount(atomAtPos); i++) {
	    int neigh = this.queryMol.getNeighbor(atomAtPos, i);

	    if (neigh == predecessorAtom) {
                continue;
            }

	    final int neighPos = this.queryAtomIndexToPos[neigh];

	    if (neighPos <= this.pos) {
		int neighTargetAtom = this.valueToTargetAtomIndex[neighPos][this.state[neighPos]];

		// An unmapped neighbour adds no constraint.
		if (neighTargetAtom == -1) {
                    continue;
                }

		if (!this.ignoreBondType) {
		    int queryBond = this.queryMol.getBondOrder(atomAtPos, neigh);
		    int targetBond = this.targetMol.getBondOrder(targetAtomAtPos, neighTargetAtom);

		    // A target bond between the two images must have the query order, and a target bond
		    // where the query has none fails; a query bond with no target bond passes. Example:
		    // query order 0 with target order 1 fails, query order 2 with target order 0 passes.
		    if (targetBond != 0 && queryBond != targetBond) {
                        return false;
                    }

                }

	    }

	}
	
        return true;
    }

    /**
     * Type and hybridization test applied during the search on top of the adequateAtoms table; it
     * adds the R-group check and looks at neither extended types nor ring sizes.
     */
    private boolean matchAtoms(int queryAtomIndex, int targetAtomIndex) {

	int qa = this.queryMol.getAtomType(queryAtomIndex);
	int ta = this.targetMol.getAtomType(targetAtomIndex);
	
        final int ANY_ATOM = MolAtom.ANY;
        final int ANY_ATOM_BUT_C_OR_H = MolAtom.HETERO;
        final int LIST_ATOM = MolAtom.LIST;
        final int NOT_LIST_ATOM = MolAtom.NOTLIST;
        final int R_ATOM = 116;

        if (!this.ignoreAtomType) {
            // List atoms accept target types in the query atom's list, not-list atoms the rest,
            // hetero atoms anything but types 1 and 6 (hydrogen and carbon), R atoms only an R
            // atom of the same R-group, and any-atoms everything; all other types must be equal.
            if (qa == LIST_ATOM) {
                if (!this.queryMol.inAtomList(queryAtomIndex, ta)) {
                    return false;
                }
            } else if (qa == NOT_LIST_ATOM) {
                if (this.queryMol.inAtomList(queryAtomIndex, ta)) {
                    return false;
                }
            } else if (qa == ANY_ATOM_BUT_C_OR_H) {
                if (ta == 1 || ta == 6) {
                    return false;
                }
            } else if (qa == R_ATOM) {
                if ((ta != R_ATOM) || (this.queryMol.getRGroup(queryAtomIndex) != this.targetMol.getRGroup(targetAtomIndex))) {
                    return false;
                }
            } else if (qa != ANY_ATOM && qa != ta) {
                return false;
            }
        }

	if (!this.ignoreHybridization) {
	    int qhybi = this.queryMol.getHybridizationState(queryAtomIndex);
	    int thybi = this.targetMol.getHybridizationState(targetAtomIndex);

	    if (qhybi != thybi) {
		return false;
            }
	}
	
        return true;
    }

    /**
     * Odometer increment. It first undoes the mapping and ring counts of the value at pos. It then
     * either moves that position to its next candidate, or resets it to 0 and carries to pos - 1.
     * A carry out of position 0 sets carry and ends this start. Once the time limit is reached it
     * only sets carry.
     */
    private void next() {

	// Past the time limit the odometer is not stepped; carry makes the callers move on.
	if (this.timeLimit != 0 && (System.currentTimeMillis() - this.startTime) >= this.timeLimit) {
	    this.carry = true;
	    return;
	}

	while (true) {

            // Undo first, so the value being left no longer counts as mapped and its target atom
            // is free for other positions.
            if (this.mappedAtPos[this.pos]) {
		int targetAtom = this.valueToTargetAtomIndex[this.pos][this.state[this.pos]];
		this.targetAtomMapped[targetAtom] = false;
		this.currentMapSize--;
		this.mappedAtPos[this.pos] = false;

		/* set ring mapping */
		if (this.mappedQRingAtPos[this.pos] != 0) {
		    int ringIndexBit = 1;
                    
		    for (int i = 0; i < this.qRingCount; i++) {
			if ((this.mappedQRingAtPos[this.pos] & ringIndexBit) != 0) {
			    // Rebuilt from the atoms still mapped at other positions, so the target ring bits
			    // they set stay in place.
			    this.qRingToTRingMapped[i] = ringTargetMask(ringIndexBit);
			    this.qRingsMappedAtomCount[i]--;
                        }
                        
			ringIndexBit = ringIndexBit << 1;
                    }

		    ringIndexBit = 1;
		    
                    // Target ring counts are lowered for each ring bit recorded at pos, mirroring
                    // the increments in updateRingMapping.
                    for (int i = 0; i < this.tRingCount; i++) {
			if ((this.mappedTRingAtPos[this.pos] & ringIndexBit) != 0) {
			    this.tRingsMappedAtomCount[i]--;
                        }
                        
			ringIndexBit = ringIndexBit << 1;
                    }

		    this.mappedQRingAtPos[this.pos] = 0;
		    this.mappedTRingAtPos[this.pos] = 0;
                }

            }

            // Example with baseNumber [3, 2] and state [0, 1] at pos 1: position 1 is at its last
            // value, so it resets to 0 and pos drops to 0; position 0 is undone and stepped to 1,
            // giving state [1, 0] with pos 0.
            if (this.state[this.pos] < this.baseNumber[this.pos] - 1) {
		this.state[this.pos]++;
		this.carry = false;
		return;
	    } else if (this.pos == 0) {
		this.carry = true;
		return;
	    } else {
		this.state[this.pos--] = 0;
            }
        }

    }

    /**
     * Rebuilds one query ring's link mask from the target atoms mapped at positions other than pos
     * that recorded that ring; e.g. two such positions with target masks 0b001 and 0b100 give
     * 0b101.
     */
    private int ringTargetMask(int ringIndexBit) {
	int mask = 0;
	for (int p = 0; p < this.treeSize; p++) {
	    if (p != this.pos && this.mappedAtPos[p] && (this.mappedQRingAtPos[p] & ringIndexBit) != 0) {
		mask |= this.tAtomIsInRing[this.valueToTargetAtomIndex[p][this.state[p]]];
	    }
	}
	return mask;
    }

    /**
     * Builds route as a breadth-first order of the query atoms reachable from startingNode through
     * allowed atoms; treeSize ends as the route length, 0 when the start atom is excluded.
     */
    private void createSpannigTree(int startingNode) {

	treeSize = 0;

	for (int i = 0; i < this.visited.length; i++) {
	    this.visited[i] = false;
        }

	if (!this.isAllowedQueryAtom(startingNode)) {
            return;
        }

	// -1 is the parent of the start atom, so none of its neighbours is skipped as its parent.
	visitQueue.addLast(-1);
	visitQueue.addLast(startingNode);
	visit();

    }

    private void visit() {

	// Nodes may be queued more than once; only the first removal counts, the rest hit the visited
	// check.
	while (!visitQueue.isEmpty()) {
	    
            int parent = visitQueue.removeFirst();
	    int nodeIndex = visitQueue.removeFirst();

	    if (visited[nodeIndex]) {
                continue;
            }

	    visited[nodeIndex] = true;

	    // With ignoreHydrogens, a type 1 atom is marked visited but neither placed on the route
	    // nor expanded, so hydrogens never become positions.
	    if (ignoreHydrogens && this.queryMol.getAtomType(nodeIndex) == 1) {
                continue;
            }

	    this.route[treeSize++] = nodeIndex;

	    for (int ni = 0; ni < this.queryMol.getNeighborCount(nodeIndex); ni++) {
		int neigh = this.queryMol.getNeighbor(nodeIndex, ni);

		if (neigh == parent) {
                    continue;
                }

		if (!this.isAllowedQueryAtom(neigh)) {
                    continue;
                }

		// Pairs go in as parent then child, matching the two removeFirst calls above.
		visitQueue.addLast(nodeIndex);
		visitQueue.addLast(neigh);
	    }
            
        }

    }

    private boolean isAllowedQueryAtom(int atom) {
        return allowedQueryAtoms == null || allowedQueryAtoms[atom];
    }

    private boolean isAllowedTargetAtom(int atom) {
        return allowedTargetAtoms == null || allowedTargetAtoms[atom];
    }

    /**
     * For each route position, lists the allowed target atoms whose adequateAtoms entry is true,
     * then -1, so baseNumber counts candidates plus one. It then fills parentQueryNode and clears
     * the odometer and mapping marks for a new start.
     */
    private void setupConstrainedBacktrack() {

	final int ts = this.targetMol.getAtomCount();

	for (int i = 0; i < this.treeSize; i++) {

	    this.queryAtomIndexToPos[this.route[i]] = i;
	    this.baseNumber[i] = 0;

	    for (int j = 0; j < ts; j++) {
		if (isAllowedTargetAtom(j)) {
		    // Row route[i], column j of the flat table built by initAdequateAtoms.
		    if (this.adequateAtoms[this.route[i] * ts + j]) {
			this.valueToTargetAtomIndex[i][this.baseNumber[i]++] = j;
                    }
                }
            }

	    this.valueToTargetAtomIndex[i][this.baseNumber[i]++] = -1; 	// empty solution...it has to be the last value
        }

	/* find the closest peodecessor for each atom and possible starting point for single contraint */
	for (int i = 0; i < this.treeSize; i++) {
            this.parentQueryNode[i] = -1;
        }
        
	// Position 0 keeps -1 and is always handled as a first constraint in good.
	for (int i = 1; i < this.treeSize; i++) {
	    if (this.queryMol.getBondOrder(this.route[i], this.route[i - 1]) == 0) {
		int j;

		// Scans backwards for the nearest earlier route atom bonded to route[i].
		for (j = i - 2; j >= 0 && this.queryMol.getBondOrder(this.route[i], this.route[j]) == 0; j--) {
                }

		if (j < 0) {
                    this.parentQueryNode[i] = -2;
                } else {
                    this.parentQueryNode[i] = j;
                }

	    }
        }

	/* Initialize the backtrack control parameters */
	this.solutionFound = false;
        
	for (int i = 0; i < this.state.length; i++) {
	    this.state[i] = 0;
	    this.mappedAtPos[i] = false;
	}

	for (int i = 0; i < this.targetAtomMapped.length; i++) {
            this.targetAtomMapped[i] = false;
        }

	this.currentMapSize = 0;

    }

    /**
     * Compatibility test for one query/target atom pair, evaluated once per pair in
     * initAdequateAtoms.
     */
    private boolean adequateAtoms(int queryAtomIndex, int targetAtomIndex) {

	int queryAtomType = this.queryMol.getAtomType(queryAtomIndex);
	int targetAtomType = this.targetMol.getAtomType(targetAtomIndex);
	
        final int ANY_ATOM = MolAtom.ANY;
        final int ANY_ATOM_BUT_C_OR_H = MolAtom.HETERO;
        final int LIST_ATOM = MolAtom.LIST;
        final int NOT_LIST_ATOM = MolAtom.NOTLIST;

	// atom types do not match
	if (!this.ignoreAtomType && queryAtomType != ANY_ATOM
		&& (queryAtomType != ANY_ATOM_BUT_C_OR_H || targetAtomType == 1 || targetAtomType == 6)
		&& (queryAtomType != LIST_ATOM || !this.queryMol.inAtomList(queryAtomIndex, targetAtomType))
		&& (queryAtomType != NOT_LIST_ATOM || this.queryMol.inAtomList(queryAtomIndex, targetAtomType))
		&& (this.extendedAtomTypes || targetAtomType != queryAtomType)
		&& (!this.extendedAtomTypes || !this.queryMol.matchingExtendedAtomType(queryAtomIndex, this.targetMol.getExtendedAtomType(targetAtomIndex)))) {
	    // Reached only when no rule accepts the pair: ignored types, any-atom, hetero with a
	    // target other than types 1 and 6, list or not-list membership, equal plain types without
	    // extended types, or a matching extended type with them.
	    return false;
	}

	if (!this.ignoreHybridization) {
	    int qhybi = this.queryMol.getHybridizationState(queryAtomIndex);
	    int thybi = this.targetMol.getHybridizationState(targetAtomIndex);

	    if (qhybi != thybi) {
                return false;
            }

	}
	    
        if (this.dontBreakRingBond) {
	    //does the query atom and the target atom has to be in ring?
	    if (this.qAtomIsInRing[queryAtomIndex] != 0 || this.tAtomIsInRing[targetAtomIndex] != 0) {
		if ((this.qAtomIsInRingOfSize[queryAtomIndex] & this.tAtomIsInRingOfSize[targetAtomIndex]) == 0) {
                    return false;
                }

            }
	}
	
        return true;

    }

    /**
     * Records the assignment at positions 0..pos as a map when it has more mapped atoms than the
     * best so far; smaller or equal ones are dropped without being stored.
     */
    private void addCommonSubstructure() {

        if (this.currentMapSize <= this.currentMaxCommonSize) {
            return;
        }

	this.currentMaxCommonSize = this.currentMapSize;
	int map[] = new int[this.queryMol.getAtomCount()];

	for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }

	// Positions above pos hold no accepted values yet, so their query atoms stay -1, as do
	// positions holding the -1 value.
	for (int i = 0; i <= this.pos; i++) {
            map[this.route[i]] = this.valueToTargetAtomIndex[i][this.state[i]];
        }

	/* for further searches and to guarantee not to add the same solution from the same starting point twice
	   the mapped atom closest to the starting point - in each starting point - should be deleted */
	if (fastMode) {
            updateBFSStartingPoints(map);
            this.queryMolChanged = true; // the next findFirst starts again from every start point
        }

	if (isNewSolution(map)) {
	    this.mcs = map;
	    
            this.allHits.addElement(map);
	    
            // maxCommonSize is the most atoms a map can have, so reaching it stops the search
            // loops.
            this.solutionFound = this.currentMaxCommonSize == maxCommonSize;
	}

    }

    private void updateReverseMap() {

	Arrays.fill(this.reverseMap, -1);

        for (int i = 0; i <= this.pos; i++) {
            this.reverseMap[this.valueToTargetAtomIndex[i][this.state[i]]] = this.route[i];
        }

    }

    /**
     * Linear comparison with every stored hit; all maps share the query atom count as length.
     */
    private boolean isNewSolution(int[] map) {

	for (int i = 0; i < this.allHits.size(); i++) {
	    int[] m = (int[]) this.allHits.elementAt(i);
	    boolean same = true;
	    for (int j = 0; same && j < m.length; j++) {
                same = m[j] == map[j];
            }
            
	    if (same) {
                return false;
            }
            
	}
	
        return true;

    }

    /**
     * Builds a Molecule holding one new atom per mapped query atom, with the query types, and one
     * bond per query bond between mapped atoms; it is left in substruct and written as SMILES.
     */
    private String extractSubstructure(int[] map, boolean unique) {

	int i, j;

        unique = false;

        final int bondCount = this.queryMol.getBondCount();
	this.substruct = new Molecule(null, this.currentMapSize, bondCount);

	for (i = 0; i < this.queryMol.getAtomCount(); i++) {
	    this.molAtom[i] = null;
	    
            if (map[i] != -1) {
		this.substruct.add(this.molAtom[i] = new MolAtom(this.queryMol.getAtomType(i)));
            }
	}

	for (i = 0; i < this.queryMol.getAtomCount(); i++) {
	    if (map[i] != -1) {
		for (j = 0; j < i; j++) {
		    if (map[j] != -1 && this.queryMol.getBondOrder(i, j) != 0) {
			this.substruct.add(new MolBond(this.molAtom[i], this.molAtom[j], this.queryMol.getBondOrder(i, j)));
                    }
                }
            }
        }

	return this.substruct.toFormat("smiles" + (unique ? ":u" : ""));

    }

    /**
     * For each mapped query atom whose query neighbours are all mapped (an atom with no neighbours
     * counts), clears the first start list entry equal to its map value or belonging to an
     * excluded query atom, so that starting node is skipped from then on.
     */
    private void updateBFSStartingPoints(int[] map) {

	for (int i = 0; i < map.length; i++) {
	    if (map[i] != -1) {
		boolean found = true;
		for (int j = 0; found && j < this.queryMol.getNeighborCount(i); j++) {
		    found = (map[this.queryMol.getNeighbor(i, j)] != -1);
                }
                
		
		if (found) { // need to eliminate this starting point
		    for (int k = 0; k < this.queryMol.getAtomCount(); k++) {
			if (this.startBFSFromAtom[k] == map[i] || !isAllowedQueryAtom(k)) {
			    this.startBFSFromAtom[k] = -1;
			    break; // only one entry is stored as starting point for each atom
			    }
		    }
		}
            }
        }

    }

    /**
     * Order matters. alloc sizes the arrays. The BFS starts are rebuilt only when the query
     * changed or a fast search removed some of them, and ring data comes next because
     * initAdequateAtoms reads the ring-size masks.
     */
    private void init() {

	this.alloc();
	this.mcs = null;
	this.allHits.removeAllElements();
	// No map can hold more atoms than the smaller molecule has.
	this.maxCommonSize = Math.min(this.queryMol.getAtomCount(), this.targetMol.getAtomCount());
	this.currentMaxCommonSize = 0;

        if (this.queryMolChanged) {
            this.initBFSStartingPoints();
        }

        // The per-position ring records and query-to-target ring links are zeroed so no link from
        // the previous search survives.
        if (this.dontBreakRingBond) {
            clear(this.mappedQRingAtPos);
            clear(this.mappedTRingAtPos);
            clear(this.qRingToTRingMapped);
            findRingAtoms();
        }

	this.initAdequateAtoms();
	this.queryMolChanged = false;

    }

    /**
     * Finds the rings of each molecule through the SSSR class and turns them into per-atom masks:
     * bit i of qAtomIsInRing or tAtomIsInRing for ring i, bit (1 << size) of the size masks.
     * Example: an atom in ring 0 of six atoms and ring 1 of five gets 0b11 and 64 | 32 = 96.
     */
    private void findRingAtoms() {

        final SSSR rs = new SSSR();

        clear(this.qAtomIsInRing);
        clear(this.tAtomIsInRing);
        clear(this.qAtomIsInRingOfSize);
        clear(this.tAtomIsInRingOfSize);

        /* set query ring index mapping*/
        rs.setGraph(this.queryMol.toMolecule());

        // The callback result is read as one array of atom indexes per ring.
        final int qr[][] = (int[][]) rs.callback("findSSSR", null);

        // qRingCount comes from getRingsize, while the loop below walks the returned array.
        this.qRingCount = rs.getRingsize();
        int ringIndexBit = 1;

        for (int i = 0; i < qr.length; i++) {

            this.qRingsSize[i] = qr[i].length;
            this.qRingsMappedAtomCount[i] = 0;

            for (int j = 0; j < qr[i].length; j++) {
                this.qAtomIsInRing[qr[i][j]] |= ringIndexBit;
                this.qAtomIsInRingOfSize[qr[i][j]] |= 1 << this.qRingsSize[i];
            }

            ringIndexBit = ringIndexBit << 1;
        }

        /* set target ring index mapping*/
        rs.setGraph(this.targetMol.toMolecule());

        final int tr[][] = (int[][]) rs.callback("findSSSR", null);

        this.tRingCount = rs.getRingsize();
        ringIndexBit = 1;

        for (int i = 0; i < tr.length; i++) {
            this.tRingsSize[i] = tr[i].length;
            this.tRingsMappedAtomCount[i] = 0;

            for (int j = 0; j < tr[i].length; j++) {
                this.tAtomIsInRing[tr[i][j]] |= ringIndexBit;
                this.tAtomIsInRingOfSize[tr[i][j]] |= 1 << this.tRingsSize[i];
            }

            ringIndexBit = ringIndexBit << 1;
        }

    }

    /**
     * Ranks the allowed query atoms by ascending atomScore into startBFSFromAtom by repeated
     * minimum search; excluded atoms score Integer.MAX_VALUE and stop the ranking once only they
     * remain.
     */
    private void initBFSStartingPoints() {

	int i;
	final int qgSize = this.queryMol.getAtomCount();
	float scores[] = new float[qgSize];

	for (i = 0; i < qgSize; i++) {
	    scores[i] = isAllowedQueryAtom(i) ? atomScore(i, this.queryMol.getAtomType(i)) : Integer.MAX_VALUE;
        }

	int mini;
        
	for (i = 0; i < qgSize; i++) {

            // findmin keeps the first index on ties, so equal scores keep query atom order.
            // Example: scores [0.6, 0.1, 0.6] give starts 1, 0, 2.
            mini = this.findmin(scores);

	    if (scores[mini] == Integer.MAX_VALUE) {
                break;
            }
            
	    this.startBFSFromAtom[i] = mini;
	    // A chosen atom gets the sentinel score so it is not picked again.
	    scores[mini] = Integer.MAX_VALUE;
        }

    }
    
    private int findmin(float values[]) {
	
        int mini = 0;
	float min = values[mini];

        for (int i = 1; i < values.length; i++) {
            if (values[i] < min) {
                mini = i;
                min = values[i];
            }
        }

	return mini;

    }

    /**
     * Lower scores are tried first. frequencyScore is the share of query atoms with this type (1
     * for list atoms and types outside the table); it is averaged with degree / 4 unless the type
     * occurs once or the atom has one neighbour. Example with 10 query atoms, 6 of them carbon: a
     * carbon with three neighbours scores 0.5 * 0.6 + 0.5 * 0.75 = 0.675, a terminal carbon 0.6,
     * the single oxygen 0.1.
     */
    private float atomScore(int atomIndex, int atno) {

	float frequencyScore = (atno == MolAtom.LIST || atno >= this.elemAnal.length) ? 1 : ((float) this.elemAnal[atno]) / this.queryMol.getAtomCount();

	if ((atno >= this.elemAnal.length || this.elemAnal[atno] != 1) && this.queryMol.getNeighborCount(atomIndex) != 1) {

	    float locationScore = ((float) this.queryMol.getNeighborCount(atomIndex)) / 4;

	    return 0.5f * frequencyScore + 0.5f * locationScore;
	} else {
	    return frequencyScore;
        }
	

    }

    /**
     * Fills the flat table with adequateAtoms for every query/target pair; extended types are
     * generated first, with a flag that is true when hydrogens are not ignored, because
     * adequateAtoms reads them.
     */
    private void initAdequateAtoms() {
	
        if (this.extendedAtomTypes) {
            this.queryMol.generateExtendedAtomType(!this.ignoreHydrogens);
            this.targetMol.generateExtendedAtomType(!this.ignoreHydrogens);
        }
        
	for (int i = 0; i < this.queryMol.getAtomCount(); i++) {
	    for (int j = 0; j < this.targetMol.getAtomCount(); j++) {
		this.adequateAtoms[i * this.targetMol.getAtomCount() + j] = this.adequateAtoms(i, j);
            }
        }
	
    }

    /**
     * Histogram of query atom types for atomScore; types at or above the table length are skipped.
     */
    private void doElemAnal() {

	for (int i = 0; i < this.elemAnal.length; i++) {
            this.elemAnal[i] = 0;
        }

	for (int i = 0; i < this.queryMol.getAtomCount(); i++) {
	    final int at = this.queryMol.getAtomType(i);

	    if (at < this.elemAnal.length) {
		this.elemAnal[at]++;
            }
	}
	
    }

    private void fill(boolean array[], boolean value) {
	for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    private void fill(int array[], int value) {
	for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    private void clear(int array[]) {
	for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    /**
     * Sizes the search arrays for the current molecules, reusing them when big enough. A larger
     * query reallocates the query-sized arrays and most target-sized ones; otherwise only
     * target-sized arrays grow as needed, and the target ring arrays are replaced with zeroed ones
     * in both cases.
     */
    private void alloc() {

        final int qgSize = this.queryMol.getAtomCount();
        final int tgSize = this.targetMol.getAtomCount();

        if (this.route == null || qgSize > this.route.length) {

            this.startBFSFromAtom = new int[qgSize];

            this.route = new int[qgSize];
            this.visited = new boolean[qgSize];
            this.baseNumber = new int[qgSize];
            this.state = new int[qgSize];
            this.parentQueryNode = new int[qgSize];

            this.mappedAtPos = new boolean[qgSize];

            // One column per target atom plus one for the closing -1 value.
            this.valueToTargetAtomIndex = new int[qgSize][tgSize + 1];

            this.targetAtomMapped = new boolean[tgSize];
            this.queryAtomIndexToPos = new int[qgSize];

            // Eight ints per query atom, that is four (parent, node) pairs.
            this.visitQueue.setMaxSize(8 * qgSize);

            this.molAtom = new MolAtom[qgSize];

            if (this.adequateAtoms == null || qgSize * tgSize > this.adequateAtoms.length) {
                this.adequateAtoms = new boolean[qgSize * tgSize];
            }

            this.qRingsSize = new int[qgSize];
            this.qRingsMappedAtomCount = new int[qgSize];
            this.qAtomIsInRing = new int[qgSize];
            this.qAtomIsInRingOfSize = new int[qgSize];

            this.tRingsSize = new int[tgSize];
            this.tRingsMappedAtomCount = new int[tgSize];
            this.tAtomIsInRing = new int[tgSize];
            this.qRingToTRingMapped = new int[qgSize];
            this.tAtomIsInRingOfSize = new int[tgSize];
            this.mappedQRingAtPos = new int[qgSize];
            this.mappedTRingAtPos = new int[qgSize];

        } else {

            int minLength = 0;

            // minLength is the smallest target capacity among the rows and targetAtomMapped; a
            // larger target triggers reallocation.
            if (this.valueToTargetAtomIndex != null) {
                minLength = this.valueToTargetAtomIndex[0].length;

                for (int i = 1; i < this.valueToTargetAtomIndex.length; i++) {
                    if (this.valueToTargetAtomIndex[i].length < minLength) {
                        minLength = this.valueToTargetAtomIndex[i].length;
                    }
                }

                if (this.targetAtomMapped.length < minLength) {
                    minLength = this.targetAtomMapped.length;
                }

            }

            if (this.valueToTargetAtomIndex == null || tgSize > minLength) {
                // Rows keep the existing query capacity, route.length, rather than qgSize.
                this.valueToTargetAtomIndex = new int[this.route.length][tgSize + 1];
                this.targetAtomMapped = new boolean[tgSize];
            }

            if (qgSize * tgSize > this.adequateAtoms.length) {
                this.adequateAtoms = new boolean[qgSize * tgSize];
            }

            this.tRingsSize = new int[tgSize];
            this.tRingsMappedAtomCount = new int[tgSize];
            this.tAtomIsInRing = new int[tgSize];
            this.tAtomIsInRingOfSize = new int[tgSize];
            this.reverseMap = new int[tgSize];
        }

    }

    /**
     * Prints the spanning tree, odometer, current best map and ring masks to standard output.
     */
    public void dump() {

        System.out.println("=== dump ===");
        System.out.println("treeSize = " + this.treeSize);
        
	for (int i = 0; i < this.treeSize; i++) {
            System.out.println("route[ " + i + " ] = " + this.route[i]);
        }
        
	for (int i = 0; i < this.treeSize; i++) {
            System.out.println("baseNumber[ " + i + " ] = " + this.baseNumber[i]);
        }
        
	for (int i = 0; i < this.treeSize; i++) {
            System.out.println("state[ " + i + " ] = " + this.state[i]);
        }

	for (int i = 0; i < this.treeSize; i++) {
            System.out.print("valueToTargetAtomIndex[ " + i + " ] = ");

	    // Stops each row at the first -1, the closing value, so only candidates print.
	    for (int j = 0; j < this.valueToTargetAtomIndex[i].length && this.valueToTargetAtomIndex[i][j] != -1; j++) {
                System.out.print(this.valueToTargetAtomIndex[i][j] + " ");
            }
	    
            System.out.println();
	}

	for (int i = 0; i < this.treeSize; i++) {
            System.out.println("parentQueryNode[ " + i + " ]= " + this.parentQueryNode[i]);
        }

	for (int i = 0; i < this.treeSize; i++) {
            System.out.println("queryAtomIndexToPos[ " + i + " ]= " + this.queryAtomIndexToPos[i]);
        }

	if (this.mcs != null) {	    
            for (int i = 0; i < this.mcs.length; i++) {
                System.out.println("mcs[" + i + "]=" + this.mcs[i]);
            }
        }

	System.out.println("qRingCount=" + this.qRingCount);

	for (int i = 0; i < this.qRingCount; i++) {
            System.out.println("qRingsSize[" + i + "]=" + this.qRingsSize[i]);
        }

	for (int i = 0; i < this.qAtomIsInRing.length; i++) {
            System.out.println("qAtomIsInRing[" + i + "]=" + this.qAtomIsInRing[i] + " size:" + this.qAtomIsInRingOfSize[i]);
        }

	System.out.println("tRingCount=" + this.tRingCount);

	for (int i = 0; i < this.tRingCount; i++) {
            System.out.println("tRingsSize[" + i + "]=" + this.tRingsSize[i]);
        }

	for (int i = 0; i < this.tAtomIsInRing.length; i++) {
            System.out.println("tAtomIsInRing[" + i + "]=" + this.tAtomIsInRing[i] + " size:" + this.tAtomIsInRingOfSize[i]);
        }

	for (int i = 0; i < this.qRingToTRingMapped.length; i++) {
            System.out.println("qRingToTRingMapped[" + i + "]=" + this.qRingToTRingMapped[i]);
        }
        
	System.out.println("=== ---- ===");
	
    }

    /**
     * Command line use: args[0] and args[1] are the query and target files, and args[2], when
     * present, is passed to setMinimumCommonSize; both molecules are aromatized and given
     * hybridization states, and every map found is printed with the elapsed time.
     */
    public static void main(String args[]) {
	
        MCS mcs = new MCS();

	try {
	    MolImporter mi = new MolImporter();
	    mi.setFileName(args[0]);
	    Molecule from = mi.read();
	    from.aromatize();
	    from.calcHybridization();

	    mi = new MolImporter();
	    mi.setFileName(args[1]);
	    Molecule to = mi.read();

	    to.aromatize();
	    to.calcHybridization();

	    if (args.length > 2) {
		mcs.setMinimumCommonSize(Integer.parseInt(args[2]));
            }

	    long t0 = System.currentTimeMillis();

	    mcs.setMolecules(from, to);
	    mcs.setIgnoreHybridization(true);
	    mcs.setMinimumCommonSize(3);
	    mcs.setIgnoreAtomType(false);
	    mcs.setIgnoreBondType(true);
            mcs.setIgnoreCharge(true);
	    mcs.setDontBreakRingBonds(false);
	    mcs.setIgnoreHydrogens(true);

	    if (mcs.findFirst()) {
		System.out.println(System.currentTimeMillis() - t0 + " ms");
		printResults(mcs);

		while (mcs.findNext()) {
		    System.out.println(System.currentTimeMillis() - t0 + " ms");
		    printResults(mcs);
		}
	    }
            
	} catch (Exception e) {
	    e.printStackTrace();
	    // The search state is printed after the stack trace.
	    mcs.dump();
	}
        
    }

    private static void printResults(MCS mcs) {
	int[] m = mcs.getResult();

	if (m == null) {
	    System.out.println("no hit found\n");
	} else {
	    System.out.println("hit found");
	    for (int j = 0; j < m.length; j++) {
		if (m[j] != -1) {
		    // Atom numbers are printed 1-based on both sides.
		    System.out.println((j + 1) + " -> " + (m[j] + 1));
                }
            }
	    System.out.println();
	}
	
    }

}
