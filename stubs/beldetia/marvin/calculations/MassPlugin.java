/*
 * Stand-in for the maker's elemental analysis calculator, which is not available: the
 * molecular mass from the element table (Molecule.getMass), the function mass() of the default
 * evaluator configuration. Result type: "mass".
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;

public class MassPlugin extends CalculatorPlugin {
    private double mass = 0;

    protected void calculate() {
        mass = molecule.getMass();
    }

    public Object[] getResultTypes() {
        return new Object[] {"mass"};
    }

    public Object getResult(Object type, int index) throws PluginException {
        if ("mass".equalsIgnoreCase((String)type)) {
            return new Double(mass);
        }
        throw new PluginException("Unknown result type: " + type);
    }
}
