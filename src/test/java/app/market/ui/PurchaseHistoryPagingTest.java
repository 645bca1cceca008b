package app.market.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.client.BillingClient;
import app.files.TokenStoreContext;
import app.paging.PageIterator;
import billing2.PurchaseInfo;

/** The purchase history as PurchaseHistoryAdapter pages through it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryPagingTest {
    private HttpServer server;
    private final List<String> queries = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/market/v1/billing/histories", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            queries.add(query);
            String json = query.contains("nextPageToken=t2")
                    ? "{\"items\":[{\"productId\":\"c\"}]}"
                    : "{\"items\":[{\"productId\":\"a\"},{\"productId\":\"b\"}],\"pageToken\":\"t2\"}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void readsEveryPageUntilNoToken() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        BillingClient client = new BillingClient(new TokenStoreContext(context, NoAccounts.store()), "user@example.com");
        List<String> ids = new ArrayList<>();
        PageIterator<PurchaseInfo> i = client.getHistories(false, null, null);
        while (i.hasNext()) {
            ids.add(i.next().productId);
        }
        client.close();
        assertEquals(List.of("a", "b", "c"), ids);
        assertEquals(2, queries.size());
        // Only the first page sends the limit; the second sends the token instead.
        assertEquals(true, queries.get(0).contains("limit=100") && !queries.get(0).contains("nextPageToken"));
        assertEquals(true, queries.get(1).contains("nextPageToken=t2") && !queries.get(1).contains("limit"));
    }
}
