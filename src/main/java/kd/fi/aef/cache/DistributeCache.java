/*
 * In-memory string map behind CacheHelper, backed by a ConcurrentHashMap so background jobs and
 * pages on other threads see each other's writes.
 */
package kd.fi.aef.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存：一个模块的键值（字符串），所有线程可见，归档后台任务与页面进度共用
 */
public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        // ConcurrentHashMap rejects null values, so putting null deletes the key instead.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
