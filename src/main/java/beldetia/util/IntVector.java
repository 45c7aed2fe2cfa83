/*
 * Keeps ints in data[0..count-1]; slots past count are spare capacity holding stale values, which
 * removeAllElements leaves in place. The array doubles when full, and every constructor makes it
 * at least one long so doubling never stays at zero.
 */
package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable array of ints, in the manner of java.util.Vector.
 */
public class IntVector implements Serializable {
    private static final long serialVersionUID = 1L;

    private int[] data;
    private int count;

    public IntVector() {
        this(10);
    }

    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public IntVector(int[] a) {
        data = Arrays.copyOf(a, Math.max(a.length, 1));
        count = a.length;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void addElement(int v) {
        if (count == data.length) {
            // Doubling keeps appends amortized constant: with capacity 10, the 11th add copies
            // into 20 slots.
            data = Arrays.copyOf(data, 2 * data.length);
        }
        data[count++] = v;
    }

    public void addAll(IntVector v) {
        for (int i = 0; i < v.count; i++) {
            addElement(v.data[i]);
        }
    }

    public int elementAt(int i) {
        // Only the upper bound is checked here; a negative i reaches data[i] and the array access
        // itself throws.
        if (i >= count) {
            throw new ArrayIndexOutOfBoundsException(i + " >= " + count);
        }
        return data[i];
    }

    public int firstElement() {
        return elementAt(0);
    }

    public int lastElement() {
        return elementAt(count - 1);
    }

    public int indexOf(int v) {
        for (int i = 0; i < count; i++) {
            if (data[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int v) {
        return indexOf(v) >= 0;
    }

    public void removeElementAt(int i) {
        // Called only for its bounds check, so removing at or past count throws before any
        // shifting.
        elementAt(i);
        // Shifts the tail left by one: removing index 1 from [4, 7, 9] moves 9 down, leaving [4,
        // 9].
        System.arraycopy(data, i + 1, data, i, count - i - 1);
        --count;
    }

    public boolean removeElement(int v) {
        int i = indexOf(v);
        if (i >= 0) {
            removeElementAt(i);
        }
        return i >= 0;
    }

    public void removeAllElements() {
        count = 0;
    }

    public void sort() {
        Arrays.sort(data, 0, count);
    }

    public void copyInto(int[] a) {
        System.arraycopy(data, 0, a, 0, count);
    }

    public int[] toArray() {
        return Arrays.copyOf(data, count);
    }

    public String toString() {
        return Arrays.toString(toArray());
    }
}
