/*
 * Wraps the search client with a conditional-request cache for plain searches, keyed by the full
 * request URL. Searches that carry a location or keyword go straight to the parent's uncached
 * search. Other searches build the same URL the parent would and send the stored validator as
 * If-None-Match. On a 200 the body is parsed, the response headers are recorded in the cache, and
 * the parsed result is written back as JSON. On a 304 that stored JSON is read from the cache file
 * instead. The nested DataCache subclass supplies the cache location and naming, and the
 * newBuilder override swaps in the nested request builder.
 */
package api.client;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import app.cache2.Cache;
import app.cache2.DataCache;
import app.files.AppContextWrapper;
import app.files.HttpLogInterceptor;
import app.filedownload.FileUtil;

import app.util.BuildConfigReader;
import app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import agreement.CacheControlParser;

import response.EventSearchResponse;
import response.JsonSearchResponse;
import response.SearchResponse;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.GenericUrl;

public class CachedSearchClient extends SearchClient2 {

    /**
     * Handed to the parent constructor as its HTTP interceptor; it adds nothing beyond the base
     * interceptor's constructor.
     */
    protected static class CacheStore extends HttpLogInterceptor {

        public CacheStore(AppContextWrapper context) {
            super(context);
        }
    }

    /**
     * Supplies the directory, file prefix and cache type that the DataCache base uses for this
     * client's stored search results.
     */
    protected static class CacheConfig extends DataCache {
        /**
         * Stays null until the first getCacheDir call builds it.
         */
        private File cacheDir = null;

        public CacheConfig(Context context) {
            super(context);
        }

        @Override
        protected File getCacheDir(Context context) {
            // The File is built on first call and reused after, under a "quatefen/search"
            // subdirectory of the base cache directory.
            if(cacheDir == null) {
                synchronized (this) {
                    // The second null check inside the lock keeps two threads that both saw null
                    // from each building their own File.
                    if(cacheDir == null) {
                        cacheDir = new File(super.getCacheDir(context), "quatefen/search");
                    }
                }
            }
            return cacheDir;
        }

        @Override
        protected String getFilePrefix() {
            return "js_cache";
        }

        @Override
        protected String getCacheType() {
            return "quatefen_search";
        }
    }

    /**
     * Holds validators, headers and stored bodies per request URL, shared by every search made
     * through this client instance.
     */
    private final Cache cache;

    public CachedSearchClient(Context context) {
        this(new AppContextWrapper(context));
    }

    public CachedSearchClient(AppContextWrapper context) {
        super(context, new CacheStore(context));
        // Assigned only after the parent constructor returns; while it is unset, the null check in
        // fetchWithCache sends calls to the uncached path.
        this.cache = new CacheConfig(context);
    }

