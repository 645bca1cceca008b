/*
 * Converts rows of the calendar provider's instances URI to and from GcalContract.Instance objects
 * for an account-scoped data layer. Reads go through the shared EventRowHandler, which fills an
 * entity by column position from a cursor built with instanceProjection. Writes and merges go
 * through ContentValues keyed by the same column constants. readRow, mergeValues, fillValues and
 * fillValuesFiltered all pair each entity field with the same column, so fillValues with skipNulls
 * false followed by mergeValues into a fresh entity copies every field.
 */
package com.quatefen.open.google.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.quatefen.open.google.calendar.GcalContract;

import java.util.Set;

import app.dao.RowMapper;
import app.sync.account.AccountUriProvider;

public class GcalInstanceDao extends AccountUriProvider<GcalContract.Instance> {
    /**
     * Base location for every URI this class hands out, both through getBaseUri and uriForId.
     */
    public static final Uri instanceUri = CalendarContract.Instances.CONTENT_URI;

    /**
     * The order matters: readRow reads cursor columns by index 0 to 7 in exactly this order, so
     * inserting or reordering an entry shifts the value each later field receives.
     */
    public static final String[] instanceProjection = {
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.START_MINUTE,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.END_MINUTE,
    };

    /** RowMapper */
    public static final EventRowHandler rowHandler = new EventRowHandler();

    /** RowMapper for instances */
    public static class EventRowHandler implements RowMapper<GcalContract.Instance> {
        /**
         * Writes only into the entity it is given and keeps no state of its own, which is why one
         * static instance can serve every query. Each column is tested with isNull first because
         * getLong and getInt return primitives and cannot report a missing value as null.
         */
        @Override
        public void readRow(Cursor cursor, GcalContract.Instance entity) {
            entity.rowId = (cursor.isNull(0) ? null : cursor.getLong(0));
            entity.instanceId = (cursor.isNull(1) ? null : cursor.getLong(1));
            entity.beginTime = (cursor.isNull(2) ? null : cursor.getLong(2));
            entity.endTime = (cursor.isNull(3) ? null : cursor.getLong(3));
            // Columns 4 to 7 are read as int and boxed to Integer, while columns 0 to 3 are read
            // as long.
            entity.startDay = (cursor.isNull(4) ? null : cursor.getInt(4));
            entity.endDay = (cursor.isNull(5) ? null : cursor.getInt(5));
            entity.startMinute = (cursor.isNull(6) ? null : cursor.getInt(6));
            entity.endMinute = (cursor.isNull(7) ? null : cursor.getInt(7));
        }

        /**
         * Returns the same array as buildProjection, so the mapper and the DAO request identical
         * columns in identical order.
         */
        @Override
        public String[] getColumns() {
            return instanceProjection;
        }

        @Override
        public GcalContract.Instance newEntity() {
            return new GcalContract.Instance();
        }
    }

    @Override
    protected Uri getBaseUri() {
        return instanceUri;
    }

    /**
     * Returns null; getBaseUri supplies the provider URI that this class works against.
     */
    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public String[] buildProjection() {
        return instanceProjection;
    }

    /**
     * Copies only the keys present in values; an absent key leaves its field unchanged, while a
     * key present with a null value sets the field to null. The entity is changed in place and the
     * same object is returned.
     */
    @Override
    public GcalContract.Instance mergeValues(GcalContract.Instance entity, ContentValues values) {
        if (values.containsKey(CalendarContract.Instances._ID)) {
            entity.rowId = values.getAsLong(CalendarContract.Instances._ID);
        }
        if (values.containsKey(CalendarContract.Instances.EVENT_ID)) {
            entity.instanceId = values.getAsLong(CalendarContract.Instances.EVENT_ID);
        }
        if (values.containsKey(CalendarContract.Instances.BEGIN)) {
            entity.beginTime = values.getAsLong(CalendarContract.Instances.BEGIN);
        }
        if (values.containsKey(CalendarContract.Instances.END)) {
            entity.endTime = values.getAsLong(CalendarContract.Instances.END);
        }
        if (values.containsKey(CalendarContract.Instances.START_DAY)) {
            entity.startDay = values.getAsInteger(CalendarContract.Instances.START_DAY);
        }
        if (values.containsKey(CalendarContract.Instances.START_MINUTE)) {
            entity.endDay = values.getAsInteger(CalendarContract.Instances.START_MINUTE);
        }
        if (values.containsKey(CalendarContract.Instances.END_DAY)) {
            entity.startMinute = values.getAsInteger(CalendarContract.Instances.END_DAY);
        }
        if (values.containsKey(CalendarContract.Instances.END_MINUTE)) {
            entity.endMinute = values.getAsInteger(CalendarContract.Instances.END_MINUTE);
        }
        return entity;
    }

