package beldetia.util;

public final class ArrayTools
{
  /**
   * Returns argument if it is not null and long enough, otherwise
   * returns a newly allocated array.
   */
  public static int[] initArray(int[] arr, int n) {
    if (arr == null || arr.length < n)
      return new int[n];
    else
      return arr;
  }

  public static long[] initArray(long[] arr, int n) {
    if (arr == null || arr.length < n)
      return new long[n];
    else
      return arr;
  }

  /**
   * Returns argument if it is not null and long enough, otherwise
   * returns a newly allocated extended array containing
   * the original values of the specified array when available.
   */
  public static int[] extendArray(int[] arr, int n) {
    if (arr == null || arr.length < n) {
      // The new length is padded by 10 beyond the requested size so that repeated growth by small
      // steps does not reallocate every time; for example, n = 5 on a null array yields length 15.
      n += 10;
      int[] newarr = new int[n];
      if (null != arr)
        System.arraycopy(arr, 0, newarr, 0, arr.length);
      return newarr;
    }
    else
      return arr;
  }

  /**
   * Returns argument if it is not null and long enough, otherwise
   * returns a newly allocated extended array containing
   * the original values of the specified array when available.
   */
  public static long[] extendArray(long[] arr, int n) {
    if (arr == null || arr.length < n) {
      // Padded by 10 like the int variant; elements past the old length are zero.
      n += 10;
      long[] newarr = new long[n];
      if (null != arr)
        System.arraycopy(arr, 0, newarr, 0, arr.length);
      return newarr;
    }
    else
      return arr;
  }

  /**
   * Returns argument if it is not null and long enough, otherwise returns
   * a newly allocated array.
   */
  public static boolean[] initArray(boolean[] arr, int n) {
    if (arr == null || arr.length < n)
      return new boolean[n];
    else
      return arr;
  }

  /**
   * Initializes array with the given length. If current value of the
   * passed array is null or it is not long enough, a new array
   * is allocated (reserved).<br>
   * Elements of the returned array will contain
   * <code>defaultvalue</code>.
   *
   * @return initialized array
   */
  public static int[] initArrayAndFill(int[] arr, int n, int defaultvalue) {
    if (arr == null || arr.length < n) {
      arr = new int[n];
      // A fresh array is already all zeros, so filling with 0 would be redundant work.
      if (defaultvalue == 0) return arr;
    }
    // Reached also when the passed array was long enough: the whole existing array is overwritten,
    // including elements beyond n.
    fillArray(arr,defaultvalue);
    return arr;
  }

  /**
   * Initializes array with the given length.
   * If current value of the passed array is null or it is not long enough,
   * a new array is allocated (reserved), otherwise the passed array is
   * returned unchanged.<br>
   * Elements of the reserved array will contain
   * <code>defaultvalue</code>.
   *
   * @return initialized array
   */
  public static int[] initArray(int[] arr, int n, int defaultvalue) {
    if (arr == null || arr.length < n) {
      arr = new int[n];
      // Only a newly allocated array is filled; a passed array that is long enough is returned
      // with its contents untouched.
      if (defaultvalue == 0) return arr;
      fillArray(arr,defaultvalue);
    }
    return arr;
  }

  /**
   * Fills the array with the passed value.
   */
  public static void fillArray(int[] arr, int defaultvalue) {
    if (arr == null) return;
    for (int i=0;i<arr.length;i++) arr[i] = defaultvalue;
  }

  /**
   * Checks if the given integer exists in the given array.
   */
  public static boolean foundInArray(int[] array, int number) {
    // Throws NullPointerException on a null array, since its length is read before searching.
    if (indexInArray(array,array.length, number) == -1)
      return false;
    else
      return true;
  }

  public static boolean foundInArray(long[] array, long number) {
      return indexInArray(array, array.length, number) != -1L;
  }
  
  /**
   * Search for the parameter number in the array and returns its index.
   * @return index of the number in the array or -1 if it is not present.
   */
  public static int indexInArray(int[] array, int number) {
    return indexInArray(array, array.length, number);
  }
  
  public static long indexInArray(long[] array, long number) {
      return indexInArray(array, array.length, number);
  }
  
  /**
  * Search for the parameter string in the array and returns its index.
  * @return index of the string in the array or -1 if it is not present.
  */
  public static int indexInArray(String[] array, String str) {
    return indexInArray(array, 0, array.length, str);
  }

 /**
  * Search for the parameter number in the array and returns its index.
  * @return index of the number in the array or -1 if it is not present.
  */
  public static int indexInArray(int[] array, int to, int number) {
    // Only the first "to" elements are searched; "to" larger than the array length throws
    // ArrayIndexOutOfBoundsException.
    int ret;
    ret = -1;
    for (int x = 0;x < to;x++) {
      if (array[x] == number) return x;
    }
    return ret;
  }
  
  /**
   * Returns the position widened to long, or -1 when absent.
   */
  public static long indexInArray(long[] array, int to, long number) {
      for (int x = 0; x < to; x++) {
          if (array[x] == number) {
              return x;
          }
      }
      return -1;
  }
  
 /**
  * Search for the parameter string in the array and returns its index.
  * @return index of the string in the array or -1 if it is not present.
  */
  public static int indexInArray(String[] array, int to, String str) {
    return indexInArray (array, 0, to, str);
  }

