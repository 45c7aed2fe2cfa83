/*
 * Searches a query molecule against a target molecule by backtracking. It looks either for a full
 * embedding of the query (SSS mode) or for the largest common part (MCS and MCES modes, with MCES
 * set by default). For each starting query atom, taken in the order kept in startBFSFromAtom, a
 * breadth-first walk fixes the order of query atoms in route, and each position gets a list of
 * admissible target atoms that ends in a -1 null choice. The state array then works as a
 * mixed-radix counter: find() extends the mapping position by position through good() and match(),
 * and next() advances the counter or backs out of it. Mappings of at least minCommonSize atoms are
 * recorded through addCommonSubstructure into mcs and allHits; callers set molecules and options
 * first, then call search(), or findFirst() followed by findNext(), and read the getResult
 * methods.
 */
package beldetia.marvin.util;

import beldetia.calculations.ElementalAnalyser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Vector;

public class SSS {
    /**
     * Default for minCommonSize: a mapping with fewer mapped atoms than this is never recorded.
     * SSS mode replaces it with the query atom count in init().
     */
    public static final int DEFAULT_MIN_COMMON_SIZE = 3;
    
    /**
     * Fixed-capacity circular FIFO of ints used by the breadth-first walk. The explicit empty flag
     * is needed because head and tail stand in the same relation when the queue is empty and when
     * it is full.
     */
    private class Queue {

        /**
         * Ring buffer storage; its length is the capacity, and it only grows through setMaxSize.
         */
        private int[] values = null;

        /**
         * Slot holding the next value that removeFirst returns.
         */
        private int head = -1;

        /**
         * Slot of the most recently added value; it is -1 after clear, so the first addLast writes
         * slot 0.
         */
        private int tail = -1;

        private boolean empty = true;

        public Queue() {
        }

        /**
         * Reallocates only when the requested size exceeds the current buffer, so a queue sized
         * for a larger molecule is reused, and it always empties the queue. It must run before the
         * first addLast, since values stays null until then.
         */
        public void setMaxSize(int maxSize) {
            if (values == null || maxSize > values.length) {
                values = new int[maxSize];
            }
            clear();
        }

        public void clear() {
            head = 0;
            tail = -1;
            empty = true;
        }

        public boolean isEmpty() {
            return empty;
        }

        /**
         * Throws rather than overwriting unread values once every slot is taken. Example with
         * capacity 4 after four adds: tail is 3 and (3 + 1) % 4 equals head 0, so a fifth add
         * fails.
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
         * Sets empty when the value taken was the last one, that is when head has caught up with
         * tail, before head moves on.
         */
        private int removeFirst() throws RuntimeException {
            if (empty) {
                throw new RuntimeException("Queue underflow.");
            }
            int r = values[head];
            empty = head == tail ? true : false;
            head = (head + 1) % values.length;
            return r;
        }

        /**
         * The empty test matters because right after clear, (tail + 1) % length is also 0, which
         * equals head.
         */
        private boolean overflow() {
            return !empty && ((tail + 1) % values.length == head);
        }
    }

    private Molecule targetMol = null;

    private Molecule queryMol = null;

    /**
     * Set whenever a new query is supplied and cleared by init(). Repeated searches with the same
     * query therefore keep startBFSFromAtom as it stands, including any entries that fast mode
     * removed.
     */
    private boolean queryMolChanged = true;

    private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;

    /**
     * In MCS and MCES modes, init() sets this to the smaller atom count of the two molecules;
     * reaching it ends the search, because no larger mapping can exist.
     */
    private int maxCommonSize = 0;

    private boolean ignoreAtomType = false;

    private boolean ignoreBondType = false;

    private boolean ignoreCharge = false;

    private boolean ignoreHybridization = false;

    private boolean ignoreIsotopes = true;

    private boolean ignoreQueryProperties = true;

    /**
     * Null means every query atom is allowed. Otherwise it is indexed by query atom, and false
     * entries are left out of the breadth-first walk and the start order.
     */
    private boolean[] allowedQueryAtoms = null;

    /**
     * Null means every target atom is allowed. Otherwise false entries are never put in any
     * position's candidate list.
     */
    private boolean[] allowedTargetAtoms = null;

    private boolean mcsMode = false;

    /**
     * The setters keep the three mode flags exclusive by clearing all of them before setting one.
     */
    private boolean mcesMode = true;

    private boolean sssMode = false;

    /**
     * When set, each recorded mapping can remove entries from startBFSFromAtom, so fewer starting
     * atoms are tried.
     */
    private boolean fastMode = false;

    /**
     * Nothing in this class sets it, so good() rejects any non-null choice whose predecessor
     * position holds the null choice.
     */
    private boolean allowedDisjoint = false;

    /**
     * Query bond table from getBtab(): entry [a][b] is the query bond index between atoms a and b,
     * or -1 when they are not bonded.
     */
    private int[][] connectionMatrix = null;

    /**
     * Scratch slots for extractSubstructure, indexed by query atom, holding the new atom made for
     * each mapped query atom.
     */
    private MolAtom[] molAtom = null;

    /**
     * Latest recorded mapping, indexed by query atom, holding the mapped target atom index or -1;
     * it is null until a mapping has been recorded.
     */
    private int[] mcs = null;

    /**
     * Query atom indices in the order they are tried as breadth-first roots, lowest atomScore
     * first; -1 marks an entry not to start from.
     */
    private int[] startBFSFromAtom = null;

    /* auxiliary member */
    private Molecule substruct = null;

    /**
     * Every mapping recorded since the last init(); it is used to skip duplicates.
     */
    private Vector allHits = new Vector();

    /**
     * Number of positions in route, that is, the query atoms reachable from the current start
     * through allowed atoms.
     */
    private int treeSize = 0;

    /**
     * route[p] is the query atom handled at search position p, in breadth-first order.
     */
    private int[] route = null;

    private boolean[] visited = null;

    private Queue visitQueue = new Queue();

    /**
     * Flattened prefilter table: entry [q * targetAtomCount + t] tells whether query atom q may
     * map to target atom t, as decided by adequateAtoms().
     */
    private boolean[] adequateAtoms = null;

    /**
     * baseNumber[p] is the number of choices at position p, the last being the null choice; it is
     * the radix of that digit of state.
     */
    private int[] baseNumber = null;

    /**
     * The current choice at position p is valueToTargetAtomIndex[p][state[p]].
     */
    private int[] state = null;

    /**
     * Set by next() when position 0 has run out of choices, which ends the search from the current
     * start atom.
     */
    private boolean carry = false;

