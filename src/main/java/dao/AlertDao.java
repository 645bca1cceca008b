package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quatefen.sdk_db.QuatefenDatabaseHelper;

import app.dao.TableDao;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.event.recur.AlertEventData;
import calendar.model.ReminderState;

/**
 * Reads and updates the rows of event_alerts: fired alerts are listed on the reminder screen, and
 * dismissing moves them out of the fired state.
 */
public class AlertDao {

    /** Fired alerts with their events, latest alarm first. */
    public static TypedCursor<AlertEventData> queryAlerts(Context context) {
        TableDao<AlertEventData> dao = DaoManager.getDao(AlertEventData.class);
        return dao.queryTypedDefault(context, "event_alerts.status=?", new String[]{ReminderState.FIRED.value()}, "event_alerts.alarm_time DESC");
    }

    /**
     * Deletes the alerts of one event instance whose alarm time is not after alarmTime.
     * @return number of rows deleted
     */
    public static int deleteAlert(Context context, long eventId, long begin, long alarmTime) {
        SQLiteDatabase db = QuatefenDatabaseHelper.getInstance(context).getWritableDatabase();
        return db.delete("event_alerts", "event_id=? AND expand_begin=? AND alarm_time<=?",
                new String[]{String.valueOf(eventId), String.valueOf(begin), String.valueOf(alarmTime)});
    }

    /**
     * Marks every fired alert as dismissed.
     * @return number of rows changed
     */
    public static int dismissAllFired(Context context) {
        SQLiteDatabase db = QuatefenDatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", ReminderState.DISMISSED.value());
        return db.update("event_alerts", values, "status=?", new String[]{ReminderState.FIRED.value()});
    }

    /**
     * Marks the scheduled alerts whose alarm time is not after alarmTime as fired.
     * @return number of rows changed
     */
    public static int markFired(Context context, long alarmTime) {
        SQLiteDatabase db = QuatefenDatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", ReminderState.FIRED.value());
        return db.update("event_alerts", values, "status=? AND alarm_time<=?",
                new String[]{ReminderState.SCHEDULED.value(), String.valueOf(alarmTime)});
    }

    /** Scheduled alerts due at or before alarmTime, with their events. */
    public static TypedCursor<AlertEventData> queryDue(Context context, long alarmTime) {
        TableDao<AlertEventData> dao = DaoManager.getDao(AlertEventData.class);
        return dao.queryTypedDefault(context, "event_alerts.status=? AND event_alerts.alarm_time<=?",
                new String[]{ReminderState.SCHEDULED.value(), String.valueOf(alarmTime)}, "event_alerts.alarm_time");
    }
}
