/*
 * Holds the HTTP logic the downloaders share: subclasses choose a client and call fetch, which
 * works through a CacheStorage, or fetchToFile, which writes to a given file. Both build a GET
 * with the client's newCall(), treat any status but 200 as HttpResponseException, stream the body
 * to disk through writeToFile and disconnect the response afterwards. fetch also sends stored
 * validators on conditional calls, turns a 304 into a not-updated result, and records ETag,
 * Last-Modified and check time for later calls.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.cache.CacheStorage;
import app.filedownload.FetchResult;
import app.filedownload.FileUtil;
import app.files.HttpLogInterceptor;
import app.util.BuildConfigReader;
import app.util.ExifConfig;

public abstract class BaseDownloader implements Downloader {
    /**
     * Bypasses the cache: no validators are sent, and every successful call returns an updated
     * result carrying the response ETag.
     */
    public FetchResult fetchToFile(Context context, HttpLogInterceptor client, String url, File file) throws IOException {
        HttpRequest request = client.newCall().buildGetRequest(new GenericUrl(url));
        HttpResponse response = null;
        try {
            response = request.execute();
            // Any non-200 status, including other 2xx codes, ends as HttpResponseException, so
            // callers such as MultiAccountDownloader can branch on its status code.
            if (response.getStatusCode() != 200) {
                throw new HttpResponseException(response);
            }
            String etag = response.getHeaders().getETag();
            InputStream content = response.getContent();
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            writeToFile(content, file);
            return FetchResult.ofUpdated(url, etag, file);
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }
    }

    /**
     * Cache-aware GET. It reads the stored ETag (from getFileName), Last-Modified and last-check
     * time for the URL, may answer not-updated without a request, and otherwise downloads into the
     * file the cache resolves for the URL.
     */
    protected FetchResult fetch(Context context, HttpLogInterceptor client, String url, CacheStorage cache, boolean conditional) throws IOException {
        String etag = cache.getFileName(url);
        String lastModified = cache.getMetadata(url);
        Long lastChecked = cache.getTimestamp(url);
        // The shortcut needs all of these: an unconditional call, a recorded check time, no stored
        // ETag, and a check time strictly in the past and within ExifConfig.zeroMillis. A check time
        // ahead of the clock forces a real request.
        long currentTimeMillis = System.currentTimeMillis();
        // An entry checked only a moment ago is reported as not modified without a request
        if (!conditional && lastChecked != null && TextUtils.isEmpty(etag) && lastChecked < currentTimeMillis
                && currentTimeMillis - lastChecked < ExifConfig.zeroMillis) {
            if (BuildConfigReader.debug) {
                Log.v(getClass().getSimpleName(),
                        String.format("Access within the hesitation time of the cache. [before=%d, current=%d, url=%s]",
                        lastChecked, Long.valueOf(currentTimeMillis), url));
            }
            return FetchResult.ofNotUpdated(url);
        }
        HttpRequest request = client.newCall().buildGetRequest(new GenericUrl(url));
        // Validators go out only on conditional calls, so a non-conditional call that reaches the
        // server always gets the full body. With a stored ETag and conditional=true, the server
        // can answer 304 and nothing is written.
        if (!TextUtils.isEmpty(etag) && conditional) {
            request.getHeaders().setIfNoneMatch(etag);
        }
        if (!TextUtils.isEmpty(lastModified) && conditional) {
            request.getHeaders().setIfModifiedSince(lastModified);
        }
        HttpResponse response = null;
        try {
            try {
                response = request.execute();
                if (response.getStatusCode() != 200) {
                    throw new HttpResponseException(response);
                }
                String newEtag = response.getHeaders().getETag();
                String newLastModified = response.getHeaders().getLastModified();
                InputStream content = response.getContent();
                File file = cache.resolveFile(context, url);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                writeToFile(content, file);
                // The file is already written, so a failure to store metadata is only logged and
                // the result still counts as updated.
                try {
                    cache.saveEntry(url, file, newEtag, newLastModified, System.currentTimeMillis());
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.d(getClass().getSimpleName(), "Failed to update cache info.", e);
                    }
                }
                return FetchResult.ofUpdated(url, newEtag, file);
            } catch (HttpResponseException e) {
                // Only a 304 is handled here; any other status propagates to the caller.
                if (e.getStatusCode() != 304) {
                    throw e;
                }
                try {
                    // Refreshing the check time is what the no-request shortcut above compares
                    // against; a failure here only costs that shortcut.
                    cache.setTimestamp(url, System.currentTimeMillis());
                } catch (Exception e1) {
                    if (BuildConfigReader.debug) {
                        Log.d(getClass().getSimpleName(), "Failed to update cache info.", e1);
                    }
                }
                if (BuildConfigReader.debug) {
                    Log.d(getClass().getSimpleName(), String.format("%s is not modified.", url));
                }
                return FetchResult.ofNotUpdated(url);
            }
        } finally {
            // Runs on success and on every exception; when execute itself throws, response is
            // still null and there is nothing to disconnect.
            if (response != null) {
                response.disconnect();
            }
        }
    }

    /**
     * Writes using the timeout and interval below, which subclasses can override, and throws
     * IOException when the write fails.
     */
    private void writeToFile(InputStream stream, File file) throws IOException {
        if (!FileUtil.writeWithLock(stream, file, getWriteTimeout(), getWriteInterval())) {
            throw new IOException("Failed to write " + file);
        }
    }

    @Override
    public FetchResult loadWithRefresh(Context context, String url, CacheStorage cache) throws IOException {
        return load(context, url, cache, true);
    }

    /**
     * Timeout handed to FileUtil.writeWithLock; none of the downloaders here override it.
     */
    protected long getWriteTimeout() {
        return 180000L;
    }

    /**
     * Interval in ms passed to FileUtil.writeWithLock together with the timeout.
     */
    protected long getWriteInterval() {
        return 100L;
    }
}
