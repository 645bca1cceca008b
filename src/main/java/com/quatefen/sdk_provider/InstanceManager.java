package com.quatefen.sdk_provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatefen.open.alerts.AlertHelper;
import com.quatefen.sdk_db.QuatefenDatabaseHelper;

import calendar.model.ReminderState;

/**
 * Keeps event_alerts in step with the instances and reminders: one scheduled alert per instance
 * and reminder whose alarm time lies in the coming window, and one system alarm at the earliest
 * scheduled alert, or at the window's end when none, so the alerts are written again then.
 */
public class InstanceManager {

    /** How far ahead alerts are written. */
    private static final long ALERT_WINDOW = 24L * 60L * 60L * 1000L;

    private final Context context;

    public InstanceManager(Context context) {
        this.context = context;
    }

    /** Rebuilds the scheduled alerts and sets the next alarm. */
    public void reschedule() {
        updateAlarms(false);
    }

    /**
     * Drops every alert still scheduled. Unless removeOnly, the alerts of the coming window are
     * written again from the instances and reminders and the earliest one (else the window's end)
     * is set as an alarm.
     * Fired and dismissed alerts are kept.
     */
    public void updateAlarms(boolean removeOnly) {
        SQLiteDatabase db = QuatefenDatabaseHelper.getInstance(context).getWritableDatabase();
        String scheduled = ReminderState.SCHEDULED.value();
        db.delete("event_alerts", "status=?", new String[]{scheduled});
        if (removeOnly) {
            return;
        }
        long now = System.currentTimeMillis();
        Object[] args = {scheduled, now, now + ALERT_WINDOW};
        db.execSQL("INSERT OR IGNORE INTO event_alerts (event_id, expand_begin, expand_begin_day, expand_begin_minute,"
                + " expand_end, expand_end_day, expand_end_minute, alarm_time, reminder_minutes, status)"
                + " SELECT i.event_id, i.expand_begin, i.expand_begin_day, i.expand_begin_minute,"
                + " i.expand_end, i.expand_end_day, i.expand_end_minute, i.expand_begin - r.minutes * 60000, r.minutes, ?"
                + " FROM event_instances AS i INNER JOIN event_reminders AS r ON r.event_id=i.event_id"
                + " WHERE i.expand_begin - r.minutes * 60000 >= ? AND i.expand_begin - r.minutes * 60000 < ?", args);
        Cursor cursor = db.rawQuery("SELECT MIN(alarm_time) FROM event_alerts WHERE status=?", new String[]{scheduled});
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                setAlarm(cursor.getLong(0));
            } else {
                AlertHelper.scheduleWindowEnd(context, null, now + ALERT_WINDOW);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets the reminder alarm, addressed to the alert receiver, as the alert code sets it.
     */
    private void setAlarm(long when) {
        AlertHelper.scheduleAlert(context, null, when);
    }
}
