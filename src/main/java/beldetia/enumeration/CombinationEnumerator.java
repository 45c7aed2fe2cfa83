/*
 * Enumerates molecules depth-first by chaining primitive enumerators: each step picks the first
 * enabled prototype that can handle the current molecule, clones it, and feeds its outputs to
 * further enumerators. Two parallel stacks hold the state. `mols` holds the input followed by one
 * molecule per active enumerator, and `enumerators` holds those enumerators. `nextElement0`
 * descends to a leaf, returns it, and `step` backtracks to the deepest enumerator that still has
 * output. A feature bitmask selects which prototypes apply, and a countdown caps the results when
 * no enumeration license is found.
 */
package beldetia.enumeration;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * It enumerates molecules by combining the registered enumerators: link atoms,
 * bond lists, R-groups, atom lists, tautomers, ambiguous aromaticity,
 * vague bonds and reaction components.
 */
public class CombinationEnumerator extends MolEnumerator {
    // It counts down how many enumerated molecules are shown after no license found for enumeration.
    private int countDown = -1;

    /**
     * Pairs a shared prototype enumerator with its feature bit and whether it may appear more than
     * once in one chain.
     */
    static class PrototypeHolder {

        MolEnumerator me;
        int code;
        boolean canRepeat = true;

        PrototypeHolder(MolEnumerator meP, int codeP, boolean canRepeatP) {
            me = meP;
            code = codeP;
            canRepeat = canRepeatP;
        }
    }

    /**
     * Array order is the priority: the first enabled prototype that can enumerate a molecule wins,
     * and code 0 marks an entry that is enabled for every nonzero mask.
     */
    static PrototypeHolder[] enumeratorPrototypes = {
        new PrototypeHolder(new LinkAtomEnumerator(), 1, true),
        new PrototypeHolder(new BondListEnumerator(), 32, true),
        new PrototypeHolder(new RgroupEnumerator(), 8, true),
        new PrototypeHolder(new AtomListEnumerator(), 16, true),
        new PrototypeHolder(new TautomerEnumerator(), 2, false),
        new PrototypeHolder(new AmbiguousAromaticEnumerator(), 4, false),
        new PrototypeHolder(new VagueBondEnumerator(), 64, false),
        new PrototypeHolder(new RxnMolEnumerator(), 0, false)
    };

    /**
     * Stack of the input molecule followed by each enumerator's current output; while results
     * remain, its size is one more than that of `enumerators` between calls.
     */
    private ArrayList mols = new ArrayList();
    private ArrayList enumerators = new ArrayList();
    /**
     * Original input, kept for `getCommonSubstructure` because `mols` empties as enumeration
     * proceeds.
     */
    private Molecule mol = null;

    /**
     * The bitmask defines which types of enumeration are enabled.
     * A enumeration type is enabled if the corresponding bit is 1
     */
    private int features = 1;

    /**
     * Tells if this <code>Molecule</code>
     * is enumerable by the registered <code>MolEnumerator</code>
     * instances.
     */
    public static boolean isEnumerableByPrimitives(Molecule molP) {
        // With mask 1 only the link atom prototype and the code-0 reaction prototype are eligible.
        return isEnumerableByPrimitives(molP, 1);
    }

    public static boolean isEnumerableByPrimitives(Molecule molP, int f) {
        MolEnumerator firstEnumerator = getFirstEnumeratorClone(molP, f, null);
        return firstEnumerator != null;
    }

    private static MolEnumerator getFirstEnumeratorClone(Molecule molP) {
        return getFirstEnumeratorClone(molP, 1, null);
    }

    /**
     * Synchronized because it calls setFeatures on the static prototypes, which all instances
     * share.
     */
    private synchronized static MolEnumerator getFirstEnumeratorClone(Molecule molP, int features, ArrayList usedEnums) {
        for (int i = 0; i < enumeratorPrototypes.length; i++) {
            if (isEnumerableFeature(features, i)) {
                // Non-repeatable enumerators are skipped when an enumerator of the same class is
                // already in the chain, for example a tautomer enumerator applied to its own
                // output.
                if (!enumeratorPrototypes[i].canRepeat && usedEnums != null) {
                    boolean used = false;
                    for (int j = 0; j < usedEnums.size(); j++) {
                        if (enumeratorPrototypes[i].me.getClass().equals(usedEnums.get(j).getClass())) {
                            used = true;
                            break;
                        }
                    }
                    if (used) {
                        continue;
                    }
                }

                MolEnumerator prototype = enumeratorPrototypes[i].me;
                prototype.setFeatures(features);
                if (prototype.canEnumerate(molP)) {
                    // The clone, not the shared prototype, carries the molecule and iteration
                    // state, so concurrent enumerations do not interfere.
                    MolEnumerator clone = (MolEnumerator) prototype.clone();
                    clone.setFeatures(features);
                    clone.setMol(molP);
                    return clone;
                }
            }
        }
        return null;
    }

    private static boolean isEnumerableFeature(int features, int i) {
        // For example, features 3 enables codes 1 and 2 plus the code-0 entry, while features 0
        // enables nothing, not even code 0.
        if (features == 0) {
            return false;
        }
        int enumF = enumeratorPrototypes[i].code;
        if (enumF == 0) {
            return true;
        }
        return (features & enumF) != 0;
    }

