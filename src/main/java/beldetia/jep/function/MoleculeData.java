package beldetia.jep.function;

/**
 * A result stored on a molecule, stamped with the molecule's grinvCC at the
 * time of the calculation, so that a result of a changed structure is known stale.
 */
public class MoleculeData {
    /**
     * Fixed at construction; a stamp that differs from the molecule's current grinvCC marks the
     * result stale.
     */
    private final long grinvCC;

    public MoleculeData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    public long getGrinvCC() {
        return grinvCC;
    }
}
