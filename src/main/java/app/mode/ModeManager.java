/*
 * Keeps the app's modes and the links between each mode and its events. Mode definitions come from
 * a JSON string stored under "jortessimo_mode" in SettingsStore. Which modes are enabled is a
 * string set in the private "jortessimo_mode" SharedPreferences file. Events are tied to a mode by
 * calendar extended-property rows keyed by buildModePropertyName, and bookmarks are per-mode-name
 * string lists kept through PrefUtils. The instance also holds the UI's current filter and current
 * mode, while createCleanupTask disables every enabled id whose mode no longer appears in the JSON
 * and deletes its property rows.
 */
package app.mode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.mode.data.ModeInfoSet;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarExtendedPropertyDao;

import app.calendar.query.CalendarQuery;
import app.dao.DataGateway;
import app.dao.provider.DaoManager;
import app.util.CompareUtils;
import app.util.PrefUtils;
import calendar.model.EventKind;
import settings.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * モード情報を取得したりモード情報とモードに属するイベントを紐づけたりするクラス。
 */
public class ModeManager {

    /**
     * Shared instance, created once by getInstance and reused afterwards.
     */
    private static ModeManager instance;

    /**
     * Lazily creates the instance under the class lock. Only the first caller's context is kept;
     * contexts passed later are ignored.
     */
    public static ModeManager getInstance(Context context) {
        synchronized (ModeManager.class) {
            if (instance == null) {
                instance = new ModeManager(context);
            }
        }
        return instance;
    }

    /**
     * Fixed filters, each labelled from a string resource when the manager is built;
     * endSpaceFilter alone has an empty label.
     */
    public final ModeInfo.ModeFilter homeFilter;
    public final ModeInfo.ModeFilter scheduleFilter;
    public final ModeInfo.ModeFilter todoFilter;
    public final ModeInfo.ModeFilter diaryFilter;
    public final ModeInfo.ModeFilter bookmarkFilter;
    public final ModeInfo.ModeFilter endSpaceFilter;

    private Context context;

    /**
     * Starts as homeFilter through the constructor's resetCurrentFilter call and is read by
     * isCurrentFilterType.
     */
    private ModeInfo.ModeFilter currentFilter;

    /**
     * Null until setCurrentMode is called; getCurrentEventIds returns an empty list while it is
     * null.
     */
    private ModeInfo currentMode;

    public ModeManager(Context context) {
        this.context = context;
        homeFilter = new ModeInfo.ModeFilter(context.getString(R.string.filter_item_home), ModeInfo.ModeFilterType.HOME);
        scheduleFilter = new ModeInfo.ModeFilter(context.getString(R.string.filter_item_schedule), ModeInfo.ModeFilterType.SCHEDULE);
        todoFilter = new ModeInfo.ModeFilter(context.getString(R.string.filter_item_todo), ModeInfo.ModeFilterType.TASK);
        diaryFilter = new ModeInfo.ModeFilter(context.getString(R.string.filter_item_diary), ModeInfo.ModeFilterType.DIARY);
        bookmarkFilter = new ModeInfo.ModeFilter(context.getString(R.string.bookmark), ModeInfo.ModeFilterType.BOOKMARK);
        endSpaceFilter = new ModeInfo.ModeFilter("", ModeInfo.ModeFilterType.END_SPACE);

        // Must run after homeFilter is assigned, otherwise currentFilter would start out null.
        resetCurrentFilter();
    }

    /**
     * Removes modeId from the persisted enabled set and reports whether it was there. The set is
     * copied first because the set returned by SharedPreferences must not be changed in place.
     * When the last id goes, the key is removed rather than storing an empty set;
     * getEnabledModeIds treats both the same, since its default is an empty set.
     */
    private synchronized boolean disableModeId(String modeId) {
        Set<String> enabledModeIds = new HashSet<String>(getEnabledModeIds());
        if (enabledModeIds.contains(modeId)) {
            SharedPreferences.Editor pfe = getPreferences().edit();
            enabledModeIds.remove(modeId);
            if (enabledModeIds.size() > 0) {
                pfe.putStringSet("enable_mode_id", enabledModeIds);
            } else {
                pfe.remove("enable_mode_id");
            }
            pfe.apply();
            return true;
        }
        return false;
    }

