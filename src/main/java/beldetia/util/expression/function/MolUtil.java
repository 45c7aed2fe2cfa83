/*
 * Pushes the atom or bond count of a molecule as an Integer. Arguments can be a Molecule, which
 * defaults to the input molecule, and a type string; the type is required and is matched
 * case-sensitively against atomcount and bondcount.
 */
package beldetia.util.expression.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.Molecule;

public class MolUtil extends ChemFunction {

	public static final String ATOMCOUNT = "atomcount";
	public static final String BONDCOUNT = "bondcount";

	public MolUtil() {
		super(-1);
	}

	public void run(OptStack s) throws ParseException {
		String type = null;
		Molecule imol = getInputMolecule();

		// Pops the last argument first, so when two strings or two molecules are given, the
		// leftmost one wins.
		for(int i = 0; i < curNumberOfParameters; i++) {
			Object p = s.pop();
			if(p instanceof Molecule) {
				imol = (Molecule)p;
			}
			else if(p instanceof String) {
				type = (String)p;
			}
			else {
				throw new ParseException("invalid plugin parameter type: " +
										 p + " - " + p.getClass());

			}
		}

		if(type == null) {
			throw new ParseException("no data type given");
		}

		Object result = getMolResult(type, imol);

		s.push(result);
	}

	/**
	 * Any other type, including "AtomCount", raises ParseException.
	 */
	public Object getMolResult(String type, Molecule imol) throws ParseException {
		if(type.equals(ATOMCOUNT)) {
			return new Integer(imol.getAtomCount());
		}

		else if(type.equals(BONDCOUNT)) {
			return new Integer(imol.getBondCount());
		}
		else {
			throw new ParseException("invalid data type: " + type);
		}
	}
}
