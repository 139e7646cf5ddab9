/*
 * Process-wide string cache: put stores each value with an absolute expiry time, and get drops and
 * hides the value once that time is reached.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存，条目在给定秒数后过期
 */
public class CacheHelper {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    public static String get(String key) {
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt <= System.currentTimeMillis()) {
            // Removes only this stale entry, so a value put meanwhile survives.
            CACHE.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public static void put(String key, String value, int seconds) {
        // Long arithmetic: 3,000,000 seconds gives 3,000,000,000 ms, which is past int range.
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    private static class Entry {
        private final String value;
        private final long expireAt;

        Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
