/*
 * Robolectric tests of how RefillBaseFragment picks its refill kind and builds the matching
 * setting, using a minimal subclass. The kind comes from a field set on the fragment if present,
 * otherwise from the last-used preference, falling back to the time view when the saved value is
 * not recognised. Preferences are initialised before each test and set back to the time view after
 * each, since the singleton outlives the test.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import app.prefs.GeneralPreferences;
import com.quatefen.open.define.refill.MonthlyRefillSetting;
import db.ViewType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefillBaseFragmentTest {

    /** The smallest concrete refill host: no container, no date handling. */
    public static class Host extends RefillBaseFragment {
        /**
         * Left empty because these tests never select a date.
         */
        @Override
        protected void onDateSelected(int date) {
        }

        @Override
        protected ViewGroup getRefillContainer() {
            // No container is needed, as no refill view is shown in these tests.
            return null;
        }
    }

    /**
     * The preferences singleton needs the application context before any value can be read or
     * written.
     */
    @Before
    public void setUp() {
        GeneralPreferences.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The kind saved here lives on in the app's singletons; later tests start on the time view.
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
    }

    @Test
    public void refillKindComesFromTheLastUsedPreference() {
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.MONTHLY.value());
        // A fresh Host has no kind of its own, so the saved monthly value decides.
        assertEquals(ViewType.MONTHLY, new Host().getRefillKind());
    }

    @Test
    public void unknownSavedKindFallsBackToTimeview() {
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", "no-such-kind");
        // A saved value that matches no kind gives the time view instead of an error.
        assertEquals(ViewType.TIMEVIEW, new Host().getRefillKind());
    }

    @Test
    public void kindSetOnTheFragmentWinsOverThePreference() {
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
        Host host = new Host();
        // Setting the field directly bypasses the saved preference, which says time view here.
        host.refillKind = ViewType.MONTHLY;
        assertEquals(ViewType.MONTHLY, host.getRefillKind());
    }

    @Test
    public void refillSettingExistsOnlyForMonthlyAndTimeview() {
        Host host = new Host();
        // The monthly kind yields a MonthlyRefillSetting.
        assertTrue(host.createRefillSetting(ViewType.MONTHLY) instanceof MonthlyRefillSetting);
        // A kind with no refill setting gives null, so callers must handle a missing setting.
        assertNull(host.createRefillSetting(ViewType.SELTATO_MAIN));
    }
}
