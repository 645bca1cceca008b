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

/**
 * Reads and writes provisional_purchase_products rows as ProvisionalPurchaseProduct models.
 * premium and deleted are booleans stored as the integers 0 and 1.
 */
public class ProvisionalPurchaseProductDao extends TableDao<ProvisionalPurchaseProduct> {
	public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/provisionalpurchaseproduct");
	/**
	 * fromCursor depends on this order, indices 0 to 14. Changing an entry here means changing the
	 * matching index there.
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

	/**
	 * Only keys present in values are applied. A present key with a null value clears its field,
	 * except premium and deleted, which become false.
	 */
	@Override
	public ProvisionalPurchaseProduct mergeValues(ProvisionalPurchaseProduct model, ContentValues values) {
		if (values.containsKey("_id")) {
			model.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("product_id")) {
			model.productId = values.getAsString("product_id");
		}
		if (values.containsKey("content_type")) {
			model.contentType = values.getAsInteger("content_type");
		}
		if (values.containsKey("billing_info")) {
			model.billingInfo = values.getAsInteger("billing_info");
		}
		// Non-zero means true; null and 0 both give false.
		if (values.containsKey("premium")) {
			model.premium = (values.getAsInteger("premium") == null || values.getAsInteger("premium") == 0) ? false : true;
		}
		// The column is named expiration_date, but the field is expiresAt.
		if (values.containsKey("expiration_date")) {
			model.expirationDate = values.getAsLong("expiration_date");
		}
		if (values.containsKey("download_url")) {
			model.downloadUrl = values.getAsString("download_url");
		}
		if (values.containsKey("etag")) {
			model.etag = values.getAsString("etag");
		}
		if (values.containsKey("cache_file")) {
			model.cacheFile = values.getAsString("cache_file");
		}
		if (values.containsKey("last_request_time")) {
			model.lastRequestTime = values.getAsLong("last_request_time");
		}
		if (values.containsKey("product_name")) {
			model.productName = values.getAsString("product_name");
		}
		if (values.containsKey("metadata")) {
			model.metadata = values.getAsString("metadata");
		}
		if (values.containsKey("download_time")) {
			model.downloadTime = values.getAsLong("download_time");
		}
		if (values.containsKey("modified_time")) {
			model.modifiedTime = values.getAsLong("modified_time");
		}
		if (values.containsKey("deleted")) {
			model.deleted = (values.getAsInteger("deleted") == null || values.getAsInteger("deleted") == 0) ? false : true;
		}
		return model;
	}

	/**
	 * _id is written only when rowId is set. With ignoreNull false, null fields go in as NULL,
	 * except premium and deleted, which go in as 0.
	 */
	@Override
	public ContentValues fillValues(ProvisionalPurchaseProduct model, ContentValues values, boolean ignoreNull) {
		if (model.rowId != null) {
			values.put("_id", model.rowId);
		}
		if (!ignoreNull || model.productId != null) {
			values.put("product_id", model.productId);
		}
		if (!ignoreNull || model.contentType != null) {
			values.put("content_type", model.contentType);
		}
		if (!ignoreNull || model.billingInfo != null) {
			values.put("billing_info", model.billingInfo);
		}
		if (!ignoreNull || model.premium != null) {
			// true becomes 1, and false and null both become 0, so this column never receives NULL
			// from here.
			values.put("premium", model.premium == null || !model.premium ? 0 : 1);
		}
		if (!ignoreNull || model.expirationDate != null) {
			values.put("expiration_date", model.expirationDate);
		}
		if (!ignoreNull || model.downloadUrl != null) {
			values.put("download_url", model.downloadUrl);
		}
		if (!ignoreNull || model.etag != null) {
			values.put("etag", model.etag);
		}
		if (!ignoreNull || model.cacheFile != null) {
			values.put("cache_file", model.cacheFile);
		}
		if (!ignoreNull || model.lastRequestTime != null) {
			values.put("last_request_time", model.lastRequestTime);
		}
		if (!ignoreNull || model.productName != null) {
			values.put("product_name", model.productName);
		}
		if (!ignoreNull || model.metadata != null) {
			values.put("metadata", model.metadata);
		}
		if (!ignoreNull || model.downloadTime != null) {
			values.put("download_time", model.downloadTime);
		}
		if (!ignoreNull || model.modifiedTime != null) {
			values.put("modified_time", model.modifiedTime);
		}
		if (!ignoreNull || model.deleted != null) {
			values.put("deleted", model.deleted == null || !model.deleted ? 0 : 1);
		}
		return values;
	}

