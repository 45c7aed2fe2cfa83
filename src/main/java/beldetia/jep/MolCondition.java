package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * A molecule condition of the configuration (MolConditions/MolCondition):
 * the class named there is created by its no-argument constructor, gets the
 * Params attribute and is then checked on molecules.
 */
public interface MolCondition {
    /**
     * Sets the parameters from the Params attribute, which may be null.
     */
    void setParameters(String params) throws ConditionException;

    /**
     * Returns whether the molecule satisfies the condition.
     */
    boolean check(Molecule mol) throws ConditionException;
}
