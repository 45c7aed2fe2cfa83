/*
 * Stand-in for the maker's tautomer generator, which is not available. Simple rule: a
 * hydrogen moves along X(H)-Y=Z to X=Y-Z(H) when X or Z is N, O or S and X has only single bonds
 * (keto/enol, imine/enamine, amide/imidic acid), an implicit one or else an explicit H atom,
 * repeated until no new structure comes; aromatic input is taken in its Kekule form. With
 * symmetry filtering, structures with the same unique SMILES count once. Result: the structures,
 * the input first.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;

public class TautomerizationPlugin extends CalculatorPlugin {
    private boolean symmetryFiltering = false;
    private Molecule[] structures = new Molecule[0];

    public void setSymmetryFiltering(boolean b) {
        symmetryFiltering = b;
    }

    /**
     * Sets the input molecule; the structures are made on copies, so it is never changed.
     */
    public void setMolecule(Molecule mol, boolean clone) throws PluginException {
        setMolecule(mol);
    }

    protected void calculate() {
        ArrayList list = new ArrayList();
        HashSet seen = new HashSet();
        Molecule first = (Molecule)molecule.clone();
        list.add(first);
        seen.add(key(first));
        Molecule kekule = (Molecule)first.clone();
        kekule.dearomatize();
        seen.add(key(kekule));
        for (int k = 0; k < list.size(); k++) {
            Molecule m = k == 0 ? kekule : (Molecule)list.get(k);
            for (int i = 0; i < m.getBondCount(); i++) {
                for (int end = 0; end < 2; end++) {
                    ArrayList shifted = new ArrayList();
                    shift(m, i, end, shifted);
                    for (int j = 0; j < shifted.size(); j++) {
                        if (seen.add(key((Molecule)shifted.get(j)))) {
                            list.add(shifted.get(j));
                        }
                    }
                }
            }
        }
        structures = (Molecule[])list.toArray(new Molecule[list.size()]);
    }

    /**
     * Plain explicit hydrogens are made implicit for the key, so they give no other structure.
     */
    private String key(Molecule m) {
        m = (Molecule)m.clone();
        m.implicitizeHydrogens(0);
        return symmetryFiltering ? m.toFormat("smiles:u") : m.toFormat("smiles");
    }

    /**
     * Adds the structures where a hydrogen, implicit or else explicit, moved onto one end of the
     * double bond i from an atom with only single bonds that is bonded to its other end.
     */
    private static void shift(Molecule m, int i, int end, ArrayList out) {
        MolBond yz = m.getBond(i);
        if (yz.getType() != MolBond.DOUBLE) {
            return;
        }
        MolAtom y = end == 0 ? yz.getAtom1() : yz.getAtom2();
        MolAtom z = yz.getOtherAtom(y);
        for (int j = 0; j < y.getBondCount(); j++) {
            MolBond xy = y.getBond(j);
            MolAtom x = xy.getOtherAtom(y);
            MolBond xh = x.getImplicitHcount() > 0 ? null : explicitH(x);
            if (singleBondsOnly(x) && (x.getImplicitHcount() > 0 || xh != null)
                    && x.getCharge() == 0
                    && (hetero(x) || hetero(z)) && (x.getAtno() == 6 || hetero(x))
                    && (z.getAtno() == 6 || hetero(z))) {
                Molecule t = (Molecule)m.clone();
                t.getBond(m.indexOf(xy)).setType(2);
                t.getBond(i).setType(1);
                if (xh != null) {
                    MolBond th = t.getBond(m.indexOf(xh));
                    t.removeEdge(th);
                    t.add(new MolBond(t.getAtom(m.indexOf(z)),
                            th.getOtherAtom(t.getAtom(m.indexOf(x)))));
                }
                t.valenceCheck();
                out.add(t);
            }
        }
    }

    /**
     * Returns the bond from a to an explicit hydrogen, or null.
     */
    private static MolBond explicitH(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).getAtno() == 1) {
                return a.getBond(j);
            }
        }
        return null;
    }

    private static boolean singleBondsOnly(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() != MolBond.SINGLE) {
                return false;
            }
        }
        return true;
    }

    private static boolean hetero(MolAtom a) {
        int n = a.getAtno();
        return n == 7 || n == 8 || n == 16;
    }

    public int getStructureCount() {
        return structures.length;
    }

    public Molecule[] getStructures() {
        return structures;
    }

    public Object[] getResultTypes() {
        return new Object[] {"tautomercount"};
    }

    public Object getResult(Object type, int index) throws PluginException {
        if ("tautomercount".equalsIgnoreCase((String)type)) {
            return new Integer(structures.length);
        }
        throw new PluginException("Unknown result type: " + type);
    }
}
