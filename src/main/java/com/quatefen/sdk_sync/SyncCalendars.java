/*
 * Wraps the content-provider reads and writes a sync pass needs for calendars, stray calendars,
 * subscriptions, deletion records, notifications and the per-account next-sync token. Each static
 * method builds a short-lived DAO for the relevant table, composes a selection with positional
 * arguments, and delegates to that DAO's provider methods. Most calendar and subscription queries
 * accept rows with no sync account as well as rows of the current account, and match only
 * unaccounted rows when the resolver has no account. Methods returning a TypedCursor hand the open
 * cursor to the caller, who must close it; the single-row finders close their own cursor. The sync
 * token is a key/value property written by setNextSyncToken and read back by getNextSyncToken.
 */
package com.quatefen.sdk_sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.CalendarPropertyDao;
import com.quatefen.sdk_sync.data.dao.GenericSyncDao;

import app.db.args.SqlUtils;
import app.dao.TableDao;
import app.dao.TypedCursor;
import db.CalendarStoreType;
import api.model.Calendar2;
import app.dao.provider.ContentExecutor;
import app.dao.provider.DaoException;
import app.dao.provider.DaoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * These are static provider helpers used during sync. The resolver calls throw no checked
 * exception (provider failures arrive unchecked). Each DAO is built with the resolver's account unless the method takes
 * its own account.
 */
class SyncCalendars {

	public static int deleteStrayCalendar(SyncResolver resolver, QuatefenContract.StrayCalendar entity) {
		// Deletes by the entity's syncCalendarId rather than its rowId, so every stray row sharing
		// that calendar id goes, not just this one.
		return deleteStrayCalendarsBySyncCalendarId(resolver, entity.syncCalendarId);
	}

	public static int deleteStrayCalendarsBySyncCalendarId(SyncResolver resolver, String syncCalendarId) {
		TableDao<QuatefenContract.StrayCalendar> dao = new StrayCalendarDao2(resolver.getAccount());
		// Returns the provider's count of deleted rows; zero means no stray row carried that
		// calendar id.
		return dao.deleteProviderDefault(resolver, "sync_calendar_id=?", SqlUtils.toStringArgs(syncCalendarId));
	}

	public static QuatefenContract.StrayCalendar findStrayCalendarBySyncCalendarId(SyncResolver resolver, String syncCalendarId) {
		TableDao<QuatefenContract.StrayCalendar> dao = new StrayCalendarDao2(resolver.getAccount());
		// Only the first matching row is read; if several rows share the id, which one is returned
		// depends on the provider's default order.
		TypedCursor<QuatefenContract.StrayCalendar> bc = dao.queryTypedProviderDefault(resolver, "sync_calendar_id=?", SqlUtils.toStringArgs(syncCalendarId), null);
		try {
			if (bc.moveToNext()) {
				return bc.readEntity();
			}
		} finally {
			// The cursor is closed in finally so it is released even when readEntity throws.
			bc.close();
		}
		return null;
	}

	public static QuatefenContract.StrayCalendar findStrayCalendar(SyncResolver resolver, long rowId) {
		TableDao<QuatefenContract.StrayCalendar> dao = new StrayCalendarDao2(resolver.getAccount());
		// SqlUtils turns the numeric row id into its string form for the single placeholder.
		TypedCursor<QuatefenContract.StrayCalendar> bc = dao.queryTypedProviderDefault(resolver, "_id=?", SqlUtils.toStringArgs(rowId), null);
		try {
			if (bc.moveToNext()) {
				return bc.readEntity();
			}
		} finally {
			bc.close();
		}
		return null;
	}

	public static TypedCursor<QuatefenContract.StrayCalendar> queryStrayCalendars(SyncResolver resolver) {
		TableDao<QuatefenContract.StrayCalendar> dao = new StrayCalendarDao2(resolver.getAccount());
		// A null selection returns every stray row visible through this DAO; the caller owns and
		// must close the cursor.
		return dao.queryTypedProviderDefault(resolver, null, null, null);
	}

