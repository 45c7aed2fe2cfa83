package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * <pre>
 * Enumerates on the atom lists of the molecule.
 * Checks if the molecule contains atom list. (e.g. [C,N,O] )
 * For each element in the list (of a single atom list) an output molecule will be generated with the
 * value of the element.
 *
 * Ex Input:
 *   N#C[C,N,S]
 * Output:
 *   N#CC
 *   N#CN
 *   N#CS
 * </pre>
 */
public class AtomListEnumerator extends MolEnumerator {
    private Molecule mol = null;
    private int listNode = -1;
    private int listIndex = -1;
    private int[] listAtnos = null;

    private static int findAtomListNode(Molecule molP){
        int count = molP.getAtomCount();
        for (int i = 0; i < count; i++){
            MolAtom ma = molP.getAtom(i);
            if (!isMarkedAtom(ma)) continue;
            // Returns the first marked atom whose atomic number is 110; its list values are
            // substituted one by one.
            if (ma.getAtno() == MolAtom.LIST)
                return i;
        }
        return -1;
    }

    /**
     * Constructor
     */
    public AtomListEnumerator(){
    }

    /**
     * Constructor with molecule parameter.
     */
    public AtomListEnumerator(Molecule molP){
        setMol(molP);
    }

    /**
     * Sets a new molecule for enumeration.
     */
    @Override
    public void setMol(Molecule molP){
        mol = molP;
        init();
    }

    /**
     * Returns true if the specified molecule contains atom lists.
     */
    @Override
    public boolean canEnumerate(Molecule molP){
        // The current molecule is not changed, unlike setMol.
        return findAtomListNode(molP) != -1;
    }

    /**
     * Shows the Common Substructure of the specified molecule (or simply clones
     * the specified molecule).
     * !Note that this method does not calculate the real Common Substructure of the specified molecule,
     * but it calculates one of the substructures that matches in every output structure.
     */
    @Override
    public Molecule getCommonSubstructure(){
        return mol.cloneMolecule();
    }

    /**
     * Clones the enumerator object.
     */
    @Override
    public Object clone(){
        AtomListEnumerator ale = (AtomListEnumerator)super.clone();
        ale.mol = mol;
        ale.listNode = listNode;
        ale.listIndex = listIndex;
        // The list array is shared with the clone, and the iteration position is copied.
        ale.listAtnos = listAtnos;
        return ale;
    }

    // ..............................................................................
    // PRIVATE METHODS

    private void init(){
        listNode = findAtomListNode(mol);
        if (listNode != -1){
            listAtnos = mol.getAtom(listNode).getList();
            // If no list atom is found, listNode stays -1 and hasMoreElements0 returns false;
            // other fields keep the values they had before.
            listIndex = 0;
        }
    }

    @Override
    protected boolean hasMoreElements0(){
        return listNode != -1 && listIndex < listAtnos.length;
    }

    @Override
    protected Molecule nextElement0(){
        if (hasMoreElements0()){
            Molecule mol1 = generateOutMol();
            // The index advances only after the output is built, so the first call uses list
            // element 0.
            listIndex++;
            return mol1;
        }
        return null;
    }

    private Molecule generateOutMol(){
        Molecule outmol = mol.cloneMolecule();
        // Only the atomic number is changed on the cloned atom.
        outmol.getAtom(listNode).setAtno(listAtnos[listIndex]);
        return outmol;
    }

}
