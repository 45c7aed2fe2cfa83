/*
 * Looks up the atom assigned to a map number in a fixed table of 1024 entries. set fills the table
 * and clear resets it to -1; run pushes the entry for its one numeric argument as an Integer.
 */
package beldetia.util.expression.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;

import java.util.Arrays;

public class ProductMap extends PostfixMathCommand {

	private static final int MAXMAPS = 1024;

	private int[] map2atom = new int[MAXMAPS];

	public ProductMap() {
		numberOfParameters = 1;
		curNumberOfParameters = 1;
		clear();
	}

	public void clear() {
		// -1 marks a map number that has no atom.
		Arrays.fill(map2atom, -1);
	}

	public void set(int m, int a) {
		map2atom[m] = a;
	}

	public void run(OptStack s) throws ParseException {

		Object p = s.pop();
		if(!(p instanceof Number)) {
			throw new ParseException("Parameter is not a number: " + p);
		}
		// Map numbers must lie in 0..1023; any other value raises ArrayIndexOutOfBoundsException.
		int m = ((Number)p).intValue();
		int result = map2atom[m];
		s.push(new Integer(result));
	}

}
