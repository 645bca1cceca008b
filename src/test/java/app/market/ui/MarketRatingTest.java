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

import api.client.SearchClient;
import app.files.TokenStoreContext;
import app.market.data.RatingPage;

/** Ratings as MarketRatingFragment and the detail screen send and read them. */
@RunWith(RobolectricTestRunner.class)
public class MarketRatingTest {
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private String lastBody;

    @Before
    public void setUp() throws IOException {
        // The market API server of BuildConfigReader (127.0.0.1:18080).
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the store API's requests are the client's; the app's own start may fetch others.
            if (path.startsWith("/market/v1/")) {
                requests.add(exchange.getRequestMethod() + " " + path + "?" + exchange.getRequestURI().getQuery());
                lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            String json = path.endsWith("/getuuid") ? "{\"response\":{\"deviceId\":\"dev1\"}}"
                    : path.endsWith("/ratings") && "GET".equals(exchange.getRequestMethod())
                    ? "{\"ratings\":[{\"nickname\":\"a\",\"rating\":5}],\"nextPage\":true,\"nextPageParm\":\"p2\"}" : "{}";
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
    public void putsRatingWithoutEmptyCommentAndReadsRatingsPage() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        SearchClient client = new SearchClient(new TokenStoreContext(context, NoAccounts.store()), "user@example.com");
        client.putRating("prod1", 4, "");
        // The device id is fetched once, then sent with the rating.
        assertEquals("GET /market/v1/getuuid?null", requests.get(0));
        assertEquals(true, requests.get(1).startsWith("PUT /market/v1/ratings?"));
        assertEquals(true, requests.get(1).contains("productId=prod1") && requests.get(1).contains("deviceId=dev1"));
        assertEquals("{\"rating\":4}", lastBody);

        RatingPage page = client.getRatings("prod1", null, "p1");
        assertEquals(Integer.valueOf(5), page.ratings.get(0).rating);
        assertEquals("p2", page.nextPageParm);
        assertEquals(true, requests.get(2).contains("nextPageParm=p1"));
        assertEquals(3, requests.size());
        client.releaseResources();
    }
}
