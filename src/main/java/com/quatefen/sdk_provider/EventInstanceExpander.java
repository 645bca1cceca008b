package com.quatefen.sdk_provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateValue;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import app.db.args.SqlUtils;
import app.recurrence.RecurrenceSet;
import com.quatefen.sdk_db.QuatefenContract.CalendarMetadata;

/**
 * Writes event_instances: one row for a single event, one row per occurrence of a recurring one.
 * Occurrences that a cancelled event (recurring_begin) or an exception event
 * (recurring_parent_begin) replaces are left out. Day and minute columns are taken in the given
 * timezone.
 */
public class EventInstanceExpander {

    /** Upper bound of occurrences written for one event in one expansion. */
    private static final int MAX_OCCURRENCES = 5000;

    private static final String[] EVENT_COLUMNS = {"_id", "begin", "end", "begin_timezone", "recurrence", "calendar_scale", "begin_minute"};

    protected final SQLiteOpenHelper dbHelper;
    protected final InstanceMetadataStore metadataStore;

    public EventInstanceExpander(SQLiteOpenHelper dbHelper, InstanceMetadataStore metadataStore) {
        this.dbHelper = dbHelper;
        this.metadataStore = metadataStore;
    }

    /**
     * Adds the instances that start before end and end at or after begin. The caller clears the
     * range first where rows could repeat.
     */
    public void expand(long begin, long end, String timezone) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("events", EVENT_COLUMNS, "begin IS NOT NULL AND begin<?", SqlUtils.toStringArgs(end), null, null, null);
        try {
            while (cursor.moveToNext()) {
                ContentValues values = readStored(cursor);
                expandEvent(db, values, values.getAsLong("_id"), begin, end, timezone);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds one event's instances inside the range already expanded, from the stored row (the
     * values given may leave out what the table's defaults fill, as a sync's insert leaves out the
     * calendar scale). Nothing is written while no range is recorded: the next instance query
     * expands from scratch.
     */
    public void updateInstances(ContentValues values, long eventId, boolean isNew, SQLiteDatabase db) {
        if (!isNew) {
            db.delete(getTableName(), "event_id=?", SqlUtils.toStringArgs(eventId));
        }
        CalendarMetadata metadata = metadataStore.getMetadata();
        if (metadata.minInstance == null || metadata.maxInstance == null || metadata.localTimezone == null) {
            return;
        }
        Cursor cursor = db.query("events", EVENT_COLUMNS, "_id=?", SqlUtils.toStringArgs(eventId), null, null, null);
        try {
            if (cursor.moveToNext()) {
                expandEvent(db, readStored(cursor), eventId, metadata.minInstance, metadata.maxInstance, metadata.localTimezone);
            }
        } finally {
            cursor.close();
        }
    }

    /** An events row read with EVENT_COLUMNS. */
    private static ContentValues readStored(Cursor cursor) {
        ContentValues values = readEvent(cursor);
        values.put("begin_minute", cursor.isNull(6) ? null : cursor.getInt(6));
        return values;
    }

    protected String getTableName() {
        return "event_instances";
    }

    protected void expandEvent(SQLiteDatabase db, ContentValues event, long eventId, long begin, long end, String timezone) {
        Long eventBegin = event.getAsLong("begin");
        if (eventBegin == null) {
            return;
        }
        Long eventEnd = event.getAsLong("end");
        long duration = eventEnd == null ? 0L : Math.max(0L, eventEnd - eventBegin);
        String recurrence = event.getAsString("recurrence");
        String eventTimezone = event.getAsString("begin_timezone");
        if (TextUtils.isEmpty(eventTimezone)) {
            eventTimezone = timezone;
        }
        // An all-day event (no begin minute) keeps its own days, taken in its zone, and no minutes;
        // each day begins at midnight in the given (the device's) zone, as EventData.recomputeTimes
        // places it.
        String allDayZone = event.getAsInteger("begin_minute") == null ? eventTimezone : null;
        if (TextUtils.isEmpty(recurrence)) {
            if (eventBegin < end && eventBegin + duration >= begin) {
                insertInstance(db, eventId, eventBegin, eventBegin + duration, timezone, allDayZone);
            }
            return;
        }
        Set<Long> replaced = findReplacedOccurrences(db, eventId);
        try {
            RecurrenceSet set = new RecurrenceSet(event.getAsString("calendar_scale"), recurrence);
            Iterator<DateValue> occurrences = set.iterate(eventBegin, eventTimezone, begin - duration, null);
            int count = 0;
            while (occurrences.hasNext() && count < MAX_OCCURRENCES) {
                long start = toMillis(occurrences.next());
                if (start >= end) {
                    break;
                }
                if (start + duration < begin || replaced.contains(start)) {
                    continue;
                }
                insertInstance(db, eventId, start, start + duration, timezone, allDayZone);
                count++;
            }
        } catch (ParseException | IllegalArgumentException e) {
            Log.w("EventInstanceExpander", "Cannot expand event " + eventId + ": " + recurrence, e);
        }
    }

    /** Begins of the occurrences that cancelled events or exception events stand for. */
    private static Set<Long> findReplacedOccurrences(SQLiteDatabase db, long eventId) {
        Set<Long> replaced = new HashSet<Long>();
        String[] args = SqlUtils.toStringArgs(eventId);
        Cursor cursor = db.rawQuery("SELECT recurring_begin FROM cancelled_events WHERE event_id=?"
                + " UNION SELECT recurring_parent_begin FROM events WHERE recurring_parent_id=? AND recurring_parent_begin IS NOT NULL",
                new String[]{args[0], args[0]});
        try {
            while (cursor.moveToNext()) {
                replaced.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return replaced;
    }

    protected long insertInstance(SQLiteDatabase db, long eventId, long begin, long end, String timezone, String allDayZone) {
        if (allDayZone != null) {
            begin = midnight(begin, TimeZone.getTimeZone(allDayZone), TimeZone.getTimeZone(timezone));
            end = midnight(end, TimeZone.getTimeZone(allDayZone), TimeZone.getTimeZone(timezone));
        }
        ContentValues values = instanceValues(eventId, begin, end, timezone);
        if (allDayZone != null) {
            values.putNull("expand_begin_minute");
            values.putNull("expand_end_minute");
        }
        return db.insert(getTableName(), null, values);
    }

    static ContentValues instanceValues(long eventId, long begin, long end, String timezone) {
        TimeZone zone = TimeZone.getTimeZone(timezone);
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("expand_begin", begin);
        values.put("expand_begin_day", julianDay(begin, zone));
        values.put("expand_begin_minute", minuteOfDay(begin, zone));
        values.put("expand_end", end);
        values.put("expand_end_day", julianDay(end, zone));
        values.put("expand_end_minute", minuteOfDay(end, zone));
        return values;
    }

    static ContentValues readEvent(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("_id", cursor.getLong(0));
        values.put("begin", cursor.isNull(1) ? null : cursor.getLong(1));
        values.put("end", cursor.isNull(2) ? null : cursor.getLong(2));
        values.put("begin_timezone", cursor.getString(3));
        values.put("recurrence", cursor.getString(4));
        values.put("calendar_scale", cursor.getString(5));
        return values;
    }

    /** The iterator yields UTC wall-clock values; a date without time counts as midnight. */
    static long toMillis(DateValue value) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        if (value instanceof DateTimeValue) {
            DateTimeValue time = (DateTimeValue) value;
            utc.set(value.year(), value.month() - 1, value.day(), time.hour(), time.minute(), time.second());
        } else {
            utc.set(value.year(), value.month() - 1, value.day(), 0, 0, 0);
        }
        return utc.getTimeInMillis();
    }

    /** Midnight in zone of the date that millis has in dayZone. */
    static long midnight(long millis, TimeZone dayZone, TimeZone zone) {
        Calendar day = Calendar.getInstance(dayZone);
        day.setTimeInMillis(millis);
        Calendar local = Calendar.getInstance(zone);
        local.clear();
        local.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }

    /** Julian day number of the local date of millis (2440588 is 1970-01-01). */
    static int julianDay(long millis, TimeZone zone) {
        long local = millis + zone.getOffset(millis);
        return (int) (Math.floorDiv(local, 86400000L) + 2440588L);
    }

    static int minuteOfDay(long millis, TimeZone zone) {
        long local = millis + zone.getOffset(millis);
        return (int) (Math.floorMod(local, 86400000L) / 60000L);
    }
}