    /**
     * Position currently being extended or advanced.
     */
    private int pos = 0;

    /*
     * valueToTargetAtomIndex[ pos ][] array stores the atom indices of the
     * target graph, to whom the atom with route[ pos ] number of the query
     * graph could be mapped, depending on the atom types and bond types, and
     * depending on the correspondence of atoms with former positions.
     */
    private int[][] valueToTargetAtomIndex = null;

    /**
     * Position of the earlier route atom that a position is matched against, or -1, meaning pos -
     * 1.
     */
    private int[] parentQueryNode = null;

    private int startingNode = -1;

    /**
     * Position where the mapping first met an unmapped predecessor, or -1. It can change only when
     * allowedDisjoint is set.
     */
    private int brokenAt = -1;

    /**
     * Position where mapping resumed after that break, or -1. next() resets both markers when it
     * backs out of the position that holds them.
     */
    private int continuedAt = -1;

    /**
     * Indexed by target atom; an entry is true while some position maps to that atom, which keeps
     * the mapping one-to-one.
     */
    private boolean[] targetAtomMapped = null;

    /**
     * True for positions whose current choice has been accepted and counted, so next() knows what
     * to undo.
     */
    private boolean[] mappedAtPos = null;

    /**
     * Inverse of route for the atoms in the current tree.
     */
    private int[] queryAtomIndexToPos = null;

    /**
     * Number of positions currently holding an accepted non-null choice.
     */
    private int currentMapSize = 0;

    /**
     * Size of the best mapping recorded in MCS or MCES mode; it stays 0 in SSS mode.
     */
    private int currentMaxCommonSize = 0;

    /**
     * Set when a recorded mapping ends the search: any new mapping in SSS mode, or one of
     * maxCommonSize atoms in MCS and MCES modes.
     */
    private boolean solutionFound = false;

    private ElementalAnalyser elemAnal = new ElementalAnalyser();

    /**
     * Per target atom, how many rings of targetMol.getSSSR() contain it; it is filled the first
     * time matchQueryProperties needs it.
     */
    private int[] ringCountOfAtoms = null;

    private boolean isRingCountOfAtomsSet = false;

    /**
     * Resets both atom restrictions, since they are sized and indexed for the earlier molecules,
     * and marks the query as changed so the start order is rebuilt.
     */
    public void setMolecules(Molecule query, Molecule target) {
        this.queryMol = query;
        this.queryMolChanged = true;
        this.targetMol = target;
        this.allowedQueryAtoms = null;
        this.allowedTargetAtoms = null;
    }

    public void setQuery(Molecule query) {
        this.queryMol = query;
        this.allowedQueryAtoms = null;
        this.queryMolChanged = true;
    }

    /**
     * Leaves the query start order alone, because only the query restriction and query atoms feed
     * it.
     */
    public void setTarget(Molecule target) {
        this.targetMol = target;
        this.allowedTargetAtoms = null;
    }

    /**
     * Has no lasting effect in SSS mode, where init() overwrites minCommonSize with the query atom
     * count.
     */
    public void setMinimumCommonSize(int minMCSsize) {
        this.minCommonSize = minMCSsize;
    }

    public void setIgnoreAtomType(boolean ignore) {
        this.ignoreAtomType = ignore;
    }

    public void setIgnoreHybridization(boolean ignore) {
        this.ignoreHybridization = ignore;
    }

    public void setIgnoreCharge(boolean ignore) {
        this.ignoreCharge = ignore;
    }

    public void setIgnoreIsotopes(boolean ignore) {
        this.ignoreIsotopes = ignore;
    }

    public void setIgnoreBondType(boolean ignore) {
        this.ignoreBondType = ignore;
    }

    public void setIgnoreQueryProperties(boolean ignore) {
        this.ignoreQueryProperties = ignore;
    }

    /**
     * Replaces any earlier target restriction so that only the listed target atoms stay allowed.
     * The target must already be set, since the array is sized from it.
     */
    public void restrictMatching(int[] targetAtoms) {
        allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
        for (int i = 0; i < targetAtoms.length; i++) {
            allowedTargetAtoms[targetAtoms[i]] = true;
        }
    }

    /**
     * Starts lazily from all-allowed arrays and then clears the listed atoms, so repeated calls
     * add up. Both molecules must be set first.
     */
    public void excludeAtoms(int[] excludedQueryAtoms, int[] excludedTargetAtoms) {
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        for (int i = 0; i < excludedQueryAtoms.length; i++) {
            allowedQueryAtoms[excludedQueryAtoms[i]] = false;
        }
        for (int i = 0; i < excludedTargetAtoms.length; i++) {
            allowedTargetAtoms[excludedTargetAtoms[i]] = false;
        }
    }

    public void excludeQueryAtom(int excludedQueryAtom) {
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        allowedQueryAtoms[excludedQueryAtom] = false;
    }

    public void excludeTargetAtom(int excludedTargetAtom) {
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        allowedTargetAtoms[excludedTargetAtom] = false;
    }

    public void setFastSearch(boolean fastSearch) {
        fastMode = fastSearch;
    }

    /**
     * Clears all mode flags first, so passing false leaves no mode set; addCommonSubstructure then
     * records nothing.
     */
    public void setMCSMode(boolean mcsMode) {
        this.clearModeFlags();
        this.mcsMode = mcsMode;
    }

    public void setMCESMode(boolean mcesMode) {
        this.clearModeFlags();
        this.mcesMode = mcesMode;
    }

    /**
     * Also fixes the matching options for SSS: atom and bond types are compared, while charge and
     * hybridization are ignored. Setters called afterwards can still change them.
     */
    public void setSSSMode(boolean sssMode) {
        this.clearModeFlags();
        this.sssMode = sssMode;
        this.ignoreBondType = false;
        this.ignoreAtomType = false;
        this.ignoreCharge = true;
        this.ignoreHybridization = true;
    }

    /**
     * Tries each start atom in turn. For one start, find() builds a mapping as far as it can and
     * next() moves the counter on, until position 0 runs out of choices. Returns true at once when
     * a recorded mapping sets solutionFound; otherwise it returns whether any mapping was
     * recorded, which in MCS and MCES modes is the best one found.
     */
    public boolean search() {
        // An embedding of every query atom needs at least as many target atoms.
        if (sssMode && queryMol.getAtomCount() > targetMol.getAtomCount()) {
            return false;
        }
        init();
        for (int sn = 0; sn < queryMol.getAtomCount(); sn++) {
            if (startBFSFromAtom[sn] == -1) {
                continue;
            }
            createSpannigTree(startBFSFromAtom[sn]);
            setupConstrainedBacktrack();
            carry = false;
            pos = 0;
            while (!carry) {
                if (find() && solutionFound) {
                    return true;
                }
                next();
            }
        }
        return mcs != null;
    }