    /**
     * Gathers the linked event ids of every stored mode, disabled ones included, for which
     * isFunctionDisabled(function) is true. Each selected mode costs one extended-property query,
     * and ids shared by several modes collapse into one entry of the set.
     */
    private Set<Long> collectIdsByFunction(ModeInfo.Function function) {
        Set<Long> allIds = new HashSet<>();
        List<ModeInfo> modes = getModes(true);
        for (ModeInfo mi : modes) {
            if (mi.isFunctionDisabled(function)) {
                List<Long> ids = getEventIdsOf(mi);
                if (ids.size() > 0) {
                    allIds.addAll(ids);
                }
            }
        }
        return allIds;
    }

    /**
     * A null mode is a no-op that returns false.
     */
    public synchronized boolean disableMode(ModeInfo mode_open) {
        if (mode_open == null) {
            return false;
        }
        return disableModeId(mode_open.id);
    }

    /**
     * Adds the id to a copy of the enabled set and writes it back, returning true. When the id is
     * already enabled it returns false and nothing is written. mode_open must not be null.
     */
    public synchronized boolean enableMode(ModeInfo mode_open) {
        Set<String> enabledModeIds = new HashSet<>(getEnabledModeIds());
        if (!enabledModeIds.contains(mode_open.id)) {
            enabledModeIds.add(mode_open.id);
            getPreferences().edit().putStringSet("enable_mode_id", enabledModeIds).apply();
            return true;
        }
        return false;
    }

