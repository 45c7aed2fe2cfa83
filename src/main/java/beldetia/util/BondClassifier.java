package beldetia.util;

import beldetia.struc.CGraph;

/**
 * Classifies bonds of a molecule graph into ring and chain bonds
 * using a depth-first search.
 */
public class BondClassifier implements RingClassifier {
	
	// connection table of the molecule graph :
	// ctab[i] is an integer array containing all the atom indices with 
	// which the ith vertex has links.
	protected int ctab[][]   = null;
	// the current search path indexed by dfs count, i.e. path[depth+1] 
	// contains the *index* of the atom at DFS depth+1.
	private int   path[]     = null;
	// coloring, visited[i] = 0 | 1 | 2 (unvisited|on path|completed)
	private int   visited[]  = null;
	// ringatom[i] is true if atom i is in a ring, false otherwise
	private boolean ringatom[] = null;
	// ringbond[i] is true if bond i is in a ring, false otherwise
	// consecutive for i>j
	private boolean ringbond[] = null;
	// indices in dfs order
	// dfs[deepth] = index of the atom visited at <deepth> in dfs
	private int   dfs[]   = null;
	// root[i] is the dfs index of the root atom of the component
	// containing vertex i.
	private int   root[] = null;
	// dfs counter, incremented as each vertex is visited
	private int   dfsindex = 0;
	// the dfs index of the component parent vertex
	private int   dfsroot = 0;
	// cursor in dfs stack
	private int   pathlen = 0;


	/**
	 * Starts with capacity 64; classify grows the arrays to a power of two when the graph needs
	 * more.
	 */
	public BondClassifier() {
		alloc(64);
	}

	public int getAtomCount() {
		return dfsindex;
	}


	public boolean isRingAtom(int i) {
		return ringatom[i];
	}


	public boolean isRingBond(int i, int j) {
		return ringbond[getBondIndex(i,j)];
	}


	public int getAtomIndex(int dfsIdx) {
		return dfs[dfsIdx];
	}


	public int getRootDFS(int i) {
		return root[i];
	}


	public void classify(CGraph graph) {
		ctab = graph.getCtab();
		int index;

		alloc(ctab.length);
		for (index = 0; index < ctab.length; index++) {
			if (visited[index]==0) {
				// Each unvisited atom starts a new connected component, recorded in root by the
				// DFS index of its first atom.
				dfsroot = dfsindex;
				traverse(index);
			}
		}
	}


	private void traverse(int index) {
	  if (visited[index] == 2)
			return;

		// Meeting an atom still on the path closes a cycle back to it.
		if (visited[index] == 1) {
			setRing(index);
			return;
		}

		visited[index] = 1;
	  root[index] = dfsroot;
		dfs[dfsindex++] = index;
		path[pathlen++] = index;
		// Skipping only the parent atom keeps the tree edge from being read as a two-atom ring.
		int prev = pathlen >= 2 ? path[pathlen-2] : -1;
		int deg = ctab[index].length;
		int j, l;

		for (l = 0; l < deg; l++) {
			j = ctab[index][l];
			if (prev != j)
				traverse(j);
		}

		visited[index] = 2;
		pathlen--;
	}


	private void setRing(int index) {
	  int i;

		int from = index;

		// Walks back along the path from the current end to the repeated atom, marking every bond
		// and atom of the closed cycle.
		for (i = pathlen-1; path[i] != index; i--) {
			ringbond[getBondIndex(from,path[i])] = true;
			ringatom[path[i]] = true;
			from = path[i];
		}
	
		ringatom[index] = true;
		ringbond[getBondIndex(from,index)] = true;
	}



	private int getBondIndex(int i, int j) {
	    	// Triangular index of the unordered pair: for i > j it is i(i-1)/2 + j, so (3,1) and
	    	// (1,3) both map to 4; i must differ from j.
	    	return i > j ? i*(i-1)/2 + j : j*(j-1)/2 + i;
	}



	private void alloc(int capacity) {
		int n;

		// n doubles from the current size (or 1) until it reaches capacity; for capacity 10 from
		// null this gives 16.
		for (n = visited != null ? visited.length : 1; n < capacity; n <<= 1)
			;

		if (visited == null || n > visited.length) {
			visited  = new int[n];
			path     = new int[n];
			dfs      = new int[n];
			root     = new int[n];
			ringatom = new boolean[n];
			// One slot per unordered atom pair, so memory grows quadratically with the atom count.
			ringbond = new boolean[n*(n-1)/2];
		}
	
		// Cleared on every call so that reused arrays from a previous classify do not leak
		// results.
		for (int i = 0; i < visited.length; i++)
			visited[i] = 0;
		for (int i = 0; i < dfs.length; i++)
			dfs[i] = -1;
		for (int i = 0; i < ringatom.length; i++)
			ringatom[i] = false;
		for (int i = 0; i < ringbond.length; i++)
			ringbond[i] = false;
		dfsindex = 0;
		pathlen = 0;
	}
}
