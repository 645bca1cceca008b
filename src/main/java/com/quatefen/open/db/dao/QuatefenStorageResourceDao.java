/*
 * Converts each row among ContentValues, Cursor rows and the model for the TableDao base class.
 * Three model fields are stored under columns with other names: size in event_content_id, path in
 * url and mimeType in account. mergeValues, fillValues, fillValuesFiltered and readRow each repeat
 * these pairings, so they have to change together. readRow reads by position in the projection
 * array. createMapper returns a single shared static handler, which holds no state.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.QuatefenStorageResource;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * Reads and writes quatefen_storage_resources rows (event_id, event_content_id, url, account) as
 * QuatefenStorageResource models.
 */
public class QuatefenStorageResourceDao extends TableDao<QuatefenStorageResource> {
	/**
	 * The path segment of this URI is its own literal, separate from the name returned by
	 * getTableName. uriForId builds row URIs from this URI alone.
	 */
	public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/jortestorageresource");
	/**
	 * These positions are the ones readRow uses: event_id at 1, event_content_id at 2, url at 3
	 * and account at 4.
	 */
	public static final String[] projection = new String[] {
		"_id", "event_id", "event_content_id", "url", "account"
	};

	public static final QuatefenStorageResourceRowHandler rowHandler = new QuatefenStorageResourceRowHandler();

	@Override
	public String getTableName() {
		return "quatefen_storage_resources";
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
	public QuatefenStorageResource mergeValues(QuatefenStorageResource model, ContentValues values) {
		// A key present in values sets its field, even to null. Missing keys leave the field as it
		// was.
		if (values.containsKey("_id")) {
			model.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("event_id")) {
			model.eventId = values.getAsLong("event_id");
		}
		if (values.containsKey("event_content_id")) {
			// event_content_id is read into size, and url and account below fill path and
			// mimeType.
			model.size = values.getAsLong("event_content_id");
		}
		if (values.containsKey("url")) {
			model.path = values.getAsString("url");
		}
		if (values.containsKey("account")) {
			model.mimeType = values.getAsString("account");
		}
		return model;
	}

	@Override
	public ContentValues fillValues(QuatefenStorageResource model, ContentValues values, boolean ignoreNull) {
		// The id is put only when set. Other null fields are skipped when ignoreNull is true, or
		// written as SQL NULL otherwise.
		if (model.rowId != null) {
			values.put("_id", model.rowId);
		}
		if (!ignoreNull || model.eventId != null) {
			values.put("event_id", model.eventId);
		}
		if (!ignoreNull || model.size != null) {
			values.put("event_content_id", model.size);
		}
		if (!ignoreNull || model.path != null) {
			values.put("url", model.path);
		}
		if (!ignoreNull || model.mimeType != null) {
			values.put("account", model.mimeType);
		}
		return values;
	}

	@Override
	public ContentValues fillValuesFiltered(QuatefenStorageResource model, ContentValues values, boolean ignoreNull, Set<String> c) {
		// Filtering uses column names, so writing only path needs c = {"url"}. A null c disables
		// the filter.
		if (model.rowId != null && (c == null || c.contains("_id"))) {
			values.put("_id", model.rowId);
		}
		if ((!ignoreNull || model.eventId != null) && (c == null || c.contains("event_id"))) {
			values.put("event_id", model.eventId);
		}
		if ((!ignoreNull || model.size != null) && (c == null || c.contains("event_content_id"))) {
			values.put("event_content_id", model.size);
		}
		if ((!ignoreNull || model.path != null) && (c == null || c.contains("url"))) {
			values.put("url", model.path);
		}
		if ((!ignoreNull || model.mimeType != null) && (c == null || c.contains("account"))) {
			values.put("account", model.mimeType);
		}
		return values;
	}

	@Override
	public RowMapper<QuatefenStorageResource> createMapper() {
		return rowHandler;
	}

	public static class QuatefenStorageResourceRowHandler implements RowMapper<QuatefenStorageResource> {
		@Override
		public QuatefenStorageResource newEntity() {
			return new QuatefenStorageResource();
		}

		@Override
		public String[] getColumns() {
			return projection;
		}

		@Override
		public void readRow(Cursor c, QuatefenStorageResource model) {
			// rowId is always overwritten. The other four fields are set only when their column is
			// non-NULL, so a reused model keeps its earlier values for NULL columns.
			model.rowId = c.isNull(0) ? null : c.getLong(0);
			if (!c.isNull(1)) model.eventId = c.getLong(1);
			if (!c.isNull(2)) model.size = c.getLong(2);
			if (!c.isNull(3)) model.path = c.getString(3);
			if (!c.isNull(4)) model.mimeType = c.getString(4);
		}
	}
}
