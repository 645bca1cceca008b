package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;
import app.db.args.SqlUtils;

/**
 * DAO for the "purchase_products" table, mapped onto InternalContract.PurchaseProduct.
 */
public class PurchaseProductDao extends TableDao<InternalContract.PurchaseProduct> {
	/**
	 * Base URI for this table. uriForId appends the row id to it, so row 42 becomes
	 * ".../purchaseproduct/42".
	 */
	public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/purchaseproduct");

	/**
	 * Columns to be queried
	 */
	public static final String[] projection = { "_id", "product_id", "calendar_id", "content_type", "billing_info", "premium", "expiration_date", "download_url", "etag", "cache_file", "last_request_time", "cid", "product_name", "description", "copyright", "price", "provider_name", "download_time", "modified_time", "deleted", };

	/**
	 * Row handler for {@link InternalContract.PurchaseProduct}
	 */
	public static final PurchaseProductRowHandler rowHandler = new PurchaseProductRowHandler();

	/**
	 * Row handler class for {@link InternalContract.PurchaseProduct}
	 */
	public static class PurchaseProductRowHandler implements RowMapper<InternalContract.PurchaseProduct> {
		@Override
		public InternalContract.PurchaseProduct newEntity() {
			return new InternalContract.PurchaseProduct();
		}
		/**
		 * Returns the shared projection array itself, not a copy. Callers must not modify it,
		 * because fromCursor depends on its order.
		 */
		@Override
		public String[] getColumns() {
			return projection;
		}
		/**
		 * Reads by column position, so every index here must follow the order of projection.
		 * Inserting or reordering a column there shifts every later field. The cursor must come
		 * from a query that used this projection.
		 */
		@Override
		public void readRow(Cursor cursor, InternalContract.PurchaseProduct purchase) {
			purchase.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
			// productId is assigned only when the column is non-null. A NULL leaves whatever value
			// the entity already held instead of clearing it, which matters when an entity is
			// reused.
			if (!cursor.isNull(1)) {
				purchase.productId = cursor.getString(1);
			}
			purchase.calendarId = cursor.isNull(2) ? null : cursor.getString(2);
			purchase.contentType = cursor.isNull(3) ? null : cursor.getInt(3);
			purchase.billingInfo = cursor.isNull(4) ? null : cursor.getInt(4);
			// The integer flag in "premium" becomes consumed through SqlUtils.intToBoolean. SQL
			// NULL stays null here rather than becoming false.
			purchase.premium = cursor.isNull(5) ? null : SqlUtils.intToBoolean(cursor.getInt(5));
			purchase.expirationDate = cursor.isNull(6) ? null : cursor.getLong(6);
			purchase.downloadUrl = cursor.isNull(7) ? null : cursor.getString(7);
			purchase.etag = cursor.isNull(8) ? null : cursor.getString(8);
			purchase.cacheFile = cursor.isNull(9) ? null : cursor.getString(9);
			purchase.lastRequestTime = cursor.isNull(10) ? null : cursor.getLong(10);
			purchase.cid = cursor.isNull(11) ? null : cursor.getString(11);
			purchase.productName = cursor.isNull(12) ? null : cursor.getString(12);
			purchase.description = cursor.isNull(13) ? null : cursor.getString(13);
			purchase.copyright = cursor.isNull(14) ? null : cursor.getString(14);
			purchase.price = cursor.isNull(15) ? null : cursor.getString(15);
			purchase.providerName = cursor.isNull(16) ? null : cursor.getString(16);
			// startTime and endTime, like productId, keep their previous value when the column is
			// NULL.
			if (!cursor.isNull(17)) {
				purchase.downloadTime = cursor.getLong(17);
			}
			if (!cursor.isNull(18)) {
				purchase.modifiedTime = cursor.getLong(18);
			}
			purchase.deleted = cursor.isNull(19) ? null : SqlUtils.intToBoolean(cursor.getInt(19));
		}
	}


	@Override
	public String getTableName() {
		return "purchase_products";
	}

	@Override
	public Uri uriForId(long rowId) {
		return ContentUris.withAppendedId(contentUri, rowId);
	}

