/*
 * Reads and writes calendar-invitation rows by their sync ID through the sync resolver, and keeps
 * a per-account token for the next invitation sync. Row access goes through the nested
 * InvitationDao, which is bound to the resolver's account. The token lives in the calendar
 * property table and is reached with CalendarPropertySyncStore.PropertyDao under a key built from
 * the account. getNextSyncToken and setNextSyncToken form a pair: a value written by one is read
 * back by the other, and both throw IllegalStateException when the resolver has no account.
 */
package com.quatefen.sdk_sync;

import android.content.ContentValues;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_sync.data.dao.GenericSyncDao;

import app.db.args.SqlUtils;
import app.dao.TableDao;
import app.dao.provider.DaoException;
import app.dao.provider.DaoManager;

class InvitationSyncStore {
	public static void deleteBySyncId(SyncResolver resolver, String account, String syncId) {
		TableDao<SyncInvitation> dao  = new InvitationDao(resolver.getAccount());
		SyncInvitation invitation;
		invitation = dao.findFirstProvider(resolver, "_sync_id=?", SqlUtils.toStringArgs(syncId), null);
		// Nothing is deleted when no invitation has this sync ID.
		if(invitation == null) {
			return;
		}
		DaoManager.newBatchBuilder().applyBatchClient(resolver);
		InvitationDao deleteDao = new InvitationDao(resolver.getAccount());
		deleteDao.deleteProvider(resolver, deleteDao.defaultUri(), "_sync_id=?", SqlUtils.toStringArgs(syncId));
	}

	/**
	 * The token is kept in the calendar property table under the key "nextInvitationSyncToken_"
	 * plus the account. For account "alice" the key is "nextInvitationSyncToken_alice". Returns
	 * null when no row exists or the stored value is empty. Any exception is wrapped in
	 * DaoException.
	 */
	public static String getNextSyncToken(SyncResolver resolver) {
		String account = resolver.getAccount();
		if(TextUtils.isEmpty(account)) {
			throw new IllegalStateException("No account");
		}
		CalendarPropertySyncStore.PropertyDao propertyDao = new CalendarPropertySyncStore.PropertyDao(account);
		try {
			QuatefenContract.CalendarProperty nextSyncToken = propertyDao.findFirstProvider(resolver, "key=?", SqlUtils.toStringArgs("nextInvitationSyncToken_" + account), null);
			return (nextSyncToken == null || TextUtils.isEmpty(nextSyncToken.propertyValue)) ? null : nextSyncToken.propertyValue;
		} catch (Exception e) {
			throw new DaoException(e);
		}
	}

	public static void updateInvitation(SyncResolver resolver, SyncInvitation invitation) {
		new InvitationDao(resolver.getAccount()).insertEntityProvider(resolver, invitation);
	}

	public static SyncInvitation findBySyncId(SyncResolver resolver, String syncId) {
		return new InvitationDao(resolver.getAccount()).findFirstProvider(resolver, "_sync_id=?", SqlUtils.toStringArgs(syncId), null);
	}

	public static void setNextSyncToken(SyncResolver resolver, String nextSyncToken) {
		String account = resolver.getAccount();
		if(TextUtils.isEmpty(account)) {
			throw new IllegalStateException("No account");
		}

		ContentValues values = new ContentValues();
		// A null token is stored as null, and getNextSyncToken reads it back as null.
		values.put("value", nextSyncToken);
		CalendarPropertySyncStore.PropertyDao propertyDao = new CalendarPropertySyncStore.PropertyDao(account);
		// The row is updated first; a count of 0 means no row has this key yet, so the key column
		// is added and a new row is inserted. For account alice, the first call inserts key
		// nextInvitationSyncToken_alice and later calls only change its value.
		if(propertyDao.updateProvider(resolver, values, "key=?", SqlUtils.toStringArgs("nextInvitationSyncToken_" + account)) == 0) {
			values.put("key", "nextInvitationSyncToken_" + account);
			propertyDao.insertValuesProvider(resolver, values);
		}
	}

	public static void deleteById(SyncResolver resolver, SyncInvitation invitation) {
		// Writes the entity's fields onto the row matched by its local rowId; no row is removed
		// here.
		new InvitationDao(resolver.getAccount()).updateEntityProvider(resolver, invitation, "_id=?", SqlUtils.toStringArgs(invitation.rowId));
	}

	/**
	 * DAO that yields SyncInvitation rows from the invitation table; the DaoBinding on
	 * SyncInvitation names this class.
	 */
	static class InvitationDao extends GenericSyncDao<SyncInvitation, QuatefenContract.CalendarInvitation> {
		public InvitationDao(String account) {
			super(account, DaoManager.getDao(QuatefenContract.CalendarInvitation.class));
		}

		@Override
		protected SyncInvitation newEntity() {
			return new SyncInvitation();
		}
	}
}
