/*
 * Stand-in for the maker's protonation (major microspecies) calculator, which is not
 * available. Simple rule: a carboxylic acid O-H (pKa 4.5) is deprotonated above its pKa, a
 * basic amine N (sp3, not next to a C=O or an aromatic ring; pKa 10) is protonated below it.
 * Atom indices are kept, so getAtomIndex returns its argument.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class MajorMicrospeciesPlugin extends CalculatorPlugin {
    static final double ACID_PKA = 4.5;
    static final double BASE_PKA = 10.0;

    private double pH = Double.NaN;
    private boolean licensed = true;
    private Molecule majorms = null;

    public void setpH(double pH) {
        this.pH = pH;
    }

    public double getpH() {
        return pH;
    }

    /**
     * The caller hands in its licence code. There is no licence server to ask it, so the
     * check refuses, and run() fails from then on.
     */
    public void validate(String licenseCode) {
        licensed = false;
    }

    public boolean run() throws PluginException {
        if (!licensed) {
            throw new PluginException("No valid licence for the major microspecies calculation", 2);
        }
        return super.run();
    }

    /**
     * Charge an ionizable atom takes at the pH: -1 for an acid O, +1 for a basic N, else 0.
     */
    static int ionizedCharge(MolAtom a, double pH) {
        if (isAcidO(a)) {
            return pH > ACID_PKA ? -1 : 0;
        }
        if (isBasicN(a)) {
            return pH < BASE_PKA ? 1 : 0;
        }
        return 0;
    }

    static boolean isAcidO(MolAtom a) {
        if (a.getAtno() != 8 || a.getCharge() != 0 || a.getImplicitHcount() != 1 || a.getBondCount() != 1) {
            return false;
        }
        MolAtom c = a.getBond(0).getOtherAtom(a);
        return c.getAtno() == 6 && hasDoubleO(c);
    }

    static boolean isBasicN(MolAtom a) {
        if (a.getAtno() != 7 || a.getCharge() != 0 || a.hasAromaticBond()) {
            return false;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            MolAtom c = b.getOtherAtom(a);
            if (b.getType() != 1 || c.hasAromaticBond() || hasDoubleO(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasDoubleO(MolAtom c) {
        for (int i = 0; i < c.getBondCount(); i++) {
            MolBond b = c.getBond(i);
            if (b.getType() == 2 && b.getOtherAtom(c).getAtno() == 8) {
                return true;
            }
        }
        return false;
    }

    protected void calculate() {
        majorms = (Molecule)molecule.clone();
        if (!Double.isNaN(pH)) {
            for (int i = 0; i < majorms.getAtomCount(); i++) {
                MolAtom a = majorms.getAtom(i);
                int q = ionizedCharge(molecule.getAtom(i), pH);
                if (q != 0) {
                    a.setCharge(q);
                }
            }
            majorms.valenceCheck();
        }
    }

    public Molecule getMajorMicrospecies() {
        return majorms;
    }

    public int getAtomIndex(int index) {
        return index;
    }

    public Object[] getResultTypes() {
        return new Object[] {"majorms", "charge"};
    }

    public Object getResult(Object type, int index) throws PluginException {
        if ("majorms".equalsIgnoreCase((String)type)) {
            return majorms;
        }
        if ("charge".equalsIgnoreCase((String)type)) {
            return new Double(majorms.getTotalCharge());
        }
        throw new PluginException("Unknown result type: " + type);
    }
}
