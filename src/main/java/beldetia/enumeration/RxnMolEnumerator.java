/*
 * Enumerates reaction molecules by splitting a reaction into its reactant, agent and product
 * molecules, running a separate CombinationEnumerator on each one that can be enumerated, and
 * rebuilding a new reaction from one choice per molecule. `init` lazily flattens the roles into
 * one list and builds the per-index enumerators and current choices. `nextElement0` assembles the
 * current choices and then calls `step`, which advances them like an odometer. `setMol` clears all
 * state, so the next query rebuilds it for the new reaction.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;

/**
 * Enumerates molecules from RxnMolecules.
 * The molecules in different roles of the RxnMolecule are enumerated independent of each other, then put back into
 * one RxnMolecule.
 *
 */
public class RxnMolEnumerator extends MolEnumerator {
    /**
     * Enumeration features passed on to every CombinationEnumerator made here; set them before the
     * lists are built.
     */
    private int features = 1;
    /**
     * Reactants, then agents, then products, flattened in that order; `assemble` relies on this
     * order and on the three counts.
     */
    private ArrayList components = new ArrayList();
    /**
     * One entry per component: its enumerator, or null when that component cannot be enumerated
     * and stays fixed.
     */
    private ArrayList enumerators = new ArrayList();
    /**
     * Current choice for each component; a null entry means the enumeration is exhausted.
     */
    private ArrayList nextComponents = new ArrayList();

    private RxnMolecule mol = null;
    private int reactantCount;
    private int agentCount;
    private int productCount;

    public RxnMolEnumerator() {
    }

    /**
     * @param m the seed molecule
     * @param f the enumeration features
     */
    public RxnMolEnumerator(Molecule m, int f) {
        setMol(m);
        setFeatures(f);
    }

    public RxnMolEnumerator(Molecule molP) {
        setMol(molP);
    }

    protected boolean hasMoreElements0() {
        // Builds the state on first use only.
        init();
        for (int i = 0; i < nextComponents.size(); i++) {
            if (nextComponents.get(i) == null) {
                return false;
            }
        }
        return true;
    }

    private void init() {
        // Non-empty components mean the state is already built; `setMol` empties the list to force
        // a rebuild.
        if (components != null && components.size() != 0) {
            return;
        }
        fillComponents();
        CombinationEnumerator ce = new CombinationEnumerator();
        ce.setFeatures(features);
        for (int i = 0; i < components.size(); i++) {
            // A CombinationEnumerator is replaced only when it was taken for a component, so one
            // instance can be tried on several components until one accepts it.
            ce = initSubEnum(i, ce);
        }
    }

    /**
     * Binds the given enumerator to component i and stores its first element as the current
     * choice; null there if it yields nothing. Non-enumerable components keep the original
     * molecule. Returns a fresh enumerator when the given one was used, otherwise the same one.
     */
    private CombinationEnumerator initSubEnum(int i, CombinationEnumerator ce) {
        Molecule m = (Molecule)components.get(i);
        if (ce.canEnumerate(m)) {
            ce.setMol(m);
            setInArrayList(enumerators, i, ce);
            if (ce.hasMoreElements()) {
                setInArrayList(nextComponents, i, ce.nextElement());
            } else {
                setInArrayList(nextComponents, i, null);
            }
            ce = new CombinationEnumerator();
            ce.setFeatures(features);
        } else {
            setInArrayList(enumerators, i, null);
            setInArrayList(nextComponents, i, components.get(i));
        }
        return ce;
    }

    private void setInArrayList(ArrayList list, int i, Object o) {
        if (list.size() <= i) {
            list.ensureCapacity(i);
            list.add(i, o);
        } else {
            list.set(i, o);
        }

    }

    private void fillComponents() {
        if (components == null) {
            components = new ArrayList();
        }
        reactantCount = mol.getReactantCount();
        for (int i = 0; i < reactantCount; i++) {
            Molecule r = mol.getReactant(i);
            components.add(r);
        }
        agentCount = mol.getAgentCount();
        for (int i = 0; i < agentCount; i++) {
            Molecule a = mol.getAgent(i);
            components.add(a);
        }
        productCount = mol.getProductCount();
        for (int i = 0; i < productCount; i++) {
            Molecule p = mol.getProduct(i);
            components.add(p);
        }
    }

