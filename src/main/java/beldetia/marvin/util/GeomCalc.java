package beldetia.marvin.util;

/**
 * Provides an interface to perform vector/matrix
 * transformations on pooled vectors and matrices that are
 * referenced by integer indices.<br><br>
 *
 * The main allocation and access methods are:
 * <ol>
 * <li>newVector(...) - returns a reference of a newly
 * created vector</li>
 * <li>newMatrix(...) - returns a reference of a newly
 * created matrix</li>
 * <li>getVector(...) - returns the real values of the given
 * vector</li>
 * <li>getMatrix(...) - returns the real values of the given
 * matrix</li>
 * <li>deleteVector(...) - expires the given vector and makes
 * it free</li>
 * <li>deleteMatrix(...) - expires the given matrix and makes
 * it free</li>
 * <li>setVector(...) - sets a new value(s) for a given
 * vector reference</li>
 * <li>setMatrix(...) - sets a new value(s) for a given
 * matrix reference</li>
 * </ol>
 * Vectors are stored in arrays of 4 elements. The last one is a
 * normalization parameter, set by default to be 1 for each vector.
 * Matrices are stored in arrays of 16 elements.
 */
public class GeomCalc {

public static final int DEFAULT_VECTOR_CAPACITY = 64;
public static final int DEFAULT_MATRIX_CAPACITY = 256;

// GeomCalcException /////////////////////////////////////////
/**
 * Thrown on internal inconsistencies of the vector/matrix pools.
 */
public static class GeomCalcException extends RuntimeException {

public GeomCalcException(String msg) {
    super(msg);
}

}

//////////////////////////////////////////////////////////////






// Queue /////////////////////////////////////////////////////
/**
 * A very simple implementation of a Queue. It can store
 * integers only and it designed to have a fixed size.
 * In case of getting too many items or putting out
 * some of the <code>Underflow</code> or <code>Overflow</code>
 * exceptions are thrown.
 */
private static class Queue {

public static class Overflow extends Exception {
    private final Queue queue;
    public Overflow(Queue queue) {super("Queue overflow"); this.queue=queue;}
}

public static class Underflow extends Exception {
    private final Queue queue;
    public Underflow(Queue queue) {super("Queue underflow"); this.queue=queue;}
}

//////////////////////////////////////////////////////////////

private int first = 0;
private int last  = 0;
private boolean empty = true;
private int[] items = null;

public Queue(int capacity) {
    items = new int[capacity];
}

/**
 * Places an item to the end of the Queue
 */
public void push(int item) throws Overflow {
    // A ring buffer where first == last means either empty or full, so the separate empty flag
    // tells the two apart.
    if(!empty && last == first)
        throw new Overflow(this);

    empty = false;
    items[last] = item;
    last=(last+1)%items.length;
}

/**
 * Getting the item on the top of the Queue and removes it.
 */
public int pop() throws Underflow {
    if(empty) throw new Underflow(this);

    int item = items[first];
    first = (first + 1)%items.length;
    // The queue becomes empty exactly when first catches up with last after a pop.
    empty = first==last;

    return item;
}


public boolean isEmpty() {
    return empty;
}

/**
 * Increases the capacity of the Queue: doubles it below 65536,
 * otherwise adds 32768. The queue is filled with the newly
 * available indices.
 * @return new capacity of the Queue
 */
 public int increaseCapacity() {
   // Only called when the queue is empty, so the old contents can be dropped: every old index is
   // allocated, and the queue is refilled with the new indices old length .. new length-1.
   // Example: 64 grows to 128 and the queue holds 64..127; 0x10000 grows to 0x18000.
   int newLength = items.length;
   newLength += (items.length < 0x10000) ? items.length : 32768;
   int[] newitems = new int[newLength];
   first = 0;
   // The queue is now full, so first == last marks "full", not "empty"; last wraps to 0 only
   // through the push modulo, which keeps the ring consistent.
   empty = false;
   // After this loop last == newLength - old length, the count of new indices, which is where the
   // next push goes.
   for(last = first; last < newLength-items.length; ++last)
     newitems[last] = items.length + last;
   return (items = newitems).length;
 }
} // end of Queue private static class


private static int vectorCapacity = 64;
private static int matrixCapacity = 256;

private static float[][] vectors = new float[vectorCapacity][4];
private static float[][] matrices = new float[matrixCapacity][16];

private static Queue freeVectorIndices = null;
private static Queue freeMatrixIndices = null;
private static boolean[] allocatedVectorIndices=null;
private static boolean[] allocatedMatrixIndices=null;


// index 0 of the vectors and matrices is never handed out
static {
    // Index 0 is left out of both free queues, so it is never handed out; deleteVector(0) and
    // deleteMatrix(0) return early because of this.
    try {
        freeVectorIndices = new Queue(vectorCapacity);
        freeMatrixIndices = new Queue(matrixCapacity);

        // The queue has room for capacity items but only capacity-1 are pushed, so it is not full
        // and one slot stays unused.
        for(int i = 1; i < vectorCapacity; i++)
            freeVectorIndices.push(i);

        for(int i = 1; i < matrixCapacity; i++)
            freeMatrixIndices.push(i);

        allocatedVectorIndices = new boolean[vectorCapacity];
        allocatedMatrixIndices = new boolean[matrixCapacity];
    } catch(Exception c) {
        throw new RuntimeException("Internal Fatal Error: "+c);
    }

}

///////////////// Vector functions ////////////////////

/**
 * Gives a "formatted" output of a vector
 * for debugging purposes
 */
public static String vectorToString(int vIdx) {
    float[] v = vectors[vIdx];

    return
        "| " + v[0] + " |\n"+
        "| " + v[1] + " |\n"+
        "| " + v[2] + " |\n"+
        "| " + v[3] + " |\n";
}



/**
 * Returns an vectorIndex of a newly allocated Vector
 * initialised to zeros
 */
public static synchronized int newVector() {
    // The queue is grown only when empty, which increaseCapacity relies on to discard the old
    // contents.
    if(freeVectorIndices.isEmpty()) increaseVectorCapacity();
    try {
        // Underflow cannot happen after growth unless the capacity increase failed; it is reported
        // as too many allocations.
        int i = freeVectorIndices.pop();
        allocatedVectorIndices[i] = true;
        vectors[i][0] = 0.0f;
        vectors[i][1] = 0.0f;
        vectors[i][2] = 0.0f;
        // The fourth element is the homogeneous coordinate and defaults to 1 for a point.
        vectors[i][3] = 1.0f;
        return i;
    } catch(Queue.Underflow u) {
        u.printStackTrace();
        throw new GeomCalcException("Fatal internal error: "+
                                    "too many vectors have been allocated. ");
    }
}

/**
 * Returns a clone of an Vector allocating a new element.
 *
 * @param vIdx index of the vector to be cloned
 */
public static synchronized int newVector(int vIdx) {
    if(freeVectorIndices.isEmpty()) increaseVectorCapacity();
    try {
        int i = freeVectorIndices.pop();
        allocatedVectorIndices[i] = true;
        vectors[i][0] = vectors[vIdx][0];
        vectors[i][1] = vectors[vIdx][1];
        vectors[i][2] = vectors[vIdx][2];
        // The homogeneous coordinate of the source is not copied; the clone always gets 1.
        vectors[i][3] = 1.0f;
        return i;
    } catch(Queue.Underflow u) {
        throw new GeomCalcException("Fatal internal error: "+
                                    "too many vectors have been allocated.");
    }
}

public static synchronized int newVector(float x, float y, float z)
throws GeomCalcException {
    if(freeVectorIndices.isEmpty()) increaseVectorCapacity();
    try {
        int i = freeVectorIndices.pop();
        allocatedVectorIndices[i] = true;
        vectors[i][0] = x;
        vectors[i][1] = y;
        vectors[i][2] = z;
        vectors[i][3] = 1.0f;
        return i;
    } catch(Queue.Underflow u) {
        throw new GeomCalcException("Fatal internal error: "+
                                    "too many vectors have been allocated.");
    }
}

public static synchronized int newVector(float[] xyz)
throws GeomCalcException {
    if(freeVectorIndices.isEmpty()) increaseVectorCapacity();
    try {
        int i = freeVectorIndices.pop();
        allocatedVectorIndices[i] = true;
        vectors[i][0] = xyz[0];
        vectors[i][1] = xyz[1];
        vectors[i][2] = xyz[2];
        vectors[i][3] = 1.0f;
        return i;
    } catch(Queue.Underflow u) {
        throw new GeomCalcException("Fatal internal error: "+
                                    "too many vectors have been allocated.");
    }
}


/**
 * Deletes Vector at position i in vector. Does nothing if
 * <code>i</code> equals to zero.
 * @param i index of vectors
 */
public static synchronized void deleteVector(int i)
throws GeomCalcException {
    // Index 0 is never allocated, so deleting it is a no-op instead of failing the allocation
    // check.
    if(i==0) return;

    // Deleting an index that is not allocated throws here, which stops the same index from being
    // pushed twice onto the free queue.
    checkAllocatedVector(i);
    try {
        // The push happens before the flag is cleared, so on overflow the vector stays marked as
        // allocated.
        freeVectorIndices.push(i);
        allocatedVectorIndices[i] = false;
    } catch(Queue.Overflow o) {
        throw new GeomCalcException("Fatal internal error: "+
                                    "inconsistency.");
    }
}

/**
 * Returns Vector at position vectorIndex in vector
 *
 * @param vectorIndex index of vectors
 */
public static float[] getVector(int vectorIndex) {
    // Returns the pooled array itself, not a copy; writes to it change the pooled vector, and a
    // later capacity increase replaces the pool but keeps the same row arrays.
    return vectors[vectorIndex];
}

public static float[] getFloatVector(int vectorIndex) {
    float[] ret = new float[3];
    System.arraycopy(vectors[vectorIndex], 0, ret, 0, 3);
    return ret;
}

public static float[] getVectorAsArray(int vectorIndex) {
    float[] ret = new float[4];
    System.arraycopy(vectors[vectorIndex], 0, ret, 0, 4);
    return ret;
}

//get*** methods don't require vector to be allocated
//makes implementating renderers easier
public static float getX(int vectorIndex) {
    return vectors[vectorIndex][0];
}

public static float getY(int vectorIndex) {
    return vectors[vectorIndex][1];
}

public static float getZ(int vectorIndex) {
    return vectors[vectorIndex][2];
}

public static float get(int vectorIndex, int i) {
    return vectors[vectorIndex][i];
}

/**
 *
 * Sets Vector value  at position vectorIndex in vector
 *
 * @param vectorIndex index of vectors
 */
public static void setVector(int vectorIndex, float x, float y, float z)
throws GeomCalcException {
    checkAllocatedVector(vectorIndex);
    float[] v = vectors[vectorIndex];

    v[0] = x;
    v[1] = y;
    v[2] = z;
    v[3] = 1.0f;
}

/**
 * Sets the value of the vector <code>vectorIndex</code> to the
 * value of <code>coords</code>. The <code>coords</code> may be
 * a 3 or a 4 element array (the 4-th element corresponds to the
 * 4-th value of the transformed homogeneous coordinates).
 */
public static void setVector(int vectorIndex, float[] coords)
throws GeomCalcException {
    checkAllocatedVector(vectorIndex);
    float[] v = vectors[vectorIndex];

    v[0] = coords[0];
    v[1] = coords[1];
    v[2] = coords[2];

    // A 4-element array keeps its homogeneous coordinate; any other length resets it to 1.
    if(coords.length==4)
        v[3] = coords[3];
    else
        v[3] = 1.0f;
}

/**
 * Sets the value of the vector <code>vectorIndex</code> to the
 * value of <code>vector</code>.
 */
public static void setVector(int vectorIndex, int vector)
throws GeomCalcException {
    checkAllocatedVector(vectorIndex);
    checkAllocatedVector(vector);

    float[] v1 = vectors[vectorIndex];
    float[] v2 =vectors[vector];

    v1[0] = v2[0];
    v1[1] = v2[1];
    v1[2] = v2[2];
    v1[3] = v2[3];
}

/**
 * Sets the value of the x-coordinate <code>vectorIndex</code>
 */
public static void setVectorX(int vectorIndex, float x)
throws GeomCalcException {
    checkAllocatedVector(vectorIndex);
    vectors[vectorIndex][0] = x;
}

/**
 * Sets the value of the y-coordinate <code>vectorIndex</code>
 */
public static void setVectorY(int vectorIndex, float y)
throws GeomCalcException {
    checkAllocatedVector(vectorIndex);
    vectors[vectorIndex][1] = y;
}

/**
 * Sets the value of the z-coordinate <code>vectorIndex</code>
 */
public static void setVectorZ(int vectorIndex, float z)
throws GeomCalcException {
    checkAllocatedVector(vectorIndex);
    vectors[vectorIndex][2] = z;
}

/**
 * Sets the value of the (i+1)-th coordinate <code>vectorIndex</code>.
 * Allows complex iterations.
 */
public static void setVectorCoordinate(int vectorIndex, int i, float v)
throws GeomCalcException {
    checkAllocatedVector(vectorIndex);
    // i may be 3, which writes the homogeneous coordinate directly.
    vectors[vectorIndex][i] = v;
}

/**
 * Sets the value of the vector <code>vectorIndex</code>
 * to the null vector.
 */
public static void setNullVector(int vectorIndex)
throws GeomCalcException {
    checkAllocatedVector(vectorIndex);
    vectors[vectorIndex][0] = 0.0f;
    vectors[vectorIndex][1] = 0.0f;
    vectors[vectorIndex][2] = 0.0f;
    vectors[vectorIndex][3] = 1.0f;
}

/**
 * Increases the value of the vector <code>v1</code> with
 * the value of <code>v2</code>.
 */
public static void increase(int v1,int v2)
throws GeomCalcException {
    // Only x, y and z are changed; the homogeneous coordinate stays as it was. The same holds for
    // the other arithmetic methods below, which also skip the allocation check.
    for(int i = 0; i < 3; i++)
        vectors[v1][i] += vectors[v2][i];
}

/**
 * Increases the value of the vector <code>v1</code> with
 * the value of <code>v2</code>.
 */
public static void increase(int v1,float[] v2)
throws GeomCalcException {
    for(int i = 0; i < 3; i++)
        vectors[v1][i] += v2[i];
}

/**
 * Adds the value of the vector <code>v1</code> to
 * the value of <code>v2</code> and returns
 * a new vector at the result.
 */
public static int add(int v1,int v2)
throws GeomCalcException {
    // The result is a new pool entry that the caller owns and has to free with deleteVector.
    int r = newVector();

    for(int i = 0; i < 3; i++)
        vectors[r][i]=vectors[v1][i]+vectors[v2][i];

    return r;
}

/**
 * Adds the value of the vector <code>v1</code> to
 * the value of <code>v2</code> and returns
 * a new vector at the result.
 */
public static int add(int v1,float[] v2)
throws GeomCalcException {
    int r = newVector();

    for(int i = 0; i < 3; i++)
        vectors[r][i]=vectors[v1][i]+v2[i];

    return r;
}

/**
 * Adds the value of the vector <code>v1</code> to
 * the value of <code>v2</code> and returns
 * a new vector at the result.
 */
public static int add(float[] v1,float[] v2)
throws GeomCalcException {
    int r = newVector();

    for(int i = 0; i < 3; i++)
        vectors[r][i]=v1[i]+v2[i];

    return r;
}

/**
 * Decreases the value of the vector <code>v1</code> with
 * the value of <code>v2</code>.
 */
public static void decrease(int v1,int v2)
throws GeomCalcException {
    for(int i = 0; i < 3; i++)
        vectors[v1][i] -= vectors[v2][i];
}

/**
 * Decreases the value of the vector <code>v1</code> with
 * the value of <code>v2</code>.
 */
public static void decrease(int v1, float[] v2)
throws GeomCalcException {
    for(int i = 0; i < 3; i++)
        vectors[v1][i] -= v2[i];
}


/**
 * Adds to each coordinates of the vector <code>v</code>
 * by the value of <code>d</code>.
 */
public static void sincrease(int v, float d) {
    for(int i = 0; i < 3; i++)
        vectors[v][i] += d;
}

/**
 * Subtract from each coordinates of the vector <code>v</code>
 * by the value of <code>d</code>.
 */
public static void sdecrease(int v, float d) {
    for(int i = 0; i < 3; i++)
        vectors[v][i] -= d;
}

/**
 * Subtracts the value of the vector <code>v2</code> from
 * the value of <code>v1</code> and returns
 * a new vector at the result.
 */
public static int sub(int v1,int v2)
throws GeomCalcException {
    int r = newVector();

    for(int i = 0; i < 3; i++)
        vectors[r][i]=vectors[v1][i]-vectors[v2][i];

    return r;
}


/**
 * Scales up or down the vector <code>v1</code> by the value
 * of <code>value</code>.<br>
 * Scale up iff value > 1. <br>
 * Scale down iff 0 < value < 1.<br>
 * A negative value results to point into opposite
 * direction.
 */
public static void scale(int v1,float value)
throws GeomCalcException {
    for(int i = 0; i < 3; i++)
        vectors[v1][i] *= value;
}

/**
 * Scales up or down the vector <code>v1</code> by the value
 * of <code>vx,vy,vz</code> in x,y,z direction respectively.<br>
 * Scale up iff value > 1. <br>
 * Scale down iff 0 < value < 1.<br>
 * A negative value results to point into opposite
 * direction.
 */
public static void scale(int v1,float vx, float vy, float vz)
throws GeomCalcException {
    vectors[v1][0] *= vx;
    vectors[v1][1] *= vy;
    vectors[v1][2] *= vz;
}


/**
 * Multiplies the value the vector <code>v1</code> with
 * the value of <code>value</code>
 */
public static int mult(int v1,float value)
throws GeomCalcException {
    int r = newVector();

    for(int i = 0; i < 3; i++)
        vectors[r][i]=vectors[v1][i]*value;

    return r;
}


/**
 * Returns the value of the dot product between the
 * vector <code>v1</code> and <code>v2</code>
 */
public static float dot(int vi1, int vi2)
throws GeomCalcException {
    float[] v1 = vectors[vi1];
    float[] v2 = vectors[vi2];
    return (v1[0]*v2[0] + v1[1]*v2[1] + v1[2]*v2[2]);
}

/**
 * Returns the value of the cross product between the
 * vector <code>v1</code> and <code>v2</code>
 *
 * @return  v1.crossProduct(v2)
 */
public static int cross(int vi1, int vi2)
throws GeomCalcException {
    int r = newVector();
    float[] v1 = vectors[vi1];
    float[] v2 = vectors[vi2];

    // The result is a new pool entry owned by the caller. Example: (1,0,0) x (0,1,0) gives
    // (0,0,1).
    vectors[r][0] = v1[1]*v2[2] - v1[2]*v2[1];
    vectors[r][1] = -v1[0]*v2[2] + v1[2]*v2[0];
    vectors[r][2] = v1[0]*v2[1] - v1[1]*v2[0];
    vectors[r][3] = 1.0f;
    return r;
}


/**
 * Returns the length of the vector i
 *
 * @return  sqrt(vi[0]*vi[0] + vi[1]*vi[1] + vi[2]*vi[2])
 */
public static double length(int i)
throws GeomCalcException {
    float[] v = vectors[i];
    return Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
}

/**
 * Returns the squared length of the vector i
 *
 * @return     (v.x*v.x + v.y*v.y + v.z*v.z)
 */
public static float length2(int i)
throws GeomCalcException {
    float[] v = vectors[i];
    return v[0]*v[0] + v[1]*v[1] + v[2]*v[2];
}

/**
 * Normalize the vector i
 *
 * Normalization is also called unitizing vector.
 * Null vectors are left unchanged.
 */
public static void normalize(int i)
throws GeomCalcException {
    double t = length(i);
    // A zero length is skipped to avoid dividing by zero, and a length of 1 is skipped because
    // nothing changes.
    if (t != 0 && t != 1) {
        vectors[i][0] /= t;
        vectors[i][1] /= t;
        vectors[i][2] /= t;
    }
}

/**
 * Gives the angle between vector v1 and v2
 *
 * @return the angle in degree
 * @see #angleRadian(int, int)
 */
public static double angle(int v1, int v2)
throws GeomCalcException {
    return angleRadian(v1, v2)/Math.PI *180;
}

/**
 * Returns the angle at the point <code>p2</code> between
 * the points <code>p1</code> and <code>p3</code>.
 *
 * @param vi1 index of vector p1
 * @param vi2 index of vector p2
 * @param vi3 index of vector p3
 *
 * @return the angle in degree <code>p1-p2-p3</code>
 */
public static double angle(int vi1, int vi2, int vi3) {
    // The temporary differences are deleted before returning, so no pool entries are leaked.
    int p1 = sub(vi1,vi2);
    int p2 = sub(vi3,vi2);

    double a = angle(p1,p2);

    deleteVector(p1);
    deleteVector(p2);

    return a;
}

/**
 * Gives the angle in radians between v1 and v2.
 * The result is in [0,pi]; 0 is returned if any of the
 * vectors has zero length.
 * @return the angle in radian
 * @see #angle(int, int)
 */
public static double angleRadian(int v1, int v2)
throws GeomCalcException {
    double length1 = length(v1);
    double length2 = length(v2);
    // A zero-length vector has no direction, so 0 is returned rather than NaN.
    if (length1 != 0 && length2 != 0) {
        double d = dot(v1, v2) / (length1 * length2);
        // Rounding can push the cosine just outside [-1,1], where acos would return NaN, so both
        // ends are clamped.
        if (d >= 1) {
            return 0.0f;
        }
        if (d <= -1) {
            return Math.PI;
        }
        return Math.acos(d);
    } else {
        return 0.0f;
    }
}

/**
 * Returns the dihedral angle defined by four points
 *
 * @param vi1 index of vector p1
 * @param vi2 index of vector p2
 * @param vi3 index of vector p3
 * @param vi4 index of vector p4
 *
 *
 * @return the dihedral angle in degree <code>p1,p2,p3,p4</code>
 */
public static double dihedral(int vi1, int vi2, int vi3, int vi4) {
    int p1 = sub(vi1,vi2);
    int p2 = sub(vi3,vi2);
    // n1 and n2 are the normals of the planes p1,p2,p3 and p2,p3,p4; the angle between them is the
    // unsigned torsion.
    int n1 = cross(p1,p2);

    int p3 = sub(vi2,vi3);
    int p4 = sub(vi4,vi3);
    int n2 = cross(p3,p4);

    double dihedral = angle(n1,n2);
    // The sign comes from the side of the first plane that p4 lies on; 0 is kept as it is so that
    // -0 is never returned.
    dihedral = (dihedral!=0 && dot(n1,p4)<0)
                ? -dihedral : dihedral;

    // All six temporaries come from the pool and have to be freed here.
    deleteVector(p1);
    deleteVector(p2);
    deleteVector(p3);
    deleteVector(p4);
    deleteVector(n1);
    deleteVector(n2);

    return dihedral;
}


/**
 * Returns the distance between the two vectors
 *
 * @param v1 the start vector
 * @param v2 the ending point vector
 *
 * @return the distance
 */
public static double distance(int v1, int v2) {
    float p1[] = vectors[v1];
    float p2[] = vectors[v2];

    // Math.pow works in double, so the float differences are widened before squaring.
    return Math.sqrt(Math.pow(p2[2]-p1[2],2) +
        Math.pow(p2[1]-p1[1],2) +
        Math.pow(p2[0]-p1[0],2));
}

/**
 * Returns the squared distance between the two vectors
 *
 * @param v1 the start vector
 * @param v2 the ending point vector
 *
 * @return the squared distance
 */
public static double distance2(int v1, int v2) {
    float p1[] = vectors[v1];
    float p2[] = vectors[v2];

    return Math.pow(p2[2]-p1[2],2) +
        Math.pow(p2[1]-p1[1],2) +
        Math.pow(p2[0]-p1[0],2);
}


/**
 * Returns the point halfway between the point
 * represented by vector1 vi1 and vector 2 vi2
 * @param vi1 index of vector1
 * @param vi2 index of vector2
 *
 *@return Point halfway between vector1 -> vector2
 */
public static int half(int vi1, int vi2) {
    int r = newVector();
    // These reads skip the allocation check, like the getters.
    float v1[] = getVector(vi1);
    float v2[] = getVector(vi2);
    vectors[r][0] = (v1[0] + v2[0]) / 2;
    vectors[r][1] = (v1[1] + v2[1]) / 2;
    vectors[r][2] = (v1[2] + v2[2]) / 2;
    vectors[r][3] = 1.0f;
    return r;
}

/**
 * Returns the point halfway between the first
 * and the second point
 *
 * @param v1  the first point
 * @param v2 the second point
 *
 * @return point halfway the first and the second point
 */
public static int half(float v1[], float v2[]) {
    int r = newVector();

    vectors[r][0] = (v1[0] + v2[0]) / 2;
    vectors[r][1] = (v1[1] + v2[1]) / 2;
    vectors[r][2] = (v1[2] + v2[2]) / 2;
    vectors[r][3] = 1.0f;
    return r;
}

/**
 * Returns the distance between the two points
 *
 * @param p1 the start point
 * @param p2 the ending point
 *
 * @return the distance
 */
public static double distance(float p1[], float p2[]) {
    return Math.sqrt(Math.pow(p2[2]-p1[2],2) +
        Math.pow(p2[1]-p1[1],2) +
        Math.pow(p2[0]-p1[0],2));
}

/**
 * Returns the angle at the point <code>p2</code> between
 * the points <code>p1</code> and <code>p3</code>.
 *
 * @param p1 start vector
 * @param p2 center vector
 * @param p3 end vector
 *
 * @return the angle between p1-p2-p3 in degrees
 */
public static double angle(
        float[] p1, float[] p2, float[] p3) {

    // The differences are taken in float before the pool vector is made, so the angle is computed
    // at p2.
    int vi1 = newVector( p1[0]-p2[0],
        p1[1]-p2[1],p1[2]-p2[2]);

    int vi2 = newVector( p3[0]-p2[0],
        p3[1]-p2[1],p3[2]-p2[2]);

    double a = angle(vi1,vi2);

    deleteVector(vi1);
    deleteVector(vi2);

    return a;
}

/**
 * Returns the angle in radians at the point <code>p2</code>
 * between the points <code>p1</code> and <code>p3</code>.
 *
 * @param p1 start vector
 * @param p2 center vector
 * @param p3 end vector
 *
 * @return the angle between p1-p2-p3 in radians
 */
public static double angleRadian(
        float[] p1, float[] p2, float[] p3) {

    int vi1 = newVector( p1[0]-p2[0],
        p1[1]-p2[1],p1[2]-p2[2]);

    int vi2 = newVector( p3[0]-p2[0],
        p3[1]-p2[1],p3[2]-p2[2]);

    double a = angleRadian(vi1,vi2);

    deleteVector(vi1);
    deleteVector(vi2);

    return a;
}

/**
 * Returns the dihedral angle between four point
 *
 * @param p1 A point
 * @param p2 B point
 * @param p3 C point
 * @param p4 D point
 *
 * @return the torsion angle defined by A-B-C-D
 */
public static double dihedral(
        float[] p1, float[] p2, float[] p3, float[] p4) {

    int vi1 = newVector(p1[0],
        p1[1],p1[2]);

    int vi2 = newVector(p2[0],
        p2[1],p2[2]);

    int vi3 = newVector(p3[0],
        p3[1],p3[2]);

    int vi4 = newVector(p4[0],
        p4[1],p4[2]);

    double dihedral = dihedral(vi1, vi2, vi3, vi4);

    deleteVector(vi1);
    deleteVector(vi2);
    deleteVector(vi3);
    deleteVector(vi4);

    return dihedral;
}

/**
 * Returns the distance between the two points
 *
 * @param p1 the start point
 * @param p2 the ending point
 *
 * @return the distance
 */
public static double distance(double[] p1, double[] p2) {
    return Math.sqrt(Math.pow(p2[2]-p1[2],2) +
        Math.pow(p2[1]-p1[1],2) +
        Math.pow(p2[0]-p1[0],2));
}

/**
 * Returns the distance between the two points
 * (x1,y1,z1) and (x2,y2,z2)
 *
 * @return the distance
 */
public static double distance(double x1, double y1, double z1,
                              double x2, double y2, double z2) {
    return Math.sqrt(Math.pow(z2-z1,2) +
                     Math.pow(y2-y1,2) +
                     Math.pow(x2-x1,2));
}

/**
 * Returns the angle at the point <code>p2</code> between
 * the points <code>p1</code> and <code>p3</code>.
 *
 * @param p1 start vector
 * @param p2 center vector
 * @param p3 end vector
 *
 * @return the angle between p1-p2-p3 in degrees
 */
public static double angle(
        double[] p1, double[] p2, double[] p3) {

    // The differences are taken in double and then narrowed to float, because the pool stores
    // floats.
    int vi1 = newVector( (float)(p1[0]-p2[0]),
        (float)(p1[1]-p2[1]),(float)(p1[2]-p2[2]));

    int vi2 = newVector( (float)(p3[0]-p2[0]),
        (float)(p3[1]-p2[1]),(float)(p3[2]-p2[2]));

    double a = angle(vi1,vi2);

    deleteVector(vi1);
    deleteVector(vi2);

    return a;
}

/**
 * Returns the angle in radians at the point <code>p2</code>
 * between the points <code>p1</code> and <code>p3</code>.
 *
 * @param p1 start vector
 * @param p2 center vector
 * @param p3 end vector
 *
 * @return the angle between p1-p2-p3 in radians
 */
public static double angleRadian(
        double[] p1, double[] p2, double[] p3) {

    int vi1 = newVector( (float)(p1[0]-p2[0]),
        (float)(p1[1]-p2[1]),(float)(p1[2]-p2[2]));

    int vi2 = newVector( (float)(p3[0]-p2[0]),
        (float)(p3[1]-p2[1]),(float)(p3[2]-p2[2]));

    double a = angleRadian(vi1,vi2);

    deleteVector(vi1);
    deleteVector(vi2);

    return a;
}

/**
 * Returns the dihedral angle between four point
 *
 * @param p1 A point
 * @param p2 B point
 * @param p3 C point
 * @param p4 D point
 *
 * @return the torsion angle defined by A-B-C-D
 */
public static double dihedral(
        double[] p1, double[] p2, double[] p3, double[] p4) {

    int vi1 = newVector((float)p1[0],
        (float)p1[1],(float)p1[2]);

    int vi2 = newVector((float)p2[0],
        (float)p2[1],(float)p2[2]);

    int vi3 = newVector((float)p3[0],
        (float)p3[1],(float)p3[2]);

    int vi4 = newVector((float)p4[0],
        (float)p4[1],(float)p4[2]);

    double dihedral = dihedral(vi1, vi2, vi3, vi4);

    deleteVector(vi1);
    deleteVector(vi2);
    deleteVector(vi3);
    deleteVector(vi4);

    return dihedral;
}


///////////////// Matrix functions ////////////////////


/**
 * Gives a "formatted" output of a matrix4
 * for debugging purposes
 */
public static String matrixToString(int mIdx) {
    float[] m = matrices[mIdx];

    return
        "| " + m[0] + " " + m[1] + " " + m[2] + " " + m[3] + " |\n"+
        "| " + m[4] + " " + m[5] + " " + m[6] + " " + m[7] + " |\n"+
        "| " + m[8] + " " + m[9] + " " + m[10] +" " + m[11]+ " |\n"+
        "| " + m[12]+ " " + m[13]+ " " + m[14]+ " " + m[15]+ " |\n";
}

/**
 * Gives a "formatted" output of a matrix
 * for debugging purposes
 */
public static String matrixToString(float[] m) {

    return
        "| " + m[0] + " " + m[1] + " " + m[2] + " " + m[3] + " |\n"+
        "| " + m[4] + " " + m[5] + " " + m[6] + " " + m[7] + " |\n"+
        "| " + m[8] + " " + m[9] + " " + m[10] +" " + m[11]+ " |\n"+
        "| " + m[12]+ " " + m[13]+ " " + m[14]+ " " + m[15]+ " |\n";
}


/**
 * Returns an index of a newly allocated Matrix
 * initialized to zeros
 */
public static synchronized int newMatrix()
throws GeomCalcException {
    if(freeMatrixIndices.isEmpty()) increaseMatrixCapacity();
    try {
        int i = freeMatrixIndices.pop();
        allocatedMatrixIndices[i] = true;
        // All 16 entries are zeroed, including the diagonal, so the new matrix is not the
        // identity.
        for(int j = 0; j < 16; j++)
            matrices[i][j] = 0.0f;
        return i;
    } catch(Queue.Underflow u) {
        throw new GeomCalcException("Fatal internal error: "+
                                    "too many matrices have been allocated.");
    }
}

/**
 * Returns an index of a newly allocated Matrix
 * initialized to the coordinates of <code>coords</code>
 */
public static synchronized int newMatrix(float[] coords)
throws GeomCalcException {
    if(freeMatrixIndices.isEmpty()) increaseMatrixCapacity();
    try {
        int i = freeMatrixIndices.pop();
        allocatedMatrixIndices[i] = true;
        // coords must hold at least 16 values, or arraycopy throws after the index has already
        // been taken from the queue.
        System.arraycopy(coords, 0, matrices[i], 0, 16);
        return i;
    } catch(Queue.Underflow u) {
        throw new GeomCalcException("Fatal internal error: "+
                                    "too many matrices have been allocated.");
    }
}

/**
 * Deletes Matrix at position i in matrices. Does nothing if
 * <code>i</code> equals to zero.
 * @param i index of matrices
 */
public static synchronized void deleteMatrix(int i)
throws GeomCalcException {
    if(i==0) return;

    checkAllocatedMatrix(i);
    try {
        freeMatrixIndices.push(i);
        allocatedMatrixIndices[i] = false;
    } catch(Queue.Overflow o) {
        throw new GeomCalcException("Fatal internal error: "+
                                    "inconsistency.");
    }
}

/**
 * Returns Matrix at position matrixIndex in matrices
 *
 * @param matrixIndex index of matrices
 */
public static float[] getMatrix(int matrixIndex) {
    // Returns the pooled array itself, not a copy.
    return matrices[matrixIndex];
}


public static float[] getMatrixAsArray(int matrixIndex) {
    float[] ret = new float[16];
    System.arraycopy(matrices[matrixIndex], 0, ret, 0, 16);
    return ret;
}


/**
 * Sets the value of the matrix to the identity matrix.
 *
 */
public static void setIdentity(int matrixIndex)
throws GeomCalcException {
    checkAllocatedMatrix(matrixIndex);
    float[] m = matrices[matrixIndex];
    m[0] = 1.0f; m[1] = 0.0f; m[2] = 0.0f; m[3] = 0.0f;
    m[4] = 0.0f; m[5] = 1.0f; m[6] = 0.0f; m[7] = 0.0f;
    m[8] = 0.0f; m[9] = 0.0f; m[10]= 1.0f; m[11]= 0.0f;
    m[12]= 0.0f; m[13]= 0.0f; m[14]= 0.0f; m[15]= 1.0f;
}

public static void setIdentity(float[] m) {
    m[0] = 1.0f; m[1] = 0.0f; m[2] = 0.0f; m[3] = 0.0f;
    m[4] = 0.0f; m[5] = 1.0f; m[6] = 0.0f; m[7] = 0.0f;
    m[8] = 0.0f; m[9] = 0.0f; m[10]= 1.0f; m[11]= 0.0f;
    m[12]= 0.0f; m[13]= 0.0f; m[14]= 0.0f; m[15]= 1.0f;
}

public static void setIdentity(double[] m) {
    m[0] = 1.0; m[1] = 0.0; m[2] = 0.0; m[3] = 0.0;
    m[4] = 0.0; m[5] = 1.0; m[6] = 0.0; m[7] = 0.0;
    m[8] = 0.0; m[9] = 0.0; m[10]= 1.0; m[11]= 0.0;
    m[12]= 0.0; m[13]= 0.0; m[14]= 0.0; m[15]= 1.0;
}

/**
 * Sets the value of the matrix <code>matrixIndex</code> to the
 * value of <code>coords</code>.
 */
public static void setMatrix(int matrixIndex, float[] coords)
throws GeomCalcException {
    checkAllocatedMatrix(matrixIndex);
    System.arraycopy(coords, 0, matrices[matrixIndex], 0, 16);
}


/**
 * Sets the <code>rowIndex</code>th row of the matrix
 * <code>matrixIndex</code> to the values of the
 * <code>vectorIndex</code>th vector
 */
public static void setMatrixRow(int matrixIndex,
                                int rowIndex, int vectorIndex) {
    // No allocation check here; only the first three columns of the row are written, and column 3
    // keeps its old value.
    float[] m = matrices[matrixIndex];
    float[] v = vectors[vectorIndex];

    // Row-major layout: row r takes elements 4r to 4r+3.
    m[rowIndex*4  ] = v[0];
    m[rowIndex*4+1] = v[1];
    m[rowIndex*4+2] = v[2];
}


/**
 * Sets the first three rows of the matrix to the given
 * vectors and the last row to (0,0,0,1).
 */
public static void setRowVectorSystem(int matrixIndex,
                                      int vi1, int vi2, int vi3) {

    float[] m = matrices[matrixIndex];

    m[0] = vectors[vi1][0];
    m[1] = vectors[vi1][1];
    m[2] = vectors[vi1][2];
    m[3] = 0.0f;

    m[4] = vectors[vi2][0];
    m[5] = vectors[vi2][1];
    m[6] = vectors[vi2][2];
    m[7] = 0.0f;

    m[8] = vectors[vi3][0];
    m[9] = vectors[vi3][1];
    m[10]= vectors[vi3][2];
    m[11]= 0.0f;

    m[12]= 0.0f;
    m[13]= 0.0f;
    m[14]= 0.0f;
    m[15]= 1.0f;

}

/**
 * Computes the adjugate of the 3x3 submatrix of the matrix
 * <code>mIdx</code> (its inverse scaled by the determinant)
 * into a new matrix and returns it.
 */
public static int invertMatrix(int mIdx) throws GeomCalcException{

    // The result starts as the identity, so the fourth row and column stay (0,0,0,1) and only the
    // 3x3 part is replaced.
    int im = newMatrix();
    setIdentity(im);
    // store the submatrix
    float a,b,c,d,e,f,g,h,ii;
    a=matrices[mIdx][0]; b=matrices[mIdx][1]; c=matrices[mIdx][2];
    d=matrices[mIdx][4]; e=matrices[mIdx][5]; f=matrices[mIdx][6];
    g=matrices[mIdx][8]; h=matrices[mIdx][9]; ii=matrices[mIdx][10];

    // adjugate of the 3x3 matrix
    matrices[im][0]= (e*ii-f*h);
    matrices[im][1]= (h*c-b*ii);
    matrices[im][2]= (b*f-e*c);

    matrices[im][4]= (f*g-d*ii);
    matrices[im][5]= (a*ii-c*g);
    matrices[im][6]= (d*c-a*f);

    matrices[im][8]= (d*h-e*g);
    matrices[im][9]= (b*g-a*h);
    matrices[im][10]=(a*e-b*d);

    return im;

}


/**
 * Computes the adjugate of the 3x3 submatrix of the matrix
 * <code>mIdx</code> (its inverse scaled by the determinant)
 * and stores it in the <code>imIdx</code> matrix.
 */
public static void invertMatrix(int mIdx, int imIdx)
throws GeomCalcException{

    // imIdx is overwritten; if it equals mIdx this is still correct, because all nine inputs are
    // read into locals first.
    // store the submatrix
    float a,b,c,d,e,f,g,h,ii;
    a=matrices[mIdx][0]; b=matrices[mIdx][1]; c=matrices[mIdx][2];
    d=matrices[mIdx][4]; e=matrices[mIdx][5]; f=matrices[mIdx][6];
    g=matrices[mIdx][8]; h=matrices[mIdx][9]; ii=matrices[mIdx][10];
    setIdentity(imIdx);

    // adjugate of the 3x3 matrix
    matrices[imIdx][0]= (e*ii-f*h);
    matrices[imIdx][1]= (h*c-b*ii);
    matrices[imIdx][2]= (b*f-e*c);

    matrices[imIdx][4]= (f*g-d*ii);
    matrices[imIdx][5]= (a*ii-c*g);
    matrices[imIdx][6]= (d*c-a*f);

    matrices[imIdx][8]= (d*h-e*g);
    matrices[imIdx][9]= (b*g-a*h);
    matrices[imIdx][10]=(a*e-b*d);

}


/**
 * Increases the value of the matrix <code>m1</code> with
 * the value of <code>m2</code>.
 */
public static void increaseMatrix(int m1,int m2) {
    for(int i = 0; i < 16; i++)
        matrices[m1][i] += matrices[m2][i];
}


/**
 * Decreases the value of the matrix <code>m1</code> with
 * the value of <code>m2</code>.
 */
public static void decreaseMatrix(int m1,int m2) {
    for(int i = 0; i < 16; i++)
        matrices[m1][i] -= matrices[m2][i];
}
/**
 * Stores the multiplication of the two matrices
 * in the third matrix.
 */
public static void multMatrix(int a, int b, float[] c) {
    // c has to be a separate array from a and b; it is zeroed and filled entry by entry, so
    // aliasing corrupts the product.
    multMatrix(matrices[a], matrices[b], c);
}


/**
 * Stores the multiplication of the two matrices
 * in the third matrix.
 */
public static void multMatrix(float[] a, float[] b, float[] c) {
    // c = a*b in row-major layout with c[i][j] = sum over k of a[i][k]*b[k][j].
    for(int i = 0;i < 4;i++)
        for(int j = 0;j < 4;j++) {
            c[i*4+j]=0;
            for(int k = 0;k < 4;k++) {
                c[i*4+j]+=a[i*4+k]*b[k*4+j];
            }
        }
}
/**
 * Multiplies the value of matrix mIdx with value.
 */
public static void scaleMatrix(int mIdx, float v) {
    for(int i = 0; i < 16; i++)
        matrices[mIdx][i] *= v;
}
/**
 * Transposes the matrix mIdx.
 */
public static void transposeMatrix(int mIdx) {
    float[] m = matrices[mIdx];
    float v;
    // Swaps each pair above the diagonal with its mirror; the diagonal stays in place.
    v=m[ 1]; m[ 1]=m[ 4]; m[ 4]=v;
    v=m[ 2]; m[ 2]=m[ 8]; m[ 8]=v;
    v=m[ 3]; m[ 3]=m[12]; m[12]=v;
    v=m[ 6]; m[ 6]=m[ 9]; m[ 9]=v;
    v=m[ 7]; m[ 7]=m[13]; m[13]=v;
    v=m[11]; m[11]=m[14]; m[14]=v;
}

/**
 * Returns the value of the vector <code>vIdx</code> after
 * multiplying it with the matrix <code>mIdx</code>.
 */
public static int multiplyVectorWithMatrix(int vIdx,int mIdx)
throws GeomCalcException {

    // create a return vector initialized to 0,0,0
    int r = newVector();

    float[] v = vectors[vIdx];
    float[] m = matrices[mIdx];

    // The vector is treated as a row: v' = v*M, so the translation sits in row 3 (elements
    // 12..14).
    vectors[r][0] = m[0*4+0]*v[0] + m[1*4+0]*v[1] +
                    m[2*4+0]*v[2] + m[3*4+0]*v[3];
    vectors[r][1] = m[0*4+1]*v[0] + m[1*4+1]*v[1] +
                    m[2*4+1]*v[2] + m[3*4+1]*v[3];
    vectors[r][2] = m[0*4+2]*v[0] + m[1*4+2]*v[1] +
                    m[2*4+2]*v[2] + m[3*4+2]*v[3];
    vectors[r][3] = m[0*4+3]*v[0] + m[1*4+3]*v[1] +
                    m[2*4+3]*v[2] + m[3*4+3]*v[3];

    return r;
}

/**
 * Returns the value of the vector <code>vIdx</code> after
 * multiplying it with the matrix <code>m</code>.
 */
public static int multiplyVectorWithMatrix(int vIdx,float[] m)
throws GeomCalcException {

    // create a return vector initialized to 0,0,0
    int r = newVector();

    float[] v = vectors[vIdx];

    // The fourth component of v is taken as 1, so the translation row is always added and
    // vectors[r][3] stays at its default 1.
    vectors[r][0] = m[0*4+0]*v[0] + m[1*4+0]*v[1] +
                    m[2*4+0]*v[2] + m[3*4+0];
    vectors[r][1] = m[0*4+1]*v[0] + m[1*4+1]*v[1] +
                    m[2*4+1]*v[2] + m[3*4+1];
    vectors[r][2] = m[0*4+2]*v[0] + m[1*4+2]*v[1] +
                    m[2*4+2]*v[2] + m[3*4+2];

    return r;
}

/**
 * Multiplies the vector <code>vIdx</code> with the matrix
 * <code>mIdx</code> in place, normalizing the homogeneous
 * coordinate.
 */
public static void multVectorWithMatrix(int vIdx,int mIdx)
throws GeomCalcException {

    // create a return vector initialized to 0,0,0
    int r = newVector();

    float[] v = vectors[vIdx];
    float[] m = matrices[mIdx];

    vectors[r][0] = m[0*4+0]*v[0] + m[1*4+0]*v[1] +
                    m[2*4+0]*v[2] + m[3*4+0]*v[3];
    vectors[r][1] = m[0*4+1]*v[0] + m[1*4+1]*v[1] +
                    m[2*4+1]*v[2] + m[3*4+1]*v[3];
    vectors[r][2] = m[0*4+2]*v[0] + m[1*4+2]*v[1] +
                    m[2*4+2]*v[2] + m[3*4+2]*v[3];
    vectors[r][3] = m[0*4+3]*v[0] + m[1*4+3]*v[1] +
                    m[2*4+3]*v[2] + m[3*4+3]*v[3];

    // A w of zero, such as a direction transformed by a projective matrix, is left as it is rather
    // than divided.
    if (vectors[r][3]!=0.0f) {
        vectors[r][0] /= vectors[r][3];
        vectors[r][1] /= vectors[r][3];
        vectors[r][2] /= vectors[r][3];
        vectors[r][3] = 1.0f;
    }

    // The result is built in a temporary so that the inputs are not overwritten while they are
    // still being read; the temporary is then freed.
    setVector(vIdx, vectors[r]);

    deleteVector(r);
}


/**
 * Multiplies the vector <code>vIdx</code> with the matrix
 * <code>m</code> in place, treating the vector as a point
 * (the translation part of the matrix is applied).
 */
public static void multVectorWithMatrix(int vIdx,float[] m)
throws GeomCalcException {

    // create a return vector initialized to 0,0,0
    int r = newVector();

    float[] v = vectors[vIdx];

    vectors[r][0] = m[0*4+0]*v[0] + m[1*4+0]*v[1] +
                    m[2*4+0]*v[2] + m[3*4+0];
    vectors[r][1] = m[0*4+1]*v[0] + m[1*4+1]*v[1] +
                    m[2*4+1]*v[2] + m[3*4+1];
    vectors[r][2] = m[0*4+2]*v[0] + m[1*4+2]*v[1] +
                    m[2*4+2]*v[2] + m[3*4+2];

    // vectors[r] has 4 elements, so its w of 1 from newVector is copied into vIdx.
    setVector(vIdx, vectors[r]);

    deleteVector(r);
}


/**
 * Rotates the vector <code>v</code> around the x-axis
 * by the angle given by its sine and cosine.<br>
 * The rotation matrix is
 * <pre>
 *  /  1     0      0     \
 * |   0   cos(a)  sin(a) |
 *  \  0  -sin(a)  cos(a) /
 *
 *   x' = x
 *   y' = y*cos(a) + z*sin(a)
 *   z' =-y*sin(a) + z*cos(a)
 * </pre>
 */
public static void rotateX(float[] v, double sinalpha, double cosalpha) {

    // Both new values are computed from the old ones before either is stored, since each one needs
    // the other's old value.
    double newy = cosalpha*(v[1])+sinalpha*(v[2]);
    double newz = -sinalpha*(v[1])+cosalpha*(v[2]);
    v[1]=(float)newy; v[2]=(float)newz;

}


/**
 * Rotates the vector <code>v</code> around the y-axis
 * by the angle given by its sine and cosine.<br>
 * The rotation matrix is
 * <pre>
 *  /  cos(a)  0  -sin(a) \
 * |     0      1      0    |
 *  \  sin(a)  0   cos(a) /
 *
 *   x' =  x*cos(a) - z*sin(a)
 *   y' =  y
 *   z' =  x*sin(a) + z*cos(a)
 * </pre>
 */
public static void rotateY(float[] v, double sinalpha, double cosalpha) {

    double newx = cosalpha*(v[0])-sinalpha*(v[2]);
    double newz = sinalpha*(v[0])+cosalpha*(v[2]);

    v[0] = (float) newx; v[2] = (float) newz;
}


/**
 * Rotates the vector <code>v</code> around the z-axis
 * by the angle given by its sine and cosine.<br>
 * The rotation matrix is
 * <pre>
 *  /  cos(a)  sin(a)  0  \
 * | -sin(a)  cos(a)  0    |
 *  \  0        0     1   /
 *
 *   x' =  x*cos(a) + y*sin(a)
 *   y' = -x*sin(a) + y*cos(a)
 *   z' =  z
 * </pre>
 */
public static void rotateZ(float[] v, double sinalpha, double cosalpha) {

    double newx = cosalpha*(v[0])+sinalpha*(v[1]);
    double newy = -sinalpha*(v[0]) + cosalpha*(v[1]);

    v[0]=(float)newx; v[1]=(float)newy;
}

/**
 * Rotation of the vector around a line defined by origo
 * and axis.
 *
 * @param vi vector to be rotated
 * @param s sin(phi)
 * @param c cos(phi)
 * @param t short for 1-cosine
 * @param axis rotation axis points outward
 */
public static void rotate( int vi, float s, float c, float t, int axis) {

    int mi = newMatrix();

    float m[] = matrices[mi];

    float v[] = vectors[axis];

    // The axis should be a unit vector for this to be a pure rotation. Example: axis (0,0,1), s=1,
    // c=0, t=1 gives m[1]=1 and m[4]=-1, a 90 degree turn of (1,0,0) to (0,1,0) in the row-vector
    // convention.
    m[ 0] = t*v[0]*v[0] + c;
    m[ 1] = t*v[0]*v[1] + s*v[2];
    m[ 2] = t*v[0]*v[2] - s*v[1];
    m[ 4] = t*v[0]*v[1] - s*v[2];
    m[ 5] = t*v[1]*v[1] + c;
    m[ 6] = t*v[1]*v[2] + s*v[0];
    m[ 8] = t*v[0]*v[2] + s*v[1];
    m[ 9] = t*v[1]*v[2] - s*v[0];
    m[10] = t*v[2]*v[2] + c;
    // The other translation and w entries stay 0 from newMatrix.
    m[15] = 1;

    multVectorWithMatrix(vi, mi);

    // The temporary matrix is freed after use; the caller's vector has been changed in place.
    deleteMatrix(mi);
}


/**
 * Returns a newly allocated matrix of the rotation around
 * the given axis; parameters are as for rotate(...).
 */
public static int getRotationMatrix(float s, float c, float t, int axis) {

    // The caller owns the returned matrix and has to free it with deleteMatrix.
    int mi = newMatrix();

    float m[] = matrices[mi];

    float v[] = vectors[axis];

    m[ 0] = t*v[0]*v[0] + c;
    m[ 1] = t*v[0]*v[1] + s*v[2];
    m[ 2] = t*v[0]*v[2] - s*v[1];
    m[ 4] = t*v[0]*v[1] - s*v[2];
    m[ 5] = t*v[1]*v[1] + c;
    m[ 6] = t*v[1]*v[2] + s*v[0];
    m[ 8] = t*v[0]*v[2] + s*v[1];
    m[ 9] = t*v[1]*v[2] - s*v[0];
    m[10] = t*v[2]*v[2] + c;
    m[15] = 1;

    return mi;
}

/**
 * Rotates the vector <code>vectors[vIdx]</code> around the x-axis
 * by the angle given by its sine and cosine.<br>
 * The rotation matrix is
 * <pre>
 *  /  1     0      0     \
 * |   0   cos(a)  sin(a) |
 *  \  0  -sin(a)  cos(a) /
 *
 *   x' = x
 *   y' = y*cos(a) + z*sin(a)
 *   z' =-y*sin(a) + z*cos(a)
 * </pre>
 */
public static void rotateX(int vIdx, double sinalpha, double cosalpha) {

    // The old y and z are read into locals before the stores, since each new value needs both old
    // ones.
    double newy = cosalpha*(vectors[vIdx][1])+sinalpha*(vectors[vIdx][2]);
    double newz = -sinalpha*(vectors[vIdx][1])+cosalpha*(vectors[vIdx][2]);
    vectors[vIdx][1]=(float)newy; vectors[vIdx][2]=(float)newz;

}


/**
 * Rotates the vector <code>vectors[vIdx]</code> around the y-axis
 * by the angle given by its sine and cosine.<br>
 * The rotation matrix is
 * <pre>
 *  /  cos(a)  0  -sin(a) \
 * |     0      1      0    |
 *  \  sin(a)  0   cos(a) /
 *
 *   x' =  x*cos(a) - z*sin(a)
 *   y' =  y
 *   z' =  x*sin(a) + z*cos(a)
 * </pre>
 */
public static void rotateY(int vIdx, double sinalpha, double cosalpha) {

    double newx = cosalpha*(vectors[vIdx][0])-sinalpha*(vectors[vIdx][2]);
    double newz = sinalpha*(vectors[vIdx][0])+cosalpha*(vectors[vIdx][2]);

    vectors[vIdx][0] = (float) newx; vectors[vIdx][2] = (float) newz;
}


/**
 * Rotates the vector <code>vectors[vIdx]</code> around the z-axis
 * by the angle given by its sine and cosine.<br>
 * The rotation matrix is
 * <pre>
 *  /  cos(a)  sin(a)  0  \
 * | -sin(a)  cos(a)  0    |
 *  \  0        0     1   /
 *
 *   x' =  x*cos(a) + y*sin(a)
 *   y' = -x*sin(a) + y*cos(a)
 *   z' =  z
 * </pre>
 */
public static void rotateZ(int vIdx, double sinalpha, double cosalpha) {

    double newx = cosalpha*(vectors[vIdx][0])+sinalpha*(vectors[vIdx][1]);
    double newy = -sinalpha*(vectors[vIdx][0]) + cosalpha*(vectors[vIdx][1]);

    vectors[vIdx][0]=(float)newx; vectors[vIdx][1]=(float)newy;
}


/**
 * Geometric helper transformations built on the vector pool.
 */
public static class GeomTransformations {

/**
 * Returns the unit vector pointing from the projection of
 * <code>c</code> onto the line <code>a,b</code> to <code>c</code>;
 * it is perpendicular to <code>a,b</code>.
 */
public static int linePerpendicularToLineInPlane(
        int a, int b, int c) {
    // n is normalized, so t is the signed distance along a->b to the foot d of the perpendicular
    // from c.
    int n   = sub(b, a);
    normalize(n);
    int w   = sub(c, a);
    float t = dot(w, n);

    int nxt = mult(n, t);
    int d   = add(a, nxt);
    int direction = sub(c, d);
    // If c lies on the line, direction is the null vector and normalize leaves it at zero.
    normalize(direction);
    // Only the returned direction survives; the caller owns it.
    deleteVector(d);
    deleteVector(n);
    deleteVector(w);
    deleteVector(nxt);
    return direction;
}

/**
 * Returns the direction that moves <code>a</code> exactly at
 * <code>b</code> around origo and also returns the rotation
 * angle.
 *
 * @param a a point
 * @param b the exact target point
 * @param angle behaves like a double return value
 * @param directionVector index of a directional unit vector
 */
public static void howtoRotateAtoGetB(
        int a, int b, double[] angle, int[] directionVector) {

    // The caller owns the vector stored in directionVector[0] and has to free it.
    directionVector[0] = cross(a, b);
    normalize(directionVector[0]);

    // get angle inbetween
    angle[0] = GeomCalc.angle(a, b);

}

} // end of GeomTransformations class

////////////////////////// HELPER FUNCTIONS ///////////////////////

private static int getFreeVectorIndexCount() {
    // This counts the set flags, which means it counts allocated indices, the same as
    // getUsedVectorIndexCount.
    int count = 0;

    for(int i = 0; i < allocatedVectorIndices.length;i++) {
        if(allocatedVectorIndices[i]) count++;
    }

    return count;
}

private static int getUsedVectorIndexCount() {
    return getFreeVectorIndexCount();
}

private static void increaseVectorCapacity() {
    try {
        // The queue grows first, and its new length sets the size of the flag array and the vector
        // pool, so the three stay the same size.
        vectorCapacity = freeVectorIndices.increaseCapacity();

        boolean[] newVectorIndices = new boolean[vectorCapacity];
        System.arraycopy(allocatedVectorIndices, 0, newVectorIndices, 0,
                         allocatedVectorIndices.length);
        allocatedVectorIndices = newVectorIndices;

        float[][] newVectors = new float[vectorCapacity][4];
        // Only the row references are copied, so arrays already returned by getVector stay valid;
        // the new rows above the old length are freshly zeroed.
        System.arraycopy(vectors, 0, newVectors, 0, vectors.length);
        vectors = newVectors;

    } catch(Exception c) {
        throw new RuntimeException("Internal Fatal Error: "+c);
    }
}

private static void increaseMatrixCapacity() {
    try {
        matrixCapacity = freeMatrixIndices.increaseCapacity();

        boolean[] newMatrixIndices = new boolean[matrixCapacity];
        System.arraycopy(allocatedMatrixIndices, 0, newMatrixIndices, 0,
                         allocatedMatrixIndices.length);
        allocatedMatrixIndices = newMatrixIndices;

        float[][] newMatrices = new float[matrixCapacity][16];
        System.arraycopy(matrices, 0, newMatrices, 0, matrices.length);
        matrices = newMatrices;

    } catch(Exception c) {
        throw new RuntimeException("Internal Fatal Error: "+c);
    }
}

private static void checkAllocatedVector(int i)
throws GeomCalcException {
    // An index outside the pool throws ArrayIndexOutOfBoundsException rather than
    // GeomCalcException.
    if(!allocatedVectorIndices[i])
        throw new GeomCalcException("Fatal internal error: vector "+i+
                                    " is not allocated.");
}

private static void checkAllocatedMatrix(int i)
throws GeomCalcException {
    if(!allocatedMatrixIndices[i])
        throw new GeomCalcException("Fatal internal error: matrix "+i+
                                    " is not allocated.");
}

} // end of GeomCalc class
