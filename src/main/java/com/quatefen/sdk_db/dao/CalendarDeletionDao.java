/*
 * Converts QuatefenContract.CalendarDeletion entities to and from rows of the calendar_deletions
 * table behind the provider's calendardeletion path. Entity fields move to ContentValues through
 * fillValues or fillValuesFiltered and back through mergeValues. CalendarDeletionRowHandler reads
 * cursor rows by position, in the order of columns. All three columns are carried as their raw
 * types, with no value conversion.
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
 * Maps QuatefenContract.CalendarDeletion to calendar_deletions. _sync_id is held in deletionKey and
 * _sync_account in calendarId, as a string.
 */
public class CalendarDeletionDao extends TableDao<QuatefenContract.CalendarDeletion> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendardeletion");
    /**
     * readRow depends on this order: _id at 0, _sync_id at 1 and _sync_account at 2.
     */
    public static final String[] columns = new String[]{"_id", "_sync_id", "_sync_account"};
    public static final CalendarDeletionRowHandler rowHandler = new CalendarDeletionRowHandler();

    public CalendarDeletionDao() {
    }

    @Override
    public QuatefenContract.CalendarDeletion mergeValues(QuatefenContract.CalendarDeletion deletion, ContentValues values) {
        if (values.containsKey("_id")) {
            // getAsLong yields null when the stored value is null or not a number, and that null
            // replaces any previous rowId.
            deletion.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("_sync_id")) {
            deletion.deletionKey = values.getAsString("_sync_id");
        }

        if (values.containsKey("_sync_account")) {
            deletion.calendarId = values.getAsString("_sync_account");
        }

        return deletion;
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarDeletion deletion, ContentValues values, boolean skipNulls) {
        // _id is written only when it is set, even if skipNulls is false, so a new deletion never
        // puts a null _id.
        if (deletion.rowId != null) {
            values.put("_id", deletion.rowId);
        }

        // With skipNulls false, a null key or account is put as an explicit null rather than being
        // omitted.
        if (!skipNulls || deletion.deletionKey != null) {
            values.put("_sync_id", deletion.deletionKey);
        }

        if (!skipNulls || deletion.calendarId != null) {
            values.put("_sync_account", deletion.calendarId);
        }

        return values;
    }

    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.CalendarDeletion deletion, ContentValues values, boolean skipNulls, Set<String> keys) {
        // A null keys set means every column may be written, but a listed column still obeys the
        // null rule: with skipNulls true and a null deletionKey, _sync_id is left out even if it
        // is listed.
        if (deletion.rowId != null && (keys == null || keys.contains("_id"))) {
            values.put("_id", deletion.rowId);
        }

        if ((!skipNulls || deletion.deletionKey != null) && (keys == null || keys.contains("_sync_id"))) {
            values.put("_sync_id", deletion.deletionKey);
        }

        if ((!skipNulls || deletion.calendarId != null) && (keys == null || keys.contains("_sync_account"))) {
            values.put("_sync_account", deletion.calendarId);
        }

        return values;
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String[] buildProjection() {
        return columns;
    }

    @Override
    public RowMapper<QuatefenContract.CalendarDeletion> createMapper() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "calendar_deletions";
    }

    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    public static class CalendarDeletionRowHandler implements RowMapper<QuatefenContract.CalendarDeletion> {
        public CalendarDeletionRowHandler() {
        }

        @Override
        public void readRow(Cursor cursor, QuatefenContract.CalendarDeletion deletion) {
            deletion.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            // A null _sync_id keeps the entity's earlier deletionKey, whereas a null _sync_account
            // sets calendarId to null. For row {7, null, "main"}, the entity gets rowId 7, an
            // unchanged deletionKey and calendarId "main".
            if (!cursor.isNull(1)) {
                deletion.deletionKey = cursor.getString(1);
            }

            deletion.calendarId = cursor.isNull(2) ? null : cursor.getString(2);

        }

        @Override
        public String[] getColumns() {
            return CalendarDeletionDao.columns;
        }

        @Override
        public QuatefenContract.CalendarDeletion newEntity() {
            return new QuatefenContract.CalendarDeletion();
        }
    }
}
