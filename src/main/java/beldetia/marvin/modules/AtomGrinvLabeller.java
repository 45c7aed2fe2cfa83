/*
 * Labels atoms with values that getGrinv computes for the molecule's graph union, each followed by
 * a comma.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class AtomGrinvLabeller extends AtomLabelProp {

    /**
     * This is sized to the union's atom count; setMol must run before appendLabel.
     */
    private int[] grinv;

    public void setMol(MoleculeGraph mol) {
        MoleculeGraph umol = mol.getGraphUnion();
        grinv = new int[umol.getAtomCount()];
        // Any exception is ignored, leaving the array's contents, zeros by default.
        try {
            umol.getGrinv(grinv);
        }
        catch (Exception ex) {}
    }
    
    public void appendLabel(StringBuffer sb, MolAtom a, int index) {
        sb.append(grinv[index]);
        sb.append(",");
    }
}
