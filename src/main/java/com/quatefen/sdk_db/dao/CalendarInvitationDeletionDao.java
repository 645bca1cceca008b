/*
 * Maps invitation deletion records, which carry only a row id, a sync id and a sync account,
 * between the entity, ContentValues and Cursor rows. The columns array fixes the order readRow
 * reads in. The overrides give the base TableDao its content URI, table name and one shared row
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
 * DAO for {@link com.quatefen.sdk_db.QuatefenContract.CalendarInvitationDeletion}
 */
public class CalendarInvitationDeletionDao extends TableDao<QuatefenContract.CalendarInvitationDeletion> {
	/** Content resolver base URI */
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarinvitationdeletion");
	/** Columns for SELECT */
	public static final String[] columns = {
		"_id",
		"_sync_id",
		"_sync_account",
	};

	/**
	 * Row mapper for SELECT
	 */
	public static final CalendarInvitationDeletionRowHandler rowHandler = new CalendarInvitationDeletionRowHandler();
	
	/**
	 * Copies only the keys that are present, and a key with a null value clears its field. The
	 * same object is returned.
	 */
	@Override
	public QuatefenContract.CalendarInvitationDeletion mergeValues(QuatefenContract.CalendarInvitationDeletion object, ContentValues values) {
		if(values.containsKey("_id"))
			object.rowId = values.getAsLong("_id");
		if(values.containsKey("_sync_id"))
			object.syncId = values.getAsString("_sync_id");
		if(values.containsKey("_sync_account"))
			object.syncAccount = values.getAsString("_sync_account");
        return object;
	}

	/**
	 * The id is put only when non-null. The two sync columns follow ignoreNull, which when false
	 * writes null fields as explicit nulls.
	 */
	@Override
	public ContentValues fillValues(QuatefenContract.CalendarInvitationDeletion object,
			ContentValues values, boolean ignoreNull) {
		if(object.rowId != null)
			values.put("_id", object.rowId);
		if(!ignoreNull || object.syncId != null)
			values.put("_sync_id", object.syncId);
		if(!ignoreNull || object.syncAccount != null)
			values.put("_sync_account", object.syncAccount);
        return values;
	}

	/**
	 * A null filter admits all three columns and an empty set admits none. Filter entries are
	 * column names, not field names.
	 */
	@Override
	public ContentValues fillValuesFiltered(QuatefenContract.CalendarInvitationDeletion object,
			ContentValues values, boolean ignoreNull, Set<String> filter) {
		if(object.rowId != null && (filter == null || filter.contains("_id")))
			values.put("_id", object.rowId);
		if((!ignoreNull || object.syncId != null) && (filter == null || filter.contains("_sync_id")))
			values.put("_sync_id", object.syncId);
		if((!ignoreNull || object.syncAccount != null) && (filter == null || filter.contains("_sync_account")))
			values.put("_sync_account", object.syncAccount);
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
	public RowMapper<QuatefenContract.CalendarInvitationDeletion> createMapper() {
		// Returns the shared static handler, which holds no fields.
		return rowHandler;
	}

	@Override
	public String getTableName() {
		return "calendar_invitation_deletions";
	}

	@Override
	public Uri uriForId(long id) {
		// For example, id 7 becomes the deletion URI with "/7" appended.
		return ContentUris.withAppendedId(contentUri, id);
	}
	
    /**
     * Row mapper for CalendarInvitationDeletion
     */
    public static class CalendarInvitationDeletionRowHandler implements RowMapper<QuatefenContract.CalendarInvitationDeletion> {
    	
        /**
         * Indices 0 to 2 follow the order of the columns array. A NULL _sync_id leaves syncId as
         * it was, while a NULL _id or _sync_account sets its field to null.
         */
        @Override
        public void readRow(Cursor c, QuatefenContract.CalendarInvitationDeletion bean) {
        	bean.rowId = c.isNull(0) ? null : c.getLong(0);
        	if(!c.isNull(1))bean.syncId = c.getString(1);
        	bean.syncAccount = c.isNull(2) ? null : c.getString(2);
        }

		@Override
		public String[] getColumns() {
			return columns;
		}

		@Override
		public QuatefenContract.CalendarInvitationDeletion newEntity() {
			return new QuatefenContract.CalendarInvitationDeletion();
		}
    }
}
