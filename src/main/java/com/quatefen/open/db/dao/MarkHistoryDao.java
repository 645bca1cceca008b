/*
 * Converts mark_histories rows between MarkHistory models, ContentValues and Cursor rows for the
 * TableDao base class. Most fields map to columns of the same meaning. The exception is colorFill,
 * a Boolean stored as an integer 0 or 1, whose null handling differs by direction. Writing a null
 * colorFill stores 0, merging turns a null value into false, and readRow keeps NULL as null.
 * readRow depends on the order of the projection array. createMapper returns a single shared
 * static handler, which holds no state.
 */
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

public class MarkHistoryDao extends TableDao<MarkHistory> {
	public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/markhistory");
	/**
	 * readRow reads by these positions, e.g. text at 1, color_fill at 4 and reference_time at 8.
	 * Reordering or inserting a column means updating every index in readRow.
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
		// Only keys present in values are copied. A present key with a null value clears a String
		// or Long field.
		if (values.containsKey("_id")) {
			model.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("text")) {
			model.text = values.getAsString("text");
		}
		if (values.containsKey("shape")) {
			model.shape = values.getAsString("shape");
		}
		if (values.containsKey("color_id")) {
			model.colorId = values.getAsString("color_id");
		}
		if (values.containsKey("color_fill")) {
			// color_fill never merges as null. A null or 0 value gives false and any other integer
			// gives true, e.g. 2 gives true.
			model.colorFill = (values.getAsInteger("color_fill") == null || values.getAsInteger("color_fill") == 0) ? false : true;
		}
		if (values.containsKey("color_argb_frame")) {
			model.colorArgbFrame = values.getAsString("color_argb_frame");
		}
		if (values.containsKey("color_argb_background")) {
			model.colorArgbBackground = values.getAsString("color_argb_background");
		}
		if (values.containsKey("color_argb_foreground")) {
			model.colorArgbForeground = values.getAsString("color_argb_foreground");
		}
		if (values.containsKey("reference_time")) {
			model.referenceTime = values.getAsLong("reference_time");
		}
		return model;
	}

	@Override
	public ContentValues fillValues(MarkHistory model, ContentValues values, boolean ignoreNull) {
		// The id is put only when non-null, even if ignoreNull is false.
		if (model.rowId != null) {
			values.put("_id", model.rowId);
		}
		// When ignoreNull is true, null fields are skipped so an update leaves those columns
		// alone. When it is false, they are written as SQL NULL.
		if (!ignoreNull || model.text != null) {
			values.put("text", model.text);
		}
		if (!ignoreNull || model.shape != null) {
			values.put("shape", model.shape);
		}
		if (!ignoreNull || model.colorId != null) {
			values.put("color_id", model.colorId);
		}
		if (!ignoreNull || model.colorFill != null) {
			// A null colorFill is written as 0, not NULL, when ignoreNull is false, so it reads
			// back as false rather than null.
			values.put("color_fill", model.colorFill == null || !model.colorFill ? 0 : 1);
		}
		if (!ignoreNull || model.colorArgbFrame != null) {
			values.put("color_argb_frame", model.colorArgbFrame);
		}
		if (!ignoreNull || model.colorArgbBackground != null) {
			values.put("color_argb_background", model.colorArgbBackground);
		}
		if (!ignoreNull || model.colorArgbForeground != null) {
			values.put("color_argb_foreground", model.colorArgbForeground);
		}
		if (!ignoreNull || model.referenceTime != null) {
			values.put("reference_time", model.referenceTime);
		}
		return values;
	}

	@Override
	public ContentValues fillValuesFiltered(MarkHistory model, ContentValues values, boolean ignoreNull, Set<String> c) {
		// A null c means no filter. Otherwise only the column names listed in c are written, and
		// each still needs to pass the null rule. For example, c = {"shape", "color_fill"} with
		// ignoreNull true and shape null writes only color_fill.
		if (model.rowId != null && (c == null || c.contains("_id"))) {
			values.put("_id", model.rowId);
		}
		if ((!ignoreNull || model.text != null) && (c == null || c.contains("text"))) {
			values.put("text", model.text);
		}
		if ((!ignoreNull || model.shape != null) && (c == null || c.contains("shape"))) {
			values.put("shape", model.shape);
		}
		if ((!ignoreNull || model.colorId != null) && (c == null || c.contains("color_id"))) {
			values.put("color_id", model.colorId);
		}
		if ((!ignoreNull || model.colorFill != null) && (c == null || c.contains("color_fill"))) {
			values.put("color_fill", model.colorFill == null || !model.colorFill ? 0 : 1);
		}
		if ((!ignoreNull || model.colorArgbFrame != null) && (c == null || c.contains("color_argb_frame"))) {
			values.put("color_argb_frame", model.colorArgbFrame);
		}
		if ((!ignoreNull || model.colorArgbBackground != null) && (c == null || c.contains("color_argb_background"))) {
			values.put("color_argb_background", model.colorArgbBackground);
		}
		if ((!ignoreNull || model.colorArgbForeground != null) && (c == null || c.contains("color_argb_foreground"))) {
			values.put("color_argb_foreground", model.colorArgbForeground);
		}
		if ((!ignoreNull || model.referenceTime != null) && (c == null || c.contains("reference_time"))) {
			values.put("reference_time", model.referenceTime);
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

		@Override
		public void readRow(Cursor c, MarkHistory model) {
			// Columns 0 to 7 overwrite their field, turning NULL into null. Column 4 goes through
			// SqlUtils.intToBoolean.
			model.rowId = c.isNull(0) ? null : c.getLong(0);
			model.text = c.isNull(1) ? null : c.getString(1);
			model.shape = c.isNull(2) ? null : c.getString(2);
			model.colorId = c.isNull(3) ? null : c.getString(3);
			model.colorFill = c.isNull(4) ? null : SqlUtils.intToBoolean(c.getInt(4));
			model.colorArgbFrame = c.isNull(5) ? null : c.getString(5);
			model.colorArgbBackground = c.isNull(6) ? null : c.getString(6);
			model.colorArgbForeground = c.isNull(7) ? null : c.getString(7);
			// referenceTime alone keeps its earlier value when column 8 is NULL, so a reused model
			// can carry a time over from a previous row.
			if (!c.isNull(8)) model.referenceTime = c.getLong(8);
		}
	}
}
