/*
 * Yields exactly one element: a clone of the set molecule with union atoms unmarked and then
 * standardized. `setMol` re-arms the single element, and `nextElement0` clears it. Any molecule is
 * accepted.
 */
package beldetia.enumeration;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

/**
 * The Enumerator that always returns a copy of the original molecule.
 * 
 */
public class SimpleEnumerator extends MolEnumerator {
    private Molecule mol = null;
    private boolean more = false;
    
    public SimpleEnumerator() {
    }
    
    public SimpleEnumerator(Molecule molP) {
        setMol(molP);
    }

    public void setMol(Molecule molP) {
        mol = molP;
        more = true;
    }
    
    public boolean canEnumerate(Molecule molP) {
        return true;
    }
    
    public Molecule getCommonSubstructure() {
        return mol.cloneMolecule();
    }
    
    public Object clone() {
        SimpleEnumerator copy = (SimpleEnumerator)super.clone();
        // The copy shares the same source molecule, not a clone of it.
        copy.mol = mol;
        return copy;
    }
    
    
    public boolean hasMoreElements0() {
        return more;
    }
    
    
    public Molecule nextElement0() {
        if (hasMoreElements0()) {
            Molecule m = mol.cloneMolecule();
            unmarkUnionAtoms(m);
            try{
                standardize(m);
            }catch(SearchException e){
                e.printStackTrace();
            }
            more = false;
            return m;
        }
        return null;
    }

}
