/*
 * Adds the atom's stereo group to the label as "or" or "and" followed by the group number, or
 * "abs" for any other non-zero type. A comma follows the part, so stereo group type 2 with number
 * 1 gives "or1,".
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

class AtomStereoGroupLabeller extends AtomLabelProp {

    public boolean isVisible(MolAtom a) {
        return a.getStereoGroupType() != 0;
    }

    public void appendLabel(StringBuffer sb, MolAtom a, int index) {
        int stgrp = a.getStereoGroupType();
        if (stgrp != 0) {
            String s;
            // 2: "or" group, 3: "and" group, otherwise absolute
            if (stgrp == 2) {
                s = new StringBuffer().
                        append("or").
                        append(a.getStereoGroupNumber()).
                        toString();

            } else if (stgrp == 3) {
                s = new StringBuffer().
                        append("and").
                        append(a.getStereoGroupNumber()).
                        toString();
            } else {
                s = "abs";
            }
            sb.append(s);
            sb.append(',');
        }
    }

}
