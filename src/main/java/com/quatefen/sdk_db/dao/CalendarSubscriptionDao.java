/*
 * Maps rows of the calendar_subscriptions table to and from QuatefenContract.CalendarSubscription
 * objects for TableDao. The shared rowHandler reads cursor columns by index in the order of
 * columns. fillValues and fillValuesFiltered turn an entity into ContentValues, and mergeValues
 * applies ContentValues back onto an entity. The field-to-column pairing is the same in all of
 * them: url goes in sync_calendar_id, title in product_id and syncData in _sync_account. This
 * table has no visible column, so every non-id value is copied as is, without boolean conversion.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * カレンダー購読情報 テーブルのDAO
 */
public class CalendarSubscriptionDao extends TableDao<QuatefenContract.CalendarSubscription> {

    /**
     * readRow depends on this exact order, index 0 to 5. Any change here must be matched in its
     * indexes.
     */
    public static final String[] columns = new String[]{
            "_id",
            "calendar_id",
            "sync_calendar_id",
            "product_id",
            "status",
            "_sync_account",
    };

    /**
     * Holds no state. The static rowHandler is shared by every caller of createMapper.
     */
    public static class CalendarSubscriptionRowHandler implements RowMapper<QuatefenContract.CalendarSubscription> {
        @Override
        public QuatefenContract.CalendarSubscription newEntity() {
            return new QuatefenContract.CalendarSubscription();
        }

        @Override
        public String[] getColumns() {
            return columns;
        }

        @Override
        public void readRow(Cursor cursor, QuatefenContract.CalendarSubscription entity) {
            // rowId and calendarId are overwritten with null when their cell is NULL.
            entity.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            entity.calendarId = cursor.isNull(1) ? null : cursor.getLong(1);
            // a NULL column keeps the entity's current value
            if (!cursor.isNull(2)) {
                entity.url = cursor.getString(2);
            }
            // title, from product_id, is overwritten with null on a NULL cell. url and status use
            // the keep-on-NULL rule instead.
            entity.title = cursor.isNull(3) ? null : cursor.getString(3);
            if (!cursor.isNull(4)) {
                entity.status = cursor.getString(4);
            }
            // The _sync_account column is read into syncData and becomes null on a NULL cell.
            entity.syncData = cursor.isNull(5) ? null : cursor.getString(5);
        }
    }

    public static final CalendarSubscriptionRowHandler rowHandler = new CalendarSubscriptionRowHandler();

    @Override
    public RowMapper<QuatefenContract.CalendarSubscription> createMapper() {
        return rowHandler;
    }

    /**
     * Collection URI. uriForId appends a row id, so 5 gives .../calendarsubscription/5.
     */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarsubscription");

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String getTableName() {
        return "calendar_subscriptions";
    }

    @Override
    public String[] buildProjection() {
        return columns;
    }

    @Override
    public Uri uriForId(long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSubscription row, ContentValues w, boolean isUpdate) {
        // _id is put only when rowId is known, on insert as on update.
        if (row.rowId != null) {
            w.put("_id", row.rowId);
        }
        // On insert each column is written, with nulls as explicit null values. On update a null
        // field leaves its column out, so the stored value stays.
        if (!isUpdate || row.calendarId != null) {
            w.put("calendar_id", row.calendarId);
        }
        if (!isUpdate || row.url != null) {
            w.put("sync_calendar_id", row.url);
        }
        if (!isUpdate || row.title != null) {
            w.put("product_id", row.title);
        }
        if (!isUpdate || row.status != null) {
            w.put("status", row.status);
        }
        if (!isUpdate || row.syncData != null) {
            w.put("_sync_account", row.syncData);
        }
        return w;
    }

    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.CalendarSubscription row, ContentValues w, boolean isUpdate, Set<String> projection) {
        // A column is written only if it passes the fillValues rule and the projection is null or
        // names it. Example: an update with projection {status} writes only status, and only when
        // status is non-null.
        if (row.rowId != null && (projection == null || projection.contains("_id"))) {
            w.put("_id", row.rowId);
        }
        if ((!isUpdate || row.calendarId != null) && (projection == null || projection.contains("calendar_id"))) {
            w.put("calendar_id", row.calendarId);
        }
        if ((!isUpdate || row.url != null) && (projection == null || projection.contains("sync_calendar_id"))) {
            w.put("sync_calendar_id", row.url);
        }
        if ((!isUpdate || row.title != null) && (projection == null || projection.contains("product_id"))) {
            w.put("product_id", row.title);
        }
        if ((!isUpdate || row.status != null) && (projection == null || projection.contains("status"))) {
            w.put("status", row.status);
        }
        if ((!isUpdate || row.syncData != null) && (projection == null || projection.contains("_sync_account"))) {
            w.put("_sync_account", row.syncData);
        }
        return w;
    }

    @Override
    public QuatefenContract.CalendarSubscription mergeValues(QuatefenContract.CalendarSubscription row, ContentValues w) {
        // Only keys present in w are applied, so other fields keep their values. A key present
        // with a null value sets the field to null.
        if (w.containsKey("_id")) {
            row.rowId = w.getAsLong("_id");
        }
        if (w.containsKey("calendar_id")) {
            row.calendarId = w.getAsLong("calendar_id");
        }
        // The sync_calendar_id key is read back into url, and in the lines after, product_id into
        // title and _sync_account into syncData, keeping the same pairing as readRow and
        // fillValues.
        if (w.containsKey("sync_calendar_id")) {
            row.url = w.getAsString("sync_calendar_id");
        }
        if (w.containsKey("product_id")) {
            row.title = w.getAsString("product_id");
        }
        if (w.containsKey("status")) {
            row.status = w.getAsString("status");
        }
        if (w.containsKey("_sync_account")) {
            row.syncData = w.getAsString("_sync_account");
        }
        return row;
    }

}
