package beldetia.jep.context;

import beldetia.nfunk.jep.ParseException;

/**
 * ChemContext implementation able to handle atomic expressions.<br><br>
 * Supported callback symbols are: 
 * <ul>
 * <li>mol()</li>
 * <li>fingerprint()</li>
 * <li>atom()</li>
 * </ul>
 */
public class AtomContext extends MolContext {

    /**
     * The superclass names are repeated here because getContextFunctionNames replaces the
     * inherited list rather than extending it.
     */
    public static String[] CFNS = {"mol", "fingerprint", "atom"};

    /**
     * The value -1 marks "no current atom"; callback reports atom as an undefined symbol while it
     * holds.
     */
    private int atom = -1;


    public String[] getContextFunctionNames() {
        return CFNS;
    }


    public Object callback(String cfn, Object arg) {
        // The molecule symbols are resolved first, so only names the superclass leaves unanswered
        // reach the atom check.
        Object rv = super.callback(cfn, arg);
        if (rv != null) {
            return rv;
        }
        if (cfn.equalsIgnoreCase("atom")) {
            if (atom == -1) {
                // The exception is returned as the callback value, not thrown.
                return new ParseException("Undefined symbol: atom");
            }
            return new Integer(atom);
        }
        return null;
    }


    public void setAtom(int atom) {
        this.atom = atom;
    }


    public int getAtom() {
        return atom;
    }


    /**
     * Resets the internal state of the context. 
     * After calling {@code clear()}, this context will not have target molecule 
     * and context function related values.
     */
    public void clear() {
        super.clear();
        atom = -1;
    }

}
