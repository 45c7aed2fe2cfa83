package beldetia.util;

import java.util.ArrayList;

/**
*	Finds the biggest set of non-overlapping hits from a list
*	of hits.
*/
public class MostNonOverlappingHitFinder {

	/**
	 * Holds the selections of the largest size found so far; it is cleared when a larger one
	 * appears.
	 */
	ArrayList hitList;
	private int[][] hits;

	public int[][][] getNonOverlappingHits(int[][] hits) {
		this.hits = hits;
		numberOfHits = hits.length;
		hitList = new ArrayList();
		selection = new boolean[numberOfHits];
		selectedCount = 0;
		maxSelectedCount = 0;
		// Atom indexes must be below MAX_ATOMS, or marking them throws
		// ArrayIndexOutOfBoundsException.
		usedAtoms = new boolean[MAX_ATOMS];
		addNewHit();
		// The search reaches the same set of hits in different orders, so these duplicates are
		// removed here.
		ArrayList uniqueList = new ArrayList();
		int size = hitList.size();
		for (int x = 0; x < size; x++) {
			int[][] hit = (int[][])hitList.get(x);
			boolean found = false;
			int listSize = uniqueList.size();
			for (int y = 0; y < listSize; y++) {
				if (sameHits(hit, (int[][])(uniqueList.get(y)))) {
					found = true;
					break;
				}
			}
			if (! found) uniqueList.add(hit);
		}
		size = uniqueList.size();
		int[][][] result = new int[size][][];
		for (int x = 0; x < size; x++) result[x] = (int[][])uniqueList.get(x);
		return result;
	}

	/**
	 * Arrays are compared by reference, not content, and only hit1's length is used, so both sets
	 * are assumed to be the same size; this holds because every stored set has maxSelectedCount
	 * entries.
	 */
	private boolean sameHits(int[][] hit1, int[][] hit2) {
		int size = hit1.length;
		int[] hit;

		for (int x = 0; x < size; x++) {
			hit = hit1[x];
			boolean found = false;
			for (int y = 0; y < size; y++) {
				if (hit == hit2[y]) {
					found = true;
					break;
				}
			}
			if (! found) return false;
		}
		return true;
	}

	/**	The number of hits which are currently in selection.	*/
	private int selectedCount = 0;
	private int maxSelectedCount = 0;
	/**
	*	If selection[x] is true, than hits[x] is a member of the actual
	*	selection.
	*/
	private boolean[] selection = null;
	private boolean[] usedAtoms = null;

	/**	Number of hits = hits.length;	*/
	private int numberOfHits;

	private static final int MAX_ATOMS = 2000;

	/**
	*	Tries to add an {@link #hits[x]} hit, where selection[x] == false.
	*	Only noncolliding hits are added to selection. When adding a new hit,
	*	calls itself recursively to add more hits.
	*/
	private final boolean addNewHit() {
		// Exhaustive backtracking, exponential in the number of hits. Negative atom indexes are
		// ignored for overlap.
		boolean added = false;
		for (int x = 0; x < numberOfHits; x++) {
			if (selection[x]) continue;
			int[] hit = hits[x];
			int length = hits[x].length;
			boolean contains = false;
			for (int y = 0; y < length; y++) {
				int index = hit[y];
				if (index < 0) continue;
				if (usedAtoms[index] == true) {
					contains = true;
					break;
				}
			}
			if (contains) continue;
			selection[x] = true;
			for (int y = 0; y < length; y++) {
				int index = hit[y];
				if (index < 0) continue;
				usedAtoms[index] = true;
			}
			selectedCount++;
			boolean addedMore = addNewHit();
			// Only a maximal selection, one that could not be extended, is recorded, and only if
			// it is at least as large as the best so far.
			if (! addedMore && selectedCount >= maxSelectedCount) {
				if (selectedCount > maxSelectedCount) {
					maxSelectedCount = selectedCount;
					hitList.clear();
				}
				int[][] newHit = new int[selectedCount][];
				int p = 0;
				for (int y = 0, sLength = selection.length; y < sLength; y++) {
					if (selection[y]) newHit[p++] = hits[y];
				}
				hitList.add(newHit);
				added = true;
			}
			// Undo the choice so that later branches start from the same state.
			selection[x] = false;
			for (int y = 0; y < length; y++) {
				int index = hit[y];
				if (index < 0) continue;
				usedAtoms[index] = false;
			}
			selectedCount--;
		}
		return added;
	}

	/**
	*	Runs the finder on a fixed set of sample hits and prints the result.
	*/
	public static void main(String[] args) {
		// Example: {1,2,3} and {4,5,6} do not overlap; -4 in the last hit is ignored.
		int[][] hits = new int[][] {
			{3,2,4},
			{1,2,3},
			{4,5,6},
			{5,6,-4}
		};
		MostNonOverlappingHitFinder f = new MostNonOverlappingHitFinder();
		int[][][] result = f.getNonOverlappingHits(hits);
		for (int x = 0; x < result.length; x++) {
			int[][] hitSet = result[x];
			for (int y = 0; y < hitSet.length; y++) {
				int[] hit = hitSet[y];
				for (int z = 0; z < hit.length; z++) {
					System.err.print(hit[z] + "  ");
				}
				System.err.println("");
			}
			System.err.println("--------");
		}
	}

}
