package app.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.cache.CacheStorage;
import app.filedownload.FetchResult;

/**
 * Download contract. In BaseDownloader, loadWithRefresh is load with conditional=true. Call
 * shutdown() to release the HTTP client.
 */
public interface Downloader {
    FetchResult load(Context context, String url, CacheStorage cache, boolean conditional) throws IOException;

    FetchResult download(Context context, String url, File file) throws IOException;

    FetchResult loadWithRefresh(Context context, String url, CacheStorage cache) throws IOException;

    void shutdown();
}
