/*
 * Maps rows of the event_alerts table to QuatefenContract.EventAlert objects and back, and gives
 * the content URIs for that data. The shared rowHandler reads each column by its index in
 * projection, so the array and readRow must keep the same order. fillValues and fillValuesFiltered
 * turn an entity into ContentValues for writing. mergeValues applies a ContentValues onto an
 * existing entity key by key. Nothing is held per instance; every override returns static
 * constants or works on its arguments.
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

public class EventAlertDao extends TableDao<QuatefenContract.EventAlert> {
	/**
	 * Collection URI for alerts. uriForId builds single-row URIs from it. Its path segment differs
	 * from the event_alerts table name.
	 */
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/eventalert");

	/**
	 * Positions are fixed: readRow reads index 8 as alarm_time, 9 as reminder_minutes and 10 as
	 * status. Adding or moving a column here means renumbering readRow.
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
		"alarm_time",
		"reminder_minutes",
		"status",
	};

	/**
	 * Stateless, so one shared instance is returned by every createMapper call.
	 */
	public static final EventAlertDao.EventAlertRowHandler rowHandler = new EventAlertDao.EventAlertRowHandler();

	public static class EventAlertRowHandler implements RowMapper<QuatefenContract.EventAlert> {
		@Override
		public QuatefenContract.EventAlert newEntity() {
			return new QuatefenContract.EventAlert();
		}

		@Override
		public void readRow(Cursor c, QuatefenContract.EventAlert e) {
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
			if (!c.isNull(8)) {
				e.alertTime = c.getLong(8);
			}
			if (!c.isNull(9)) {
				e.alertType = c.getInt(9);
			}
			if (!c.isNull(10)) {
				e.alertTitle = c.getString(10);
			}
		}

		@Override
		public String[] getColumns() {
			// Gives back the shared static array, not a copy.
			return projection;
		}
	}

	@Override
	public RowMapper<QuatefenContract.EventAlert> createMapper() {
		return rowHandler;
	}

	@Override
	public String[] buildProjection() {
		return projection;
	}

	@Override
	public String getTableName() {
		return "event_alerts";
	}

	@Override
	public Uri uriForId(long id) {
		// For id 7 this returns contentUri with "/7" as the final path segment.
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public Uri defaultUri() {
		return contentUri;
	}

	// When partial, null fields are left out; _id is written only when set.
	@Override
	public ContentValues fillValues(QuatefenContract.EventAlert e, ContentValues v, boolean partial) {
		// _id is put whenever rowId is set, regardless of partial. A full write (partial false)
		// puts every other column, including nulls, so unset fields clear their columns. Example:
		// alertTitle null writes status as NULL when full and omits status when partial. The given
		// ContentValues is filled in place and returned.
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
		if (!partial || (e.alertTime != null))
			v.put("alarm_time", e.alertTime);
		if (!partial || (e.alertType != null))
			v.put("reminder_minutes", e.alertType);
		if (!partial || (e.alertTitle != null))
			v.put("status", e.alertTitle);
		return v;
	}

	// Like fillValues, but only columns in filterKeys (all when null) are written.
	@Override
	public ContentValues fillValuesFiltered(QuatefenContract.EventAlert e, ContentValues v, boolean partial, Set<String> filterKeys) {
		// A column is written only if it passes the partial test and is in filterKeys (null means
		// no filter). Example: partial false, filterKeys {"status", "alarm_time"} writes those two
		// columns even if their fields are null, and nothing else, not even _id. An empty set
		// writes nothing.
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
		if (!partial || e.alertTime != null) {
			if (filterKeys == null || filterKeys.contains("alarm_time")) {
				v.put("alarm_time", e.alertTime);
			}
		}
		if (!partial || e.alertType != null) {
			if (filterKeys == null || filterKeys.contains("reminder_minutes")) {
				v.put("reminder_minutes", e.alertType);
			}
		}
		if (!partial || e.alertTitle != null) {
			if (filterKeys == null || filterKeys.contains("status")) {
				v.put("status", e.alertTitle);
			}
		}
		return v;
	}

	@Override
	public QuatefenContract.EventAlert mergeValues(QuatefenContract.EventAlert e, ContentValues v) {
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
		if (v.containsKey("alarm_time")) {
			e.alertTime = v.getAsLong("alarm_time");
		}
		if (v.containsKey("reminder_minutes")) {
			e.alertType = v.getAsInteger("reminder_minutes");
		}
		if (v.containsKey("status")) {
			e.alertTitle = v.getAsString("status");
		}
		return e;
	}

}
