package app.download;

import android.content.Context;

import app.common.DownloadResult;

/**
 * Hook that AccountDownloader calls only for results with updated set. Anything it throws is
 * logged there, not passed on.
 */
public interface DownloadInterceptor {
    void onDownloaded(Context context, String url, DownloadResult result);
}
