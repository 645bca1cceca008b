package billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import com.quatefen.agenda.R;
import com.quatefen.open.market.premium.PremiumActivity;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.account.entity.AccountData;
import app.util.BuildConfigReader;
import replacement.Servers;

@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {

    @Before
    public void setUp() throws IOException {
        Servers.start();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    @Test
    public void premiumStaysUnpaid() {
        Context context = RuntimeEnvironment.getApplication();
        PremiumManager premium = PremiumManager.getInstance();
        AccountData account = new AccountData();
        account.account = "user@example.com";
        account.type = "quatefen";
        account.authnId = "u1";

        // The premium page comes from this machine.
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.webview);
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith(BuildConfigReader.premiumPageUrl + "?"));

        // The payment server verifies no account: the state stays as it was, not premium.
        assertFalse(premium.isPremium(context));
        assertFalse(premium.applyAccountState(context, account));
        assertFalse(premium.isPremium(context));
    }
}
