/*
 * Stand-in for the maker's conformer generator, which is not available: it does not make 3D
 * conformers, it counts them by a simple rule, three staggered positions for each rotatable
 * bond (a single bond outside rings between two atoms with other heavy neighbours), at most
 * the maximum set. Result type: "conformercount".
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class ConformerPlugin extends CalculatorPlugin {
    private int max = 100;
    private int count = 0;

    public void setMaxNumberOfConformers(int max) {
        this.max = max;
    }

    protected void calculate() {
        double c = 1;
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond b = molecule.getBond(i);
            if (b.getType() == MolBond.SINGLE && heavyDegree(b.getAtom1()) > 1 && heavyDegree(b.getAtom2()) > 1
                    && !isRingBond(molecule, b)) {
                c *= 3;
            }
        }
        count = (int)Math.min(max, c);
    }

    static int heavyDegree(MolAtom a) {
        int d = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getOtherAtom(a).getAtno() != 1) {
                d++;
            }
        }
        return d;
    }

    /**
     * A bond is in a ring when its two atoms stay connected without it.
     */
    static boolean isRingBond(Molecule mol, MolBond bond) {
        ArrayList seen = new ArrayList();
        ArrayList todo = new ArrayList();
        todo.add(bond.getAtom1());
        seen.add(bond.getAtom1());
        while (!todo.isEmpty()) {
            MolAtom a = (MolAtom)todo.remove(todo.size() - 1);
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                MolAtom o = b.getOtherAtom(a);
                if (b == bond || seen.contains(o)) {
                    continue;
                }
                if (o == bond.getAtom2()) {
                    return true;
                }
                seen.add(o);
                todo.add(o);
            }
        }
        return false;
    }

    public Object[] getResultTypes() {
        return new Object[] {"conformercount"};
    }

    public Object getResult(Object type, int index) throws PluginException {
        if ("conformercount".equalsIgnoreCase((String)type)) {
            return new Integer(count);
        }
        throw new PluginException("Unknown result type: " + type);
    }
}
