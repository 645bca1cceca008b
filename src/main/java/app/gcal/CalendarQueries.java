/*
 * Reads Google calendars from the calendar provider through the DAO layer. queryCalendars builds
 * the shared filter and returns an open cursor. The filter drops holiday calendars by owner
 * account, accounts other than com.google, calendars with event sync off, and calendars below read
 * access. getFirstCalendar runs that query with its own sort and closes the cursor itself.
 * getCalendar looks up one calendar by id without any filter.
 */
package app.gcal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.CalendarContract;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalCalendarDao;

import java.util.ArrayList;
import java.util.List;

import app.dao.TypedCursor;
import app.db.args.SqlUtils;
import app.dao.provider.DaoManager;
import calendarsync.CalendarEventUtils;

/**
 * カレンダー情報取得系
 */
public class CalendarQueries {
    /**
     * 指定IDのカレンダー情報を取得する
     * @param context コンテキスト
     * @param id ID
     * @return カレンダー情報
     */
    @SuppressLint("MissingPermission")
    public static GcalContract.Calendar getCalendar(Context context, long id) {
        // This lookup applies none of the filters used by queryCalendars.
        GcalCalendarDao dao = (GcalCalendarDao) DaoManager.getDao(GcalContract.Calendar.class);
        return dao.findById(context, id);
    }

    /**
     * 最初のカレンダー情報を取得する
     * @param context コンテキスト
     * @return カレンダー情報
     */
    @SuppressLint("MissingPermission")
    public static GcalContract.Calendar getFirstCalendar(Context context) {
        TypedCursor<GcalContract.Calendar> cur = null;
        try {
            // The highest access level sorts first, then account name and display name break ties.
            cur = queryCalendars(context, "calendar_access_level DESC, account_name, calendar_displayName");
            if (cur != null && cur.moveToNext()) {
                // Only the first row is read. With no rows the method falls through and returns
                // null.
                return cur.readEntity();
            } // if
        } finally {
            // The finally block closes the cursor on every path, including the early return.
            if (cur != null && !cur.isClosed()) {
                cur.close();
            } // if
        } // try
        return null;
    }

    /**
     * 全てのカレンダー情報から検索する
     * @param context コンテキスト
     * @return カーソル
     */
    @SuppressLint("MissingPermission")
    public static TypedCursor<GcalContract.Calendar> queryCalendars(Context context, String sortOrder) {
        StringBuilder where = new StringBuilder();
        // Every clause adds its values to this one list in the order its '?' marks appear. The
        // holiday clauses go first, so their arguments come first too.
        List<Object> whereArgs = new ArrayList<Object>();
        StringBuilder hcalWhere = new StringBuilder();
        for (String hcalId : CalendarEventUtils.HOLIDAY_CALENDAR_IDS) {
            hcalWhere.append("(");
            // Each holiday id adds "( ... ) AND ", and the trailing AND joins onto the
            // account_type clause. With no ids the prefix is empty.
            hcalWhere.append(SqlUtils.notLikeClause("ownerAccount", hcalId, '$', whereArgs)).append(") AND ");
        } // for
        // 祝日カレンダーは除外
        where.append(hcalWhere).append("account_type").append(" =?");
        whereArgs.add("com.google");
        // 同期オフは除外
        where.append(" AND ").append("sync_events").append(" =?");
        whereArgs.add("1");
        // 読み取り権限未満は除外
        where.append(" AND ").append("calendar_access_level").append(" >= ?");
        whereArgs.add(String.valueOf(CalendarContract.Calendars.CAL_ACCESS_READ));

        GcalCalendarDao dao = (GcalCalendarDao) DaoManager.getDao(GcalContract.Calendar.class);
        // The returned cursor is not closed here, so the caller must close it.
        return dao.queryTypedContext(context, dao.defaultUri(), where.toString(),
                SqlUtils.toStringArray(whereArgs), sortOrder);
    }

    /**
     * 全てのカレンダー情報を名前順にソートして検索する
     * @param context コンテキスト
     * @return カーソル
     */
    @SuppressLint("MissingPermission")
    public static TypedCursor<GcalContract.Calendar> queryCalendarsByName(Context context) {
        // Uses the same filter as queryCalendars and only changes the sort order.
        return queryCalendars(context, "account_name,calendar_displayName");
    }

}
