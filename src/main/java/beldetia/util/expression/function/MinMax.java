/*
 * Pushes the maximum (sign 1) or the minimum (sign -1) of all numeric arguments, flattening
 * double, int and long arrays and skipping other argument types. Multiplying by sign turns a
 * minimum into a maximum search, and the final multiply restores the sign.
 */
package beldetia.util.expression.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;

public class MinMax extends PostfixMathCommand {

	private double sign = 0;

	public MinMax(double sign) {
		this.sign = sign;
		numberOfParameters = -1;
		curNumberOfParameters = -1;
	}

	public void run(OptStack s) throws ParseException {
		// Starts at NaN so the first value is always taken; with no numeric values the result
		// stays NaN.
		double res = Double.NaN;
		for(int k = 0; k < curNumberOfParameters; k++) {
			Object p = s.pop();
			if (p instanceof Number) {
				double x = sign * ((Number)p).doubleValue();
				if(!(res > x)) { // for the NaN case
					res = x;
				}
			}
			else if(p instanceof double[]) {
				double[] a = (double[])p;
				for(int i = 0; i < a.length; i++) {
					double x = sign * a[i];
					if(!(res > x)) {
						res = x;
					}
				}
			}
			else if(p instanceof int[]) {
				int[] a = (int[])p;
				for(int i = 0; i < a.length; i++) {
					double x = sign * a[i];
					if(!(res > x)) {
						res = x;
					}
				}
			}
			else if(p instanceof long[]) {
				long[] a = (long[])p;
				for(int i = 0; i < a.length; i++) {
					double x = sign * a[i];
					if(!(res > x)) {
						res = x;
					}
				}
			}
		}

		// Example with sign -1 and values 3 and 5: the candidates are -3 and -5, the maximum is
		// -3, and this step returns 3, the minimum.
		res *= sign;
		s.push(new Double(res));
	}
}
