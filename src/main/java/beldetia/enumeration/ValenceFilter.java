package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Accepts only molecules without valence errors.
 * 
 */
public class ValenceFilter implements MolFilter {

    /**
     * valenceCheck must run first so that hasValenceError reflects the current structure.
     */
    public boolean accept(Molecule mol) {
        mol.valenceCheck();
        return !mol.hasValenceError();
    }

}
