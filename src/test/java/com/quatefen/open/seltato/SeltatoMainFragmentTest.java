package com.quatefen.open.seltato;

import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.quatefen.agenda.R;
import com.quatefen.open.MainActivity;
import com.quatefen.open.MainActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.GeneralPreferences;
import db.ViewType;

@RunWith(RobolectricTestRunner.class)
public class SeltatoMainFragmentTest {
    @Before
    public void setUp() throws Exception {
        // The replacement servers hold the spot calendar's events.
        replacement.Servers.start();
    }

    @After
    public void tearDown() {
        replacement.Servers.stop();
        StampUtils.setLoaded(false);
        StampUtils.setCache(null);
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
    }

    /** The spot page (the page last used, after the time view) loads the spots; back on the time view, its spot button shows. */
    @Test
    public void spotButtonShowsOnceTheSpotsAreLoaded() throws Exception {
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind_without_seltato", ViewType.TIMEVIEW.value());
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.SELTATO_MAIN.value());
        MainActivityTest.firstRunDone();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> StampUtils.getCache() != null);
        activity.findViewById(R.id.menu_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_seltato).getVisibility());
    }

    /** A new process opens on the time view: it loads the spots, and its spot button then shows and opens the spot page. */
    @Test
    public void theTimeViewLoadsTheSpotsForItsSpotButton() throws Exception {
        StampUtils.setLoaded(false);
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
        MainActivityTest.firstRunDone();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View spotButton = activity.findViewById(R.id.menu_seltato);
        waitFor(() -> spotButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, spotButton.getVisibility());
        spotButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.menu_back));
    }
}
