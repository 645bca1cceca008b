/*
 * Converts calendar metadata rows, which hold a local timezone and min and max instance values,
 * between the entity, ContentValues and Cursor rows. The columns array fixes the positions readRow
 * uses. The overrides give the base TableDao a content URI, a table name and one shared row
 * mapper.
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
 * DAO for {@link com.quatefen.sdk_db.QuatefenContract.CalendarMetadata}
 */
public class CalendarMetadataDao extends TableDao<QuatefenContract.CalendarMetadata> {
	/** Content resolver base URI */
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarmetadata");
	/** Columns for SELECT */
	public static final String[] columns = {
		"_id",
		"local_timezone",
		"min_instance",
		"max_instance",
	};

	/**
	 * Row mapper for SELECT
	 */
	public static final CalendarMetadataRowHandler rowHandler = new CalendarMetadataRowHandler();
	
	/**
	 * A partial merge: absent keys leave fields untouched, and a key present with a null value
	 * clears its field. min_instance and max_instance are read as Long.
	 */
	@Override
	public QuatefenContract.CalendarMetadata mergeValues(QuatefenContract.CalendarMetadata object, ContentValues values) {
		if(values.containsKey("_id"))
			object.rowId = values.getAsLong("_id");
		if(values.containsKey("local_timezone"))
			object.localTimezone = values.getAsString("local_timezone");
		if(values.containsKey("min_instance"))
			object.minInstance = values.getAsLong("min_instance");
		if(values.containsKey("max_instance"))
			object.maxInstance = values.getAsLong("max_instance");
        return object;
	}

	/**
	 * With ignoreNull true, a null timezone or bound is left out of values instead of being
	 * written as null. The id is left out whenever it is null.
	 */
	@Override
	public ContentValues fillValues(QuatefenContract.CalendarMetadata object,
			ContentValues values, boolean ignoreNull) {
		if(object.rowId != null)
			values.put("_id", object.rowId);
		if(!ignoreNull || object.localTimezone != null)
			values.put("local_timezone", object.localTimezone);
		if(!ignoreNull || object.minInstance != null)
			values.put("min_instance", object.minInstance);
		if(!ignoreNull || object.maxInstance != null)
			values.put("max_instance", object.maxInstance);
        return values;
	}

	/**
	 * Works like fillValues but only for column names found in filter. A null filter means no
	 * restriction, and an empty one yields no entries.
	 */
	@Override
	public ContentValues fillValuesFiltered(QuatefenContract.CalendarMetadata object,
			ContentValues values, boolean ignoreNull, Set<String> filter) {
		if(object.rowId != null && (filter == null || filter.contains("_id")))
			values.put("_id", object.rowId);
		if((!ignoreNull || object.localTimezone != null) && (filter == null || filter.contains("local_timezone")))
			values.put("local_timezone", object.localTimezone);
		if((!ignoreNull || object.minInstance != null) && (filter == null || filter.contains("min_instance")))
			values.put("min_instance", object.minInstance);
		if((!ignoreNull || object.maxInstance != null) && (filter == null || filter.contains("max_instance")))
			values.put("max_instance", object.maxInstance);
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
	public RowMapper<QuatefenContract.CalendarMetadata> createMapper() {
		return rowHandler;
	}

	@Override
	public String getTableName() {
		// This name differs from the "calendarmetadata" URI segment.
		return "calendar_metadatas";
	}

	@Override
	public Uri uriForId(long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}
	
    /**
     * Row mapper for CalendarMetadata
     */
    public static class CalendarMetadataRowHandler implements RowMapper<QuatefenContract.CalendarMetadata> {
    	
        /**
         * Only the id is cleared when its column is NULL. A NULL timezone, min_instance or
         * max_instance keeps the bean's earlier value, so a reused bean can carry values from a
         * previous row.
         */
        @Override
        public void readRow(Cursor c, QuatefenContract.CalendarMetadata bean) {
        	bean.rowId = c.isNull(0) ? null : c.getLong(0);
        	if(!c.isNull(1))bean.localTimezone = c.getString(1);
        	if(!c.isNull(2))bean.minInstance = c.getLong(2);
        	if(!c.isNull(3))bean.maxInstance = c.getLong(3);
        }

		@Override
		public String[] getColumns() {
			return columns;
		}

		/**
		 * Provides the fresh instance that readRow fills. Fields that readRow skips for NULL keep
		 * whatever this instance starts with.
		 */
		@Override
		public QuatefenContract.CalendarMetadata newEntity() {
			return new QuatefenContract.CalendarMetadata();
		}
    }
}
