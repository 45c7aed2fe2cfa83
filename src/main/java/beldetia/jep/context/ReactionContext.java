package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * ChemContext implementation able to store the molecules 
 * involved in a chemical reaction.
 * Handles the "reactant", "product", "ratom" and "patom" symbols.
 */

public class ReactionContext extends ChemContext {

    public static String[] CFNS = {"reactant", "product", "ratom", "patom"};

    private Molecule[] reactants = null;
    private Molecule[] products = null;

    /**
     * The index is the atom map number, so slot 0 and any unmapped slots hold null.
     */
    private MolAtom[] map2ratom = null;
    private MolAtom[] map2patom = null;

    /**
     * When true, the atom-by-map arrays are copied on set, so later changes to the caller's array
     * do not show through. The molecule arrays are always kept by reference.
     */
    private boolean copy = false;


    /**
     * Creates an instance with the default state.
     * This context will store the reference of the JEP atoms!
     */
    public ReactionContext() {
    }


    /**
     * Creates an instance; using the specified {@code false} value will use 
     * the JEP atoms by reference and not copy them.
     */
    public ReactionContext(boolean copyJEPAtoms) {
        copy = copyJEPAtoms;
    }


    public String[] getContextFunctionNames() {
        return CFNS;
    }


    public Object callback(String cfn, Object arg) {
        if (cfn.equalsIgnoreCase("reactant")) {
            // The argument must be a Number. A null array, an index outside the array, or a wrong
            // type throws at run time instead of returning an undefined-symbol exception.
            int index = ((Number)arg).intValue();
            if (reactants[index] == null) {
                // As in the other contexts, the ParseException is returned as the value rather
                // than thrown.
                return new ParseException("Undefined symbol: reactant(" + index + ")");
            }
            return reactants[index];
        }
        if (cfn.equalsIgnoreCase("product")) {
            int index = ((Number)arg).intValue();
            if (products[index] == null) {
                return new ParseException("Undefined symbol: product(" + index + ")");
            }
            return products[index];
        }
        if (cfn.equalsIgnoreCase("ratom")) {
            // The map number is used directly as the array index, with no bounds check.
            int map = ((Number)arg).intValue();
            if (map2ratom[map] == null) {
                return new ParseException("Undefined symbol: ratom(" + map + ")");
            }
            return map2ratom[map];
        }
        if (cfn.equalsIgnoreCase("patom")) {
            int map = ((Number)arg).intValue();
            if (map2patom[map] == null) {
                return new ParseException("Undefined symbol: patom(" + map + ")");
            }
            return map2patom[map];
        }
        return null;
    }


    /**
     * Sets the reactant molecules of the reaction 
     * being processed in the next operations.
     */
    public void setReactants(Molecule[] reactants) {
        this.reactants = reactants;
    }


    /**
     * Sets the product molecules of the reaction 
     * being processed in the next operations.
     */
    public void setProducts(Molecule[] products) {
        this.products = products;
    }


    /**
     * Provides the ability to access atoms of reactant molecules by their atom map id.
     * @param ratoms array containing the atom objects 
     *               indexed by their assigned atom map id.
     */
    public void setReactantAtomsByMap(MolAtom[] ratoms) {
        // The copy is shallow: the MolAtom objects themselves are still shared.
        map2ratom = copy ? arraycopy(ratoms) : ratoms;
    }


    /**
     * Provides the ability to access atoms of product molecules by their atom map id.
     * @param patoms array containing the atom objects 
     *               indexed by their assigned atom map id.
     */
    public void setProductAtomsByMap(MolAtom[] patoms) {
        map2patom = copy ? arraycopy(patoms) : patoms;
    }


    /**
     * A null array maps to null, so clearing through the setters works in both modes.
     */
    private static MolAtom[] arraycopy(MolAtom[] array) {
        if (array == null) {
            return null;
        }
        MolAtom[] copy = new MolAtom[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }


    /** 
     * @return false if any molecule or atom is present in this context.
     */
    public boolean isEmpty() {
        // This is true only when all four references are null. An array that is present but holds
        // only nulls still counts as non-empty.
        return reactants == null && products == null 
               && map2ratom == null && map2patom == null;
    }

    
    /**
     * Resets the internal state of the context. 
     * After calling {@code clear()}, this context will not have 
     * reactant, product or mapped atom values.
     */
    public void clear() {
        reactants = null;
        products = null;
        map2ratom = null;
        map2patom = null;
    }
}
