/*
 * Checks that clear empties a LimitedHashMap: a key put before clear reads as false afterwards,
 * and the size drops to zero.
 */
package com.qihoo.wd.micropatch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LimitedHashMapTest {

    @Test
    public void clearDropsTheEntries() {
        LimitedHashMap map = new LimitedHashMap(60, 10);
        map.put("a", true);
        map.clear();
        assertFalse(map.get("a"));
        assertEquals(0, map.size());
    }
}
