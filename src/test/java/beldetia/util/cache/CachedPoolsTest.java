/*
 * Checks CachedPools through a subclass that makes a StringBuilder per key: recycled items are
 * handed out again, and lowering the limit drops the item recycled longest ago.
 */
package beldetia.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CachedPoolsTest {

    private static class Pools extends CachedPools {
        protected Object createPoolItem(Object key) {
            return new StringBuilder(key.toString());
        }
    }

    @Test
    public void reusesRecycledItemsAndEvictsTheLeastRecentlyRecycled() throws Exception {
        Pools pools = new Pools();
        Object a1 = pools.getCreatePoolItem("a");
        Object a2 = pools.getCreatePoolItem("a");
        Object b1 = pools.getCreatePoolItem("b");
        // Nothing is recycled yet, so each request makes a new item.
        assertNotSame(a1, a2);
        pools.recyclePoolItem("b", b1);
        pools.recyclePoolItem("a", a1);
        pools.recyclePoolItem("a", a2);
        // Three items are held, b1 recycled first; the limit of 2 drops b1, while a1 stays.
        pools.setMaxSize(2);
        assertEquals(2, pools.size());
        assertNotSame(b1, pools.getCreatePoolItem("b"));
        assertSame(a1, pools.getCreatePoolItem("a"));
        pools.recyclePoolItem("b", b1);
        pools.recyclePoolItem("a", a1);
        assertEquals(2, pools.size());
        // With the limit still 2, b1 is held this time and reused.
        assertSame(b1, pools.getCreatePoolItem("b"));
    }
}
