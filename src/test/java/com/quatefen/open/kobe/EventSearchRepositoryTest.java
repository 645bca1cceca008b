package com.quatefen.open.kobe;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_provider.FreshProvider;

import java.util.List;

import app.event.recur.EventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSearchRepositoryTest {

    private static void insertEvent(ContentResolver resolver, long calendarId, String title) {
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
        resolver.insert(EventDao.contentUri, event);
    }

    @Test
    public void searchWithoutConditionsListsEveryEventAndAKeywordNarrowsIt() throws Exception {
        ContentResolver resolver = FreshProvider.start();
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Kobe");
        calendar.put("type", "quatefen_calendars");
        calendar.put("events_timezone", "UTC");
        calendar.put("events_calendar_scale", "gregorian");
        long calendarId = ContentUris.parseId(resolver.insert(CalendarDao.contentUri, calendar));
        insertEvent(resolver, calendarId, "Jazz night");
        insertEvent(resolver, calendarId, "Harbor market");

        EventSearchRepository repository = new EventSearchRepository(RuntimeEnvironment.getApplication());
        // The screen's first search: no date, area, genre or title, and no calendar ids.
        assertEquals(2, repository.search(null, null, null, null, false, new String[0]).size());
        List<EventData> found = repository.search(null, null, null, "jazz", false, new String[0]);
        assertEquals(1, found.size());
        assertEquals("Jazz night", found.get(0).title);
    }
}
