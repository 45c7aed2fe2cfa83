package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

/**
 * ChemContext implementation able to store a molecule and its fingerprint 
 * and handle callback for "mol" and "fingerprint" symbols.
 */
public class MolContext extends ChemContext {

    public static String[] CFNS = {"mol", "fingerprint"};

    private Molecule mol = null;
    private int[] fingerprint = null;


    public String[] getContextFunctionNames() {
        return CFNS;
    }


    public Object callback(String cfn, Object arg) {
        if (cfn.equalsIgnoreCase("mol")) {
            // A context holding only a fingerprint still answers mol, with a null molecule,
            // instead of reporting an undefined symbol.
            if (mol == null && fingerprint == null) {
                return new ParseException("Undefined symbol: mol");
            }
            return mol;
        }
        if (cfn.equalsIgnoreCase("fingerprint")) {
            // The argument is the molecule the fingerprint is requested for, and it is compared by
            // identity.
            return getFingerprint(arg);
        }
        return null;
    }


    /**
     * Sets the molecule to be processed.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }


    public Molecule getMolecule() {
        return mol;
    }


    public void setFingerprint(int[] fp) {
        fingerprint = fp;
    }


    public int[] getFingerprint() {
        return fingerprint;
    }


    /**
     * Provides the fingerprint value of the target molecule.
     * Fingerprint can be accessed after the target molecule is set, ie.
     * if the specified {@code mol} by the {@code callback} method
     * is the Molecule stored in the current context.
     */
    protected int[] getFingerprint(Object mol) {
        // Reference equality: an equal but distinct Molecule object yields null, so the
        // fingerprint is tied to the exact stored instance.
        return this.mol == mol ? fingerprint : null;
    }


    /**
     * Resets the internal state of the context. 
     * After calling {@code clear()}, this context will not have 
     * target molecule or fingerprint values.
     */
    public void clear() {
        // The two fields are cleared together so that a stale fingerprint cannot outlive its
        // molecule.
        mol = null;
        fingerprint = null;
    }
}
