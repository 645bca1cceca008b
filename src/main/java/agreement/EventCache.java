/*
 * Stores search responses as JSON files in a disk cache, each entry addressed by a CacheSource
 * base URI plus an integer key. The save methods first record the current time as entry metadata,
 * then write the serialized response. The load methods return the parsed response only while the
 * current time is before the value getExpiry returns plus a caller-given allowance, and null
 * otherwise. A read that runs out of memory deletes the entry's file. All work goes through an
 * InterimSearchCache, which gives these entries their own directory, file prefix and cache type.
 */
package agreement;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import app.cache2.Cache;
import app.cache2.DataCache;
import app.filedownload.FileUtil;
import response.EventSearchResponse;
import response.JsonSearchResponse;
import response.SearchResponse;
import app.util.BuildConfigReader;
import app.util.StringUtils;

@Deprecated
public abstract class EventCache {
    @Deprecated
    public enum CacheSource {
        WEATHER("temp://com.quatefen.agenda/weather"),
        TODAY("temp://com.quatefen.agenda/today"),
        FES_KANTOU("temp://com.quatefen.agenda/fes_kantou"),
        COOKING("temp://com.quatefen.agenda/cooking"),
        ECONOMY("temp://com.quatefen.agenda/economy"),
        SPORTS("temp://com.quatefen.agenda/sports"),
        MUSIC("temp://com.quatefen.agenda/music"),
        ANNIVERSARY("temp://com.quatefen.agenda/anniversary"),
        ANNUAL_EVENTS("temp://com.quatefen.agenda/annual_events"),
        OUTING("temp://com.quatefen.agenda/outing"),
        ART("temp://com.quatefen.agenda/art"),
        OTHER("temp://com.quatefen.agenda/other"),
        PICKUP("temp://com.quatefen.agenda/pickup"),
        TICKET("temp://com.quatefen.agenda/ticket"),
        RURUBU_EVENT("temp://com.quatefen.agenda/rurubu_event"),
        RURUBU_SIGHT("temp://com.quatefen.agenda/rurubu_sight"),
        RURUBU_ONSEN("temp://com.quatefen.agenda/rurubu_onsen"),
        RURUBU_ARTICLE("temp://com.quatefen.agenda/rurubu_article"),
        ;
        private final String uri;

        /**
         * Finds the constant whose base URI equals the argument ignoring case; it returns null
         * when nothing matches, including for null input.
         */
        public static CacheSource valueOfSelf(String uri) {
            for (CacheSource item : values()) {
                if (item.uri.equalsIgnoreCase(uri)) {
                    return item;
                }
            }
            return null;
        }

        private CacheSource(String uri) {
            this.uri = uri;
        }

        /**
         * For example, key 3 on WEATHER yields the weather URI followed by "/3".
         */
        public String getUri(int key) {
            return uri + "/" + Integer.toString(key);
        }
    }

    private final WeakReference<Context> contextRef;
    private final Cache store;

    @Deprecated
    public EventCache(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.store = new InterimSearchCache(context);
    }

    @Deprecated
    public SearchResponse loadCachedEvents(SearchResponse.SearchType requestType, CacheSource source, long expirationMillis, int key) {
        Cache cache = store;
        String uri = source.getUri(key);
        SearchResponse result = null;
        // A null value means no metadata exists for the URI, so the method returns null without
        // touching the file.
        Long expires = cache.getExpiry(uri);
        if (expires != null) {
            try {
                // The entry is fresh while now < expiry + expirationMillis. With an expiry value
                // of 1,000 and expirationMillis of 500, reads succeed through 1,499 ms and return
                // null from 1,500 on.
                if (System.currentTimeMillis() < expires + expirationMillis) {
                    if (BuildConfigReader.debug) {
                        Log.d(getClass().getSimpleName(), String.format("%s is in cache expiration.", uri));
                    }
                    // The request type picks the class to deserialize into; any other type returns
                    // null even for a fresh entry.
                    if (requestType == SearchResponse.SearchType.EventCalendar || requestType == SearchResponse.SearchType.PlatformCalendar) {
                        result = FileUtil.readObject(cache.getFile(uri), EventSearchResponse.class);
                    } else if (requestType == SearchResponse.SearchType.Node) {
                        result = FileUtil.readObject(cache.getFile(uri), JsonSearchResponse.class);
                    }
                }
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError while reading deletes the entry's file so later loads find
                // nothing to read. Errors from that cleanup are ignored, and null is returned.
                try {
                    File tmp = cache.getFile(uri);
                    if (tmp != null) {
                        FileUtil.deleteRecursively(tmp);
                    }
                } catch (Exception e2) {
                    // ignore!
                }
            }
        }
        return result;
    }

