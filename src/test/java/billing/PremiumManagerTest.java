/*
 * Checks that PremiumActivity loads its web view from BuildConfigReader.premiumPageUrl with a
 * query string appended. Servers.start in Before and Servers.stop in After bracket each test.
 */
package billing;

import static org.junit.Assert.assertTrue;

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
import org.robolectric.Shadows;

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
    public void premiumPageComesFromThisMachine() {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.webview);
        // Only the prefix up to the question mark is compared, so the query parameters stay
        // unchecked.
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith(BuildConfigReader.premiumPageUrl + "?"));
    }
}
