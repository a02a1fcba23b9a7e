/*
 * Stand-in for the platform's cache manager; not the platform's code.
 */
package com.ixteza.xplatform;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Holds the application cache: one map of values for the whole platform.
 */
public class CacheManager {

    private final Cache applicationCache = new Cache();

    public Cache getApplicationCache() {
        return applicationCache;
    }

    /** Named values. */
    public static class Cache {

        private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

        public Object getValue(String name) {
            return values.get(name);
        }

        public void setValue(String name, Object value) {
            values.put(name, value);
        }

        public void removeValue(String name) {
            values.remove(name);
        }
    }
}
