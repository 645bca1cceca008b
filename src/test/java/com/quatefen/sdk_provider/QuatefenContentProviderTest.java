package com.quatefen.sdk_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.EventDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuatefenContentProviderTest {

    private static final long DAY = 86400000L;
    /** 2024-01-10 00:00 UTC */
    private static final long BEGIN = 1704844800000L;

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = FreshProvider.start();
    }

    private long insertCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", "quatefen_calendars");
        values.put("events_timezone", "UTC");
        values.put("events_calendar_scale", "gregorian");
        Uri uri = resolver.insert(CalendarDao.contentUri, values);
        assertNotNull(uri);
        return ContentUris.parseId(uri);
    }

    private String queryName(long id) {
        Cursor c = resolver.query(ContentUris.withAppendedId(CalendarDao.contentUri, id), new String[]{"name"}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void calendarInsertQueryUpdateDelete() {
        long id = insertCalendar("Work");
        assertEquals("Work", queryName(id));

        ContentValues change = new ContentValues();
        change.put("name", "Office");
        assertEquals(1, resolver.update(ContentUris.withAppendedId(CalendarDao.contentUri, id), change, null, null));
        assertEquals("Office", queryName(id));

        assertEquals(1, resolver.delete(ContentUris.withAppendedId(CalendarDao.contentUri, id), null, null));
        assertEquals(null, queryName(id));
    }

    @Test
    public void localCalendarInsertWithoutNameIsRejected() {
        ContentValues values = new ContentValues();
        values.put("type", "quatefen_calendars");
        values.put("events_timezone", "UTC");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(CalendarDao.contentUri, values));
    }

    @Test
    public void unknownUriIsRejected() {
        Uri unknown = Uri.parse("content://" + QuatefenContract.authority + "/nosuchtable");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
    }

    @Test
    public void recurringEventExpandsIntoInstances() {
        long calendarId = insertCalendar("Home");
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", "Standup");
        event.put("begin_timezone", "UTC");
        event.put("end_timezone", "UTC");
        event.put("begin", BEGIN + 9 * 3600000L);
        event.put("end", BEGIN + 10 * 3600000L);
        event.put("begin_day", 2460320);
        event.put("begin_minute", 540);
        event.put("end_day", 2460320);
        event.put("end_minute", 600);
        event.put("recurrence", "FREQ=DAILY;COUNT=3");
        assertNotNull(resolver.insert(EventDao.contentUri, event));

        Uri window = Uri.parse("content://" + QuatefenContract.authority + "/eventinstance/when/" + BEGIN + "/" + (BEGIN + 10 * DAY));
        Cursor c = resolver.query(window, new String[]{"expand_begin"}, null, null, "expand_begin");
        try {
            assertEquals(3, c.getCount());
            c.moveToLast();
            assertEquals(BEGIN + 2 * DAY + 9 * 3600000L, c.getLong(0));
        } finally {
            c.close();
        }
    }
}