    /**
     * Runs the same search as search(), but keeps the start index in startingNode and leaves the
     * counter on the hit, so findNext() can resume from there.
     */
    public boolean findFirst() {
        if (sssMode && queryMol.getAtomCount() > targetMol.getAtomCount()) {
            return false;
        }
        init();
        startingNode = 0;
        while (startingNode < queryMol.getAtomCount()) {
            if (startBFSFromAtom[startingNode] != -1) {
                createSpannigTree(startBFSFromAtom[startingNode]);
                setupConstrainedBacktrack();
                carry = false;
                pos = 0;
                while (!carry) {
                    if (find() && solutionFound) {
                        return true;
                    }
                    next();
                }
            }
            startingNode++;   
        }
        return (mcs != null);
    }

    /**
     * Resumes where the previous call stopped, and clears mcs so the result holds only what this
     * call finds. allHits is kept, so earlier hits are not reported again. Once every start is
     * used up, it returns whether this call recorded a mapping.
     */
    public boolean findNext() {

        if (startingNode == queryMol.getAtomCount()) {
            return false;
        }
        solutionFound = false;
        mcs = null;

        // find() left state on the previous hit, so the counter is advanced past it first.
        if (!carry) {
            next();
        }
        while (true) {
            if (!carry) {
                if (find() && solutionFound) {
                    return true;
                }
                next();
            } else {
                // The current start is exhausted, so the tree and candidate lists are rebuilt for
                // the next start atom that is not marked -1.
                carry = false;
                pos = 0;
                startingNode++;
                if (startingNode == queryMol.getAtomCount()) {
                    return (mcs != null);
                }
                if (startBFSFromAtom[startingNode] == -1) {
                    continue;
                }
                createSpannigTree(startBFSFromAtom[startingNode]);
                setupConstrainedBacktrack();
            }
        }

    }

    /**
     * Indexed by query atom: the target atom it maps to, or -1.
     */
    public int[] getResult() {
        return mcs;
    }

    /**
     * Returns currentMaxCommonSize, which only MCS and MCES modes update; in SSS mode this stays
     * 0.
     */
    public int getResultSize() {
        return currentMaxCommonSize;
    }

    public String getResultAsSmiles(boolean unique) {
        if (mcs == null) {
            return null;
        }
        return extractSubstructure(mcs, unique);
    }

    /**
     * extractSubstructure stores the new molecule in substruct as a side effect; the string it
     * returns is discarded here.
     */
    public Molecule getResultAsMolecule() {
        if (mcs == null) {
            return null;
        }
        extractSubstructure(mcs, false);
        return substruct;
    }

    /**
     * Lists the mapped query atoms in query index order, so entry k pairs with entry k of
     * getResultTargetAtoms().
     */
    public MolAtom[] getResultQueryAtoms() {
        if (mcs == null) {
            return null;
        }
        MolAtom[] resultAtoms = new MolAtom[mappedCount()];
        int n = 0;
        for (int i = 0; i < mcs.length; i++) {
            if (mcs[i] != -1) {
                resultAtoms[n++] = queryMol.getAtom(i);
            }
        }
        return resultAtoms;
    }

    public MolAtom[] getResultTargetAtoms() {
        if (mcs == null) {
            return null;
        }
        MolAtom[] resultAtoms = new MolAtom[mappedCount()];
        int n = 0;
        for (int i = 0; i < mcs.length; i++) {
            if (mcs[i] != -1) {
                resultAtoms[n++] = targetMol.getAtom(mcs[i]);
            }
        }
        return resultAtoms;
    }

