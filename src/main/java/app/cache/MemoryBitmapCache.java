/*
 * A singleton LRU memory cache of CachedBitmap wrappers, keyed "<source value>@@@<item
 * id>_opt_<option key>" and sized in KB at one sixth of the maximum heap. keysByType indexes the
 * keys by ImageSource, so a whole source, or all option variants of one item, can be dropped at
 * once. Every read and write holds the LruCache's monitor. Bitmaps that leave the cache are not
 * recycled at once: entryRemoved queues them and recycles the oldest only when queued plus live
 * size reaches the limit.
 */
package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.cache.ImageSource.ImageItem;
import app.util.BuildConfigReader;

/**
 * メモリ画像キャッシュ
 */
public class MemoryBitmapCache implements BitmapCache {
    private final static String TAG = BitmapCache.class.getSimpleName();

    /**
     * Also serves as the lock object for keysByType.
     */
    private final LruCache<String, CachedBitmap> memoryCache;
    /**
     * Keys pushed out by LRU eviction stay in these sets; a later remove of such a key on the
     * LruCache finds nothing.
     */
    private final Map<ImageSource, Set<String>> keysByType;
    private Context appContext = null;

    private boolean isActive(final String key) {
        synchronized (this.memoryCache) {
            return getActiveEntry(key) != null;
        }
    }

    /**
     * LruCache.get also marks the key most recently used. A recycled entry counts as absent but
     * stays in the cache until it is removed or evicted.
     */
    private CachedBitmap getActiveEntry(final String key) {
        synchronized (this.memoryCache) {
            final CachedBitmap refBitmap = this.memoryCache.get(key);
            if(refBitmap == null) {
                if (BuildConfigReader.DEBUG) {
                    Log.v(TAG, String.format("BitmapCache.get : deactive (is null) : %s", key));
                }
                return null;
            } else if (refBitmap.isRecycled()) {
                if (BuildConfigReader.DEBUG) {
                    Log.v(TAG, String.format("BitmapCache.get : deactive (is recycled) : %s", key));
                }
                return null;
            } else {
                if (BuildConfigReader.DEBUG) {
                    Log.v(TAG, String.format("BitmapCache.get : active : %s", key));
                }
                return refBitmap;
            }
        }
    }

    private void storeEntry(final String key, final CachedBitmap refBitmap) {
        synchronized (this.memoryCache) {
            this.memoryCache.put(key, refBitmap);
        }
    }

    @Override
    public Bitmap peekBitmap(ImageSource source, ImageItem item) {
        CachedBitmap entry = getEntry(source, item);
        return entry == null ? null : entry.getBitmap();
    }

    /**
     * Each remove goes through entryRemoved, so the bitmaps are queued for deferred recycling
     * rather than recycled immediately.
     */
    public void clearType(final ImageSource type) {
        synchronized (this.memoryCache) {
            final Set<String> keys = this.keysByType.get(type);
            if (keys != null) {
                for (final String key : keys) {
                    this.memoryCache.remove(key);
                }
                this.keysByType.remove(type);
            }
        }
    }

    private String getTypePrefix(ImageSource source, ImageItem item) {
        return source.value() + "@@@" + item.getItemId() + "_opt_";
    }

    public void removeByPrefix(final ImageSource type, final ImageItem item) {
        synchronized (this.memoryCache) {
            final Set<String> keys = this.keysByType.get(type);
            if (keys != null) {
                String prefix = getTypePrefix(type, item);
                // Matches are collected first because removing from keys while iterating it would
                // throw ConcurrentModificationException.
                Set<String> remove = new HashSet<String>();
                for (final String key : keys) {
                    if (key.startsWith(prefix)) {
                        this.memoryCache.remove(key);
                        remove.add(key);
                    }
                }
                keys.removeAll(remove);
            }
        }
    }

    public void clearAll() {
        synchronized (this.memoryCache) {
            // Copied because clearType removes entries from keysByType during the loop.
            final Set<ImageSource> types = new HashSet<ImageSource>(this.keysByType.keySet());
            for (final ImageSource type : types) {
                clearType(type);
            }
        }
    }

    public static MemoryBitmapCache getInstance() {
        return MemoryCacheHolder.instance;
    }

    private String getKey(ImageSource source, ImageItem item) {
        return getTypePrefix(source, item) + item.getOptionKey();
    }

    public boolean isCached(ImageSource source, ImageItem item) {
        return isActive(getKey(source, item));
    }

