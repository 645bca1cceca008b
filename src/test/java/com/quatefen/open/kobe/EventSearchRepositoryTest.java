/*
 * Robolectric tests of the event search, covering EventSearchRepository.search directly and
 * KobeSearchActivity's list opening EventDetailActivity. FreshProvider.start runs before each
 * test. The helpers insert a calendar and events through the application's ContentResolver at the
 * CalendarDao and EventDao content URIs, and return the new row ids parsed from the URIs that come
 * back.
 */
package com.quatefen.open.kobe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quatefen.agenda.R;
import com.quatefen.open.events.EventDetailActivity;

import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_provider.FreshProvider;

import java.util.List;

import app.calendar.view2.EventItem;
import app.event.recur.EventData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSearchRepositoryTest {

    @Before
    public void setUp() throws Exception {
        FreshProvider.start();
    }

    /**
     * Every event gets the same UTC begin and end values, so the events differ only by calendar
     * and title, and searches can tell them apart by nothing else.
     */
    private static long insertEvent(ContentResolver resolver, long calendarId, String title) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", title);
        event.put("begin_timezone", "UTC");
        event.put("end_timezone", "UTC");
        event.put("begin", 1704880800000L);
        event.put("end", 1704884400000L);
        event.put("begin_day", 2460320);
        event.put("begin_minute", 600);
        event.put("end_day", 2460320);
        event.put("end_minute", 660);
        return ContentUris.parseId(resolver.insert(EventDao.contentUri, event));
    }

    /**
     * Each call adds another calendar named "Kobe"; the tests tell calendars apart by the id
     * returned here.
     */
    private static long insertCalendar(ContentResolver resolver) {
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Kobe");
        calendar.put("type", "quatefen_calendars");
        calendar.put("events_timezone", "UTC");
        calendar.put("events_calendar_scale", "gregorian");
        return ContentUris.parseId(resolver.insert(CalendarDao.contentUri, calendar));
    }

    @Test
    public void searchWithoutConditionsListsEveryEventAndAKeywordNarrowsIt() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long calendarId = insertCalendar(resolver);
        insertEvent(resolver, calendarId, "Jazz night");
        insertEvent(resolver, calendarId, "Harbor market");

        EventSearchRepository repository = new EventSearchRepository(RuntimeEnvironment.getApplication());
        // The screen's first search: no date, area, genre or title, and no calendar ids. Counted in
        // this calendar: a thread left by an earlier test may store its events meanwhile.
        assertEquals(2, repository.search(null, null, null, null, false, new String[0]).stream()
                .filter(event -> Long.valueOf(calendarId).equals(event.calendarId)).count());
        // The lowercase keyword finds "Jazz night", so the title match ignores case, and "Harbor
        // market" is left out.
        List<EventData> found = repository.search(null, null, null, "jazz", false, new String[0]);
        assertEquals(1, found.size());
        assertEquals("Jazz night", found.get(0).title);
    }

    /** The search screen lists the events; tapping one opens its detail with the event's id. */
    @Test
    public void tappedResultOpensItsEvent() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long eventId = insertEvent(resolver, insertCalendar(resolver), "Harbor concert");
        Activity activity = Robolectric.buildActivity(KobeSearchActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.search_list);
        int position = -1;
        // The list fills in later. The loop polls up to 100 times, 50 ms apart (about 5 s), idling
        // the main looper each time, until a row shows the inserted title; if none ever does,
        // position stays -1.
        for (int i = 0; i < 100 && position < 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (int p = 0; p < list.getCount(); p++) {
                Object item = list.getItemAtPosition(p);
                if (item instanceof EventItem && "Harbor concert".equals(((EventItem) item).event.title)) {
                    position = p;
                }
            }
        }
        list.performItemClick(null, position, position);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The detail Intent carries the event's row id under "id", and the default of -1 makes a
        // missing extra fail the check.
        assertEquals(eventId, opened.getLongExtra("id", -1L));
    }
}