 /**
  * Search for the parameter string in the array and returns its index.
  * @return index of the string in the array or -1 if it is not present.
  */
  public static int indexInArray(String[] array, int from, int to, String str){
    int ret;
    ret = -1;
    // The bound is clipped to the array length, so an oversized "to" is tolerated, but a null
    // element throws NullPointerException.
    for (int x = from;x < array.length && x < to;x++) {
      if (array[x].equals(str)) return x;
    }
    return ret;
  }

  /**
   * Returns argument if it is not null and long enough, otherwise
   * returns a newly allocated extended array containing
   * the original values if available.
   */
  public static String[] extendArray(String[] arr, int n) {
    if (arr == null || arr.length < n) {
      // Padded by 10 as in the numeric variants; added slots are null.
      n += 10;
      String[] newarr = new String[n];
      if (null != arr)
        System.arraycopy(arr, 0, newarr, 0, arr.length);
      return newarr;
    }
    else
      return arr;
  }

  /**
   * Returns argument if it is not null and long enough, otherwise
   * returns a newly allocated extended array containing
   * the original rows if available; the added rows are null.
   */
  public static int[][] extendArray(int[][] arr, int n) {
    if (arr == null || arr.length < n) {
      n += 10;
      // Only the row references are copied, so the new array shares the original rows with the old
      // one.
      int[][] newarr = new int[n][];
      if (null != arr)
        System.arraycopy(arr, 0, newarr, 0, arr.length);
      return newarr;
    }
    else
      return arr;
  }

  /**
   * Returns an extended array with one element added.
   */
  public static int[] extendArrayWithOne(int[] arr) {
    // A null argument is treated as empty, giving a one-element array holding zero.
    int len = arr == null ? 0 : arr.length;
    int[] newarr = new int[len+1];
    if (null != arr)
      System.arraycopy(arr, 0, newarr, 0, len);
    return newarr;
  }

  /**
   * Binary search in an array for a specific number between
   * two specific array positions.
   *
   * @return the index of the key if the search is successful. Otherwise returns
   * (-(insertion point) - 1) when there is no exact match.
   */
  public static int binarySearch(int[] a, int key, int low, int high) {
    // The range [low, high] is inclusive and must be sorted ascending; with duplicates any
    // matching index may be returned.
    while (low <= high) {
      // low + high can overflow for indices above about 2^30, making mid negative.
      int mid = (low + high) >> 1;
      int midVal = a[mid];

      if (midVal < key)
        low = mid + 1;
      else if (midVal > key)
        high = mid - 1;
      else
        return mid; // key found
    }
    // Encodes the insertion point so a caller can tell "absent" from index 0; for example,
    // insertion point 0 gives -1.
    return -(low + 1);  // key not found.
  }

  /**
   * Search for the given number in the given interval of the sorted
   * array.
   * @return the position of the first occurrence of the item in the
   * interval, or -1 if none is found.
   */
  public static int binarySearchForFirst(int[] array, int key, int low, int high) {
    // Invariant: array[l] < key and array[h] >= key, with l and h starting one outside the
    // inclusive range as sentinels that are never read.
    int l = low - 1;
    int h = high + 1;
    while (h - l > 1) {
      int m = (l + h) >> 1;
      if (array[m] < key) {
        l = m;
      } else {
        h = m;
      }
    }
    // h == high + 1 means every element in the range is smaller than key; the check comes first so
    // array[h] is never read out of range.
    if (h == high + 1 || array[h] != key)
      return -1;
    else
      return h;
  }

  /**
   * Initializes array with the given length, fills the currently
   * allocated part (if array is already large enough) with the passed
   * value.
   * If current value of the passed array is null or it is not long enough,
   * a new array is allocated (reserved).<br>
   * Elements of the reserved array will contain
   * <code>defaultvalue</code>.
   *
   * @return initialized array
   */
  public static boolean[] initBooleanArrayAndFill(boolean[] arr, int n, boolean defaultValue) {
    if (arr == null || arr.length < n) {
      arr = new boolean[n];
      // A new boolean array already holds false, so no fill is needed.
      if (defaultValue == false) return arr;
    }
    // Like initArrayAndFill, this overwrites the whole passed array, not only its first n
    // elements.
    fillBooleanArray(arr,defaultValue);
    return arr;
  }

  /**
   * Fills the array with the passed value.
   */
  public static void fillBooleanArray(boolean[] arr, boolean value) {
    if (arr == null) return;
    for (int i=0;i<arr.length;i++) arr[i] = value;
  }

  /**
   * Sorts the array in descending order.
   */
  public static void sortDescending(int[] a) {
    int x, i;
    int n = a.length;
    // Insertion sort, O(n^2) in the worst case; it is stable because equal elements are not
    // shifted past each other.
    for (int j = 1;j < n;j++) {
      x = a[j];
      i = j-1;
      while ((i >= 0) && (a[i] < x)) {
        a[i+1] = a[i];
        i--;
      }
      a[i+1] = x;
    }
  }

  /**
   * Sorts the array a in descending order. Array b is processed the same way.
   */
  public static void sortDescending(int[] a, int[] b) {
    int x, y, i;
    int n = a.length;
    // b must be at least as long as a; b is permuted in step with a, so pairs stay aligned.
    for (int j = 1;j < n;j++) {
      x = a[j];
      y = b[j];
      i = j-1;
      while ((i >= 0) && (a[i] < x)) {
        a[i+1] = a[i];
        b[i+1] = b[i];
        i--;
      }
      a[i+1] = x;
      b[i+1] = y;
    }
  }

}
