/*
 * Keeps app-wide settings in one private SharedPreferences file, with the read cache inherited
 * from CachedPreferences. The single instance comes from getInstance and needs a context through
 * init before any storage exists. Until then every read returns its default and every write is
 * dropped, because the storage lookup yields null. Scoped calls go to the same file. A calendar
 * selection is stored as two keys, a type string and a numeric id; the main and primary getters
 * fill a missing pair from the local main calendar and save it.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.refill.IRefillSetting;
import com.quatefen.sdk_db.QuatefenContract;

import db.CalendarType;

import app.calendar.query.CalendarQuery;
import app.util.BuildConfigReader;
import app.util.ProviderPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 共通の設定を扱う
 */
public class GeneralPreferences extends CachedPreferences implements RecommendTypes {

    private static String TAG = "e";

    /** アプリケーションコンテキスト */
    private Context context = null;

    /** ストレージのキャッシュ */
    private final LinkedHashMap<String, SharedPreferences> prefsCache = new LinkedHashMap<String, SharedPreferences>(8, 0.75f) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // Caps the map at 8 storages by dropping the oldest insertion once a ninth is added;
            // only one file name is ever looked up here.
            return size() > 8;
        }
    };

    /**
     * Private so the holder below creates the only instance.
     */
    private GeneralPreferences(){}

    /**
     * シングルトン保持クラス
     */
    private static class Holder {
        /**
         * Created when Holder is first loaded, that is on the first getInstance call; class
         * initialization makes this lazy creation happen once across threads.
         */
        private final static GeneralPreferences INSTANCE = new GeneralPreferences();
    }

    /**
     * シングルトンインスタンス
     * @return インスタンス
     */
    public static GeneralPreferences getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * アプリーケーション起動時に呼び出す
     * @param context コンテキスト
     */
    public void init(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold a
        // short-lived component.
        this.context = context.getApplicationContext();
    }

    /**
     * 通知有効/無効を判定する
     * @param calendarId カレンダーID
     * @return 通知が有効であればtrue
     */
    public boolean isCalendarNotificationEnabled(long calendarId) {
        // The key embeds the calendar id, so calendar 42 uses "calendar_notification_42". A
        // calendar never set counts as enabled because the default is true.
        return getBooleanDefault("calendar_notification_" + Long.toString(calendarId), true);
    }

    /**
     * 通知の有効/無効を設定する
     * @param calendarId カレンダーID
     * @param enabled trueで有効
     */
    public void setCalendarNotificationEnabled(long calendarId, boolean enabled) {
        putBooleanDefault("calendar_notification_" + Long.toString(calendarId), enabled);
    }

    /**
     * グループに関係なくデフォルトのストレージを返す
     * @param scope グループ
     * @return ストレージ
     */
    @Override
    protected SharedPreferences getScopedPrefs(Scope scope) {
        // The scope is ignored; every scoped call reads and writes the default file.
        return getDefaultPrefs();
    }

    /**
     * デフォルトのストレージを取得する
     * @return デフォルトのストレージ
     */
    @Override
    protected SharedPreferences getDefaultPrefs() {
        // Null before init. The base and cached methods treat a null storage as empty and skip
        // writes.
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = prefsCache.get("quatefen_general_setting");
        if (prefs == null) {
            // Locks on the ProviderPreferences class object, the same lock ThemePreferences uses
            // for its storage map. The map is rechecked so only one thread creates and caches the
            // storage.
            synchronized (ProviderPreferences.class) {
                prefs = prefsCache.get("quatefen_general_setting");
                if (prefs == null) {
                    prefs = context.getSharedPreferences("quatefen_general_setting", Context.MODE_PRIVATE);
                    prefsCache.put("quatefen_general_setting", prefs);
                }
            }
        }
        return prefs;
    }

    /**
     * メインとするカレンダーを設定する
     * @param calendarId カレンダーID
     */
    public void setMainCalendarId(CalendarId calendarId) {
        // A null id removes both keys, so a later getMainCalendarId finds them missing and falls
        // back to the local main calendar.
        if(calendarId == null) {
            removeDefault("active_calendar_service_id");
            removeDefault("active_calendar_id");
        }else {
            putStringDefault("active_calendar_service_id", calendarId.type.value());
            putLongDefault("active_calendar_id", calendarId.number);
        }
    }

    /**
     * メインとするカレンダーを取得する
     * @return メインとするカレンダーID
     */
    public CalendarId getMainCalendarId() {
        String typeStr = getStringDefault("active_calendar_service_id", null);
        long id = getLongDefault("active_calendar_id", -1);
        // The pair counts as missing when the type is null or empty or the id is negative, which
        // includes the -1 default. The check is repeated under the class lock so concurrent
        // callers query the calendar and store the result only once.
        if(TextUtils.isEmpty(typeStr) || id < 0) {
            synchronized (GeneralPreferences.class) {
                typeStr = getStringDefault("active_calendar_service_id", null);
                id = getLongDefault("active_calendar_id", -1);
                if(TextUtils.isEmpty(typeStr) || id < 0) {
                    // ローカルカレンダーを取得する
                    QuatefenContract.Calendar calendarEntity = CalendarQuery.getMainCalendar(context);
                    // With no usable local calendar, null is returned and nothing is stored, so
                    // the next call tries again.
                    if(calendarEntity == null || calendarEntity.rowId == null) {
                        if (BuildConfigReader.DEBUG) {
                            Log.d(TAG, "Failed to find main calendar.");
                        }
                        return null;
                    }
                    typeStr = calendarEntity.type;
                    id = calendarEntity.rowId;

                    // Saving the found calendar lets later calls return it from the stored keys
                    // without a query.
                    CalendarId calendarId = new CalendarId(calendarEntity);
                    setMainCalendarId(calendarId);
                }
            }
        }
        return new CalendarId(typeStr, id);
    }

    /**
     * ログイン中端末で最後に選択されたGoogleカレンダーを設定する
     *
     * @param calendarId GoogleカレンダーID。未選択の場合はnull
     */
    public void setGoogleCalendarId(Long calendarId) {
        if(calendarId == null) {
            removeDefault("active_google_calendar_id");
        }else {
            putLongDefault("active_google_calendar_id", calendarId);
        }
    }

    /**
     * ログイン中端末で最後に選択されたGoogleカレンダーを取得する
     *
     * @return GoogleカレンダーID。カレンダーが未選択もしくは不明な場合はnull
     */
    public CalendarId getGoogleCalendarId() {
        CalendarType type = CalendarType.GOOGLE_CALENDARS;
        long id = getLongDefault("active_google_calendar_id", -1);
        // Only positive ids count, so both the -1 default and 0 give null. The type is always the
        // fixed calendar type set above.
        return id > 0 ? new CalendarId(type.value(), id) : null;
    }

    /**
     * プライマリカレンダーを設定する
     * @param calendarId 削除時はnull
     */
    public void setPrimaryCalendarId(CalendarId calendarId) {
        if(calendarId == null) {
            removeDefault("primary_calendar_service_id");
            removeDefault("primary_calendar_id");
        }else {
            putStringDefault("primary_calendar_service_id", calendarId.type.value());
            putLongDefault("primary_calendar_id", calendarId.number);
        }
    }

    /**
     * プライマリカレンダーを取得する
     * @return メインとするカレンダーID
     */
    public CalendarId getPrimaryCalendarId() {
        String typeStr = getStringDefault("primary_calendar_service_id", null);
        long id = getLongDefault("primary_calendar_id", -1);
        // Same fallback as getMainCalendarId but with its own pair of keys, so a primary calendar
        // never set starts out as the local main calendar.
        if(TextUtils.isEmpty(typeStr) || id < 0) {
            synchronized (GeneralPreferences.class) {
                typeStr = getStringDefault("primary_calendar_service_id", null);
                id = getLongDefault("primary_calendar_id", -1);
                if(TextUtils.isEmpty(typeStr) || id < 0) {
                    // ローカルカレンダーを取得する
                    QuatefenContract.Calendar calendarEntity = CalendarQuery.getMainCalendar(context);
                    if(calendarEntity == null || calendarEntity.rowId == null) {
                        if (BuildConfigReader.DEBUG) {
                            Log.d(TAG, "Failed to find main calendar.");
                        }
                        return null;
                    }
                    typeStr = calendarEntity.type;
                    id = calendarEntity.rowId;

                    CalendarId calendarId = new CalendarId(calendarEntity);
                    setPrimaryCalendarId(calendarId);
                }
            }
        }
        return new CalendarId(typeStr, id);
    }

    /**
     * 入力補完設定を保存する
     * @param refillSetting 入力補完設定
     */
    public void saveRefillSetting(IRefillSetting refillSetting) {
        // Each setting object supplies its own key suffix and its serialized string.
        putStringDefault("refill_setting_" + refillSetting.getSettingKey(), refillSetting.toSaveValue());
    }

    /**
     * 入力補完設定を取得する
     * @param refillSetting 入力補完設定
     * @return 保存されていた入力補完設定
     */
    public IRefillSetting loadRefillSetting(IRefillSetting refillSetting) {
        // When nothing was saved, importSaveValue receives null. The passed object itself is
        // filled and returned.
        refillSetting.importSaveValue(getStringDefault("refill_setting_" + refillSetting.getSettingKey(), null));
        return refillSetting;
    }

    /**
     * 整数値を取得する
     * @param key キー
     * @return 値が存在すれば取得した値。存在しなければnull
     */
    @Deprecated
    public Integer getLegacyInteger(String key) {
        SharedPreferences prefs = getDefaultPrefs();
        // An absent key gives null. When the key exists, the -1 default comes back only if the
        // cached value is not an Integer.
        return contains(prefs, key) ? getInt(prefs, key, -1) : null;
    }

    /**
     * 文字列値を取得する
     * @param key キー
     * @return 値が存在すれば取得した値。存在しなければnull
     */
    @Deprecated
    public String getLegacyString(String key) {
        SharedPreferences prefs = getDefaultPrefs();
        // Same pattern; "" comes back only if the cached value is not a String.
        return contains(prefs, key) ? getString(prefs, key, "") : null;
    }
}
