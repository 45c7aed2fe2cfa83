/*
 * Marks the atoms of a CGraph that lie on a path joining atoms with different attachment values.
 * traverseAll turns on all-path mode and starts a depth-first traversal from each unvisited atom
 * whose attachment is nonzero, storing that atom's attachment in startingAtt. During the traversal
 * the visitor flags the current path when it reaches a different attachment. Atoms with attachment
 * 3 are flagged directly, without a traversal. alloc sizes the flag array and init clears it, so
 * the flags are filled only after classify.
 */
package beldetia.enumeration.supergraph.util;

import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.util.DFS;
import beldetia.util.DFSVisitor;

class MarkushBetweenConnsClassifier extends DFS {

    private boolean[] atomBetween;
    private int startingAtt = 0;

    /**
     * Per-atom callback; it compares each reached atom with the attachment of the atom that
     * started the current traversal.
     */
    class MBCCVisitor extends DFSVisitor {
        MBCCVisitor(DFS dfs) {
            super(dfs);
        }

        public void visit(int index) {
            if (hasAttachment(index)) {
                int att = getAttach(index);
                // reaching a different attachment: every atom on the path lies between connections
                if (att != startingAtt) {
                    // Flags the atoms of the current path; these are the atoms between the
                    // starting attachment and this one.
                    for (int i = pathlen - 1; i >= 0; --i) {
                        atomBetween[path[i]] = true;
                    }
                    atomBetween[index] = true;
                }
            }
        }
    }

    public void classify(CGraph graph) {
        setCgraph(graph);
        // The visitor is added only while the inherited visitor list is null.
        if (visitors == null) {
            addVisitor(new MBCCVisitor(this));
        }
        traverseAll();
    }

    public void traverseAll() {
        setAllPathMode(true);
        for (int index = 0; index < ctab.length; ++index) {
            if (visited[index] == 0 && hasAttachment(index)) {
                int att = getAttach(index);
                if (att == 3) {
                    // an atom with attachment 3 counts as between connections by itself
                    visited[index] = 2;
                    atomBetween[index] = true;
                } else {
                    // Must be set before traverse, because the visitor reads it to decide whether
                    // an attachment counts as different.
                    startingAtt = att;
                    dfsroot = dfsindex;
                    traverse(index);
                }
            }
        }
    }

    public boolean isAtomBetween(int index) {
        return atomBetween[index];
    }

    /**
     * Every node of the graph must be a MolAtom, or the cast fails.
     */
    private int getAttach(int index) {
        MolAtom ma = (MolAtom)cgraph.getNode(index);
        return ma.getAttach();
    }

    private boolean hasAttachment(int index) {
        return getAttach(index) != 0;
    }

    public void init() {
        for (int i = 0; i < atomBetween.length; ++i) {
            atomBetween[i] = false;
        }
        super.init();
    }

    /**
     * The flag array gets the preferred size for natoms, which may exceed natoms.
     */
    protected void alloc(int natoms) {
        int n = getPreferredSize(natoms);
        atomBetween = new boolean[n];
        super.alloc(natoms);
    }

}
