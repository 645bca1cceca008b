/*
 * Adds an in-memory read cache in front of the storage methods inherited from BasePreferences. Two
 * maps are kept per storage: one holds values already read or written, the other records whether
 * each key exists. Every getter first asks the overridden contains, which fills the existence map
 * from storage on a miss. It then returns the cached value, or reads it once through the base
 * getter and caches it. Every put or remove updates both maps before passing the write to the base
 * class, so later reads in this process see the new value without touching storage.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.util.LruCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * キャッシュ機能付き設定ストレージ基底クラス
 */
public abstract class CachedPreferences extends BasePreferences {

    /**
     * Value maps keyed by the storage object's hashCode, at most 8 storages. An evicted storage's
     * map is recreated empty and refilled from storage on the next read.
     */
    private final LruCache<Integer, Map<String, Object>> valueCache = new LruCache<Integer, Map<String, Object>>(8);

    /**
     * Existence flags with the same keying and limit. True means present, false means checked or
     * removed and absent, and no entry means storage has not been asked yet.
     */
    private final LruCache<Integer, Map<String, Boolean>> flagCache = new LruCache<Integer, Map<String, Boolean>>(8);

    /**
     * A null storage gives null, so callers skip caching. The unlocked get is repeated under the
     * instance lock so that threads racing on one storage share a single map instead of each
     * inserting its own.
     */
    private Map<String, Object> getValueCache(SharedPreferences  prefs) {
        if(prefs == null) return null;
        final int group = prefs.hashCode();
        Map<String, Object> prefsCache = valueCache.get(group);
        if (prefsCache == null) {
            synchronized (this) {
                prefsCache = valueCache.get(group);
                if (prefsCache == null) {
                    prefsCache = Collections.synchronizedMap(new HashMap<String, Object>());
                    valueCache.put(group, prefsCache);
                }
            }
        }
        return prefsCache;
    }

    /**
     * Same lazy, double-checked creation as the value map, for existence flags.
     */
    private Map<String, Boolean> getFlagCache(SharedPreferences  prefs) {
        if(prefs == null) return null;
        final int group = prefs.hashCode();
        Map<String, Boolean> prefsCache = flagCache.get(group);
        if (prefsCache == null) {
            synchronized (this) {
                prefsCache = flagCache.get(group);
                if (prefsCache == null) {
                    prefsCache = Collections.synchronizedMap(new HashMap<String, Boolean>());
                    flagCache.put(group, prefsCache);
                }
            }
        }
        return prefsCache;
    }

    /**
     * A null value stands for removal: the cached value is dropped and the key is flagged absent,
     * so a later getter returns its default without reading storage. Any other value is stored and
     * flagged present.
     */
    private void putCachedValue(SharedPreferences prefs, String key, Object value) {
        Map<String, Object> rawCache = getValueCache(prefs);
        if (rawCache != null) {
            if (value == null) {
                rawCache.remove(key);
                putCachedFlag(prefs, key, false);
            }else {
                rawCache.put(key, value);
                putCachedFlag(prefs, key, true);
            }
        }
    }

    private void putCachedFlag(SharedPreferences prefs, String key, boolean value) {
        Map<String, Boolean> rawCache = getFlagCache(prefs);
        if (rawCache != null) {
            rawCache.put(key, value);
        }
    }

    /**
     * Answers from the flag map when it has an entry; otherwise storage is asked once and the
     * answer remembered. A null storage yields a null map and so false. Example: the first call
     * for an absent key reads storage and caches false, and later calls return false from memory.
     */
    @Override
    protected boolean contains(SharedPreferences prefs, String key) {
        Map<String, Boolean> rawCache = getFlagCache(prefs);
        if (rawCache == null) return false;
        return !rawCache.containsKey(key) ? synchronouslyGetContains(prefs, key, rawCache) : rawCache.get(key);
    }

    /**
     * Rechecks under the instance lock so only the first of several racing threads reads storage
     * for this key.
     */
    private boolean synchronouslyGetContains(SharedPreferences prefs, String key, Map<String, Boolean> rawCache) {
        synchronized (this) {
            if (!rawCache.containsKey(key)) {
                boolean flag = super.contains(prefs, key);
                putCachedFlag(prefs, key, flag);
                return flag;
            } else {
                return rawCache.get(key);
            }
        }
    }
    