    /**
     * モードに紐づく拡張プロパティを削除する。
     *
     * @return 1件以上削除された場合はtrue
     */
    public boolean hasModeProperty(String modeId) {
        // Builds a one-delete batch for the mode's property key and applies it with change
        // notification; getCount(0) reads the affected-row count of that first operation. Any
        // exception is swallowed and gives false.
        try {
            CalendarExtendedPropertyDao dao = (CalendarExtendedPropertyDao) DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class);
            DataGateway dataGateway = DaoManager.newBatchBuilder();
            CalendarQuery.deleteExtendedProperties(dataGateway, dao, null, buildModePropertyName(modeId));
            return dataGateway.applyBatchNotify(context.getContentResolver(), QuatefenContract.authority, true).getCount(0) > 0;
        } catch (Exception e) {
            // 何もしない
        }
        return false;
    }

    /**
     * Linear scan using equals; a null id never matches a stored entry, and a mode name with no
     * stored list returns false.
     */
    public boolean containsBookmark(String modeName, String id) {
        List<String> bookmarks = getBookmarks(modeName);
        if (bookmarks != null && bookmarks.size() > 0) {
            for (String bid : bookmarks) {
                if (bid.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False when either side is null; otherwise the decision is delegated to checkValue on the
     * given type.
     */
    public boolean isCurrentFilterType(ModeInfo.ModeFilterType modeFilterType) {
        return currentFilter != null && modeFilterType != null && modeFilterType.checkValue(currentFilter.filterType);
    }

    /**
     * Receives the cleanup task's results: onProgress once for each mode id actually disabled,
     * then either onSuccess or onError.
     */
    public interface Callback {

        void onSuccess();

        void onError(Throwable e);

        void onProgress(String modeId);
    }

    public AsyncTask<Void, String, Throwable> createCleanupTask(final Callback callback) {
        // Only the application context is held, and weakly; if it has been collected, the task
        // ends with null, which onPostExecute reports as success.
        final WeakReference<Context> contextRef = new WeakReference<>(context.getApplicationContext());
        return new AsyncTask<Void, String, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... voids) {
                try {
                    Context c = contextRef.get();
                    if (c == null) {
                        return null;
                    }
                    // Nothing to clean when no mode is enabled.
                    Set<String> enabledModeIds = getEnabledModeIds();
                    if (enabledModeIds != null && enabledModeIds.size() != 0) {
                        if (isCancelled()) {
                            return new CancellationException();
                        }

                        // Ids of modes still present in the stored JSON; an enabled id missing
                        // from this map is treated as removed. Example: enabled {a, b} with JSON
                        // listing only a, so b is disabled and its property rows deleted.
                        Map<String, ModeInfo> preremovedModesMap = new HashMap<>();
                        SettingsStore settingsStore = SettingsStore.getInstance();
                        String modesJson = settingsStore.getString("jortessimo_mode");
                        if (!TextUtils.isEmpty(modesJson)) {
                            ModeInfoSet preremovedModesSet = ModeInfoSet.fromJson(modesJson);
                            if (preremovedModesSet != null && preremovedModesSet.list != null) {
                                for (ModeInfo mi : preremovedModesSet.list) {
                                    if (isCancelled()) {
                                        return new CancellationException();
                                    }
                                    preremovedModesMap.put(mi.id, mi);
                                }
                            }
                        }

                        // isCancelled is checked before every id, so a cancel stops between modes.
                        // The returned exception never reaches onPostExecute, because a cancelled
                        // AsyncTask calls onCancelled instead.
                        for (String modeId : enabledModeIds) {
                            if (isCancelled()) {
                                return new CancellationException();
                            }
                            if (!preremovedModesMap.containsKey(modeId)) {
                                // disableModeId is synchronized, so this background step holds the
                                // manager's lock while it writes preferences. Deletion and
                                // progress happen only for ids it really removed.
                                if (disableModeId(modeId)) {
                                    hasModeProperty(modeId);
                                    publishProgress(modeId);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, JSON parsing included, ends the task and is handed to onError.
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Throwable e) {
                if (e == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(e);
                }
            }

            @Override
            protected void onCancelled() {
                // Runs on the main thread after a cancel and reports a new CancellationException
                // to the callback.
                callback.onError(new CancellationException());
            }

            @Override
            protected void onProgressUpdate(String... values) {
                callback.onProgress(values[0]);
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        };
    }

    /**
     * Only DIARY and TASK map to a function; every other kind gives null, which
     * containsEventIdForType treats as no match.
     */
    public ModeInfo.Function toFunction(EventKind eventKind) {
        switch (eventKind) {
            case DIARY:
                return ModeInfo.Function.DIARY;
            case TASK:
                return ModeInfo.Function.TASK;
        }
        return null;
    }

    /**
     * Searches all stored modes, disabled ones included, and returns the first match or null.
     */
    public ModeInfo findModeById(String modeId) {
        List<ModeInfo> modes = getModes(true);
        for (ModeInfo mi : modes) {
            if (CompareUtils.equalsOrBothEmpty(modeId, mi.id)) {
                return mi;
            }
        }
        return null;
    }

    /**
     * アプリが保持するモード情報を取得する。
     *
     * @param includeDisabledMode 無効化されたモードも含む場合はtrue、そうでなければfalse
     * @return アプリが保持するモード情報
     */
    public List<ModeInfo> getModes(boolean includeDisabledMode) {
        // Re-reads and re-parses the JSON on every call, so results follow the current settings.
        // With includeDisabledMode true, null is passed in place of the enabled set. Parse
        // failures are printed and leave the empty list in place.
        String modesJson = SettingsStore.getInstance().getString("jortessimo_mode");
        Set<String> enabledModes = (includeDisabledMode ? null : getEnabledModeIds());
        List<ModeInfo> returnModes = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(modesJson)) {
                ModeInfoSet modeSet = ModeInfoSet.fromJson(modesJson);
                returnModes = modeSet.getEnabledModes(context, enabledModes);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return returnModes;
    }

    /**
     * Uses the same selection as collectIdsByFunction but returns the modes themselves, in stored
     * order.
     */
    public Iterable<? extends ModeInfo> getModesByFunction(ModeInfo.Function function) {
        List<ModeInfo> ret = new ArrayList<>();
        List<ModeInfo> modes = getModes(true);
        if (modes != null) {
            for (ModeInfo mode : modes) {
                if (mode.isFunctionDisabled(function)) {
                    ret.add(mode);
                }
            }
        }
        return ret;
    }

    /**
     * Passes false, so the enabled-id set is applied when selecting modes.
     */
    public List<ModeInfo> getAllModes() {
        return getModes(false);
    }

    /**
     * Makes one provider query for the mode's property key and returns the calendarId of each
     * matching row, in query order, without removing duplicates.
     */
    public List<Long> getEventIds(String modeId) {
        String property = buildModePropertyName(modeId);
        List<QuatefenContract.CalendarExtendedProperty> list = CalendarQuery.getCalendarExtendedProperties(context, null, property);
        List<Long> ret = new ArrayList<>();
        for (QuatefenContract.CalendarExtendedProperty ce : list) {
            ret.add(ce.calendarId);
        }
        return ret;
    }

    public List<Long> getCurrentEventIds() {
        if (currentMode != null) {
            return getEventIdsOf(currentMode);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * True when id is linked to any mode selected by isFunctionDisabled(function); the whole id
     * set is rebuilt on every call.
     */
    public boolean containsEventId(ModeInfo.Function function, long id) {
        Set<Long> allIds = collectIdsByFunction(function);
        return allIds.contains(id);
    }

    public boolean containsEventIdForType(EventKind eventKind, long id) {
        ModeInfo.Function function = toFunction(eventKind);
        if (function == null) {
            return false;
        }
        return containsEventId(function, id);
    }

    /**
     * Queues one save per id, storing mode.name as the value under the mode's key, then applies
     * them all in one batch. Any exception, including one from a null ids list, returns false.
     */
    public boolean addEventsToMode(ModeInfo mode, List<Long> ids) {
        try {
            CalendarExtendedPropertyDao dao = (CalendarExtendedPropertyDao) DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class);
            DataGateway dataGateway = DaoManager.newBatchBuilder();
            String modePropertyName = getModePropertyName(mode);
            for (Long id : ids) {
                CalendarQuery.saveExtendedProperty(dataGateway, dao, id, modePropertyName, mode.name);
            }
            dataGateway.applyBatchNotify(context.getContentResolver(), QuatefenContract.authority, true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void removeBookmark(String modeName, String id) {
        // Each mode name has its own list key. A missing list is treated as empty, and the result
        // is always written back.
        List<String> bookmarks = PrefUtils.getStringListPref(context, "com.quatefen.open.mode_bookmark_" + modeName);
        if (bookmarks == null) {
            bookmarks = new ArrayList<>();
        }
        // Removes only the first occurrence of id.
        bookmarks.remove(id);
        PrefUtils.putStringListPref(context, "com.quatefen.open.mode_bookmark_" + modeName, bookmarks);
    }

    public void addBookmark(String modeName, String id) {
        List<String> bookmarks = PrefUtils.getStringListPref(context, "com.quatefen.open.mode_bookmark_" + modeName);
        if (bookmarks == null) {
            bookmarks = new ArrayList<>();
        }
        // Moves the id to the front without duplicating it. Example: [a, b, c] plus b gives [b, a,
        // c]; plus d gives [d, a, b, c].
        bookmarks.remove(id);
        bookmarks.add(0, id);
        PrefUtils.putStringListPref(context, "com.quatefen.open.mode_bookmark_" + modeName, bookmarks);
    }

    private Set<String> getEnabledModeIds() {
        SharedPreferences pref = getPreferences();
        // Callers must not change the returned set, so disableModeId and enableMode copy it first.
        return pref.getStringSet("enable_mode_id", Collections.emptySet());
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("jortessimo_mode", Context.MODE_PRIVATE);
    }

    public void resetCurrentFilter() {
        this.currentFilter = homeFilter;
    }

    public void setCurrentFilter(ModeInfo.ModeFilter currentFilter) {
        this.currentFilter = currentFilter;
    }

    public void setCurrentMode(ModeInfo currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * May return null when nothing is stored for the mode name, which containsBookmark checks for.
     */
    public List<String> getBookmarks(String modeName) {
        return PrefUtils.getStringListPref(context, "com.quatefen.open.mode_bookmark_" + modeName);
    }

    public String getModePropertyName(ModeInfo modeInfo) {
        return buildModePropertyName(modeInfo.id);
    }

    public String buildModePropertyName(String modeId) {
        // Example: modeId "m1" gives "info:quatefen/calendars#jortessimo_mode_name_m1".
        // addEventsToMode writes this key, while getEventIds and hasModeProperty read it, so all
        // must build it here.
        return "info:quatefen/calendars#jortessimo_mode_name_" + modeId;
    }

    /**
     * Looks the events up by the mode's id.
     */
    public List<Long> getEventIdsOf(ModeInfo modeInfo) {
        return getEventIds(modeInfo.id);
    }
}
