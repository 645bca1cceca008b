/*
 * Chooses a Downloader from a URL's host. Storage API URLs need an account store and get an
 * AccountDownloader for one account, taken from the URI's auth field or looked up from the URL.
 * Content API URLs get a MultiAccountDownloader that tries the stored accounts. Any other host, or
 * a missing account store, goes to createWithoutCredential.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.sdk_common.download.UriWithAuth;

import java.io.IOException;

import app.account.AccountStore;
import app.util.BuildConfigReader;

public class DownloaderFactory {
    public static Downloader create(Context context, AccountStore accountStore, InterruptListener interceptor, UriWithAuth uri) throws IOException {
        if (accountStore != null) {
            String authority = uri.getAuthority();
            if (BuildConfigReader.quatefenStorageApiHost.equals(authority)) {
                // An explicit account on the URI wins; without one, createForUrl finds the account
                // from the URL itself.
                if (!TextUtils.isEmpty(uri.auth)) {
                    return createAccountDownloader(context, accountStore, interceptor, uri.toString(), uri.auth);
                }
                return createForUrl(context, accountStore, interceptor, uri.toString());
            }
            if (BuildConfigReader.quatefenContentApiHost.equals(authority)) {
                return createMultiAccountDownloader(context, accountStore, uri.toString());
            }
        }
        // Reached with a null store or an unrecognized host; for a storage URL with a null store
        // this throws.
        return createWithoutCredential(context, uri.toString());
    }

    public static Downloader createForUrl(Context context, AccountStore accountStore, InterruptListener interceptor, String url) throws IOException {
        if (accountStore != null) {
            Uri uri = Uri.parse(url);
            String authority = uri.getAuthority();
            if (BuildConfigReader.quatefenStorageApiHost.equals(authority)) {
                // A thumbnail URL is looked up by the URL of the resource it belongs to
                return createAccountDownloader(context, accountStore, interceptor, url,
                        accountStore.findAccountByUrl("thumbnails".equals(uri.getLastPathSegment())
                        ? new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                        .path(uri.getPath().substring(0, uri.getPath().lastIndexOf("thumbnails") - 1)).build()
                        .toString() : url));
            }
            if (BuildConfigReader.quatefenContentApiHost.equals(authority)) {
                return createMultiAccountDownloader(context, accountStore, url);
            }
        }
        return createWithoutCredential(context, url);
    }

    public static Downloader createWithoutCredential(Context context, String url) throws IOException {
        String authority = Uri.parse(url).getAuthority();
        if (BuildConfigReader.quatefenStorageApiHost.equals(authority)) {
            // Storage URLs cannot be fetched without an account, so this fails at once instead of
            // returning a downloader.
            throw new IOException("Contoso storage is required credential.");
        }
        if (BuildConfigReader.quatefenContentApiHost.equals(authority)) {
            // With a null store the MultiAccountDownloader skips account selection and uses a
            // plain client.
            return createMultiAccountDownloader(context, null, url);
        }
        return createHttpDownloader(context, url);
    }

    /**
     * An authentication failure comes from the first request, as AuthException (an IOException),
     * so callers handle a single exception type.
     */
    private static Downloader createAccountDownloader(Context context, AccountStore accountStore, InterruptListener interceptor, String url, String account) throws IOException {
        AccountDownloader downloader = new AccountDownloader(context, accountStore, account);
        // The interceptor may be null; createForUrlWithoutInterceptor relies on that.
        downloader.setInterceptor(interceptor);
        return downloader;
    }

    public static Downloader createForUrlWithoutInterceptor(Context context, AccountStore accountStore, String url) throws IOException {
        return createForUrl(context, accountStore, null, url);
    }

    private static Downloader createMultiAccountDownloader(Context context, AccountStore accountStore, String url) {
        return new MultiAccountDownloader(context, accountStore);
    }

    private static Downloader createHttpDownloader(Context context, String url) {
        return new HttpDownloader(context.getApplicationContext());
    }
}
