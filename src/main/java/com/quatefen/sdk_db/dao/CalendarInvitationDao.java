/*
 * Translates a calendar invitation entity to and from the column form used for storage.
 * mergeValues copies ContentValues into the entity, fillValues and fillValuesFiltered copy the
 * entity into ContentValues, and the nested row handler reads a Cursor row into it. The columns
 * array is the contract these paths share: readRow reads by position in that array's order, and
 * buildProjection and getColumns both return that same array. The overrides near the end give the
 * base TableDao a fixed content URI, a table name and one shared row mapper.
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
import app.db.args.SqlUtils;

/**
 * DAO for {@link com.quatefen.sdk_db.QuatefenContract.CalendarInvitation}
 */
public class CalendarInvitationDao extends TableDao<QuatefenContract.CalendarInvitation> {
	/** Content resolver base URI */
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarinvitation");
	/** Columns for SELECT */
	public static final String[] columns = {
		"_id",
		"host_account",
		"host_name",
		"host_avatar",
		"host_authn_id",
		"message",
		"calendar",
		"permission",
		"acceptance",
		"token",
		"_sync_account",
		"_sync_id",
		"_sync_created",
		"_sync_creator_account",
		"_sync_creator_name",
		"_sync_creator_avatar",
		"_sync_creator_authn_id",
		"_sync_last_modified",
		"_sync_last_modifier_account",
		"_sync_last_modifier_name",
		"_sync_last_modifier_avatar",
		"_sync_last_modifier_authn_id",
		"_sync_dirty",
		"_sync_failure",
		"_sync_last_status",
	};
	
	/**
	 * Row mapper for SELECT
	 */
	public static final CalendarInvitationRowHandler rowHandler = new CalendarInvitationRowHandler();
	
	/**
	 * Applies a partial update. Only keys present in values overwrite fields, so absent keys leave
	 * the entity as it was, while a key present with a null value sets its field to null. The same
	 * object is filled and returned, not a copy.
	 */
	@Override
	public QuatefenContract.CalendarInvitation mergeValues(QuatefenContract.CalendarInvitation object, ContentValues values) {
		if(values.containsKey("_id"))
			object.rowId = values.getAsLong("_id");
		if(values.containsKey("host_account"))
			object.hostAccount = values.getAsString("host_account");
		if(values.containsKey("host_name"))
			object.hostName = values.getAsString("host_name");
		if(values.containsKey("host_avatar"))
			object.hostAvatar = values.getAsString("host_avatar");
		if(values.containsKey("host_authn_id"))
			object.hostAuthnId = values.getAsString("host_authn_id");
		if(values.containsKey("message"))
			object.message = values.getAsString("message");
		if(values.containsKey("calendar"))
			object.calendar = values.getAsString("calendar");
		if(values.containsKey("permission"))
			object.permission = values.getAsString("permission");
		if(values.containsKey("acceptance"))
			object.acceptance = values.getAsString("acceptance");
		if(values.containsKey("token"))
			object.token = values.getAsString("token");
		if(values.containsKey("_sync_account"))
			object.syncAccount = values.getAsString("_sync_account");
		if(values.containsKey("_sync_id"))
			object.syncId = values.getAsString("_sync_id");
		// Timestamps such as created and lastModified are read as Long, matching the getLong reads
		// in readRow.
		if(values.containsKey("_sync_created"))
			object.created = values.getAsLong("_sync_created");
		if(values.containsKey("_sync_creator_account"))
			object.creatorAccount = values.getAsString("_sync_creator_account");
		if(values.containsKey("_sync_creator_name"))
			object.creatorName = values.getAsString("_sync_creator_name");
		if(values.containsKey("_sync_creator_avatar"))
			object.creatorAvatar = values.getAsString("_sync_creator_avatar");
		if(values.containsKey("_sync_creator_authn_id"))
			object.creatorAuthnId = values.getAsString("_sync_creator_authn_id");
		if(values.containsKey("_sync_last_modified"))
			object.lastModified = values.getAsLong("_sync_last_modified");
		if(values.containsKey("_sync_last_modifier_account"))
			object.lastModifierAccount = values.getAsString("_sync_last_modifier_account");
		if(values.containsKey("_sync_last_modifier_name"))
			object.lastModifierName = values.getAsString("_sync_last_modifier_name");
		if(values.containsKey("_sync_last_modifier_avatar"))
			object.lastModifierAvatar = values.getAsString("_sync_last_modifier_avatar");
		if(values.containsKey("_sync_last_modifier_authn_id"))
			object.lastModifierAuthnId = values.getAsString("_sync_last_modifier_authn_id");
		// A null or 0 stored value becomes false and any other integer becomes true. This field
		// therefore never ends up null from a merge, unlike every other field here.
		if(values.containsKey("_sync_dirty"))
			object.dirty = values.getAsInteger("_sync_dirty") != null && values.getAsInteger("_sync_dirty") != 0;
		// A null _sync_failure entry sets failure to null.
		if(values.containsKey("_sync_failure"))
			object.failure = values.getAsInteger("_sync_failure");
		if(values.containsKey("_sync_last_status"))
			object.lastStatus = values.getAsString("_sync_last_status");
        return object;
	}

