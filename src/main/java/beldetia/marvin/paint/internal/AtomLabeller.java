/*
 * Builds the subscript label text "_{...}" for an atom and works out which parts of an atom's text
 * should be drawn. The constructor reads the display options once and fixes the labellers it will
 * use: index (ATNUM_FLAG), stereo group (always), atom map (when mapping is visible) and grinv
 * (GRINV_FLAG). getLabels joins the query label, each labeller's comma-terminated part, the
 * repetition range and the extra label, then drops the last comma. getLabelVisibility returns a
 * bit mask built from SYMBOL_VISIBLE, LABEL_VISIBLE and H_VISIBLE.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Returns the label of a specified atom
 */
public class AtomLabeller {
    /**
     * These are bit values that are OR-ed together in the result of getLabelVisibility.
     */
    public static final int SYMBOL_VISIBLE = 1;
    public static final int LABEL_VISIBLE = 2;
    public static final int H_VISIBLE = 4;
    private int atomLabellerCount;
    private AtomLabelProp[] atomLabellers;
    private MolPainterCommon painterCommon;
    /**
     * Creates the labellers enabled by the display options.
     */

    public AtomLabeller(MolPainterCommon common) {
        painterCommon = common;
        int dispopts = common.getDispopts();

        // The count starts at 1 because the stereo group labeller is always added.
        int n = 1;
        if ((dispopts & DispOptConsts.ATNUM_FLAG) != 0) {
            ++n;
        }
        if ((dispopts & DispOptConsts.GRINV_FLAG) != 0) {
            ++n;
        }
        if (common.isAtomMappingVisible()) {
            ++n;
        }
        atomLabellers = new AtomLabelProp[n];
        if ((dispopts & DispOptConsts.ATNUM_FLAG) != 0) {
            // The order of the add calls sets the order of the parts in the label: index, stereo
            // group, map, then grinv.
            addLabeller("AtomIndexLabeller");
        }
        addLabeller(new AtomStereoGroupLabeller());
        if (common.isAtomMappingVisible()) {
            addLabeller(new AtomMapLabeller());
        }
        if ((dispopts & DispOptConsts.GRINV_FLAG) != 0) {
            addLabeller("AtomGrinvLabeller");
        }
    }

    //================================ public =====================================

    public void setMol(MoleculeGraph mol) {
        for (int i = 0; i < atomLabellerCount; i++) {
            atomLabellers[i].setMol(mol);
        }
    }

    private void addLabeller(String modname) {
        // The module is loaded by name, and a null result stops construction with a
        // RuntimeException.
        AtomLabelProp l = (AtomLabelProp)MarvinModule.load(modname, null);
        if (l == null) {
            throw new RuntimeException("cannot load atom labeller module " +
                    modname);
        }
        addLabeller(l);
    }

    private void addLabeller(AtomLabelProp l) {
        // The array grows by one slot and writes a warning to stderr when more labellers are added
        // than were counted.
        if (atomLabellerCount >= atomLabellers.length) {
            AtomLabelProp[] tmp = new AtomLabelProp[atomLabellerCount + 1];
            System.arraycopy(atomLabellers, 0, tmp, 0, atomLabellerCount);
            atomLabellers = tmp;
            System.err.println("WARNING: atom labeller array size increased" +
                    " to " + atomLabellerCount + " by " + l);
        }
        atomLabellers[atomLabellerCount++] = l;
    }