	/**
	 * Copies only the keys present in values and leaves every other field untouched. A key that is
	 * present but holds null sets the field to null.
	 */
	@Override
	public InternalContract.PurchaseProduct mergeValues(InternalContract.PurchaseProduct purchase, ContentValues values) {
		if (values.containsKey("_id")) {
			purchase.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("product_id")) {
			purchase.productId = values.getAsString("product_id");
		}
		if (values.containsKey("calendar_id")) {
			purchase.calendarId = values.getAsString("calendar_id");
		}
		if (values.containsKey("content_type")) {
			purchase.contentType = values.getAsInteger("content_type");
		}
		if (values.containsKey("billing_info")) {
			purchase.billingInfo = values.getAsInteger("billing_info");
		}
		// Unlike fromCursor, a null or 0 here becomes false and any other integer becomes true, so
		// consumed is never left null by a present key.
		if (values.containsKey("premium")) {
			purchase.premium = values.getAsInteger("premium") == null || values.getAsInteger("premium") == 0 ? false : true;
		}
		if (values.containsKey("expiration_date")) {
			purchase.expirationDate = values.getAsLong("expiration_date");
		}
		if (values.containsKey("download_url")) {
			purchase.downloadUrl = values.getAsString("download_url");
		}
		if (values.containsKey("etag")) {
			purchase.etag = values.getAsString("etag");
		}
		if (values.containsKey("cache_file")) {
			purchase.cacheFile = values.getAsString("cache_file");
		}
		if (values.containsKey("last_request_time")) {
			purchase.lastRequestTime = values.getAsLong("last_request_time");
		}
		if (values.containsKey("cid")) {
			purchase.cid = values.getAsString("cid");
		}
		if (values.containsKey("product_name")) {
			purchase.productName = values.getAsString("product_name");
		}
		if (values.containsKey("description")) {
			purchase.description = values.getAsString("description");
		}
		if (values.containsKey("copyright")) {
			purchase.copyright = values.getAsString("copyright");
		}
		if (values.containsKey("price")) {
			purchase.price = values.getAsString("price");
		}
		if (values.containsKey("provider_name")) {
			purchase.providerName = values.getAsString("provider_name");
		}
		if (values.containsKey("download_time")) {
			purchase.downloadTime = values.getAsLong("download_time");
		}
		if (values.containsKey("modified_time")) {
			purchase.modifiedTime = values.getAsLong("modified_time");
		}
		// Same rule as premium: a null or 0 deleted value becomes false, never null.
		if (values.containsKey("deleted")) {
			purchase.deleted = values.getAsInteger("deleted") == null || values.getAsInteger("deleted") == 0 ? false : true;
		}
		return purchase;
	}

	/**
	 * With partial false, every column is written, nulls included, so the result overwrites all
	 * stored columns. With partial true, null fields are omitted and their stored values are kept.
	 */
	@Override
	public ContentValues fillValues(InternalContract.PurchaseProduct purchase, ContentValues out, boolean partial) {
		// _id is written only when rowId is set, whatever partial is. An entity without a rowId
		// produces no _id key.
		if (purchase.rowId != null) {
			out.put("_id", purchase.rowId);
		}
		if (!partial || purchase.productId != null) {
			out.put("product_id", purchase.productId);
		}
		if (!partial || purchase.calendarId != null) {
			out.put("calendar_id", purchase.calendarId);
		}
		if (!partial || purchase.contentType != null) {
			out.put("content_type", purchase.contentType);
		}
		if (!partial || purchase.billingInfo != null) {
			out.put("billing_info", purchase.billingInfo);
		}
		// In full mode a null consumed is written as 0. A NULL that fromCursor read back as null
		// therefore comes back from the database as false after a round trip.
		if (!partial || purchase.premium != null) {
			out.put("premium", (purchase.premium == null || !purchase.premium) ? 0 : 1);
		}
		if (!partial || purchase.expirationDate != null) {
			out.put("expiration_date", purchase.expirationDate);
		}
		if (!partial || purchase.downloadUrl != null) {
			out.put("download_url", purchase.downloadUrl);
		}
		if (!partial || purchase.etag != null) {
			out.put("etag", purchase.etag);
		}
		if (!partial || purchase.cacheFile != null) {
			out.put("cache_file", purchase.cacheFile);
		}
		if (!partial || purchase.lastRequestTime != null) {
			out.put("last_request_time", purchase.lastRequestTime);
		}
		if (!partial || purchase.cid != null) {
			out.put("cid", purchase.cid);
		}
		if (!partial || purchase.productName != null) {
			out.put("product_name", purchase.productName);
		}
		if (!partial || purchase.description != null) {
			out.put("description", purchase.description);
		}
		if (!partial || purchase.copyright != null) {
			out.put("copyright", purchase.copyright);
		}
		if (!partial || purchase.price != null) {
			out.put("price", purchase.price);
		}
		if (!partial || purchase.providerName != null) {
			out.put("provider_name", purchase.providerName);
		}
		if (!partial || purchase.downloadTime != null) {
			out.put("download_time", purchase.downloadTime);
		}
		if (!partial || purchase.modifiedTime != null) {
			out.put("modified_time", purchase.modifiedTime);
		}
		// deleted follows the same rule: a null value is stored as 0 in full mode.
		if (!partial || purchase.deleted != null) {
			out.put("deleted", (purchase.deleted == null || !purchase.deleted) ? 0 : 1);
		}
		return out;
	}

