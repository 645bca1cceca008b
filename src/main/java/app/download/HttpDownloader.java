package app.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.cache.CacheStorage;
import app.common.DownloadResult;
import app.http.DefaultClientInitializer;
import app.http.ServiceClient;

/**
 * Unauthenticated downloader. Its single client is created in the constructor and reused for every
 * call until shutdown().
 */
public class HttpDownloader extends BaseDownloader {
    private ServiceClient client = null;

    public HttpDownloader(Context context) {
        client = new ServiceClient(new DefaultClientInitializer(context));
    }

    @Override
    public void shutdown() {
        // Read the field once so the null check and the shutdown use the same reference.
        ServiceClient client = this.client;
        if (client != null) {
            client.shutdown();
        }
    }

    @Override
    public DownloadResult download(Context context, String url, CacheStorage cache, boolean conditional) throws IOException {
        return fetch(context, client, url, cache, conditional);
    }

    @Override
    public DownloadResult downloadToFile(Context context, String url, File file) throws IOException {
        return fetchToFile(context, client, url, file);
    }
}
