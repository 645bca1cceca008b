/*
 * Translates QuatefenContract.EventTag entities to and from rows of the four-column event_tags
 * table. fillValues and fillValuesFiltered turn an entity into ContentValues for writing, and
 * mergeValues applies ContentValues onto an existing entity. The shared rowHandler fills an entity
 * from a Cursor by column position. The projection array fixes that position order for
 * buildProjection, getColumns and readRow alike, so its order and the indices in readRow must
 * change together.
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
 * Maps QuatefenContract.EventTag to the event_tags table and its content URI. Column names are tied
 * to entity fields only through mergeValues, the two fill methods and the row handler.
 */
public class EventTagDao extends TableDao<QuatefenContract.EventTag> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/eventtag");

    /**
     * readRow relies on this order: index 0 is _id, 1 event_id, 2 sequence and 3 tag.
     */
    public static final String[] projection = new String[]{
            "_id",
            "event_id",
            "sequence",
            "tag"
    };

    /**
     * Copies only the keys present in values. An absent key leaves the field as it was, while a
     * key mapped to null clears it, so {tag: null} nulls tag and keeps the other three fields.
     */
    @Override
    public QuatefenContract.EventTag mergeValues(QuatefenContract.EventTag entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("event_id")) {
            entity.eventRowId = values.getAsLong("event_id");
        }
        if (values.containsKey("sequence")) {
            entity.sequence = values.getAsInteger("sequence");
        }
        if (values.containsKey("tag")) {
            entity.tag = values.getAsString("tag");
        }
        return entity;
    }

    // With ignoreNull set, null fields are left out of the values.
    @Override
    public ContentValues fillValues(QuatefenContract.EventTag entity, ContentValues values, boolean ignoreNull) {
        // _id is put only when rowId is set, even with ignoreNull false, so the values never carry
        // a null _id.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!ignoreNull || entity.eventRowId != null) {
            values.put("event_id", entity.eventRowId);
        }
        if (!ignoreNull || entity.sequence != null) {
            values.put("sequence", entity.sequence);
        }
        if (!ignoreNull || entity.tag != null) {
            values.put("tag", entity.tag);
        }
        return values;
    }

    /**
     * filteredProperty holds column names, not field names. Null disables the filter and an empty
     * set writes nothing. With {"tag"}, ignoreNull true and tag null, the result gains no keys.
     */
    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.EventTag entity, ContentValues values, boolean ignoreNull, Set<String> filteredProperty) {
        if (entity.rowId != null && (filteredProperty == null || filteredProperty.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!ignoreNull || entity.eventRowId != null) && (filteredProperty == null || filteredProperty.contains("event_id"))) {
            values.put("event_id", entity.eventRowId);
        }
        if ((!ignoreNull || entity.sequence != null) && (filteredProperty == null || filteredProperty.contains("sequence"))) {
            values.put("sequence", entity.sequence);
        }
        if ((!ignoreNull || entity.tag != null) && (filteredProperty == null || filteredProperty.contains("tag"))) {
            values.put("tag", entity.tag);
        }
        return values;
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String[] buildProjection() {
        return projection;
    }

    @Override
    public RowMapper<QuatefenContract.EventTag> createMapper() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "event_tags";
    }

    /**
     * withAppendedId adds the id as the last path segment, so rowId 42 gives the eventtag URI
     * followed by /42.
     */
    @Override
    public Uri uriForId(long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    public static final EventTagRowHandler rowHandler = new EventTagRowHandler();
    public static class EventTagRowHandler implements RowMapper<QuatefenContract.EventTag> {
        @Override
        public void readRow(Cursor cursor, QuatefenContract.EventTag entity) {
            // Only rowId is reset on a NULL column. The other three fields keep their previous
            // value, so an entity reused across rows can carry data from an earlier row.
            entity.rowId = (cursor.isNull(0)) ? null : cursor.getLong(0);
            if (!cursor.isNull(1)) {
                entity.eventRowId = cursor.getLong(1);
            }
            if (!cursor.isNull(2)) {
                entity.sequence = cursor.getInt(2);
            }
            if (!cursor.isNull(3)) {
                entity.tag = cursor.getString(3);
            }
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public QuatefenContract.EventTag newEntity() {
            return new QuatefenContract.EventTag();
        }
    }
}
