package com.quatefen.open.kobe;

import static com.quatefen.open.sync.ScreenSteps.find;
import static com.quatefen.open.sync.ScreenSteps.event;
import static com.quatefen.open.sync.ScreenSteps.freshInstall;
import static com.quatefen.open.sync.ScreenSteps.row;
import static com.quatefen.open.sync.ScreenSteps.runSyncJobs;
import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.seltato.SeltatoSelectCalendarActivity;
import com.quatefen.open.seltato.StampUtils;
import com.quatefen.sdk_db.QuatefenContract;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calendar.view2.EventItem;

@RunWith(RobolectricTestRunner.class)
public class EventSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        replacement.Servers.start();
    }

    @After
    public void stopServers() {
        replacement.Servers.stop();
    }

    private static List<String> results(FragmentActivity search) {
        ListAdapter results = ((ListView) search.findViewById(R.id.search_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.getCount(); i++) {
            titles.add(((EventItem) results.getItem(i)).event.title);
        }
        return titles;
    }

    @Test
    public void theEventSearchFindsTheTownsPublicEventsByWordAndByArea() throws Exception {
        // The spot page's calendar screen: the town's events calendar is chosen.
        FragmentActivity select = Robolectric.buildActivity(SeltatoSelectCalendarActivity.class).setup().get();
        ListView calendars = select.findViewById(R.id.list);
        waitFor(() -> calendars.getAdapter().getCount() > 2);
        for (int i = 0; i < calendars.getAdapter().getCount(); i++) {
            if (find(calendars.getAdapter().getView(i, null, calendars), "Town events") != null) {
                calendars.performItemClick(null, i, i);
            }
        }
        // The host runs the app's download job.
        runSyncJobs(() -> true);

        // The event search: a word, then an area.
        FragmentActivity search = Robolectric.buildActivity(KobeSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_word)).setText("jazz");
        waitFor(() -> results(search).equals(List.of("Harbor jazz night")));
        assertEquals(List.of("Harbor jazz night"), results(search));
        ((EditText) search.findViewById(R.id.search_word)).setText("");
        find(search.getWindow().getDecorView(), "Sannomiya").performClick();
        waitFor(() -> results(search).equals(List.of("Gallery walk", "Choir concert")));
        assertEquals(List.of("Gallery walk", "Choir concert"), results(search));
    }

    /** The address that the Timetable button hands to the browser serves the timetable (the server speaks TLS only). */
    @Test
    public void theTimetableButtonsPageIsServed() throws Exception {
        // The host records no browser started through startActivityIfNeeded: the screen's address is fetched.
        URL page = new URL(app.getString(R.string.kobe__url_timetable));
        assertTrue(new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Harbor jazz night"));
    }

    /** An event saved without a time (the quick editor's) is listed with its date only, not at midnight. */
    @Test
    public void anEventWithoutATimeIsListedWithItsDateOnly() throws Exception {
        freshInstall();
        event(row(QuatefenContract.Calendar.class, "main=?", "1"), "Tea");
        FragmentActivity search = Robolectric.buildActivity(KobeSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_word)).setText("tea");
        waitFor(() -> results(search).equals(List.of("Tea")));
        ListView list = search.findViewById(R.id.search_list);
        String when = ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getText().toString();
        assertFalse(when, when.contains("12:00"));
    }

    /** An all-day public event found by the search opens its detail (also east of UTC), whose list takes the room above the buttons. */
    @Test
    public void aFoundAllDayPublicEventOpensItsDetail() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            opensTheFoundAllDayEvent();
        } finally {
            TimeZone.setDefault(zone);
        }
        // The database is the process's: the next case starts without the calendar.
        freshInstall();
    }

    private void opensTheFoundAllDayEvent() throws Exception {
        // The spot page's calendar screen stores the town's events calendar this way.
        StampUtils.saveLocal(app, "5897e941e4b012ceb8bfeb86");
        runSyncJobs(() -> true);
        FragmentActivity search = Robolectric.buildActivity(KobeSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_word)).setText("jazz");
        waitFor(() -> results(search).equals(List.of("Harbor jazz night")));

        ((ListView) search.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
        FragmentActivity detail = Robolectric.buildActivity(EventDetailActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        waitFor(() -> detail.isFinishing() || detail.findViewById(R.id.copy).getVisibility() == View.VISIBLE);
        View screen = detail.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        assertFalse(detail.isFinishing());
        assertTrue(detail.findViewById(R.id.list).getHeight() > 400);
    }
}
