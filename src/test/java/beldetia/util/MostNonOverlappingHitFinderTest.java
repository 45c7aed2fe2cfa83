/*
 * Checks that MostNonOverlappingHitFinder returns every largest set of disjoint hits, each set
 * once.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class MostNonOverlappingHitFinderTest {

    @Test
    public void findsEachLargestSetOfDisjointHitsOnce() {
        // Overlaps leave at most two disjoint hits; -4 shares nothing with 4.
        int[][] hits = {{3, 2, 4}, {1, 2, 3}, {4, 5, 6}, {5, 6, -4}};
        int[][][] result = new MostNonOverlappingHitFinder().getNonOverlappingHits(hits);
        TreeSet<String> sets = new TreeSet<>();
        // Hits and sets are collected as sorted strings, so the order of the result does not
        // matter.
        for (int[][] set : result) {
            TreeSet<String> members = new TreeSet<>();
            for (int[] hit : set) members.add(Arrays.toString(hit));
            sets.add(members.toString());
        }
        assertEquals("[[[1, 2, 3], [4, 5, 6]], [[1, 2, 3], [5, 6, -4]], [[3, 2, 4], [5, 6, -4]]]",
                sets.toString());
        assertEquals(3, result.length);
    }
}
