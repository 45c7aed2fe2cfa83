/*
 * Base for functions that look at a molecule in its major microspecies at a given pH. A NaN pH,
 * the default, drops the microspecies plugin, so calcMajorMs returns the molecule unchanged and
 * getAtomIndex passes indexes through. Any real pH creates the plugin once and sets its pH.
 * calcMajorMs caches a single result keyed on the molecule object and on the pH the plugin
 * reported.
 */
package beldetia.util.expression.function;

import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class MajorMsFunction extends ChemFunction {

	private static final String LICENSE_CODE =
		"&Io-xDq@g>;]YdfbbChH^w#zXS";

	private MajorMicrospeciesPlugin msplugin;
	/**
	 * The pH from parameters, kept apart from currentpH so that a per-call pH set by a subclass
	 * does not replace the default.
	 */
	private double origpH = Double.NaN;
	private double currentpH;
    private double cachedpH;
	private Molecule cachedMol;
	private Molecule cachedMajorMs;

	public MajorMsFunction() {
		super(-1);
		msplugin = null;
		cachedMol = null;
		cachedMajorMs = null;
	}

	public void setParameters(Properties params) throws ParseException {
		String pHstr = params.getProperty("pH");
		if(pHstr != null) {
			try {
				setOriginalpH(Double.parseDouble(pHstr));
			}
			catch(NumberFormatException e) {
				throw new ParseException("pH should be a real number: " + pHstr);
			}
		}
	}

   	/**
   	 * Sets both the default pH and the current pH.
   	 */
   	public void setOriginalpH(double pH) {
		origpH = pH;
		setpH(pH);
	}

	public void setpH(double pH) {
		currentpH = pH;
		if(Double.isNaN(pH)) {
			msplugin = null;
        }
		else {
			if(msplugin == null) {
				msplugin = new MajorMicrospeciesPlugin();
				msplugin.validate(LICENSE_CODE);
			}
        	msplugin.setpH(pH);
		}
    }

	public double getOriginalpH() {
		return origpH;
	}

	public Molecule calcMajorMs(Molecule mol) throws PluginException {
		if(msplugin == null) {
			return mol;
        }
		// Compares by identity: an equal but distinct Molecule object is recalculated, and only
		// the last molecule is cached.
		if(cachedMajorMs != null && mol == cachedMol && currentpH == cachedpH) {
			return cachedMajorMs;
        }
		msplugin.setMolecule(mol);
		msplugin.run();
		cachedMol = mol;
		cachedpH = msplugin.getpH();
		cachedMajorMs = msplugin.getMajorMicrospecies();
        return cachedMajorMs;
    }

	/**
	 * Passes the index through the plugin, whose -1 AtomProperties treats as having no
	 * counterpart; without a plugin the index is returned unchanged.
	 */
	public int getAtomIndex(int index) {
		return msplugin == null ? index : msplugin.getAtomIndex(index);
	}
}
