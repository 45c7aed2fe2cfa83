/*
 * Finds mappings of a query molecule's atoms onto a target molecule's atoms by backtracking over a
 * breadth-first spanning tree of the query. Setup builds a query-by-target table of atom pairs
 * that may match and picks a start atom by a rarity score. It then orders the allowed query atoms
 * breadth-first from that atom and gives each tree position a list of candidates: target atoms,
 * implicit hydrogens of target atom j coded as -2 - j, and a trailing -1. The search walks these
 * lists like an odometer, with state holding one index per position, and checks atoms and bonds
 * against positions already placed. Each complete mapping not seen before is stored, and findFirst
 * must run before findNext because it allocates and fills the arrays findNext continues from.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class SubstructureSearch {
	/**
	 * Initial value only; findFirst replaces minCommonSize with the spanning tree size before any
	 * hit is recorded.
	 */
	public static final int DEFAULT_MIN_COMMON_SIZE = 3;
    /**
     * Fixed-capacity circular queue of ints. head and tail alone cannot tell full from empty,
     * since both leave tail one slot before head, so the empty flag decides.
     */
    private class Queue
    {
        private int[] values = null;
        private int head = -1;
        private int tail = -1;
        private boolean empty = true;
        
        public Queue(){
        }
        /**
         * Reallocates only when the requested size exceeds the current buffer, so the buffer never
         * shrinks; in every case it resets to empty.
         */
        public void setMaxSize(int maxSize){
        	if (values == null || maxSize > values.length ){
        		values = new int[maxSize]; 
        	}
        	clear();
        }
        public void clear(){
        	head = 0;
        	tail = -1;
        	empty = true;
        }
        public boolean isEmpty()
        {
            return empty;
        }
        public void addLast(int value) throws RuntimeException
        {
            if (overflow()){ throw new RuntimeException("Queue overflow.");}
            tail = (tail + 1) % values.length;
            values[tail] = value;
            empty = false;
        }
        private int removeFirst() throws RuntimeException
        {
            if (empty){  throw new RuntimeException("Queue underflow.");}
            int r = values[head];
            // Becomes empty when the element just read was the only one, that is when head equals
            // tail before head advances.
            empty = (head == tail);
            head = (head + 1) % values.length;
            return r;
        }
        private boolean overflow()
        {
            // Full when not empty and the next tail slot would wrap onto head; e.g. capacity 4,
            // head 0, tail 3 gives (3 + 1) % 4 == 0.
            return !empty && ((tail + 1) % values.length == head);
        }
    }

	// ** private variables **/

	/** reference to target molecule */
	private StaticMolecule targetMol = null;
	/** reference to query  molecule the structure */
	private StaticMolecule queryMol = null;
	/**
	 * True when the query or its query exclusions changed since the start order was last computed;
	 * init recomputes startBFSFromAtom only then. An excludeAtoms call with an empty query list
	 * leaves it as it is.
	 */
	private boolean queryMolChanged = true;

    private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;
	/**
	 * Defaults: atom and bond types are compared; charge, hybridization, isotopes, query
	 * properties and radicals are not.
	 */
	private boolean ignoreAtomType = false;
	private boolean ignoreBondType = false;
	private boolean ignoreCharge = true;
	private boolean ignoreHybridization = true;
	private boolean ignoreIsotopes = true;
	private boolean ignoreQueryProperties = true;
	private boolean ignoreRadicals = true;

	/** listing of query atoms allowed to use in searching */
	private boolean[] allowedQueryAtoms = null;

	/** listing of target atoms allowed to use in searching */
	private boolean[] allowedTargetAtoms = null;

    /** last found mapping */
	private int[] lastSSMap = null;

	/**
	 * Query atoms sorted by ascending atomScore, with hydrogens and disallowed atoms as -1 at the
	 * end; only entry 0 is used as the tree root.
	 */
	private int[] startBFSFromAtom = null;
	/**
	 * Every recorded mapping in discovery order, each an int[] indexed by query atom; init clears
	 * it.
	 */
	private Vector allHits = new Vector();

    /**
     * Number of query atoms reached by the spanning tree; route, state, baseNumber and the other
     * per-position arrays are meaningful only below this index.
     */
    private int treeSize = 0;
    /**
     * route[p] is the query atom placed at tree position p, in breadth-first order.
     */
    private int[] route = null;
    /**
     * Marks query atoms reached by the tree; checkQueryTargetInducedEdges uses it to skip atoms
     * outside the tree, whose queryAtomIndexToPos entries are stale.
     */
    private boolean[] visited = null;
    /**
     * Holds (parent, node) pairs during the breadth-first walk, so values are added and read two
     * at a time.
     */
    private Queue visitQueue = new Queue();
    /**
     * Flattened query-by-target table: entry qa * targetAtomCount + j tells whether target atom j
     * passes the adequateAtoms pre-filter for query atom qa.
     */
    private boolean[] adequateAtoms = null;

    /**
     * baseNumber[p] is the candidate count at position p; its last index, baseNumber[p] - 1, holds
     * the -1 entry.
     */
    private int[] baseNumber = null;
    /**
     * Odometer digits: state[p] indexes the candidate list valueToTargetAtomIndex[p].
     */
    private int state[] = null;
    /**
     * Set by next() once position 0 has no candidates left, which ends the enumeration.
     */
    private boolean carry = false;
	/**
	 * Tree position currently being checked or stepped.
	 */
	private int pos = 0;
	/**
	 * Candidate lists per position: target atom indexes, then -2 - j for an implicit hydrogen of
	 * target atom j, then -1.
	 */
	private int[][] valueToTargetAtomIndex = null;

    /**
     * Earlier position that the atom at p is bonded to when it is not bonded to the atom at p - 1;
     * -1 means p - 1 is used.
     */
    private int[] parentQueryNode = null;
	/**
	 * Target atoms already taken by the partial mapping, so no two positions share a real atom;
	 * negative codes are not tracked here.
	 */
	private boolean[] targetAtomMapped = null;
	/**
	 * Whether position p currently counts toward the mapping, so next() knows it must undo that
	 * position's marks.
	 */
	private boolean[] mappedAtPos = null;
	/**
	 * Inverse of route: the tree position of each query atom.
	 */
	private int[] queryAtomIndexToPos = null;
	/**
	 * Number of positions currently marked in mappedAtPos.
	 */
	private int currentMapSize = 0;

	private int[] ringCountOfAtoms = null;
	private boolean isRingCountOfAtomsSet = false;

	/** [atom-types] histogram of atom symbols appearing in query */
	private int[] elemAnal = new int[112];

	public SubstructureSearch(){
	}

	/**
	 * Wraps both molecules in new StaticMolecule instances and drops all exclusions, so exclusions
	 * must be set after this call.
	 */
	public void setMolecules(Molecule query, Molecule target) {
		queryMol = new StaticMolecule(query);
		queryMolChanged = true;
		targetMol = new StaticMolecule(target);
		allowedQueryAtoms = null;
		allowedTargetAtoms = null;
	}

	public void setMolecules(StaticMolecule query, StaticMolecule target) {
		queryMol = query;
		queryMolChanged = true;
		targetMol = target;
		allowedQueryAtoms = null;
		allowedTargetAtoms = null;
	}

    /**
     * Drops only the query exclusions; target exclusions stay.
     */
    public void setQuery(Molecule query) {
		queryMol = new StaticMolecule(query);
		allowedQueryAtoms = null;
		queryMolChanged = true;
	}
    /**
     * Drops only the target exclusions and leaves queryMolChanged as it is, so the start order is
     * kept.
     */
    public void setTarget(Molecule target) {
		targetMol = new StaticMolecule(target);
		allowedTargetAtoms = null;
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
	public void setIgnoreQueryProperties(boolean ignore) {
		ignoreQueryProperties = ignore;
	}
	public void setIgnoreRadicals(boolean ignore) {
		ignoreRadicals = ignore;
	}

	/**
	 * Replaces any earlier target mask with one where only the listed atoms are allowed; it reads
	 * targetMol's atom count, so the target must be set first. Query exclusions are untouched.
	 */
	public void restrictMatching(int[] targetAtoms) {
		allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
		for (int i = 0; i < targetAtoms.length; i++) {
			allowedTargetAtoms[targetAtoms[i]] = true;
		}
	}

	/**
	 * Each mask is created all-true on first use, so exclusions add up across calls until the
	 * molecules are replaced.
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
			queryMolChanged = true;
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
		queryMolChanged = true;
	}
	/**
	 * Changes to the target mask reach the candidate lists only at the next findFirst.
	 */
	public void excludeTargetAtom(int excludedTargetAtom) {
		if (allowedTargetAtoms == null) {
			allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
			fill(allowedTargetAtoms, true);
		}
		allowedTargetAtoms[excludedTargetAtom] = false;
	}

	/** search for all matches */
	public boolean search() {
        // The element histogram feeds atomScore, so it must be built before findFirst chooses a
        // start atom; findFirst alone does not rebuild it.
        doElemAnal();
        if (!findFirst()) { return false; }
        // Drains every remaining mapping into allHits; the loop body is empty because findNext
        // does the work.
        while (findNext()) {}
        return true;
    }

	/**
	 * Returns false at once when the query has more atoms than the target has atoms and implicit
	 * hydrogens together. Otherwise it rebuilds
	 * all state from the current molecules and flags. It uses only the best-scored start atom,
	 * startBFSFromAtom[0], and returns false when the query has none.
	 */
	public boolean findFirst(){
		// E.g. a 5-atom query against a 3-atom target with 2 implicit hydrogens goes on, since 5 >
		// 3 + 2 is false.
		if (queryMol.getAtomCount() > targetMol.getAtomCount() + targetMol.getImplicitHCount()){
            return false;
        }
        init();
		if (startBFSFromAtom[0] == -1) { // only hydrogens and excluded atoms: no start atom
			return false;
		}
		// treeSize afterwards counts only the allowed atoms reachable from the root.
		createSpannigTree(startBFSFromAtom[0]);
		// Every tree position must be mapped before a hit is stored; atoms outside the tree stay
		// -1 in the map.
		minCommonSize = treeSize;
		setupConstrainedBacktrack();
		carry = false;
		pos = 0;
		// Each pass either completes a mapping in find() or leaves pos at the first failing
		// position for next() to step.
		while (!carry) {
			if (find()) return true;
			next();
		}
		return false;
	}

	public boolean findNext() {
		// Once the last candidate at position 0 has been tried, no further mappings exist until
		// findFirst runs again.
		if (carry) {
			return false;
		}
		// Cleared so that getResult returns null if the next completed mapping is a duplicate and
		// is not stored.
		lastSSMap = null;
		// Steps past the mapping found last, unmarking position treeSize - 1 first.
		next();
		while (!carry) {
			if (find()){
                return true;
            }
			next();
		}
		return false;
	}

	public int[] getResult() {
		return lastSSMap;
	}
	
	public int getResultCount(){
		return allHits.size();
	}

	public int[] getResult(int resultIndex) {
		return (int[]) allHits.get(resultIndex);
	}

	private boolean find()
	{
        // Advances pos while each position passes; on failure pos stays at the failing position
        // with earlier marks kept, so next() resumes there.
        while(pos != treeSize){
            if (!good()) return false;
            pos++;
        }
        // pos ends at treeSize - 1, the last mapped position, which addCommonSubstructure copies
        // up to and next() later steps from.
        pos--;
        addCommonSubstructure();
        return true;
	}

	private boolean good()
	{
        int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
        if (pos == 0) {
            // The root must take a real target atom, so its trailing -1 entry fails.
            if (state[pos] == baseNumber[pos]-1) {
            	return false;
            }
            if ( !matchAtoms(route[pos], targetAtom)){
                return false;
            }
            targetAtomMapped[targetAtom] = true;
            mappedAtPos[pos] = true;
            currentMapSize++;
            return true;
        }
        // The trailing -1 entry also fails at later positions, so a completed mapping holds a real
        // atom or an implicit-hydrogen code at each tree position.
        if (state[pos] == baseNumber[pos]-1) {
        	return false;
        }
        // Real target atoms are used once; implicit-hydrogen codes are negative and are limited by
        // isHMapCountOK instead.
        if (targetAtom>-1 && targetAtomMapped[targetAtom]){
        	return false;
        }

        // The predecessor is the tree neighbor the bond is checked against; e.g. with
        // parentQueryNode[3] == 1, position 3 is checked against position 1.
        int predecessorPos = parentQueryNode[pos]==-1?pos-1:parentQueryNode[pos];
        if (state[predecessorPos] == baseNumber[predecessorPos]-1 && state[pos] != baseNumber[pos]-1){
        	return false;
        }
        if ( !match(predecessorPos)){
            return false;
        }
        if (targetAtom>-1){
            targetAtomMapped[targetAtom] = true;
        }
        mappedAtPos[pos] = true;
        currentMapSize++;
        return true;
	}

    private boolean match(int predecessorPos)
    {
    	// -1 when the predecessor sits on its trailing entry, otherwise its target atom or code.
    	int targetAtomMappedToPredecessor = state[predecessorPos] == baseNumber[predecessorPos] - 1 ? -1 :
            valueToTargetAtomIndex[predecessorPos][state[predecessorPos]];
        int atomAtPos = route[pos];
    	int targetAtomMappedToAtomAtPos =  state[pos] == baseNumber[pos] - 1 ? -1 :
    		valueToTargetAtomIndex[pos][state[pos]];

        // An implicit-hydrogen code is accepted only for a query hydrogen whose tree predecessor
        // is mapped to the owning atom: a predecessor on target atom 4 allows code -2 - 4 = -6 and
        // no other code.
        if (targetAtomMappedToAtomAtPos < -1) {
            return queryMol.getAtomType(atomAtPos) == 1
                    && -2 - targetAtomMappedToPredecessor == targetAtomMappedToAtomAtPos
                    && isHMapCountOK(pos, route[predecessorPos], targetAtomMappedToPredecessor);
        }

        int targetBond = 0;
        // A bond order of 0 means the two target atoms are not bonded, which rejects the pair
        // whatever the flags say.
        if (targetAtomMappedToAtomAtPos != -1 && targetAtomMappedToPredecessor != -1) {
            targetBond = targetMol.getBondOrder(targetAtomMappedToAtomAtPos, targetAtomMappedToPredecessor);
            if (targetBond == 0) {
                return false;
            }
        }

        if (targetAtomMappedToAtomAtPos != -1) {
            if ( !matchAtoms(atomAtPos, targetAtomMappedToAtomAtPos)) {
                return false;
            }
        }


        int predecessorAtom = route[predecessorPos];
        if (targetBond != 0) {
            if (!ignoreBondType) {
                int queryBond = queryMol.getBondOrder(atomAtPos, predecessorAtom);
                if (queryBond != targetBond) {
                    return false;
                }
            }
        }

        // Also checks bonds to query neighbors placed earlier other than the predecessor, such as
        // ring closures.
        if (targetAtomMappedToAtomAtPos != -1 && !checkQueryTargetInducedEdges(predecessorAtom, atomAtPos, targetAtomMappedToAtomAtPos)) {
            return false;
        }
        return true;
    }

    private boolean isHMapCountOK(int pos, int parentQueryAtom, int parentTargetAtom){
        // Counts positions before pos that already hold the code -2 - parentTargetAtom and fails
        // once the count exceeds that atom's implicit hydrogen count. The count is needed because
        // targetAtomMapped does not track these codes, so several query hydrogens may take the
        // same code.
        int ihc = 0, max = targetMol.getImplicitHCount(parentTargetAtom);
        for (int i=0; i<pos; i++) {
            ihc += (valueToTargetAtomIndex[i][state[i]] == -2 - parentTargetAtom)?1:0;
            if (ihc>max) {
                return false;
            }
        }
        return true;
    }

    private boolean checkQueryTargetInducedEdges(int predecessorAtom, int atomAtPos, int targetAtomAtPos){
        for (int i=0; i<queryMol.getNeighborCount(atomAtPos); i++) {
            int neigh = queryMol.getNeighbor(atomAtPos, i);
            // Skips the predecessor, already checked by match, and atoms outside the tree.
            if (neigh == predecessorAtom || !visited[neigh]) { continue; }
            int neighPos = queryAtomIndexToPos[neigh];
            // Neighbors at later positions are checked when those positions are reached.
            if (neighPos>pos) { continue; }
            int neighTargetAtom = valueToTargetAtomIndex[neighPos][state[neighPos]];
            // A -1 neighbor ends the check with success, leaving any remaining neighbors
            // unchecked.
            if (neighTargetAtom == -1){ //dont care
                return true;
            }
            int targetBond = targetMol.getBondOrder(targetAtomAtPos, neighTargetAtom);
            if (targetBond == 0){
                return false;
            }
            if ( !ignoreBondType){
                int queryBond = queryMol.getBondOrder(atomAtPos, neigh);
                if (queryBond != targetBond){
                    return false;
                }
            }
        }
        return true;
    }

	private boolean matchAtoms(int queryAtomIndex, int targetAtomIndex) {
        int qa = queryMol.getAtomType(queryAtomIndex);
		int ta = targetMol.getAtomType(targetAtomIndex);
		if (!ignoreAtomType) {
			// LIST and NOTLIST test the target type against the query atom's list, HETERO rejects
			// target types 1 and 6, ANY accepts any type, and other types must be equal; with
			// ignoreAtomType set none of these apply.
			if (qa == MolAtom.LIST) { //atom list
				if (!queryMol.inAtomList(queryAtomIndex, ta)) {
					return false;
				}
			} else if (qa == MolAtom.NOTLIST) { //not atom list
				if (queryMol.inAtomList(queryAtomIndex, ta)) {
					return false;
				}
			} else if (qa == MolAtom.HETERO) { //any hetero atom
				if (ta == 1 || ta == 6) {
					return false;
				}
			} else if ((qa != MolAtom.ANY) && (qa != ta)) { // any atom  
				return false;
			}
		}

		if (	!ignoreRadicals
				&& ( queryMol.getRadical(queryAtomIndex) != targetMol.getRadical(targetAtomIndex))
		)
		{
			return false;
		}

        if (	!ignoreHybridization
                && ( queryMol.getHybridizationState(queryAtomIndex) != targetMol.getHybridizationState(targetAtomIndex))
        )
        {
            return false;
        }
        if (	!ignoreCharge
                && ( queryMol.getCharge(queryAtomIndex) != targetMol.getCharge(targetAtomIndex))
        )
        {
            return false;
        }
        if (	!ignoreIsotopes
                && ( queryMol.getMassno(queryAtomIndex) != targetMol.getMassno(targetAtomIndex))
        )
        {
            return false;
        }
		// Query properties are checked last and decide the result when enabled.
		if ( !ignoreQueryProperties){
			return matchQueryProperties(queryAtomIndex, targetAtomIndex);
		}
		return true;
	}

	/**
	 * Checks the valence and hydrogen count query properties of the query atom
	 * against the target atom.
	 * @return true if the target atom fulfills the query properties
	 */
	private boolean matchQueryProperties(int queryAtomIndex, int targetAtomIndex){
		// A property value of -1 means the property is absent and is not checked; e.g. v = 3
		// requires target valence 3.
		int qv = queryMol.getQueryProperty("v", queryAtomIndex);
		if (qv != -1 && qv!=targetMol.getValence(targetAtomIndex)){ //check valency
			return false;
		}
		int hc = queryMol.getQueryProperty("H", queryAtomIndex);
        if (hc != -1 && targetMol.getHCount(targetAtomIndex)!=hc){ //check number of connected hydrogens
            return false;
        }
        return true;
	}

	private void next() // go back
	{
        // Odometer step: unmark the current position, then move it to its next candidate; if it
        // has none left, reset it to 0 and back up one position, which is unmarked on the next
        // turn. E.g. with baseNumber {3, 2}, state {0, 1} and pos 1, position 1 is at its last
        // entry, so it resets and state becomes {1, 0} with pos 0.
        while(true){
        	if (mappedAtPos[pos]){
            	int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
        		// Values of -1 or -2 - j were never recorded in targetAtomMapped, so they are
        		// skipped.
        		if (targetAtom > -1) {
        			targetAtomMapped[targetAtom] = false;
        		}
        		mappedAtPos[pos] = false;
    			currentMapSize--;
            }
            if (state[pos] < baseNumber[pos]-1){
            	state[pos]++;
	            carry = false;
	            return;
			}
			// Carry out of position 0: every combination has been tried.
			if (pos==0) { 
				carry = true; 
				return; 
			}
			state[pos--] = 0;
        }
	}

	private void createSpannigTree(int startingNode) {
		treeSize = 0;
		// visited is reused across searches and may be longer than the query, so it is cleared in
		// full.
		for (int i = 0; i < visited.length; i++) {
			visited[i] = false;
		}
		// A disallowed root leaves treeSize at 0.
		if (!isAllowedQueryAtom(startingNode)){
			return;
		}
		// -1 marks the root as having no parent.
		visitQueue.addLast(-1);
		visitQueue.addLast(startingNode);
		visit();
	}

	private void visit() {
		while (!visitQueue.isEmpty()) {
			int parent = visitQueue.removeFirst();
			int nodeIndex = visitQueue.removeFirst();
			// An atom can be queued several times through different parents; only its first
			// dequeue places it, which keeps breadth-first order.
			if (nodeIndex != -1 && !visited[nodeIndex]) {
                visited[nodeIndex] = true;
                route[treeSize++] = nodeIndex;
                for (int ni = 0; ni < queryMol.getNeighborCount(nodeIndex); ni++) {
                    int neigh = queryMol.getNeighbor(nodeIndex, ni);
                    // Only the direct parent is skipped, so in rings already-visited atoms are
                    // queued again and dropped when dequeued.
                    if (neigh != parent && isAllowedQueryAtom(neigh)) {
                        visitQueue.addLast(nodeIndex);
                        visitQueue.addLast(neigh);
                    }
                }
            }
        }
    }

	private boolean isAllowedQueryAtom(int atom){
		return (allowedQueryAtoms==null || allowedQueryAtoms[atom]);
	}
	private boolean isAllowedTargetAtom(int atom){
		return (allowedTargetAtoms ==null || allowedTargetAtoms[atom]);
	}

	private void setupConstrainedBacktrack()
	{
        int ts = targetMol.getAtomCount();
        // Candidates are listed in ascending target-atom order, so at each position matches are
        // tried in that order.
        for (int i = 0; i < treeSize; i++) {
            int qa = route[i];
            queryAtomIndexToPos[qa] = i;
            baseNumber[i] = 0;
            for (int j = 0; j < ts; j++) {
                if (isAllowedTargetAtom(j) && adequateAtoms[qa * ts + j]) {
                    valueToTargetAtomIndex[i][ baseNumber[i]++ ] = j;
                }
            }
            // A query hydrogen may also map to an implicit hydrogen of any allowed target atom
            // that suits its single neighbor and has at least one; match later requires that atom
            // to be the one the neighbor took.
            if (queryMol.getAtomType(qa) == 1) {
                int qn = queryMol.getNeighbor(qa, 0);//  H-atoms have only one neighbor
                for (int j = 0; j < ts; j++) {
                    if (isAllowedTargetAtom(j) && adequateAtoms[qn * ts + j] && targetMol.getImplicitHCount(j) > 0) {
                        valueToTargetAtomIndex[i][ baseNumber[i]++] = -2 - j;
                        //-2 - j means an implicit hydrogen of target atom j
                    }
                }
            }
            valueToTargetAtomIndex[i][baseNumber[i]++] = -1;  //-1 means dont care
        }

        for (int i = 0; i < treeSize; i++) {
            parentQueryNode[i] = -1;
        }

        // In breadth-first order the atom at i may not be bonded to the atom at i - 1, so the
        // nearest earlier bonded position becomes its predecessor. E.g. route {0, 1, 2} with atom
        // 2 bonded only to atom 0 gives parentQueryNode[2] = 0.
        for (int i = 1; i < treeSize; i++) {
            if (queryMol.getBondOrder(route[i], route[i - 1]) == 0) {
                int j = i - 2;
                while (j >= 0 && queryMol.getBondOrder(route[i], route[j]) == 0){j--;}
                if (j < 0){
                    throw new RuntimeException("Unrecoverable error: corrupt query graph.");
                }
                parentQueryNode[i] = j;
            }
        }

        // All entries are cleared, not only those below treeSize, since the arrays can be longer
        // than the current query.
        for (int i = 0; i < state.length; i++) {
			state[i] = 0;
			mappedAtPos[i] = false;
        }

		for (int i = 0; i < targetAtomMapped.length; i++) {
			targetAtomMapped[i] = false;
        }

        currentMapSize = 0;
    }

	private boolean adequateAtoms(int queryAtom, int targetAtom)
	{
        // Pre-filter computed once per findFirst; matchAtoms repeats and extends these checks
        // during the search. Unlike matchAtoms, a LIST or NOTLIST query atom also passes a target
        // with exactly its own type code, and radicals and isotopes are not compared here.
        int queryAtomType = queryMol.getAtomType(queryAtom);
        int targetAtomType = targetMol.getAtomType(targetAtom);
        if (!ignoreAtomType) {
            if (queryAtomType != MolAtom.ANY) {
                if (queryAtomType == MolAtom.HETERO) { //any hetero atom
                    if (targetAtomType == 6 || targetAtomType == 1) { return false; }
                } else if (queryAtomType == MolAtom.LIST) { //atom list
                    if (!queryMol.inAtomList(queryAtom, targetAtomType) && targetAtomType != queryAtomType) { return false; }
                } else if (queryAtomType == MolAtom.NOTLIST) { //not atom list
                    if (queryMol.inAtomList(queryAtom, targetAtomType) && targetAtomType != queryAtomType) { return false; }
                } else if (targetAtomType != queryAtomType) {return false; }
            }
        }
        if (	!ignoreHybridization
                && ( queryMol.getHybridizationState(queryAtom) != targetMol.getHybridizationState(targetAtom))
        )
        {
            return false;
        }
        if (	!ignoreCharge
                && ( queryMol.getCharge(queryAtom) != targetMol.getCharge(targetAtom))
        )
        {
            return false;
        }

		// E.g. a query atom with 2 explicit hydrogens fails against a target atom with 1 implicit
		// hydrogen.
		if ( queryMol.getExplicitHCount(queryAtom) > targetMol.getImplicitHCount(targetAtom)) {
			return false; // target atom has too few implicit hydrogens
        }

        // The query atom's neighbor count minus its hydrogen count must fit in the target atom's
        // neighbor count; e.g. 4 neighbors with 1 hydrogen need at least 3 target neighbors.
        if ( ((queryMol.getNeighborCount(queryAtom) - queryMol.getHCount(queryAtom)))
                > (targetMol.getNeighborCount(targetAtom))
        ){
            return false; // target atom has too few neighbors
        }
        return true;
    }

    private void addCommonSubstructure() {
    	// minCommonSize is set to the spanning tree size in findFirst(). A hit is therefore kept
    	// only when every tree position, including any left as "don't care", was counted as mapped.
    	if (currentMapSize<minCommonSize){
            return;
        }
        // Indexed by query atom; atoms outside the tree stay -1.
        int[] map = new int[queryMol.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }
        // Values are target atoms or -2 - j codes for implicit hydrogens of target atom j.
        for (int i = 0; i <= pos; i++) {
        	map[route[i]] = valueToTargetAtomIndex[i][state[i]];
        }
		// Only new maps are stored and returned by getResult; a repeat leaves lastSSMap unset.
		if ( isNewSolution(map)){
        	lastSSMap = map;
			allHits.addElement(map);

		}
	}
	private boolean isNewSolution(int[] map){
		// Linear scan comparing whole arrays, so the cost grows with the number of hits times the
		// query size.
		for (int i=0; i< allHits.size(); i++){
			int[] m = (int[]) allHits.elementAt(i);
			boolean same = true;
			for (int j=0; same && j< m.length; j++){
				same = (m[j] == map[j]);
			}
			if (same){
				return false;
			}
		}
		return true;
	}


	private void doElemAnal()
	{
        // Counts each query atom type below 112; other type codes are not counted, and atomScore
        // gives them a fixed score.
        for (int i = 0; i < elemAnal.length; i++) {
            elemAnal[i] = 0;
        }
        for (int i = 0; i < queryMol.getAtomCount(); i++)
        {
            if (queryMol.getAtomType(i) < elemAnal.length) {
                elemAnal[queryMol.getAtomType(i)]++;
            }
        }
    }

    private void init()
    {
        alloc();
        lastSSMap = null;
        allHits.removeAllElements();
        // Provisional; findFirst replaces it with treeSize.
        minCommonSize = queryMol.getAtomCount();
        clear(ringCountOfAtoms);
        isRingCountOfAtomsSet = false;
        // The start order is recomputed only when the query was replaced or query atoms were
        // excluded.
        if ( queryMolChanged){
        	findStartingNode();
        }
        initAdequateAtoms();
        queryMolChanged = false;
    }

    /**
     * Marks atoms as start candidates unless they are hydrogens or not allowed, then
     * selection-sorts them by ascending atomScore so the lowest score comes first. Entries of -1
     * sort after all candidates.
     */
    private void findStartingNode()
    {
        int qgSize = queryMol.getAtomCount();
        for (int i = 0; i < qgSize; i++) {
            // Hydrogens are never root candidates.
            startBFSFromAtom[i] = (isAllowedQueryAtom(i)	&& queryMol.getAtomType(i) != 1) ? i : -1;
        }

        for (int i = 0; i < qgSize - 1; i++) {
        	int ai = startBFSFromAtom[i];
            {
                int atnoi = (ai != -1) ? queryMol.getAtomType(ai) : 0;
                // A -1 entry gets the highest score, so any real candidate swaps into its place.
                int scorei = (ai != -1) ? atomScore(ai, atnoi) : Integer.MAX_VALUE;
                for (int j = i + 1; j < qgSize; j++) {
                    int aj = startBFSFromAtom[j];
                    if (aj != -1) {
                        int atnoj = queryMol.getAtomType(aj);
                        int scorej = atomScore(aj, atnoj);
                        // After a swap the slot's score becomes scorej, so later j are compared
                        // against the new minimum.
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
        }
	}

	private int atomScore(int atomIndex, int atno) {
		// Carbon, LIST, ANY, HETERO and types outside the histogram score a fixed 6, other types
		// twice their count in the query, and the neighbor count is added. E.g. a type appearing
		// once with 2 neighbors scores 4 and a carbon with 3 neighbors scores 9, so the first is
		// tried first.
		return ((	atno == 6 || atno == MolAtom.LIST
					|| atno == MolAtom.ANY || atno == MolAtom.HETERO || atno >= elemAnal.length
				) ? 3 * 2 : 2 * elemAnal[atno])
                                  + queryMol.getNeighborCount(atomIndex);
	}

	private void initAdequateAtoms() {
        for ( int i = 0; i < queryMol.getAtomCount(); i++) {
            for ( int j = 0; j < targetMol.getAtomCount(); j++) {
                // Row-major with the current target atom count as row length, matching the
                // indexing in setupConstrainedBacktrack.
                adequateAtoms[i * targetMol.getAtomCount() + j] = adequateAtoms( i, j);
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
	private void alloc() {
		int qgSize = queryMol.getAtomCount();
		int tgSize = targetMol.getAtomCount();
		int tgIHCount = targetMol.getImplicitHCount();
		// Per-query arrays are reallocated only when the query is larger than before; smaller
		// queries reuse the longer arrays.
		if ( route ==  null || qgSize > route.length){
			startBFSFromAtom = new int[qgSize];
			route = new int[qgSize];
			visited = new boolean[qgSize];
			baseNumber = new int[qgSize];
			state = new int[qgSize];
			parentQueryNode = new int[qgSize];
			mappedAtPos = new boolean[qgSize];
			// Row length covers every target atom, one implicit-hydrogen code per target atom that
			// has implicit hydrogens (at most the total implicit count), and the -1 entry.
			valueToTargetAtomIndex = new int[qgSize][tgSize+tgIHCount+1];
			targetAtomMapped = new boolean[tgSize];
			queryAtomIndexToPos = new int[qgSize];
			// Room for twice as many (parent, node) pairs as there are query atoms.
			visitQueue.setMaxSize(qgSize*4);
			ringCountOfAtoms = new int[tgSize];
			if (adequateAtoms == null || qgSize * tgSize > adequateAtoms.length){
				adequateAtoms = new boolean[qgSize * tgSize];
			}
		}else{
			// When the query still fits, the target-sized arrays are checked separately against
			// the shortest row and the targetAtomMapped length.
			int minLength = 0;
			if (valueToTargetAtomIndex!= null){
				minLength = valueToTargetAtomIndex[0].length;
				for (int i = 1; i < valueToTargetAtomIndex.length; i++) {
					if ( valueToTargetAtomIndex[i].length < minLength){
						minLength = valueToTargetAtomIndex[i].length;
					}
				}
				if ( targetAtomMapped.length < minLength){
					minLength = targetAtomMapped.length;
				}
			}
			// Checks tgSize and the implicit-H total against the row length, so these rows have
			// room for implicit-H entries.
			if (valueToTargetAtomIndex == null || tgSize > minLength || tgSize+tgIHCount+1 > valueToTargetAtomIndex[0].length) {
				valueToTargetAtomIndex = new int[route.length][tgSize+tgIHCount+1];
				targetAtomMapped = new boolean[tgSize];
				ringCountOfAtoms = new int[tgSize];
			}
			
			// adequateAtoms only ever grows.
			if (qgSize * tgSize > adequateAtoms.length){
				adequateAtoms = new boolean[qgSize * tgSize];
			}
		}
	}
    
	/**
	 * Prints the pair table, tree, candidate lists and last map to standard output;
	 * queryAtomIndexToPos is printed for query atoms 0 to treeSize - 1, not by position.
	 */
	public void dump(){
		System.out.println("=== dump ===");

		for (int i = 0; i < queryMol.getAtomCount(); i++) {
			for (int j = 0; j < targetMol.getAtomCount(); j++) {
				System.out.println("adequateAtoms[ " + i + " , " + j + " ] = " + adequateAtoms[i * targetMol.getAtomCount() + j]);
			}
		}
		System.out.println("treeSize = " + treeSize);
		for (int i = 0; i < treeSize; i++) {
			System.out.println("route[ " + i + " ] = " + route[i]);
		}
		for (int i = 0; i < treeSize; i++) {
			System.out.println("baseNumber[ " + i + " ] = " + baseNumber[i]);
		}
		for (int i = 0; i < treeSize; i++) {
			System.out.println("state[ " + i + " ] = " + state[i]);
		}
		for (int i = 0; i < treeSize; i++) {
			System.out.print("valueToTargetAtomIndex[ " + i + " ] = ");
			for (int j = 0; j < valueToTargetAtomIndex[i].length; j++) {
				System.out.print(valueToTargetAtomIndex[i][j] + " ");
			}
			System.out.println();
		}
		for (int i = 0; i < treeSize; i++) {
			System.out.println("parentQueryNode[ " + i + " ]= " + parentQueryNode[i]);
		}
		for (int i = 0; i < treeSize; i++) {
			System.out.println("queryAtomIndexToPos[ " + i + " ]= " + queryAtomIndexToPos[i]);
		}
		if (lastSSMap != null){
			for (int i = 0; i < lastSSMap.length; i++) {
				System.out.println("lastSSMap["+i+"]="+lastSSMap[i]);
		
			}
			
		}
		System.out.println("=== ---- ===");
	}

	public static void main( String[] args) throws IOException {
		// Query and target share a ring skeleton; the query has one double bond, which
		// search(Molecule, Molecule) does not compare because it ignores bond types.
		String query = "C1C2CC1C=CC2";
		String target = "C1C2CC1CCC2";

		// The query is read through the importer with the smiles format and the target through
		// SmilesImport directly.
		MolInputStream mis = new MolInputStream( new ByteArrayInputStream( query.getBytes()));
		MolImporter mi = new MolImporter( mis, "smiles");
		Molecule queryMol = mi.read();
		Molecule targetMol = new Molecule();
		new SmilesImport().readMol(target, targetMol);
		search(queryMol, targetMol);
	}

	/**
	 * Ignores atom type, bond type, hybridization and charge differences, then prints each mapping
	 * as it is found.
	 */
	static void search(Molecule query, Molecule target) {
		SubstructureSearch sss = new SubstructureSearch();
		sss.setTarget(target);
		sss.setQuery(query);

		sss.setIgnoreAtomType(true);
		sss.setIgnoreBondType(true);
		sss.setIgnoreHybridization(true);
		sss.setIgnoreCharge(true);
		for (boolean found = sss.findFirst(); found; found = sss.findNext()) {
			System.out.print("match");
			printResult(sss);
			System.out.println();
		}
	}

	static void printResult(SubstructureSearch sss) {
		int[] r = sss.getResult();
		for (int i = 0; i < r.length; i++) {
			System.out.print(r[i] + ", ");
		}
	}

}
