/*
 * Maps rows of the event_contents table to QuatefenContract.EventContent objects and back, and
 * gives the content URIs for that data. The shared rowHandler reads every column by its index in
 * projection, so that array and readRow's indices must stay in step. fillValues and
 * fillValuesFiltered turn an entity into ContentValues. mergeValues applies a ContentValues onto
 * an existing entity. The four Boolean fields (realUpload, jphotoThumb, localDirty,
 * externalResourceSave) are stored as integers: writes put 1 or 0, and reads convert back. The
 * class keeps no per-instance state.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;

import java.util.Set;

import app.db.args.SqlUtils;
import app.dao.RowMapper;
import app.dao.TableDao;

public class EventContentDao extends TableDao<QuatefenContract.EventContent> {
	/**
	 * Collection URI. uriForId appends row ids to it. Its path segment is not the event_contents
	 * table name.
	 */
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/eventcontent");

	/**
	 * Indices are fixed: readRow uses 0 for _id through 18 for _sync_event_id. The four flag
	 * columns sit at 7, 8, 11 and 13 and go through SqlUtils.intToBoolean. Inserting or reordering
	 * a name shifts every later read.
	 */
	public static final String[] projection = new String[] {
		"_id",
		"event_id",
		"content_id",
		"sequence",
		"type",
		"value",
		"local_value",
		"real_upload",
		"jphoto_thumb",
		"verifier",
		"local_verifier",
		"local_dirty",
		"search_text",
		"external_resource_save",
		"batch_id",
		"_sync_account",
		"_sync_failure",
		"_sync_last_status",
		"_sync_event_id",
	};

	/**
	 * Holds no fields, so one instance is shared and createMapper returns it each time.
	 */
	public static final EventContentDao.EventContentRowHandler rowHandler = new EventContentDao.EventContentRowHandler();

	public static class EventContentRowHandler implements RowMapper<QuatefenContract.EventContent> {
		@Override
		public QuatefenContract.EventContent newEntity() {
			return new QuatefenContract.EventContent();
		}

		@Override
		public void readRow(Cursor c, QuatefenContract.EventContent e) {
			e.rowId = (c.isNull(0)) ? null : c.getLong(0);
			if (!c.isNull(1)) {
				e.eventRowId = c.getLong(1);
			}
			if (!c.isNull(2)) {
				e.contentId = c.getString(2);
			}
			if (!c.isNull(3)) {
				e.sequence = c.getInt(3);
			}
			if (!c.isNull(4)) {
				e.type = c.getString(4);
			}
			if (!c.isNull(5)) {
				e.value = c.getString(5);
			}
			e.localValue = (c.isNull(6)) ? null : c.getString(6);
			// The column is read as an int and converted with SqlUtils.intToBoolean. A NULL cell
			// gives null, not false.
			e.realUpload = (c.isNull(7)) ? null : SqlUtils.intToBoolean(c.getInt(7));
			e.jphotoThumb = (c.isNull(8)) ? null : SqlUtils.intToBoolean(c.getInt(8));
			e.verifier = (c.isNull(9)) ? null : c.getString(9);
			e.localVerifier = (c.isNull(10)) ? null : c.getString(10);
			e.localDirty = (c.isNull(11)) ? null : SqlUtils.intToBoolean(c.getInt(11));
			e.searchText = (c.isNull(12)) ? null : c.getString(12);
			e.externalResourceSave = (c.isNull(13)) ? null : SqlUtils.intToBoolean(c.getInt(13));
			e.batchId = (c.isNull(14)) ? null : c.getString(14);
			e.syncAccount = (c.isNull(15)) ? null : c.getString(15);
			if (!c.isNull(16)) {
				e.syncFailure = c.getInt(16);
			}
			e.syncLastStatus = (c.isNull(17)) ? null : c.getString(17);
			e.syncEventId = (c.isNull(18)) ? null : c.getString(18);
		}

		@Override
		public String[] getColumns() {
			// Returns the static array itself, not a copy.
			return projection;
		}
	}

	@Override
	public RowMapper<QuatefenContract.EventContent> createMapper() {
		return rowHandler;
	}

	@Override
	public String[] buildProjection() {
		return projection;
	}

	@Override
	public String getTableName() {
		return "event_contents";
	}

	@Override
	public Uri uriForId(long id) {
		// For id 15 this is contentUri with "/15" appended as its last path segment.
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public Uri defaultUri() {
		return contentUri;
	}

	// When partial, null fields are left out; _id is written only when set. Booleans are stored as 1/0.
	@Override
	public ContentValues fillValues(QuatefenContract.EventContent e, ContentValues v, boolean partial) {
		// rowId is put whenever it is set, partial or not. On a full write (partial false) every
		// other column is put, nulls included. The flag columns differ: a null flag is written as
		// 0, not NULL, so on the next read it comes back through intToBoolean(0) rather than as
		// null. Example: localDirty null and partial false gives local_dirty=0; partial true omits
		// the key.
		if(e.rowId != null)
			v.put("_id", e.rowId);
		if (!partial || (e.eventRowId != null))
			v.put("event_id", e.eventRowId);
		if (!partial || (e.contentId != null))
			v.put("content_id", e.contentId);
		if (!partial || (e.sequence != null))
			v.put("sequence", e.sequence);
		if (!partial || (e.type != null))
			v.put("type", e.type);
		if (!partial || (e.value != null))
			v.put("value", e.value);
		if (!partial || (e.localValue != null))
			v.put("local_value", e.localValue);
		// The null check inside the ternary covers the full-write case, where a null Boolean
		// reaches this line and would otherwise fail to unbox.
		if (!partial || (e.realUpload != null))
			v.put("real_upload", (e.realUpload != null && e.realUpload) ? 1 : 0);
		if (!partial || (e.jphotoThumb != null))
			v.put("jphoto_thumb", (e.jphotoThumb != null && e.jphotoThumb) ? 1 : 0);
		if (!partial || (e.verifier != null))
			v.put("verifier", e.verifier);
		if (!partial || (e.localVerifier != null))
			v.put("local_verifier", e.localVerifier);
		if (!partial || (e.localDirty != null))
			v.put("local_dirty", (e.localDirty != null && e.localDirty) ? 1 : 0);
		if (!partial || (e.searchText != null))
			v.put("search_text", e.searchText);
		if (!partial || (e.externalResourceSave != null))
			v.put("external_resource_save", (e.externalResourceSave != null && e.externalResourceSave) ? 1 : 0);
		if (!partial || (e.batchId != null))
			v.put("batch_id", e.batchId);
		if (!partial || (e.syncAccount != null))
			v.put("_sync_account", e.syncAccount);
		if (!partial || (e.syncFailure != null))
			v.put("_sync_failure", e.syncFailure);
		if (!partial || (e.syncLastStatus != null))
			v.put("_sync_last_status", e.syncLastStatus);
		if (!partial || (e.syncEventId != null))
			v.put("_sync_event_id", e.syncEventId);
		return v;
	}

	// Like fillValues, but only columns in filterKeys (all when null) are written.
	@Override
	public ContentValues fillValuesFiltered(QuatefenContract.EventContent e, ContentValues v, boolean partial, Set<String> filterKeys) {
		// A column is written only if it passes the partial test and its key is in filterKeys
		// (null means every key). Example: partial true, filterKeys {"local_dirty", "value"},
		// localDirty true and value null writes just local_dirty=1; value is skipped as partial
		// and null. An empty set writes nothing.
		if(e.rowId != null && (filterKeys == null || filterKeys.contains("_id")))
		v.put("_id", e.rowId);
		if (!partial || e.eventRowId != null) {
			if (filterKeys == null || filterKeys.contains("event_id")) {
				v.put("event_id", e.eventRowId);
			}
		}
		if (!partial || e.contentId != null) {
			if (filterKeys == null || filterKeys.contains("content_id")) {
				v.put("content_id", e.contentId);
			}
		}
		if (!partial || e.sequence != null) {
			if (filterKeys == null || filterKeys.contains("sequence")) {
				v.put("sequence", e.sequence);
			}
		}
		if (!partial || e.type != null) {
			if (filterKeys == null || filterKeys.contains("type")) {
				v.put("type", e.type);
			}
		}
		if (!partial || e.value != null) {
			if (filterKeys == null || filterKeys.contains("value")) {
				v.put("value", e.value);
			}
		}
		if (!partial || e.localValue != null) {
			if (filterKeys == null || filterKeys.contains("local_value")) {
				v.put("local_value", e.localValue);
			}
		}
		if (!partial || e.realUpload != null) {
			if (filterKeys == null || filterKeys.contains("real_upload")) {
				// Same 1/0 encoding as fillValues, so a null flag on a full write becomes 0.
				v.put("real_upload", (e.realUpload != null && e.realUpload) ? 1 : 0);
			}
		}
		if (!partial || e.jphotoThumb != null) {
			if (filterKeys == null || filterKeys.contains("jphoto_thumb")) {
				v.put("jphoto_thumb", (e.jphotoThumb != null && e.jphotoThumb) ? 1 : 0);
			}
		}
		if (!partial || e.verifier != null) {
			if (filterKeys == null || filterKeys.contains("verifier")) {
				v.put("verifier", e.verifier);
			}
		}
		if (!partial || e.localVerifier != null) {
			if (filterKeys == null || filterKeys.contains("local_verifier")) {
				v.put("local_verifier", e.localVerifier);
			}
		}
		if (!partial || e.localDirty != null) {
			if (filterKeys == null || filterKeys.contains("local_dirty")) {
				v.put("local_dirty", (e.localDirty != null && e.localDirty) ? 1 : 0);
			}
		}
		if (!partial || e.searchText != null) {
			if (filterKeys == null || filterKeys.contains("search_text")) {
				v.put("search_text", e.searchText);
			}
		}
		if (!partial || e.externalResourceSave != null) {
			if (filterKeys == null || filterKeys.contains("external_resource_save")) {
				v.put("external_resource_save", (e.externalResourceSave != null && e.externalResourceSave) ? 1 : 0);
			}
		}
		if (!partial || e.batchId != null) {
			if (filterKeys == null || filterKeys.contains("batch_id")) {
				v.put("batch_id", e.batchId);
			}
		}
		if (!partial || e.syncAccount != null) {
			if (filterKeys == null || filterKeys.contains("_sync_account")) {
				v.put("_sync_account", e.syncAccount);
			}
		}
		if (!partial || e.syncFailure != null) {
			if (filterKeys == null || filterKeys.contains("_sync_failure")) {
				v.put("_sync_failure", e.syncFailure);
			}
		}
		if (!partial || e.syncLastStatus != null) {
			if (filterKeys == null || filterKeys.contains("_sync_last_status")) {
				v.put("_sync_last_status", e.syncLastStatus);
			}
		}
		if (!partial || e.syncEventId != null) {
			if (filterKeys == null || filterKeys.contains("_sync_event_id")) {
				v.put("_sync_event_id", e.syncEventId);
			}
		}
		return v;
	}

	@Override
	public QuatefenContract.EventContent mergeValues(QuatefenContract.EventContent e, ContentValues v) {
		if(v.containsKey("_id"))
			e.rowId = v.getAsLong("_id");
		if (v.containsKey("event_id")) {
			e.eventRowId = v.getAsLong("event_id");
		}
		if (v.containsKey("content_id")) {
			e.contentId = v.getAsString("content_id");
		}
		if (v.containsKey("sequence")) {
			e.sequence = v.getAsInteger("sequence");
		}
		if (v.containsKey("type")) {
			e.type = v.getAsString("type");
		}
		if (v.containsKey("value")) {
			e.value = v.getAsString("value");
		}
		if (v.containsKey("local_value")) {
			e.localValue = v.getAsString("local_value");
		}
		if (v.containsKey("real_upload")) {
			// A flag becomes true only for a non-null, non-zero integer. Example: 1 or 2 gives
			// true, while 0 or a null value gives false. So unlike readRow, a stored null is never
			// kept as null here.
			e.realUpload = v.getAsInteger("real_upload") != null && v.getAsInteger("real_upload") != 0;
		}
		if (v.containsKey("jphoto_thumb")) {
			e.jphotoThumb = v.getAsInteger("jphoto_thumb") != null && v.getAsInteger("jphoto_thumb") != 0;
		}
		if (v.containsKey("verifier")) {
			e.verifier = v.getAsString("verifier");
		}
		if (v.containsKey("local_verifier")) {
			e.localVerifier = v.getAsString("local_verifier");
		}
		if (v.containsKey("local_dirty")) {
			e.localDirty = v.getAsInteger("local_dirty") != null && v.getAsInteger("local_dirty") != 0;
		}
		if (v.containsKey("search_text")) {
			e.searchText = v.getAsString("search_text");
		}
		if (v.containsKey("external_resource_save")) {
			e.externalResourceSave = v.getAsInteger("external_resource_save") != null && v.getAsInteger("external_resource_save") != 0;
		}
		if (v.containsKey("batch_id")) {
			e.batchId = v.getAsString("batch_id");
		}
		if (v.containsKey("_sync_account")) {
			e.syncAccount = v.getAsString("_sync_account");
		}
		if (v.containsKey("_sync_failure")) {
			e.syncFailure = v.getAsInteger("_sync_failure");
		}
		if (v.containsKey("_sync_last_status")) {
			e.syncLastStatus = v.getAsString("_sync_last_status");
		}
		if (v.containsKey("_sync_event_id")) {
			e.syncEventId = v.getAsString("_sync_event_id");
		}
		return e;
	}

}
