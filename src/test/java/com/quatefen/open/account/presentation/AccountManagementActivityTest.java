/*
 * Tests how the account management screen's web view loads its page, using Robolectric's WebView
 * shadow. loadedWebView idles the main looper until the shadow records a first loaded URL. The
 * first test checks that the page is the configured edit URL with no extra headers. The second
 * pushes a StartAccountManagement action carrying headers into the activity's view model, then
 * feeds the page's WebViewClient two rounds of a 401 error followed by page finished. The first
 * round must reload the URL with those headers; the second must leave the page alone.
 */
package com.quatefen.open.account.presentation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ViewModelProvider;

import com.quatefen.agenda.R;
import com.quatefen.open.account.view_model.AccountManagementViewModel;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagementActivityTest {

    /** The activity's web view once its first page load is sent. */
    private static WebView loadedWebView(AccountManagementActivity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.web_view);
        // Up to 50 rounds of 20 ms, about one second; the loop ends early as soon as the shadow
        // holds a URL.
        for (int i = 0; i < 50 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return webView;
    }

    /** The view model comes from the Hilt graph; with no account signed in the page loads without a token. */
    @Test
    public void loadsTheAccountPageOnStart() throws Exception {
        AccountManagementActivity activity = Robolectric.buildActivity(AccountManagementActivity.class,
                AccountManagementActivity.Companion.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        WebView webView = loadedWebView(activity);
        assertEquals(app.util.BuildConfigReader.accountEditUrl, shadowOf(webView).getLastLoadedUrl());
        // No extra headers were recorded with that load.
        assertEquals(null, shadowOf(webView).getLastAdditionalHttpHeaders());
    }

    /** An edit page that keeps answering 401 is loaded once more, with the headers of its first load, and then left. */
    @Test
    public void reloadsAFailingPageOnceWithItsHeaders() throws Exception {
        AccountManagementActivity activity = Robolectric.buildActivity(AccountManagementActivity.class,
                AccountManagementActivity.Companion.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        WebView webView = loadedWebView(activity);
        Map<String, String> headers = Collections.singletonMap("Authorization", "Bearer token");
        // A ViewModelProvider on the same activity hands back the instance the activity already
        // holds, so the action reaches the activity's own observer.
        new ViewModelProvider(activity).get(AccountManagementViewModel.class).getActions()
                .setValue(new AccountManagementViewModel.Action.StartAccountManagement(headers));
        String url = app.util.BuildConfigReader.accountEditUrl;
        // A main-frame GET to the edit URL that carries the headers, so the 401 below counts as
        // the page's own failure.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        // A 401 answer with no body stream, enough for the client's error callback.
        WebResourceResponse unauthorized = new WebResourceResponse("text/html", "UTF-8", 401, "Unauthorized",
                Collections.<String, String>emptyMap(), null);
        // The client the activity installed on its web view.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Loading a blank page first resets the shadow's last URL, so the next check can tell
        // whether the client loaded the page again.
        webView.loadUrl("about:blank");
        // Error then page finished is the order a real failing load goes through.
        client.onReceivedHttpError(webView, request, unauthorized);
        client.onPageFinished(webView, url);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(headers, shadowOf(webView).getLastAdditionalHttpHeaders());

        webView.loadUrl("about:blank");
        client.onReceivedHttpError(webView, request, unauthorized);
        client.onPageFinished(webView, url);
        // The second 401 brings no reload, so the last loaded URL stays the blank page.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }
}
