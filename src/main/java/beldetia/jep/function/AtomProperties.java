/*
 * Reads one numeric or boolean property of a single atom and pushes it onto the evaluation stack.
 * The property name comes from the "property" setting read in setParameters, and a string argument
 * overrides it. The atom is a MolAtom argument, or else an index within a molecule, where each of
 * the two falls back to the context's "atom" and "mol" callbacks. A null argument yields NaN, and
 * a missing molecule yields UNDECIDED.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Retrieves atom properties.
 */
public class AtomProperties extends ChemFunction {

    public static final String CHARGE = "charge";
    public static final String HCOUNT = "hcount";
    public static final String CONNECTIONS = "connections";
    public static final String VALENCE = "valence";
    public static final String ATNO = "atno";
    public static final String MAP = "map";
    public static final String AROM = "arom";

    public static final String[] PROPS = {"charge", "hcount", "connections", "valence", 
                                          "atno", "map", "arom"};

    private String property = null;


    public AtomProperties() {
        super(-1);
    }


    /**
     * The setting is optional and is matched case-insensitively against PROPS, so an unknown name
     * fails when the function is set up instead of on every evaluation.
     */
    protected void setParameters(Properties prop) throws ParseException {
        property = prop.getProperty("property");

        if (property != null && !checkProperty(property)) {
            throw new ParseException("Atomic property not implemented: " + property);
        }
    }


    private boolean checkProperty(String prop) {
        for (int i = 0; i < PROPS.length; i++) {
            if (PROPS[i].equalsIgnoreCase(prop)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Arguments are sorted by type, not position; since they are popped last-first, the earliest
     * argument of a type wins, e.g. two numbers (3, 5) leave atno = 3.
     */
    public void run(OptStack s) throws ParseException {
        Molecule mol = null;
        String prop = property;
        int atno = -1;
        MolAtom matom = null;
        boolean nullPresent = false;

        int n = curNumberOfParameters - 1;

        for (int i = n; i >= 0; i--) {
            Object p = s.pop();
            if (p == null) {
                nullPresent = true;
            } else if (p instanceof String) {
                prop = (String)p;
            } else if (p instanceof Number) {
                atno = getInt(p);
            } else if (p instanceof Molecule) {
                mol = (Molecule)p;
            } else if (p instanceof MolAtom) {
                matom = (MolAtom)p;
            } else {
                throw new ParseException("Illegal argument: " + p);
            }
        }

        // NaN is pushed before any lookup, so a null value propagates without touching the
        // molecule.
        if (nullPresent) {
            s.push(PostfixMathCommandI.NAN);
            return;
        }

        // A MolAtom argument is used as is; any index or molecule argument is then ignored.
        if (matom == null) {
            if (atno == -1) {
                Object index = callback("atom", null);
                if (index != null) {
                    atno = getInt(index);
                }
                // When neither an argument nor the context gives an index, atom 0 is used.
                if (atno == -1) {
                    atno = 0;
                }
            }

            if (mol == null) {
                mol = (Molecule)callback("mol", null);
            }

            if (mol == null) {
                s.push(PostfixMathCommandI.UNDECIDED);
                return;
            }
            matom = mol.getAtom(atno);
        }

        if (CHARGE.equalsIgnoreCase(prop)) {
            s.push(new Double(matom.getCharge()));
        } else if (HCOUNT.equalsIgnoreCase(prop)) {
            // For example, an atom with 2 bonds and 1 implicit hydrogen gives connections = 3.
            s.push(new Double(matom.getExplicitHcount() + matom.getImplicitHcount()));
        } else if (CONNECTIONS.equalsIgnoreCase(prop)) {
            s.push(new Double(matom.getBondCount() + matom.getImplicitHcount()));
        } else if (VALENCE.equalsIgnoreCase(prop)) {
            s.push(new Double(matom.getValence()));
        } else if (ATNO.equalsIgnoreCase(prop)) {
            s.push(new Double(matom.getAtno()));
        } else if (MAP.equalsIgnoreCase(prop)) {
            s.push(new Double(matom.getAtomMap()));
        } else if (AROM.equalsIgnoreCase(prop)) {
            s.push(matom.hasAromaticBond()
                   ? PostfixMathCommandI.TRUE : PostfixMathCommandI.FALSE);
        } else {
            // Reached when the property is unknown, or when it was neither configured nor passed.
            throw new ParseException("Atomic property not implemented: " + prop);
        }
    }

}
