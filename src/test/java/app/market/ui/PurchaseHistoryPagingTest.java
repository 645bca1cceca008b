package app.market.ui;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.client.BillingClient;
import app.account.AccountInfo;
import app.account.AccountStore;
import app.account.CalendarInfo;
import app.account.TokenRefreshCallback;
import app.files.TokenStoreContext;
import app.paging.PageIterator;
import billing2.PurchaseInfo;
import replacement.Exchanges;
import replacement.Servers;

/** The purchase history as PurchaseHistoryAdapter pages through it, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryPagingTest {

    @Before
    public void setUp() throws IOException {
        Servers.start();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /** An account signed in to the replacement, whose requests carry its access token. */
    private static AccountStore signedIn(String account) {
        String access = Exchanges.signIn(account, "quatefen").get("access_token").asText();
        CalendarInfo token = new CalendarInfo() {
            public boolean isSessionValid() { return false; }
            public boolean equalsToken(CalendarInfo other) { return other == this; }
            public void applyAuthHeader(TokenRefreshCallback callback) { callback.onToken("Bearer " + access); }
        };
        return (AccountStore) Proxy.newProxyInstance(AccountStore.class.getClassLoader(), new Class<?>[]{AccountStore.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("loadAccountInfo")) {
                        AccountInfo info = new AccountInfo();
                        info.account = (String) args[0];
                        info.authToken = token;
                        return info;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    @Test
    public void historyOfAnUnpaidUserEndsEmpty() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        BillingClient client = new BillingClient(new TokenStoreContext(context, signedIn("user@example.com")), "user@example.com");
        // Nothing was ever bought: the first page answers "no content" and the list ends.
        PageIterator<PurchaseInfo> i = client.getHistories(false, null, null);
        assertFalse(i.hasNext());
        client.close();
    }
}
