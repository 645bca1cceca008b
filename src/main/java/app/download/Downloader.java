package app.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.cache.CacheStorage;
import app.common.DownloadResult;

/**
 * Download contract. In BaseDownloader, downloadIfModified is download with conditional=true. Call
 * shutdown() to release the HTTP client.
 */
public interface Downloader {
    DownloadResult download(Context context, String url, CacheStorage cache, boolean conditional) throws IOException;

    DownloadResult downloadToFile(Context context, String url, File file) throws IOException;

    DownloadResult downloadIfModified(Context context, String url, CacheStorage cache) throws IOException;

    void shutdown();
}
