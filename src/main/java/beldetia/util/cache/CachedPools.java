/*
 * Keeps idle objects in per-key pools for reuse, with the subclass's createPoolItem building a new
 * one whenever a key has none idle. getCreatePoolItem takes an object and recyclePoolItem hands it
 * back. Each returned object is wrapped in a KeyedPoolItem held both in its key's list in the map
 * and in one flat list kept in recycle order, and the head of that flat list is evicted when the
 * total would pass maxSize. Every change to the two structures, and every object creation, runs
 * while holding the map's lock.
 */
package beldetia.util.cache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Cache by keyed pools
 * General LRU cache
 */
public abstract class CachedPools {

    /**
     * Maps each key to its list of KeyedPoolItem wrappers, oldest recycled first.
     */
    private Map cache = new HashMap();
    /**
     * Holds every cached wrapper across all keys in recycle order; its size is the cache size.
     */
    private List flatItemList = new LinkedList();
    private int maxSize = 1000;


    public Object getCreatePoolItem(Object key) throws Exception {
        Object poolItem = null;
        List pool = null;
        synchronized (cache) {
            pool = (List)cache.get(key);
            if (pool == null || pool.size() == 0) {
                poolItem = createPoolItem(key);
            } else {
                // Takes the earliest recycled object for this key; removeFromCache also drops it
                // from the flat list.
                KeyedPoolItem keyedPoolItem = (KeyedPoolItem)pool.get(0);
                if (keyedPoolItem == null) {
                    poolItem = createPoolItem(key);
                } else {
                    poolItem = keyedPoolItem.removeFromCache(false);
                }
            }
        }
        return poolItem;
    }


    public void recyclePoolItem(Object key, Object poolItem) {
        synchronized (cache) {
            // Evicts before adding so the count never exceeds maxSize; with maxSize 2 and two
            // items held, a third recycle first removes the oldest.
            if ((size() + 1) > maxSize) {
                removeLru();
            }
            List pool = (List)cache.get(key);
            if (pool == null) {
                pool = new LinkedList();
                cache.put(key, pool);
            }
            KeyedPoolItem keyedPoolItem = new KeyedPoolItem(key, poolItem);
            pool.add(keyedPoolItem);
            flatItemList.add(keyedPoolItem);
        }
    }


    public void setMaxSize(int newMaxSize) {
        if (newMaxSize < 1) {
            throw new IllegalArgumentException("" + newMaxSize);
        }
        synchronized (cache) {
            this.maxSize = newMaxSize;
            // Shrinking evicts oldest first: in main, four recycles followed by setMaxSize(2)
            // remove both "Second" items and leave the two "First" ones.
            while (newMaxSize < size()) {
                removeLru();
            }
        }
    }


    public int getMaxSize() {
        return maxSize;
    }


    /**
     * Removes the LRU item
     * This method must be called in synchr(cache) block
     */
    private void removeLru() {
        // Callers reach here only when size is at least maxSize, which is at least 1, so the list
        // is non-empty.
        KeyedPoolItem oldest = (KeyedPoolItem)flatItemList.get(0);
        oldest.removeFromCache(true);
    }


    /**
     * Does not use synchronization
     */
    public int size() {
        return flatItemList.size();
    }


    protected abstract Object createPoolItem(Object key) throws Exception;


    private class KeyedPoolItem {
        private Object poolKey;
        private Object poolItem;

        private KeyedPoolItem(Object poolKey, Object poolItem) {
            this.poolKey = poolKey;
            this.poolItem = poolItem;
        }

        /**
         * Removes the item from the cache
         * This method must be called in synchr(cache) block
         * @return poolItem
         */
        private Object removeFromCache(boolean removeEmptyParentPool) {
            List parentPool = (List)cache.get(poolKey);
            if (!parentPool.remove(this)) {
                throw new IllegalStateException(this + " is not contained in " + parentPool);
            }
            // Emptied pools are dropped only on eviction; a take leaves the empty list in the map
            // for the next recycle.
            if (removeEmptyParentPool && parentPool.size() == 0) {
                cache.remove(poolKey);
            }
            flatItemList.remove(this);
            return poolItem;
        }

        // Only identity provides proper existence check necessary for remove().


        public boolean equals(Object obj) {
            return this == obj;
        }
    }


    /* test/demo */

    public static void main(String[] args) throws Exception {
        CPA cpa = CPA.cache;

        String key = "First";
        String s = (String)cpa.getCreatePoolItem(key);
        trace("Got "+s);
        String s1 = (String)cpa.getCreatePoolItem(key);
        trace("Got "+s1);
        String s2 = (String)cpa.getCreatePoolItem("Second");
        trace("Got "+s2);
        String s3 = (String)cpa.getCreatePoolItem("Second");
        trace("Got "+s3);

        cpa.recyclePoolItem("Second", s3);
        cpa.recyclePoolItem("Second", s2);
        cpa.recyclePoolItem(key, s);
        cpa.recyclePoolItem(key, s1);

        cpa.setMaxSize(2);
        cpa.printSize();
        s2 = (String)cpa.getCreatePoolItem("Second");
        trace("Got "+s2);
        s1 = (String)cpa.getCreatePoolItem(key);
        trace("Got "+s1);

        cpa.recyclePoolItem("First", s1);
        cpa.recyclePoolItem("Second", s2);

        cpa.setMaxSize(2);
        cpa.printSize();
    }


    public void printSize() {
        trace(getClass().getName()+": size="+size());
    }


    private static void trace(String message) {
        System.err.println(message);
    }


    private static class CPA extends CachedPools {



        public static CPA cache = new CPA();


        /**
         * Builds a distinct String object for each created item, so reused and newly made items
         * can be told apart.
         */
        protected Object createPoolItem(Object key) throws Exception {
            return new String(key.toString());
        }
    }

}
