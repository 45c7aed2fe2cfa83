package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * MolFilter allows to apply filtration on molecules.
 * It is usually used in {@link MolEnumerator} classes as a callback 
 * object that decides if an enumerated molecule shall be returned or not.  
 * @see MolEnumerator
 */
public interface MolFilter {
    /**
     * Invoked by the enumerator after each time an expansion has been found.
     * @param mol the found expansion.
     * @return true if the enumerator has to return the molecule expansion <code>mol</code>.
     */
    public boolean accept(Molecule mol);
}
