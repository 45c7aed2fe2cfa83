package beldetia.marvin.modules.nameimport;

/** Implements the functionality of a basic FIFO container.*/
public class FiFo {
	/** Stores the start index of the excplicitly used FIFO.*/
	private int startindex;
	
	/** Stores the index of the last element in the Vector.*/
	private int maxindex;
	
	/** the Vector serving for storing the FIFO.*/
	private int[] vector;
	
	/** Constructor creating a FIFO.*/
	public FiFo() {
		vector = new int[8]; // default capacity is 8
		startindex = 0;
		maxindex = -1;
	}
	
	/** Constructor creating a FIFO with given capacity.
	@param capacity int given capacity*/
	public FiFo(int capacity) {
		vector = new int[capacity];
		startindex = 0;
		maxindex = -1;
	}
	
	/** Resets Vector to empty.*/
	public void clear() {
		startindex = 0;
		maxindex = -1;
	}
	
	/** Gives back the size of list.
	@return size*/
	public int size() {		
		return maxindex - startindex + 1;		
	}
	
	/** Gives the head of the list.
	@return value at 'startindex' if it exits*/
	public int top() {
		// -1 also signals "empty" in top, getNext and get, so a stored -1 cannot be told apart.
		if (maxindex < startindex) {
			return -1;
		}		
		return vector[startindex];
	}
	
	/** Looks if the list is empty.
	@return true if it is else false*/
	public boolean isEmpty() {
		return maxindex == startindex - 1;
	}
	
	/** Gives the next value in the list.
	@return next value if list is not finished else -1*/
	public int getNext() {
		if (startindex > maxindex) {
			return -1;
		} else {
			startindex++;
			return vector[startindex - 1];
		}
	}
	
	/** Gives the value at the given position counted from the head of the list.
	@return the value if it exists else -1*/
	public int get(int i) {
		if (startindex + i > maxindex) {
			return -1;
		} else {
			return vector[startindex + i];
		}
	}
	
	/** Pushes a value to the top.
	@param data value to push*/
	public void add(int data) {
		if (maxindex == vector.length - 1) {
			resize();
		}
		vector[++maxindex] = data;
	}
	
	/** Pushes a group of values to the top.
	@param data field of values to push*/
	public void add(int[] data) {
		for (int i = 0; i < data.length; i++) {
			add(data[i]);
		}
	}
	
	/** Pushes values of a FiFo to the top.
	@param data field of values to push*/
	public void add(FiFo data) {
		// Uses get, so the source is not consumed. The length is fixed first, so adding a FIFO to
		// itself still terminates.
		int len = data.size();
		for (int i = 0; i < len; i++) {
			add(data.get(i));
		}
	}
	
	/** Gives an array of the values are there.
	@return array of values.*/
	public int[] toArray() {
		int len = size();
		int[] retVal = new int[len];
		for (int i = 0; i < len; i++) {
			retVal[i] = get(i);
		}
		return retVal;
	}
		
	/** Increase the Vector's length.*/
	private void resize() {
		int[] tmp = vector;
		int size = vector.length;
		// Grows by half: 8 becomes 12. The size + 1 bound covers capacities 0 and 1, where 3 *
		// (size / 2) would not grow.
		vector = new int[Math.max(3 * (size / 2), size + 1)];
		for (int i = 0; i < size; i++) {
			vector[i] = tmp[i];
		}		
	}
	
	/** Clones FiFo object.
	@return clone object (read-write)*/
	public FiFo cloneFiFo() {
		// Only the live values are copied, starting at index 0.
		FiFo retVal = new FiFo();
		retVal.add(this);
		return retVal;
	}
	
	/** Looks in the Vector, debug method.*/
	public void look() {
		if (maxindex < 0) {
			System.out.print("empty");
		}
		for (int i = startindex; i <= maxindex; i++) {
			System.out.print(vector[i] + " ");
		}
		System.out.print("\n");
	}
	
	/** Gives the String representation of the vector.
	@return the String*/
	public String toString() {
		String retVal = new String();
		
		if (maxindex < 0) {
			retVal += "";
		}
		// Starts at index 0, so values already taken by getNext are included.
		for (int i = 0; i <= maxindex; i++) {
			retVal = retVal + vector[i] + ",";
		} 
		return retVal.length() == 0 ? retVal : retVal.substring(0, retVal.length() - 1);
	}
}
