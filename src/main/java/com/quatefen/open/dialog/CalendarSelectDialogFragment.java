/*
 * Shows a single-choice list of writable calendars and hands the user's pick back to whoever
 * opened it. newInstance packs the options into fragment arguments, and onCreateView restores them
 * from saved state or from those arguments. onViewCreated then starts loadCalendars, which runs up
 * to five content queries on a background thread, counts the events of each calendar found, and
 * merges the rows into one cursor for CalendarListAdapter. The adapter draws each row with its
 * event count and a radio button. onItemClick records the chosen CalendarId, and the select button
 * delivers it through OnQuatefenCalendarSelectListener or OnGoogleCalendarSelectListener, found on
 * the target fragment or else the activity.
 */
package com.quatefen.open.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;
import app.db.args.SqlUtils;
import app.dao.TableDao;
import app.dao.provider.DaoManager;
import app.mode.ModeManager;
import app.prefs.GeneralPreferences;
import access.permission.AccessRole;
import agreement.ContentViewBinder;
import calendarsync.CalendarEventUtils;
import app.util.CompareUtils;
import app.util.ParcelUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;

import db.CalendarStoreType;
import db.CalendarType;
import db.EntryType;

import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import androidx.core.content.ContextCompat;

/**
 * カレンダー一覧を表示し、利用者にユーザカレンダーを選択させる
 */
