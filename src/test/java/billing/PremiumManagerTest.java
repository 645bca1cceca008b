package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.entity.AccountData;

@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {
    private HttpServer server;
    /** What the payment server answers to /pay/v1/premium/available. */
    private volatile String answer = "UNPAID";
    private volatile String lastPath;

    @Before
    public void setUp() throws IOException {
        // The payment server of BuildConfigReader (127.0.0.1:18080).
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            lastPath = exchange.getRequestURI().getPath();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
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
    public void unpaidUntilServerVerifies() {
        Context context = RuntimeEnvironment.getApplication();
        PremiumManager premium = PremiumManager.getInstance();
        AccountData account = new AccountData();
        account.account = "user@example.com";
        account.type = "quatefen";
        account.authnId = "u1";

        assertFalse(premium.isPremium(context));
        // Any answer but VERIFIED leaves the app unpaid.
        assertFalse(premium.applyAccountState(context, account));
        assertEquals("/pay/v1/premium/available", lastPath);
        assertFalse(premium.isPremium(context));

        answer = "VERIFIED";
        assertTrue(premium.applyAccountState(context, account));
        assertTrue(premium.isPremium(context));

        // Once the server no longer verifies the account, premium is taken back.
        answer = "NOT_VERIFIED";
        assertTrue(premium.applyAccountState(context, account));
        assertFalse(premium.isPremium(context));
    }
}
