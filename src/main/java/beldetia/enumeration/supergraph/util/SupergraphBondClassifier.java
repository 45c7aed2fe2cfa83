/*
 * Decides ring membership for a Supergraph by mapping its atoms onto the original union molecule.
 * classify stores the supergraph and its union, runs a BondClassifier on the union and drops any
 * earlier between-connections classifier. An atom or bond counts as a ring member when the union
 * marks it directly. Otherwise it qualifies when, along its graph-union walk, a ring atom is
 * followed only by atoms that lie between connections. classify must run before any query.
 */
package beldetia.enumeration.supergraph.util;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.util.ArrayTools;
import beldetia.util.BackTrack;
import beldetia.util.BondClassifier;
import beldetia.util.RingClassifier;

public class SupergraphBondClassifier implements RingClassifier {
    Supergraph sg = null;
    MoleculeGraph origUnion;
    BondClassifier unionBC = null;
    MarkushBetweenConnsClassifier mbcc = null;

    public void classify(CGraph graph) {
        sg = (Supergraph)graph;
        origUnion = sg.getOrigUnion();
        mbcc = null;
        unionBC = new BondClassifier();
        unionBC.classify(origUnion);
    }

    /**
     * Finds the last ring atom in the walk by scanning from the end. For a walk {5, 8, 9} where
     * only 8 is a ring atom, j becomes 1 and only 9 must lie between connections.
     */
    public boolean isRingAtom(int i) {
        int oi = sg.getOrigAtomIndex(i);
        if (unionBC.isRingAtom(oi)) {
            return true;
        }
        int[] graphUnionWalk = sg.getGraphUnionWalk(i);
        // go down till the first one is ring, then check if all atoms are in between attachments
        boolean hasRingParent = false;
        int j;
        for (j = graphUnionWalk.length - 1; j >= 0; --j) {
            int p = graphUnionWalk[j];
            if (unionBC.isRingAtom(p)) {
                hasRingParent = true;
                break;
            }
        }
        if (!hasRingParent) {
            return false;
        }
        return areAllParentsBetweenConns(graphUnionWalk, j);
    }

    /**
     * First tries every index pair of the two walks, supplied by BackTrack, for a bonded ring bond
     * in the union. Then it falls back to the shared-ancestor test.
     */
    public boolean isRingBond(int i, int j) {
        int[][] origatoms = new int[2][];
        origatoms[0] = sg.getGraphUnionWalk(i);
        origatoms[1] = sg.getGraphUnionWalk(j);
        for (BackTrack bt = new BackTrack(origatoms); bt.hasMoreElements();) {
            int[] oi = (int[])bt.nextElement();
            if (isConnectedInUnion(origatoms[0][oi[0]], origatoms[1][oi[1]])) {
                if (unionBC.isRingBond(origatoms[0][oi[0]], origatoms[1][oi[1]])) {
                    return true;
                }
            }
        }
        // find last common ancestor
        int common = getLastCommonIdx(origatoms[0], origatoms[1]);
        // k counts down from the common position. The first walk must have a ring atom at k with
        // only between-connections atoms after it, and the second walk's entries after the same k
        // must also lie between connections.
        if (common != -1) {
            for (int k = common; k >= 0; --k) {
                if (unionBC.isRingAtom(origatoms[0][k]) && areAllParentsBetweenConns(origatoms[0], k)) {
                    // it is in first ring of the two walk, now check if all atoms in the second part are between connections
                    if (areAllParentsBetweenConns(origatoms[1], k)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the highest index in a1 whose value appears anywhere in a2, or -1 if the walks share
     * nothing.
     */
    private int getLastCommonIdx(int[] a1, int[] a2) {
        for (int i = a1.length - 1; i >= 0; --i) {
            if (ArrayTools.indexInArray(a2, a1[i]) != -1) {
                return i;
            }
        }
        return -1;
    }

    private boolean isConnectedInUnion(int first, int second) {
        MolAtom ma1 = origUnion.getAtom(first);
        MolAtom ma2 = origUnion.getAtom(second);
        return ma1.isBoundTo(ma2);
    }

    /**
     * Returns true when every walk entry after position j lies between connections, which is also
     * the case when j is the last index.
     */
    private boolean areAllParentsBetweenConns(int[] graphUnionWalk, int j) {
        if (mbcc == null) {
            // created lazily, once per classification
            mbcc = new MarkushBetweenConnsClassifier();
            mbcc.classify(origUnion);
        }
        for (int k = j + 1; k < graphUnionWalk.length; ++k) {
            if (!mbcc.isAtomBetween(graphUnionWalk[k])) {
                return false;
            }
        }
        return true;
    }



}