    public CombinationEnumerator() {
    }

    /**
     * @param f  enumeration features bitmask
     */
    public CombinationEnumerator(Molecule m, int f) {
        // setMol resets both stacks so that the new molecule becomes the sole stack entry.
        setMol(m);
        setFeatures(f);
    }

    public CombinationEnumerator(Molecule molP) {
        setMol(molP);
    }

    protected boolean hasMoreElements0() {
        return mols.size() != 0;
    }

    /**
     * Recursively applies enumerators to the last molecule on the stack.
     */
    private void addEnumerators() {
        Molecule lastMol = (Molecule) mols.get(mols.size() - 1);
        MolEnumerator me = getFirstEnumeratorClone(lastMol, features, enumerators);
        if (me == null) {
            return;
        }
        me.setStandardizer(standardizer);
        // An enumerator that yields nothing is not pushed, which leaves `lastMol` as a leaf
        // result.
        if (me.hasMoreElements0()) {
            enumerators.add(me);
            mols.add(me.nextElement0());
            // Recursion ends when no enabled enumerator applies to the newest molecule, so the top
            // of `mols` is fully enumerated.
            addEnumerators();
        }
    }

    protected Molecule nextElement0() {
        if (!hasMoreElements0()) {
            return null;
        }
        addEnumerators();
        Molecule result = (Molecule) mols.get(mols.size() - 1);

        // Size 1 means no enumerator applied, so the result is the input itself and enumeration
        // produces exactly this one molecule.
        boolean isResultTheInput = (mols.size() == 1);
        mols.remove(mols.size() - 1);
        // Prepares the next leaf before returning; the result is already popped, so the stacks
        // stay consistent for the next call.
        step();
        
        unmarkUnionAtoms(result);
        // Without a license only a limited number of results is returned.
        if (countDown != -1) {
            // Countdown 10 lets ten results through; on the eleventh call it is 0, the license is
            // rechecked, and an exception is thrown if it is still missing.
            if (countDown == 0) {
                LicenseManager lm = LicenseManager.get();
                if (!lm.checkLicense("MarkushEnumeration") && !lm.checkLicense("beldetia.marvin.calculations.EnumerationPlugin")) {
                    throw new LicenseException(LicenseManager.getLicenseExceptionMessage("MarkushEnumeration"));
                }
            }
            countDown--;
        }

        // Enumerator outputs got the standardizer through setStandardizer, whereas an input that
        // no enumerator handled must be standardized here.
        if (isResultTheInput) {
            try {
                standardize(result);
            } catch (SearchException e) {
                // Rethrows the checked search exception unchecked, because nextElement0 declares
                // none.
                throw new RuntimeException(e.getMessage(), e);                
            }
        }

        return result;
    }

    /**
     * It creates the next enumeration step
     */
    private void step() {
        int size = enumerators.size();
        MolEnumerator lastEnum =
                (size == 0)
                ? null
                : (MolEnumerator) enumerators.get(size - 1);

        // An exhausted enumerator is popped together with its input molecule, because that
        // intermediate molecule has no further variants; for example [in, a] with [E2] empties
        // both stacks.
        while ((size != 0) && !lastEnum.hasMoreElements0()) {
            mols.remove(mols.size() - 1);
            enumerators.remove(size - 1);
            size--;
            lastEnum =
                (size == 0)
                ? null
                : (MolEnumerator) enumerators.get(size - 1);
        }

        // When size reaches 0, `mols` is empty and `hasMoreElements0` reports the end.
        if (size != 0) {
            Molecule nextMol = lastEnum.nextElement0();
            mols.add(nextMol);
        }
    }

    public void setMol(Molecule molP) {
        mols.clear();
        enumerators.clear();
        mols.add(molP);
        mol = molP;
    }

    /**
     * Only the bits matter for later filtering; the license check is made once here, not per
     * result.
     */
    public void setFeatures(int f) {
        features = f;
        
        // 57 is the sum of codes 1, 8, 16 and 32, so the countdown starts when any of those
        // Markush enumerator kinds is enabled.
        if ((f & 57) != 0){
            LicenseManager lm = LicenseManager.get();
            if (!lm.checkLicense("MarkushEnumeration") && !lm.checkLicense("beldetia.marvin.calculations.EnumerationPlugin")) {
                countDown = 10;
            }
        }
        
    }

    public boolean canEnumerate(Molecule molP) {
        return isEnumerableByPrimitives(molP, features);
    }

    public Molecule getCommonSubstructure() {
        Molecule enumerable = mol;
        ArrayList<MolEnumerator> commonEnumerators = null;
        // Passing null first disables repeat filtering; from then on the growing list stops
        // non-repeatable enumerators from being chained twice.
        MolEnumerator molEnum = getFirstEnumeratorClone(enumerable, features, commonEnumerators);
        while (molEnum != null) {
            if (commonEnumerators == null) {
                commonEnumerators = new ArrayList<MolEnumerator>();
            }
            commonEnumerators.add(molEnum);
            molEnum.setStandardizer(standardizer);
            // Each enumerator's common substructure becomes the molecule for the next one, so the
            // result is the input if none applies.
            enumerable = molEnum.getCommonSubstructure();
            molEnum = getFirstEnumeratorClone(enumerable, features, commonEnumerators);
        }
        return enumerable;
    }

}