    public CachedBitmap getEntry(ImageSource source, ImageItem item) {
        return getActiveEntry(getKey(source, item));
    }

    public void putBitmap(ImageSource source, ImageItem item, Bitmap bitmap) {
        this.put(source, item, new CachedBitmap(bitmap));
    }

    /**
     * Replacing an existing key sends the old wrapper through entryRemoved. The key is recorded
     * under its source, creating the set on first use.
     */
    public void put(final ImageSource type, final ImageItem item, final CachedBitmap refBitmap) {
        synchronized (this.memoryCache) {
            this.storeEntry(getKey(type, item), refBitmap);
            Set<String> keys = this.keysByType.get(type);
            if (keys == null) {
                keys = new HashSet<String>();
            }
            keys.add(getKey(type, item));
            this.keysByType.put(type, keys);
        }
    }

    private MemoryBitmapCache() {
        // Heap limit in KB; for example, a 256 MB heap gives 262144 KB and a cache size of 43691
        // KB.
        final int maxMemory = Math.round(Runtime.getRuntime().maxMemory() / 1024f);
        final int cacheSize = Math.round(maxMemory / 6f);
        if (BuildConfigReader.DEBUG) {
            Log.d(TAG, String.format("maxMemory=%d, cacheSize=%d", maxMemory, cacheSize));
        }

        this.memoryCache = new LruCache<String, CachedBitmap>(cacheSize) {
            // Bitmaps removed from the cache but not yet recycled, with their KB size. Insertion
            // order makes the oldest ones recycled first.
            private final Map<CachedBitmap, Integer> sizes = Collections.synchronizedMap(new LinkedHashMap<CachedBitmap, Integer>());
            // Running sum of the sizes queued in sizes.
            private int trackedSize = 0;

            @Override
            protected void entryRemoved(final boolean evicted, final String key, CachedBitmap oldValue, final CachedBitmap newValue) {
                if (BuildConfigReader.DEBUG) {
                    final int oSize = Math.round((oldValue == null ? 0 : oldValue.getByteCount()) / 1024f);
                    final int nSize = Math.round((newValue == null ? 0 : newValue.getByteCount()) / 1024f);
                    Log.d(TAG, String.format("entryRemoved (%d / %d) : [o=%d, n=%d] : %s", new Object[] { size() + trackedSize, maxSize(), oSize, nSize, key }));
                }

                // Queued on eviction, explicit removal and replacement alike.
                if (oldValue != null) {
                    int nSize = Math.round((oldValue.getByteCount()) / 1024f);
                    this.sizes.put(oldValue, nSize);
                    this.trackedSize += nSize;
                }

                final int maxSize = maxSize();
                // For example, with a limit of 1000 KB, 900 KB live and 150 KB queued, 1050 ≥
                // 1000, so queued bitmaps are recycled oldest first. If the oldest is 80 KB, the
                // total drops to 970 and the loop stops.
                if ((this.trackedSize + size()) >= maxSize) {
                    final Set<CachedBitmap> recycleBitmap = new HashSet<CachedBitmap>();
                    try {
                        for (final Map.Entry<CachedBitmap, Integer> entry : this.sizes.entrySet()) {
                            recycleBitmap.add(entry.getKey());
                            this.trackedSize -= entry.getValue();
                            if (BuildConfigReader.DEBUG) {
                                Log.d(TAG, String.format("recycle (%d / %d) : [i=%d]", new Object[] { this.trackedSize + size(), maxSize, entry.getValue() }));
                            }

                            if ((this.trackedSize + size()) < maxSize) {
                                break;
                            }
                        }
                    } finally {
                        // Recycling happens after the loop so sizes is not changed while it is
                        // being iterated; the entry that brought the total under the limit is
                        // recycled too.
                        for (final CachedBitmap refBitmap : recycleBitmap) {
                            this.sizes.remove(refBitmap);
                            refBitmap.recycle();
                        }
                    }
                }
            }

            @Override
            protected int sizeOf(String key, CachedBitmap bitmap) {
                // Rounded KB to match the maxSize unit; a bitmap under 512 bytes counts as 0.
                return Math.round((bitmap == null ? 0 : bitmap.getByteCount()) / 1024f);
            }
        };
        this.keysByType = new HashMap<ImageSource, Set<String>>();
    }

    private static class MemoryCacheHolder {
        private static final MemoryBitmapCache instance = new MemoryBitmapCache();
    }

    public void setContext(Context context) {
        this.appContext = context.getApplicationContext();
    }
}
