package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * IntArray is a growable array of integer numbers stored in fixed size blocks.
 */
public final class IntArray implements Cloneable, Serializable
{
    private int[][] elementData = new int[0][];
    private int blockCount = 0;
    private int currentCapacity = 0;
    // cache for binary search
    private int[] firstElements = null;
    /** The number of valid components in this IntArray object. */
    private int elementCount = 0;

    /**
     * IntArray uses blocks to store elements instead of one array. This is because
     * when a small block gets allocated instead of copying the whole array only the
     * previous block has to be copied. So a small block containing
     * some extra spaces is accepted. This constant defines the size of these blocks.
     */
    public static final int DEFAULT_BLOCK_SIZE = 16*1024;

    /**
     * Actual block size.
     */
    private int blockSize = DEFAULT_BLOCK_SIZE;

    /**
     * Creates an empty IntArray with the default block size.
     */
    public IntArray() {
        this(DEFAULT_BLOCK_SIZE);
    }

    /**
     * Creates an empty IntArray with the specefied block size.
     * @param blockSize
     * Block size used to store elements.
     */
    public IntArray(int blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * Copys the elements of this object into the given int[] array.
     * <p><b>NOTE:</b>The int[] array's size must be at least the size of this
     * object.</p>
     */
    public void copyInto(int anArray[]){
        // Fills from the highest index down. anArray must hold at least elementCount ints.
        for (int x = elementCount; x-- > 0; ){
            anArray[x] = elementData[x / blockSize][x % blockSize];
        }
    }

    /**
     * Converts this array to an int[] array.
     */
    public int[] toArray(){
        int [] anArray = new  int[elementCount];

        copyInto(anArray);

        return anArray;
    }

    /**
     * Sets the size of this array to the given size.
     * <p><b>NOTE: </b>This method also expands the capacity of the IntArray if needed.</p>
     */
    public void setSize(int newSize){
        ensureCapacity(newSize);
        // Shrinking leaves the old values in the blocks, and growing sets the new slots to zero.
        for (int x = elementCount; x < newSize; x++){
            elementData[x / blockSize][x % blockSize] = 0;
        }
        elementCount = newSize;
        firstElements = null;
    }

    /**
     * @return the current capacity of this IntArray.
     */
    public int capacity(){
        return currentCapacity;
    }

    /**
     * @return the size of this IntArray.
     */
    public int size(){
        return elementCount;
    }

    /**
     * @return true if this array is empty.
     */
    public boolean isEmpty(){
        return elementCount == 0;
    }

    /**
     * @return true if the element is contained within this array.
     */
    public boolean contains(int elem){
        return indexOf(elem, 0) >= 0;
    }

    /**
     * @return the index of the given element within the array or -1 if it is not contained
     * within the array.
     */
    public int indexOf(int elem){
        return indexOf(elem, 0);
    }

    /**
     * Perform a binary search for the element.
     * <p><b>NOTE: </b>The array has to be sorted for this call to succeed, else it throws
     * IllegalStateException.</p>
     */
     public int indexOfWithBinarySearch(int num){
        // The cache exists only after sort(). add, set and setWithExpansion reset it to null, so
        // any change disables binary search until the next sort.
        if(firstElements == null){
            throw new IllegalStateException("Cannot perform binary search on a non-sorted array");
        }
        // find the last block whose first element is not greater than the number
        int blockIndex = Arrays.binarySearch(firstElements, num);

        if(blockIndex < 0){
            // A miss returns -(insertion point)-1, so -r-2 is the last block whose first element
            // is <= num. For example, with firstElements {0,16384} and num 5, binarySearch gives
            // -2, which maps to block 0. A result of -1 means num is below every element.
            blockIndex = -blockIndex -2;
            if(blockIndex < 0){
                return -1;
            }
        }

        // if we are in the last block, but the blockSize doesn't divide the array's size
        // we have to be careful, as there is no more elements in this block
        int high = (blockIndex == firstElements.length-1 && elementCount % blockSize != 0) ?
                    (elementCount % blockSize - 1) : (blockSize-1);

        int pos = binarySearch(elementData[blockIndex], num, high);
        return pos < 0 ? -1 : blockIndex*blockSize + pos;
    }

    /** Standard binary search over a[0..high]. */
    private static int binarySearch(int[] a, int key, int high){
        int low = 0;

        while (low <= high) {
            int mid = (low + high) >> 1;
            int midVal = a[mid];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid;
        }
        return -1; // key not found.
    }

    /**
     * Searches the lowest index of the given value.
     * @param    value to search for the lowest index
     * @param    index currently not used, the search always starts at 0
     * @return   the lowest index of the value specified, or -1 if not found.
     */
    public int indexOf(int value, int index){
        // Scans from index 0 and ignores the index argument. The counter p stops the scan at
        // elementCount so spare slots in the last block are not matched.
        int p = 0;
        for (int x = 0; x < blockCount; x++){
            int[] block = elementData[x];
            for(int y = 0; y < blockSize; y++){
                if(p>=elementCount){
                    return -1;
                }
                if (block[y] == value){
                    return x * blockSize + y;
                }
                p++;
            }
        }
        return -1;
    }

    /**
     * @return the index of the last occurrence of the specified object in this IntArray.
     */
    public int lastIndexOf(int value){
        return lastIndexOf(value, elementCount-1);
    }

    /**
     * @return the index of the last occurrence of the specified object in this IntArray,
     * searching backwards from the specified index.
     */
    public int lastIndexOf(int elem, int index) {
        // The index is not checked against elementCount.
        for (int i = index; i >= 0; i--)
        if (elem == elementData[i / blockSize][i % blockSize])
            return i;
        return -1;
    }

    /**
     * @return the object at the given index
     */
    public int get(int index){
        if (index < 0 || index >= elementCount){
            throw new IndexOutOfBoundsException(
                                                new StringBuffer().
                                                append("Invalid index: ").
                                                append(index).
                                                append(". Element count: ").
                                                append(elementCount).toString());
        }
        return elementData[index/blockSize][index%blockSize];
    }

    /**
     * Sets the element with the given index to the specified value.
     * @param index
     * Index of the element.
     * @param value
     * The value of the element.
     */
    public void set(int index, int value){
        if(index < 0 || index >= elementCount){
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().
                        append("Invalid index: ").
                        append(index).
                        append(". Element count: ").
                        append(elementCount).toString());
        }
        setElement(index, value);
    }

