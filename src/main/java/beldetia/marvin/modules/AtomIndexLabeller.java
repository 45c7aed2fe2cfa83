/*
 * Labels each atom with its one-based index and a comma, so index 0 gives "1,".
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;

public class AtomIndexLabeller extends AtomLabelProp {

    public void appendLabel(StringBuffer sb, MolAtom a, int index) {
        sb.append(index + 1);
        sb.append(",");
    }
}
