package app.market.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.client.BillingClient;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.paging.PageIterator;
import billing2.PurchaseInfo;

/** The purchase history as PurchaseHistoryAdapter pages through it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryPagingTest {

    @Test
    public void readsEveryPageUntilNoToken() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        List<String> urls = new ArrayList<>();
        // Three purchases over two pages, put in by this test: the first page names the second's token.
        HttpTransport purchases = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                urls.add(url);
                String json = url.contains("nextPageToken=t2")
                        ? "{\"items\":[{\"productId\":\"c\"}]}"
                        : "{\"items\":[{\"productId\":\"a\"},{\"productId\":\"b\"}],\"pageToken\":\"t2\"}";
                return new MockLowLevelHttpRequest(url).setResponse(
                        new MockLowLevelHttpResponse().setContentType("application/json").setContent(json));
            }
        };
        TokenStoreContext store = new TokenStoreContext(context, NoAccounts.store());
        BillingClient client = new BillingClient(store, new TokenAuthHttp(store, "user@example.com") {
            @Override
            public HttpRequestFactory newCall() {
                return purchases.createRequestFactory(this);
            }
        });
        List<String> ids = new ArrayList<>();
        PageIterator<PurchaseInfo> i = client.getHistories(false, null, null);
        while (i.hasNext()) {
            ids.add(i.next().productId);
        }
        client.close();
        assertEquals(List.of("a", "b", "c"), ids);
        assertEquals(2, urls.size());
        // Only the first page sends the limit; the second sends the token instead.
        assertTrue(urls.get(0).contains("limit=100") && !urls.get(0).contains("nextPageToken"));
        assertTrue(urls.get(1).contains("nextPageToken=t2") && !urls.get(1).contains("limit"));
    }

    @Test
    public void anEmptyPageWithATokenDoesNotEndTheHistory() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The first page is empty but names the second's token.
        HttpTransport purchases = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                String json = url.contains("nextPageToken=t2")
                        ? "{\"items\":[{\"productId\":\"c\"}]}"
                        : "{\"items\":[],\"pageToken\":\"t2\"}";
                return new MockLowLevelHttpRequest(url).setResponse(
                        new MockLowLevelHttpResponse().setContentType("application/json").setContent(json));
            }
        };
        TokenStoreContext store = new TokenStoreContext(context, NoAccounts.store());
        BillingClient client = new BillingClient(store, new TokenAuthHttp(store, "user@example.com") {
            @Override
            public HttpRequestFactory newCall() {
                return purchases.createRequestFactory(this);
            }
        });
        List<String> ids = new ArrayList<>();
        PageIterator<PurchaseInfo> i = client.getHistories(false, null, null);
        while (i.hasNext()) {
            ids.add(i.next().productId);
        }
        client.close();
        assertEquals(List.of("c"), ids);
    }
}
