package com.quatefen.open.account.presentation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.quatefen.agenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagementActivityTest {

    /** The view model comes from the Hilt graph; with no account signed in the page loads without a token. */
    @Test
    public void loadsTheAccountPageOnStart() throws Exception {
        AccountManagementActivity activity = Robolectric.buildActivity(AccountManagementActivity.class,
                AccountManagementActivity.Companion.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        for (int i = 0; i < 50 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.util.BuildConfigReader.accountEditUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(null, shadowOf(webView).getLastAdditionalHttpHeaders());
    }
}
