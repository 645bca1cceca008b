/*
 * Maps rows of the push_calendars table to InternalContract.PushCalendar entities and back,
 * following the same pattern as PurchaseProductDao. The shared rowHandler reads cursor columns by
 * position in projection order. mergeValues copies the ContentValues keys that are present onto an
 * existing entity. fillValues and fillValuesFiltered build ContentValues keyed by column name.
 * Column and field names often differ: calendar_id holds url, cid holds calendarId, product_id
 * holds displayName and name holds color. That pairing is repeated in every mapping method and
 * must stay in step across all of them.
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

/**
 * Keeps no instance state; each override uses only its arguments and the static URI, projection
 * and handler.
 */
public class PushCalendarDao extends TableDao<InternalContract.PushCalendar> {
	/**
	 * uriForId appends row ids to this base, so the path segment here decides every per-row URI.
	 */
	public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/pushcalendar");

	/**
	 * Columns to be queried
	 */
	public static final String[] projection = { "_id", "push_kind", "subscription_status", "calendar_id", "cid", "product_id", "owner_account", "owner_name", "owner_avatar", "owner_authn_id", "name", "summary", "events_timezone", "events_calendar_scale", "event_tags", "referred", "type", "extension", };

	/**
	 * Row handler for {@link InternalContract.PushCalendar}
	 */
	public static final PushCalendarRowHandler rowHandler = new PushCalendarRowHandler();

	/**
	 * Row handler class for {@link InternalContract.PushCalendar}
	 */
	public static class PushCalendarRowHandler implements RowMapper<InternalContract.PushCalendar> {
		/**
		 * Gives the blank entity that readRow fills. Fields left unassigned on NULL columns keep
		 * this constructor's values.
		 */
		@Override
		public InternalContract.PushCalendar newEntity() {
			return new InternalContract.PushCalendar();
		}
		/**
		 * Hands back the shared projection array, whose order fixes the column indexes used in
		 * readRow.
		 */
		@Override
		public String[] getColumns() {
			return projection;
		}
		@Override
		public void readRow(Cursor cursor, InternalContract.PushCalendar calendar) {
			// Indexes 0 to 17 match projection position by position, so adding or moving a column
			// there means renumbering every read below it.
			calendar.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
			// push_kind, subscription_status, calendar_id, events_timezone, events_calendar_scale
			// and referred are assigned only when non-NULL, so a NULL there keeps the newEntity
			// value. The remaining columns set null explicitly.
			if (!cursor.isNull(1)) {
				calendar.pushKind = cursor.getString(1);
			}
			if (!cursor.isNull(2)) {
				calendar.subscriptionStatus = cursor.getString(2);
			}
			if (!cursor.isNull(3)) {
				calendar.url = cursor.getString(3);
			}
			calendar.calendarId = cursor.isNull(4) ? null : cursor.getString(4);
			calendar.displayName = cursor.isNull(5) ? null : cursor.getString(5);
			calendar.accountName = cursor.isNull(6) ? null : cursor.getString(6);
			calendar.accountType = cursor.isNull(7) ? null : cursor.getString(7);
			calendar.ownerAccount = cursor.isNull(8) ? null : cursor.getString(8);
			calendar.visibility = cursor.isNull(9) ? null : cursor.getString(9);
			calendar.color = cursor.isNull(10) ? null : cursor.getString(10);
			calendar.timeZone = cursor.isNull(11) ? null : cursor.getString(11);
			if (!cursor.isNull(12)) {
				calendar.syncEvents = cursor.getString(12);
			}
			if (!cursor.isNull(13)) {
				calendar.lastSyncTime = cursor.getString(13);
			}
			calendar.etag = cursor.isNull(14) ? null : cursor.getString(14);
			// referred is read as a long into lastUpdated. It is the only column besides _id that
			// is not read as a string.
			if (!cursor.isNull(15)) {
				calendar.lastUpdated = cursor.getLong(15);
			}
			calendar.pushToken = cursor.isNull(16) ? null : cursor.getString(16);
			calendar.pushKey = cursor.isNull(17) ? null : cursor.getString(17);
		}
	}


	@Override
	public String getTableName() {
		return "push_calendars";
	}

	/**
	 * Appends the row id as the final path segment; for example, rowId 7 gives a URI ending in
	 * /pushcalendar/7.
	 */
	@Override
	public Uri uriForId(long rowId) {
		return ContentUris.withAppendedId(contentUri, rowId);
	}

