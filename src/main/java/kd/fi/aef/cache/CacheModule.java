/*
 * Keys for CacheHelper; each constant gets its own shared DistributeCache.
 */
package kd.fi.aef.cache;

/**
 * 缓存模块：每个模块一份共享缓存
 */
public enum CacheModule {
    archive
}
