/*
 * Converts input_histories rows between InputHistory models, ContentValues and Cursor rows for the
 * TableDao base class. The projection array fixes the column order. readRow reads columns by their
 * position in that array, while the other mapping methods use column names, so the two must stay
 * in step. createMapper hands out one shared static row handler, which holds no state.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.InputHistory;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

public class InputHistoryDao extends TableDao<InputHistory> {
	public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/inputhistory");
	public static final String[] projection = new String[] {
		"_id", "type", "text", "reference_time"
	};

	public static final InputHistoryRowHandler rowHandler = new InputHistoryRowHandler();

	@Override
	public String getTableName() {
		return "input_histories";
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
		// The id is appended as a last path segment, e.g. id 7 gives contentUri followed by /7.
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public InputHistory mergeValues(InputHistory model, ContentValues values) {
		// Only keys present in values are copied. A present key holding null sets the field to
		// null, and absent keys leave the model unchanged, so a partial set of values updates only
		// those fields.
		if (values.containsKey("_id")) {
			model.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("type")) {
			model.type = values.getAsInteger("type");
		}
		if (values.containsKey("text")) {
			model.text = values.getAsString("text");
		}
		if (values.containsKey("reference_time")) {
			model.usedAt = values.getAsLong("reference_time");
		}
		return model;
	}

	@Override
	public ContentValues fillValues(InputHistory model, ContentValues values, boolean ignoreNull) {
		// The id is put only when it is set, whatever ignoreNull says, so a null id never reaches
		// the values.
		if (model.rowId != null) {
			values.put("_id", model.rowId);
		}
		// With ignoreNull false, a null field is still put as SQL NULL. With ignoreNull true it is
		// left out, so an update leaves that column as it was.
		if (!ignoreNull || model.type != null) {
			values.put("type", model.type);
		}
		if (!ignoreNull || model.text != null) {
			values.put("text", model.text);
		}
		if (!ignoreNull || model.usedAt != null) {
			values.put("reference_time", model.usedAt);
		}
		return values;
	}

	@Override
	public ContentValues fillValuesFiltered(InputHistory model, ContentValues values, boolean ignoreNull, Set<String> c) {
		// A null column set turns filtering off. Otherwise a column is written only when c names
		// it and the null rule also allows it, e.g. c = {"text"} writes at most text.
		if (model.rowId != null && (c == null || c.contains("_id"))) {
			values.put("_id", model.rowId);
		}
		if ((!ignoreNull || model.type != null) && (c == null || c.contains("type"))) {
			values.put("type", model.type);
		}
		if ((!ignoreNull || model.text != null) && (c == null || c.contains("text"))) {
			values.put("text", model.text);
		}
		if ((!ignoreNull || model.usedAt != null) && (c == null || c.contains("reference_time"))) {
			values.put("reference_time", model.usedAt);
		}
		return values;
	}

	@Override
	public RowMapper<InputHistory> createMapper() {
		return rowHandler;
	}

	public static class InputHistoryRowHandler implements RowMapper<InputHistory> {
		@Override
		public InputHistory newEntity() {
			return new InputHistory();
		}

		@Override
		public String[] getColumns() {
			return projection;
		}

		@Override
		public void readRow(Cursor c, InputHistory model) {
			// Indexes 0 to 3 follow projection. rowId is always overwritten, but type, text and
			// usedAt keep their earlier values when their column is NULL, which matters when one
			// model is reused for several rows.
			model.rowId = c.isNull(0) ? null : c.getLong(0);
			if (!c.isNull(1)) model.type = c.getInt(1);
			if (!c.isNull(2)) model.text = c.getString(2);
			if (!c.isNull(3)) model.usedAt = c.getLong(3);
		}
	}
}