	/**
	 * Copies only the keys present in values and returns the same entity. A key present with a
	 * null value clears the matching field to null, while an absent key leaves the field
	 * unchanged.
	 */
	@Override
	public InternalContract.PushCalendar mergeValues(InternalContract.PushCalendar calendar, ContentValues values) {
		if (values.containsKey("_id")) {
			calendar.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("push_kind")) {
			calendar.pushKind = values.getAsString("push_kind");
		}
		if (values.containsKey("subscription_status")) {
			calendar.subscriptionStatus = values.getAsString("subscription_status");
		}
		if (values.containsKey("calendar_id")) {
			calendar.url = values.getAsString("calendar_id");
		}
		if (values.containsKey("cid")) {
			calendar.calendarId = values.getAsString("cid");
		}
		if (values.containsKey("product_id")) {
			calendar.displayName = values.getAsString("product_id");
		}
		if (values.containsKey("owner_account")) {
			calendar.accountName = values.getAsString("owner_account");
		}
		if (values.containsKey("owner_name")) {
			calendar.accountType = values.getAsString("owner_name");
		}
		if (values.containsKey("owner_avatar")) {
			calendar.ownerAccount = values.getAsString("owner_avatar");
		}
		if (values.containsKey("owner_authn_id")) {
			calendar.visibility = values.getAsString("owner_authn_id");
		}
		if (values.containsKey("name")) {
			calendar.color = values.getAsString("name");
		}
		if (values.containsKey("summary")) {
			calendar.timeZone = values.getAsString("summary");
		}
		if (values.containsKey("events_timezone")) {
			calendar.syncEvents = values.getAsString("events_timezone");
		}
		if (values.containsKey("events_calendar_scale")) {
			calendar.lastSyncTime = values.getAsString("events_calendar_scale");
		}
		if (values.containsKey("event_tags")) {
			calendar.etag = values.getAsString("event_tags");
		}
		// referred is taken with getAsLong, matching the long read in readRow, so lastUpdated
		// keeps the same type on both paths.
		if (values.containsKey("referred")) {
			calendar.lastUpdated = values.getAsLong("referred");
		}
		if (values.containsKey("type")) {
			calendar.pushToken = values.getAsString("type");
		}
		if (values.containsKey("extension")) {
			calendar.pushKey = values.getAsString("extension");
		}
		return calendar;
	}

	/**
	 * In full mode (partial false), every column is put, with null fields becoming explicit null
	 * entries. In partial mode, only non-null fields are put. The given out is filled and
	 * returned.
	 */
	@Override
	public ContentValues fillValues(InternalContract.PushCalendar calendar, ContentValues out, boolean partial) {
		// _id is independent of partial and is written only when rowId is non-null, so an entity
		// without an id adds no _id entry.
		if (calendar.rowId != null) {
			out.put("_id", calendar.rowId);
		}
		if (!partial || calendar.pushKind != null) {
			out.put("push_kind", calendar.pushKind);
		}
		if (!partial || calendar.subscriptionStatus != null) {
			out.put("subscription_status", calendar.subscriptionStatus);
		}
		if (!partial || calendar.url != null) {
			out.put("calendar_id", calendar.url);
		}
		if (!partial || calendar.calendarId != null) {
			out.put("cid", calendar.calendarId);
		}
		if (!partial || calendar.displayName != null) {
			out.put("product_id", calendar.displayName);
		}
		if (!partial || calendar.accountName != null) {
			out.put("owner_account", calendar.accountName);
		}
		if (!partial || calendar.accountType != null) {
			out.put("owner_name", calendar.accountType);
		}
		if (!partial || calendar.ownerAccount != null) {
			out.put("owner_avatar", calendar.ownerAccount);
		}
		if (!partial || calendar.visibility != null) {
			out.put("owner_authn_id", calendar.visibility);
		}
		if (!partial || calendar.color != null) {
			out.put("name", calendar.color);
		}
		if (!partial || calendar.timeZone != null) {
			out.put("summary", calendar.timeZone);
		}
		if (!partial || calendar.syncEvents != null) {
			out.put("events_timezone", calendar.syncEvents);
		}
		if (!partial || calendar.lastSyncTime != null) {
			out.put("events_calendar_scale", calendar.lastSyncTime);
		}
		if (!partial || calendar.etag != null) {
			out.put("event_tags", calendar.etag);
		}
		// With no boolean columns in this table, no value gets a 0 default: in full mode a null
		// lastUpdated is put as a null entry, like every other column here.
		if (!partial || calendar.lastUpdated != null) {
			out.put("referred", calendar.lastUpdated);
		}
		if (!partial || calendar.pushToken != null) {
			out.put("type", calendar.pushToken);
		}
		if (!partial || calendar.pushKey != null) {
			out.put("extension", calendar.pushKey);
		}
		return out;
	}

