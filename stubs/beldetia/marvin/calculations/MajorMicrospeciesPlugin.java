/*
 * Stand-in for the maker's protonation (major microspecies) calculator, which is not
 * available. Simple rule: a carboxylic acid O-H (pKa 4.5) is deprotonated above its pKa, a
 * basic amine N (sp3, not next to a C=O or an aromatic ring; pKa 10) is protonated below it.
 * The hydrogen of an acid O-H, implicit or explicit, goes; getAtomIndex gives an atom's index
 * in the microspecies, -1 for an explicit H that went.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Properties;

public class MajorMicrospeciesPlugin extends CalculatorPlugin {
    static final double ACID_PKA = 4.5;
    static final double BASE_PKA = 10.0;

    private double pH = Double.NaN;
    private boolean licensed = true;
    private Molecule majorms = null;
    private MolAtom[] atoms = new MolAtom[0];

    public void setpH(double pH) {
        this.pH = pH;
    }

    public double getpH() {
        return pH;
    }

    /**
     * The pH set, or if that is NaN the Param "pH" of the plugin, or else the default.
     */
    static double pH(double pH, Properties parameters, String def) {
        return Double.isNaN(pH) ? Double.parseDouble(parameters.getProperty("pH", def)) : pH;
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
        int h = a.getExplicitHcount();
        if (a.getAtno() != 8 || a.getCharge() != 0 || a.getImplicitHcount() + h != 1 || a.getBondCount() - h != 1) {
            return false;
        }
        MolAtom c = a.getBond(0).getOtherAtom(a);
        if (c.getAtno() == 1) {
            c = a.getBond(1).getOtherAtom(a);
        }
        return c.getAtno() == 6 && hasDoubleO(c);
    }

    static boolean isBasicN(MolAtom a) {
        if (a.getAtno() != 7 || a.getCharge() != 0 || a.hasAromaticBond()) {
            return false;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            MolAtom c = b.getOtherAtom(a);
            if (b.getType() != MolBond.SINGLE || c.hasAromaticBond() || hasDoubleO(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasDoubleO(MolAtom c) {
        for (int i = 0; i < c.getBondCount(); i++) {
            MolBond b = c.getBond(i);
            if (b.getType() == MolBond.DOUBLE && b.getOtherAtom(c).getAtno() == 8) {
                return true;
            }
        }
        return false;
    }

    protected void calculate() {
        majorms = (Molecule)molecule.clone();
        atoms = majorms.getAtomArray();
        double pH = pH(this.pH, parameters, "NaN");
        if (!Double.isNaN(pH)) {
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                int q = ionizedCharge(molecule.getAtom(i), pH);
                if (q != 0) {
                    a.setCharge(q);
                }
                for (int j = a.getBondCount() - 1; q < 0 && j >= 0; j--) {
                    if (a.getBond(j).getOtherAtom(a).getAtno() == 1) {
                        majorms.removeNode(a.getBond(j).getOtherAtom(a), 0);
                    }
                }
            }
            majorms.valenceCheck();
        }
    }

    public Molecule getMajorMicrospecies() {
        return majorms;
    }

    public int getAtomIndex(int index) {
        return majorms.indexOf(atoms[index]);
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
