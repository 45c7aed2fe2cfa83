/*
 * Either checks search-map membership or runs a substructure search, choosing the mode from the
 * type of the last argument. With numbers, the first argument is an atom index and any that follow
 * are map numbers, checked through getSearchMap().contains. With a molecule, the last argument is
 * the query, and the argument before it, or else the input molecule, is the target passed to
 * findAll.
 */
package beldetia.util.expression.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

public class FullSearch extends SearchFunction {

	public FullSearch() {
	}
	
	public void run(OptStack s) throws ParseException {
		
		if (curNumberOfParameters <= 0) {
			throw new ParseException("illegal number of parameters: " + curNumberOfParameters);
		}
		
		Object p = s.pop();
		if (p instanceof Number) {
			boolean result = false;

			// The argument count picks the contains overload: one number checks the index alone,
			// two check the index against one map, and more pass all maps as an array.
			switch (curNumberOfParameters) {
				case 1: {
					int index = ((Number)p).intValue();
					result = getSearchMap().contains(index);
					break;
				}
				case 2: {
					int map = ((Number)p).intValue();

					p = s.pop();
					if (!(p instanceof Number)) {
						throw new ParseException("Number required instead of: " + p + p.getClass());
					}
					int index = ((Number)p).intValue();
					result = getSearchMap().contains(index, map);
					break;
				}
				default: {
					// Fills maps from the end because arguments pop last first; for arguments (5,
					// 1, 2) the loop stores maps[1]=2 and maps[0]=1, and leaves 5 as the index.
					int n = curNumberOfParameters - 1;
					int[] maps = new int[n];
					do {
						maps[--n] = ((Number)p).intValue();
						p = s.pop();
						if (!(p instanceof Number)) {
							throw new ParseException("Number required instead of: " + p + p.getClass());
						}
					} while (n > 0);
					int index = ((Number)p).intValue();
					result = getSearchMap().contains(index, maps);
					break;
				}
			}
			s.push(result ? PostfixMathCommandI.TRUE : PostfixMathCommandI.FALSE);
			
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
				findAll(target, query);
				// Pushes TRUE whenever findAll returns without a SearchException.
				s.push(PostfixMathCommandI.TRUE);
			} catch (SearchException e) { 
				throw new ParseException(e);
			}
		} else {
			throw new ParseException("illegal parameter type: " + p + " - " + p.getClass());
		}
	}
}
