package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Matches MDL component S-groups. When the query holds a component S-group along with atoms
 * outside it, the S-group must match all atoms of one component S-group of the target.
 */
public class MDLComponentComparator extends MolComparator {

    /** Returns the component S-group that holds atom a, or null. */
    private static Sgroup componentOf(Molecule m, int a) {
        // A negative index has no atom, so it has no S-group.
        if (a < 0) {
            return null;
        }
        MolAtom atom = m.getAtom(a);
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getType() == Sgroup.ST_COMPONENT && sg.hasAtom(atom)) {
                return sg;
            }
        }
        return null;
    }

    @Override
    public int isUsefulForQuery() {
        boolean hasComponent = false;
        boolean hasOther = false;
        for (int i = 0; i < query.getAtomCount(); i++) {
            if (componentOf(query, i) != null) {
                hasComponent = true;
            } else {
                hasOther = true;
            }
        }
        // The check is needed only when the query mixes component S-group atoms with other atoms.
        return hasComponent && hasOther ? USEFUL : NOT_USEFUL;
    }

    /**
     * Each query component S-group must map into one target component S-group of the same size;
     * the mapping being one to one, a full hit then covers that S-group.
     */
    @Override
    public boolean compareHit(int[] internalHit, int internalHitLength) {
        for (int i = 0; i < internalHitLength; i++) {
            Sgroup qsg = componentOf(query, getOrigQueryAtom(i));
            if (qsg == null) {
                continue;
            }
            // The internal hit holds 1-based target indices, hence the -1.
            Sgroup tsg = componentOf(target, getOrigTargetAtom(internalHit[i] - 1));
            if (tsg == null || tsg.getAtomCount() != qsg.getAtomCount()) {
                return false;
            }
            // Every earlier atom of the same query S-group must land in the same target S-group.
            // With equal sizes and a one to one mapping, the two S-groups then cover each other.
            for (int j = 0; j < i; j++) {
                if (componentOf(query, getOrigQueryAtom(j)) == qsg
                        && componentOf(target, getOrigTargetAtom(internalHit[j] - 1)) != tsg) {
                    return false;
                }
            }
        }
        return true;
    }
}
