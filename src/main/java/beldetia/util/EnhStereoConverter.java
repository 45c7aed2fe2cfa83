package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

/**
 * Converts unlabeled stereo centers of structures to enhanced stereo
 * representation. Unlabeled centers are put into the ABS group only if the
 * structure has no enhanced stereo information and is absolute (or absolute
 * stereo is forced); otherwise they are put into a new AND group.
 */
public class EnhStereoConverter implements StereoConstants {
    /**
     * Converts unlabeled stereo centers to enhanced stereo representation.
     * For R-group molecules the root and all R-group members are converted,
     * each new AND group getting a number above the ones used before.
     */
    public static void convert(Molecule m, boolean isAlwaysAbsStereo) {
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)m;
            // Each part's AND groups are numbered above those of the parts before it, so groups of
            // root and members never share a number.
            int minANDGroup = 0;
            minANDGroup = Math.max(minANDGroup,
                                   convert(rg.getRoot(), isAlwaysAbsStereo, minANDGroup));
            for (int i=0; i<rg.getRgroupCount(); i++) {
                for (int j=0; j<rg.getRgroupMemberCount(i); j++) {
                    minANDGroup = Math.max(minANDGroup,
                                           convert(rg.getRgroupMember(i, j), isAlwaysAbsStereo, minANDGroup));
                }
            }
        } else {
            convert(m, isAlwaysAbsStereo, 0);
        }
    }

    /**
     * @param minANDGroupNo the minimal possible AND group number. This is usefull
     * if a rgroup calls this
     * @return the new AND group-number used or -1 if none was added.
     */
    public static int convert(Molecule m, boolean isAlwaysAbsStereo, int minANDGroupNo) {
        boolean hasEnhStereo = false;
        boolean hasUnlabeledStereo = false;
        // A negative minimum is treated as 0, so the first new AND group is at least 1.
        int maxANDGroupNumber = Math.max(minANDGroupNo, 0);
        // group type 1: ABS, 3: AND, 0: no stereo group
        int newGroupType = 1;
        int newGroupNumber = -1;
        for (int i=0; i<m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            int enhType = atom.getStereoGroupType();
            // Local parity values 16 and 32 mark a stereo center without a stereo group; see the
            // branch below.
            int parity = m.getLocalParity(i);
            if (enhType != 0) {
                hasEnhStereo = true;
                int stGroupNumber = atom.getStereoGroupNumber();
                if (enhType == 3) {
                    if (maxANDGroupNumber < stGroupNumber) maxANDGroupNumber = stGroupNumber;
                }
            } else if (parity == 16 || parity == 32) {
                // stereo center without a stereo group
                hasUnlabeledStereo = true;
            }
        }

        // Nothing unlabeled means no atom changes and -1, which the caller's Math.max ignores.
        if (! hasUnlabeledStereo)
            return -1;

        // ABS is kept only for a structure with no enhanced stereo at all that is absolute or
        // forced absolute; otherwise a new AND group one above the highest seen is used, e.g.
        // existing AND groups 1 and 2 give group 3.
        if (hasEnhStereo || ! (isAlwaysAbsStereo || m.isAbsStereo())) {
            newGroupType = 3;
            newGroupNumber = maxANDGroupNumber + 1;
        }

        for (int i=0; i<m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            int enhType = atom.getStereoGroupType();
            int parity = m.getLocalParity(i);
            if (enhType == 0 &&
                (parity == 16 || parity == 32)) {
                atom.setStereoGroupType(newGroupType);
                // Only AND groups get a number; ABS atoms keep their current group number.
                if (newGroupNumber != -1)
                    atom.setStereoGroupNumber(newGroupNumber);
            }
        }
        return newGroupNumber;
    }

}
