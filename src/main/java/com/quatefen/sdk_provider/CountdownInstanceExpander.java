/*
 * Keeps at most one row per countdown event in countdown_event_instances: the first occurrence,
 * single or recurring, still running or upcoming at an access time, with visible_begin moved
 * earlier by counter_down_since_ago. expand rebuilds the row for every such event. updateInstances
 * rebuilds it for one event, using the access time and zone stored in the provider's
 * TimezoneStore. Both go through expandCountdown, which reuses the parent's readEvent, toMillis
 * and instanceValues.
 */
package com.quatefen.sdk_provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.google.ical.values.DateValue;

import java.text.ParseException;
import java.util.Iterator;

import app.db.args.SqlUtils;
import app.recurrence.RecurrenceSet;

/**
 * Writes countdown_event_instances: for each event with counter_down_since_ago, its first
 * occurrence that has not ended at the access time. visible_begin is that occurrence's begin minus
 * counter_down_since_ago (milliseconds), the time from which the countdown shows.
 */
public class CountdownInstanceExpander extends EventInstanceExpander {

    /**
     * readEvent reads indexes 0 to 5 by position, so counter_down_since_ago must stay at index 6.
     */
    private static final String[] EVENT_COLUMNS = {"_id", "begin", "end", "begin_timezone", "recurrence", "calendar_scale", "counter_down_since_ago"};

    public CountdownInstanceExpander(SQLiteOpenHelper dbHelper, InstanceMetadataStore metadataStore) {
        super(dbHelper, metadataStore);
    }

    /** Replaces the countdown row of every countdown event, counted from accessTime. */
    public void expand(long accessTime, String timezone) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("events", EVENT_COLUMNS, "begin IS NOT NULL AND counter_down_since_ago IS NOT NULL", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ContentValues values = readEvent(cursor);
                // readEvent leaves out the offset, so it is added here for expandCountdown.
                values.put("counter_down_since_ago", cursor.getLong(6));
                long eventId = values.getAsLong("_id");
                // The old row is dropped before rebuilding, so an event never holds two rows, and
                // one with no occurrence left ends with none.
                db.delete(getTableName(), "event_id=?", SqlUtils.toStringArgs(eventId));
                expandCountdown(db, values, eventId, accessTime, timezone);
            }
        } finally {
            cursor.close();
        }
    }

    /** Rebuilds one event's countdown row from the last countdown access time. */
    @Override
    public void updateInstances(ContentValues values, long eventId, boolean isNew, SQLiteDatabase db) {
        // A new event has no row yet to delete.
        if (!isNew) {
            db.delete(getTableName(), "event_id=?", SqlUtils.toStringArgs(eventId));
        }
        TimezoneStore store = QuatefenContentProvider.timezoneStore;
        Long accessTime = store == null ? null : store.getCountdownExpandBegin();
        String timezone = store == null ? null : store.getCountdownTimezone();
        // With no recorded countdown expansion, nothing is written and any old row stays deleted.
        if (accessTime == null || timezone == null || values.getAsLong("counter_down_since_ago") == null) {
            return;
        }
        expandCountdown(db, values, eventId, accessTime, timezone);
    }

    @Override
    protected String getTableName() {
        return "countdown_event_instances";
    }

    private void expandCountdown(SQLiteDatabase db, ContentValues event, long eventId, long accessTime, String timezone) {
        Long begin = event.getAsLong("begin");
        Long since = event.getAsLong("counter_down_since_ago");
        if (begin == null || since == null) {
            return;
        }
        Long end = event.getAsLong("end");
        // A missing end gives a zero-length occurrence; an end before begin is clamped to zero.
        long duration = end == null ? 0L : Math.max(0L, end - begin);
        Long next = null;
        String recurrence = event.getAsString("recurrence");
        if (TextUtils.isEmpty(recurrence)) {
            // An event still running counts: begin 1000, end 4000 and access 3500 give 1000 + 3000
            // >= 3500.
            if (begin + duration >= accessTime) {
                next = begin;
            }
        } else {
            String eventTimezone = event.getAsString("begin_timezone");
            try {
                RecurrenceSet set = new RecurrenceSet(event.getAsString("calendar_scale"), recurrence);
                // Starting at accessTime minus duration lets an occurrence that began before the
                // access time but is still running come out; the event's zone wins over the given
                // one.
                Iterator<DateValue> occurrences = set.iterate(begin, TextUtils.isEmpty(eventTimezone) ? timezone : eventTimezone, accessTime - duration, null);
                while (occurrences.hasNext()) {
                    long start = toMillis(occurrences.next());
                    // The first start that passes wins and the loop stops, so at most one row is
                    // written.
                    if (start + duration >= accessTime) {
                        next = start;
                        break;
                    }
                }
            } catch (ParseException | IllegalArgumentException e) {
                // An unreadable rule leaves the event without a row.
                Log.w("CountdownExpander", "Cannot expand event " + eventId + ": " + recurrence, e);
            }
        }
        if (next == null) {
            return;
        }
        ContentValues row = instanceValues(eventId, next, next + duration, timezone);
        // With next 10,000,000 and since 3,600,000, visible_begin is 6,400,000, one hour ahead of
        // the start.
        row.put("visible_begin", next - since);
        db.insert(getTableName(), null, row);
    }
}
