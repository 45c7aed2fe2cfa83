package beldetia.util;

/**
 * Heap data structure
 */
public class Heap {
    
    
    public static final int MIN_HEAP = 1;
    public static final int MAX_HEAP = 2;
    
    public static class HeapException extends RuntimeException {
        private final Heap owner;
        public HeapException(Heap owner, String msg) {
            super(msg);
            this.owner = owner;
        }
    }
    
    private class Node {
        public float weight;
        public Object data;
        
        public Node(float weight, Object data) {
            this.weight = weight;
            this.data = data;
        }
        public void set(float weight, Object data) {
            this.weight = weight;
            this.data = data;
        }
    }
    
    private int type = MIN_HEAP;
    /**
     * Children of node i live at 2i and 2i+1, parent at i/2, so index 0 is its own parent and its
     * left child. The top element is always at index 0.
     */
    private Node heap[] = null;
    private int size = 0;
    
    /**
     * Creates an empty heap with specified capacity.
     */
    public Heap(int maxCapacity) {
        this.heap = new Node[maxCapacity];
    }
    
    public Heap(int maxCapacity, int type) {
        this.heap = new Node[maxCapacity];
        this.type = type;
    }
    
    /**
     * Creates a heap with specified weights.
     * @param weights array of node weights, indexed from 0
     */
    public Heap(float[] weights) {
        this.heap = new Node[weights.length];
        build(weights, null);
    }
    
    /**
     * Creates a heap with specified weights.
     * @param weights array of node weights, indexed from 0
     */
    public Heap(float[] weights, Object[] data) {
        this.heap = new Node[weights.length];
        build(weights, data);
    }
    
    
    public Heap(float[] weights, Object[] data, int type) {
        this.heap = new Node[weights.length];
        this.type = type;
        build(weights, data);
    }
    
    /**
     * Inserts a node into the heap with specified weight.
     */
    public void insert(float weight, Object data) throws HeapException {
        
        // full heap: the new element is dropped unless it is ordered before the last one
        if (size == heap.length) {
            if (!ordered(weight, size-1)) {
                return;
            }
        }
        
        int ip;
        
        // expands the heap
        if (size < heap.length) {
            heap[ip = size] = new Node(weight, data);
            
        } else { // replaces the last element
            ip = size - 1;
            heap[ip].set(weight, data);
        }
        
        // Sift up happens before size grows, and up only touches indices at or below ip, so the
        // new node is in range.
        up(ip);
        
        if (size < heap.length) {
            size++;
        }
    }
    
    public void insert(float weight) throws HeapException {
        insert(weight, null);
    }
    
    /**
     * returns minimum weight
     */
    public float findMin() throws HeapException {
        if (size == 0)
            throw new HeapException(this, "Empty heap");
        
        return heap[0].weight;
    }
    
    public Object getMinData() throws HeapException {
        if (size == 0)
            throw new HeapException(this, "Empty heap");
        
        return heap[0].data;
    }
    
    public Object getData(int index) {
        if (size == 0)
            throw new HeapException(this, "Empty heap");
        
        return heap[index].data;
    }
    
    /**
     * Deletes minimum value from the heap in log(n) time
     */
    public void deleteMin() throws HeapException {
        if (size == 0)
            throw new HeapException(this, "Empty heap");
        
        // The last node moves to the root and sinks. The vacated slot keeps its old reference.
        heap[0] = heap[--size];
        
        down(0);
    }
    
    /**
     * Decreases the key of a node in the heap.
     * @param i index of the node
     * @param newValue new value of the node
     */
    
    public void decreaseKey(int i, float newValue) throws HeapException {
        
        if (i > size)
            throw new HeapException(this, "Index out of range");
        
        // On a max heap a larger value moves up; every other change is sifted up and then sunk
        // with down.
        if ((type == MAX_HEAP) && (newValue > heap[i].weight)) {
            heap[i].weight = newValue;
            up(i);
            return;
        }
        
        heap[i].weight = newValue;
        
        up(i);
        down(i);
    }
    
    /**
     * Deletes a node with specified index.
     */
    public void delete(int i) throws HeapException {
        
        if (i > size)
            throw new HeapException(this, "Index out of range");
        
        heap[i] = heap[--size];
        
        if (size == 0) return;
        
        // The moved node came from the end of the array; it may need to move either way.
        up(i);
        down(i);
    }
    
    
    public void deleteNoSort(int i) {
        
        // Breaks the heap order; call heapify after a batch of these.
        if (size > 0) heap[i] = heap[--size];
    }
    
    public void heapify() {
        build();
    }
    
    /**
     * Number of elements in the heap.
     */
    public int size() {
        return size;
    }
    
    /**
     * Allocated space for nodes.
     */
    public int getMaxCapacity() {
        return heap.length;
    }
    
    public void clear() {
        for (int i = 0; i < size; i++) {
            heap[i] = null;
        }
        size = 0;
    }
    
    private void build(float[] weights, Object[] data) {
        
        // Data, when given, must be at least as long as weights.
        for (int i = 0; i < heap.length; i++) {
            heap[i] = new Node(weights[i], (data != null) ? data[i] : null);
        }
        size = heap.length;
        
        build();
    }
    
    private void build() {
        // Bottom-up build: every node from size/2 down to the root is sunk once.
        for (int i = size / 2; i >= 0; i--) {
            down(i);
        }
    }
    
    private void down(int i) {
        // Node i has no child when 2i is past the end.
        if (2*i >= size) return;
        int m = min(i);
        if (m != i) {
            swap(i, m);
            down(m);
        }
    }
    
    // returns the index of the minimum value in three nodes
    private int min(int parent) {
        int left = 2*parent;
        if (left >= size) return parent; // no children
        int right = left + 1;
        if (right >= size) { // only one child
            return ordered(parent, left) ? parent : left;
        }
        // both children exist
        int m = ordered(left, right) ? left : right;
        return ordered(parent, m) ? parent : m;
    }
    
    private void up(int i) {
        if (i == 0) return;
        int parent = i/2;
        if (!ordered(parent, i)) {
            swap(parent, i);
            up(parent);
        }
    }
    
    private boolean ordered(int parent, int child) {
        float pw = heap[parent].weight;
        float cw = heap[child].weight;
        // Equal weights count as ordered, so ties never swap.
        return (type == MIN_HEAP) ? pw <= cw : pw >= cw;
    }
    
    private boolean ordered(float weigth , int index) {
        float w = heap[index].weight;
        return (type == MIN_HEAP) ? weigth <= w : weigth >= w;
    }
    
    
    private void swap(int parent, int child) {
        Node w = heap[parent];
        heap[parent] = heap[child];
        heap[child] = w;
    }

}
