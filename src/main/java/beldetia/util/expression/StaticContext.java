/*
 * Holds the lookup tables that the expression functions read during evaluation. One variables
 * table stores both calculator plugins and constant objects, and a functions table stores named
 * commands; the shared Plugin command is registered as "PLUGIN" from construction on. Plugin names
 * and constant names are also kept in separate sets, so callers can tell which kind a variable is.
 * addPlugin discards a cached length-sorted name array, which getSortedPluginNames rebuilds on
 * demand. initPlugins clears the Plugin command's molecule memory before a new evaluation.
 */
package beldetia.util.expression;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;
import beldetia.util.expression.function.MajorMsFunction;
import beldetia.util.expression.function.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Context that is constant for a compiled expression (or the
 * leaves of the parse tree in case of partial compilation)
 * 
 */
public class StaticContext {

	/**
	 * Orders names by descending length, so an 8-character name sorts before a 5-character one,
	 * and a name that is a prefix of another always comes after it.
	 */
	static class PluginNameSorter implements Comparator {
		public int compare(Object o1, Object o2) {
			return((String)o2).length() - ((String)o1).length();
		}
	}
	private PluginNameSorter pluginNameSorter = new PluginNameSorter();

	/**
	 * Built lazily from pluginNames; null means it is stale, and every addPlugin resets it.
	 */
	private String[] sortedPluginNames = null;

	private HashSet pluginNames = new HashSet();
	private HashSet constantNames = new HashSet();
	/**
	 * Holds the constant objects themselves so isConstant can test a value rather than a name;
	 * membership follows the objects' equals and hashCode.
	 */
	private HashSet constants = new HashSet();
	private Hashtable variables = new Hashtable();
	private Hashtable functions = new Hashtable();
	private SearchAttributes attributes = null;
	private Plugin pl = null;
	private boolean verbose;

	public StaticContext() {
		pl = new Plugin();
		addFunction("PLUGIN", pl);
	}
	
	/**
	 * Whether to print verbose messages like plugin run errors to the standard error.
	 * 
	 * @param verbose
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public boolean isVerbose() {
		return this.verbose;
	}

	public Object getVariable(String id) {
		return variables.get(id);
	}

	protected Hashtable getVariables() {
		return variables;
	}

	protected Hashtable getFunctions() {
		return functions;
	}

	public void addFunction(String name, PostfixMathCommandI function) {
		functions.put(name, function);
	}
	
	protected void addPlugin(String name, CalculatorPlugin plugin) {
		variables.put(name, plugin);
		pluginNames.add(name);
		sortedPluginNames = null;
	}
	
	protected void addConstant(String name, Object constant) {
		variables.put(name, constant);	
		constantNames.add(name);
 		constants.add(constant);
 	}

	public boolean isConstant(Object o) {
		return constants.contains(o);
	}	

	protected boolean isConstantName(String name) {
		return constantNames.contains(name);
	}

	/**
	 * Collects the key of every registered function that is a MajorMsFunction, subclasses such as
	 * AtomProperties included; the order follows Hashtable enumeration and is not defined.
	 */
	protected String[] getMajorMsFunctionNames() {

		ArrayList list = new ArrayList();
		Enumeration keys = functions.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if(functions.get(key) instanceof MajorMsFunction) {
				list.add(key);
			}
		}
		String[] names = new String[list.size()];
		list.toArray(names);
		return names;
	}

	protected boolean isPluginName(String name) {
		return pluginNames.contains(name);
	}

	protected String[] getSortedPluginNames() {
		if(sortedPluginNames == null) {
			sortedPluginNames = new String[pluginNames.size()];
			pluginNames.toArray(sortedPluginNames);
			Arrays.sort(sortedPluginNames, pluginNameSorter);
		}
		return sortedPluginNames;
	}

	/**
	 * Clears the shared Plugin command's record of which molecule each plugin last ran on, so each
	 * plugin reruns on its first use afterwards.
	 */
	protected void initPlugins() throws ParseException {
		pl.init();
	}

    /**
     * Registers each molecule as a constant named by its array position, so an array of length 2
     * yields MOL0 and MOL1; a later call replaces same-named variables.
     */
    public void setMols(Molecule[] mols) {
		for(int i = 0; i < mols.length; i++) {
			addConstant("MOL"+i, mols[i]);
		}
    }

	/**
	 * @param attributes The attributes to set.
	 */
	public void setSearchAttributes(SearchAttributes attributes) {
		this.attributes = attributes;
	}

	/**
	 * @return The attributes.
	 */
	public SearchAttributes getSearchAttributes() {
		return attributes;
	}

}