    public String getLabels(MolAtom atom, int atomIndex) {
        StringBuffer labBuf = new StringBuffer();
        // If nothing is added after "_{", the length stays 2 and the method returns "". With a
        // stereo "or" group 2 and no other parts, the text becomes "_{or2," and then "_{or2}".
        labBuf.append("_{");

        String aliasStr = "";
        atom.getAtno();
        String qlab = atom.getQueryLabel();

        labBuf.append(qlab);
        // A comma follows the query label only when the label is non-empty.
        if (labBuf.length() > 2) {
            labBuf.append(',');
        }

        for (int i = 0; i < atomLabellers.length; i++) {
            atomLabellers[i].appendLabel(labBuf, atom, atomIndex);
        }

        // A repetition range 1 to 3 adds "(L1-3),".
        if (atom.getMaxRepetitions() != 1) {
            labBuf.append("(L");
            labBuf.append(atom.getMinRepetitions());
            labBuf.append('-');
            labBuf.append(atom.getMaxRepetitions());
            labBuf.append("),");
        }

        if (atom.getExtraLabel() != null && !atom.getExtraLabel().equals("")) {
            labBuf.append(atom.getExtraLabel());
            labBuf.append(",");
        }

        int length = labBuf.length();
        if (length > 2) {
            // Every part ends with a comma, so only the last one is removed before the closing
            // brace.
            if (labBuf.charAt(length - 1) == ',') {
                labBuf = new StringBuffer(labBuf.toString().substring(0,
                        length - 1));
            }
            labBuf.append("}");
            return labBuf.toString();
        } else {
            return "";
        }
    }

    /**
     * Whether the atom label should be drawn.
     * <code>
     * 4 - hvisible
     * 2 - lvisible
     * 1 - svisible
     * </code>
     */

    public int getLabelVisibility(MolAtom a, int nb, int dim) {
        MolPainterCommon common = painterCommon;
        int ret = 0;
        // H_VISIBLE is only possible for wireframe, wireknobs and sticks, because these rendering
        // constants are ordered so that they compare <= STICKS.
        int style = common.getRenderingStyle();
        int hcount = a.getImplicitHcount() + a.getExplicitHcount();
        boolean hydrit = false;
        if (style <= DispOptConsts.STICKS) {
            hydrit = isHvisible(a) && hcount != 0;
            if (hydrit) {
                ret |= H_VISIBLE;
            }
        }

        int atno = a.getAtno();
        int dispopts = common.getDispopts();
        boolean valenceerr = common.isValenceErrorVisible() &&
                common.isErrorVisible() && a.hasValenceError();

        // The symbol shows in 2D, or in 3D when 3D symbols are on, if the atom is anything other
        // than carbon or atno 0, or has no bonds (nb == 0), a charge, shown hydrogens (unless only
        // explicit H are present and EXPLICITH_FLAG is set), selection, a shown valence error, an
        // alias or a mass number. A radical shows the symbol in any dimension.
        if (((dim != 3 || common.isAtomSymbolsVisible3D()) &&
                ((atno != 6 && atno != 0) || nb == 0 || a.getCharge() != 0 ||
                (hydrit && ((dispopts & DispOptConsts.EXPLICITH_FLAG) ==
                0 || a.getImplicitHcount() != 0)) ||
                a.isSelected() || valenceerr || a.getAliasstr() != null ||
                a.getMassno() != 0)) || a.getRadical() != 0) {
            ret |= SYMBOL_VISIBLE;
        }
        if (isLabelVisible(a)) {
            ret |= LABEL_VISIBLE;
        }
        return ret;
    }

    /**
     * A label is visible when any labeller reports a part for this atom, or the atom has a query
     * label, an extra label or a repetition range.
     */
    private boolean isLabelVisible(MolAtom a) {
        for (int i = 0; i < atomLabellers.length; i++) {
            if (atomLabellers[i].isVisible(a)) {
                return true;
            }
        }
        return !a.getQueryLabel().equals("") ||
                a.getExtraLabel() != null ||
                a.getMaxRepetitions() != 1 ;
    }

    private boolean isHvisible(MolAtom a) {
        int atno = a.getAtno();
        // n counts bonds to atoms other than explicit hydrogens.
        int n = a.getBondCount() - a.getExplicitHcount();

        int h = painterCommon.getDispopts() & DispOptConsts.IMPLICITH_MASK;
        // ALL shows hydrogens on every atom. HETERO and HETEROTERM show them on non-carbon,
        // charged, radical or isotopic atoms. HETEROTERM also shows them on atoms with at most one
        // such bond, such as a CH3 attached to a single heavy atom.
        return (h == DispOptConsts.IMPLICITH_ALL ||
                (h >= DispOptConsts.IMPLICITH_HETERO &&
                (atno != 6 || a.getCharge() != 0 || a.getRadical() != 0 ||
                a.getMassno() != 0))) ||
                (h == DispOptConsts.IMPLICITH_HETEROTERM && n <= 1);
    }

}