	/**
	 * With ignoreNull false every column is written, and null fields become explicit nulls, which
	 * suits a full overwrite. With ignoreNull true only non-null fields are written, so an update
	 * built from it leaves the other columns as stored. Entries are added to the caller's values,
	 * and that same instance is returned.
	 */
	@Override
	public ContentValues fillValues(QuatefenContract.CalendarInvitation object,
			ContentValues values, boolean ignoreNull) {
		// The id is written only when set, whatever ignoreNull says, so an entity without a row id
		// never puts a null _id into the values.
		if(object.rowId != null)
			values.put("_id", object.rowId);
		if(!ignoreNull || object.hostAccount != null)
			values.put("host_account", object.hostAccount);
		if(!ignoreNull || object.hostName != null)
			values.put("host_name", object.hostName);
		if(!ignoreNull || object.hostAvatar != null)
			values.put("host_avatar", object.hostAvatar);
		if(!ignoreNull || object.hostAuthnId != null)
			values.put("host_authn_id", object.hostAuthnId);
		if(!ignoreNull || object.message != null)
			values.put("message", object.message);
		if(!ignoreNull || object.calendar != null)
			values.put("calendar", object.calendar);
		if(!ignoreNull || object.permission != null)
			values.put("permission", object.permission);
		if(!ignoreNull || object.acceptance != null)
			values.put("acceptance", object.acceptance);
		if(!ignoreNull || object.token != null)
			values.put("token", object.token);
		if(!ignoreNull || object.syncAccount != null)
			values.put("_sync_account", object.syncAccount);
		if(!ignoreNull || object.syncId != null)
			values.put("_sync_id", object.syncId);
		if(!ignoreNull || object.created != null)
			values.put("_sync_created", object.created);
		if(!ignoreNull || object.creatorAccount != null)
			values.put("_sync_creator_account", object.creatorAccount);
		if(!ignoreNull || object.creatorName != null)
			values.put("_sync_creator_name", object.creatorName);
		if(!ignoreNull || object.creatorAvatar != null)
			values.put("_sync_creator_avatar", object.creatorAvatar);
		if(!ignoreNull || object.creatorAuthnId != null)
			values.put("_sync_creator_authn_id", object.creatorAuthnId);
		if(!ignoreNull || object.lastModified != null)
			values.put("_sync_last_modified", object.lastModified);
		if(!ignoreNull || object.lastModifierAccount != null)
			values.put("_sync_last_modifier_account", object.lastModifierAccount);
		if(!ignoreNull || object.lastModifierName != null)
			values.put("_sync_last_modifier_name", object.lastModifierName);
		if(!ignoreNull || object.lastModifierAvatar != null)
			values.put("_sync_last_modifier_avatar", object.lastModifierAvatar);
		if(!ignoreNull || object.lastModifierAuthnId != null)
			values.put("_sync_last_modifier_authn_id", object.lastModifierAuthnId);
		// The boolean is stored as 1 or 0. With ignoreNull false, a null dirty is written as 0
		// rather than null, so a round trip through mergeValues gives false.
		if(!ignoreNull || object.dirty != null)
			values.put("_sync_dirty", object.dirty != null && object.dirty ? 1 : 0);
		if(!ignoreNull || object.failure != null)
			values.put("_sync_failure", object.failure);
		if(!ignoreNull || object.lastStatus != null)
			values.put("_sync_last_status", object.lastStatus);
        return values;
	}

