/*
 * Serves compiled ChemJEP expressions from a shared static pool keyed by expression text,
 * compiling through an Evaluator against MolContext only when no idle copy exists; callers return
 * instances with recycleChemJep for reuse.
 */
package beldetia.util.cache;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;

/**
 * Caches parsed ChemJep intances
 */
public class ChemJepCacheMolContext extends CachedPools {

    private static ChemJepCacheMolContext chemJepCache = new ChemJepCacheMolContext();
    private Evaluator evaluator;
    {
        setMaxSize(10000);
    }

    public Object createPoolItem(Object key) throws Exception {
        // The Evaluator is built once on first demand; createPoolItem runs under the base class
        // lock, so only one thread builds it.
        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        String expression = (String) key;
        return evaluator.compile(expression, MolContext.class);
    }


    public static ChemJEP getCreateChemJep(String expression) throws Exception {
        return (ChemJEP) chemJepCache.getCreatePoolItem(expression);
    }


	/**
	 * Returns a ChemJep obtained by getCreateChemJep(...) to the cache for reuse.
	 */
	public static void recycleChemJep(String expression, ChemJEP chemJep) {
		chemJepCache.recyclePoolItem(expression, chemJep);
	}

}