    /**
     * Builds the reaction from the current choices before calling `step`, so `step` prepares the
     * next reaction rather than this one.
     */
    protected Molecule nextElement0() {
        if (!hasMoreElements0()) {
            return null;
        }
        RxnMolecule result = new RxnMolecule();
        setProperties(result);
        assemble(result, nextComponents);
        step();
        return result;
    }

    private void setProperties(RxnMolecule result) {
        result.setDim(mol.getDim());
    }

    /**
     * Splits the flat list back into roles by the counts from `fillComponents`. For example, with
     * 2 reactants, 1 agent and 1 product, indices 0–1 become reactants, 2 the agent and 3 the
     * product.
     */
    private void assemble(RxnMolecule result, ArrayList comps) {
        int i;
        for (i = 0; i < reactantCount; i++) {
            result.addComponent((Molecule)comps.get(i), RxnMolecule.REACTANTS);
        }
        for (; i < reactantCount + agentCount; i++) {
            result.addComponent((Molecule)comps.get(i), RxnMolecule.AGENTS);
        }
        for (; i < reactantCount + agentCount + productCount; i++) {
            result.addComponent((Molecule)comps.get(i), RxnMolecule.PRODUCTS);
        }
    }

    /**
     * Advances like an odometer, with the last component varying fastest. With two enumerable
     * components of 2 and 3 variants: (a1,b1), (a1,b2), (a1,b3); then b is exhausted and set to
     * null, a moves to a2, and b is restarted at b1, giving 6 reactions in all.
     */
    private void step() {
        boolean backtrack = false;
        int i;
        for (i = enumerators.size() - 1; i >= 0; i--) {
            MolEnumerator me = (MolEnumerator)enumerators.get(i);
            if (me != null) {
                if (me.hasMoreElements()) {
                    Molecule next = (Molecule)me.nextElement();
                    nextComponents.set(i, next);
                    break;
                } else {
                    backtrack = true;
                    nextComponents.set(i, null);
                }
            }
        }
        // No enumerator could advance; nulling the first choice makes `hasMoreElements0` report
        // the end.
        if (i == -1) {
            nextComponents.set(0, null);
            return;
        }

        // Enumerators after the one that advanced were exhausted and are restarted; `initSubEnum`
        // calls `setMol` again on the same instance and stores its first element.
        if (backtrack) {
            i++;
            for (; i < enumerators.size(); i++) {
                CombinationEnumerator me = (CombinationEnumerator)enumerators.get(i);
                if (me != null) {
                    initSubEnum(i, me);
                }
            }
        }
    }

    public void setMol(Molecule molP) {
        components.clear();
        enumerators.clear();
        nextComponents.clear();
        if (molP instanceof RxnMolecule) {
            mol = (RxnMolecule)molP;
        } else {
            mol = null;
        }
    }

    public void setFeatures(int f) {
        features = f;
    }

    /**
     * True if at least one molecule in any role can be enumerated by a CombinationEnumerator with
     * the current features.
     */
    public boolean canEnumerate(Molecule molP) {
        if (! (molP instanceof RxnMolecule)) {
            return false;
        }
        RxnMolecule rm = (RxnMolecule)molP;
        CombinationEnumerator ce = new CombinationEnumerator();
        ce.setFeatures(features);

        int rc = rm.getReactantCount();
        for (int i = 0; i < rc; i++) {
            Molecule r = rm.getReactant(i);
            if (ce.canEnumerate(r)) {
                return true;
            }
        }
        int ac = rm.getAgentCount();
        for (int i = 0; i < ac; i++) {
            Molecule a = rm.getAgent(i);
            if (ce.canEnumerate(a)) {
                return true;
            }
        }
        int pc = rm.getProductCount();
        for (int i = 0; i < pc; i++) {
            Molecule p = rm.getProduct(i);
            if (ce.canEnumerate(p)) {
                return true;
            }
        }
        return false;
    }

    public Molecule getCommonSubstructure() {
        init();
        RxnMolecule result = new RxnMolecule();
        setProperties(result);
        ArrayList commons = new ArrayList();
        // Fixed components are used as they are; enumerable ones are replaced by their
        // enumerator's common substructure, then reassembled in role order.
        for (int i = 0; i < components.size(); i++) {
            MolEnumerator me = (MolEnumerator)enumerators.get(i);
            if (me == null) {
                setInArrayList(commons, i, components.get(i));
            } else {
                setInArrayList(commons, i, me.getCommonSubstructure());
            }
        }
        assemble(result, commons);
        return result;
    }


}
