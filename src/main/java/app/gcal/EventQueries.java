/*
 * Reads and deletes Google calendar events through the DAO layer. getInstanceEvent uses the other
 * lookups. It loads the event row, queries the provider's instances for the one Julian day
 * containing the given time, and filters them by event id. It returns the first instance whose
 * begin time falls on that same day, paired with the event.
 */
package app.gcal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalEventDao;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.astro.DateTimeUtil;
import app.util.TzDateTime;

/**
 * イベント情報取得系
 */
public class EventQueries {
    /**
     * 指定IDのイベント情報を削除する
     * @param context コンテキスト
     * @param id ID
     * @return 削除数
     */
    @SuppressLint("MissingPermission")
    public static int deleteEvent(Context context, long id) {
        GcalEventDao dao = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);
        // Deletes by row id and returns the number of rows removed, which is 0 when none match.
        return dao.deleteDefault(context, "_id=?", SqlUtils.toStringArgs(id));
    }

    /**
     * 指定IDのイベント情報を取得する
     * @param context コンテキスト
     * @param id ID
     * @return イベント情報
     */
    @SuppressLint("MissingPermission")
    public static GcalContract.Event getEvent(Context context, long id) {
        GcalEventDao dao = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);
        return dao.findById(context, id);
    }

    /**
     * 指定IDのイベント情報を取得する
     * @param context コンテキスト
     * @param id ID
     * @param timeMillis イベントのターゲット時刻(UTC)
     * @return イベント情報
     */
    @SuppressLint("MissingPermission")
    public static GcalContract.InstanceEvent getInstanceEvent(Context context, long id, long timeMillis) {
        GcalContract.Event event = getEvent(context, id);
        // The start and end days are equal, so the instance query covers exactly one Julian day.
        int startDay = DateTimeUtil.getJulianDayOfTime(
                new TzDateTime(timeMillis));
        int endDay = startDay;

        // The day range goes into the URI path as start day, then end day.
        Uri uri = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon().appendPath(String.valueOf(startDay))
                .appendPath(String.valueOf(endDay)).build();
        TypedCursor cur = null;
        try {
            cur = DaoManager.getDao(GcalContract.Instance.class).queryTypedContext(context, uri,
                            "event_id=?", SqlUtils.toStringArgs(id), null);
            if (cur == null) {
                return null;
            }
            // Reused for every row to avoid allocating per instance. targetTime stays fixed at the
            // target time.
            TzDateTime instanceTime = new TzDateTime();
            TzDateTime targetTime = new TzDateTime();
            targetTime.setMillis(timeMillis);
            GcalContract.Instance instance = new GcalContract.Instance();
            while (cur.moveToNext()) {
                cur.bindEntity(instance);
                instanceTime.setMillis(instance.beginTime);
                // Instances are matched by Julian day, not by exact time. The first match is
                // returned and later instances on the same day are ignored.
                if (DateTimeUtil.getJulianDayOfTime(instanceTime) == DateTimeUtil.getJulianDayOfTime(targetTime)) {
                    return new GcalContract.InstanceEvent(instance, event);
                } // if
            } // while
        } finally {
            // The cursor is closed on every path, including the early return.
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        // Reached when no instance of the event begins on the target day.
        return null;
    }

}
