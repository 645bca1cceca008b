/*
 * Hook AccountDownloader calls after a fetch reports updated content.
 */
package app.download;

import android.content.Context;

import app.filedownload.FetchResult;

public interface InterruptListener {
    void onInterrupted(Context context, String url, FetchResult result);
}