public class CalendarSelectDialogFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * TAG
     */
    private final static String TAG = CalendarSelectDialogFragment.class.getSimpleName();

    /**
     * 実行リクエストコード
     * <p>当フラグメントの操作を呼び出し元へ返す際のリクエストコードを表します。
     * @see #newInstance(Fragment, int, Filter, CalendarId, Boolean)
     */
    private int requestCode = -1;

    /**
     * カレンダーのフィルタを表します。
     * <ul>
     *   <li>JORTEカレンダー、Googleカレンダーのみ
     *   <li>日記のみ
     *   <li>タスク情報のみ
     * </ul>
     * @see #newInstance(Fragment, int, Filter, CalendarId, Boolean)
     */
    private Filter filter = null;

    /**
     * 全カレンダーを対象にして検索するかを表します。
     * @see #newInstance(Fragment, int, Filter, CalendarId, Boolean)
     */
    private boolean showAll = false;

    /**
     * カレンダー選択状態のカレンダーIDを表します。
     * @see #newInstance(Fragment, int, Filter, CalendarId, Boolean)
     */
    private CalendarId selectedCalendarId = null;

    /**
     * カレンダー毎のエントリ数を表します。
     */
    private final Map<CalendarId, Integer> calendarCounts = new HashMap<CalendarId, Integer>();

    /**
     * フラグメントをインスタンス化します。
     * @param fragment リクエストコード毎に実行アクティビティ／フラグメントを特定する場合に実装します。
     * @param requestCode リクエストコード
     * @param filter カレンダーのフィルタ
     * @param selectedCalendarId カレンダー選択状態のカレンダーID
     * @param showAll 全カレンダーを対象にするか
     * @return フラグメント
     * @see Filter#ALL
     * @see #newInstanceForCalendar(Fragment, int, CalendarId)
     * @see #newInstanceWithFilter(Fragment, int, Filter, CalendarId)
     */
    public static CalendarSelectDialogFragment newInstance(Fragment fragment, final int requestCode, Filter filter, CalendarId selectedCalendarId, Boolean showAll) {
        // Optional values are written only when non-null, so onCreateView's defaults apply to
        // missing keys: no filter leaves the field null and loading falls back to Filter.ALL, no
        // calendar id means the main calendar from GeneralPreferences, and no showAll flag means
        // false.
        final Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putInt("title", R.string.calendar_selection);
        if(filter!=null) {
            args.putParcelable("filter", filter);
        }
        if(selectedCalendarId!=null){
            args.putParcelable("calendar_id", selectedCalendarId);
        }
        if(showAll!=null){
            args.putBoolean("arg_show_all", showAll);
        }

        final CalendarSelectDialogFragment instance = new CalendarSelectDialogFragment();
        instance.setArguments(args);
        // The target fragment is registered with request code 0; the caller's own requestCode
        // travels in the arguments and is the one passed to the listener callbacks.
        instance.setTargetFragment(fragment, 0);
        return instance;
    }

    /**
     * フラグメントをインスタンス化します。
     * @param fragment リクエストコード毎に実行アクティビティ／フラグメントを特定する場合に実装します。
     * @param requestCode リクエストコード
     * @param selectedCalendarId カレンダー選択状態のカレンダーID
     * @return フラグメント
     * @see Filter#ALL
     */
    public static CalendarSelectDialogFragment newInstanceForCalendar(Fragment fragment, final int requestCode, CalendarId selectedCalendarId) {
        // No filter and no showAll flag, so every entry kind is listed and the first load is
        // limited to displayed calendars.
        return newInstance(fragment, requestCode, null, selectedCalendarId, null);
    }

    /**
     * フラグメントをインスタンス化します。
     * @param fragment リクエストコード毎に実行アクティビティ／フラグメントを特定する場合に実装します。
     * @param requestCode リクエストコード
     * @param filter カレンダーのフィルタ
     * @param selectedCalendarId カレンダー選択状態のカレンダーID
     * @return フラグメント
     */
    public static CalendarSelectDialogFragment newInstanceWithFilter(Fragment fragment, final int requestCode, Filter filter, CalendarId selectedCalendarId) {
        return newInstance(fragment, requestCode, filter, selectedCalendarId, null);
    }

    /**
     * カレンダーの検索結果をリストに反映させる
     * @param showAll true の場合は表示中のカレンダーのみを対象にする
     */
    private void setShowAll(boolean showAll) {
        // The parameter and the field have opposite meanings: the parameter asks to limit the list
        // to displayed calendars, and the field records that all calendars are searched. With an
        // argument of true the field becomes false, the show-all button appears, and the load is
        // restricted. With false the field becomes true, the button hides, and every calendar is
        // queried.
        this.showAll = !showAll;  // 反転させる

        if(this.showAllButton!=null) {
            this.showAllButton.setVisibility(showAll ? View.VISIBLE : View.GONE);
        }

        // A null filter is replaced by Filter.ALL here, so loadCalendars always receives a
        // non-null filter and can read its flags directly.
        final Filter filter = this.filter!=null ? this.filter : Filter.ALL;
        loadCalendars(filter, showAll);
    }

    /**
     * カレンダー検索を実行し、結果をリストに反映させる
     * @param filter 検索条件
     * @param showAll true の場合は表示中のカレンダーのみを対象にする
     */
    private void loadCalendars(final Filter filter, final boolean showAll) {
        // The listener checks below decide which kinds of calendars are queried at all; a kind
        // whose callback nobody implements is never offered.
        final FragmentActivity activity = getActivity();
        final Fragment fragment = getTargetFragment();
        // 呼び出し元にコールバックメソッドが実装されているかチェック
        boolean selectableForQuatefen = false;
        boolean selectableForGoogle = false;
        // The target fragment takes precedence: if it implements either interface, the activity is
        // not examined, even if only the activity implements the other one.
        if(fragment instanceof OnQuatefenCalendarSelectListener || fragment instanceof OnGoogleCalendarSelectListener) {
            selectableForQuatefen = fragment instanceof OnQuatefenCalendarSelectListener;
            // Google calendars are offered only when the filter includes plain calendar entries;
            // task-only or diary-only filters never list them.
            selectableForGoogle = fragment instanceof OnGoogleCalendarSelectListener && filter.calendars;
        }else if(activity instanceof OnQuatefenCalendarSelectListener || activity instanceof OnGoogleCalendarSelectListener) {
            selectableForQuatefen = activity instanceof OnQuatefenCalendarSelectListener;
            selectableForGoogle = activity instanceof OnGoogleCalendarSelectListener && filter.calendars;
        }

        // Final copies of the two flags let the anonymous AsyncTask capture them.
        final boolean quatefenMode = selectableForQuatefen;
        final boolean googleMode = selectableForGoogle;
        // The task holds the activity only weakly, so a background load does not keep a finished
        // activity alive; doInBackground returns null if it has been collected.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, Cursor>() {
            // Filled on the background thread and handed to the fragment's calendarCounts only in
            // onPostExecute on the UI thread.
            private final Map<CalendarId, Integer> counts = new HashMap<CalendarId, Integer>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Cursor doInBackground(Void... params) {
                final Activity activity = activityRef.get();
                if(activity==null) {
                    return null;
                }
                // Each executed query adds one cursor here, in the order the list will show them.
                final List<Cursor> results = new ArrayList<Cursor>();
                final ContentResolver resolver = activity.getContentResolver();
                // Every query projects these six names, which bindView and the counting loop look
                // up by name.
                String[] CALENDAR_ID_COLUMNS = {"_id", "_sync_id", "name", "type", "subscribing", "extension"};
                // Google rows are aliased to the same six column names as the Quatefen rows, so the
                // merged cursor and bindView can read both alike. The type column is a literal
                // GOOGLE_CALENDARS value, and that literal is what routes the count query and the
                // selection callback for these rows.
                String[] GCAL_CALENDAR_ID_COLUMNS = {"_id AS _id", "null AS _sync_id", "calendar_displayName AS name", SqlUtils.quote(CalendarType.GOOGLE_CALENDARS.value()) + " AS type", "null AS subscribing", "null AS extension"};
                // Only calendars whose permission is one of these three roles are listed as
                // selectable.
                String[] WRITER_ACCESS_LEVEL = {AccessRole.WRITER.value(), AccessRole.MANAGER.value(), AccessRole.OWNER.value()};

                // The filter clause and its arguments are built once and then appended to each of
                // the four Quatefen queries.
                List<String> whereArgs = new ArrayList<String>();
                String where = null;
                // With Filter.ALL no entry-kind clause is built and where stays null; a mode
                // restriction below can still apply.
                if(!filter.isAll()) {
                    final ModeManager modeManager = ModeManager.getInstance(activity);
                    List<String> clauses = new ArrayList<String>();
                    if(filter.calendars) {
                        // Keeps calendars that either lack the legacy extension property or have
                        // it set to the CALENDAR entry type. The key is added twice because the
                        // clause has two placeholders for it before the value.
                        clauses.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add(EntryType.CALENDAR.value());
                    }
                    if(filter.tasks) {
                        clauses.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add(EntryType.TASK.value());
                        // For each mode with the task function, calendars carrying that mode's
                        // property key are excluded.
                        for(ModeInfo modeInfo : modeManager.getModesByFunction(ModeInfo.Function.TASK)) {
                            String prop = modeManager.getModePropertyName(modeInfo);
                            clauses.add("(NOT EXISTS (SELECT null FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?))");
                            whereArgs.add(prop);
                        }
                    }
                    // Same shape as the calendar and task clauses, with DIARY as the required
                    // legacy extension value.
                    if(filter.diaries) {
                        clauses.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add(EntryType.DIARY.value());

                        // For each mode with the diary function, calendars carrying that mode's
                        // property key are excluded.
                        for(ModeInfo modeInfo : modeManager.getModesByFunction(ModeInfo.Function.DIARY)) {
                            String prop = modeManager.getModePropertyName(modeInfo);
                            clauses.add("(NOT EXISTS (SELECT null FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?))");
                            whereArgs.add(prop);
                        }
                    }
                    // Clauses are joined with AND, so every enabled kind must be satisfied at
                    // once. For TASKS_ONLY with two task modes this gives three clauses and five
                    // arguments: the key twice plus TASK, then one property name per mode.
                    if(!clauses.isEmpty()) {
                        where = "(" + TextUtils.join(" AND ", clauses) + ")";
                    }
                }
                // Applied even with Filter.ALL: only calendars that carry the property named after
                // this mode's id are kept.
                if(filter.modeInfo!=null) {
                    if(!TextUtils.isEmpty(where)) {
                        where+= " AND ";
                    } else {
                        where = "";
                    }
                    where+= "(EXISTS (SELECT null FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?))";
                    whereArgs.add("info:quatefen/calendars#jortessimo_mode_name_" + filter.modeInfo.id);
                }

                // カレンダの読み書き権限を持っているかチェック
                boolean hasReadCalendarPermission = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                                == PackageManager.PERMISSION_GRANTED;
                // Per-source restrictions used only when the list is limited to displayed
                // calendars.
                final List<String> quatefenWhereArgs = new ArrayList<String>();
                final List<String> gcalWhereArgs = new ArrayList<String>();
                String quatefenWhere = null;
                String gcalWhere = null;
                // By default the Quatefen queries run, while the Google query also needs both
                // calendar permissions.
                boolean quatefenCalendarEnabled = true;
                boolean gcalEnabled = hasReadCalendarPermission;
                // Here showAll is the parameter, so the list is limited to displayed calendars.
                // Both sources start disabled. Each is re-enabled only when at least one displayed
                // calendar of its kind exists. A source with none is not queried at all, so it
                // never runs with an empty, unrestricted quatefenWhere or gcalWhere.
                if(showAll) {
                    // 表示中のカレンダのみ対象にする
                    quatefenCalendarEnabled = false;
                    // Google calendars stay off here until a displayed one is found, even with
                    // permission granted.
                    gcalEnabled = false;
                    List<String> quatefenClauses = new ArrayList<String>();
                    List<String> gcalClauses = new ArrayList<String>();
                    // Each key pairs a calendar type string with a calendar id, and only keys with
                    // a non-empty set count as displayed.
                    for (Map.Entry<CalendarFilter, Set<CalendarInfo>> entry : EventManager.getDefault().getEvents(activity).entrySet()) {
                        CalendarFilter key = entry.getKey();
                        Set<CalendarInfo> value = entry.getValue();
                        if(value!=null && !value.isEmpty()) {
                            CalendarType calendarType = CalendarType.valueOfSelf(key.first);
                            // Example: displayed QUATEFEN_CALENDARS id 5 and GOOGLE_CALENDARS id
                            // 12 give quatefenWhere "((type=? AND _id=?))" with the type value and
                            // "5", and gcalWhere "(_id=?)" with "12".
                            if(CompareUtils.containsValue(calendarType, CalendarType.CALENDARS, CalendarType.QUATEFEN_CALENDARS, CalendarType.QUATEFEN_HOLIDAY)) {
                                quatefenClauses.add("(type=? AND _id=?)");
                                quatefenWhereArgs.add(key.first);
                                quatefenWhereArgs.add(String.valueOf(key.second));
                                quatefenCalendarEnabled = true;
                            }else if(CompareUtils.containsValue(calendarType, CalendarType.GOOGLE_CALENDARS) && hasReadCalendarPermission) {
                                gcalClauses.add("_id=?");
                                gcalWhereArgs.add(String.valueOf(key.second));
                                gcalEnabled = true;
                            }
                        }
                    }
                    // The clauses are joined with OR because a calendar matches if it is any one
                    // of the displayed calendars.
                    if(!quatefenClauses.isEmpty()) {
                        quatefenWhere = "(" + TextUtils.join(" OR ", quatefenClauses) + ")";
                    }
                    if(!gcalClauses.isEmpty()) {
                        gcalWhere = "(" + TextUtils.join(" OR ", gcalClauses) + ")";
                    }
                }

                // 自分のメインカレンダを抽出
                if(quatefenCalendarEnabled && quatefenMode) {
                    // First query, the user's main calendar: holidays excluded, and rows whose
                    // mine and main flags equal the false value also excluded.
                    List<Object> modifiedWhereArgs = new ArrayList<Object>();
                    modifiedWhereArgs.add(CalendarStoreType.NATIONAL_HOLIDAY.value());                     // 国民の祝日は除外
                    modifiedWhereArgs.add(SqlUtils.booleanToInt(false));
                    modifiedWhereArgs.add(SqlUtils.booleanToInt(false));
                    // Arguments are appended in the same order as the placeholders they fill. The
                    // three leading values come first, then the IN-clause values. The where and
                    // quatefenWhere arguments come last because their text is appended last.
                    // Reordering the text without the list binds the wrong values.
                    String modifiedWhere = "type<>? AND " +
                            "mine<>? AND " +
                            "main<>? AND " +
                            SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, modifiedWhereArgs);
                    // With n writable type strings the argument list so far is 3 + n + 3 values:
                    // three fixed values, n types, then the three access roles.
                    modifiedWhere+= " AND " + SqlUtils.inClause("permission", WRITER_ACCESS_LEVEL, modifiedWhereArgs);
                    if(!TextUtils.isEmpty(where)) {
                        modifiedWhere+= " AND " + where;
                        modifiedWhereArgs.addAll(whereArgs);
                    }
                    if(!TextUtils.isEmpty(quatefenWhere)) {
                        modifiedWhere+= " AND " + quatefenWhere;
                        modifiedWhereArgs.addAll(quatefenWhereArgs);
                    }
                    // Sorted by referred ascending, unlike the other three Quatefen queries, which
                    // sort descending.
                    Cursor cursor = resolver.query(
                            DaoManager.getDao(QuatefenContract.Calendar.class).defaultUri(),
                            CALENDAR_ID_COLUMNS,
                            modifiedWhere,
                            SqlUtils.toStringArray(modifiedWhereArgs),
                            "referred");
                    results.add(cursor);
                }

                // 自分のメイン以外のカレンダを抽出
                if(quatefenCalendarEnabled && quatefenMode) {
                    // Second query, the user's other calendars: mine must differ from false and
                    // main must equal false.
                    List<Object> modifiedWhereArgs = new ArrayList<Object>();
                    modifiedWhereArgs.add(CalendarStoreType.NATIONAL_HOLIDAY.value());                     // 国民の祝日は除外
                    modifiedWhereArgs.add(SqlUtils.booleanToInt(false));
                    modifiedWhereArgs.add(SqlUtils.booleanToInt(false));
                    String modifiedWhere = "type<>? AND " +
                            "mine<>? AND " +
                            "main=? AND " +
                            SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, modifiedWhereArgs);
                    modifiedWhere+= " AND " + SqlUtils.inClause("permission", WRITER_ACCESS_LEVEL, modifiedWhereArgs);
                    if(!TextUtils.isEmpty(where)) {
                        modifiedWhere+= " AND " + where;
                        modifiedWhereArgs.addAll(whereArgs);
                    }
                    if(!TextUtils.isEmpty(quatefenWhere)) {
                        modifiedWhere+= " AND " + quatefenWhere;
                        modifiedWhereArgs.addAll(quatefenWhereArgs);
                    }
                    Cursor cursor = resolver.query(
                            DaoManager.getDao(QuatefenContract.Calendar.class).defaultUri(),
                            CALENDAR_ID_COLUMNS,
                            modifiedWhere,
                            SqlUtils.toStringArray(modifiedWhereArgs),
                            "referred DESC");
                    results.add(cursor);
                }

                // GCAL
                if(gcalEnabled && googleMode && CalendarEventUtils.isLoggedIn()) {
                    Cursor cursor;
                    // The Google query is built separately because it targets the Google calendar
                    // provider with different columns and conditions.
                    StringBuilder sb = new StringBuilder();
                    List<Object> gcalArgs = new ArrayList<Object>();
                    StringBuilder holidayExclusions = new StringBuilder();
                    // Each holiday calendar id adds a NOT LIKE condition on ownerAccount, using
                    // '$' as the escape character, followed by " AND ". Its value goes into
                    // gcalArgs ahead of the later arguments, matching the text order.
                    for (String id : CalendarEventUtils.HOLIDAY_CALENDAR_IDS) {
                        holidayExclusions.append("(");
                        holidayExclusions.append(SqlUtils.notLikeClause("ownerAccount", id, '$', gcalArgs));
                        holidayExclusions.append(") AND ");
                    }
                    sb.append(holidayExclusions);
                    // Only Google accounts are listed, and only calendars with event syncing on.
                    sb.append("account_type").append(" =?");
                    gcalArgs.add("com.google");

                    sb.append(" AND ");
                    sb.append("sync_events").append(" =?");
                    gcalArgs.add("1");

                    // CAL_ACCESS_CONTRIBUTOR is the lowest access level that can create events, so
                    // read-only and free/busy calendars drop out.
                    sb.append(" AND ").append("calendar_access_level").append(" >= ?");
                    gcalArgs.add(String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR));

                    if(!TextUtils.isEmpty(gcalWhere)) {
                        sb.append(" AND ");
                        sb.append(gcalWhere);
                        gcalArgs.addAll(gcalWhereArgs);
                    }

                    // Google rows are ordered by account and then display name, and are placed
                    // between the user's own calendars and the other users' calendars.
                    cursor = resolver.query(
                            DaoManager.getDao(GcalContract.Calendar.class).defaultUri(),
                            GCAL_CALENDAR_ID_COLUMNS,
                            sb.toString(),
                            SqlUtils.toStringArray(gcalArgs),
                            "account_name,calendar_displayName");
                    results.add(cursor);
                }

                // 自分以外の招待されたカレンダを抽出
                if(quatefenCalendarEnabled && quatefenMode) {
                    // Third query, other users' calendars the user was invited to: mine equals
                    // false and invited differs from false.
                    List<Object> modifiedWhereArgs = new ArrayList<Object>();
                    modifiedWhereArgs.add(CalendarStoreType.NATIONAL_HOLIDAY.value());                     // 国民の祝日は除外
                    modifiedWhereArgs.add(SqlUtils.booleanToInt(false));
                    modifiedWhereArgs.add(SqlUtils.booleanToInt(false));
                    String modifiedWhere = "type<>? AND " +
                            "mine=? AND " +
                            "invited<>? AND " +
                            SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, modifiedWhereArgs);
                    modifiedWhere+= " AND " + SqlUtils.inClause("permission", WRITER_ACCESS_LEVEL, modifiedWhereArgs);
                    if(!TextUtils.isEmpty(where)) {
                        modifiedWhere+= " AND " + where;
                        modifiedWhereArgs.addAll(whereArgs);
                    }
                    if(!TextUtils.isEmpty(quatefenWhere)) {
                        modifiedWhere+= " AND " + quatefenWhere;
                        modifiedWhereArgs.addAll(quatefenWhereArgs);
                    }
                    Cursor cursor = resolver.query(
                            DaoManager.getDao(QuatefenContract.Calendar.class).defaultUri(),
                            CALENDAR_ID_COLUMNS,
                            modifiedWhere,
                            SqlUtils.toStringArray(modifiedWhereArgs),
                            "referred DESC");
                    results.add(cursor);
                }

                // 自分以外の招待されていないカレンダを抽出
                if(quatefenCalendarEnabled && quatefenMode) {
                    // Fourth query, other users' calendars without an invitation: mine and invited
                    // both equal false.
                    List<Object> modifiedWhereArgs = new ArrayList<Object>();
                    modifiedWhereArgs.add(CalendarStoreType.NATIONAL_HOLIDAY.value());                     // 国民の祝日は除外
                    modifiedWhereArgs.add(SqlUtils.booleanToInt(false));
                    modifiedWhereArgs.add(SqlUtils.booleanToInt(false));
                    String modifiedWhere = "type<>? AND " +
                            "mine=? AND " +
                            "invited=? AND " +
                            SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, modifiedWhereArgs);
                    modifiedWhere+= " AND " + SqlUtils.inClause("permission", WRITER_ACCESS_LEVEL, modifiedWhereArgs);
                    if(!TextUtils.isEmpty(where)) {
                        modifiedWhere+= " AND " + where;
                        modifiedWhereArgs.addAll(whereArgs);
                    }
                    if(!TextUtils.isEmpty(quatefenWhere)) {
                        modifiedWhere+= " AND " + quatefenWhere;
                        modifiedWhereArgs.addAll(quatefenWhereArgs);
                    }
                    Cursor cursor = resolver.query(
                            DaoManager.getDao(QuatefenContract.Calendar.class).defaultUri(),
                            CALENDAR_ID_COLUMNS,
                            modifiedWhere,
                            SqlUtils.toStringArray(modifiedWhereArgs),
                            "referred DESC");
                    results.add(cursor);
                }

                // Counts are rebuilt from scratch for every load, so calendars from a previous
                // load do not keep stale numbers.
                this.counts.clear();
                // Two DAOs are needed because Google and Quatefen events live in different
                // providers.
                final TableDao eventDao = (EventDao) DaoManager.getDao(QuatefenContract.Event.class);
                final GcalEventDao gcalEventDao = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);
                // 各カレンダーの取得エントリ件数を求める
                for(Cursor cursor : results) {
                    if(cursor==null) {
                        continue;
                    }
                    // A cursor lacking either column is skipped, so its calendars show a count of
                    // zero.
                    int idColumn   = cursor.getColumnIndex("_id");
                    int typeColumn = cursor.getColumnIndex("type");
                    if(idColumn<0 || typeColumn<0) {
                        continue;
                    }
                    // This pass leaves each cursor after its last row. MergeCursor repositions its
                    // underlying cursors when the adapter moves it, so the list still starts at
                    // the first row.
                    while(cursor.moveToNext()) {
                        Long id = cursor.getLong(idColumn);
                        CalendarType type = CalendarType.valueOfSelf(cursor.getString(typeColumn));
                        Cursor events = null;
                        try {
                            // The type column routes the count query: Google rows carry the
                            // literal GOOGLE_CALENDARS type from their projection.
                            if(CalendarType.GOOGLE_CALENDARS.equals(type)) {
                                events = gcalEventDao.queryTypedDefault(activity, "calendar_id=?", SqlUtils.toStringArgs(id), null);
                            } else {
                                events = eventDao.queryTypedDefault(activity, "calendar_id=?", SqlUtils.toStringArgs(id), null);
                            }
                            if(events!=null) {
                                // The count is the number of event rows whose calendar_id matches,
                                // for example 12 rows giving an entry of 12 for that type and id.
                                this.counts.put(new CalendarId(type, id), events.getCount());
                            }
                        } catch(NumberFormatException e) {
                            // 件数を取得できないカレンダは集計しない
                        } finally {
                            // Each event cursor is used only for its count and is closed right
                            // away, whether or not the query failed.
                            if(events!=null && !events.isClosed()) {
                                events.close();
                            }
                        }

                    }
                }

                // Null means no query ran, for example no listener, lost activity, or nothing
                // displayed; otherwise the cursors are concatenated in query order.
                return results.isEmpty() ? null : new MergeCursor(results.toArray(new Cursor[results.size()]));
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                super.onPostExecute(cursor);
                // When the displayed-only search finds nothing, the empty cursor is closed and
                // setShowAll(false) starts a second load over all calendars. This fallback happens
                // once, because that second load is no longer restricted.
                if(showAll && cursor!=null && cursor.getCount()<=0) {
                    // 0件の場合は通常のカレンダー一覧を表示する
                    cursor.close();
                    setShowAll(false);
                }else {
                    // Counts are stored before the cursor is swapped in, so bindView can read them
                    // during the first redraw.
                    setCalendarCounts(counts);
                    setAdapterCursor(cursor);
                }
            }
        }.execute();
    }

    /**
     * 検索結果のカーソルをリストのアダプタに設定する
     * @param cursor 検索結果
     */
    private void setAdapterCursor(Cursor cursor) {
        // changeCursor on a CursorAdapter closes the cursor it replaces, so each new load releases
        // the previous result.
        ListAdapter adapter = listView==null ? null : listView.getAdapter();
        if(!(adapter instanceof CalendarListAdapter)) {
            return;
        }
        ((CalendarListAdapter)adapter).changeCursor(cursor);
    }

    /**
     * カレンダー毎のエントリ数を設定する
     * @param counts カレンダー毎のエントリ数
     */
    private void setCalendarCounts(Map<CalendarId, Integer> counts) {
        // Replaced, not merged, so the map always reflects only the latest load or the restored
        // state.
        this.calendarCounts.clear();
        if(counts!=null) {
            this.calendarCounts.putAll(counts);
        }
    }

    /**
     * Views are bound in onCreateView and stay null before it runs; the helpers above check
     * listView for null.
     */
    private ListView listView;
    private JButton selectButton;
    private JButton showAllButton;
    private JButton cancelButton;

    /**
     * カレンダー一覧のアダプタ
     */
    private class CalendarListAdapter extends WeakContextCursorAdapter {
        /**
         * Starts with no cursor; rows appear once loadCalendars delivers one through
         * setAdapterCursor.
         */
        public CalendarListAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Every row uses the same single-choice layout; the icon is hidden and the radio
            // button shown in bindView.
            return getInflater(context).inflate(R.layout.item_list_single_choice, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are looked up by name, so rows from the Quatefen queries and the aliased
            // Google rows bind the same way.
            int idColumn      = cursor.getColumnIndex("_id");
            int syncIdColumn  = cursor.getColumnIndex("_sync_id");
            int typeColumn    = cursor.getColumnIndex("type");
            int nameColumn    = cursor.getColumnIndex("name");
            int subsColumn    = cursor.getColumnIndex("subscribing");
            int extColumn     = cursor.getColumnIndex("extension");
            Long id           = idColumn>=0 ? cursor.getLong(idColumn) : null;
            String syncId     = syncIdColumn>=0 ? cursor.getString(syncIdColumn) : null;
            CalendarType type = typeColumn>=0 ? CalendarType.valueOfSelf(cursor.getString(typeColumn)) : null;
            String name       = nameColumn>=0 ? cursor.getString(nameColumn) : null;
            // Three states: null when the column is absent or SQL NULL, as in Google rows,
            // otherwise the stored flag.
            Boolean subscribing = subsColumn>=0 ? (cursor.isNull(subsColumn) ? null : SqlUtils.intToBoolean(cursor.getInt(subsColumn))) : null;
            String extension  = extColumn>=0 ? cursor.getString(extColumn) : null;

            // テキストを表示する
            final TextView nameView = (TextView)view.findViewById(R.id.name);
            if(nameView!=null) {
                // A calendar missing from the map shows 0, so a row reads as the built display
                // name followed by " [0]", or " [12]" for twelve events.
                Integer count = calendarCounts.get(new CalendarId(type==null ? null : type.value(), id));
                String text = ViewCalendar.buildDisplayName(context, true, syncId, name, type==null ? null : type.value(), subscribing, ViewCalendar.providerFor(type==null ? null : type.value(), id, extension)) + " [" + String.valueOf(count==null ? 0 : count) + "]";
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(text);
            }
            // イメージを非表示にする
            final UniversalImageView iconView = (UniversalImageView)view.findViewById(R.id.icon);
            if(iconView!=null) {
                iconView.setVisibility(View.GONE);
            }
            // 選択状態を表示する
            RadioButton radioView = (JRadioButton)view.findViewById(R.id.radio);
            if(radioView!=null) {
                radioView.setVisibility(View.VISIBLE);
                // The radio reflects selectedCalendarId rather than the ListView's own check
                // state, so notifyDataSetChanged after a click moves the mark.
                boolean selected = selectedCalendarId!=null && selectedCalendarId.equals(new CalendarId(type, id));
                radioView.setChecked(selected);
            }
            ContentViewBinder.bindWithOptions(view, null, null, null, null, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field value is saved, not the parameter given to setShowAll, and onViewCreated
        // re-derives the parameter from it.
        outState.putInt("request_code", requestCode);
        if(filter!=null) {
            outState.putParcelable("filter", filter);
        }
        outState.putBoolean("arg_show_all", showAll);
        if(selectedCalendarId!=null) {
            outState.putParcelable("calendar_id", selectedCalendarId);
        }
        // The map is written as two parallel lists in one iteration, so index i of ids matches
        // index i of counts.
        if(!this.calendarCounts.isEmpty()) {
            ArrayList<CalendarId> ids = new ArrayList<CalendarId>();
            ArrayList<Integer> counts = new ArrayList<Integer>();
            for(Map.Entry<CalendarId, Integer> entry : this.calendarCounts.entrySet()) {
                ids.add(entry.getKey());
                counts.add(entry.getValue());
            }
            outState.putParcelableArrayList("arg_calendar_count_ids", ids);
            outState.putIntegerArrayList("arg_calendar_count_counts", counts);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing the negated field leaves the field unchanged and starts the first load. Example:
        // a field of false passes true, which restores false, shows the show-all button and limits
        // the list to displayed calendars.
        setShowAll(!showAll);
    }

    /**
     * ボタンクリックリスナの実装
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no button, so the click is ignored.
        int viewId = view == null ? -1 : view.getId();
        if (viewId == R.id.show_all) {
            // Reloads over all calendars and hides the button; once the field is true, further
            // clicks do nothing.
            if(!showAll) {
                setShowAll(false);
            }
        } else if (viewId == R.id.cancel) {
            // Cancel dismisses without calling any listener.
            onDismiss(getDialog());
        } else if (viewId == R.id.select) {
            final FragmentActivity activity = getActivity();
            final Fragment fragment = getTargetFragment();
            // The dialog is dismissed before the listener runs; with no calendar selected nothing
            // is delivered.
            onDismiss(getDialog());
            // A Google selection goes only to a Google listener, and any other selection only to a
            // Quatefen listener. The fragment is asked first, then the activity. If neither
            // implements the needed interface, an exception is thrown after the dismiss.
            if(selectedCalendarId!=null && selectedCalendarId.isGoogleCalendar()) {
                // Gcalカレンダーが選択された場合はGCALコールバックを呼ぶ
                if(fragment instanceof OnGoogleCalendarSelectListener) {
                    ((OnGoogleCalendarSelectListener)fragment).onGoogleCalendarSelected(requestCode, selectedCalendarId);
                } else if(activity instanceof OnGoogleCalendarSelectListener) {
                    ((OnGoogleCalendarSelectListener)activity).onGoogleCalendarSelected(requestCode, selectedCalendarId);
                } else {
                    throw new IllegalStateException("OnGoogleCalendarSelectListener is not implemented in fragment or activity.");
                }
            } else if (selectedCalendarId!=null) {
                // Jorteカレンダーが選択された場合はJORTEコールバックを呼ぶ
                if(fragment instanceof OnQuatefenCalendarSelectListener) {
                    ((OnQuatefenCalendarSelectListener)fragment).onQuatefenCalendarSelected(requestCode, selectedCalendarId);
                } else if(activity instanceof OnQuatefenCalendarSelectListener) {
                    ((OnQuatefenCalendarSelectListener)activity).onQuatefenCalendarSelected(requestCode, selectedCalendarId);
                } else {
                    throw new IllegalStateException("OnQuatefenCalendarSelectListener is not implemented in fragment or activity.");
                }
            }
        }
    }

    /**
     * 選択リスナの実装
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is the cursor moved to the clicked row, so its _id and type describe
        // that calendar.
        final Object item = parent.getItemAtPosition(position);
        Long calendarId = null;
        CalendarType calendarType = null;
        if(item instanceof Cursor) {
            Cursor cursor = (Cursor)item;
            int idColumn      = cursor.getColumnIndex("_id");
            int typeColumn    = cursor.getColumnIndex("type");
            calendarId  = idColumn>=0 ? cursor.getLong(idColumn) : null;
            calendarType   = typeColumn>=0 ? CalendarType.valueOfSelf(cursor.getString(typeColumn)) : null;
        }
        // A row missing either value leaves the previous selection unchanged.
        if(calendarType!=null && calendarId!=null) {
            this.selectedCalendarId = new CalendarId(calendarType, calendarId);
        }

        // Redrawing every row lets bindView clear the old radio button and check the new one.
        Adapter adapter = parent.getAdapter();
        if(adapter instanceof BaseAdapter) {
            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
    }

    /**
     * カレンダー選択ダイアログのビューを生成します
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All four views are looked up here, so the layout must contain list, select, show_all and
        // cancel.
        View view = inflater.inflate(R.layout.fragment_calendar_select, container, false);
        listView     = view.findViewById(R.id.list);
        selectButton = view.findViewById(R.id.select);
        showAllButton = view.findViewById(R.id.show_all);
        cancelButton = view.findViewById(R.id.cancel);

        // ボタンを設定する
        selectButton.setOnClickListener(this);
        showAllButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Single-choice mode is set, but the radio state shown comes from selectedCalendarId in
        // bindView.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new CalendarListAdapter(getActivity()));
        listView.setOnItemClickListener(this);

        // 各種引数をinstance stateに応じて設定する
        Bundle args = getArguments();
        // Saved state wins over arguments, so a recreated dialog keeps the user's selection, the
        // all-calendars choice and the counts from before.
        if(savedInstanceState!=null) {
            this.requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
            this.filter = !savedInstanceState.containsKey("filter") ? null : (Filter) savedInstanceState.getParcelable("filter");
            this.showAll = !savedInstanceState.containsKey("arg_show_all") ? false : savedInstanceState.getBoolean("arg_show_all");
            // Without a stored id the main calendar from GeneralPreferences starts out selected.
            this.selectedCalendarId = !savedInstanceState.containsKey("calendar_id") ? GeneralPreferences.getInstance().getMainCalendarId() : (CalendarId)savedInstanceState.getParcelable("calendar_id");
            ArrayList<CalendarId> ids = savedInstanceState.containsKey("arg_calendar_count_ids") ? savedInstanceState.getParcelableArrayList("arg_calendar_count_ids") : null;
            ArrayList<Integer> counts = savedInstanceState.containsKey("arg_calendar_count_counts") ? savedInstanceState.getIntegerArrayList("arg_calendar_count_counts") : null;
            this.calendarCounts.clear();
            // Counts are restored only when both lists exist and have equal length; otherwise the
            // map stays empty until the next load.
            if(ids!=null && counts!=null && ids.size()==counts.size()) {
                for(int i=0; i<ids.size(); i++) {
                    this.calendarCounts.put(ids.get(i), counts.get(i));
                }
            }
        } else if(args!=null) {
            this.requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
            this.filter  = args.containsKey("filter") ? (Filter)args.getParcelable("filter") : null;
            this.showAll = !args.containsKey("arg_show_all") ? false : args.getBoolean("arg_show_all");
            this.selectedCalendarId = !args.containsKey("calendar_id") ? GeneralPreferences.getInstance().getMainCalendarId() : (CalendarId)args.getParcelable("calendar_id");
        }
        // The button starts hidden when all calendars are already searched; setShowAll then sets
        // it again for the first load.
        showAllButton.setVisibility(showAll ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaching the cursor from the adapter closes it, so the merged query result does not
        // outlive the view.
        if(listView!=null) {
            Adapter adapter = listView.getAdapter();
            if(adapter instanceof CursorAdapter) {
                ((CursorAdapter)adapter).changeCursor(null);
            }
        }
        super.onDestroyView();
    }

    /**
     * JORTEカレンダーが選択された際に呼び出されるコールバック
     */
    public interface OnQuatefenCalendarSelectListener {
        /**
         * Receives the request code from newInstance and the chosen non-Google calendar.
         */
        void onQuatefenCalendarSelected(int requestCode, CalendarId calendarId);
    }

    /**
     * GOOGLEカレンダーが選択された際に呼び出されるコールバック
     */
    public interface OnGoogleCalendarSelectListener {
        /**
         * Receives the request code from newInstance and the chosen Google calendar; it is also
         * what enables Google calendars in the list.
         */
        void onGoogleCalendarSelected(int requestCode, CalendarId calendarId);
    }

    /**
     * イベント種類＋モードでフィルタリングする
     */
    public static class Filter implements Parcelable, Cloneable {

        /**
         * Each flag enables one entry kind, and a mode in modeInfo further limits the list to
         * calendars tagged with that mode.
         */
        public boolean calendars;
        public boolean tasks;
        public boolean diaries;
        public ModeInfo modeInfo;
        
        /**
         * Shared public instances; their fields are public and assignable, so callers wanting a
         * variant should clone one instead of editing it.
         */
        public static final Filter ALL = new Filter();
        static {
            ALL.calendars = true;
            ALL.tasks = true;
            ALL.diaries = true;
        }

        public static final Filter CALENDARS_ONLY = new Filter();
        static {
            CALENDARS_ONLY.calendars = true;
        }

        public static final Filter TASKS_ONLY = new Filter();
        static {
            TASKS_ONLY.tasks = true;
        }

        public static final Filter DIARIES_ONLY = new Filter();
        static {
            DIARIES_ONLY.diaries = true;
        }

        /**
         * Only the three kind flags are considered; a filter with all three set and a modeInfo
         * still counts as all and skips the entry-kind clauses.
         */
        public boolean isAll() {
            return calendars && tasks && diaries;
        }

        @Override
        public Filter clone() {
            // The copy shares the same ModeInfo object; only the three flags are independent.
            Filter cloned = new Filter();
            cloned.calendars = this.calendars;
            cloned.tasks = this.tasks;
            cloned.diaries = this.diaries;
            cloned.modeInfo = this.modeInfo;
            return cloned;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here must match the reading order in the Parcel constructor, or values
            // land in the wrong fields.
            ParcelUtils.writeBooleanObject(dest, this.calendars);
            ParcelUtils.writeBooleanObject(dest, this.tasks);
            ParcelUtils.writeBooleanObject(dest, this.diaries);
            ParcelUtils.writeParcelableDefault(dest, this.modeInfo);
        }

        /**
         * A new filter has every flag false, so with no flag set and no mode no clause is built
         * and the query is not narrowed by entry kind.
         */
        public Filter() {
        }

        /**
         * Reads the fields in the order writeToParcel wrote them, and each flag defaults to false.
         */
        private Filter(Parcel in) {
            ClassLoader loader = this.getClass().getClassLoader();
            this.calendars = ParcelUtils.readBoolean(in, false);
            this.tasks = ParcelUtils.readBoolean(in, false);
            this.diaries = ParcelUtils.readBoolean(in, false);
            this.modeInfo = (ModeInfo) ParcelUtils.readParcelable(in, loader);
        }

        /**
         * Lets Bundle restore a Filter from arguments or saved state through the Parcel
         * constructor.
         */
        public static final Creator<Filter> CREATOR = new Creator<Filter>() {
            @Override
            public Filter createFromParcel(Parcel source) {
                return new Filter(source);
            }

            @Override
            public Filter[] newArray(int size) {
                return new Filter[size];
            }
        };
    }

}
