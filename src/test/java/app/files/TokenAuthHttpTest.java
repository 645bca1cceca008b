/*
 * Checks that a calendar API request made through TokenAuthHttp with a stale access token recovers
 * by way of exactly one token refresh, and that a refused refresh ends in AuthException. setUp
 * starts the servers, signs in and overwrites only the access token. The inner Store hands that
 * same token object to the code under test and counts refresh requests in the shared refreshes
 * field. Each test builds its request through get(), then reads the counter and the token's
 * fields.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.quatefen.open.AuthApiClient;
import com.quatefen.open.AuthToken;

import java.io.IOException;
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
import app.util.BuildConfigReader;
import replacement.Servers;

/** A calendar API call with a stale token, against the replacement servers (stubs/replacement). */
@RunWith(RobolectricTestRunner.class)
public class TokenAuthHttpTest {
    /**
     * Built from the build config's scheme, host and path prefix, so the request goes to whatever
     * calendar API host the build names.
     */
    private static final String URL = BuildConfigReader.calendarApiScheme + "://" + BuildConfigReader.calendarApiHost
            + BuildConfigReader.calendarApiPathPrefix + "/v1/calendars";
    /**
     * Shared by setUp, Store and the assertions. Store returns this very instance, so a refresh
     * that rewrites its fields is visible to the check on the access token.
     */
    private AuthToken token;
    /**
     * Bumped once per saveRefreshedCredential call. Both tests expect 1, so a second refresh
     * attempt within one request fails them.
     */
    private int refreshes;

    /** One account, whose token the sign-in server refreshes as the app's store does. */
    private class Store implements AccountStore {
        public boolean saveRefreshedCredential(String a, BrandId s, String n, CalendarInfo c) throws IOException {
            refreshes++;
            // The cast holds because every CalendarInfo this Store hands out is the token field,
            // an AuthToken.
            return new AuthApiClient().refreshToken((AuthToken) c);
        }
        public CalendarInfo findServiceByAccount(String a) { return token; }
        public CalendarInfo findService(BrandId s, String n) { return token; }
        public List<CalendarInfo> listSyncableServices(boolean b) { return null; }
        public List<CalendarInfo> listAllServices() { return null; }
        public String findAccountByUrl(String u) { return null; }
        public AccountInfo loadAccountInfo(String a) {
            AccountInfo info = new AccountInfo();
            info.account = a;
            info.authToken = token;
            return info;
        }
    }

    /** Signs in; the access token then goes stale, the refresh token stays. */
    @Before
    public void setUp() throws IOException {
        // Must run before login, which goes to the sign-in server.
        Servers.start();
        token = new AuthApiClient().login(RuntimeEnvironment.getApplication(), "me", "secret", "quatefen");
        // Only the access token goes stale; the refresh token stays valid, so the first request
        // can be rejected and a refresh can still succeed.
        token.accessToken = "stale";
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /**
     * Uses a new TokenAuthHttp for account "me", the same user that setUp signed in, and executes
     * the GET synchronously.
     */
    private HttpResponse get() throws IOException {
        return new TokenAuthHttp(new TokenStoreContext(RuntimeEnvironment.getApplication(), new Store()), "me")
                .newCall().buildGetRequest(new GenericUrl(URL)).execute();
    }

    @Test
    public void refreshesTheTokenOn401AndRetriesWithTheNewOne() throws IOException {
        assertEquals(200, get().getStatusCode());
        assertEquals(1, refreshes);
        // The refresh must have written a new access token into the same object the Store handed
        // out.
        assertNotEquals("stale", token.accessToken);
    }

    @Test
    public void refreshRefusedOn401EndsInAuthException() throws IOException {
        // The restarted servers no longer know the refresh token, so the one refresh attempt
        // fails, and the request ends in AuthException instead of a status code.
        Servers.start(); // a new start knows no token
        try {
            get();
            fail("AuthException expected");
        } catch (AuthException expected) {
            assertEquals(1, refreshes);
        }
    }
}