	public static int updateStrayCalendar(SyncResolver resolver, QuatefenContract.StrayCalendar entity) {
		TableDao<QuatefenContract.StrayCalendar> dao = new StrayCalendarDao2(resolver.getAccount());
		// Matches on entity.rowId, so the entity must have been read from the provider or given
		// its id first; an unknown id updates nothing and returns 0.
		return dao.updateEntityProvider(resolver, entity, "_id=?", SqlUtils.toStringArgs(entity.rowId));
	}

	public static QuatefenContract.CalendarSubscription findSubscription(SyncResolver resolver, long rowId) {
		TableDao<QuatefenContract.CalendarSubscription> dao = new SubscriptionDao(resolver.getAccount());
		TypedCursor<QuatefenContract.CalendarSubscription> bc = dao.queryTypedProviderDefault(resolver, "_id=?", SqlUtils.toStringArgs(rowId), null);
		try {
			if (bc.moveToNext()) {
				return bc.readEntity();
			}
		} finally {
			bc.close();
		}
		return null;
	}

	public static QuatefenContract.CalendarSubscription findSubscriptionBySyncCalendarId(SyncResolver resolver, String syncCalendarId) {
		TableDao<QuatefenContract.CalendarSubscription> dao = new SubscriptionDao(resolver.getAccount());
		// Same first-row-only lookup as the stray finder, but against the subscription table.
		TypedCursor<QuatefenContract.CalendarSubscription> bc = dao.queryTypedProviderDefault(
				resolver, "sync_calendar_id=?", SqlUtils.toStringArgs(syncCalendarId), null);
		try {
			if (bc.moveToNext()) {
				return bc.readEntity();
			}
		} finally {
			bc.close();
		}
		return null;
	}

	/**
	 * The varargs status filter is optional: a null or empty array leaves where empty, so the
	 * later check skips the " AND " joiner and only the account condition remains. With status
	 * {"a","b"} and account "u", the args end up in clause order, the two status values from
	 * inClause then "u", matching "status IN(...) AND (_sync_account IS NULL OR _sync_account=?)".
	 */
	public static TypedCursor<QuatefenContract.CalendarSubscription> querySubscriptions(SyncResolver resolver, String... status) {
		TableDao<QuatefenContract.CalendarSubscription> dao = new SubscriptionDao(resolver.getAccount());
		List<String> args = new ArrayList<>();
		String where = "";
		if (status != null && status.length > 0) {
			where = SqlUtils.inClause("status", status, args);
		}
		if (!TextUtils.isEmpty(where)) {
			where += " AND ";
		}
		if (TextUtils.isEmpty(resolver.getAccount())) {
			where += "_sync_account IS NULL";
		} else {
			where += "(_sync_account IS NULL OR _sync_account=?)";
			args.add(resolver.getAccount());
		}
		// The arg list must stay in the same order as the placeholders in where, which is why the
		// account is appended only after inClause has filled in the status values.
		return dao.queryTypedProviderDefault(resolver, where, args.toArray(new String[args.size()]), null);
	}

	public static void updateSubscription(SyncResolver resolver, QuatefenContract.CalendarSubscription entity) {
		TableDao<QuatefenContract.CalendarSubscription> dao = new SubscriptionDao(resolver.getAccount());
		// The provider's update count is discarded, so an entity whose rowId matches nothing
		// passes silently.
		dao.updateEntityProvider(resolver, entity, "_id=?", SqlUtils.toStringArgs(entity.rowId));
	}

	public static TypedCursor<QuatefenContract.CalendarDeletion> queryDeletions(SyncResolver resolver, String syncAccount) {
		// The DAO is bound to the resolver's account while the selection uses the separate
		// syncAccount argument, so callers may list deletions of another account.
		TableDao<QuatefenContract.CalendarDeletion> dao = new DeletionDao(resolver.getAccount());
		return dao.queryTypedProviderDefault(resolver, "_sync_account=?", SqlUtils.toStringArgs(syncAccount), null);
	}

