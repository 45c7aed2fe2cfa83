package beldetia.util;

import beldetia.struc.CGraph;

/**
 * Tells the ring atoms and ring bonds of a molecule graph.
 */
public interface RingClassifier {

    /** Classifies the atoms and bonds of the graph. */
    void classify(CGraph graph);

    /** Returns true if atom i is in a ring. */
    boolean isRingAtom(int i);

    /** Returns true if the bond between atoms i and j is in a ring. */
    boolean isRingBond(int i, int j);
}
