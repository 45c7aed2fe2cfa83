/*
 * Runs a calculator plugin on a molecule and pushes one of its results; StaticContext registers it
 * as PLUGIN. The arguments are sorted by type into the plugin, the molecule, an atom index, a pH
 * and a result type. moltab records which molecule each plugin last ran on, so repeated calls on
 * the same constant or input molecule read the earlier results instead of rerunning; init clears
 * this record.
 */
package beldetia.util.expression.function;

import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.Molecule;

import java.util.Hashtable;

public class Plugin extends ChemFunction {

	/**
	 * Maps each plugin object to the molecule object it last ran on.
	 */
	private Hashtable moltab = new Hashtable();

	public Plugin() {
		super(-1);
	}

	public void init() {
		moltab.clear();
	}

	/**
	 * A string that parses as a number is a pH. Any other string is a result type. Of several
	 * strings of one kind, the first argument counts.
	 */
	public void run(OptStack s) throws ParseException {
		CalculatorPlugin plugin = null;
		Molecule imol = getInputMolecule();
		// With the default index 0 and a null type, the result comes from getResult(index).
		int index = 0;
		String type = null;
		double pH = Double.NaN;

		for(int i = 0; i < curNumberOfParameters; i++) {
			Object p = s.pop();
			if(p instanceof CalculatorPlugin) {
				plugin = (CalculatorPlugin) p;
			}
			else if(p instanceof Molecule) {
				imol = (Molecule)p;
			}
			else if(p instanceof Number) {
				index = ((Number)p).intValue();
			}
			else if(p instanceof String) {
				String str = (String)p;
				try {
					pH = Double.parseDouble(str);
				}
				catch(NumberFormatException e) {
					type = str;
				}
			}
			else {
				throw new ParseException("invalid plugin parameter type: " +
										 p + " - " + p.getClass());

			}
		}

		if(plugin == null) {
			throw new ParseException("no plugin given");
		}

		try {
			Object result = getPluginResult(plugin, imol, pH, type, index);
			s.push(result);
		}
		catch(PluginException e) {
			throw new ParseException(e);
		}
	}

	public Object getPluginResult(CalculatorPlugin plugin, Molecule imol,
								  double pH, String type, int index) throws PluginException {

		// Reruns when the plugin last saw a different molecule object, or when the molecule is
		// neither a registered constant nor the current input molecule, and always reruns for the
		// microspecies plugin; a second call on MOL0 with the same plugin therefore reuses the
		// first result.
		boolean runit =
			moltab.get(plugin) != imol || 
			( !isConstant(imol) && 
			  getInputMolecule() != imol ) ||
			plugin instanceof MajorMicrospeciesPlugin;
		
		return getPluginResult(plugin, imol, pH, type, index, runit);
	}

	private Object getPluginResult(CalculatorPlugin plugin, Molecule imol,
				   double pH, String type, int index, boolean runit) throws PluginException {
		double origpH = Double.NaN;
		if(runit) {
			try {
				// The microspecies plugin keeps its own pH when the call gives none, unless that
				// pH is NaN; the saved value is restored in the finally block after the result is
				// read.
				if(plugin instanceof MajorMicrospeciesPlugin) {
					origpH = ((MajorMicrospeciesPlugin)plugin).getpH();
					if(!Double.isNaN(pH) || Double.isNaN(origpH)) {
						((MajorMicrospeciesPlugin)plugin).setpH(pH);
					}
				}
				plugin.checkMolecule(imol);
				// Recorded after checkMolecule, so a molecule that the check rejects by throwing
				// is not recorded as computed.
				moltab.put(plugin, imol);
				plugin.setMolecule(imol);
				boolean ok = plugin.run();
				// A failed run is reported only in verbose mode, and the result is still read
				// afterwards.
				if(!ok && isVerbose()) {
					System.err.println("Calculation warning for molecule " +
								   imol.toFormat("smiles") + ": " + plugin.getErrorMessage());
					System.err.println();
				}
			}
			catch(PluginException e) {
				throw e;
			}
			catch(Exception e) {
				// Any other exception from the plugin is wrapped, so callers only ever see a
				// PluginException.
				throw new PluginException(e);
			}
		}

		try {
			Object result =
					type == null ?
					plugin.getResult(index) :
					plugin.getResult(type, index);

			return result;
		}
		catch(PluginException e) {
			throw e;
		}
		catch(Exception e) {
			throw new PluginException(e);
		}
		finally {
			if(plugin instanceof MajorMicrospeciesPlugin) {
				((MajorMicrospeciesPlugin)plugin).setpH(origpH);
			}
		}
	}
}
