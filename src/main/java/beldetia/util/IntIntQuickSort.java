package beldetia.util;

/**
 * In place quick sort of an int key array that carries a second int array along,
 * so that values[i] stays paired with keys[i].
 */
public class IntIntQuickSort {

    private final int order;
    private final int[] keys;
    private final int[] values;

    /**
     * @param order  1 for ascending, -1 for descending order of the keys
     * @param keys   the array sorted
     * @param values the array permuted like the keys
     */
    public IntIntQuickSort(int order, int[] keys, int[] values) {
        this.order = order;
        this.keys = keys;
        this.values = values;
    }

    /** Sorts the range left..right, both inclusive. */
    public void qsort(int left, int right) {
        if (left >= right) {
            return;
        }
        // The middle element becomes the pivot at left, which avoids quadratic time on input that
        // is already sorted.
        swap(left, (left + right) / 2);
        int last = left;
        for (int u = left + 1; u <= right; u++) {
            // Keys that come before the pivot in the requested order gather at left+1..last; equal
            // keys stay right of last.
            if (order * (keys[u] - keys[left]) < 0) {
                swap(++last, u);
            }
        }
        // The pivot lands at last, its final place; the two sides are then sorted separately.
        swap(left, last);
        qsort(left, last - 1);
        qsort(last + 1, right);
    }

    private void swap(int i, int j) {
        int t = keys[i];
        keys[i] = keys[j];
        keys[j] = t;
        t = values[i];
        values[i] = values[j];
        values[j] = t;
    }
}
