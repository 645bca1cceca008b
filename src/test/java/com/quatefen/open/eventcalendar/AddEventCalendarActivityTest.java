/*
 * Opens AddEventCalendarActivity under Robolectric and reads the texts of its laid-out screen, to
 * check the event calendar list it builds from the eventcalendar_list setting. One test lets
 * SettingsSync fetch that setting from the replacement servers, which are started and stopped
 * around each test. The other writes the setting and a search word directly, then checks that a
 * calendar whose title lacks the word is left out.
 */
package com.quatefen.open.eventcalendar;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import replacement.Servers;
import settings.SettingsStore;
import settings.SettingsSync;

/** The event calendar list as the app fills it: the remote settings that the replacement serves. */
@RunWith(RobolectricTestRunner.class)
public class AddEventCalendarActivityTest {

    @Before
    public void setUp() throws Exception {
        Servers.start();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /**
     * Collects texts depth-first, in child order. A TextView's own children are not visited, and
     * views that are neither TextView nor ViewGroup add nothing.
     */
    private static void texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** Lays the activity out at 480x800 and collects its texts, for up to 20 x 100 ms until awaited is shown. */
    private static List<String> shownTexts(Activity activity, String awaited) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // Stops early once awaited is among the texts. After 20 rounds it returns the last
        // collection even if awaited is missing, so the caller's assertion can print it.
        for (int i = 0; i < 20 && !shown.contains(awaited); i++) {
            Thread.sleep(100);
            // Each round sleeps 100 ms of real time for background work, then advances the main
            // looper's clock by 100 ms.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            // Cleared every round, so only the texts of the latest layout are returned.
            shown.clear();
            texts(root, shown);
        }
        return shown;
    }

    @Test
    public void listShowsTheServedEventCalendars() throws Exception {
        // The app fetched at its start, before this test's servers ran: a later start fetches again.
        SettingsSync.getInstance().init(RuntimeEnvironment.getApplication());
        // Polls up to 100 times at 50 ms, about 5 s, until the fetch has stored
        // eventcalendar_list. If it never arrives the loop just ends, and the texts below lack the
        // served calendars.
        for (int i = 0; i < 100 && SettingsStore.getInstance().getString("eventcalendar_list") == null; i++) {
            Thread.sleep(50);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEventCalendarActivity.class)
                .putExtra(AddEventCalendarActivity.ARG_ADD_TYPE, 2);
        Activity activity = Robolectric.buildActivity(AddEventCalendarActivity.class, intent).setup().get();
        List<String> shown = shownTexts(activity, "Garbage collection");
        assertTrue(shown.toString(), shown.contains("Morning market") && shown.contains("Garbage collection"));
    }

    @Test
    public void searchLeavesOutACalendarWithoutCategoryWhoseTitleLacksTheWord() throws Exception {
        SettingsStore.getInstance().init(RuntimeEnvironment.getApplication());
        // Written straight into the store: one calendar with a category, and one without a
        // category whose title lacks the word "market".
        SettingsStore.getInstance().putAll(java.util.Collections.singletonMap("eventcalendar_list", "{\"list\": ["
                + "{\"id\": \"a1\", \"type\": \"calendar\", \"category\": \"Town\", \"title\": \"Morning market\"},"
                + "{\"id\": \"a2\", \"type\": \"calendar\", \"title\": \"Garbage collection\"}]}"));
        // The search word the activity reads from preferences under this key, with add type 4
        // below.
        app.util.PrefUtils.putStringPref(RuntimeEnvironment.getApplication(), "com.quatefen.open.daylist_search_word", "market");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEventCalendarActivity.class)
                .putExtra(AddEventCalendarActivity.ARG_ADD_TYPE, 4);
        Activity activity = Robolectric.buildActivity(AddEventCalendarActivity.class, intent).setup().get();
        List<String> shown = shownTexts(activity, "Morning market");
        assertTrue(shown.toString(), shown.contains("Morning market") && !shown.contains("Garbage collection"));
    }
}
