/*
 * Keeps one shared helper that reads the event calendar catalogue and its banner from JSON in the
 * settings store, narrows catalogue items to the IDs enabled in a private preferences file, and
 * marks items that already exist as local preset calendars. initialize must run once with a
 * context before loadItems, createDownloadedFilter or any preference access, because appContext is
 * set only there. Registration runs on an AsyncTask: the listener hears the start on the UI
 * thread, and a supplier creates the calendar row, downloads its contents and shows it in the main
 * calendar's sub set. A full refresh is then broadcast, and the listener gets the calendar, or
 * null on failure. The banner helpers accept any object and act only on an EventCalendarBanner.
 */
package com.quatefen.open.eventcalendar;

import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.dao.TypedCursor;
import app.prefs.GeneralPreferences;

import util.CollectionUtils;
import agreement.Supplier;
import agreement.Transform;

import app.util.BuildConfigReader;
import app.util.StringUtils;

import db.ContentProviderType;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.storage.StorageReference;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.init.WeatherSettingActivity;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import settings.IconType;
import settings.SettingsStore;

/**
 * イベントカレンダーのユーティリティ
 */
public class EventCalendarUtil {
    /**
     * Callbacks for registerCalendarAsync, delivered through AsyncTask on the UI thread: start
     * before the background work, the progress codes published by doInBackground, and completion
     * with the created calendar or null.
     */
    public interface RegisterEventCalendarListener {
        void onRegisterStart(EventCalendarItem item);

        void onRegisterProgress(Integer i);

        void onRegisterComplete(QuatefenContract.Calendar calendar);
    }

    /**
     * Lazy holder: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that creation thread-safe.
     */
    private static class Holder {
        static final EventCalendarUtil INSTANCE = new EventCalendarUtil();
    }

    /**
     * Set by the first initialize call; later calls return early and keep the first context.
     */
    private boolean initialized;
    /**
     * Application context rather than the caller's, so the singleton never holds a short-lived
     * activity; null until initialize runs.
     */
    private Context appContext;

    private EventCalendarUtil() {
    }

