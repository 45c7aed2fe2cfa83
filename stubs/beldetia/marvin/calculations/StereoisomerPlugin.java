/*
 * Stand-in for the maker's stereoisomer generator, which is not available: it counts
 * stereoisomers by a simple rule, two for each stereo unit, at most the maximum set. A stereo
 * unit is a carbon with four single-bonded substituents of which no two look alike, or a
 * double bond outside rings whose two ends each carry two unlike substituents. Substituents
 * look alike when they have the same element, heavy neighbour count and hydrogen count.
 * Result type: "stereoisomercount".
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.HashSet;

public class StereoisomerPlugin extends CalculatorPlugin {
    private int max = 1000;
    private int count = 0;

    public void setMaxNumberOfStereoisomers(int max) {
        this.max = max;
    }

    protected void calculate() {
        int units = 0;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            if (a.getAtno() == 6 && a.getBondCount() + a.getImplicitHcount() == 4
                    && unlike(a, null) == 4) {
                units++;
            }
        }
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond b = molecule.getBond(i);
            if (b.getType() == MolBond.DOUBLE && !ConformerPlugin.isRingBond(molecule, b)
                    && unlike(b.getAtom1(), b) == 2 && unlike(b.getAtom2(), b) == 2) {
                units++;
            }
        }
        count = (int)Math.min(max, Math.pow(2, units));
    }

    /**
     * The number of unlike substituents of a singly bonded atom (hydrogens one kind), apart
     * from the given bond; 0 if another bond is not single.
     */
    private static int unlike(MolAtom a, MolBond except) {
        HashSet kinds = new HashSet();
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b == except) {
                continue;
            }
            if (b.getType() != MolBond.SINGLE) {
                return 0;
            }
            MolAtom o = b.getOtherAtom(a);
            kinds.add(o.getAtno() + "/" + ConformerPlugin.heavyDegree(o) + "/" + o.getImplicitHcount());
        }
        int h = a.getImplicitHcount();
        if (h > 1) {
            return 0;
        }
        return kinds.size() + h;
    }

    public Object[] getResultTypes() {
        return new Object[] {"stereoisomercount"};
    }

    public Object getResult(Object type, int index) throws PluginException {
        if ("stereoisomercount".equalsIgnoreCase((String)type)) {
            return new Integer(count);
        }
        throw new PluginException("Unknown result type: " + type);
    }
}
