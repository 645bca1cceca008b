package com.quatefen.sdk_sync;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_sync.data.dao.GenericSyncDao;

import app.dao.provider.DaoManager;

/**
 * Provider-backed access to the calendar property table (key/value rows), bound to one account.
 */
class CalendarPropertySyncStore {

	static class PropertyDao extends GenericSyncDao<QuatefenContract.CalendarProperty, QuatefenContract.CalendarProperty> {
		public PropertyDao(String account) {
			super(account, DaoManager.getDao(QuatefenContract.CalendarProperty.class));
		}

		@Override
		protected QuatefenContract.CalendarProperty newEntity() {
			return new QuatefenContract.CalendarProperty();
		}
	}
}
