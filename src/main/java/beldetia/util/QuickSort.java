package beldetia.util;

/**
 *
 * Simple in place recursive quick sort algorithm
 */
public class QuickSort{
	private static final boolean ASCENDING = true;
	private static int nSwaps = 0, nCompares = 0, nTabs = 0;
	

	
	/**
	   * Sort part of an array using the current swap() and compare() criteria. This
	   * version uses the middle element of the range as the pivot
	   * 
	   * @param a
	   *        The array to be sorted
	   * @param left
	   *        The starting index of the array
	   * @param right
	   *        The ending index of the array
	   */
	  public static void qsort(int []a, int left, int right)
	  {
	    // Empty or single-element ranges end the recursion. Right is inclusive, so a whole array
	    // is sorted with qsort(a, 0, a.length - 1).
	    if (left >= right)
	      return;
	
	    // move the middle element to 'left' and use it as pivot point
	    swap(a, left, (left + right) / 2);
	
	    int last = left;
	    // Elements smaller than the pivot are gathered in left+1..last; the pivot is then swapped
	    // into last, its final place.
	    for (int u = left + 1; u <= right; u++)
	      if (compare(a, left, u))
	        if (last + 1 == u)
	          last++;
	        else
	          swap(a, ++last, u);
	    if (left != last)
	      swap(a, left, last);
	
	    qsort(a, left, last - 1);
	    nTabs--;
	    qsort(a, last + 1, right);
	    nTabs--;
	  }

	  
	  private static boolean compare(int[] a, int i1, int i2)
	  {
	    nCompares++;
	    return ASCENDING ? (a[i1] > a[i2]) : a[i1] < a[i2];
	  }

	  private static void swap(int[] a, int i1, int i2)
	  {
	    nSwaps++;
	    int tmp = a[i1];
	    a[i1] = a[i2];
	    a[i2] = tmp;
	  }	
}
