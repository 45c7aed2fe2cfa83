package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * A labeller that appends one kind of atom property to the atom label.
 */
public abstract class AtomLabelProp {

    /**
     * Called with the molecule before its atoms are labelled.
     */
    public void setMol(MoleculeGraph mol) {
    }

    /**
     * Whether the labeller shows anything for the atom.
     */
    public boolean isVisible(MolAtom a) {
        // Labellers that show something on every atom need not override this.
        return true;
    }

    /**
     * Appends the property of the atom, followed by a comma.
     */
    public abstract void appendLabel(StringBuffer sb, MolAtom a, int index);
}
