package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.MarkHistory;

import java.util.Set;

import app.db.args.SqlUtils;
import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * Reads and writes mark_histories rows as MarkHistory models. color_fill is the only boolean
 * column and is stored as an integer.
 */
public class MarkHistoryDao extends TableDao<MarkHistory> {
	public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/markhistory");
	/**
	 * fromCursor reads these by index 0 to 8, so any change in order must be made there too.
	 */
	public static final String[] projection = new String[] {
		"_id", "text", "shape", "color_id", "color_fill", "color_argb_frame", "color_argb_background", "color_argb_foreground", "reference_time"
	};

	public static final MarkHistoryRowHandler rowHandler = new MarkHistoryRowHandler();

	@Override
	public String getTableName() {
		return "mark_histories";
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
	public Uri uriForId(long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public MarkHistory mergeValues(MarkHistory model, ContentValues values) {
		if (values.containsKey("_id")) {
			model.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("text")) {
			model.rowId9 = values.getAsString("text");
		}
		if (values.containsKey("shape")) {
			model.markId = values.getAsString("shape");
		}
		if (values.containsKey("color_id")) {
			model.markName = values.getAsString("color_id");
		}
		// Any non-zero integer means true. Null and 0 both mean false, so a present-but-null
		// color_fill gives false rather than null.
		if (values.containsKey("color_fill")) {
			model.pinned = (values.getAsInteger("color_fill") == null || values.getAsInteger("color_fill") == 0) ? false : true;
		}
		if (values.containsKey("color_argb_frame")) {
			model.markColor = values.getAsString("color_argb_frame");
		}
		if (values.containsKey("color_argb_background")) {
			model.markLabel = values.getAsString("color_argb_background");
		}
		if (values.containsKey("color_argb_foreground")) {
			model.markSource = values.getAsString("color_argb_foreground");
		}
		if (values.containsKey("reference_time")) {
			model.updatedAt = values.getAsLong("reference_time");
		}
		return model;
	}

	/**
	 * _id is included only when rowId is set. With ignoreNull false, null strings and a null
	 * referenceTime go in as NULL, but a null colorFill goes in as 0.
	 */
	@Override
	public ContentValues fillValues(MarkHistory model, ContentValues values, boolean ignoreNull) {
		if (model.rowId != null) {
			values.put("_id", model.rowId);
		}
		if (!ignoreNull || model.rowId9 != null) {
			values.put("text", model.rowId9);
		}
		if (!ignoreNull || model.markId != null) {
			values.put("shape", model.markId);
		}
		if (!ignoreNull || model.markName != null) {
			values.put("color_id", model.markName);
		}
		if (!ignoreNull || model.pinned != null) {
			// true becomes 1; false and null become 0, so a null flag read back through
			// applyValues is false, not null.
			values.put("color_fill", model.pinned == null || !model.pinned ? 0 : 1);
		}
		if (!ignoreNull || model.markColor != null) {
			values.put("color_argb_frame", model.markColor);
		}
		if (!ignoreNull || model.markLabel != null) {
			values.put("color_argb_background", model.markLabel);
		}
		if (!ignoreNull || model.markSource != null) {
			values.put("color_argb_foreground", model.markSource);
		}
		if (!ignoreNull || model.updatedAt != null) {
			values.put("reference_time", model.updatedAt);
		}
		return values;
	}

	/**
	 * Same rules as toValues. c limits output to the named columns, and a null c allows them all.
	 */
	@Override
	public ContentValues fillValuesFiltered(MarkHistory model, ContentValues values, boolean ignoreNull, Set<String> c) {
		if (model.rowId != null && (c == null || c.contains("_id"))) {
			values.put("_id", model.rowId);
		}
		if ((!ignoreNull || model.rowId9 != null) && (c == null || c.contains("text"))) {
			values.put("text", model.rowId9);
		}
		if ((!ignoreNull || model.markId != null) && (c == null || c.contains("shape"))) {
			values.put("shape", model.markId);
		}
		if ((!ignoreNull || model.markName != null) && (c == null || c.contains("color_id"))) {
			values.put("color_id", model.markName);
		}
		if ((!ignoreNull || model.pinned != null) && (c == null || c.contains("color_fill"))) {
			values.put("color_fill", model.pinned == null || !model.pinned ? 0 : 1);
		}
		if ((!ignoreNull || model.markColor != null) && (c == null || c.contains("color_argb_frame"))) {
			values.put("color_argb_frame", model.markColor);
		}
		if ((!ignoreNull || model.markLabel != null) && (c == null || c.contains("color_argb_background"))) {
			values.put("color_argb_background", model.markLabel);
		}
		if ((!ignoreNull || model.markSource != null) && (c == null || c.contains("color_argb_foreground"))) {
			values.put("color_argb_foreground", model.markSource);
		}
		if ((!ignoreNull || model.updatedAt != null) && (c == null || c.contains("reference_time"))) {
			values.put("reference_time", model.updatedAt);
		}
		return values;
	}

	@Override
	public RowMapper<MarkHistory> createMapper() {
		return rowHandler;
	}

	public static class MarkHistoryRowHandler implements RowMapper<MarkHistory> {
		@Override
		public MarkHistory newEntity() {
			return new MarkHistory();
		}

		@Override
		public String[] getColumns() {
			return projection;
		}

		/**
		 * referenceTime keeps its previous value when its column is NULL. Every other field is set
		 * to null in that case.
		 */
		@Override
		public void readRow(Cursor c, MarkHistory model) {
			model.rowId = c.isNull(0) ? null : c.getLong(0);
			model.rowId9 = c.isNull(1) ? null : c.getString(1);
			model.markId = c.isNull(2) ? null : c.getString(2);
			model.markName = c.isNull(3) ? null : c.getString(3);
			// A NULL color_fill stays null here instead of becoming false.
			model.pinned = c.isNull(4) ? null : SqlUtils.intToBoolean(c.getInt(4));
			model.markColor = c.isNull(5) ? null : c.getString(5);
			model.markLabel = c.isNull(6) ? null : c.getString(6);
			model.markSource = c.isNull(7) ? null : c.getString(7);
			if (!c.isNull(8)) model.updatedAt = c.getLong(8);
		}
	}
}
