package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Enumerates on the query bond types of the molecule.
 */
public class BondListEnumerator extends MolEnumerator {
    private static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    private Molecule mol = null;
    private int listBond = -1;
    private int typeIndex = -1;
    private int[] bondTypes = null;

    private static int findBondList(Molecule molP){
        int count = molP.getBondCount();
        for (int i = 0; i < count; i++){
            MolBond mb = molP.getBond(i);
            if (!isMarkedAtom(mb.getAtom1()) || !isMarkedAtom(mb.getAtom2())){
                continue;
            }
            // Only the first query bond whose two atoms are both marked is enumerated.
            if (mb.isQuery()){
                return i;
            }
        }
        return -1;
    }

    /**
     * Constructor
     */
    public BondListEnumerator(){
    }

    /**
     * Constructor with molecule parameter.
     */
    public BondListEnumerator(Molecule molP){
        setMol(molP);
    }

    /**
     * Sets the specified <code>Molecule</code> object as the target to be
     * enumerated.
     *
     * @param molP the new molecule
     */
    @Override
    public void setMol(Molecule molP){
        mol = molP;
        init();
    }

    /**
     * Returns true if the specified molecule contains a query bond between marked atoms.
     */
    @Override
    public boolean canEnumerate(Molecule molP){
        return findBondList(molP) != -1;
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
     * Method preserves the position of the iterator on the queue.
     */
    @Override
    public Object clone(){
        BondListEnumerator ble = (BondListEnumerator)super.clone();
        ble.mol = mol;
        ble.listBond = listBond;
        ble.typeIndex = typeIndex;
        // The type array is shared, and the position is copied so the clone continues from the
        // same index.
        ble.bondTypes = bondTypes;
        return ble;
    }

    // ..............................................................................
    // PRIVATE METHODS

    private void init(){
        listBond = findBondList(mol);
        if (listBond != -1){
            int type = mol.getBond(listBond).getType();
            // The bond type indexes the type table; the row gives the concrete types produced, in
            // order.
            bondTypes = BOND_TYPES[type];
            typeIndex = 0;
        }
    }

    @Override
    protected boolean hasMoreElements0(){
        // When no query bond is found, bondTypes is never read because the first check fails.
        return (listBond != -1 && typeIndex < bondTypes.length);
    }

    @Override
    protected Molecule nextElement0(){
        if (hasMoreElements0()){
            Molecule mol1 = generateOutMol();
            typeIndex++;
            return mol1;
        }
        return null;
    }

    private Molecule generateOutMol(){
        Molecule outmol = mol.cloneMolecule();
        // Each output is a fresh clone with only this bond's type replaced.
        outmol.getBond(listBond).setType(bondTypes[typeIndex]);
        return outmol;
    }
}