    /**
     * Sets the element with the given index to the specified value. It also expands the array
     * if the index is grater then the array's size.
     * @param index
     * Index of the element.
     * @param value
     * The value of the element.
     */
    public void setWithExpansion(int index, int value){
        if(index < 0){
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().
                                                    append("Negative index: ").
                                                    append(index).toString());
        }
        if(index >= elementCount){
            setSize(index+1);
        }
        setElement(index, value);
    }

    /**
     * Sets the element and clears the binary search cache.
     */
    private void setElement(int index, int value){
        firstElements = null;
        int block = index/blockSize;
        int pos = index % blockSize;
        elementData[block][pos] = value;
    }

    /**
     * Adds an element to this IntArray.
     * @param value
     * New element to be added.
     */
    public void add(int value){
        ensureCapacity(elementCount+1);
        elementData[elementCount / blockSize][elementCount % blockSize] = value;
        elementCount++;
        firstElements = null;
    }

    /**
     * Clears this IntArray, removes all of its elements.
     */
    public void clear(){
        // Keeps the allocated blocks and capacity. Only the count and the search cache are reset.
        elementCount = 0;
        firstElements = null;
    }

    /**
     * Adds all the element from the specified IntArray to this IntArray.
     * @param other
     * Source IntArray
     * @return true if the IntArray changed.
     */
    public boolean addAll(IntArray other){
         if(other == null || other.size() == 0){
            return false;
         }

         // Growing once up front means the add loop below does not reallocate the outer array
         // repeatedly.
         ensureCapacity(elementCount + other.elementCount);

         int otherCount = other.elementCount;
         for(int i = 0; i < otherCount; i++) {
            // Source elements are indexed with the other array's block size, which may differ from
            // this one's.
            add(other.elementData[i/other.blockSize][i%other.blockSize]);
         }

         return true;
    }

    /**
     * Fills the whole IntArray with the given value.
     */
    public void fill(int value){
        for(int x = 0;x<elementCount;x++){
            elementData[x/blockSize][x%blockSize] = value;
        }
    }

    /**
     * QuickSort algorithm for IntArray.
     */
    public void sort(){
       if (elementCount>1)
           qsort(0,elementCount-1);

       // rebuild the binary search cache
       int usedBlocks = (elementCount + blockSize - 1) / blockSize;
       firstElements = new int[usedBlocks];
       // Caches each block's first element for indexOfWithBinarySearch. After a full sort these
       // are ascending.
       for(int x=0; x<usedBlocks;x++){
           firstElements[x] = elementData[x][0];
       }
    }

    /**
     * Ensures that a IntArray has the required capacity.
     */
    private void ensureCapacity(int minCapacity) {

        if(minCapacity <= currentCapacity){
            return;
        }

        int oldElementDataLength = elementData.length;

        // blockCount is the ceiling of minCapacity/blockSize. For example, 16385 elements with
        // block size 16384 need 2 blocks.
        blockCount = minCapacity/blockSize;
        if(minCapacity%blockSize > 0)blockCount++;

        if (blockCount > elementData.length) {
            // The outer array grows to 1.5x+1 blocks, so repeated adds rarely copy it. Only block
            // references are copied, never the int blocks.
            int [][] newData = new int[blockCount * 3 / 2 +1][];
            System.arraycopy(elementData, 0, newData, 0, elementData.length);
            elementData = newData;
        }

        // Allocates every new outer slot, including the spare ones. Slots below the old length
        // already hold blocks.
        for(int x=oldElementDataLength; x < elementData.length; x++){
            elementData[x] = new int[blockSize];
        }

        // Capacity counts only the blocks in use, even though spare blocks may already be
        // allocated.
        currentCapacity = blockCount*blockSize;
    }

    private void qsort(int left, int right) {
        sort1(left,right-left+1);
    }

    /**
     * Sorts the specified sub-IntArray into ascending order.
     */
    private void sort1(int off, int len) {
        int hi =  off+len-1;

        int loBlock = off/blockSize;
        int hiBlock = hi/blockSize;
        // A range inside one block is sorted directly with Arrays.sort.
        if(loBlock == hiBlock){
            int loPos =  off%blockSize;
            int hiPos =  hi%blockSize;

            int [] block = elementData[loBlock];
            Arrays.sort(block, loPos, hiPos+1);
            return;
        }
                 // Insertion sort on smallest arrays
        if (len < 7) {
        for (int i=off; i<len+off; i++)
            for (int j=i; j>off && (compare(j-1,j)) ; j--)
                swap(j, j-1);
        return;
        }

        // Choose a partition element, v
        int m = off + len/2;       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len/8;
                l = med3(l, l+s, l+2*s);
                m = med3(m-s,   m, m+s);
                n = med3(n-2*s, n-s, n);
            }
            m = med3(l, m, n); // Mid-size, med of 3
    }
        int v = elementData[m/blockSize][m%blockSize];

    // Establish Invariant: v* (<v)* (>v)* v*
    int a = off, b = a, c = off + len - 1, d = c;
    while(true) {
        int bValue;
        while (b <= c && (bValue = elementData[b/blockSize][b%blockSize]) <= v) {
        if (bValue == v)
            swap(a++, b);
        b++;
    }
        int cValue;
        while (c >= b && (cValue = elementData[c/blockSize][c%blockSize]) >= v) {
        if (cValue == v)
            swap(c, d--);
        c--;
    }
        if (b > c)
        break;
        swap(b++, c--);
    }

        // Swap partition elements back to middle
    int s, n = off + len;
    // Moves the equal-to-v runs from the ends into the center, between the smaller and larger
    // parts.
    s = Math.min(a-off, b-a  );  vecswap(off, b-s, s);
    s = Math.min(d-c,   n-d-1);  vecswap(b,   n-s, s);

        // Recursively sort non-partition-elements
        if ((s = b-a) > 1)
        sort1(off, s);
    if ((s = d-c) > 1)
        sort1(n-s, s);
    }

    /**
     * Returns the index of the median of the three indexed elements.
     */
    private int med3(int a, int b, int c) {
      int aValue = elementData[a/blockSize][a%blockSize];
      int bValue = elementData[b/blockSize][b%blockSize];
      int cValue = elementData[c/blockSize][c%blockSize];

      return (aValue < bValue ?
      (bValue < cValue ? b : aValue < cValue ? c : a) :
      (bValue > cValue ? b : aValue > cValue ? c : a));
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private void vecswap(  int a, int b, int n) {
    for (int i=0; i<n; i++, a++, b++){
        swap(a,b);
    }
    }

    private boolean compare(int index1, int index2){
    return elementData[index1/blockSize][index1%blockSize] >
                    elementData[index2/blockSize][index2 % blockSize];
    }

    private void swap(int index1, int index2){
        int[] block1 = elementData[index1/blockSize];
        int offset1 = index1%blockSize;
        int[] block2 = elementData[index2/blockSize];
        int offset2 = index2%blockSize;
        int tmp =  block1[offset1];
        block1[offset1] = block2[offset2];
        block2[offset2] = tmp;
    }

    // for test
    public static void main(String args[]){

        // Self-test: adds 4,000,000 ascending values, sorts them, and checks that binary search
        // finds each value at its own index.
        IntArray iv = new IntArray();
        int count = 4000000;
        for(int x=0;x<count;x++){
            iv.add(x);
        }
		System.err.println("---------");
        iv.sort();
		System.err.println("---------");
        for(int x=0;x<count;x++){
            if(iv.indexOfWithBinarySearch(x) != x){
                System.err.println("Binary search error !!! "+x);
                break;
            }
        }

    }

}
