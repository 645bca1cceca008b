package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.AccountInfo;
import app.account.AccountStore;
import app.account.BrandId;
import app.account.CalendarInfo;
import app.account.TokenRefreshCallback;

@RunWith(RobolectricTestRunner.class)
public class TokenAuthHttpTest {
    private HttpServer server;
    private String url;
    private int refreshes;

    /** A token whose header is "Bearer value". */
    private static class Token extends CalendarInfo {
        final String value;
        final boolean refreshable;
        Token(String value, boolean refreshable) { this.value = value; this.refreshable = refreshable; }
        public boolean isSessionValid() { return refreshable; }
        public boolean equalsToken(CalendarInfo other) { return other instanceof Token && ((Token) other).value.equals(value); }
        public void applyAuthHeader(TokenRefreshCallback callback) { callback.onToken("Bearer " + value); }
    }

    /** One account whose token becomes "new" when refreshed. */
    private class Store implements AccountStore {
        CalendarInfo current;
        Store(CalendarInfo token) { current = token; }
        public boolean saveRefreshedCredential(String a, BrandId s, String n, CalendarInfo c) { refreshes++; current = new Token("new", true); return true; }
        public CalendarInfo findServiceByAccount(String a) { return current; }
        public CalendarInfo findService(BrandId s, String n) { return current; }
        public List<CalendarInfo> listSyncableServices(boolean b) { return null; }
        public List<CalendarInfo> listAllServices() { return null; }
        public String findAccountByUrl(String u) { return null; }
        public AccountInfo loadAccountInfo(String a) {
            AccountInfo info = new AccountInfo();
            info.account = a;
            info.authToken = current;
            return info;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Answers 200 only to the refreshed token, 401 to anything else.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean ok = "Bearer new".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (ok ? "ok" : "denied").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/calendars";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private TokenAuthHttp connect(CalendarInfo token) {
        return new TokenAuthHttp(new TokenStoreContext(RuntimeEnvironment.getApplication(), new Store(token)), "user@example.com");
    }

    @Test
    public void refreshesTheTokenOn401AndRetriesWithTheNewOne() throws IOException {
        HttpResponse response = connect(new Token("old", true)).newCall().buildGetRequest(new GenericUrl(url)).execute();
        assertEquals(200, response.getStatusCode());
        assertEquals("ok", response.parseAsString());
        assertEquals(1, refreshes);
    }

    @Test
    public void unrefreshableTokenOn401EndsInAuthException() throws IOException {
        try {
            connect(new Token("old", false)).newCall().buildGetRequest(new GenericUrl(url)).execute();
            fail("AuthException expected");
        } catch (AuthException expected) {
            assertEquals(0, refreshes);
        }
    }
}