	/**
	 * Follows the same rules as fillValues, plus a column whitelist. A null filter keeps every
	 * column and an empty set keeps none. Entries are matched against column names such as
	 * "_sync_dirty", not field names. For example, with ignoreNull true, filter {"message"} and a
	 * non-null message, only message is put, even if hostName is also set.
	 */
	@Override
	public ContentValues fillValuesFiltered(QuatefenContract.CalendarInvitation object,
			ContentValues values, boolean ignoreNull, Set<String> filter) {
		if(object.rowId != null && (filter == null || filter.contains("_id")))
			values.put("_id", object.rowId);
		if((!ignoreNull || object.hostAccount != null) && (filter == null || filter.contains("host_account")))
			values.put("host_account", object.hostAccount);
		if((!ignoreNull || object.hostName != null) && (filter == null || filter.contains("host_name")))
			values.put("host_name", object.hostName);
		if((!ignoreNull || object.hostAvatar != null) && (filter == null || filter.contains("host_avatar")))
			values.put("host_avatar", object.hostAvatar);
		if((!ignoreNull || object.hostAuthnId != null) && (filter == null || filter.contains("host_authn_id")))
			values.put("host_authn_id", object.hostAuthnId);
		if((!ignoreNull || object.message != null) && (filter == null || filter.contains("message")))
			values.put("message", object.message);
		if((!ignoreNull || object.calendar != null) && (filter == null || filter.contains("calendar")))
			values.put("calendar", object.calendar);
		if((!ignoreNull || object.permission != null) && (filter == null || filter.contains("permission")))
			values.put("permission", object.permission);
		if((!ignoreNull || object.acceptance != null) && (filter == null || filter.contains("acceptance")))
			values.put("acceptance", object.acceptance);
		if((!ignoreNull || object.token != null) && (filter == null || filter.contains("token")))
			values.put("token", object.token);
		if((!ignoreNull || object.syncAccount != null) && (filter == null || filter.contains("_sync_account")))
			values.put("_sync_account", object.syncAccount);
		if((!ignoreNull || object.syncId != null) && (filter == null || filter.contains("_sync_id")))
			values.put("_sync_id", object.syncId);
		if((!ignoreNull || object.created != null) && (filter == null || filter.contains("_sync_created")))
			values.put("_sync_created", object.created);
		if((!ignoreNull || object.creatorAccount != null) && (filter == null || filter.contains("_sync_creator_account")))
			values.put("_sync_creator_account", object.creatorAccount);
		if((!ignoreNull || object.creatorName != null) && (filter == null || filter.contains("_sync_creator_name")))
			values.put("_sync_creator_name", object.creatorName);
		if((!ignoreNull || object.creatorAvatar != null) && (filter == null || filter.contains("_sync_creator_avatar")))
			values.put("_sync_creator_avatar", object.creatorAvatar);
		if((!ignoreNull || object.creatorAuthnId != null) && (filter == null || filter.contains("_sync_creator_authn_id")))
			values.put("_sync_creator_authn_id", object.creatorAuthnId);
		if((!ignoreNull || object.lastModified != null) && (filter == null || filter.contains("_sync_last_modified")))
			values.put("_sync_last_modified", object.lastModified);
		if((!ignoreNull || object.lastModifierAccount != null) && (filter == null || filter.contains("_sync_last_modifier_account")))
			values.put("_sync_last_modifier_account", object.lastModifierAccount);
		if((!ignoreNull || object.lastModifierName != null) && (filter == null || filter.contains("_sync_last_modifier_name")))
			values.put("_sync_last_modifier_name", object.lastModifierName);
		if((!ignoreNull || object.lastModifierAvatar != null) && (filter == null || filter.contains("_sync_last_modifier_avatar")))
			values.put("_sync_last_modifier_avatar", object.lastModifierAvatar);
		if((!ignoreNull || object.lastModifierAuthnId != null) && (filter == null || filter.contains("_sync_last_modifier_authn_id")))
			values.put("_sync_last_modifier_authn_id", object.lastModifierAuthnId);
		if((!ignoreNull || object.dirty != null) && (filter == null || filter.contains("_sync_dirty")))
			values.put("_sync_dirty", object.dirty != null && object.dirty ? 1 : 0);
		if((!ignoreNull || object.failure != null) && (filter == null || filter.contains("_sync_failure")))
			values.put("_sync_failure", object.failure);
		if((!ignoreNull || object.lastStatus != null) && (filter == null || filter.contains("_sync_last_status")))
			values.put("_sync_last_status", object.lastStatus);
        return values;
	}
	
