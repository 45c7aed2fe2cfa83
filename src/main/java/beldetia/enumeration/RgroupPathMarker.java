package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Arrays;

/**
 * Marks, in R-group members with two attachment points, the atoms of the shortest path between
 * the first and the second attachment point: the path that closes the ring when the member
 * replaces a ring R atom.
 */
public class RgroupPathMarker {

    /**
     * Sets query property <tt>prop</tt> to 1 on the atoms of the shortest path between the first
     * and second attachment points of <tt>rgroup</tt>.
     * @return true if the member has both attachment points and a path joins them
     */
    public boolean markShortestPath(Molecule rgroup, String prop) {
        int n = rgroup.getAtomCount();
        int from = -1;
        int to = -1;
        for (int i = 0; i < n; i++) {
            // Bit 1 marks the first attachment point and bit 2 the second. If several atoms carry
            // a bit, the last one wins. One atom with both gives a path of that atom alone.
            int attach = rgroup.getAtom(i).getAttach();
            if ((attach & 1) != 0) {
                from = i;
            }
            if ((attach & 2) != 0) {
                to = i;
            }
        }
        if (from == -1 || to == -1) {
            return false;
        }
        // breadth first search from the first attachment point
        int[] prev = new int[n];
        // -2 means unvisited; -1 marks the start, so the walk back stops there.
        Arrays.fill(prev, -2);
        // Each atom is queued at most once, so n slots suffice.
        int[] queue = new int[n];
        int head = 0;
        int tail = 0;
        queue[tail++] = from;
        prev[from] = -1;
        // Breadth-first order reaches to by the fewest bonds, and the search stops as soon as to
        // is reached.
        while (head < tail && prev[to] == -2) {
            MolAtom atom = rgroup.getAtom(queue[head++]);
            for (int j = 0; j < atom.getBondCount(); j++) {
                int k = rgroup.indexOf((MolAtom)atom.getLigand(j));
                // Ligands that are not atoms of this member have index -1 and are skipped.
                if (k >= 0 && prev[k] == -2) {
                    prev[k] = rgroup.indexOf(atom);
                    queue[tail++] = k;
                }
            }
        }
        if (prev[to] == -2) {
            return false;
        }
        // The walk goes from the second attachment point back to the first; both ends get marked.
        for (int i = to; i != -1; i = prev[i]) {
            rgroup.getAtom(i).setQProp(prop, 1);
        }
        return true;
    }

    /**
     * Marks the shortest path of each R-group member of <tt>mol</tt> with query property
     * <tt>prop</tt>. A molecule without R-group definitions is left as it is.
     */
    public void markShortestPaths(Molecule mol, String prop) {
        if (!(mol instanceof RgMolecule)) {
            return;
        }
        RgMolecule rgmol = (RgMolecule)mol;
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                // The result is ignored; members without two joined attachment points stay
                // unmarked.
                markShortestPath(rgmol.getRgroupMember(i, j), prop);
            }
        }
    }
}
