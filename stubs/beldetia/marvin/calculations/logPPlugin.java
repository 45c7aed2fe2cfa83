/*
 * Stand-in for the maker's logP calculator, which is not available: it sums simple atom
 * contributions (by element, with a penalty for charged atoms). Result types: "logP" (the
 * molecule's value) and "increments" (the value of each atom).
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;

public class logPPlugin extends CalculatorPlugin {
    private static final String[] TYPES = {"logP", "increments"};

    private String[] userTypes = TYPES;
    private double[] increments = new double[0];
    private double logP = 0;

    /**
     * Sets the result types asked for, separated by commas.
     */
    public void setUserTypes(String types) {
        userTypes = types.split(",");
    }

    protected void calculate() {
        int n = molecule.getAtomCount();
        increments = new double[n];
        logP = 0;
        for (int i = 0; i < n; i++) {
            increments[i] = increment(molecule.getAtom(i));
            logP += increments[i];
        }
    }

    private static double increment(MolAtom a) {
        double v;
        switch (a.getAtno()) {
            case 6: v = 0.5; break;
            case 7: v = -1.0; break;
            case 8: v = -0.7; break;
            case 9: v = 0.4; break;
            case 15: v = -0.5; break;
            case 16: v = 0.3; break;
            case 17: v = 0.9; break;
            case 35: v = 1.1; break;
            case 53: v = 1.4; break;
            default: v = 0;
        }
        return a.getCharge() != 0 ? v - 1.5 : v;
    }

    public Object[] getResultTypes() {
        return userTypes;
    }

    public int getResultDomain(String type) {
        return "increments".equalsIgnoreCase(type) ? ATOM : MOLECULE;
    }

    public Object getResult(Object type, int index) throws PluginException {
        if ("logP".equalsIgnoreCase((String)type)) {
            return new Double(logP);
        }
        if ("increments".equalsIgnoreCase((String)type)) {
            return new Double(increments[index]);
        }
        throw new PluginException("Unknown result type: " + type);
    }
}
