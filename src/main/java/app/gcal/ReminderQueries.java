/*
 * Looks up an event's reminders, limited to two notification method values. The provider cursor
 * comes back sorted by method, then minutes, and the caller must close it.
 */
package app.gcal;

import android.annotation.SuppressLint;
import android.content.Context;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalReminderDao;

import app.dao.TypedCursor;
import app.db.args.SqlUtils;
import app.dao.provider.DaoManager;

/**
 * リマインダ情報取得系
 */
public class ReminderQueries {
    /**
     * 標準でリマインダー設定が可能な通知方法のみ含める
     */
    private static final String QUATEFEN_METHODS_WHERE =
        "method=? OR method=?";

    /**
     * イベントIDでリマインダを検索
     * @param context コンテキスト
     * @param eventId イベントID
     * @return リマインダカーソル
     */
    @SuppressLint("MissingPermission")
    public static TypedCursor<GcalContract.Reminder> queryReminders(Context context, long eventId) {
        GcalReminderDao dao = (GcalReminderDao) DaoManager.getDao(GcalContract.Reminder.class);
        // The OR is wrapped in parentheses because AND binds tighter. Without them, rows with the
        // second method from every event would match. The values 1 and 0 fill the two method
        // placeholders after the event id.
        return dao.queryTypedContext(context, dao.defaultUri(),
                "event_id =? AND (" + QUATEFEN_METHODS_WHERE + ")",
                SqlUtils.toStringArgs(eventId, 1, 0),
                "method,minutes");
    }

}
