/*
 * Static helpers that read and write two provider tables through the sync resolver: one holds
 * cancelled instances of recurring events and the other holds a list of cancelled-event deletions.
 * Each method builds a fresh DAO bound to the resolver's account and turns its filter values into
 * string arguments with SqlUtils.toStringArgs. It then runs one provider operation, so no state is
 * kept between calls. The nested CancelledEventDao2 yields SyncCancelledEvent rows through
 * newEntity, and CancelledEventDeletionDao2 does the same with the deletion contract type.
 */
package com.quatefen.sdk_sync;

import android.content.ContentValues;
import android.os.RemoteException;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_sync.data.dao.GenericSyncDao;

import app.db.args.SqlUtils;
import app.dao.TableDao;
import app.dao.TypedCursor;
import api.model.EventInstance;
import app.dao.provider.DaoException;
import app.dao.provider.DaoManager;

class CancelledEventSyncStore {

	/**
	 * 繰り返し予定の例外インスタンスを削除
	 * @param account アカウント名
	 * @param syncId 繰り返し予定のsync_id
	 */
	public static void deleteByAccountAndSyncId(SyncResolver resolver, String account, String syncId) {
		// The DAO is bound to the resolver's account, while the filter matches the account
		// argument, so the two accounts can differ.
		TableDao<SyncCancelledEvent> targetDao = new CancelledEventDao2(resolver.getAccount());
		targetDao.deleteProviderDefault(resolver, "_sync_account=? AND _sync_id=?", SqlUtils.toStringArgs(account, syncId));
	}

	/**
	 * 繰り返し予定の例外インスタンスを削除
	 * @param syncId 繰り返し予定のsync_id
	 */
	public static void deleteDeletionBySyncId(SyncResolver resolver, String syncId) {
		TableDao<QuatefenContract.CancelledEventDeletion> targetDao = new CancelledEventDeletionDao2(resolver.getAccount());
		targetDao.deleteProviderDefault(resolver, "_sync_id=?", SqlUtils.toStringArgs(syncId));
	}

	/**
	 * 繰り返し予定の例外インスタンスを登録・更新
	 * @param syncInstance 繰り返し予定の例外インスタンス
	 */
	public static void updateEvent(SyncResolver resolver, SyncCancelledEvent syncInstance) {
		TableDao<SyncCancelledEvent> targetDao = new CancelledEventDao2(resolver.getAccount());
		targetDao.insertEntityProvider(resolver, syncInstance);
	}

	/**
	 * 繰り返し予定の例外インスタンスを取得
	 * @param syncId 繰り返し予定のsync_id
	 * @return 繰り返し予定の例外インスタンス
	 */
	public static SyncCancelledEvent findEventBySyncId(SyncResolver resolver, String syncId) {
		TableDao<SyncCancelledEvent> targetDao = new CancelledEventDao2(resolver.getAccount());
		// No sort order is passed, so when several rows share a _sync_id the one returned is
		// whichever the provider yields first.
		return targetDao.findFirstProvider(resolver, "_sync_id=?", SqlUtils.toStringArgs(syncId), null);
	}

	/**
	 * キャンセルリストを取得
	 * @param syncCalendarId カレンダーのsync_id
	 * @return キャンセルリスト
	 */
	public static TypedCursor<QuatefenContract.CancelledEventDeletion> queryDeletions(SyncResolver resolver, String syncCalendarId) {
		TableDao<QuatefenContract.CancelledEventDeletion> targetDao = new CancelledEventDeletionDao2(resolver.getAccount());
		// Deletions are filtered by the calendar's sync ID, not by the local calendar row ID that
		// queryDirtyEvents uses.
		return targetDao.queryTypedProviderDefault(resolver, "_sync_calendar_id=?", SqlUtils.toStringArgs(syncCalendarId), null);
	}

	/**
	 * 更新のあったローカルの繰り返し予定の例外インスタンスをCursorで取得
	 * @param calendarId カレンダーID
	 * @return 更新のあった繰り返し予定の例外インスタンスのCursor
	 */
	public static TypedCursor<SyncCancelledEvent> queryDirtyEvents(SyncResolver resolver, long calendarId) {
		CancelledEventDao2 targetDao = new CancelledEventDao2(resolver.getAccount());
		// Only rows flagged dirty in the given local calendar are returned, sorted by calendar_id
		// and then event_id, so rows of the same event come back together.
		return targetDao.queryTypedUri(resolver, targetDao.defaultUri(),
				"_sync_dirty=? AND calendar_id=?", SqlUtils.toStringArgs(Boolean.TRUE, calendarId),
				"calendar_id, event_id");
	}

