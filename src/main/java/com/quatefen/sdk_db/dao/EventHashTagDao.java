/*
 * Maps rows of the event_hash_tags table to EventHashTag entities and back via the TableDao
 * overrides. The columns are _id, event_id, sequence and tag, and the sequence column is held in
 * the Integer field tagType. The nested row handler reads a cursor by index in projection order.
 * mergeValues applies ContentValues to an entity. fillValues and fillValuesFiltered turn an entity
 * into ContentValues, honouring partialUpdate and an optional column filter.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.EventHashTag;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * {@link EventHashTag}
 * に対するCRUD操作を提供します。
 */
public class EventHashTagDao extends TableDao<EventHashTag> {
    /**
     * ローダクラスです。
     * @see RowMapper
     */
    public static class EventHashTagRowHandler implements RowMapper<EventHashTag> {
        /**
         * Same static array as buildProjection, read at call time, so the order of the static
         * field declarations does not matter here.
         */
        @Override
        public String[] getColumns() {
            return projection;
        }
        @Override
        public EventHashTag newEntity() {
            return new EventHashTag();
        }
        /**
         * Index 2 is the sequence column, read with getInt into tagType, and index 3 is tag. Only
         * a NULL _id yields a null field. NULLs in the other columns leave the entity's fields as
         * they were.
         */
        @Override
        public void readRow(Cursor cursor, EventHashTag entity) {
            int column = 0;
            entity.rowId = cursor.isNull(column) ? null : cursor.getLong(column);
            column = 1;
            if (!cursor.isNull(column)) {
                entity.eventId = cursor.getLong(column);
            }
            column = 2;
            if (!cursor.isNull(column)) {
                entity.tagType = cursor.getInt(column);
            }
            column = 3;
            if (!cursor.isNull(column)) {
                entity.tagName = cursor.getString(column);
            }
        }
    }

    /** ローダ */
    public static final EventHashTagRowHandler rowHandler = new EventHashTagRowHandler();
    /** 全カラムのセット */
    public static final String[] projection = new String[]{
        "_id",
        "event_id",
        "sequence",
        "tag",
    };
    /** EventHashTagのContentUri */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/eventhashtag");

    /**
     * Appends the id as a final segment, so rowId 9 becomes contentUri followed by /9.
     */
    @Override
    public Uri uriForId(final long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public String getTableName() {
        return "event_hash_tags";
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String[] buildProjection() {
        return projection;
    }

    /**
     * Returns the one static handler, which has no fields to share between uses.
     */
    @Override
    public RowMapper<EventHashTag> createMapper() {
        return rowHandler;
    }

    /**
     * Copies the keys present in values. sequence is read with getAsInteger into tagType, and a
     * present key with a null value clears the field.
     */
    @Override
    public EventHashTag mergeValues(
            EventHashTag entity,
            ContentValues values) {

        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("event_id")) {
            entity.eventId = values.getAsLong("event_id");
        }

        if (values.containsKey("sequence")) {
            entity.tagType = values.getAsInteger("sequence");
        }

        if (values.containsKey("tag")) {
            entity.tagName = values.getAsString("tag");
        }

        return entity;
    }

    @Override
    public ContentValues fillValues(
            EventHashTag entity,
            final ContentValues values,
            final boolean partialUpdate) {

        // _id is included only when rowId is non-null, whichever mode is used.
        if (entity.rowId != null) values.put("_id", entity.rowId);

        // In a full update, event_id, sequence and tag are all written and nulls become NULL. In a
        // partial update with only tagName "work" set, the result is just tag=work.
        if (!partialUpdate || entity.eventId != null) values.put("event_id", entity.eventId);

        if (!partialUpdate || entity.tagType != null) values.put("sequence", entity.tagType);

        if (!partialUpdate || entity.tagName != null) values.put("tag", entity.tagName);

        return values;
    }

    /**
     * Each column must pass both the partialUpdate test and the updateColumns test. updateColumns
     * null means no filter and empty means nothing is written. For example, a partial update with
     * {"sequence"} and tagType 2 writes sequence=2 only.
     */
    @Override
    public ContentValues fillValuesFiltered(
            EventHashTag entity,
            final ContentValues values,
            final boolean partialUpdate,
            final Set<String> updateColumns) {

        if (entity.rowId != null && (updateColumns == null || updateColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }

        if ((!partialUpdate || entity.eventId != null) && (updateColumns == null || updateColumns.contains("event_id"))) {
            values.put("event_id", entity.eventId);
        }

        if ((!partialUpdate || entity.tagType != null) && (updateColumns == null || updateColumns.contains("sequence"))) {
            values.put("sequence", entity.tagType);
        }

        if ((!partialUpdate || entity.tagName != null) && (updateColumns == null || updateColumns.contains("tag"))) {
            values.put("tag", entity.tagName);
        }

        return values;
    }
}
