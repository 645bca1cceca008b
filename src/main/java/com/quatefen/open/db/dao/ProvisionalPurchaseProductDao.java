/*
 * Converts provisional_purchase_products rows between ProvisionalPurchaseProduct models,
 * ContentValues and Cursor rows for the TableDao base class. Most column names differ from the
 * field names they fill: content_type holds productType, billing_info holds state, premium holds
 * trial, download_url holds productCode, etag holds title, cache_file holds price, product_name
 * holds orderId and deleted holds restored. mergeValues, fillValues, fillValuesFiltered and
 * readRow each repeat this pairing, so a change to one must be made in all four. readRow also
 * depends on the order of the projection array. One shared static handler, which keeps no state,
 * serves every instance.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.ProvisionalPurchaseProduct;

import java.util.Set;

import app.db.args.SqlUtils;
import app.dao.RowMapper;
import app.dao.TableDao;

public class ProvisionalPurchaseProductDao extends TableDao<ProvisionalPurchaseProduct> {
	public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/provisionalpurchaseproduct");
	/**
	 * readRow reads these by position, from _id at 0 to deleted at 14. The order here and the
	 * indexes there must move together.
	 */
	public static final String[] projection = new String[] {
		"_id", "product_id", "content_type", "billing_info", "premium", "expiration_date", "download_url", "etag", "cache_file", "last_request_time", "product_name", "metadata", "download_time", "modified_time", "deleted"
	};

	public static final ProvisionalPurchaseProductRowHandler rowHandler = new ProvisionalPurchaseProductRowHandler();

	@Override
	public String getTableName() {
		return "provisional_purchase_products";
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
	public ProvisionalPurchaseProduct mergeValues(ProvisionalPurchaseProduct model, ContentValues values) {
		// Each present key overwrites its field, including with null. Absent keys leave the field
		// unchanged.
		if (values.containsKey("_id")) {
			model.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("product_id")) {
			model.productId = values.getAsString("product_id");
		}
		if (values.containsKey("content_type")) {
			model.productType = values.getAsInteger("content_type");
		}
		if (values.containsKey("billing_info")) {
			model.state = values.getAsInteger("billing_info");
		}
		if (values.containsKey("premium")) {
			// premium becomes trial and is never null after a merge. A null or 0 value gives false
			// and any other integer gives true.
			model.trial = (values.getAsInteger("premium") == null || values.getAsInteger("premium") == 0) ? false : true;
		}
		if (values.containsKey("expiration_date")) {
			model.expiresAt = values.getAsLong("expiration_date");
		}
		if (values.containsKey("download_url")) {
			// The remaining pairs copy by column name into differently named fields: download_url
			// into productCode, etag into title, cache_file into price, last_request_time into
			// purchasedAt, product_name into orderId, metadata into receiptData, download_time
			// into startTime and modified_time into endTime.
			model.productCode = values.getAsString("download_url");
		}
		if (values.containsKey("etag")) {
			model.title = values.getAsString("etag");
		}
		if (values.containsKey("cache_file")) {
			model.price = values.getAsString("cache_file");
		}
		if (values.containsKey("last_request_time")) {
			model.purchasedAt = values.getAsLong("last_request_time");
		}
		if (values.containsKey("product_name")) {
			model.orderId = values.getAsString("product_name");
		}
		if (values.containsKey("metadata")) {
			model.receiptData = values.getAsString("metadata");
		}
		if (values.containsKey("download_time")) {
			model.startTime = values.getAsLong("download_time");
		}
		if (values.containsKey("modified_time")) {
			model.endTime = values.getAsLong("modified_time");
		}
		if (values.containsKey("deleted")) {
			// deleted becomes restored under the same rule as premium, e.g. 0 gives false and 1
			// gives true.
			model.restored = (values.getAsInteger("deleted") == null || values.getAsInteger("deleted") == 0) ? false : true;
		}
		return model;
	}

	@Override
	public ContentValues fillValues(ProvisionalPurchaseProduct model, ContentValues values, boolean ignoreNull) {
		// The id is written only when non-null, even if ignoreNull is false.
		if (model.rowId != null) {
			values.put("_id", model.rowId);
		}
		// ignoreNull true skips null fields so an update keeps the stored values. False writes
		// them as SQL NULL.
		if (!ignoreNull || model.productId != null) {
			values.put("product_id", model.productId);
		}
		if (!ignoreNull || model.productType != null) {
			values.put("content_type", model.productType);
		}
		if (!ignoreNull || model.state != null) {
			values.put("billing_info", model.state);
		}
		if (!ignoreNull || model.trial != null) {
			// A null trial is stored as 0 rather than NULL, so it reads back as false.
			values.put("premium", model.trial == null || !model.trial ? 0 : 1);
		}
		if (!ignoreNull || model.expiresAt != null) {
			values.put("expiration_date", model.expiresAt);
		}
		if (!ignoreNull || model.productCode != null) {
			values.put("download_url", model.productCode);
		}
		if (!ignoreNull || model.title != null) {
			values.put("etag", model.title);
		}
		if (!ignoreNull || model.price != null) {
			values.put("cache_file", model.price);
		}
		if (!ignoreNull || model.purchasedAt != null) {
			values.put("last_request_time", model.purchasedAt);
		}
		if (!ignoreNull || model.orderId != null) {
			values.put("product_name", model.orderId);
		}
		if (!ignoreNull || model.receiptData != null) {
			values.put("metadata", model.receiptData);
		}
		if (!ignoreNull || model.startTime != null) {
			values.put("download_time", model.startTime);
		}
		if (!ignoreNull || model.endTime != null) {
			values.put("modified_time", model.endTime);
		}
		if (!ignoreNull || model.restored != null) {
			// A null restored is likewise stored as 0 when ignoreNull is false.
			values.put("deleted", model.restored == null || !model.restored ? 0 : 1);
		}
		return values;
	}

	@Override
	public ContentValues fillValuesFiltered(ProvisionalPurchaseProduct model, ContentValues values, boolean ignoreNull, Set<String> c) {
		// c holds column names, not field names. Limiting a write to title means c must contain
		// "etag", and limiting it to price means c must contain "cache_file". A null c writes
		// every column that passes the null rule.
		if (model.rowId != null && (c == null || c.contains("_id"))) {
			values.put("_id", model.rowId);
		}
		if ((!ignoreNull || model.productId != null) && (c == null || c.contains("product_id"))) {
			values.put("product_id", model.productId);
		}
		if ((!ignoreNull || model.productType != null) && (c == null || c.contains("content_type"))) {
			values.put("content_type", model.productType);
		}
		if ((!ignoreNull || model.state != null) && (c == null || c.contains("billing_info"))) {
			values.put("billing_info", model.state);
		}
		if ((!ignoreNull || model.trial != null) && (c == null || c.contains("premium"))) {
			values.put("premium", model.trial == null || !model.trial ? 0 : 1);
		}
		if ((!ignoreNull || model.expiresAt != null) && (c == null || c.contains("expiration_date"))) {
			values.put("expiration_date", model.expiresAt);
		}
		if ((!ignoreNull || model.productCode != null) && (c == null || c.contains("download_url"))) {
			values.put("download_url", model.productCode);
		}
		if ((!ignoreNull || model.title != null) && (c == null || c.contains("etag"))) {
			values.put("etag", model.title);
		}
		if ((!ignoreNull || model.price != null) && (c == null || c.contains("cache_file"))) {
			values.put("cache_file", model.price);
		}
		if ((!ignoreNull || model.purchasedAt != null) && (c == null || c.contains("last_request_time"))) {
			values.put("last_request_time", model.purchasedAt);
		}
		if ((!ignoreNull || model.orderId != null) && (c == null || c.contains("product_name"))) {
			values.put("product_name", model.orderId);
		}
		if ((!ignoreNull || model.receiptData != null) && (c == null || c.contains("metadata"))) {
			values.put("metadata", model.receiptData);
		}
		if ((!ignoreNull || model.startTime != null) && (c == null || c.contains("download_time"))) {
			values.put("download_time", model.startTime);
		}
		if ((!ignoreNull || model.endTime != null) && (c == null || c.contains("modified_time"))) {
			values.put("modified_time", model.endTime);
		}
		if ((!ignoreNull || model.restored != null) && (c == null || c.contains("deleted"))) {
			values.put("deleted", model.restored == null || !model.restored ? 0 : 1);
		}
		return values;
	}

	@Override
	public RowMapper<ProvisionalPurchaseProduct> createMapper() {
		return rowHandler;
	}

	public static class ProvisionalPurchaseProductRowHandler implements RowMapper<ProvisionalPurchaseProduct> {
		@Override
		public ProvisionalPurchaseProduct newEntity() {
			return new ProvisionalPurchaseProduct();
		}

		@Override
		public String[] getColumns() {
			return projection;
		}

		@Override
		public void readRow(Cursor c, ProvisionalPurchaseProduct model) {
			// Most columns overwrite their field and turn NULL into null. Columns 4 and 14 go
			// through SqlUtils.intToBoolean.
			model.rowId = c.isNull(0) ? null : c.getLong(0);
			// productId keeps its earlier value when column 1 is NULL.
			if (!c.isNull(1)) model.productId = c.getString(1);
			model.productType = c.isNull(2) ? null : c.getInt(2);
			model.state = c.isNull(3) ? null : c.getInt(3);
			model.trial = c.isNull(4) ? null : SqlUtils.intToBoolean(c.getInt(4));
			model.expiresAt = c.isNull(5) ? null : c.getLong(5);
			model.productCode = c.isNull(6) ? null : c.getString(6);
			model.title = c.isNull(7) ? null : c.getString(7);
			model.price = c.isNull(8) ? null : c.getString(8);
			model.purchasedAt = c.isNull(9) ? null : c.getLong(9);
			model.orderId = c.isNull(10) ? null : c.getString(10);
			model.receiptData = c.isNull(11) ? null : c.getString(11);
			// startTime and endTime also keep earlier values on NULL, unlike the other nullable
			// columns, so a reused model can carry them over from another row.
			if (!c.isNull(12)) model.startTime = c.getLong(12);
			if (!c.isNull(13)) model.endTime = c.getLong(13);
			model.restored = c.isNull(14) ? null : SqlUtils.intToBoolean(c.getInt(14));
		}
	}
}