	/**
	 * 繰り返し予定の例外インスタンスを更新
	 * @param syncInstance 繰り返し予定の例外インスタンス
	 */
	public static void deleteEvent(SyncResolver resolver, SyncCancelledEvent syncInstance) {
		TableDao<SyncCancelledEvent> targetDao = new CancelledEventDao2(resolver.getAccount());
		// This writes the entity's fields onto the row whose _sync_id equals the entity's own
		// syncId; no row is removed here.
		targetDao.updateEntityProvider(resolver, syncInstance, "_sync_id=?", SqlUtils.toStringArgs(syncInstance.syncId));
	}

	/**
	 * カレンダーの繰り返し予定の例外インスタンスを削除
	 * @param calendarId カレンダーID
	 * @param account アカウント
	 */
	public static void deleteByCalendar(SyncResolver resolver, long calendarId, String account) {
		GenericSyncDao<SyncCancelledEvent, QuatefenContract.CancelledEvent> targetDao = new CancelledEventDao2(resolver.getAccount());
		// Removes the rows of one local calendar that belong to the given account; a calendar with
		// no such rows deletes nothing.
		targetDao.deleteProviderDefault(resolver, "calendar_id=? AND _sync_account=?", SqlUtils.toStringArgs(calendarId, account));
	}

	/**
	 * 繰り返し予定の例外インスタンスにsync項目を反映
	 * @param rowId 繰り返し予定のrowId
	 * @param eventInstance sync中の繰り返し予定の例外インスタンス
	 * @param account アカウント
	 */
	public static void updateSyncFields(SyncResolver resolver, Long rowId, EventInstance eventInstance, String account) {
		TableDao<SyncCancelledEvent> targetDao = new CancelledEventDao2(resolver.getAccount());
		ContentValues values = new ContentValues();
		// _sync_account takes the resolver's account, not the account argument.
		values.put("_sync_account", resolver.getAccount());
		values.put("_sync_id", eventInstance.id);
		values.put("_sync_created", eventInstance.created);
		// creator and lastModifier are dereferenced directly, so both must be non-null here,
		// unlike SyncCancelledEvent.readFrom, which clears these fields for a null person.
		values.put("_sync_creator_account", eventInstance.creator.account);
		values.put("_sync_creator_name", eventInstance.creator.name);
		values.put("_sync_creator_avatar", eventInstance.creator.avatar);
		values.put("_sync_creator_authn_id", eventInstance.creator.authnId);
		values.put("_sync_last_modified", eventInstance.lastModified);
		values.put("_sync_last_modifier_account", eventInstance.lastModifier.account);
		values.put("_sync_last_modifier_name", eventInstance.lastModifier.name);
		values.put("_sync_last_modifier_avatar", eventInstance.lastModifier.avatar);
		values.put("_sync_last_modifier_authn_id", eventInstance.lastModifier.authnId);
		// Only the columns put above change, and the row is chosen by its local _id rather than a
		// sync ID, since _sync_id is one of the values being written.
		targetDao.updateProvider(resolver, values, "_id=?", SqlUtils.toStringArgs(rowId));
	}

	/**
	 * DAO for the deletion table whose entity type is the contract class itself; DaoManager
	 * supplies the underlying table DAO for that class.
	 */
	static class CancelledEventDeletionDao2 extends GenericSyncDao<QuatefenContract.CancelledEventDeletion, QuatefenContract.CancelledEventDeletion> {
		public CancelledEventDeletionDao2(String account) {
			super(account, DaoManager.getDao(QuatefenContract.CancelledEventDeletion.class));
		}

		@Override
		protected QuatefenContract.CancelledEventDeletion newEntity() {
			return new QuatefenContract.CancelledEventDeletion();
		}
	}

	/**
	 * DAO for the cancelled-event table that yields SyncCancelledEvent instead of the plain
	 * contract type; the DaoBinding on SyncCancelledEvent names this class.
	 */
	static class CancelledEventDao2 extends GenericSyncDao<SyncCancelledEvent, QuatefenContract.CancelledEvent> {
		public CancelledEventDao2(String account) {
			super(account, DaoManager.getDao(QuatefenContract.CancelledEvent.class));
		}

		@Override
		protected SyncCancelledEvent newEntity() {
			return new SyncCancelledEvent();
		}
	}
}