    /**
     * Returns the parsed response, or null for a 404, for a search type other than the calendar
     * and node types, or for a 304 of such a type. Other HTTP errors are rethrown, and a response,
     * once obtained, is always disconnected.
     */
    private SearchResponse fetchWithCache(Endpoint endpoint, SearchResponse.SearchType type, Long from, Long to, String timezone, boolean byDate, final int sort, Location location, Float radius, String dataModel, String genreText, String genre, String keyword, String[] tags, String[] detailTags, String[] contentsIds, int limit, String[]... pairs) throws IOException {
        Cache cache = this.cache;
        if(cache == null || location != null || keyword != null) {
            //各種パラメータ指定の場合はキャッシュ未サポート
            return super.search(endpoint, type, from, to, timezone, byDate, sort, location, radius, dataModel, genreText, genre, keyword, tags, detailTags, contentsIds, limit, pairs);
        }

        // The URL string is the cache key, so a change to any query parameter, such as the
        // advertising ID or the date range, gives a separate entry.
        GenericUrl req = buildParams(endpoint, from, to, timezone, byDate, sort, location, radius, dataModel, genreText, genre, keyword, tags, detailTags, contentsIds, limit, pairs);
        String key = req.toString();
        // The value returned by getContent is what goes out as If-None-Match, and the stored
        // content type is copied onto the request headers.
        String cachedEtag = cache.getContent(key);
        String contentType = cache.getContentType(key);
        CacheControlParser.parseMaxAge(cache.getEtag(key));
        cache.getExpiry(key);

        HttpRequest call = getTransport().newCall().buildGetRequest(req);
        if(!TextUtils.isEmpty(contentType)) {
            call.getHeaders().setContentType(contentType);
        }
        if(!TextUtils.isEmpty(cachedEtag)) {
            call.getHeaders().setIfNoneMatch(cachedEtag);
        }

        HttpResponse res = null;
        try {
            res = call.execute();
            String eTag;
            // Only 200 is parsed and stored; any other status is thrown as HttpResponseException and lands in the
            // status switch below.
            if(res.getStatusCode() == 200) {
                eTag = res.getHeaders().getETag();
                String responseContentType = res.getHeaders().getContentType();
                String contentEncoding = res.getHeaders().getContentEncoding();
                String lastModifiedDate = res.getHeaders().getLastModified();
                SearchResponse ret = null;
                // Only the two calendar types and Node are parsed; for any other type ret stays
                // null, the header metadata is still recorded, and null is returned.
                if (type == SearchResponse.SearchType.EventCalendar || type == SearchResponse.SearchType.PlatformCalendar) {
                    ret = parseBody(res, EventSearchResponse.class);
                    if (ret != null && ((EventSearchResponse) ret).response != null) {
                        // applyUserInfo lets the parent persist the returned user info, which
                        // later supplies the userGroupId parameter.
                        applyUserInfo(((EventSearchResponse) ret).response.userInfo);
                    }
                } else if (type == SearchResponse.SearchType.Node) {
                    ret = parseBody(res, JsonSearchResponse.class);
                }
                // A failure to record metadata is only logged, so the parsed response is still
                // stored and returned.
                try {
                    cache.put(key, eTag, responseContentType, contentEncoding, lastModifiedDate, System.currentTimeMillis());
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.d(getClass().getSimpleName(), "Failed to update cache info.", e);
                    }
                }

                if(ret != null) {
                    InputStream cacheIn = null;
                    try {
                        // The parsed object, not the raw body, is stored as JSON text, and the 304
                        // branch reads it back with the same class.
                        cacheIn = new ByteArrayInputStream(StringUtils.toJsonString(ret).getBytes());
                        cache.store(key, cacheIn);
                    } finally {
                        if (cacheIn != null) {
                            cacheIn.close();
                        }
                    }
                }
                return ret;
            } else {
                // Success codes other than 200 are turned into an exception here and are handled
                // by the status switch below like any error status.
                throw new HttpResponseException(res);
            }

        } catch (HttpResponseException e) {
            switch (e.getStatusCode()) {
                case 304:
                    try {
                        // A 304 refreshes the entry's expiry to the current time before the stored
                        // copy is read.
                        cache.setExpiry(key, System.currentTimeMillis());
                    } catch (Exception x) {
                        if (BuildConfigReader.debug) {
                            Log.d(getClass().getSimpleName(), "Failed to update cache info.", x);
                        }
                    }
                    if(BuildConfigReader.debug) {
                        Log.d(getClass().getSimpleName(), String.format("%s is not modified.", key));
                    }
                    if (type == SearchResponse.SearchType.EventCalendar || type == SearchResponse.SearchType.PlatformCalendar) {
                        return FileUtil.readObject(cache.getFile(key), EventSearchResponse.class);
                    } else if (type == SearchResponse.SearchType.Node) {
                        return FileUtil.readObject(cache.getFile(key), JsonSearchResponse.class);
                    }
                    return null;
                // A missing resource yields null rather than an exception, matching the parent's
                // search.
                case 404:
                    return null;
                default:
                    throw e;
            }

        } finally {
            if(res != null) {
                res.disconnect();
            }
        }
    }

    /**
     * The parent's buildParams calls this factory, so every URL this client sends is built by
     * CachedRequestBuilder.
     */
    @Override
    public CachedRequestBuilder newBuilder(Endpoint endpoint) {
        return new CachedRequestBuilder(
                endpoint.scheme, endpoint.host, endpoint.pathPattern);
    }

    /**
     * The parent's searchByDateRange and fetchNodeByDateRange call search, so they also pass
     * through the cache here. An OutOfMemoryError raised while fetching or parsing becomes an
     * IOException.
     */
    @Override
    public SearchResponse search(Endpoint endpoint, SearchResponse.SearchType type, Long from, Long to, String timezone, boolean byDate, final int sort, Location location, Float radius, String dataModel, String genreText, String genre, String keyword, String[] tags, String[] detailTags, String[] contentsIds, int limit, String[]... pairs) throws IOException {
        try {
            return fetchWithCache(endpoint, type, from, to, timezone, byDate, sort, location, radius, dataModel, genreText, genre, keyword, tags, detailTags, contentsIds, limit, pairs);
        } catch (OutOfMemoryError e) {
            throw new IOException("Response too large");
        }
    }

    /**
     * Its only override passes straight to the parent's setLocation.
     */
    public class CachedRequestBuilder extends RequestBuilder {
        protected CachedRequestBuilder(String scheme, String host, String pathTemplate) {
            super(scheme, host, pathTemplate);
        }

        @Override
        public RequestBuilder setLocation(Location location) {
            return super.setLocation(location);
        }
    }
}
