package beldetia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates index tuples in odometer order with the last position varying fastest; for lengths
 * {2,3} it yields 00,01,02,10,11,12.
 */
public class BackTrack implements Enumeration, Cloneable {

  private int[] domainLengths;
  private int[] currentIdx;
  private int[] ret;
  private boolean end = false;

  /**
   * Constructs a <code>BackTrack</code> enumeration.
   * @param domain the lengths of the elements of this array are used to
   * enumerate all elements of the cartesian product of the index ranges.
   */
  public BackTrack(int[][] domain) {
    domainLengths = new int[domain.length];
    for (int i=0;i<domain.length;i++)
      domainLengths[i] = domain[i].length;
    init();
  }

  /**
   * Constructs a <code>BackTrack</code> enumeration.
   * @param domainLengths the cartesian product of index ranges with the
   * given lengths is enumerated.
   */
  public BackTrack(int[] domainLengths) {
    this.domainLengths = domainLengths;
    init();
  }

  private void init(){
    // An empty or null domain, or any zero length, makes the product empty, so enumeration ends
    // before the first element.
    if (domainLengths == null || domainLengths.length==0) {
      end = true;
      return;
    }
    end = false;
    for (int i=0;i<domainLengths.length;i++) {
      if (domainLengths[i] == 0) {
        end = true;
        return;
      }
    }
    // The first tuple is all zeros; nextElement reads it before step advances.
    currentIdx = new int[domainLengths.length]; // intentionally init to zero
    ret = new int[domainLengths.length];
  }

  /**
   * Steps to the next element of the cartesian product of
   * the index ranges.
   * @return true if a new element exists
   */
  private boolean step() {
    if (end)
      return false;
    int last = domainLengths.length-1;
    currentIdx[last] += 1;
    int i = last;
    // Carry propagation: a position that overflows resets to zero and increments its left
    // neighbour; a carry out of position 0 means every tuple has been produced.
    while (i>=0 && currentIdx[i]>=domainLengths[i]) {
      currentIdx[i] = 0;
      i--;
      if (i>=0)
        currentIdx[i] += 1;
    }
    if (i < 0)
      end = true;
    return !end;
  }

  /**
   * Tests if this enumeration contains more elements.
   * @return true if this enumeration contains more elements; false otherwise.
   */
  public boolean hasMoreElements() {
    return !end;
  };

  /**
   * Returns the next element of this enumeration, which is an array
   * of indices representing the next element of the cartesian
   * product of the index ranges passed in the constructor.
   * @return the next element of this enumeration.
   * @exception NoSuchElementException if no more elements exist.
   */
  public Object nextElement() {
    if (end)
      throw new NoSuchElementException();
    // The same ret array is returned on every call and overwritten by the next one, so callers
    // must copy it to keep a tuple.
    System.arraycopy(currentIdx, 0, ret, 0, currentIdx.length);
    step();
    return ret;
  };

  public Object clone() throws CloneNotSupportedException {
    BackTrack backTrack = (BackTrack) super.clone();
    // The clone restarts the enumeration from the first tuple, and init gives it its own index
    // arrays, so it does not share state with the original.
    backTrack.init();
    return backTrack;
  }
}
