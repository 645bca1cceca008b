/*
 * Maps key/value calendar property rows between the entity, ContentValues and Cursor rows. The
 * column "value" corresponds to the field propertyValue, so every method here and any filter set
 * must use the column name, not the field name. The overrides give the base TableDao its content
 * URI, table name and one shared row mapper.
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
 * DAO for {@link com.quatefen.sdk_db.QuatefenContract.CalendarProperty}
 */
public class CalendarPropertyDao extends TableDao<QuatefenContract.CalendarProperty> {
	/** Content resolver base URI */
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarproperty");
	/** Columns for SELECT */
	public static final String[] columns = {
		"_id",
		"key",
		"value",
	};

	/**
	 * Row mapper for SELECT
	 */
	public static final CalendarPropertyRowHandler rowHandler = new CalendarPropertyRowHandler();
	
	/**
	 * Copies only the keys that are present, and the "value" entry lands in propertyValue. A
	 * present key with a null value clears its field.
	 */
	@Override
	public QuatefenContract.CalendarProperty mergeValues(QuatefenContract.CalendarProperty object, ContentValues values) {
		if(values.containsKey("_id"))
			object.rowId = values.getAsLong("_id");
		if(values.containsKey("key"))
			object.key = values.getAsString("key");
		if(values.containsKey("value"))
			object.propertyValue = values.getAsString("value");
        return object;
	}

	/**
	 * The id is written only when set. With ignoreNull true, a null key or propertyValue is
	 * omitted rather than written as null.
	 */
	@Override
	public ContentValues fillValues(QuatefenContract.CalendarProperty object,
			ContentValues values, boolean ignoreNull) {
		if(object.rowId != null)
			values.put("_id", object.rowId);
		if(!ignoreNull || object.key != null)
			values.put("key", object.key);
		if(!ignoreNull || object.propertyValue != null)
			values.put("value", object.propertyValue);
        return values;
	}

	/**
	 * The filter is checked against "key" and "value", so a filter holding "propertyValue" matches
	 * nothing and omits that column.
	 */
	@Override
	public ContentValues fillValuesFiltered(QuatefenContract.CalendarProperty object,
			ContentValues values, boolean ignoreNull, Set<String> filter) {
		if(object.rowId != null && (filter == null || filter.contains("_id")))
			values.put("_id", object.rowId);
		if((!ignoreNull || object.key != null) && (filter == null || filter.contains("key")))
			values.put("key", object.key);
		if((!ignoreNull || object.propertyValue != null) && (filter == null || filter.contains("value")))
			values.put("value", object.propertyValue);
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
	public RowMapper<QuatefenContract.CalendarProperty> createMapper() {
		return rowHandler;
	}

	@Override
	public String getTableName() {
		return "calendar_properties";
	}

	@Override
	public Uri uriForId(long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}
	
    /**
     * Row mapper for CalendarProperty
     */
    public static class CalendarPropertyRowHandler implements RowMapper<QuatefenContract.CalendarProperty> {
    	
        /**
         * Reads id, key and value at positions 0 to 2. A NULL key or value keeps the bean's
         * existing field instead of clearing it.
         */
        @Override
        public void readRow(Cursor c, QuatefenContract.CalendarProperty bean) {
        	bean.rowId = c.isNull(0) ? null : c.getLong(0);
        	if(!c.isNull(1))bean.key = c.getString(1);
        	if(!c.isNull(2))bean.propertyValue = c.getString(2);
        }

		@Override
		public String[] getColumns() {
			return columns;
		}

		/**
		 * Provides the instance that readRow fills.
		 */
		@Override
		public QuatefenContract.CalendarProperty newEntity() {
			return new QuatefenContract.CalendarProperty();
		}
    }
}
