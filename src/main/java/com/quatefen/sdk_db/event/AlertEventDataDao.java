/*
 * Reads alarm rows joined with their events from a content provider into AlertEventData objects.
 * The column list is EventDataDao's full event projection followed by three alarm columns. The row
 * handler first lets the event handler fill the event fields by position, then reads the alarm
 * fields from the slots just past them. The column map starts from the event map and re-points the
 * instance columns at the alarm table.
 */
package com.quatefen.sdk_db.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.dao.EventAlertDao;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;
import app.event.recur.AlertEventData;

/**
 * アラームスケジュール情報DAO
 */
public class AlertEventDataDao extends TableDao<AlertEventData> {
    /** イベントアラームを含むURL */
    public static final Uri contentUri = EventAlertDao.contentUri.buildUpon().appendPath("withevent").build();

    /** イベントアラームを含むカラム */
    private static final String[] alertColumns = new String[] {
            "alarm_time",
            "reminder_minutes",
            "status",
    };
    /** アラームイベント用のRowHandler */
    public static final AlertEventDataRowHandler alertRowHandler = new AlertEventDataRowHandler();
    /** イベントとイベントアラームを含むカラム */
    public static final String[] alertProjection;
    /** アラーム発生時刻カラムインデックス */
    public static final int alarmTimeIndex;
    /** 指定時間に通知カラムインデックス */
    public static final int reminderMinutesIndex;
    /** アラームステータスカラムインデックス */
    public static final int statusIndex;
    static {
        // Event columns go first and unchanged because the delegated event handler reads them at
        // fixed positions 0 to 79. The alarm columns are appended after them.
        alertProjection = new String[EventDataDao.eventProjection.length + alertColumns.length];
        System.arraycopy(EventDataDao.eventProjection, 0, alertProjection, 0, EventDataDao.eventProjection.length);
        System.arraycopy(alertColumns, 0, alertProjection, EventDataDao.eventProjection.length, alertColumns.length);
        // With 80 event columns these offsets are 80, 81 and 82. They must follow the order of
        // alertColumns, or readRow would read the wrong column.
        alarmTimeIndex = EventDataDao.eventProjection.length + 0;
        reminderMinutesIndex = EventDataDao.eventProjection.length + 1;
        statusIndex = EventDataDao.eventProjection.length + 2;
    }

    /** イベントとアラームから取得するカラムマップ */
    public static final Map<String, String> alertProjectionMap;
    static {
        // Copying the event map keeps every event column. Putting a key that already exists in a
        // LinkedHashMap replaces its value but keeps its original position.
        Map<String, String> map = new LinkedHashMap<String, String>(EventDataDao.eventProjectionMap);
        // The eight instance columns (ids and expanded begin and end) are re-pointed from
        // event_instances to event_alerts, so in this join they come from the alarm row.
        map.put("_id", "event_alerts._id");
        map.put("event_id", "event_alerts.event_id");
        map.put("expand_begin", "event_alerts.expand_begin");
        map.put("expand_begin_day", "event_alerts.expand_begin_day");
        map.put("expand_begin_minute", "event_alerts.expand_begin_minute");
        map.put("expand_end", "event_alerts.expand_end");
        map.put("expand_end_day", "event_alerts.expand_end_day");
        map.put("expand_end_minute", "event_alerts.expand_end_minute");
        // These three keys are new, so they are appended after all the event columns.
        map.put("alarm_time", "event_alerts.alarm_time");
        map.put("reminder_minutes", "event_alerts.reminder_minutes");
        map.put("status", "event_alerts.status");
        // The map is wrapped read-only so the shared static map cannot be changed through this
        // field.
        alertProjectionMap = Collections.unmodifiableMap(map);
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String[] buildProjection() {
        return alertProjection;
    }

    @Override
    public RowMapper<AlertEventData> createMapper() {
        return alertRowHandler;
    }

    @Override
    public ContentValues fillValues(AlertEventData entity, ContentValues values, boolean initialize) {
        return null;
    }

    @Override
    public ContentValues fillValuesFiltered(AlertEventData alertEventData, ContentValues contentValues, boolean b, Set<String> strings) {
        return null;
    }

    @Override
    public String getTableName() {
        return "";
    }

    @Override
    public AlertEventData mergeValues(AlertEventData alertEventData, ContentValues contentValues) {
        return null;
    }

    /**
     * カーソルの行をアラームイベントへ読み込むハンドラ
     */
    public static class AlertEventDataRowHandler implements RowMapper<AlertEventData> {
        @Override
        public void readRow(Cursor cursor, AlertEventData row) {
            // This call must run first: it fills the event fields from positions 0 to 79 of this
            // same cursor. Each alarm field stays null when its column is NULL.
            EventDataDao.eventRowHandler.readRow(cursor, row);
            row.alarmTime = cursor.isNull(alarmTimeIndex) ? null : cursor.getLong(alarmTimeIndex);
            row.reminderMinutes = cursor.isNull(reminderMinutesIndex) ? null : cursor.getInt(reminderMinutesIndex);
            row.status = cursor.isNull(statusIndex) ? null : cursor.getString(statusIndex);
        }

        /**
         * Returns the same 83-column array as buildProjection, so the handler and the DAO agree on
         * positions.
         */
        @Override
        public String[] getColumns() {
            return alertProjection;
        }

        @Override
        public AlertEventData newEntity() {
            return new AlertEventData();
        }
    }
}
