package beldetia.util.expression;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.util.expression.function.SearchMap;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 *  This class implements an atom condition expression.
 *
 */

public class AtomConditionExpression extends AtomExpression {

    private String mapName = "map";

    /**
     * Constructor
     */

    public AtomConditionExpression() {
        super();
    }

    /**
     * Constructor
     */

    public AtomConditionExpression(StaticContext context) {
        super(context);
    }

    /**
     * Gets the resulting data type, always "Boolean".
     */

    public String getResultType() {
        return "Boolean";
    }

    /**
     * Compiles the given expression table with the given logic string.
     * The logic string uses expression indices to refer to the expressions
     * in the given properties table. The mapname parameter is used as the
     * name of the MAP function when referring to output values of expressions
     * above it in the list. It has to be set before the MAP function is added
     * to the parser by the user.
     */

    public void compile(Properties exprtable, String logic, String mapname) throws ParseException {
        mapName = mapname;
        ArrayList searchers = new ArrayList();
        ArrayList molconsts = new ArrayList();
        StringBuffer searcherBuffer = new StringBuffer();
        String key;
        String expr;
        int base = 0;
        Enumeration keys = exprtable.propertyNames();
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            expr = exprtable.getProperty(key);
            // Selectors for this entry refer to the atom index as mapname(key) rather than
            // ATOMINDEX.
            setAtomIndexName(mapname + "(" + key + ")");
            // Adds the previous entry's searcher count, so SEARCH numbering continues across
            // entries; e.g. two constants in entry one make entry two start at SEARCH2.
            base = base + molconsts.size();
            molconsts.clear();
            String searcherString = createSearcherString(expr, searchers, molconsts);
            searcherBuffer.append(searcherString);
            String selectorString = createSelectorString(expr, molconsts, base);
            exprtable.put(key, selectorString);
        }
        // Entries are joined without "&&" between them; createSearcherString only adds it when the
        // shared searchers list already holds more than one entry.
        searcherExpression = searcherBuffer.length() > 0 ? new String(searcherBuffer) : "1.0";
        selectorExpression = !exprtable.isEmpty() ? createCondString(exprtable, logic) : "1.0";
        searcherJEP.setStaticContext(staticContext);
        selectorJEP.setStaticContext(staticContext);
        // The selector is not compiled here; setMapFunction and compileSelector must be called
        // afterwards.
        searcherJEP.compile(searcherExpression);
    }

    /**
     * Evaluates the condition expresssion. 
     */

    public Object evaluate() throws ParseException {
        initEvaluation();
        searcherJEP.setDynamicContext(dynamicContext);
        // The searcher runs before the null check, so a missing dynamic context may fail inside it
        // first.
        searcherJEP.evaluate_boolean();
        if (dynamicContext == null)
            throw new ParseException("no dynamic context given");
        selectorJEP.setDynamicContext(dynamicContext);
        return selectorJEP.evaluate();
    }

    /**
     * Evaluates the atom expression. 
     */

    public boolean evaluate_boolean() throws ParseException {
        // Any result other than the FALSE constant counts as true.
        return evaluate() == PostfixMathCommandI.FALSE ? false : true;
    }

    /**
     * Set the mapfunction of the selector JEP.
     */

    public void setMapFunction(SearchMap map) throws ParseException {
        selectorJEP.addFunction(mapName, map);
    }

    /**
     * Compiles the selector expression.
     */

    public void compileSelector() throws ParseException {
        selectorJEP.compile(selectorExpression);
    }
}