    /**
     * All four typed getters follow this pattern: existence check, then cached value, then one
     * storage read under the lock. If the cached entry has another type, for example a String
     * saved under the same key, the instanceof test fails and defValue is returned. Example:
     * storage holds true; the first call reads it and caches Boolean true, and the next call
     * returns it from the map.
     */
    @Override
    protected boolean getBoolean(SharedPreferences prefs, String key, boolean defValue) {
        Map<String, Object> rawCache = getValueCache(prefs);
        if (rawCache != null && contains(prefs, key)) {
            if (!rawCache.containsKey(key)) {
                synchronized (this) {
                    if (!rawCache.containsKey(key)) {
                        boolean value = super.getBoolean(prefs, key, defValue);
                        putCachedValue(prefs, key, value);
                        return value;
                    } else {
                        if (rawCache.get(key) instanceof Boolean)
                            return (Boolean) rawCache.get(key);
                    }
                }
            } else {
                if (rawCache.get(key) instanceof Boolean)
                    return (Boolean) rawCache.get(key);
            }
        }
        return defValue;
    }

    /**
     * As getBoolean, for Integer entries; a value cached as a Long under the same key does not
     * match and yields defValue.
     */
    @Override
    protected int getInt(SharedPreferences prefs, String key, int defValue) {
        Map<String, Object> rawCache = getValueCache(prefs);
        if (rawCache != null && contains(prefs, key)) {
            if (!rawCache.containsKey(key)) {
                synchronized (this) {
                    if (!rawCache.containsKey(key)) {
                        int value = super.getInt(prefs, key, defValue);
                        putCachedValue(prefs, key, value);
                        return value;
                    } else {
                        if (rawCache.get(key) instanceof Integer)
                            return (Integer) rawCache.get(key);
                    }
                }
            } else {
                if (rawCache.get(key) instanceof Integer)
                    return (Integer) rawCache.get(key);
            }
        }

        return defValue;
    }

    @Override
    protected long getLong(SharedPreferences prefs, String key, long defValue) {
        Map<String, Object> rawCache = getValueCache(prefs);
        if (rawCache != null && contains(prefs, key)) {
            if (!rawCache.containsKey(key)) {
                synchronized (this) {
                    if (!rawCache.containsKey(key)) {
                        long value = super.getLong(prefs, key, defValue);
                        putCachedValue(prefs, key, value);
                        return value;
                    } else {
                        if (rawCache.get(key) instanceof Long)
                            return (Long) rawCache.get(key);
                    }
                }
            } else {
                if (rawCache.get(key) instanceof Long)
                    return (Long) rawCache.get(key);
            }
        }
        return defValue;
    }

    @Override
    protected String getString(SharedPreferences prefs, String key, String defValue) {
        Map<String, Object> rawCache = getValueCache(prefs);
        if (rawCache != null && contains(prefs, key)) {
            if (!rawCache.containsKey(key)) {
                synchronized (this) {
                    if (!rawCache.containsKey(key)) {
                        String value = super.getString(prefs, key, defValue);
                        putCachedValue(prefs, key, value);
                        return value;
                    } else {
                        if (rawCache.get(key) instanceof String)
                            return (String) rawCache.get(key);
                    }
                }
            } else {
                if (rawCache.get(key) instanceof String)
                    return (String) rawCache.get(key);
            }
        }
        return defValue;
    }

    /**
     * The cache is updated before the base write is queued with apply, so a read right after this
     * call already sees the new value.
     */
    @Override
    protected void putBoolean(SharedPreferences prefs, String key, boolean value) {
        putCachedValue(prefs, key, value);
        super.putBoolean(prefs, key, value);
    }

    @Override
    protected void putInt(SharedPreferences prefs, String key, int value) {
        putCachedValue(prefs, key, value);
        super.putInt(prefs, key, value);
    }

    @Override
    protected void putLong(SharedPreferences prefs, String key, long value) {
        putCachedValue(prefs, key, value);
        super.putLong(prefs, key, value);
    }

    @Override
    protected void putString(SharedPreferences prefs, String key, String value) {
        putCachedValue(prefs, key, value);
        super.putString(prefs, key, value);
    }

    /**
     * Flags the key absent in the cache before removing it from storage.
     */
    @Override
    protected void remove(SharedPreferences prefs, String key) {
        putCachedValue(prefs, key, null);
        super.remove(prefs, key);
    }

}