	/**
	 * Applies the fillValues rules, then keeps only columns named in targetColumns. A null set
	 * means no filtering, and an empty set leaves out unchanged. Names are column names, so
	 * displayName is selected by including product_id.
	 */
	@Override
	public ContentValues fillValuesFiltered(InternalContract.PushCalendar calendar, ContentValues out, boolean partial, Set<String> targetColumns) {
		if (calendar.rowId != null && (targetColumns == null || targetColumns.contains("_id"))) {
			out.put("_id", calendar.rowId);
		}
		if ((!partial || calendar.pushKind != null) && (targetColumns == null || targetColumns.contains("push_kind"))) {
			out.put("push_kind", calendar.pushKind);
		}
		if ((!partial || calendar.subscriptionStatus != null) && (targetColumns == null || targetColumns.contains("subscription_status"))) {
			out.put("subscription_status", calendar.subscriptionStatus);
		}
		if ((!partial || calendar.url != null) && (targetColumns == null || targetColumns.contains("calendar_id"))) {
			out.put("calendar_id", calendar.url);
		}
		if ((!partial || calendar.calendarId != null) && (targetColumns == null || targetColumns.contains("cid"))) {
			out.put("cid", calendar.calendarId);
		}
		if ((!partial || calendar.displayName != null) && (targetColumns == null || targetColumns.contains("product_id"))) {
			out.put("product_id", calendar.displayName);
		}
		if ((!partial || calendar.accountName != null) && (targetColumns == null || targetColumns.contains("owner_account"))) {
			out.put("owner_account", calendar.accountName);
		}
		if ((!partial || calendar.accountType != null) && (targetColumns == null || targetColumns.contains("owner_name"))) {
			out.put("owner_name", calendar.accountType);
		}
		if ((!partial || calendar.ownerAccount != null) && (targetColumns == null || targetColumns.contains("owner_avatar"))) {
			out.put("owner_avatar", calendar.ownerAccount);
		}
		if ((!partial || calendar.visibility != null) && (targetColumns == null || targetColumns.contains("owner_authn_id"))) {
			out.put("owner_authn_id", calendar.visibility);
		}
		if ((!partial || calendar.color != null) && (targetColumns == null || targetColumns.contains("name"))) {
			out.put("name", calendar.color);
		}
		if ((!partial || calendar.timeZone != null) && (targetColumns == null || targetColumns.contains("summary"))) {
			out.put("summary", calendar.timeZone);
		}
		if ((!partial || calendar.syncEvents != null) && (targetColumns == null || targetColumns.contains("events_timezone"))) {
			out.put("events_timezone", calendar.syncEvents);
		}
		if ((!partial || calendar.lastSyncTime != null) && (targetColumns == null || targetColumns.contains("events_calendar_scale"))) {
			out.put("events_calendar_scale", calendar.lastSyncTime);
		}
		if ((!partial || calendar.etag != null) && (targetColumns == null || targetColumns.contains("event_tags"))) {
			out.put("event_tags", calendar.etag);
		}
		if ((!partial || calendar.lastUpdated != null) && (targetColumns == null || targetColumns.contains("referred"))) {
			out.put("referred", calendar.lastUpdated);
		}
		if ((!partial || calendar.pushToken != null) && (targetColumns == null || targetColumns.contains("type"))) {
			out.put("type", calendar.pushToken);
		}
		if ((!partial || calendar.pushKey != null) && (targetColumns == null || targetColumns.contains("extension"))) {
			out.put("extension", calendar.pushKey);
		}
		return out;
	}

	/**
	 * Returns the same static URI object that uriForId builds on.
	 */
	@Override
	public Uri defaultUri() {
		return contentUri;
	}

	/**
	 * Returns the public projection array itself, the same object that getColumns returns.
	 */
	@Override
	public String[] buildProjection() {
		return projection;
	}

	/**
	 * Returns the one shared stateless handler, so every caller gets the same mapper instance.
	 */
	@Override
	public RowMapper<InternalContract.PushCalendar> createMapper() {
		return rowHandler;
	}
}