    /**
     * First counts qualifying bonds over the lower triangle of the bond table to size the array,
     * then walks the bonds of each atom. Each bond is met from both of its atoms, so inBondList
     * drops the second sighting.
     */
    public MolBond[] getResultQueryBonds() {
        if (mcs == null) {
            return null;
        }
        int[][] btab = connectionMatrix;
        int bondCount = 0;
        for (int i = 0; i < btab.length; i++) {
            for (int j = 0; j < i; j++) {
                if (btab[i][j] != -1) {
                    bondCount += (queryBondInMCS(i, j)) ? 1 : 0;
                }
            }
        }
        MolBond[] resultBonds = new MolBond[bondCount];
        int bc = 0;
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            MolAtom atomi = queryMol.getAtom(i);
            for (int j = 0; j < atomi.getBondCount(); j++) {
                MolBond bondj = atomi.getBond(j);
                int a1 = queryMol.indexOf(bondj.getAtom1());
                int a2 = queryMol.indexOf(bondj.getAtom2());
                // The other end of the bond is whichever atom is not atom i.
                if (queryBondInMCS(i, (a1 != i) ? a1 : a2)) {
                    if (!inBondList(bondj, resultBonds, bc)) {
                        resultBonds[bc++] = bondj;
                    }
                }
            }
        }
        return resultBonds;
    }

    /**
     * Uses the same two passes as getResultQueryBonds, over the target bond table; targetBondInMCS
     * maps target atoms back to query atoms by a linear search of mcs.
     */
    public MolBond[] getResultTargetBonds() {
        if (mcs == null) {
            return null;
        }
        int[][] btab = targetMol.getBtab();
        int bondCount = 0;
        for (int i = 0; i < btab.length; i++) {
            for (int j = 0; j < i; j++) {
                if (btab[i][j] != -1) {
                    bondCount += (targetBondInMCS(i, j)) ? 1 : 0;
                }
            }
        }
        MolBond[] resultBonds = new MolBond[bondCount];
        int bc = 0;
        for (int i = 0; i < targetMol.getAtomCount(); i++) {
            MolAtom atomi = targetMol.getAtom(i);
            for (int j = 0; j < atomi.getBondCount(); j++) {
                MolBond bondj = atomi.getBond(j);
                int a1 = targetMol.indexOf(bondj.getAtom1());
                int a2 = targetMol.indexOf(bondj.getAtom2());
                if (targetBondInMCS(i, (a1 != i) ? a1 : a2)) {
                    if (!inBondList(bondj, resultBonds, bc)) {
                        resultBonds[bc++] = bondj;
                    }
                }
            }
        }
        return resultBonds;
    }

    private int mappedCount() {
        int n = 0;
        for (int i = 0; i < mcs.length; i++) {
            if (mcs[i] != -1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Tells whether a bond with the same two atom objects, in either order, is among the first s
     * entries of l.
     */
    private boolean inBondList(MolBond b, MolBond[] l, int s) {
        for (int i = 0; i < s; i++) {
            if ((b.getAtom1() == l[i].getAtom1()) && (b.getAtom2() == l[i].getAtom2())) {
                return true;
            }
            if ((b.getAtom1() == l[i].getAtom2()) && (b.getAtom2() == l[i].getAtom1())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A query bond counts only if both its ends are mapped, their target images are bonded, and,
     * unless bond types are ignored, the two bonds match.
     */
    private boolean queryBondInMCS(int a1, int a2) {
        boolean bondInMCS = (mcs[a1] != -1) && (mcs[a2] != -1);
        if (!bondInMCS) {
            return false;
        }
        int ta1 = mcs[a1];
        int ta2 = mcs[a2];
        int tbi = targetMol.getBtab()[ta1][ta2];
        if (tbi == -1) {
            return false;
        }
        int qbi = connectionMatrix[a1][a2];
        return (ignoreBondType) ? true : matchBonds(qbi, tbi);
    }

    /**
     * Finds the query atoms mapped to ta1 and ta2. The bond is left out if either target atom is
     * unmapped or if those query atoms are not bonded.
     */
    private boolean targetBondInMCS(int ta1, int ta2) {
        int a1, a2;
        for (a1 = 0; a1 < mcs.length; a1++) {
            if (mcs[a1] == ta1) {
                break;
            }
        }
        if (a1 == mcs.length) {
            return false;
        }
        for (a2 = 0; a2 < mcs.length; a2++) {
            if (mcs[a2] == ta2) {
                break;
            }
        }
        if (a2 == mcs.length) {
            return false;
        }
        int qbi = connectionMatrix[a1][a2];
        if (qbi == -1) {
            return false;
        }
        int tbi = targetMol.getBtab()[ta1][ta2];
        return (ignoreBondType) ? true : matchBonds(qbi, tbi);
    }

    private void clearModeFlags() {
        sssMode = false;
        mcsMode = false;
        mcesMode = false;
    }

    /**
     * Walks forward from pos, accepting one choice per position through good(). Each accepted
     * position with enough mapped atoms records the partial mapping, so smaller common parts are
     * seen before the whole tree is mapped. On failure pos stays on the rejected position for
     * next(); on success pos is left on the last position.
     */
    private boolean find() {
        while (pos != treeSize) {
            if (!good()) {
                return false;
            }
            if (currentMapSize >= minCommonSize) {
                addCommonSubstructure();
            }
            pos++;
        }
        pos--;
        return true;
    }

    /**
     * Decides whether the choice at pos can stand, and when it accepts a real target atom it marks
     * that atom mapped. The null choice leaves the query atom unmapped; it is refused at position
     * 0, so every mapping contains the start atom.
     */
    private boolean good() {
        int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
        // position 0
        if (pos == 0) {
            if (state[pos] == baseNumber[pos] - 1) {
                /* leading node is not mapped */
                return false;
            } else {
                /*
                 * here no edge checking, just atom attributes
                 */
                if (!matchAtoms(route[pos], targetAtom)) {
                    return false;
                }
                targetAtomMapped[targetAtom] = true;
                mappedAtPos[pos] = true;
                currentMapSize++;
                return true;
            }
        }
        // positions other than 0
        if (state[pos] == baseNumber[pos] - 1) {
            if (sssMode && (brokenAt != -1) && (continuedAt != -1)) {
                /* can't leave broken two times in SSS mode */
                return false;
            }
            return true;
        } else {
            // Prunes by bound: the mapping can gain at most this position plus every later one.
            // Example: best 6, 3 mapped, treeSize 8, pos 5 gives 3 + 2 = 5 < 6. Mapping all three
            // remaining positions would reach only 6, and addCommonSubstructure needs more than
            // the best.
            if ((mcsMode || mcesMode) && (currentMapSize
                    + treeSize - pos - 1 < currentMaxCommonSize)) {
                /* can't beat current best MCS */
                return false;
            }
            if (targetAtomMapped[targetAtom]) {
                /* target atom is already mapped at an earlier position */
                return false;
            }
            // The predecessor is the nearest earlier route atom bonded to this one, so match()
            // checks a real query bond.
            int predecessorPos = (parentQueryNode[pos] == -1) ? pos - 1
                    : parentQueryNode[pos];
            if (state[predecessorPos] == baseNumber[predecessorPos] - 1) {
                if (!allowedDisjoint) {
                    /* can't break the embedding */
                    return false;
                }
                if (brokenAt == -1) {
                    /*
                     * but it is allowed to break. Register the first break.
                     */
                    brokenAt = predecessorPos;
                }
                if (state[pos] == baseNumber[pos] - 1) {
                    /*
                     * The current query node is mapped to the null target node.
                     */
                    if (continuedAt == -1) {
                        return true;
                    }
                    return false;
                } else {
                    /*
                     * The embedding continues after a break; only one
                     * continuation is allowed.
                     */
                    if (continuedAt != -1) {
                        return false;
                    }
                    continuedAt = pos;
                }
            }
            if (!match(predecessorPos)) {
                return false;
            }
            targetAtomMapped[targetAtom] = true;
            mappedAtPos[pos] = true;
            currentMapSize++;
            return true;
        }
    }

    /**
     * Checks a candidate against the part already mapped. The target images of this atom and its
     * predecessor must be bonded, the atoms must match, and the bond types must match unless
     * ignored. Bonds to other mapped atoms must also pass checkQueryTargetInducedEdges and, in
     * MCES mode, checkTargetQueryInducedEdges.
     */
    private boolean match(int predecessorPos) {
        /*
         * get atoms at current and predecessor positions
         */
        int targetAtomMappedToPredecessor = (state[predecessorPos]
                == baseNumber[predecessorPos] - 1) ? -1
                : valueToTargetAtomIndex[predecessorPos][state[predecessorPos]];
        int atomAtPos = route[pos];
        int targetAtomMappedToAtomAtPos = (state[pos] == baseNumber[pos] - 1)
                ? -1 : valueToTargetAtomIndex[pos][state[pos]];

        /*
         * Check bond between the target atoms mapped to atomAtPos and to the
         * predecessor atom; only when both are mapped.
         */
        int targetBondIndex = -1;
        if ((targetAtomMappedToAtomAtPos != -1)
                && (targetAtomMappedToPredecessor != -1)) {
            targetBondIndex = targetMol.getBtab()[targetAtomMappedToAtomAtPos]
                    [targetAtomMappedToPredecessor];
            if (targetBondIndex == -1) {
                return false;
            }
        }
        /*
         * The atomAtPos and its target counterpart must match. (atoms at
         * position 0 are matched without this call)
         */
        if (targetAtomMappedToAtomAtPos != -1) {
            if (!matchAtoms(atomAtPos, targetAtomMappedToAtomAtPos)) {
                return false;
            }
        }
        int predecessorAtom = route[predecessorPos];
        /*
         * check the edge, (only if both atomAtPos and its predecessor are
         * mapped)
         */
        if ((targetBondIndex != -1) && (!ignoreBondType)) {
            int queryBondIndex = connectionMatrix[atomAtPos][predecessorAtom];
            if (!matchBonds(queryBondIndex, targetBondIndex)) {
                return false;
            }
        }
        /*
         * check if mapping the new atom to the new target atom won't induce
         * extra edges between the new atom and the mapped atoms.
         */
        if (targetAtomMappedToAtomAtPos != -1) {
            if (!checkQueryTargetInducedEdges(predecessorAtom, atomAtPos,
                    targetAtomMappedToAtomAtPos)) {
                return false;
            }
        }
        /*
         * check nonexisting edges between the mapped target atoms and the
         * target atom mapped to atomAtPos
         */
        if (targetAtomMappedToAtomAtPos == -1) {
            return true;
        }
        boolean r = (mcesMode) ? checkTargetQueryInducedEdges(predecessorAtom,
                atomAtPos, targetAtomMappedToAtomAtPos) : true;
        return r;
    }

    /**
     * Looks at each query neighbour already placed at an earlier position with a real target atom.
     * Outside MCS mode, the two target images must be bonded and the bond types must match unless
     * ignored. In MCS mode a missing target bond is tolerated, so only bonds present in both
     * molecules are compared.
     */
    private boolean checkQueryTargetInducedEdges(int predecessorAtom,
            int atomAtPos, int targetAtomAtPos) {
        int[] neighs = queryMol.getCtab()[atomAtPos];
        for (int i = 0; i < neighs.length; i++) {
            if (neighs[i] == predecessorAtom) {
                continue;
            }
            int neighPos = queryAtomIndexToPos[neighs[i]];
            // Neighbours at later positions have no settled choice yet.
            if (neighPos > pos) {
                continue;
            }
            int neighTargetAtom = valueToTargetAtomIndex[neighPos]
                    [state[neighPos]];
            if (neighTargetAtom == -1) {
                continue;
            }
            if (!mcsMode && targetMol.getBtab()[targetAtomAtPos]
                        [neighTargetAtom] == -1) {
                return false;
            }
            if (!ignoreBondType) {
                int queryBondIndex = connectionMatrix[atomAtPos][neighs[i]];
                int targetBondIndex = targetMol.getBtab()[targetAtomAtPos]
                        [neighTargetAtom];
                if (mcsMode && (targetBondIndex == -1)) {
                    continue;
                }
                if (!matchBonds(queryBondIndex, targetBondIndex)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Used in MCES mode only: every target bond from the new target atom to an already mapped
     * target atom must also exist in the query between the corresponding query atoms.
     */
    private boolean checkTargetQueryInducedEdges(int predecessorAtom,
            int atomAtPos, int targetAtomAtPos) {
        int[] neighs = targetMol.getCtab()[targetAtomAtPos];
        for (int i = 0; i < neighs.length; i++) {
            if (neighs[i] == predecessorAtom) {
                continue;
            }
            int neighPos = targetAtomIndexToPos(neighs[i]);
            if (neighPos == -1 || connectionMatrix[atomAtPos][route[neighPos]]
                        != -1) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Full atom test at mapping time, covering the fields of adequateAtoms plus mass number and
     * query properties. HETERO rejects hydrogen and carbon, LIST requires the target element to be
     * in the query list, NOTLIST forbids it, and ANY accepts every element.
     */
    private boolean matchAtoms(int queryAtomIndex, int targetAtomIndex) {
        MolAtom qa = queryMol.getAtom(queryAtomIndex);
        MolAtom ta = targetMol.getAtom(targetAtomIndex);
        if (!ignoreAtomType) {
            if (qa.getAtno() == MolAtom.LIST) {
                if (!atomInList(ta.getAtno(), qa.getList())) {
                    return false;
                }
            } else if (qa.getAtno() == MolAtom.NOTLIST) {
                if (atomInList(ta.getAtno(), qa.getList())) {
                    return false;
                }
            } else if (qa.getAtno() == MolAtom.HETERO) {
                if ((ta.getAtno() == 1) || (ta.getAtno() == 6)) {
                    return false;
                }
            } else if ((qa.getAtno() != MolAtom.ANY) && (qa.getAtno()
                        != ta.getAtno())) {
                return false;
            }
        }
        if (!ignoreHybridization) {
            if (qa.getHybridizationState() != ta.getHybridizationState()) {
                return false;
            }
        }
        if (!ignoreCharge) {
            if (qa.getCharge() != ta.getCharge()) {
                return false;
            }
        }
        if (!ignoreIsotopes) {
            if (qa.getMassno() != ta.getMassno()) {
                return false;
            }
        }
        if (!ignoreQueryProperties) {
            return matchQueryProperties(queryAtomIndex, targetAtomIndex);
        }
        return true;
    }

    /**
     * Compares only the lowest three bits of the two bonds' flags; all other flag bits are
     * ignored.
     */
    private boolean matchBonds(int queryBondIndex, int targetBondIndex) {
        return ((targetMol.getBond(targetBondIndex).getFlags()
                & 7) == (queryMol.getBond(queryBondIndex).getFlags()
                & 7));
    }

    /**
     * A property value of -1 sets no constraint. X requires bond count plus implicit hydrogens to
     * equal the value, and H requires explicit plus implicit hydrogens to equal it. For R, a value
     * of 256 accepts any atom in at least one ring, and any other value requires exactly that ring
     * count.
     */
    private boolean matchQueryProperties(int queryAtomIndex,
            int targetAtomIndex) {
        MolAtom qa = queryMol.getAtom(queryAtomIndex);
        MolAtom ta = targetMol.getAtom(targetAtomIndex);
        /* check connectivity */
        int cc = qa.getQPropAsInt("X");
        if ((cc != -1) && (ta.getBondCount() + ta.getImplicitHcount() != cc)) {
            return false;
        }
        /* check hydrogen counts */
        int hc = qa.getQPropAsInt("H");
        if ((hc != -1) && (ta.getExplicitHcount() + ta.getImplicitHcount()
                    != hc)) {
            return false;
        }
        /* check ring count */
        int rc = qa.getQPropAsInt("R");
        if (rc != -1) {
            // Ring counts are built once per search, since init() clears them and resets the flag.
            if (!isRingCountOfAtomsSet) {
                int[][] rings = targetMol.getSSSR();
                for (int i = 0; i < rings.length; i++) {
                    int[] r = rings[i];
                    for (int j = 0; j < r.length; j++) {
                        ringCountOfAtoms[r[j]]++;
                    }
                }
                isRingCountOfAtomsSet = true;
            }
            if (((rc == 256) && (ringCountOfAtoms[targetAtomIndex]
                        != 0))
                    || ((rc != 256) && (ringCountOfAtoms[targetAtomIndex]
                        == rc))) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Advances the mixed-radix counter. It undoes the mapping at pos, then moves to the next
     * choice; if the null choice was the last, it resets the digit to 0 and carries into the
     * position before. Example: baseNumber {3, 2} and state {1, 1} at pos 1 give state {2, 0} at
     * pos 0. Running off position 0 sets carry.
     */
    private void next() {
        while (true) {
            if (mappedAtPos[pos]) {
                int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
                targetAtomMapped[targetAtom] = false;
                mappedAtPos[pos] = false;
                currentMapSize--;
            }
            if (state[pos] < baseNumber[pos] - 1) {
                state[pos]++;
                carry = false;
                break;
            } else {
                if (pos == 0) {
                    carry = true;
                    break;
                }
                // Leaving a position drops any break markers set there, so good() finds them
                // cleared when the position is entered again.
                if (pos == continuedAt) {
                    continuedAt = -1;
                }
                if (pos == brokenAt) {
                    brokenAt = -1;
                }
                state[pos--] = 0;
            }
        }
    }

    /**
     * Resets treeSize and visited, then walks breadth-first from startingNode; a disallowed start
     * leaves treeSize at 0. The queue holds (parent, atom) pairs, and the root's parent is -1.
     */
    private void createSpannigTree(int startingNode) {
        treeSize = 0;
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        if (!isAllowedQueryAtom(startingNode)) {
            return;
        }
        visitQueue.addLast(-1);
        visitQueue.addLast(startingNode);
        visit();
    }

    /**
     * Pops pairs and appends each atom to route the first time it is popped; later pairs for the
     * same atom are skipped. Skipping the parent only avoids re-queueing the edge just used, so
     * ring closures still queue duplicates that the visited test then filters.
     */
    private void visit() {
        while (!visitQueue.isEmpty()) {
            int parent = visitQueue.removeFirst();
            int nodeIndex = visitQueue.removeFirst();
            if (visited[nodeIndex]) {
                continue;
            }
            visited[nodeIndex] = true;
            route[treeSize++] = nodeIndex;
            int[] neighbours = queryMol.getCtab()[nodeIndex];
            for (int ni = 0; ni < neighbours.length; ni++) {
                if ((neighbours[ni] == parent)
                        || !isAllowedQueryAtom(neighbours[ni])) {
                    continue;
                }
                visitQueue.addLast(nodeIndex);
                visitQueue.addLast(neighbours[ni]);
            }
        }
        return;
    }

    private boolean isAllowedQueryAtom(int atom) {
        return ((allowedQueryAtoms == null) || allowedQueryAtoms[atom]);
    }

    private boolean isAllowedTargetAtom(int atom) {
        return ((allowedTargetAtoms == null) || allowedTargetAtoms[atom]);
    }

    /**
     * For each tree position, lists every allowed target atom that the prefilter accepts for
     * route[i], then the -1 null choice, so baseNumber[i] is that count plus one. It then finds
     * each position's predecessor and resets the counter, the mapping flags and currentMapSize.
     */
    private void setupConstrainedBacktrack() {
        int ts = targetMol.getAtomCount();
        /*
         * valueToTargetAtomIndex stores target atom indices to queries
         * indicated by the positions in the spanning tree. The null atom is
         * added to the end of each array as a "-1" number.
         */
        for (int i = 0; i < treeSize; i++) {
            queryAtomIndexToPos[route[i]] = i;
            baseNumber[i] = 0;
            for (int j = 0; j < ts; j++) {
                /*
                 * adequateAtoms[i*targetAtomCount +j] represents the
                 * realationship between query atom no. "i" and target atom no.
                 * "j".
                 */
                if (isAllowedTargetAtom(j) && adequateAtoms[route[i]
                        * ts + j]) {
                    /*
                     * j is a mappable target atom.
                     */
                    valueToTargetAtomIndex[i][baseNumber[i]++] = j;
                }
            }
            valueToTargetAtomIndex[i][baseNumber[i]++] = -1; // null position
        }
        for (int i = 0; i < treeSize; i++) {
            parentQueryNode[i] = -1;
        }
        // Example: route {0, 1, 2, 3} with atom 3 bonded only to atom 1. It has no bond to
        // route[2], so j steps back to 1 and parentQueryNode[3] becomes 1.
        for (int i = 1; i < treeSize; i++) {
            /*
             * check if route[i] is bonded to route[i-1], if not, go up one
             * level, etc., until an edge is found, pair there with route[i]
             */
            if (connectionMatrix[route[i]][route[i - 1]] == -1) {
                int j = i - 2;
                while ((j >= 0) && (connectionMatrix[route[i]][route[j]]
                            == -1)) {
                    j--;
                }
                // In breadth-first order every atom after the first has its parent earlier, so
                // this fires only when the bond table and the neighbour lists disagree.
                if (j < 0) {
                    throw new RuntimeException("Unrecoverable error: corrupt"
                            + " query graph.");
                }
                parentQueryNode[i] = j;
            }
        }
        solutionFound = false;
        // Loops over the full array length, which can exceed treeSize because the arrays are sized
        // for the largest query seen.
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
            mappedAtPos[i] = false;
        }
        for (int i = 0; i < targetAtomMapped.length; i++) {
            targetAtomMapped[i] = false;
        }
        currentMapSize = 0;
    }

    /**
     * A cheap prefilter computed once per search for every query-target pair: element class,
     * hybridization and charge. SSS mode adds a degree test, because an embedding must place every
     * query bond of the atom at its target image.
     */
    private boolean adequateAtoms(MolAtom queryAtom, MolAtom targetAtom) {
        int queryAtomType = queryAtom.getAtno();
        if (!ignoreAtomType) {
            if (queryAtomType == MolAtom.ANY) {
                /* matches with any atoms */
            } else if (queryAtomType == MolAtom.HETERO) {
                /* matches with any but not hydrogen and carbon */
                if ((targetAtom.getAtno() == 1)
                        || (targetAtom.getAtno() == 6)) {
                    return false;
                }
            } else if (queryAtomType == MolAtom.LIST) {
                if (!atomInList(targetAtom.getAtno(), queryAtom.getList())) {
                    return false;
                }
            } else if (queryAtomType == MolAtom.NOTLIST) {
                if (atomInList(targetAtom.getAtno(), queryAtom.getList())) {
                    return false;
                }
            } else if (targetAtom.getAtno() != queryAtomType) {
                return false;
            }
        }
        if (!ignoreHybridization) {
            if (queryAtom.getHybridizationState()
                    != targetAtom.getHybridizationState()) {
                return false;
            }
        }
        if (!ignoreCharge) {
            if (queryAtom.getCharge() != targetAtom.getCharge()) {
                return false;
            }
        }
        if (sssMode && (queryAtom.getBondCount() > targetAtom.getBondCount())) {
            return false;
        }
        return true;
    }

    /**
     * Records the mapping of positions 0 to pos, indexed by query atom, with -1 for unmapped
     * atoms. In MCS and MCES modes the mapping must beat the best size so far, and it then becomes
     * the new best. A mapping already in allHits is not stored again.
     */
    private void addCommonSubstructure() {
        if (currentMapSize < minCommonSize) {
            return;
        }
        if (mcsMode || mcesMode) {
            /*
             * ignore mcs if it is smaller than the currently
             * maximal mcs founded so far
             */
            if (currentMapSize <= currentMaxCommonSize) {
                return;
            }

            currentMaxCommonSize = currentMapSize;
        }
        int[] map = new int[queryMol.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }
        for (int i = 0; i <= pos; i++) {
            map[route[i]] = valueToTargetAtomIndex[i][state[i]];
        }
        if (fastMode) {
            updateBFSStartingPoints(map);
        }
        if (sssMode || mcsMode || mcesMode) {
            if (isNewSolution(map)) {
                mcs = map;
                allHits.addElement(map);
                // In SSS mode any new hit ends the search; in MCS and MCES modes only a hit of
                // maxCommonSize atoms does.
                solutionFound = (sssMode || ((mcsMode || mcesMode)
                        && (currentMaxCommonSize == maxCommonSize)));
            }
        }
    }

    /**
     * Compares the map entry by entry against every stored hit.
     */
    private boolean isNewSolution(int[] map) {
        for (int i = 0; i < allHits.size(); i++) {
            int[] m = (int[]) allHits.elementAt(i);
            boolean same = true;
            for (int j = 0; same && j < m.length; j++) {
                same = (m[j] == map[j]);
            }
            if (same) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds substruct from the mapped query atoms, copying only each atom's atomic number. It
     * adds a bond for every query bond whose two atoms are both mapped, keeping the flag bits
     * under MolBond.TYPE_MASK, and then writes the molecule as SMILES.
     */
    private String extractSubstructure(int[] map, boolean unique) {
        unique = false;
        int bondCount = calcBondCount();
        substruct = new Molecule(queryMol, currentMapSize, bondCount);
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            molAtom[i] = null;
            if (map[i] != -1) {
                molAtom[i] = new MolAtom(queryMol.getAtom(i).getAtno());
                substruct.add(molAtom[i]);
            }
        }
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            if (map[i] == -1) {
                continue;
            }
            for (int j = 0; j < i; j++) {
                if ((map[j] != -1) && (connectionMatrix[i][j] != -1)) {
                    MolBond b = queryMol.getBond(connectionMatrix[i][j]);
                    substruct.add(new MolBond(molAtom[i], molAtom[j],
                            b.getFlags() & MolBond.TYPE_MASK));
                }
            }
        }
        return substruct.toFormat("smiles" + (unique ? ":u" : ""));
    }

    private int calcBondCount() {
        int bc = 0;
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            if (state[i] == 0) {
                continue;
            }
            for (int j = 0; j < i; j++) {
                if (state[j] == 0) {
                    continue;
                } else {
                    bc += (connectionMatrix[i][j] != -1)
                            ? 1 : 0;
                }
            }
        }
        return bc;
    }

    /**
     * Used in fast mode. For each mapped query atom whose neighbours are all mapped, it clears the
     * first startBFSFromAtom entry that equals that atom's target image or whose index is not an
     * allowed query atom. These removals persist until a new query is set.
     */
    private void updateBFSStartingPoints(int[] map) {
        for (int i = 0; i < map.length; i++) {
            if (map[i] == -1) {
                continue;
            }
            int[] neighs = queryMol.getCtab()[i];
            boolean found = true;
            for (int j = 0; found && j < neighs.length; j++) {
                found = (map[neighs[j]] != -1);
            }
            if (!found) {
                continue;
            }
            for (int j = 0; j < queryMol.getAtomCount(); j++) {
                if ((startBFSFromAtom[j] == map[i]) || !isAllowedQueryAtom(j)) {
                    startBFSFromAtom[j] = -1;
                    break;
                }
            }
        }
    }

    private boolean atomInList(int atno, int[] atnoList) {
        for (int i = 0; i < atnoList.length; i++) {
            if (atnoList[i] == atno) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position before pos whose current choice is atomId, or -1. Positions holding the
     * null choice never match, because atomId is a real index.
     */
    private int targetAtomIndexToPos(int atomId) {
        for (int i = 0; i < pos; i++) {
            if (valueToTargetAtomIndex[i][state[i]] == atomId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prepares every search: it grows buffers, clears hits and results, sets the sizes that depend
     * on the mode, and clears ring counts. It rebuilds the start order only when the query has
     * changed, recomputes the prefilter and clears the break markers.
     */
    private void init() {
        /* initialize auxiliary data */
        alloc();
        mcs = null;
        allHits.removeAllElements();
        connectionMatrix = queryMol.getBtab();
        /* initialize current mode settings */
        if (sssMode) {
            minCommonSize = queryMol.getAtomCount();
        } else if (mcsMode || mcesMode) {
            maxCommonSize = Math.min(queryMol.getAtomCount(),
                    targetMol.getAtomCount());
        }
        currentMaxCommonSize = 0;
        /* initialize query properties parameters */
        clear(ringCountOfAtoms);
        isRingCountOfAtomsSet = false;
        /* initialize BFS starting points */
        if (queryMolChanged) {
            initBFSStartingPoints();
        }
        /* initialize adequate atom pairs */
        initAdequateAtoms();
        /* all data is set up */
        queryMolChanged = false;
        /* initialize flags */
        brokenAt = -1;
        continuedAt = -1;
    }

    /**
     * Starts with each allowed query atom at its own index and -1 elsewhere. It then
     * selection-sorts the allowed entries by ascending atomScore, leaving the -1 entries where
     * they are.
     */
    private void initBFSStartingPoints() {
        elemAnal.setMolecule(queryMol);
        int qgSize = queryMol.getAtomCount();
        /* convert allowed and nonallowed atoms into sequential order */
        for (int i = 0; i < qgSize; i++) {
            startBFSFromAtom[i] = isAllowedQueryAtom(i) ? i : -1;
        }
        /* fill in the startBFSFromAtom[] ascending in scores */
        for (int i = 0; i < qgSize - 1; i++) {
            int ai = startBFSFromAtom[i];
            if (ai == -1) {
                continue;
            }
            int atnoi = queryMol.getAtom(ai).getAtno();
            int scorei = atomScore(ai, atnoi);
            for (int j = i + 1; j < qgSize; j++) {
                int aj = startBFSFromAtom[j];
                if (aj == -1) {
                    continue;
                }
                int atnoj = queryMol.getAtom(aj).getAtno();
                int scorej = atomScore(aj, atnoj);
                if (scorej < scorei) {
                    int w = startBFSFromAtom[i];
                    startBFSFromAtom[i] = startBFSFromAtom[j];
                    startBFSFromAtom[j] = w;
                    ai = startBFSFromAtom[i];
                    scorei = scorej;
                }
            }
        }
    }

    /**
     * Atoms other than carbon and the LIST, ANY and HETERO classes score twice elemAnal.atomCount
     * for their element; those classes and carbon score 6. The atom's bond count is then added.
     * Example: an atom whose atomCount is 1 with one bond scores 3, and a carbon with three bonds
     * scores 9.
     */
    private int atomScore(int atomIndex, int atno) {
        return ((atno != 6) && (atno != MolAtom.LIST)
                && (atno != MolAtom.ANY) && (atno != MolAtom.HETERO)
                ? (2 * elemAnal.atomCount(atno)) : 6)
                + queryMol.getAtom(atomIndex).getBondCount();
    }

    /**
     * Fills the table row by row over query atoms, with the target index varying fastest, to match
     * the lookup in setupConstrainedBacktrack.
     */
    private void initAdequateAtoms() {
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            MolAtom queryAtom = queryMol.getAtom(i);
            for (int j = 0; j < targetMol.getAtomCount(); j++) {
                MolAtom targetAtom = targetMol.getAtom(j);
                adequateAtoms[i * targetMol.getAtomCount() + j]
                        = adequateAtoms(queryAtom, targetAtom);
            }
        }
    }

    private void fill(boolean[] a, boolean v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    private void clear(int[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = 0;
        }
    }

    /**
     * When the query outgrows route, every buffer is reallocated. Otherwise target-sized arrays
     * are regrown only when the target exceeds the shortest existing row or targetAtomMapped.
     * Buffers only grow, so they can be longer than the current molecules. The queue has room for
     * 2 * qgSize (parent, atom) pairs.
     */
    private void alloc() {
        int qgSize = queryMol.getAtomCount();
        int tgSize = targetMol.getAtomCount();
        if ((route == null) || qgSize > route.length) {
            startBFSFromAtom = new int[qgSize];
            route = new int[qgSize];
            visited = new boolean[qgSize];
            baseNumber = new int[qgSize];
            state = new int[qgSize];
            parentQueryNode = new int[qgSize];
            mappedAtPos = new boolean[qgSize];
            valueToTargetAtomIndex = new int[qgSize][tgSize + 1];
            targetAtomMapped = new boolean[tgSize];
            queryAtomIndexToPos = new int[qgSize];
            visitQueue.setMaxSize(4 * qgSize);
            molAtom = new MolAtom[qgSize];
            ringCountOfAtoms = new int[tgSize];
            if ((adequateAtoms == null)
                    || (qgSize * tgSize > adequateAtoms.length)) {
                adequateAtoms = new boolean[qgSize * tgSize];
            }
        } else {
            int minLength = 0;
            if (valueToTargetAtomIndex != null) {
                minLength = valueToTargetAtomIndex[0].length;
                for (int i = 1; i < valueToTargetAtomIndex.length; i++) {
                    if (valueToTargetAtomIndex[i].length < minLength) {
                        minLength = valueToTargetAtomIndex[i].length;
                    }
                }
                if (targetAtomMapped.length < minLength) {
                    minLength = targetAtomMapped.length;
                }
            }
            if ((valueToTargetAtomIndex == null) || tgSize > minLength) {
                valueToTargetAtomIndex = new int[route.length][tgSize + 1];
                targetAtomMapped = new boolean[tgSize];
                ringCountOfAtoms = new int[tgSize];
            }
            if (qgSize * tgSize > adequateAtoms.length) {
                adequateAtoms = new boolean[qgSize * tgSize];
            }
        }
    }

    /**
     * Prints the search state to standard error; each candidate row is printed up to its -1 null
     * choice.
     */
    public void dump() {
        System.err.println("=== dump ===");
        System.err.println("treeSize = " + treeSize);
        for (int i = 0; i < treeSize; i++) {
            System.err.println("route[ " + i + " ] = " + route[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.err.println("baseNumber[ " + i + " ] = " + baseNumber[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.err.println("state[ " + i + " ] = " + state[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.err.print("valueToTargetAtomIndex[ " + i + " ] = ");
            for (int j = 0; (j < valueToTargetAtomIndex[i].length)
                    && (valueToTargetAtomIndex[i][j] != -1); j++) {
                System.err.print(valueToTargetAtomIndex[i][j] + " ");
            }
            System.err.println();
        }
        for (int i = 0; i < treeSize; i++) {
            System.err.println("parentQueryNode[ " + i + " ]= "
                    + parentQueryNode[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.err.println("queryAtomIndexToPos[ " + i + " ]= "
                    + queryAtomIndexToPos[i]);
        }
        if (mcs != null) {
            for (int i = 0; i < mcs.length; i++) {
                System.err.println("mcs[" + i + "]=" + mcs[i]);
            }
        }
        System.err.println("=== ---- ===");
    }

    /**
     * Prints the mapping as 1-based query-to-target atom numbers, skipping unmapped query atoms.
     */
    private static void printResults(SSS mcs) {
        int[] m = mcs.getResult();
        if (m == null) {
            System.out.println("no hit found\n");
        } else {
            System.out.println("hit found");
            for (int j = 0; j < m.length; j++) {
                if (m[j] != -1) {
                    System.out.println((j + 1) + " -> " + (m[j] + 1));
                }
            }
            System.out.println();
        }
    }
}
