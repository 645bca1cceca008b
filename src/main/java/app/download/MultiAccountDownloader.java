/*
 * Downloads content that may belong to any stored account by trying accounts until one answers
 * with something other than 404. The accounts are read once in the constructor. The client that
 * last succeeded is kept in client and tried first on later calls, and a 404 from it restarts the
 * search over every account. With no account store or no accounts, a plain client is created
 * lazily and reused.
 */
package app.download;

import android.content.Context;

import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.account.AccountStore;
import app.account.CalendarInfo;
import app.cache.CacheStorage;
import app.filedownload.FetchResult;
import app.files.AppContextWrapper;
import app.files.HttpLogInterceptor;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;

public class MultiAccountDownloader extends BaseDownloader {
    private HttpLogInterceptor client = null;
    private final TokenStoreContext credentialProvider;
    private final List<CalendarInfo> accounts;

    public MultiAccountDownloader(Context context, AccountStore accountStore) {
        credentialProvider = accountStore == null ? null : new TokenStoreContext(context.getApplicationContext(), accountStore);
        // Both fields stay null when no store is given, which sends load and download down the
        // plain-client path.
        accounts = accountStore != null ? accountStore.listAllServices() : null;
    }

    @Override
    public FetchResult load(Context context, String url, CacheStorage cache, boolean conditional) throws IOException {
        if (credentialProvider != null) {
            List<CalendarInfo> accounts = this.accounts;
            if (accounts != null && !accounts.isEmpty()) {
                HttpLogInterceptor client = this.client;
                if (client != null) {
                    try {
                        return fetch(context, client, url, cache, conditional);
                    } catch (HttpResponseException e) {
                        // Only a 404 leads to trying other accounts; any other HTTP error is
                        // rethrown and the cached client is kept.
                        if (e.getStatusCode() != 404) {
                            throw e;
                        }
                    }
                    // The cached client is released before the search, which then tries its own
                    // account again along with the rest.
                    client.shutdown();
                }
                // Cleared before the loop so that the finally block below shuts down every client
                // that fails, including on non-404 errors.
                this.client = null;
                // Try each account in turn; a 404 moves on to the next one
                for (CalendarInfo account : this.accounts) {
                    HttpLogInterceptor accountClient = null;
                    try {
                        accountClient = new TokenAuthHttp(credentialProvider, account.account);
                        // fetch handles a 304 itself, so a not-modified answer counts as success
                        // for the account that gave it.
                        FetchResult result = fetch(context, accountClient, url, cache, conditional);
                        // Storing the client before returning is what keeps the finally block from
                        // shutting it down.
                        this.client = accountClient;
                        return result;
                    } catch (HttpResponseException e) {
                        if (e.getStatusCode() != 404) {
                            throw e;
                        }
                    } finally {
                        // Closes each failed client; a successful one equals this.client and stays
                        // open for the next call.
                        if (accountClient != null && !accountClient.equals(this.client)) {
                            accountClient.shutdown();
                        }
                    }
                }
                // Reached only when every account answered 404.
                throw new IOException(String.format("Failed to download. (%s)", url));
            }
        }
        // Plain client for the no-credential case, created on first use and reused; shutdown()
        // releases it.
        if (this.client == null) {
            this.client = new HttpLogInterceptor(new AppContextWrapper(context));
        }
        return fetch(context, this.client, url, cache, conditional);
    }

    @Override
    public FetchResult download(Context context, String url, File file) throws IOException {
        // Same account selection as load(), but writing to the given file instead of the
        // cache.
        if (credentialProvider != null) {
            List<CalendarInfo> accounts = this.accounts;
            if (accounts != null && !accounts.isEmpty()) {
                HttpLogInterceptor client = this.client;
                if (client != null) {
                    try {
                        return fetchToFile(context, client, url, file);
                    } catch (HttpResponseException e) {
                        if (e.getStatusCode() != 404) {
                            throw e;
                        }
                    }
                    client.shutdown();
                }
                this.client = null;
                // Try each account in turn; a 404 moves on to the next one
                for (CalendarInfo account : this.accounts) {
                    HttpLogInterceptor accountClient = null;
                    try {
                        accountClient = new TokenAuthHttp(credentialProvider, account.account);
                        FetchResult result = fetchToFile(context, accountClient, url, file);
                        this.client = accountClient;
                        return result;
                    } catch (HttpResponseException e) {
                        if (e.getStatusCode() != 404) {
                            throw e;
                        }
                    } finally {
                        if (accountClient != null && !accountClient.equals(this.client)) {
                            accountClient.shutdown();
                        }
                    }
                }
                throw new IOException(String.format("Failed to download. (%s)", url));
            }
        }
        if (this.client == null) {
            this.client = new HttpLogInterceptor(new AppContextWrapper(context));
        }
        return fetchToFile(context, this.client, url, file);
    }

    @Override
    public void shutdown() {
        HttpLogInterceptor client = this.client;
        if (client != null) {
            client.shutdown();
        }
    }
}