	public static void deleteCalendarDeletion(SyncResolver resolver, String syncId) {
		TableDao<QuatefenContract.CalendarDeletion> dao = new DeletionDao(resolver.getAccount());
		// Removes every deletion record carrying this sync id, typically after the server has
		// confirmed the deletion.
		dao.deleteProviderDefault(resolver, "_sync_id=?", SqlUtils.toStringArgs(syncId));
	}

	public static CalendarRecord findMainCalendar(SyncResolver resolver) {
		String where;
		String[] args;
		// The main calendar must be flagged both main and mine; the owner_account test lets a
		// calendar with no owner match any account.
		if (TextUtils.isEmpty(resolver.getAccount())) {
			where = "main=? AND mine=? AND " + "owner_account IS NULL";
			// The two true values are converted by SqlUtils into whatever stored form the main and
			// mine columns use.
			args = SqlUtils.toStringArgs(true, true);
		} else {
			where = "main=? AND mine=? AND " + "(owner_account IS NULL OR owner_account=?)";
			args = SqlUtils.toStringArgs(true, true, resolver.getAccount());
		}
		return new LocalCalendarDao(resolver.getAccount()).findFirstProvider(resolver, where, args, null);
	}

	public static CalendarRecord findCalendar(SyncResolver resolver, Long id) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		// No account filter here, unlike findAccountCalendar, so a row of any account or none is
		// returned.
		return dao.findFirstProvider(resolver, "_id=?", SqlUtils.toStringArgs(id), null);
	}

	public static CalendarRecord findAccountCalendar(SyncResolver resolver, Long id) {
		String syncAccount = resolver.getAccount();
		TableDao<CalendarRecord> dao = new LocalCalendarDao(syncAccount);
		String where;
		String[] args;
		// An empty account means only unaccounted rows qualify; otherwise the row must belong to
		// exactly this account, with no fallback to unaccounted rows.
		if (TextUtils.isEmpty(resolver.getAccount())) {
			where = "_sync_account IS NULL AND _id=?";
			args = SqlUtils.toStringArgs(id);
		} else {
			where = "_sync_account=? AND _id=?";
			args = SqlUtils.toStringArgs(syncAccount, id);
		}
		return dao.findFirstProvider(resolver, where, args, null);
	}

	public static CalendarRecord findCalendarBySyncId(SyncResolver resolver, String syncId) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		// Matches the sync id across all accounts; findAccountCalendarBySyncId is the
		// account-restricted form.
		return dao.findFirstProvider(resolver, "_sync_id=?", SqlUtils.toStringArgs(syncId), null);
	}

	public static CalendarRecord findAccountCalendarBySyncId(SyncResolver resolver, String syncId) {
		String syncAccount = resolver.getAccount();
		TableDao<CalendarRecord> dao = new LocalCalendarDao(syncAccount);
		String where;
		String[] args;
		if (TextUtils.isEmpty(syncAccount)) {
			where = "_sync_account IS NULL AND _sync_id=?";
			args = SqlUtils.toStringArgs(syncId);
		} else {
			where = "_sync_account=? AND _sync_id=?";
			args = SqlUtils.toStringArgs(syncAccount, syncId);
		}
		return dao.findFirstProvider(resolver, where, args, null);
	}

	/**
	 * Selects calendars that already have a server id and whose type is one of the syncable types,
	 * for the current account or no account.
	 */
	public static TypedCursor<CalendarRecord> querySyncedCalendars(SyncResolver resolver) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		String syncAccount = resolver.getAccount();
		String where;
		List<String> list = new ArrayList<>();
		if (TextUtils.isEmpty(syncAccount)) {
			where = "_sync_id IS NOT NULL AND " + "_sync_account IS NULL";
		} else {
			where = "_sync_id IS NOT NULL AND " + "(_sync_account IS NULL OR _sync_account=?)";
			// The account value is added before inClause runs so its placeholder, which comes
			// first in where, lines up with the first arg.
			list.add(syncAccount);
		}
		where += " AND " + SqlUtils.inClause("type", CalendarStoreType.SYNCABLE_TYPE_STR, list);
		return dao.queryTypedProviderDefault(resolver, where, list.toArray(new String[list.size()]), null);
	}

	/**
	 * Stores the token as an upsert: an update is tried first and an insert follows only when no
	 * row had the key, so at most one row per key is created by this path. For account "u" the key
	 * is "nextSyncToken_u".
	 */
	public static void setNextSyncToken(SyncResolver resolver, String token) {
		String syncAccount = resolver.getAccount();
		ContentValues serverValues = new ContentValues();
		serverValues.put("value", token);
		TableDao<QuatefenContract.CalendarProperty> dao;
		String key;
		// calendars without a sync account keep their token under a fixed key
		if (TextUtils.isEmpty(syncAccount)) {
			// The unaccounted case uses the plain property DAO rather than one bound to an
			// account.
			dao = new CalendarPropertyDao();
			key = "nextSyncToken_@@@@@unmanaged_account@@@@@";
		} else {
			dao = new PropertyDao(syncAccount);
			key = "nextSyncToken_" + syncAccount;
		}
		int update = dao.updateProvider(resolver, serverValues, "key=?", SqlUtils.toStringArgs(key));
		if (update == 0) {
			// The key column is added only for the insert, since the update matched on it and only
			// needed the new value.
			serverValues.put("key", key);
			dao.insertValuesProvider(resolver, serverValues);
		}
	}

	/**
	 * Mirrors setNextSyncToken's key choice exactly; a mismatch between the two would make a
	 * stored token unreadable.
	 */
	public static String getNextSyncToken(SyncResolver resolver) {
		String syncAccount = resolver.getAccount();
		TableDao<QuatefenContract.CalendarProperty> dao;
		String key;
		if (TextUtils.isEmpty(syncAccount)) {
			dao = new CalendarPropertyDao();
			key = "nextSyncToken_@@@@@unmanaged_account@@@@@";
		} else {
			dao = new PropertyDao(syncAccount);
			key = "nextSyncToken_" + syncAccount;
		}
		try {
			QuatefenContract.CalendarProperty property = dao.findFirstProvider(resolver, "key=?", SqlUtils.toStringArgs(key), null);
			// A missing row and a stored empty value both yield null, which the caller sees as
			// having no token.
			if (property != null && !TextUtils.isEmpty(property.propertyValue)) {
				return property.propertyValue;
			}
		} catch (Exception e) {
			// Any failure, including an unchecked one from the provider, is rethrown wrapped in
			// DaoException.
			throw new DaoException(e);
		}
		return null;
	}

	/**
	 * Same shape as querySyncedCalendars but keyed on product_id being set instead of _sync_id.
	 */
	public static TypedCursor<CalendarRecord> queryProductCalendars(SyncResolver resolver) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		String where;
		List<String> list = new ArrayList<>();
		if (TextUtils.isEmpty(resolver.getAccount())) {
			where = "product_id IS NOT NULL" + " AND _sync_account IS NULL";
		} else {
			where = "product_id IS NOT NULL" + " AND (_sync_account IS NULL OR _sync_account=?)";
			list.add(resolver.getAccount());
		}
		where += " AND " + SqlUtils.inClause("type", CalendarStoreType.SYNCABLE_TYPE_STR, list);
		// The list holds the account first, when present, then the type values, matching
		// placeholder order.
		return dao.queryTypedProviderDefault(resolver, where, SqlUtils.toStringArray(list), null);
	}

	public static void markCalendarSyncFailure(SyncResolver resolver, long rowId, String syncError) {
		GenericSyncDao<CalendarRecord, QuatefenContract.Calendar> dao = new LocalCalendarDao(resolver.getAccount());
		// The failure bookkeeping itself lives in GenericSyncDao; this just binds it to the
		// calendar table and the resolver's account.
		dao.markSyncFailure(resolver, rowId, syncError);
	}

	/**
	 * Copies owner, creator and last-modifier details from the server model onto the local row and
	 * clears its dirty flag, marking it as in step with the server. calendar.owner, creator and
	 * lastModifier must all be non-null or the puts throw.
	 */
	public static void updateSyncedCalendar(SyncResolver resolver, long rowId, Calendar2 calendar, String account) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		ContentValues values = new ContentValues();
		values.put("owner_account", calendar.owner.account);
		values.put("owner_name", calendar.owner.name);
		values.put("owner_avatar", calendar.owner.avatar);
		values.put("owner_authn_id", calendar.owner.authnId);
		// The stored sync account comes from the resolver, not from the account parameter.
		values.put("_sync_account", resolver.getAccount());
		values.put("_sync_id", calendar.id);
		values.put("_sync_created", calendar.created);
		values.put("_sync_creator_account", calendar.creator.account);
		values.put("_sync_creator_name", calendar.creator.name);
		values.put("_sync_creator_avatar", calendar.creator.avatar);
		values.put("_sync_creator_authn_id", calendar.creator.authnId);
		values.put("_sync_last_modified", calendar.lastModified);
		values.put("_sync_last_modifier_account", calendar.lastModifier.account);
		values.put("_sync_last_modifier_name", calendar.lastModifier.name);
		values.put("_sync_last_modifier_avatar", calendar.lastModifier.avatar);
		values.put("_sync_last_modifier_authn_id", calendar.lastModifier.authnId);
		// Clearing _sync_dirty keeps queryDirtyCalendars from picking this row up again for
		// upload.
		values.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(false)));
		dao.updateProvider(resolver, values, "_id=?", SqlUtils.toStringArgs(rowId));
	}

	public static TypedCursor<CalendarRecord> queryDirtyCalendars(SyncResolver resolver, String syncAccount) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		String where;
		List<String> list = new ArrayList<>();
		// The dirty flag value is added first because its placeholder precedes the account one in
		// where.
		if (TextUtils.isEmpty(syncAccount)) {
			where = "_sync_dirty=? AND " + "_sync_account IS NULL";
			list.add(String.valueOf(SqlUtils.booleanToInt(true)));
		} else {
			where = "_sync_dirty=? AND " + "(_sync_account IS NULL OR _sync_account=?)";
			list.add(String.valueOf(SqlUtils.booleanToInt(true)));
			list.add(syncAccount);
		}
		where += " AND " + SqlUtils.inClause("type", CalendarStoreType.SYNCABLE_TYPE_STR, list);
		// Results put the user's own calendars first and the main calendar ahead of the rest, then
		// ascend by referred, so owned main calendars are processed before others.
		String orderBy = TextUtils.join(", ", Arrays.asList(
				"mine DESC", "main DESC", "referred"
		));

		return dao.queryTypedProviderDefault(resolver, where, list.toArray(new String[list.size()]), orderBy);
	}

	/**
	 * Unlike most queries here, this one has no IS NULL branch: it matches only rows whose
	 * _sync_account equals the resolver account, still limited to syncable types.
	 */
	public static TypedCursor<CalendarRecord> queryAccountCalendars(SyncResolver resolver) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		String where;
		List<String> list = new ArrayList<>();
		list.add(resolver.getAccount());
		where = "_sync_account=?";
		where += " AND " + SqlUtils.inClause("type", CalendarStoreType.SYNCABLE_TYPE_STR, list);
		return dao.queryTypedProviderDefault(resolver, where, list.toArray(new String[list.size()]), null);
	}

	public static void insertNotification(SyncResolver resolver, NotificationBuilder notification) {
		TableDao<NotificationBuilder> dao = new NotificationDao2(resolver.getAccount());
		// On success the new row id is parsed from the returned URI into the builder, so a later
		// update or lookup by rowId works; a null URI leaves rowId as it was.
		Uri uri = dao.insertEntityProvider(resolver, notification);
		if (uri != null) {
			notification.rowId = ContentUris.parseId(uri);
		}
	}

	public static void updateNotification(SyncResolver resolver, NotificationBuilder notification, String syncId) {
		TableDao<NotificationBuilder> dao = new NotificationDao2(resolver.getAccount());
		// Updates by sync id, so every row carrying that id is overwritten with the builder's
		// values.
		dao.updateEntityProvider(resolver, notification, "_sync_id=?", SqlUtils.toStringArgs(syncId));
	}

	public static NotificationBuilder findNotification(SyncResolver resolver, String syncId) {
		TableDao<NotificationBuilder> dao = new NotificationDao2(resolver.getAccount());
		return dao.findFirstProvider(resolver, "_sync_id=?", SqlUtils.toStringArgs(syncId), null);
	}

	public static int deleteExpiredNotifications(SyncResolver resolver, String syncCalendarId, long endDate) {
		TableDao<NotificationBuilder> dao = new NotificationDao2(resolver.getAccount());
		// A row is deleted when either its last update or its end date is before endDate. With
		// endDate 1000, a row updated at 900 but ending at 2000 is still removed; the same value
		// fills both placeholders.
		return dao.deleteProviderDefault(resolver, "_sync_calendar_id=? AND (_updated<? OR end_date<?)",
				SqlUtils.toStringArgs(syncCalendarId, endDate, endDate));
	}

	public static void updateCalendar(SyncResolver resolver, CalendarRecord serverRecord) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		// The record's rowId must be set; its mapped values overwrite the row, dirty flag
		// included.
		dao.updateEntityProvider(resolver, serverRecord, "_id=?", SqlUtils.toStringArgs(serverRecord.rowId));
	}

	public static Long insertCalendar(SyncResolver resolver, CalendarRecord local) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		Uri uri = dao.insertEntityProvider(resolver, local);
		// A null URI means the provider did not insert, and null is passed on so callers can tell
		// failure from a valid id.
		if (uri == null) {
			return null;
		}
		return ContentUris.parseId(uri);
	}

	/**
	 * Same selection as deleteCalendarBySyncId; only the sync id's type differs, and SqlUtils
	 * renders the long as text for the placeholder.
	 */
	public static void deleteCalendarByNumericSyncId(SyncResolver resolver, String syncAccount, long syncId) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(syncAccount);
		String where;
		String[] args;
		if (TextUtils.isEmpty(syncAccount)) {
			where = "_sync_id=? AND " + "_sync_account IS NULL";
			args = SqlUtils.toStringArgs(syncId);
		} else {
			where = "_sync_id=? AND " + "(_sync_account IS NULL OR _sync_account=?)";
			args = SqlUtils.toStringArgs(syncId, syncAccount);
		}
		dao.deleteProviderDefault(resolver, where, args);
	}

	public static void deleteCalendarBySyncId(SyncResolver resolver, String syncAccount, String syncId) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(syncAccount);
		String where;
		String[] args;
		// With an account, rows of that account and unaccounted rows with this sync id are both
		// deleted.
		if (TextUtils.isEmpty(syncAccount)) {
			where = "_sync_id=? AND " + "_sync_account IS NULL";
			args = SqlUtils.toStringArgs(syncId);
		} else {
			where = "_sync_id=? AND " + "(_sync_account IS NULL OR _sync_account=?)";
			args = SqlUtils.toStringArgs(syncId, syncAccount);
		}
		dao.deleteProviderDefault(resolver, where, args);
	}

	public static void updateCalendarWithoutDirty(SyncResolver resolver, CalendarRecord local) {
		TableDao<CalendarRecord> dao = new LocalCalendarDao(resolver.getAccount());
		// All mapped columns are written except _sync_dirty, so a local update during sync leaves
		// whatever dirty state the row already had.
		ContentValues values = dao.toValues(local);
		values.remove("_sync_dirty");
		dao.updateProvider(resolver, values, "_id=?", SqlUtils.toStringArgs(local.rowId));
	}

	public static void deleteSubscriptions(SyncResolver resolver, String syncCalendarId) {
		TableDao<QuatefenContract.CalendarSubscription> dao = new SubscriptionDao(resolver.getAccount());
		// Removes every subscription row tied to the given calendar id.
		dao.deleteProviderDefault(resolver, "sync_calendar_id=?", SqlUtils.toStringArgs(syncCalendarId));
	}

	public static String getSyncAccount(ContentExecutor resolver, long rowId) {
		// Queries the provider directly with the calendar table's full projection, bypassing the
		// account-bound DAOs, so any row id can be looked up.
		Cursor cursor = resolver.query(CalendarDao.contentUri, CalendarDao.columnNames, "_id=?", SqlUtils.toStringArgs(rowId), null);
		try {
			// The column index is read before moving the cursor; a null return means no row has
			// this id, and the column value itself may also be null for an unaccounted calendar.
			int syncAccountIndex = cursor.getColumnIndex("_sync_account");
			if (!cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(syncAccountIndex);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each nested DAO binds one contract class through DaoManager and supplies newEntity, the
	 * instance the generic DAO fills when reading a row.
	 */
	static class StrayCalendarDao2 extends GenericSyncDao<QuatefenContract.StrayCalendar, QuatefenContract.StrayCalendar> {
		public StrayCalendarDao2(String syncAccount) {
			super(syncAccount, DaoManager.getDao(QuatefenContract.StrayCalendar.class));
		}

		@Override
		protected QuatefenContract.StrayCalendar newEntity() {
			return new QuatefenContract.StrayCalendar();
		}
	}

	static class SubscriptionDao extends GenericSyncDao<QuatefenContract.CalendarSubscription, QuatefenContract.CalendarSubscription> {
		public SubscriptionDao(String syncAccount) {
			super(syncAccount, DaoManager.getDao(QuatefenContract.CalendarSubscription.class));
		}

		@Override
		protected QuatefenContract.CalendarSubscription newEntity() {
			return new QuatefenContract.CalendarSubscription();
		}
	}

	static class DeletionDao extends GenericSyncDao<QuatefenContract.CalendarDeletion, QuatefenContract.CalendarDeletion> {
		public DeletionDao(String syncAccount) {
			super(syncAccount, DaoManager.getDao(QuatefenContract.CalendarDeletion.class));
		}

		@Override
		protected QuatefenContract.CalendarDeletion newEntity() {
			return new QuatefenContract.CalendarDeletion();
		}
	}

	/**
	 * Rows of the notification table are read into NotificationBuilder objects rather than the
	 * contract type.
	 */
	static class NotificationDao2 extends GenericSyncDao<NotificationBuilder, QuatefenContract.Notification> {
		public NotificationDao2(String syncAccount) {
			super(syncAccount, DaoManager.getDao(QuatefenContract.Notification.class));
		}

		@Override
		protected NotificationBuilder newEntity() {
			return new NotificationBuilder();
		}
	}

	static class PropertyDao extends GenericSyncDao<QuatefenContract.CalendarProperty, QuatefenContract.CalendarProperty> {
		public PropertyDao(String syncAccount) {
			super(syncAccount, DaoManager.getDao(QuatefenContract.CalendarProperty.class));
		}

		@Override
		protected QuatefenContract.CalendarProperty newEntity() {
			return new QuatefenContract.CalendarProperty();
		}
	}

	/**
	 * Calendar rows are read into CalendarRecord objects; its GenericSyncDao base also provides
	 * the markSyncFailure used above.
	 */
	static class LocalCalendarDao extends GenericSyncDao<CalendarRecord, QuatefenContract.Calendar> {
		public LocalCalendarDao(String syncAccount) {
			super(syncAccount, DaoManager.getDao(QuatefenContract.Calendar.class));
		}

		@Override
		protected CalendarRecord newEntity() {
			return new CalendarRecord();
		}
	}
}