	/**
	 * Every instance returns the same static URI.
	 */
	@Override
	public Uri defaultUri() {
		return contentUri;
	}

	/**
	 * Returns the static array itself, not a copy. Its order is the order readRow's indices
	 * assume.
	 */
	@Override
	public String[] buildProjection() {
		return columns;
	}

	/**
	 * Returns the shared static handler on each call. The handler has no fields, so one instance
	 * serves every query.
	 */
	@Override
	public RowMapper<QuatefenContract.CalendarInvitation> createMapper() {
		return rowHandler;
	}

	/**
	 * The table name differs from the URI path segment, so the two are not interchangeable.
	 */
	@Override
	public String getTableName() {
		return "calendar_invitations";
	}

	/**
	 * Appends the id as a path segment, so id 42 gives the base URI followed by "/42".
	 */
	@Override
	public Uri uriForId(long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}
	
    /**
     * Row mapper for CalendarInvitation
     */
    public static class CalendarInvitationRowHandler implements RowMapper<QuatefenContract.CalendarInvitation> {
    	
        /**
         * Reads by position, so index n must match entry n of columns. Inserting or reordering a
         * column in that array without updating these indices shifts every later field. Most
         * fields are set to null for a SQL NULL, but permission, acceptance and failure are
         * assigned only when the column is non-null.
         */
        @Override
        public void readRow(Cursor c, QuatefenContract.CalendarInvitation bean) {
        	bean.rowId = c.isNull(0) ? null : c.getLong(0);
        	bean.hostAccount = c.isNull(1) ? null : c.getString(1);
        	bean.hostName = c.isNull(2) ? null : c.getString(2);
        	bean.hostAvatar = c.isNull(3) ? null : c.getString(3);
        	bean.hostAuthnId = c.isNull(4) ? null : c.getString(4);
        	bean.message = c.isNull(5) ? null : c.getString(5);
        	bean.calendar = c.isNull(6) ? null : c.getString(6);
        	// Unlike its neighbours, a NULL in permission or acceptance leaves the bean's current
        	// value in place rather than clearing it. This matters when a bean is reused across
        	// rows.
        	if(!c.isNull(7))bean.permission = c.getString(7);
        	if(!c.isNull(8))bean.acceptance = c.getString(8);
        	bean.token = c.isNull(9) ? null : c.getString(9);
        	bean.syncAccount = c.isNull(10) ? null : c.getString(10);
        	bean.syncId = c.isNull(11) ? null : c.getString(11);
        	bean.created = c.isNull(12) ? null : c.getLong(12);
        	bean.creatorAccount = c.isNull(13) ? null : c.getString(13);
        	bean.creatorName = c.isNull(14) ? null : c.getString(14);
        	bean.creatorAvatar = c.isNull(15) ? null : c.getString(15);
        	bean.creatorAuthnId = c.isNull(16) ? null : c.getString(16);
        	bean.lastModified = c.isNull(17) ? null : c.getLong(17);
        	bean.lastModifierAccount = c.isNull(18) ? null : c.getString(18);
        	bean.lastModifierName = c.isNull(19) ? null : c.getString(19);
        	bean.lastModifierAvatar = c.isNull(20) ? null : c.getString(20);
        	bean.lastModifierAuthnId = c.isNull(21) ? null : c.getString(21);
        	// SqlUtils turns the stored integer into the boolean. A NULL gives null here, whereas
        	// mergeValues maps a null to false.
        	bean.dirty = c.isNull(22) ? null : SqlUtils.intToBoolean(c.getInt(22));
        	// As with permission, a NULL failure keeps the bean's earlier value.
        	if(!c.isNull(23))bean.failure = c.getInt(23);
        	bean.lastStatus = c.isNull(24) ? null : c.getString(24);
        }

		/**
		 * Returns the same array as the DAO's projection, so cursors built from it line up with
		 * the indices in readRow.
		 */
		@Override
		public String[] getColumns() {
			return columns;
		}

		/**
		 * Supplies the empty entity that readRow fills. Any values it starts with remain in the
		 * fields that readRow skips for NULL columns.
		 */
		@Override
		public QuatefenContract.CalendarInvitation newEntity() {
			return new QuatefenContract.CalendarInvitation();
		}
    }
}
