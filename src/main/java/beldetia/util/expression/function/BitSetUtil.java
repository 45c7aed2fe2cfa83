/*
 * Tests whether one bit of a BitSet is set. run requires exactly two arguments, a BitSet followed
 * by an index, and pushes the TRUE or FALSE constant.
 */
package beldetia.util.expression.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;

import java.util.BitSet;

public class BitSetUtil extends PostfixMathCommand {

	/**
	 * Any argument count passes at parse time; run enforces exactly two.
	 */
	public BitSetUtil() {
		numberOfParameters = -1;
		curNumberOfParameters = -1;
	}

	public void run(OptStack s) throws ParseException {
		if (curNumberOfParameters != 2) {
			throw new ParseException("illegal number of parameters: " + curNumberOfParameters);
		}

		// The index is the last argument, so it is on top of the stack and is popped before the
		// BitSet.
		Object p = s.pop();
		if (!(p instanceof Number)) {
			throw new ParseException("illegal parameter type: " + p + " - " + p.getClass() + " - Number expected");
		}
		int index = ((Number)p).intValue();

		p = s.pop();
		if (!(p instanceof BitSet)) {
			throw new ParseException("illegal parameter type: " + p + " - " + p.getClass() + " - BitSet expected");
		}
		BitSet bitset = (BitSet)p;
		boolean result = contains(bitset, index);
		s.push(result ? PostfixMathCommandI.TRUE : PostfixMathCommandI.FALSE);
	}

	/**
	 * An index past the set's length reads as false; a negative index makes BitSet.get throw
	 * IndexOutOfBoundsException.
	 */
	public boolean contains(BitSet bitset, int index) {
		return bitset.get(index);
	}

}
