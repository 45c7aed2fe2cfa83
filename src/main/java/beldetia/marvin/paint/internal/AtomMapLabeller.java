/*
 * Adds the atom map number and the reaction stereo mark ("Inv" or "Ret") to the label, each
 * followed by a comma. The map number is left out when the query label seems to carry it already.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

/**
 * Appends atom mapping and reaction stereo to label
 */
class AtomMapLabeller extends AtomLabelProp {

    public boolean isVisible(MolAtom a) {
        return (a.getAtomMap() != 0 && !isInQueryLabel(a)) || a.getReactionStereo() != 0;
    }

    public void appendLabel(StringBuffer sb, MolAtom a, int index) {
        int map = a.getAtomMap();
        if (map != 0 && !isInQueryLabel(a)) {
            sb.append(map);
            sb.append(",");
        }
        int rxnstereo = a.getReactionStereo();
        if (rxnstereo != 0) {
            // 1: inversion, otherwise retention
            sb.append(rxnstereo == 1?"Inv":"Ret");
            sb.append(",");
        }
    }

    private boolean isInQueryLabel(MolAtom a) {
        // A label such as "C:12" counts as already carrying the map, because its second-to-last
        // character is a digit and it contains ':'.
        String qlab = a.getQueryLabel();
        return qlab != null && qlab.length() >= 2 &&
        Character.isDigit(qlab.charAt(qlab.length()-2)) && qlab.lastIndexOf(':') != -1;
    }


}
