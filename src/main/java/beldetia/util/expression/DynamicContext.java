package beldetia.util.expression;

import beldetia.struc.Molecule;

/**
 * Context that changes from one evaluation to the next: the input molecule
 * and, for atom expressions, the index of the atom evaluated (ATOMINDEX).
 */
public class DynamicContext {
    private Molecule inputMolecule = null;
    /**
     * -1 until setAtomIndex is called; ChemJEP passes the value on as ATOMINDEX at each
     * evaluation.
     */
    private int atomIndex = -1;

    public void setInputMolecule(Molecule mol) {
        inputMolecule = mol;
    }

    public Molecule getInputMolecule() {
        return inputMolecule;
    }

    public void setAtomIndex(int index) {
        atomIndex = index;
    }

    public int getAtomIndex() {
        return atomIndex;
    }
}
