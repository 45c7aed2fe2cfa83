/*
 * Stand-in for the maker's calculator over the protonation forms of a molecule, which is not
 * available. It takes the ionizable atoms of MajorMicrospeciesPlugin's simple rule and gives
 * their average charge at the pH from the Henderson-Hasselbalch ratio: "charge" for the
 * molecule, "atomcharge" for each atom.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;

public class MultiformPlugin extends CalculatorPlugin {
    private double pH = Double.NaN;
    private double[] charges = new double[0];

    /**
     * Sets the pH; NaN keeps the default, the Param "pH" of the plugin or else 7.4.
     */
    public void setpH(double pH) {
        this.pH = pH;
    }

    protected void calculate() {
        double pH = MajorMicrospeciesPlugin.pH(this.pH, parameters, "7.4");
        int n = molecule.getAtomCount();
        charges = new double[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = molecule.getAtom(i);
            if (MajorMicrospeciesPlugin.isAcidO(a)) {
                charges[i] = -1 / (1 + Math.pow(10, MajorMicrospeciesPlugin.ACID_PKA - pH));
            } else if (MajorMicrospeciesPlugin.isBasicN(a)) {
                charges[i] = 1 / (1 + Math.pow(10, pH - MajorMicrospeciesPlugin.BASE_PKA));
            } else {
                charges[i] = a.getCharge();
            }
        }
    }

    public Object[] getResultTypes() {
        return new Object[] {"charge", "atomcharge"};
    }

    public int getResultDomain(String type) {
        return "atomcharge".equalsIgnoreCase(type) ? ATOM : MOLECULE;
    }

    public Object getResult(Object type, int index) throws PluginException {
        if ("atomcharge".equalsIgnoreCase((String)type)) {
            return new Double(charges[index]);
        }
        if ("charge".equalsIgnoreCase((String)type)) {
            double sum = 0;
            for (int i = 0; i < charges.length; i++) {
                sum += charges[i];
            }
            return new Double(sum);
        }
        throw new PluginException("Unknown result type: " + type);
    }
}
