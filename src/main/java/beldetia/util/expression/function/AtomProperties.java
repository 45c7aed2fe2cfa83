/*
 * Evaluates one property of an atom: charge, hydrogen count, connections, valence, atomic number,
 * atom map or aromaticity. The atom is taken from the major microspecies of a molecule at a given
 * pH, or from the molecule itself when no pH is set. The property can be fixed through
 * setParameters or setProperty, and a string argument naming a property overrides it per call; any
 * other string is read as a pH. run pops the arguments, sets the pH on the MajorMsFunction base,
 * converts the molecule with calcMajorMs, maps the atom index through getAtomIndex and pushes the
 * value as a Double, or a boolean constant for aromaticity.
 */
package beldetia.util.expression.function;

import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;

public class AtomProperties extends MajorMsFunction {

	/**
	 * Pushed when any argument is null or when the atom index has no counterpart in the
	 * microspecies.
	 */
	public static final Double NAN = new Double(Double.NaN);
	public static final String CHARGE = "charge";
	public static final String HCOUNT = "hcount";
	public static final String CONNECTIONS = "connections";
	public static final String VALENCE = "valence";
	public static final String ATNO = "atno";
	public static final String MAP = "map";
	public static final String AROM = "arom";

	public static final String[] PROPS =
		{ CHARGE, HCOUNT, CONNECTIONS, VALENCE, ATNO, MAP, AROM };

	private String property = null;

	public AtomProperties() {
	}

	/**
	 * Reads the inherited pH parameter first, then an optional property name, and rejects any name
	 * outside PROPS.
	 */
	public void setParameters(Properties params) throws ParseException {
		super.setParameters(params);
		property = params.getProperty("property");
		if(property != null) {
			if(!checkProperty(property)) {
				throw new ParseException("Atomic property not implemented: " + property);
			}
		}
	}

	public void setProperty(String prop) throws ParseException 
	{
		if(!checkProperty(prop)) {
			throw new ParseException("Atomic property not implemented: " + prop);
		}
		property = prop;
	}

	/**
	 * Matches case-insensitively, so "Charge" and "CHARGE" are both accepted.
	 */
	private boolean checkProperty(String prop) {
		for(int i = 0; i < PROPS.length; i++) {
			if(PROPS[i].equalsIgnoreCase(prop)) {
				return true;
			}
		}
		return false;
	}

	public void run(OptStack s) throws ParseException {
		Molecule mol = getInputMolecule();
		String prop = property;
		int index = -1;
		MolAtom atom = null;
		boolean valid = true;

		double pH = getOriginalpH();

		// Pops from the last argument to the first; a later pop overwrites an earlier one of the
		// same kind, so the leftmost argument of each kind wins.
		for (int i = curNumberOfParameters - 1; i >= 0; --i) {
			Object p = s.pop();
			if (p == null) {
				valid = false;
			} else if (p instanceof String) {
				if(checkProperty((String)p)) {
					prop = (String)p;
				}
				else {
					// A string that is not a property name must parse as a pH, so "7.4" sets the
					// pH while "foo" is rejected.
					try {
						pH = Double.parseDouble((String)p);
					}
					catch(NumberFormatException e) {
						throw new ParseException("Atomic property not implemented: " + p);	
					}
				}
			} else if (p instanceof Number) {
				try {
					// A fractional number is truncated, so 2.9 selects atom 2.
					index = ((Number) p).intValue();
				}
				catch(NumberFormatException e) {
					throw new ParseException("not an integer: " + p);
				}
			} else if (p instanceof Molecule) {
				mol = (Molecule)p;
			} else if (p instanceof MolAtom) {
				atom = (MolAtom)p;
			} 
			else {
				throw new ParseException("Illegal argument: " + p);
			}
		}

		// A null argument yields NaN rather than an error, and this check comes only after every
		// argument has been popped.
		if(!valid) {
			s.push(NAN);
			return;
		}

		// Without a pH string, this applies the default pH from parameters; NaN leaves the
		// molecule unconverted.
		setpH(pH);
		
		try {
			mol = calcMajorMs(mol);
		}
		catch(PluginException e) {
			throw new ParseException(e);
		}

		// An atom passed directly is used as is; only an index is translated into the
		// microspecies' numbering, where -1 means it has no counterpart.
		if(atom == null) {
			index = getAtomIndex(index);
			if(index == -1) {
				s.push(NAN);
				return;
			}
			atom = mol.getAtom(index);
		}

		Object result = null;

		if(CHARGE.equalsIgnoreCase(prop)) {
			result = new Double(atom.getCharge());
		}
		else if(HCOUNT.equalsIgnoreCase(prop)) {
			result = new Double(atom.getExplicitHcount() + atom.getImplicitHcount());
		}
		else if(CONNECTIONS.equalsIgnoreCase(prop)) {
			// Counts explicit bonds plus implicit hydrogens, so a carbon with 2 bonds and 2
			// implicit H gives 4.0.
			result = new Double(atom.getBondCount() + atom.getImplicitHcount());
		}
		else if(VALENCE.equalsIgnoreCase(prop)) {
			result = new Double(atom.getValence());
		}
		else if(ATNO.equalsIgnoreCase(prop)) {
			result = new Double(atom.getAtno());
		}
		else if(MAP.equalsIgnoreCase(prop)) {
			result = new Double(atom.getAtomMap());
		}
		else if(AROM.equalsIgnoreCase(prop)) {
			result = atom.hasAromaticBond() ? PostfixMathCommandI.TRUE : PostfixMathCommandI.FALSE;
		}
		else {
			// Reached when no property was set and no argument named one, so prop is null.
			throw new ParseException("Atomic property not implemented: " + prop);
		}
		
		s.push(result);
	}
}
