/*
 * Queries notifications whose release time has passed and whose end time has not, for any status,
 * most recently updated first, for EmptyNoticeAdapter.
 */
package app.datalist;

import android.content.Context;
import android.database.Cursor;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.NotificationDao;

import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;

class EmptyNotificationLoader extends MarketNoticeAdapter.CursorLoadTask {

	/** owner. */
	final EmptyNoticeAdapter owner;

	@Override
	protected Cursor queryCursor(Context context) {
		final long now = System.currentTimeMillis();
		// Both placeholders receive the same now, so a row qualifies when release_date < now <=
		// end_date.
		String whereClause = "release_date < ? AND end_date>= ?";
		String[] whereArgs = SqlUtils.toStringArgs(now, now);
		String sortOrder = "_updated DESC, release_date DESC";

		return ((NotificationDao) DaoManager.getDao(QuatefenContract.Notification.class)).queryTypedDefault(context,
				whereClause, whereArgs, sortOrder);
	}

	EmptyNotificationLoader(EmptyNoticeAdapter owner, Context context, MarketNoticeAdapter adapter) {
		// owner.super makes owner the enclosing instance of the inner CursorLoadTask.
		owner.super(context, adapter);
		this.owner = owner;
	}
}
