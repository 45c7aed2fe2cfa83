package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

/**
 * An export module using which the molecule will be forgotten.
 */
public class NullExport extends MolExportModule {
    /**
     * Always returns null, so the molecule is discarded rather than converted.
     */
    public Object convert(Molecule mol) {
        return null;
    }

    /**
     * Returns <code>false</code>. No cleaning is needed.
     */
    public boolean isCleanable() {
        return false;
    }
}
