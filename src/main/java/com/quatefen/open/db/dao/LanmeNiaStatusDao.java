/*
 * Binds the receive_legacy_statuses table to InternalContract.LanmeNiaStatus on top of TableDao,
 * supplying the table name, content URIs, the projection and a row mapper. The shared row handler
 * reads a cursor by position in COLUMNS order. fillValues and fillValuesFiltered build
 * ContentValues keyed by column name, and mergeValues applies ContentValues back onto an entity.
 * The three flag columns are stored as integers and appear on the entity as nullable Booleans.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;
import app.db.args.SqlUtils;

/**
 * Maps rows of receive_legacy_statuses to LanmeNiaStatus entities and back. Column names and
 * field names differ: request_schedules, request_tasks and request_diaries hold received, sent and
 * migrated, and func holds version.
 */
public class LanmeNiaStatusDao extends TableDao<InternalContract.LanmeNiaStatus> {
    /**
     * uriForId builds single-row URIs from this, so id 7 gives this URI with /7 appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + InternalContract.AUTHORITY + "/receivelegacystatus");

    /**
     * The order matters: readRow takes index 0 as _id through index 5 as func. buildProjection and
     * getColumns both return this same array, so any reordering here must be matched in readRow.
     */
    public static final String[] COLUMNS = {
        "_id",
        "status",
        "request_schedules",
        "request_tasks",
        "request_diaries",
        "func",
    };

    /**
     * Holds no state, so every createMapper call hands out this one instance.
     */
    public static final LanmeNiaStatusRowHandler ROW_HANDLER = new LanmeNiaStatusRowHandler();

    @Override
    public String getTableName() {
        return "receive_legacy_statuses";
    }

    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public Uri defaultUri() {
        return CONTENT_URI;
    }

    @Override
    public String[] buildProjection() {
        return COLUMNS;
    }

    @Override
    public RowMapper<InternalContract.LanmeNiaStatus> createMapper() {
        return ROW_HANDLER;
    }

    public static class LanmeNiaStatusRowHandler implements RowMapper<InternalContract.LanmeNiaStatus> {
        @Override
        public void readRow(Cursor c, InternalContract.LanmeNiaStatus entity) {
            // The cursor must have been queried with COLUMNS as its projection; i walks the
            // columns in that order and goes up by one after each field.
            int i = 0;
            entity.rowId = c.isNull(i) ? null : Long.valueOf(c.getLong(i));
            i++;
            // A null status column leaves the entity's existing value in place instead of clearing
            // it, unlike rowId and the flags, which become null.
            if (!c.isNull(i)) entity.status = c.getInt(i);
            i++;
            // SqlUtils.intToBoolean turns the stored integer into a flag; a null column gives a
            // null Boolean, so each flag can be null, true or false after a read.
            entity.received = c.isNull(i) ? null : Boolean.valueOf(SqlUtils.intToBoolean(c.getInt(i)));
            i++;
            entity.sent = c.isNull(i) ? null : Boolean.valueOf(SqlUtils.intToBoolean(c.getInt(i)));
            i++;
            entity.migrated = c.isNull(i) ? null : Boolean.valueOf(SqlUtils.intToBoolean(c.getInt(i)));
            i++;
            if (!c.isNull(i)) entity.version = c.getInt(i);
        }

        @Override
        public String[] getColumns() {
            return COLUMNS;
        }

        @Override
        public InternalContract.LanmeNiaStatus newEntity() {
            return new InternalContract.LanmeNiaStatus();
        }
    }

    @Override
    public InternalContract.LanmeNiaStatus mergeValues(InternalContract.LanmeNiaStatus entity, ContentValues values) {
        // Only keys present in values touch the entity, and absent keys keep the current fields,
        // so a partial ContentValues works as a patch.
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("status")) {
            entity.status = values.getAsInteger("status");
        }
        if (values.containsKey("request_schedules")) {
            // A present key holding null or 0 becomes false and any other integer becomes true,
            // e.g. request_schedules = 2 gives received = true. Unlike readRow, this path never
            // yields a null flag.
            entity.received = values.getAsInteger("request_schedules") == null || values.getAsInteger("request_schedules") == 0 ? false : true;
        }
        if (values.containsKey("request_tasks")) {
            entity.sent = values.getAsInteger("request_tasks") == null || values.getAsInteger("request_tasks") == 0 ? false : true;
        }
        if (values.containsKey("request_diaries")) {
            entity.migrated = values.getAsInteger("request_diaries") == null || values.getAsInteger("request_diaries") == 0 ? false : true;
        }
        if (values.containsKey("func")) {
            entity.version = values.getAsInteger("func");
        }
        return entity;
    }

    @Override
    public ContentValues fillValues(InternalContract.LanmeNiaStatus entity, ContentValues values, boolean nullAsDefined) {
        // _id is written only when rowId is known, whatever nullAsDefined says, so an entity
        // without a rowId yields values with no _id key.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        // With nullAsDefined true a null field is skipped and its column is left out of the
        // values; with false every column is written, a null status or version as SQL null.
        if (!nullAsDefined || entity.status != null) {
            values.put("status", entity.status);
        }
        if (!nullAsDefined || entity.received != null) {
            // Flags are written as 1 or 0. A null flag written because nullAsDefined is false
            // becomes 0, so a null flag comes back as false on the next read.
            values.put("request_schedules", entity.received != null && entity.received.booleanValue() ? 1 : 0);
        }
        if (!nullAsDefined || entity.sent != null) {
            values.put("request_tasks", entity.sent != null && entity.sent.booleanValue() ? 1 : 0);
        }
        if (!nullAsDefined || entity.migrated != null) {
            values.put("request_diaries", entity.migrated != null && entity.migrated.booleanValue() ? 1 : 0);
        }
        if (!nullAsDefined || entity.version != null) {
            values.put("func", entity.version);
        }
        return values;
    }

    @Override
    public ContentValues fillValuesFiltered(InternalContract.LanmeNiaStatus entity, ContentValues values, boolean nullAsDefined, Set<String> filteringColumns) {
        // Same rules as fillValues, plus filteringColumns keeps only the listed column names (not
        // field names), and null means no filter. E.g. filteringColumns {request_tasks} with sent
        // TRUE yields just request_tasks = 1.
        if (entity.rowId != null && (filteringColumns == null || filteringColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!nullAsDefined || entity.status != null) && (filteringColumns == null || filteringColumns.contains("status"))) {
            values.put("status", entity.status);
        }
        if ((!nullAsDefined || entity.received != null) && (filteringColumns == null || filteringColumns.contains("request_schedules"))) {
            values.put("request_schedules", entity.received != null && entity.received.booleanValue() ? 1 : 0);
        }
        if ((!nullAsDefined || entity.sent != null) && (filteringColumns == null || filteringColumns.contains("request_tasks"))) {
            values.put("request_tasks", entity.sent != null && entity.sent.booleanValue() ? 1 : 0);
        }
        if ((!nullAsDefined || entity.migrated != null) && (filteringColumns == null || filteringColumns.contains("request_diaries"))) {
            values.put("request_diaries", entity.migrated != null && entity.migrated.booleanValue() ? 1 : 0);
        }
        if ((!nullAsDefined || entity.version != null) && (filteringColumns == null || filteringColumns.contains("func"))) {
            values.put("func", entity.version);
        }
        // Returns the caller's ContentValues with the added keys.
        return values;
    }
}
