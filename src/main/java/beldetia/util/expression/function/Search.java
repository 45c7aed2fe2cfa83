/*
 * Takes one or two arguments and acts on the type of the last one. A number is translated through
 * getSearchMap().map and pushed as an Integer. A molecule is the query: it is searched for with
 * findFirst in the preceding molecule argument, or else in the input molecule, and TRUE is pushed
 * when a hit exists.
 */
package beldetia.util.expression.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

public class Search extends SearchFunction {
	
	public Search() {
	}
	
	public void run(OptStack s) throws ParseException {
		
		if (curNumberOfParameters <= 0 || curNumberOfParameters > 2) {
			throw new ParseException("illegal number of parameters: " + curNumberOfParameters);
		}
		
		Object p = s.pop();
		if (p instanceof Number) {
			int m = ((Number)p).intValue();
			int result = getSearchMap().map(m);
			s.push(new Integer(result));
		} else if (p instanceof Molecule) {
			Molecule query = (Molecule)p;
			Molecule target = null;

			if (curNumberOfParameters == 2) {
				p = s.pop();
				if (!(p instanceof Molecule)) {
					throw new ParseException("illegal parameter type: " + p + " - " + p.getClass());
				}
				target = (Molecule)p;
			} else {
				target = getInputMolecule();
			}

			try {
				// A null hit means no match and pushes FALSE; search errors become ParseException.
				int[] hit = findFirst(target, query);
				s.push(hit != null ? PostfixMathCommandI.TRUE : PostfixMathCommandI.FALSE);
			} catch (SearchException e) { 
				throw new ParseException(e);
			}
		} else {
			throw new ParseException("illegal parameter type: " + p + " - " + p.getClass());
		}
	}
}
