/*
 * Hands out one DistributeCache per CacheModule, created on first request and then reused, so
 * every caller asking for the same module shares one instance.
 */
package kd.fi.aef.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * 缓存工具：按模块取同一份分布式缓存
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    /**
     * Synchronized because EnumMap is not thread-safe, so two threads asking at once still get the
     * same cache.
     */
    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
