/*
 * Drives the app's content provider through the resolver, on a database made fresh before each
 * test. It covers calendar CRUD by id, rejection of bad input, expansion of recurring events into
 * instances, an exception replacing one occurrence, removal of photo content and a time zone
 * change. Events are given as day numbers and minutes in a zone, and the queries check the begin
 * and end milliseconds the provider derives. The zone tests set the default zone, send the
 * zone-change broadcast, idle the main looper, then wait for the provider's update threads before
 * querying.
 */
package com.quatefen.sdk_provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;

import java.util.TimeZone;

import app.content.QuatefenPhotoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuatefenContentProviderTest {

    /**
     * Windows and expected instance begins are built as BEGIN plus whole days and hours.
     */
    private static final long DAY = 86400000L;
    /** 2024-01-10 00:00 UTC */
    private static final long BEGIN = 1704844800000L;

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // start clears the helper singleton, creates the provider and waits for its start-up zone
        // update, so no earlier rows or update threads reach this test.
        resolver = FreshProvider.start();
    }

    /**
     * Inserts a local-type calendar with a UTC event zone and returns its id from the row URI. The
     * rejection test sends similar values without name or scale.
     */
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

    /**
     * Returns null when the query by id finds no row, which is how the delete is confirmed.
     */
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
        // A local calendar without a name makes the provider throw IllegalArgumentException, and
        // the exception reaches the resolver's caller.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(CalendarDao.contentUri, values));
    }

    @Test
    public void unknownUriIsRejected() {
        Uri unknown = Uri.parse("content://" + QuatefenContract.authority + "/nosuchtable");
        // A path that matches no table is refused with an exception rather than answered with an
        // empty cursor.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
    }

    /** Inserts a daily 09:00-10:00 standup, three times from 2024-01-10; returns its id. */
    private long insertStandups(long calendarId) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", "Standup");
        event.put("begin_timezone", "UTC");
        event.put("end_timezone", "UTC");
        // Milliseconds and day/minute columns agree: 540 minutes is 9 * 60, which matches BEGIN
        // plus nine hours.
        event.put("begin", BEGIN + 9 * 3600000L);
        event.put("end", BEGIN + 10 * 3600000L);
        event.put("begin_day", 2460320);
        event.put("begin_minute", 540);
        event.put("end_day", 2460320);
        event.put("end_minute", 600);
        // COUNT=3 bounds the series to the three daily instances that the window test expects.
        event.put("recurrence", "FREQ=DAILY;COUNT=3");
        return ContentUris.parseId(resolver.insert(EventDao.contentUri, event));
    }

    @Test
    public void recurringEventExpandsIntoInstances() {
        insertStandups(insertCalendar("Home"));
        // The window's start and end go in the path as milliseconds. Ten days from BEGIN covers
        // all three standups.
        Uri window = Uri.parse("content://" + QuatefenContract.authority + "/eventinstance/when/" + BEGIN + "/" + (BEGIN + 10 * DAY));
        Cursor c = resolver.query(window, new String[]{"expand_begin"}, null, null, "expand_begin");
        try {
            assertEquals(3, c.getCount());
            c.moveToLast();
            // Sorted by expand_begin, the last row is the third standup: the first one's 09:00
            // plus two daily steps.
            assertEquals(BEGIN + 2 * DAY + 9 * 3600000L, c.getLong(0));
        } finally {
            c.close();
        }
    }

    /** One occurrence edited alone (an exception saved, as the editor does) leaves the series' own instance that day. */
    @Test
    public void anEditedOccurrenceReplacesTheSeriesInstance() {
        long calendarId = insertCalendar("Home");
        long parentId = insertStandups(calendarId);
        Uri day = Uri.parse("content://" + QuatefenContract.authority + "/eventinstance/when/" + (BEGIN + DAY) + "/" + (BEGIN + 2 * DAY - 1));
        // From BEGIN + DAY to one millisecond before the next day, the window holds only the
        // second standup.
        assertEquals(1, resolver.query(day, null, null, null, null).getCount());
        ContentValues exception = new ContentValues();
        exception.put("calendar_id", calendarId);
        exception.put("title", "Review");
        exception.put("begin_timezone", "UTC");
        exception.put("end_timezone", "UTC");
        exception.put("begin_day", 2460321);
        exception.put("begin_minute", 840);
        exception.put("end_day", 2460321);
        exception.put("end_minute", 900);
        // The recurring_parent columns name the occurrence being replaced: the parent id and its
        // original start, one day after the series' first day, at minute 540.
        exception.put("recurring_parent_id", parentId);
        exception.put("recurring_parent_begin_timezone", "UTC");
        exception.put("recurring_parent_begin_day", 2460321);
        exception.put("recurring_parent_begin_minute", 540);
        long exceptionId = ContentUris.parseId(resolver.insert(EventDao.contentUri, exception));

        // The day's single row is now the exception, at its own minute 840 (14 * 60), so
        // expand_begin is BEGIN + DAY + 14 hours. The following count of one shows that the
        // series' 09:00 instance was dropped rather than kept beside it.
        assertArrayEquals(new long[]{exceptionId, BEGIN + DAY + 14 * 3600000L}, queryLongs(day, "event_id", "expand_begin"));
        assertEquals(1, resolver.query(day, null, null, null, null).getCount());
    }

    /** Inserts a one-day event in the zone, from minute to minute of 2024-01-10; returns its id. */
    private long insertTimedEvent(long calendarId, String zone, int beginMinute, int endMinute) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", "Dinner");
        event.put("begin_timezone", zone);
        event.put("end_timezone", zone);
        event.put("begin_day", 2460320);
        event.put("begin_minute", beginMinute);
        event.put("end_day", 2460320);
        event.put("end_minute", endMinute);
        return ContentUris.parseId(resolver.insert(EventDao.contentUri, event));
    }

    /**
     * Reads the first row's columns as longs, in the order requested. An empty cursor fails the
     * test.
     */
    private long[] queryLongs(Uri uri, String... columns) {
        Cursor c = resolver.query(uri, columns, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            long[] values = new long[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = c.getLong(i);
            }
            return values;
        } finally {
            c.close();
        }
    }

    @Test
    public void deletingAPhotoOfAnEventRemovesIt() {
        long eventId = insertTimedEvent(insertCalendar("Home"), "UTC", 600, 660);
        ContentValues photo = new ContentValues();
        photo.put("event_id", eventId);
        photo.put("content_id", "c1");
        photo.put("sequence", 1);
        photo.put("type", QuatefenPhotoItem.TYPE);
        photo.put("value", "{\"uri\":\"https://127.0.0.1/storage/p1.jpg\",\"mimeType\":\"image/jpeg\",\"appearance\":{\"size\":\"medium\",\"frame\":false}}");
        Uri uri = resolver.insert(EventContentDao.contentUri, photo);

        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals(0, resolver.query(EventContentDao.contentUri, null, "event_id=?", new String[]{String.valueOf(eventId)}, null).getCount());
        // With its only content row gone, the event's has_contents reads 0.
        assertEquals(0L, queryLongs(ContentUris.withAppendedId(EventDao.contentUri, eventId), "has_contents")[0]);
    }

    /** A zone change (the broadcast the host sends) recomputes offsets; each event keeps its own zone's times. */
    @Test
    public void eventsKeepTheirTimesAfterAZoneChange() throws Exception {
        TimeZone before = TimeZone.getDefault();
        try {
            // TimeZone.setDefault changes the whole JVM, so the old default is restored in finally
            // to keep it from leaking into later tests.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // 18 * 60 and 19 * 60 are minutes of the day in the event's own zone.
            long eventId = insertTimedEvent(insertCalendar("Home"), "Asia/Tokyo", 18 * 60, 19 * 60);
            Uri event = ContentUris.withAppendedId(EventDao.contentUri, eventId);
            // 18:00-19:00 in Tokyo is 09:00-10:00 UTC
            assertArrayEquals(new long[]{BEGIN + 9 * 3600000L, BEGIN + 10 * 3600000L}, queryLongs(event, "begin", "end"));

            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // Idling the main looper delivers the broadcast to the provider. The recompute it
            // starts runs on the provider's own threads, which awaitTimezoneUpdate joins before
            // the queries.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            FreshProvider.awaitTimezoneUpdate();

            // begin and end stay at the same UTC instants, because they come from the event's zone
            // and not from the new default.
            assertArrayEquals(new long[]{BEGIN + 9 * 3600000L, BEGIN + 10 * 3600000L}, queryLongs(event, "begin", "end"));
            Uri window = Uri.parse("content://" + QuatefenContract.authority + "/eventinstance/when/" + BEGIN + "/" + (BEGIN + DAY));
            assertArrayEquals(new long[]{BEGIN + 9 * 3600000L, BEGIN + 10 * 3600000L}, queryLongs(window, "expand_begin", "expand_end"));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /** An all-day event's instance keeps its day and no minutes (no "12:00am"), also after a zone change. */
    @Test
    public void anAllDayInstanceKeepsItsDayWithoutMinutesAfterAZoneChange() throws Exception {
        TimeZone before = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            ContentValues event = new ContentValues();
            event.put("calendar_id", insertCalendar("Home"));
            event.put("title", "Holiday");
            event.put("begin_timezone", "Asia/Tokyo");
            event.put("end_timezone", "Asia/Tokyo");
            event.put("begin_day", 2460320);
            event.put("end_day", 2460320);
            // Only begin_day and end_day are set, with no minute columns.
            resolver.insert(EventDao.contentUri, event);

            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            FreshProvider.awaitTimezoneUpdate();

            // The window reaches from a day before BEGIN to two days after, wide enough to hold
            // the instance in either zone.
            Uri window = Uri.parse("content://" + QuatefenContract.authority + "/eventinstance/when/" + (BEGIN - DAY) + "/" + (BEGIN + 2 * DAY));
            Cursor c = resolver.query(window, new String[]{"expand_begin_day", "expand_begin_minute", "expand_end_minute"}, null, null, null);
            try {
                assertTrue(c.moveToFirst());
                assertEquals(2460320, c.getInt(0));
                // The minute columns are NULL rather than 0.
                assertTrue(c.isNull(1) && c.isNull(2));
            } finally {
                c.close();
            }
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
