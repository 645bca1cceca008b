/*
 * Supplies MarketNoticeAdapter's cursor: notifications within their release and end times whose
 * status equals ReminderState.NONE, newest update first.
 */
package app.datalist;

import android.content.Context;
import android.database.Cursor;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.NotificationDao;

import calendar.model.ReminderState;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;

class NotificationCursorLoader extends MarketNoticeAdapter.CursorLoadTask {

	/** owner. */
	final MarketNoticeAdapter owner;

	@Override
	protected Cursor queryCursor(Context context) {
		final long now = System.currentTimeMillis();
		String whereClause = "release_date < ? AND end_date>= ? AND status = ?";
		// Arguments bind in placeholder order: now for release_date, now for end_date, then the
		// status value.
		String[] whereArgs = SqlUtils.toStringArgs(now, now, ReminderState.NONE.value());
		String sortOrder = "_updated DESC, release_date DESC";

		return ((NotificationDao) DaoManager.getDao(QuatefenContract.Notification.class)).queryTypedDefault(context,
				whereClause, whereArgs, sortOrder);
	}

	NotificationCursorLoader(MarketNoticeAdapter owner, Context context, MarketNoticeAdapter adapter) {
		// owner.super binds the inner task to owner, which is also passed as the weakly held
		// target.
		owner.super(context, adapter);
		this.owner = owner;
	}
}
