/*
 * Stand-in for the maker's modified JEP parser (beldetia.nfunk.jep): the table of the variables
 * of an expression, mapping each name to its value.
 */
package beldetia.nfunk.jep;

import java.util.Hashtable;

public class SymbolTable extends Hashtable {
}