    public static EventCalendarUtil getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * synchronized together with the flag, so concurrent first calls set appContext once; later
     * calls, even with another context, change nothing.
     */
    public synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }

        initialized = true;
        appContext = context.getApplicationContext();
    }

    public static boolean isBanner(Object banner) {
        return banner instanceof EventCalendarBanner;
    }

    /**
     * Returns null for anything that is not an EventCalendarBanner; otherwise the banner's icon
     * reference for IconType.current().
     */
    public static StorageReference getBannerImage(IconType screenSize, Object banner) {
        if (isBanner(banner)) {
            return ((EventCalendarBanner)banner).getIconRef(IconType.current());
        }

        return null;
    }

    /**
     * Reads the ID written by saveBannerId under the same key; null when nothing has been saved.
     */
    public String getBottomBannerId(GeneralPreferences preferences) {
        return preferences.getStringDefault("bottom_banner_eventcalendar_id", null);
    }

    public static String getBannerMessage(Object banner) {
        if (isBanner(banner)) {
            return ((EventCalendarBanner)banner).message;
        }

        return null;
    }

    /**
     * True only for a banner whose own shouldShow check passes, given these preferences and the
     * singleton.
     */
    public static boolean isBannerDisplayed(GeneralPreferences preferences, Object banner) {
        return isBanner(banner) && ((EventCalendarBanner)banner).shouldShow(preferences, EventCalendarUtil.getInstance());
    }

    /**
     * Writes the banner's id under the key getBottomBannerId reads; for a non-banner it writes
     * nothing and returns false.
     */
    public boolean saveBannerId(GeneralPreferences preferences, Object banner) {
        if (isBanner(banner)) {
            preferences.putStringDefault("bottom_banner_eventcalendar_id", ((EventCalendarBanner)banner).id);
            return true;
        }

        return false;
    }

    public List<EventCalendarItem> getEventCalendarItems() {
        return loadItems(false);
    }

    /**
     * イベントカレンダーのアイテムを取得します。
     * @param all 有効なIDで絞り込まずにすべてのアイテムを取得するか否か
     * @return イベントカレンダーのアイテムのリスト
     */
    public List<EventCalendarItem> loadItems(boolean all) {
        // With all set, enabledIds stays null and filterById gets null in place of an ID set;
        // otherwise a set that was never saved comes back empty.
        String list = SettingsStore.getInstance().getString("eventcalendar_list");
        Set<String> enabledIds = all ? null : getEnabledIds();
        List<EventCalendarItem> items = new ArrayList<>();
        // A missing or empty catalogue string, or any parse or filter exception (printed, then
        // swallowed), leaves the empty list, so callers never see an exception.
        try {
            if (!TextUtils.isEmpty(list)) {
                items = EventCalendarItemSet.fromJson(list).filterById(appContext, enabledIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    private Set<String> getEnabledIds() {
        return getPreferences().getStringSet("enable_eventcalendar_id", Collections.<String> emptySet());
    }

    public List<EventCalendarItem> loadDefaultItems() {
        List<EventCalendarItem> items = new ArrayList<>();
        try {
            String list = "";
            if (!TextUtils.isEmpty(list)) {
                items = EventCalendarItemSet.fromJson(list).filterById(appContext, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    public Transform<EventCalendarItem, Boolean> createDownloadedFilter() {
        /*
         * ダウンロード済みのカレンダーか否か
         */
        final List<QuatefenContract.StrayCalendar> downloaded;
        // The downloaded IDs are read once, when the filter is created; calendars added later are
        // not seen until a new filter is built.
        TypedCursor<QuatefenContract.StrayCalendar> cursor = CalendarQuery.queryStrayCalendars(appContext, ContentProviderType.LOCAL_PRESET);
        // A null cursor counts as no downloaded calendars; otherwise the finally block closes the
        // cursor even if toList throws.
        if (cursor != null) {
            try {
                downloaded = cursor.toList();
            } finally {
                cursor.close();
            }
        } else {
            downloaded = Collections.emptyList();
        }
        // A HashSet gives constant-time lookups per item, and duplicate sync IDs collapse into one
        // entry.
        final Set<String> existingIds = CollectionUtils.mapInto(downloaded, new HashSet<String>(), new Transform<QuatefenContract.StrayCalendar, String>() {
            @Override
            public String apply(QuatefenContract.StrayCalendar value) {
                return value.syncCalendarId;
            }
        });
        return new Transform<EventCalendarItem, Boolean>() {
            @Override
            public Boolean apply(EventCalendarItem event) {
                // Writes the answer into event.downloaded as a side effect and returns it; for
                // example, with existingIds holding "a" and "b", an item with id "b" gets true.
                return event.downloaded = existingIds.contains(event.id);
            }
        };
    }

    public EventCalendarBanner loadBanner(SettingsStore settings) {
        String banner = settings.getString("eventcalendar_banner");
        // An empty setting, or JSON that fails to parse into an EventCalendarBanner, yields null;
        // the parse exception is discarded.
        if (TextUtils.isEmpty(banner)) {
            return null;
        }

        try {
            return StringUtils.fromJson(banner, EventCalendarBanner.class);
        } catch (Exception e) {}

        return null;
    }

    /**
     * イベントカレンダーを登録する非同期タスクを実行します。
     * @param item イベントカレンダーのアイテム
     * @param listener リスナー
     * @return 登録処理
     */
    public AsyncTask<Void, Integer, QuatefenContract.Calendar> registerCalendarAsync(final EventCalendarItem item, final RegisterEventCalendarListener listener) {
        // The task is executed at once and returned while running; listener is called without a
        // null check, so it must be non-null.
        return new AsyncTask<Void, Integer, QuatefenContract.Calendar>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.onRegisterStart(item);
            }

            @Override
            protected QuatefenContract.Calendar doInBackground(Void... params) {
                QuatefenApplication app = QuatefenApplication.getInstance();
                try {
                    // Progress 1 is published before the supplier runs, 3 after it returns, and 2
                    // if anything throws; onProgressUpdate hands each code to the listener.
                    publishProgress(1);
                    // The supplier runs synchronously on this background thread, so any exception
                    // from it, including a wrapped timeout, lands in the catch below.
                    QuatefenContract.Calendar calendar = createStrayCalendarTask(app, item).get();
                    // Set once the supplier returns, even when it found no calendar and returned
                    // null.
                    item.downloaded = true;
                    publishProgress(3);
                    // The same action CalendarEventListActivity's receiver handles by refreshing
                    // its list.
                    QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
                    return calendar;
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.e(WeatherSettingActivity.class.getSimpleName(), "Failed to save. (Weather Calendar)", e);
                    }
                    // On failure the listener gets code 2, then onRegisterComplete with null.
                    publishProgress(2);
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                listener.onRegisterProgress(values[0]);
            }

            @Override
            protected void onPostExecute(QuatefenContract.Calendar result) {
                super.onPostExecute(result);
                listener.onRegisterComplete(result);
            }
        }.execute();
    }

    /**
     * Nothing runs until get() is called. The order matters: the local row must exist to give an
     * ID for the download, and the download must finish before the calendar is looked up by sync
     * ID and added to the main calendar's sub set. A null ID or a null download throws.
     */
    private Supplier<QuatefenContract.Calendar> createStrayCalendarTask(final Context context, final EventCalendarItem item) {
        return new Supplier<QuatefenContract.Calendar>() {
            @Override
            public QuatefenContract.Calendar get() {
                try {
                    // 予定カレンダーを登録
                    Long strayCalendarId = CalendarQuery.createStrayCalendar(context, ContentProviderType.LOCAL_PRESET, item.id);
                    if (strayCalendarId == null) {
                        throw new RuntimeException("failed to register stray calendar: " + item.id);
                    }

                    // 予定カレンダーを同期
                    api.model.Calendar2 strayCalendar = QuatefenSyncLauncher.downloadStrayCalendar(context
                            , strayCalendarId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                    if (strayCalendar == null) {
                        throw new RuntimeException("failed to download stray calendar: " + item.id);
                    }

                    // ストレイカレンダーがサブ表示に表示されるようする
                    QuatefenContract.Calendar calendar = CalendarQuery.getCalendarBySyncId(context, item.id);
                    QuatefenContract.Calendar mainCalendar = CalendarQuery.getMainCalendar(context);
                    // If either calendar is missing, the visibility step is skipped and the
                    // calendar, possibly null, is still returned.
                    if (calendar != null && mainCalendar != null) {
                        CalendarId strayCalendarInId = new CalendarId(calendar);
                        CalendarId mainCalendarInId = new CalendarId(mainCalendar);
                        CalendarSetHelper.updateSubSetVisibility(context, mainCalendarInId, strayCalendarInId, null, true);
                    }
                    return calendar;
                } catch (TimeoutException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    private SharedPreferences getPreferences() {
        // Private file holding the enabled ID set; appContext must already be set by initialize.
        return appContext.getSharedPreferences("eventcalendar_lsit", Context.MODE_PRIVATE);
    }
}