	/**
	 * Same rules as toContentValues, but a column is written only when targetColumns contains its
	 * column name, such as "etag", not the field name. A null targetColumns writes every column;
	 * an empty set writes none.
	 */
	@Override
	public ContentValues fillValuesFiltered(InternalContract.PurchaseProduct purchase, ContentValues out, boolean partial, Set<String> targetColumns) {
		if (purchase.rowId != null && (targetColumns == null || targetColumns.contains("_id"))) {
			out.put("_id", purchase.rowId);
		}
		if ((!partial || purchase.productId != null) && (targetColumns == null || targetColumns.contains("product_id"))) {
			out.put("product_id", purchase.productId);
		}
		if ((!partial || purchase.calendarId != null) && (targetColumns == null || targetColumns.contains("calendar_id"))) {
			out.put("calendar_id", purchase.calendarId);
		}
		if ((!partial || purchase.contentType != null) && (targetColumns == null || targetColumns.contains("content_type"))) {
			out.put("content_type", purchase.contentType);
		}
		if ((!partial || purchase.billingInfo != null) && (targetColumns == null || targetColumns.contains("billing_info"))) {
			out.put("billing_info", purchase.billingInfo);
		}
		if ((!partial || purchase.premium != null) && (targetColumns == null || targetColumns.contains("premium"))) {
			out.put("premium", (purchase.premium == null || !purchase.premium) ? 0 : 1);
		}
		if ((!partial || purchase.expirationDate != null) && (targetColumns == null || targetColumns.contains("expiration_date"))) {
			out.put("expiration_date", purchase.expirationDate);
		}
		if ((!partial || purchase.downloadUrl != null) && (targetColumns == null || targetColumns.contains("download_url"))) {
			out.put("download_url", purchase.downloadUrl);
		}
		if ((!partial || purchase.etag != null) && (targetColumns == null || targetColumns.contains("etag"))) {
			out.put("etag", purchase.etag);
		}
		if ((!partial || purchase.cacheFile != null) && (targetColumns == null || targetColumns.contains("cache_file"))) {
			out.put("cache_file", purchase.cacheFile);
		}
		if ((!partial || purchase.lastRequestTime != null) && (targetColumns == null || targetColumns.contains("last_request_time"))) {
			out.put("last_request_time", purchase.lastRequestTime);
		}
		if ((!partial || purchase.cid != null) && (targetColumns == null || targetColumns.contains("cid"))) {
			out.put("cid", purchase.cid);
		}
		if ((!partial || purchase.productName != null) && (targetColumns == null || targetColumns.contains("product_name"))) {
			out.put("product_name", purchase.productName);
		}
		if ((!partial || purchase.description != null) && (targetColumns == null || targetColumns.contains("description"))) {
			out.put("description", purchase.description);
		}
		if ((!partial || purchase.copyright != null) && (targetColumns == null || targetColumns.contains("copyright"))) {
			out.put("copyright", purchase.copyright);
		}
		if ((!partial || purchase.price != null) && (targetColumns == null || targetColumns.contains("price"))) {
			out.put("price", purchase.price);
		}
		if ((!partial || purchase.providerName != null) && (targetColumns == null || targetColumns.contains("provider_name"))) {
			out.put("provider_name", purchase.providerName);
		}
		if ((!partial || purchase.downloadTime != null) && (targetColumns == null || targetColumns.contains("download_time"))) {
			out.put("download_time", purchase.downloadTime);
		}
		if ((!partial || purchase.modifiedTime != null) && (targetColumns == null || targetColumns.contains("modified_time"))) {
			out.put("modified_time", purchase.modifiedTime);
		}
		if ((!partial || purchase.deleted != null) && (targetColumns == null || targetColumns.contains("deleted"))) {
			out.put("deleted", (purchase.deleted == null || !purchase.deleted) ? 0 : 1);
		}
		return out;
	}

	@Override
	public Uri defaultUri() {
		return contentUri;
	}

	@Override
	public String[] buildProjection() {
		return projection;
	}

	/**
	 * Returns the single shared rowHandler. It holds no state, so one instance serves every query.
	 */
	@Override
	public RowMapper<InternalContract.PurchaseProduct> createMapper() {
		return rowHandler;
	}
}
