/*
 * Fills a provider invitation row from an API CalendarInvitation so it can be stored through
 * InvitationSyncStore.InvitationDao.
 */
package com.quatefen.sdk_sync;

import com.quatefen.sdk_db.QuatefenContract;

import app.dao.annotation.DaoBinding;
import json.JsonConverter;
import api.model.CalendarInvitation;

/**
 * ContentProvider同期用カレンダー招待
 */
@DaoBinding(daoClass = InvitationSyncStore.InvitationDao.class)
class SyncInvitation extends QuatefenContract.CalendarInvitation {
	public SyncInvitation() {
	}

	/**
	 * 招待をread
	 * @param invitation 招待
	 * @return このインスタンスを返します
	 */
	public SyncInvitation loadFrom(CalendarInvitation invitation, JsonConverter converter) {
		// invitation.host must be non-null, since its fields are read directly.
		this.hostAccount = invitation.host.account;
		this.hostName = invitation.host.name;
		this.hostAvatar = invitation.host.avatar;
		this.hostAuthnId = invitation.host.authnId;
		this.message = invitation.message;
		// The calendar object is stored as a JSON string produced by the given converter.
		this.calendar = converter.toJson(invitation.calendar);
		this.permission = invitation.permission;
		this.acceptance = invitation.acceptance;
		this.token = invitation.token;
		this.syncId = invitation.id;
		// The last-modifier fields are cleared on every load, whatever the row held before.
		this.lastModifierAccount = null;
		this.lastModifierName = null;
		this.lastModifierAvatar = null;
		this.lastModifierAuthnId = null;
		return this;
	}
}
