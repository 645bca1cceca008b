/*
 * Converts product_icons rows between ProductIcon models, ContentValues and Cursor rows for the
 * TableDao base class. Each row ties a productId to a sequence number and an iconUrl. The
 * projection array gives the column order that readRow reads by index. The other methods match
 * columns by name. createMapper returns one shared static handler, which keeps no state.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.ProductIcon;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

public class ProductIconDao extends TableDao<ProductIcon> {
	public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/producticon");
	public static final String[] projection = new String[] {
		"_id", "product_id", "sequence", "icon_url"
	};

	public static final ProductIconRowHandler rowHandler = new ProductIconRowHandler();

	@Override
	public String getTableName() {
		return "product_icons";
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
		// For example, id 3 gives contentUri with /3 appended.
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public ProductIcon mergeValues(ProductIcon model, ContentValues values) {
		// Only keys present in values are applied. A present key holding null sets that field to
		// null.
		if (values.containsKey("_id")) {
			model.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("product_id")) {
			model.productId = values.getAsString("product_id");
		}
		if (values.containsKey("sequence")) {
			// sequence is read as a Long, so an integer stored in values is widened, e.g. Integer
			// 2 becomes 2L.
			model.sequence = values.getAsLong("sequence");
		}
		if (values.containsKey("icon_url")) {
			model.iconUrl = values.getAsString("icon_url");
		}
		return model;
	}

	@Override
	public ContentValues fillValues(ProductIcon model, ContentValues values, boolean ignoreNull) {
		// The id is put only when it is set. The other three fields are left out when null only if
		// ignoreNull is true, and are otherwise written as SQL NULL.
		if (model.rowId != null) {
			values.put("_id", model.rowId);
		}
		if (!ignoreNull || model.productId != null) {
			values.put("product_id", model.productId);
		}
		if (!ignoreNull || model.sequence != null) {
			values.put("sequence", model.sequence);
		}
		if (!ignoreNull || model.iconUrl != null) {
			values.put("icon_url", model.iconUrl);
		}
		return values;
	}

	@Override
	public ContentValues fillValuesFiltered(ProductIcon model, ContentValues values, boolean ignoreNull, Set<String> c) {
		// With a null c every column passes. Otherwise a column must also be named in c, e.g. c =
		// {"icon_url"} writes only the icon URL.
		if (model.rowId != null && (c == null || c.contains("_id"))) {
			values.put("_id", model.rowId);
		}
		if ((!ignoreNull || model.productId != null) && (c == null || c.contains("product_id"))) {
			values.put("product_id", model.productId);
		}
		if ((!ignoreNull || model.sequence != null) && (c == null || c.contains("sequence"))) {
			values.put("sequence", model.sequence);
		}
		if ((!ignoreNull || model.iconUrl != null) && (c == null || c.contains("icon_url"))) {
			values.put("icon_url", model.iconUrl);
		}
		return values;
	}

	@Override
	public RowMapper<ProductIcon> createMapper() {
		return rowHandler;
	}

	public static class ProductIconRowHandler implements RowMapper<ProductIcon> {
		@Override
		public ProductIcon newEntity() {
			return new ProductIcon();
		}

		@Override
		public String[] getColumns() {
			return projection;
		}

		@Override
		public void readRow(Cursor c, ProductIcon model) {
			// rowId is always overwritten. productId, sequence and iconUrl are set only for
			// non-NULL columns, so on a reused model they keep their earlier values.
			model.rowId = c.isNull(0) ? null : c.getLong(0);
			if (!c.isNull(1)) model.productId = c.getString(1);
			if (!c.isNull(2)) model.sequence = c.getLong(2);
			if (!c.isNull(3)) model.iconUrl = c.getString(3);
		}
	}
}
