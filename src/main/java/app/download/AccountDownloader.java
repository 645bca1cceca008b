package app.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.account.StorageAccountStore;
import app.cache.CacheStorage;
import app.common.DownloadResult;
import app.config.AppConfig;
import app.http.AuthorizedServiceClient;
import app.http.CredentialProvider;
import app.http.ServiceClient;

/**
 * Downloads with the authorized client of one fixed account, and notifies the interceptor when new
 * content arrived.
 */
public class AccountDownloader extends BaseDownloader {
    private static final String TAG = "e";
    private ServiceClient client = null;
    private DownloadInterceptor interceptor = null;

    public AccountDownloader(Context context, StorageAccountStore accountStore, String account) {
        CredentialProvider credentialProvider = new CredentialProvider(context.getApplicationContext(), accountStore);
        // Built once. An AuthenticationException thrown here is turned into an IOException by
        // DownloaderFactory.
        client = new AuthorizedServiceClient(credentialProvider, account);
    }

    @Override
    public DownloadResult download(Context context, String url, CacheStorage cache, boolean conditional) throws IOException {
        DownloadResult result = fetch(context, client, url, cache, conditional);
        // The interceptor runs only for fresh content, never for notModified. Its exceptions are
        // logged and swallowed, so the result is still returned.
        if (result.updated) {
            DownloadInterceptor interceptor = this.interceptor;
            if (interceptor != null) {
                try {
                    interceptor.onDownloaded(context, url, result);
                } catch (Exception e) {
                    if (AppConfig.DEBUG) {
                        Log.d(TAG, "Failed to execute interrupt processing.", e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public DownloadResult downloadToFile(Context context, String url, File file) throws IOException {
        DownloadResult result = fetchToFile(context, client, url, file);
        if (result.updated) {
            DownloadInterceptor interceptor = this.interceptor;
            if (interceptor != null) {
                try {
                    interceptor.onDownloaded(context, url, result);
                } catch (Exception e) {
                    if (AppConfig.DEBUG) {
                        Log.d(TAG, "Failed to execute interrupt processing.", e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void shutdown() {
        ServiceClient client = this.client;
        if (client != null) {
            client.shutdown();
        }
    }

    /**
     * Null disables the hook. The field is read into a local before each call.
     */
    public void setInterceptor(DownloadInterceptor interceptor) {
        this.interceptor = interceptor;
    }
}
