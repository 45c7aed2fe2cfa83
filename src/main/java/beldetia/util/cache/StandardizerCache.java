/*
 * Serves Standardizer objects from a shared static pool keyed by configuration string, building
 * one from the configuration when none is idle.
 */
package beldetia.util.cache;

import beldetia.reaction.Standardizer;

public class StandardizerCache extends CachedPools {

    /**
     * Uses the base default limit of 1000 idle items.
     */
    private static StandardizerCache standardizerCache = new StandardizerCache();

    public Object getCreatePoolItem(Object key) throws Exception {
        String stdrConfig = (String) key;
        // Null, empty and the literal text "null" all bypass the pool, so getCreateStandardizer
        // returns null for them and nothing is built.
        if (stdrConfig != null && stdrConfig.length() > 0 && !stdrConfig.equals("null")) {
            return super.getCreatePoolItem(key);
        }
        // no standardizer for a missing or empty configuration
        return null;
    }


    public Object createPoolItem(Object key) throws Exception {
        String stdrConfig = (String) key;
        return new Standardizer(stdrConfig);
    }


    public static Standardizer getCreateStandardizer(String config) throws Exception {
        return (Standardizer) standardizerCache.getCreatePoolItem(config);
    }


	/**
	 * Returns a Standardizer obtained by getCreateStandardizer(...) to the cache for reuse.
	 */
	public static void recycleStandardizer(String config, Standardizer standardizer) {
		standardizerCache.recyclePoolItem(config, standardizer);
	}
}
