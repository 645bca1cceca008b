/*
 * Maps rows of the countdown_event_instances table to QuatefenContract.CountdownEventInstance
 * objects and back, and gives the content URIs for that data. Reads go through the shared
 * rowHandler, which takes each column by its position in projection, so projection order and the
 * readRow indices must change together. Writes build ContentValues with fillValues or
 * fillValuesFiltered. mergeValues copies a ContentValues onto an existing entity and changes only
 * the keys it holds. Every override returns static constants or works on its arguments, so an
 * instance keeps no state of its own.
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

public class CountdownEventInstanceDao extends TableDao<QuatefenContract.CountdownEventInstance> {
	/**
	 * Collection URI. uriForId appends a row id to it. Its path segment is not the table name
	 * returned by getTableName.
	 */
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/countdowneventinstance");

	/**
	 * Order matters: readRow reads index 0 as _id through index 8 as visible_begin, so inserting
	 * or moving a name here shifts every read after it.
	 */
	public static final String[] projection = new String[] {
		"_id",
		"event_id",
		"expand_begin",
		"expand_begin_day",
		"expand_begin_minute",
		"expand_end",
		"expand_end_day",
		"expand_end_minute",
		"visible_begin",
	};

	/**
	 * The mapper has no fields, so one instance serves every caller. createMapper hands back this
	 * same object each time.
	 */
	public static final CountdownEventInstanceDao.CountdownEventInstanceRowHandler rowHandler = new CountdownEventInstanceDao.CountdownEventInstanceRowHandler();

	public static class CountdownEventInstanceRowHandler implements RowMapper<QuatefenContract.CountdownEventInstance> {
		@Override
		public QuatefenContract.CountdownEventInstance newEntity() {
			return new QuatefenContract.CountdownEventInstance();
		}

		@Override
		public void readRow(Cursor c, QuatefenContract.CountdownEventInstance e) {
			e.rowId = (c.isNull(0)) ? null : c.getLong(0);
			if (!c.isNull(1)) {
				e.eventRowId = c.getLong(1);
			}
			if (!c.isNull(2)) {
				e.eventId = c.getLong(2);
			}
			if (!c.isNull(3)) {
				e.beginDay = c.getInt(3);
			}
			e.beginMinute = (c.isNull(4)) ? null : c.getInt(4);
			if (!c.isNull(5)) {
				e.endTime = c.getLong(5);
			}
			if (!c.isNull(6)) {
				e.endDay = c.getInt(6);
			}
			e.endMinute = (c.isNull(7)) ? null : c.getInt(7);
			e.countdownTime = (c.isNull(8)) ? null : c.getLong(8);
		}

		@Override
		public String[] getColumns() {
			// Returns the shared static array itself, not a copy.
			return projection;
		}
	}

	@Override
	public RowMapper<QuatefenContract.CountdownEventInstance> createMapper() {
		return rowHandler;
	}

	@Override
	public String[] buildProjection() {
		return projection;
	}

	@Override
	public String getTableName() {
		return "countdown_event_instances";
	}

	@Override
	public Uri uriForId(long id) {
		// For id 42 this is contentUri with "/42" appended as the last path segment.
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public Uri defaultUri() {
		return contentUri;
	}

	// When partial, null fields are left out; _id is written only when set.
	@Override
	public ContentValues fillValues(QuatefenContract.CountdownEventInstance e, ContentValues v, boolean partial) {
		// rowId is added whenever it is set, whether partial or not. With partial false every
		// other column is put even when null, as SQL NULL. Example: beginMinute null gives
		// expand_begin_minute NULL on a full write and no key on a partial one. The caller's
		// ContentValues is filled and returned, so keys already in it stay unless overwritten.
		if(e.rowId != null)
			v.put("_id", e.rowId);
		if (!partial || (e.eventRowId != null))
			v.put("event_id", e.eventRowId);
		if (!partial || (e.eventId != null))
			v.put("expand_begin", e.eventId);
		if (!partial || (e.beginDay != null))
			v.put("expand_begin_day", e.beginDay);
		if (!partial || (e.beginMinute != null))
			v.put("expand_begin_minute", e.beginMinute);
		if (!partial || (e.endTime != null))
			v.put("expand_end", e.endTime);
		if (!partial || (e.endDay != null))
			v.put("expand_end_day", e.endDay);
		if (!partial || (e.endMinute != null))
			v.put("expand_end_minute", e.endMinute);
		if (!partial || (e.countdownTime != null))
			v.put("visible_begin", e.countdownTime);
		return v;
	}

	// Like fillValues, but only columns in filterKeys (all when null) are written.
	@Override
	public ContentValues fillValuesFiltered(QuatefenContract.CountdownEventInstance e, ContentValues v, boolean partial, Set<String> filterKeys) {
		// The partial test runs first, then the key filter, and a column is written only if both
		// pass. Example: partial true, filterKeys {"expand_end"}, endTime 500 writes only
		// expand_end=500. _id is skipped because it is not in the set. An empty set writes
		// nothing.
		if(e.rowId != null && (filterKeys == null || filterKeys.contains("_id")))
		v.put("_id", e.rowId);
		if (!partial || e.eventRowId != null) {
			if (filterKeys == null || filterKeys.contains("event_id")) {
				v.put("event_id", e.eventRowId);
			}
		}
		if (!partial || e.eventId != null) {
			if (filterKeys == null || filterKeys.contains("expand_begin")) {
				v.put("expand_begin", e.eventId);
			}
		}
		if (!partial || e.beginDay != null) {
			if (filterKeys == null || filterKeys.contains("expand_begin_day")) {
				v.put("expand_begin_day", e.beginDay);
			}
		}
		if (!partial || e.beginMinute != null) {
			if (filterKeys == null || filterKeys.contains("expand_begin_minute")) {
				v.put("expand_begin_minute", e.beginMinute);
			}
		}
		if (!partial || e.endTime != null) {
			if (filterKeys == null || filterKeys.contains("expand_end")) {
				v.put("expand_end", e.endTime);
			}
		}
		if (!partial || e.endDay != null) {
			if (filterKeys == null || filterKeys.contains("expand_end_day")) {
				v.put("expand_end_day", e.endDay);
			}
		}
		if (!partial || e.endMinute != null) {
			if (filterKeys == null || filterKeys.contains("expand_end_minute")) {
				v.put("expand_end_minute", e.endMinute);
			}
		}
		if (!partial || e.countdownTime != null) {
			if (filterKeys == null || filterKeys.contains("visible_begin")) {
				v.put("visible_begin", e.countdownTime);
			}
		}
		return v;
	}

	/**
	 * Keys missing from v leave their fields untouched. A key that is present with a null value
	 * sets the field to null. getAsLong and getAsInteger also accept numeric strings and give null
	 * for values they cannot convert.
	 */
	@Override
	public QuatefenContract.CountdownEventInstance mergeValues(QuatefenContract.CountdownEventInstance e, ContentValues v) {
		if(v.containsKey("_id"))
			e.rowId = v.getAsLong("_id");
		if (v.containsKey("event_id")) {
			e.eventRowId = v.getAsLong("event_id");
		}
		if (v.containsKey("expand_begin")) {
			e.eventId = v.getAsLong("expand_begin");
		}
		if (v.containsKey("expand_begin_day")) {
			e.beginDay = v.getAsInteger("expand_begin_day");
		}
		if (v.containsKey("expand_begin_minute")) {
			e.beginMinute = v.getAsInteger("expand_begin_minute");
		}
		if (v.containsKey("expand_end")) {
			e.endTime = v.getAsLong("expand_end");
		}
		if (v.containsKey("expand_end_day")) {
			e.endDay = v.getAsInteger("expand_end_day");
		}
		if (v.containsKey("expand_end_minute")) {
			e.endMinute = v.getAsInteger("expand_end_minute");
		}
		if (v.containsKey("visible_begin")) {
			e.countdownTime = v.getAsLong("visible_begin");
		}
		return e;
	}

}