	/**
	 * Same rules as toValues, further limited to the column names in c; a null c means every
	 * column.
	 */
	@Override
	public ContentValues fillValuesFiltered(ProvisionalPurchaseProduct model, ContentValues values, boolean ignoreNull, Set<String> c) {
		if (model.rowId != null && (c == null || c.contains("_id"))) {
			values.put("_id", model.rowId);
		}
		if ((!ignoreNull || model.productId != null) && (c == null || c.contains("product_id"))) {
			values.put("product_id", model.productId);
		}
		if ((!ignoreNull || model.contentType != null) && (c == null || c.contains("content_type"))) {
			values.put("content_type", model.contentType);
		}
		if ((!ignoreNull || model.billingInfo != null) && (c == null || c.contains("billing_info"))) {
			values.put("billing_info", model.billingInfo);
		}
		if ((!ignoreNull || model.premium != null) && (c == null || c.contains("premium"))) {
			values.put("premium", model.premium == null || !model.premium ? 0 : 1);
		}
		if ((!ignoreNull || model.expirationDate != null) && (c == null || c.contains("expiration_date"))) {
			values.put("expiration_date", model.expirationDate);
		}
		if ((!ignoreNull || model.downloadUrl != null) && (c == null || c.contains("download_url"))) {
			values.put("download_url", model.downloadUrl);
		}
		if ((!ignoreNull || model.etag != null) && (c == null || c.contains("etag"))) {
			values.put("etag", model.etag);
		}
		if ((!ignoreNull || model.cacheFile != null) && (c == null || c.contains("cache_file"))) {
			values.put("cache_file", model.cacheFile);
		}
		if ((!ignoreNull || model.lastRequestTime != null) && (c == null || c.contains("last_request_time"))) {
			values.put("last_request_time", model.lastRequestTime);
		}
		if ((!ignoreNull || model.productName != null) && (c == null || c.contains("product_name"))) {
			values.put("product_name", model.productName);
		}
		if ((!ignoreNull || model.metadata != null) && (c == null || c.contains("metadata"))) {
			values.put("metadata", model.metadata);
		}
		if ((!ignoreNull || model.downloadTime != null) && (c == null || c.contains("download_time"))) {
			values.put("download_time", model.downloadTime);
		}
		if ((!ignoreNull || model.modifiedTime != null) && (c == null || c.contains("modified_time"))) {
			values.put("modified_time", model.modifiedTime);
		}
		if ((!ignoreNull || model.deleted != null) && (c == null || c.contains("deleted"))) {
			values.put("deleted", model.deleted == null || !model.deleted ? 0 : 1);
		}
		return values;
	}

	@Override
	public RowMapper<ProvisionalPurchaseProduct> createMapper() {
		return rowHandler;
	}

	/**
	 * The handler keeps no state, so the single static rowHandler instance can be shared.
	 */
	public static class ProvisionalPurchaseProductRowHandler implements RowMapper<ProvisionalPurchaseProduct> {
		@Override
		public ProvisionalPurchaseProduct newEntity() {
			return new ProvisionalPurchaseProduct();
		}

		@Override
		public String[] getColumns() {
			return projection;
		}

		/**
		 * Most columns read as NULL set their field to null. productId, downloadTime and
		 * modifiedTime are assigned only when non-NULL, so they keep whatever the entity already
		 * held.
		 */
		@Override
		public void readRow(Cursor c, ProvisionalPurchaseProduct model) {
			model.rowId = c.isNull(0) ? null : c.getLong(0);
			if (!c.isNull(1)) model.productId = c.getString(1);
			model.contentType = c.isNull(2) ? null : c.getInt(2);
			model.billingInfo = c.isNull(3) ? null : c.getInt(3);
			// A NULL premium or deleted stays null here, whereas applyValues turns it into false.
			model.premium = c.isNull(4) ? null : SqlUtils.intToBoolean(c.getInt(4));
			model.expirationDate = c.isNull(5) ? null : c.getLong(5);
			model.downloadUrl = c.isNull(6) ? null : c.getString(6);
			model.etag = c.isNull(7) ? null : c.getString(7);
			model.cacheFile = c.isNull(8) ? null : c.getString(8);
			model.lastRequestTime = c.isNull(9) ? null : c.getLong(9);
			model.productName = c.isNull(10) ? null : c.getString(10);
			model.metadata = c.isNull(11) ? null : c.getString(11);
			if (!c.isNull(12)) model.downloadTime = c.getLong(12);
			if (!c.isNull(13)) model.modifiedTime = c.getLong(13);
			model.deleted = c.isNull(14) ? null : SqlUtils.intToBoolean(c.getInt(14));
		}
	}
}