    /**
     * Writes into and returns the caller's values, so keys already there and not written here are
     * kept. With skipNulls false every column except _ID is written, so a null beginTime puts
     * BEGIN as an explicit null; with skipNulls true null fields are left out.
     */
    @Override
    public ContentValues fillValues(GcalContract.Instance source, ContentValues values, boolean skipNulls) {
        // _ID is written only when rowId is non-null, whatever skipNulls says, so this method
        // never puts a null _ID.
        if (source.rowId != null) {
            values.put(CalendarContract.Instances._ID, source.rowId);
        }
        if (!skipNulls || source.instanceId != null) {
            values.put(CalendarContract.Instances.EVENT_ID, source.instanceId);
        }
        if (!skipNulls || source.beginTime != null) {
            values.put(CalendarContract.Instances.BEGIN, source.beginTime);
        }
        if (!skipNulls || source.endTime != null) {
            values.put(CalendarContract.Instances.END, source.endTime);
        }
        if (!skipNulls || source.startDay != null) {
            values.put(CalendarContract.Instances.START_DAY, source.startDay);
        }
        if (!skipNulls || source.endDay != null) {
            values.put(CalendarContract.Instances.START_MINUTE, source.endDay);
        }
        if (!skipNulls || source.startMinute != null) {
            values.put(CalendarContract.Instances.END_DAY, source.startMinute);
        }
        if (!skipNulls || source.endMinute != null) {
            values.put(CalendarContract.Instances.END_MINUTE, source.endMinute);
        }
        return values;
    }

    /**
     * Same rules as fillValues plus a column filter: a null filter allows every column, an empty
     * set allows none and returns values unchanged. Example: filter {BEGIN}, skipNulls true and
     * beginTime null puts nothing; with skipNulls false it puts BEGIN as null.
     */
    @Override
    public ContentValues fillValuesFiltered(GcalContract.Instance source, ContentValues values, boolean skipNulls, Set<String> filter) {
        if (source.rowId != null && (filter == null || filter.contains(CalendarContract.Instances._ID))) {
            values.put(CalendarContract.Instances._ID, source.rowId);
        }
        if ((!skipNulls || source.instanceId != null) && (filter == null || filter.contains(CalendarContract.Instances.EVENT_ID))) {
            values.put(CalendarContract.Instances.EVENT_ID, source.instanceId);
        }
        if ((!skipNulls || source.beginTime != null) && (filter == null || filter.contains(CalendarContract.Instances.BEGIN))) {
            values.put(CalendarContract.Instances.BEGIN, source.beginTime);
        }
        if ((!skipNulls || source.endTime != null) && (filter == null || filter.contains(CalendarContract.Instances.END))) {
            values.put(CalendarContract.Instances.END, source.endTime);
        }
        if ((!skipNulls || source.startDay != null) && (filter == null || filter.contains(CalendarContract.Instances.START_DAY))) {
            values.put(CalendarContract.Instances.START_DAY, source.startDay);
        }
        if ((!skipNulls || source.endDay != null) && (filter == null || filter.contains(CalendarContract.Instances.START_MINUTE))) {
            values.put(CalendarContract.Instances.START_MINUTE, source.endDay);
        }
        if ((!skipNulls || source.startMinute != null) && (filter == null || filter.contains(CalendarContract.Instances.END_DAY))) {
            values.put(CalendarContract.Instances.END_DAY, source.startMinute);
        }
        if ((!skipNulls || source.endMinute != null) && (filter == null || filter.contains(CalendarContract.Instances.END_MINUTE))) {
            values.put(CalendarContract.Instances.END_MINUTE, source.endMinute);
        }
        return values;
    }

    /**
     * Hands out the single shared rowHandler rather than a new mapper per call.
     */
    @Override
    public RowMapper<GcalContract.Instance> createMapper() {
        return rowHandler;
    }

    /**
     * ContentUris.withAppendedId adds the id as the last path segment, so id 42 gives the
     * instances content URI followed by /42.
     */
    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(instanceUri, id);
    }
}
