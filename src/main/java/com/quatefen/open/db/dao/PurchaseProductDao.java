/*
 * Maps rows of the purchase_products table to InternalContract.PurchaseProduct entities and back
 * for the TableDao framework. Reading goes through the shared rowHandler, which takes cursor
 * columns by position in the order of projection. Writing goes through fillValues or
 * fillValuesFiltered, which build ContentValues keyed by column name. mergeValues applies
 * ContentValues onto an existing entity. Many column names differ from the entity fields they
 * hold: for example, calendar_id carries productCode, etag carries price and cid carries orderId.
 * The same pairing is repeated in readRow, mergeValues and both fill methods, so a change to one
 * mapping must be made in all of them.
 */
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
 * Holds no instance state; every override works only from its arguments and the static constants
 * declared here.
 */
public class PurchaseProductDao extends TableDao<InternalContract.PurchaseProduct> {
	/**
	 * uriForId builds per-row URIs on this base, so changing the path segment also changes every
	 * row URI this class hands out.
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
		/**
		 * Supplies the blank entity that readRow then fills. Any field that readRow skips on a
		 * NULL column keeps whatever value this constructor gives it.
		 */
		@Override
		public InternalContract.PurchaseProduct newEntity() {
			return new InternalContract.PurchaseProduct();
		}
		/**
		 * Returns the shared projection array itself, so its column order is the index contract
		 * that readRow depends on.
		 */
		@Override
		public String[] getColumns() {
			return projection;
		}
		@Override
		public void readRow(Cursor cursor, InternalContract.PurchaseProduct purchase) {
			// Indexes 0 to 19 follow projection one to one, so inserting or reordering a column
			// there shifts every index below and must be mirrored here. Most columns turn SQL NULL
			// into a null field.
			purchase.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
			// product_id, download_time and modified_time are assigned only when non-NULL. A NULL
			// in those columns leaves the field as newEntity set it instead of forcing it to null.
			if (!cursor.isNull(1)) {
				purchase.productId = cursor.getString(1);
			}
			purchase.productCode = cursor.isNull(2) ? null : cursor.getString(2);
			purchase.productType = cursor.isNull(3) ? null : cursor.getInt(3);
			purchase.state = cursor.isNull(4) ? null : cursor.getInt(4);
			// The premium column is stored as an integer and becomes consumed through
			// SqlUtils.intToBoolean. A NULL stays null here, unlike in mergeValues, where a
			// present null key becomes false.
			purchase.consumed = cursor.isNull(5) ? null : SqlUtils.intToBoolean(cursor.getInt(5));
			purchase.purchasedAt = cursor.isNull(6) ? null : cursor.getLong(6);
			purchase.title = cursor.isNull(7) ? null : cursor.getString(7);
			purchase.price = cursor.isNull(8) ? null : cursor.getString(8);
			purchase.currency = cursor.isNull(9) ? null : cursor.getString(9);
			purchase.expiresAt = cursor.isNull(10) ? null : cursor.getLong(10);
			purchase.orderId = cursor.isNull(11) ? null : cursor.getString(11);
			purchase.receiptData = cursor.isNull(12) ? null : cursor.getString(12);
			purchase.purchaseToken = cursor.isNull(13) ? null : cursor.getString(13);
			purchase.signature = cursor.isNull(14) ? null : cursor.getString(14);
			purchase.developerPayload = cursor.isNull(15) ? null : cursor.getString(15);
			purchase.packageName = cursor.isNull(16) ? null : cursor.getString(16);
			if (!cursor.isNull(17)) {
				purchase.startTime = cursor.getLong(17);
			}
			if (!cursor.isNull(18)) {
				purchase.endTime = cursor.getLong(18);
			}
			// deleted follows the same integer-to-boolean rule as premium, with NULL kept as null.
			purchase.deleted = cursor.isNull(19) ? null : SqlUtils.intToBoolean(cursor.getInt(19));
		}
	}


	@Override
	public String getTableName() {
		return "purchase_products";
	}

	/**
	 * Appends the row id as the last path segment; for example, rowId 42 gives the content URI
	 * ending in /purchaseproduct/42.
	 */
	@Override
	public Uri uriForId(long rowId) {
		return ContentUris.withAppendedId(contentUri, rowId);
	}

	/**
	 * Applies only the keys present in values, leaves every other field untouched, and returns the
	 * same entity it was given. For the object-typed fields, a key present with a null value sets
	 * the matching field to null.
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
			purchase.productCode = values.getAsString("calendar_id");
		}
		if (values.containsKey("content_type")) {
			purchase.productType = values.getAsInteger("content_type");
		}
		if (values.containsKey("billing_info")) {
			purchase.state = values.getAsInteger("billing_info");
		}
		if (values.containsKey("premium")) {
			// A present premium key always gives a non-null consumed: null or 0 gives false, and
			// any other integer, such as 2, gives true. The null state of consumed cannot be set
			// through this method.
			purchase.consumed = values.getAsInteger("premium") == null || values.getAsInteger("premium") == 0 ? false : true;
		}
		if (values.containsKey("expiration_date")) {
			purchase.purchasedAt = values.getAsLong("expiration_date");
		}
		if (values.containsKey("download_url")) {
			purchase.title = values.getAsString("download_url");
		}
		if (values.containsKey("etag")) {
			purchase.price = values.getAsString("etag");
		}
		if (values.containsKey("cache_file")) {
			purchase.currency = values.getAsString("cache_file");
		}
		if (values.containsKey("last_request_time")) {
			purchase.expiresAt = values.getAsLong("last_request_time");
		}
		if (values.containsKey("cid")) {
			purchase.orderId = values.getAsString("cid");
		}
		if (values.containsKey("product_name")) {
			purchase.receiptData = values.getAsString("product_name");
		}
		if (values.containsKey("description")) {
			purchase.purchaseToken = values.getAsString("description");
		}
		if (values.containsKey("copyright")) {
			purchase.signature = values.getAsString("copyright");
		}
		if (values.containsKey("price")) {
			purchase.developerPayload = values.getAsString("price");
		}
		if (values.containsKey("provider_name")) {
			purchase.packageName = values.getAsString("provider_name");
		}
		if (values.containsKey("download_time")) {
			purchase.startTime = values.getAsLong("download_time");
		}
		if (values.containsKey("modified_time")) {
			purchase.endTime = values.getAsLong("modified_time");
		}
		if (values.containsKey("deleted")) {
			// Same rule as premium: a present deleted key of null or 0 gives false, and anything
			// else gives true.
			purchase.deleted = values.getAsInteger("deleted") == null || values.getAsInteger("deleted") == 0 ? false : true;
		}
		return purchase;
	}

	/**
	 * With partial false, every column is written, nulls included, so the output carries explicit
	 * null entries for unset fields. With partial true, only non-null fields are written. The
	 * given out is filled and returned, and keys already in it are kept unless overwritten.
	 */
	@Override
	public ContentValues fillValues(InternalContract.PurchaseProduct purchase, ContentValues out, boolean partial) {
		// _id ignores partial. It is written only when rowId is set, so an entity without an id
		// never puts a null _id entry.
		if (purchase.rowId != null) {
			out.put("_id", purchase.rowId);
		}
		if (!partial || purchase.productId != null) {
			out.put("product_id", purchase.productId);
		}
		if (!partial || purchase.productCode != null) {
			out.put("calendar_id", purchase.productCode);
		}
		if (!partial || purchase.productType != null) {
			out.put("content_type", purchase.productType);
		}
		if (!partial || purchase.state != null) {
			out.put("billing_info", purchase.state);
		}
		if (!partial || purchase.consumed != null) {
			// Booleans are stored as 0 or 1. In full mode a null consumed is written as 0; for
			// example, consumed null with partial false gives premium 0.
			out.put("premium", (purchase.consumed == null || !purchase.consumed) ? 0 : 1);
		}
		if (!partial || purchase.purchasedAt != null) {
			out.put("expiration_date", purchase.purchasedAt);
		}
		if (!partial || purchase.title != null) {
			out.put("download_url", purchase.title);
		}
		if (!partial || purchase.price != null) {
			out.put("etag", purchase.price);
		}
		if (!partial || purchase.currency != null) {
			out.put("cache_file", purchase.currency);
		}
		if (!partial || purchase.expiresAt != null) {
			out.put("last_request_time", purchase.expiresAt);
		}
		if (!partial || purchase.orderId != null) {
			out.put("cid", purchase.orderId);
		}
		if (!partial || purchase.receiptData != null) {
			out.put("product_name", purchase.receiptData);
		}
		if (!partial || purchase.purchaseToken != null) {
			out.put("description", purchase.purchaseToken);
		}
		if (!partial || purchase.signature != null) {
			out.put("copyright", purchase.signature);
		}
		if (!partial || purchase.developerPayload != null) {
			out.put("price", purchase.developerPayload);
		}
		if (!partial || purchase.packageName != null) {
			out.put("provider_name", purchase.packageName);
		}
		if (!partial || purchase.startTime != null) {
			out.put("download_time", purchase.startTime);
		}
		if (!partial || purchase.endTime != null) {
			out.put("modified_time", purchase.endTime);
		}
		if (!partial || purchase.deleted != null) {
			// deleted uses the same 0/1 encoding as premium, so in full mode a null deleted is
			// written as 0.
			out.put("deleted", (purchase.deleted == null || !purchase.deleted) ? 0 : 1);
		}
		return out;
	}

	/**
	 * Follows the same partial and _id rules as fillValues, plus a column filter. A null
	 * targetColumns lets every column through, while an empty set writes nothing. Entries are
	 * matched against column names such as calendar_id, not entity field names such as
	 * productCode.
	 */
	@Override
	public ContentValues fillValuesFiltered(InternalContract.PurchaseProduct purchase, ContentValues out, boolean partial, Set<String> targetColumns) {
		if (purchase.rowId != null && (targetColumns == null || targetColumns.contains("_id"))) {
			out.put("_id", purchase.rowId);
		}
		if ((!partial || purchase.productId != null) && (targetColumns == null || targetColumns.contains("product_id"))) {
			out.put("product_id", purchase.productId);
		}
		if ((!partial || purchase.productCode != null) && (targetColumns == null || targetColumns.contains("calendar_id"))) {
			out.put("calendar_id", purchase.productCode);
		}
		if ((!partial || purchase.productType != null) && (targetColumns == null || targetColumns.contains("content_type"))) {
			out.put("content_type", purchase.productType);
		}
		if ((!partial || purchase.state != null) && (targetColumns == null || targetColumns.contains("billing_info"))) {
			out.put("billing_info", purchase.state);
		}
		if ((!partial || purchase.consumed != null) && (targetColumns == null || targetColumns.contains("premium"))) {
			out.put("premium", (purchase.consumed == null || !purchase.consumed) ? 0 : 1);
		}
		if ((!partial || purchase.purchasedAt != null) && (targetColumns == null || targetColumns.contains("expiration_date"))) {
			out.put("expiration_date", purchase.purchasedAt);
		}
		if ((!partial || purchase.title != null) && (targetColumns == null || targetColumns.contains("download_url"))) {
			out.put("download_url", purchase.title);
		}
		if ((!partial || purchase.price != null) && (targetColumns == null || targetColumns.contains("etag"))) {
			out.put("etag", purchase.price);
		}
		if ((!partial || purchase.currency != null) && (targetColumns == null || targetColumns.contains("cache_file"))) {
			out.put("cache_file", purchase.currency);
		}
		if ((!partial || purchase.expiresAt != null) && (targetColumns == null || targetColumns.contains("last_request_time"))) {
			out.put("last_request_time", purchase.expiresAt);
		}
		if ((!partial || purchase.orderId != null) && (targetColumns == null || targetColumns.contains("cid"))) {
			out.put("cid", purchase.orderId);
		}
		if ((!partial || purchase.receiptData != null) && (targetColumns == null || targetColumns.contains("product_name"))) {
			out.put("product_name", purchase.receiptData);
		}
		if ((!partial || purchase.purchaseToken != null) && (targetColumns == null || targetColumns.contains("description"))) {
			out.put("description", purchase.purchaseToken);
		}
		if ((!partial || purchase.signature != null) && (targetColumns == null || targetColumns.contains("copyright"))) {
			out.put("copyright", purchase.signature);
		}
		if ((!partial || purchase.developerPayload != null) && (targetColumns == null || targetColumns.contains("price"))) {
			out.put("price", purchase.developerPayload);
		}
		if ((!partial || purchase.packageName != null) && (targetColumns == null || targetColumns.contains("provider_name"))) {
			out.put("provider_name", purchase.packageName);
		}
		if ((!partial || purchase.startTime != null) && (targetColumns == null || targetColumns.contains("download_time"))) {
			out.put("download_time", purchase.startTime);
		}
		if ((!partial || purchase.endTime != null) && (targetColumns == null || targetColumns.contains("modified_time"))) {
			out.put("modified_time", purchase.endTime);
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

	/**
	 * Returns the same array object as getColumns and the public projection field, so a change
	 * made through any one of them is seen by all three.
	 */
	@Override
	public String[] buildProjection() {
		return projection;
	}

	/**
	 * Returns the single shared handler. It keeps no fields, so reusing it across queries needs no
	 * per-call setup.
	 */
	@Override
	public RowMapper<InternalContract.PurchaseProduct> createMapper() {
		return rowHandler;
	}
}
