/*
 * Credential-free downloader: one plain HttpLogInterceptor serves every load and download through
 * BaseDownloader's fetch and fetchToFile until shutdown() releases it.
 */
package app.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.cache.CacheStorage;
import app.filedownload.FetchResult;
import app.files.AppContextWrapper;
import app.files.HttpLogInterceptor;

public class HttpDownloader extends BaseDownloader {
    private HttpLogInterceptor client = null;

    public HttpDownloader(Context context) {
        client = new HttpLogInterceptor(new AppContextWrapper(context));
    }

    @Override
    public void shutdown() {
        HttpLogInterceptor client = this.client;
        if (client != null) {
            client.shutdown();
        }
    }

    @Override
    public FetchResult load(Context context, String url, CacheStorage cache, boolean conditional) throws IOException {
        // No listener or account handling: results are returned as fetch produces them, including
        // the cache shortcut and 304 handling.
        return fetch(context, client, url, cache, conditional);
    }

    @Override
    public FetchResult download(Context context, String url, File file) throws IOException {
        return fetchToFile(context, client, url, file);
    }
}
