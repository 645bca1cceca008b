/*
 * Downloads for one named account through a token-authenticated client and adds a post-download
 * hook. load and download hand the client built in the constructor to BaseDownloader's fetch and
 * fetchToFile. Only when the result says the content was updated do they pass the URL and result
 * to the InterruptListener set through setInterceptor. The client stays in use until shutdown()
 * releases it.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.account.AccountStore;
import app.cache.CacheStorage;
import app.filedownload.FetchResult;
import app.files.HttpLogInterceptor;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.util.BuildConfigReader;

public class AccountDownloader extends BaseDownloader {
    private static final String TAG = "e";
    private HttpLogInterceptor client = null;
    private InterruptListener interceptor = null;

    public AccountDownloader(Context context, AccountStore accountStore, String account) {
        TokenStoreContext credentialProvider = new TokenStoreContext(context.getApplicationContext(), accountStore);
        // Built once. A refused credential surfaces on the first request as AuthException, an
        // IOException.
        client = new TokenAuthHttp(credentialProvider, account);
    }

    @Override
    public FetchResult load(Context context, String url, CacheStorage cache, boolean conditional) throws IOException {
        // A not-modified result, whether from a 304 or the cache shortcut, skips the listener
        // entirely.
        FetchResult result = fetch(context, client, url, cache, conditional);
        if (result.updated) {
            // Reading the field once keeps the null check and the call on the same listener.
            InterruptListener interceptor = this.interceptor;
            if (interceptor != null) {
                // A failing listener never fails the download: its exception is swallowed, logged
                // only in debug builds, and the result is still returned.
                try {
                    interceptor.onInterrupted(context, url, result);
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.d(TAG, "Failed to execute interrupt processing.", e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public FetchResult download(Context context, String url, File file) throws IOException {
        // Writes to the caller's file instead of the cache, then runs the same listener step as
        // load.
        FetchResult result = fetchToFile(context, client, url, file);
        if (result.updated) {
            InterruptListener interceptor = this.interceptor;
            if (interceptor != null) {
                try {
                    interceptor.onInterrupted(context, url, result);
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.d(TAG, "Failed to execute interrupt processing.", e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void shutdown() {
        HttpLogInterceptor client = this.client;
        if (client != null) {
            client.shutdown();
        }
    }

    public void setInterceptor(InterruptListener interceptor) {
        this.interceptor = interceptor;
    }
}
