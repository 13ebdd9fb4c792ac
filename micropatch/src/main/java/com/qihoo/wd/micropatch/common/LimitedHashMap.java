/*
 * Stores boolean flags under string keys in a Guava cache bounded by entry count and by time since
 * each entry was written. Each constructor builds the cache from its own expiry and capacity
 * arguments, and get collapses a missing, expired or false entry into false.
 */
package com.qihoo.wd.micropatch.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class LimitedHashMap {
    private Cache cache = CacheBuilder.newBuilder()
            .maximumSize( 10000L)
            .initialCapacity(1000)
            .concurrencyLevel(Runtime.getRuntime().availableProcessors())
            .expireAfterWrite(10L, TimeUnit.SECONDS)
            .build();

    /**
     * Expiry counts from the last put of a key, not from reads; once the entry count passes
     * maxCapacity Guava evicts entries.
     */
    public LimitedHashMap(long expireTimeSeconds, int maxCapacity) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxCapacity)
                .initialCapacity(10000)
                .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                .expireAfterWrite(expireTimeSeconds, TimeUnit.SECONDS)
                .build();
    }

    public LimitedHashMap(long expireTime, TimeUnit unit, int maxCapacity) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxCapacity)
                .initialCapacity(10000)
                .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                .expireAfterWrite(expireTime, unit)
                .build();
    }

    public void put(String key, boolean value) {
        cache.put(key, value);
    }

    /**
     * false means absent, expired or stored as false, and callers can't tell these apart; any
     * exception during lookup also yields false.
     */
    public boolean get(String key) {
        try {
            Boolean value = (Boolean) cache.getIfPresent(key);
            if (value == null) {
                return false;
            }
            return value;
        } catch (Throwable e) {
            return false;
        }
    }

    public void remove(String key) {
        cache.invalidate(key);
    }

    public void clear() {
        cache.invalidateAll();
    }

    /**
     * Guava reports an approximate count that may still include expired entries not yet cleaned
     * up.
     */
    public long size() {
        return cache.size();
    }

    private static class Entry {
        private final boolean value;
        private final long timeStamp;

        public Entry(boolean value, long timeStamp) {
            this.value = value;
            this.timeStamp = timeStamp;
        }

        public boolean getValue() {
            return value;
        }

        public long getTimeStamp() {
            return timeStamp;
        }
    }
}
