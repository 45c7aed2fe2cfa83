/*
 * Checks that an IntArray built with argument 4 and filled with ten values sorts them, finds them
 * by binary search and forgets them after clear.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntArrayTest {

    @Test
    public void sortsAcrossBlocksAndFindsByBinarySearch() {
        IntArray a = new IntArray(4);
        // The values 0 to 9 are added out of order, so get(i) == i can only hold after sort().
        for (int v : new int[] {9, 2, 7, 0, 5, 3, 8, 1, 6, 4}) a.add(v);
        a.sort();
        for (int i = 0; i < 10; i++) {
            assertEquals(i, a.get(i));
            assertEquals(i, a.indexOfWithBinarySearch(i));
        }
        // Values just above and below the stored range must give -1.
        assertEquals(-1, a.indexOfWithBinarySearch(10));
        assertEquals(-1, a.indexOfWithBinarySearch(-1));
    }

    @Test
    public void clearedArrayForgetsTheOldElements() {
        IntArray a = new IntArray(4);
        for (int i = 0; i < 10; i++) a.add(i);
        a.sort();
        a.clear();
        // After clear the old 0 is no longer found by linear search.
        assertEquals(-1, a.indexOf(0));
        a.add(6);
        a.add(5);
        a.sort();
        // 8 was among the old contents; a search over the new sorted values 5 and 6 must not reach
        // it.
        assertEquals(-1, a.indexOfWithBinarySearch(8));
        a.setSize(3);
        // Growing to 3 exposes a slot past the two added values, which must read 0 and not the old
        // value 2.
        assertEquals(0, a.get(2));
    }
}