    @Deprecated
    public JsonSearchResponse loadCachedNode(CacheSource source, long expirationMillis, int key) {
        Cache cache = store;
        String uri = source.getUri(key);
        JsonSearchResponse result = null;
        Long expires = cache.getExpiry(uri);
        if (expires != null) {
            try {
                if (System.currentTimeMillis() < expires + expirationMillis) {
                    if (BuildConfigReader.debug) {
                        Log.d(getClass().getSimpleName(), String.format("%s is in cache expiration.", uri));
                    }
                    result = FileUtil.readObject(cache.getFile(uri), JsonSearchResponse.class);
                }
            } catch (OutOfMemoryError e) {
                try {
                    File tmp = cache.getFile(uri);
                    if (tmp != null) {
                        FileUtil.deleteRecursively(tmp);
                    }
                } catch (Exception e2) {
                    // ignore!
                }
            }
        }
        return result;
    }

    @Deprecated
    public void saveEvents(CacheSource source, SearchResponse result, int key) {
        Cache cache = store;
        String uri = source.getUri(key);
        // Out-of-memory during serialization or storing is swallowed silently, and other
        // exceptions are only logged in debug builds, so a failed save is never reported to the
        // caller.
        try {
            try {
                // Metadata is written before the data, with the current time as its last argument;
                // a failure here is only logged and the data write still proceeds.
                cache.put(uri, null, null, null, null, System.currentTimeMillis());
            } catch (Exception e) {
                if (BuildConfigReader.debug) {
                    Log.d(getClass().getSimpleName(), "Failed to update cache info.", e);
                }
            }

            InputStream is = null;
            try {
                is = new ByteArrayInputStream(StringUtils.toJsonString(result).getBytes());
                // The response is serialized to JSON in memory and copied into the cache from a
                // byte stream, which is closed whether or not store succeeds.
                cache.store(uri, is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (OutOfMemoryError e) {
            // do nothink
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d(getClass().getSimpleName(), "Failed to save cache.", e);
            }
        }
    }

    @Deprecated
    public void saveNode(CacheSource source, JsonSearchResponse result, int key) {
        Cache cache = store;
        String uri = source.getUri(key);
        try {
            try {
                cache.put(uri, null, null, null, null, System.currentTimeMillis());
            } catch (Exception e) {
                if (BuildConfigReader.debug) {
                    Log.d(getClass().getSimpleName(), "Failed to update cache info.", e);
                }
            }

            InputStream is = null;
            try {
                is = new ByteArrayInputStream(StringUtils.toJsonString(result).getBytes());
                cache.store(uri, is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (OutOfMemoryError e) {
            // do nothink
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d(getClass().getSimpleName(), "Failed to save cache.", e);
            }
        }
    }

    @Deprecated
    protected static class InterimSearchCache extends DataCache {
        private File cacheDir = null;

        public InterimSearchCache(Context context) {
            super(context);
        }

        @Override
        protected File getCacheDir(Context context) {
            // The directory is computed once per instance with double-checked locking on the
            // instance and reused afterwards; it sits under the superclass's cache directory.
            if (cacheDir == null) {
                synchronized (this) {
                    if (cacheDir == null) {
                        cacheDir = new File(super.getCacheDir(context), "quatefen/search_interim_");
                    }
                }
            }
            return cacheDir;
        }

        @Override
        protected String getFilePrefix() {
            return "js_cache_interim_";
        }

        @Override
        protected String getCacheType() {
            return "quatefen_search_interim_";
        }
    }
}
