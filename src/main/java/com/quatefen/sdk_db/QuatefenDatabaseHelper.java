/*
 * Builds and migrates the app's SQLite calendar schema on top of CalendarDatabaseHelper, and
 * offers static helpers that write or remove per-calendar rows. On a fresh database, onCreate runs
 * the base schema and then every versioned step from 2 to 6 in order. It then builds
 * event_colors_view and seeds one default calendar with its set, sub set, legacy property and time
 * zone properties. onUpgrade runs only the steps between the old and new version. getInstance
 * hands out one shared helper. The static methods take the caller's SQLiteDatabase, so they can
 * run inside whatever transaction the caller holds.
 */
package com.quatefen.sdk_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import access.permission.AccessRole;

import app.dao.TableDao;
import app.dao.provider.CalendarDatabaseHelper;
import app.dao.provider.DaoManager;
import app.dao.provider.ResourceIds;
import app.db.args.SqlUtils;
import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.StringUtils;

import com.quatefen.sdk_db.QuatefenContract.Calendar;
import com.quatefen.sdk_db.QuatefenContract.CalendarExtendedProperty;
import com.quatefen.sdk_db.QuatefenContract.CalendarProperty;
import com.quatefen.sdk_db.QuatefenContract.CalendarSet;
import com.quatefen.sdk_db.QuatefenContract.CalendarSubSet;
import com.quatefen.sdk_db.QuatefenContract.CalendarSubSetTag;
import com.quatefen.sdk_db.dao.CalendarPropertyDao;

import db.CalendarStoreType;
import db.CalendarSystem;
import db.EntryType;
import db.ThemeSettings;
import db.LegacySettings;

/**
 * カレンダーDB/スキーマ
 */
public class QuatefenDatabaseHelper extends CalendarDatabaseHelper {

    /**
     * Shared singleton created by getInstance; volatile so the double-checked lock there never
     * publishes a half-built helper to another thread.
     */
    private static volatile QuatefenDatabaseHelper instance;

    /**
     * 現在のDataBase Version
     */
    public static int DB_VERSION = 6;

    /**
     * Kept for onCreate, where insertDefaultCalendar needs it to read the calendar name resource
     * and to initialize AuthManager.
     */
    private final Context context;

    /**
     * コンストラクタ
     */
    private QuatefenDatabaseHelper(Context context) {
        // The version passed here decides which onUpgrade steps run; raising DB_VERSION needs a
        // matching new step in both onCreate and onUpgrade.
        super(context, QuatefenDatabaseHelper.DB_VERSION);
        this.context = context;
    }

    /**
     * 連携カレンダーサービスの定義を削除します
     */
    public static void deleteCalendarSets(final SQLiteDatabase db, long calendarId, String serviceId) {
        //DB(calendar_sub_set_tags)から削除
        TableDao dao = DaoManager.getDao(CalendarSubSetTag.class);
        // Rows go from tags, to sub sets, to sets. The view's queries show tags and sub sets
        // pointing at calendar_sets through calendar_set_id, so the referring rows are removed
        // first. calendarId is a long concatenated into the clause, while serviceId is bound as an
        // argument.
        int count = dao.deleteDb(db, "calendar_id=" + calendarId + " AND service_id=?", SqlUtils.toStringArgs(serviceId));
        // The count returned by deleteDb is only logged, and only when the debug flag is on; zero
        // matching rows is not an error.
        if (BuildConfigReader.debug) {
            Log.d("DBHelper", String.format("%d %s(s) deleted.", count, "calendar_sub_set_tags"));
        }

        //DB(calendar_sub_sets)から削除
        dao = DaoManager.getDao(CalendarSubSet.class);
        count = dao.deleteDb(db, "calendar_id=" + calendarId + " AND service_id=?", SqlUtils.toStringArgs(serviceId));
        if (BuildConfigReader.debug) {
            Log.d("DBHelper", String.format("%d %s(s) deleted.", count, "calendar_sub_sets"));
        }

        //DB(calendar_sets)から削除
        dao = DaoManager.getDao(CalendarSet.class);
        count = dao.deleteDb(db, "calendar_id=" + calendarId + " AND service_id=?", SqlUtils.toStringArgs(serviceId));
        if (BuildConfigReader.debug) {
            Log.d("DBHelper", String.format("%d %s(s) deleted.", count, "calendar_sets"));
        }

    }

    /**
     * カレンダーサービスにレガシー定義を登録します
     * @param calendar カレンダーサービス
     */
    public static void insertLegacyProperty(final SQLiteDatabase db, Calendar calendar) {
        //DBのカレンダー種別・テーマ・祝日種別を判定
        CalendarStoreType oldType = CalendarStoreType.valueOfSelf(calendar.type);
        // Nothing is stored when url is empty, when fromJson gives null, when no EntryType matches
        // setting.legacy, or when the store type is neither QUATEFEN_CALENDARS nor QUATEFEN_HOLIDAY.
        if (!TextUtils.isEmpty(calendar.extension)) {
            //テーマ種別・祝日
            EntryType legacy = null;
            // QUATEFEN_CALENDARS reads the JSON as ThemeSettings and QUATEFEN_HOLIDAY as LegacySettings.
            // Both write one row under the same legacy key that updateLegacyProperty deletes and
            // rewrites.
            if (CalendarStoreType.QUATEFEN_CALENDARS.equals(oldType)) {
                //テーマ
                ThemeSettings setting = StringUtils.fromJson(calendar.extension, ThemeSettings.class);
                // A null setting means the JSON could not be read as ThemeSettings, and legacy
                // then stays null.
                if (setting != null) {
                    // valueOfSelf can return null, for a value that matches no EntryType, and the
                    // check below relies on that.
                    legacy = EntryType.valueOfSelf(setting.legacy);
                }
                if (legacy != null) {
                    CalendarExtendedProperty property = new CalendarExtendedProperty();
                    // calendar.rowId must already hold the stored calendar's id, because it
                    // becomes the foreign key of the property row.
                    property.calendarId = calendar.rowId;
                    property.propertyName = "info:quatefen/calendars#extension/legacy";
                    property.propertyValue = legacy.value();
                    // The id returned by insertEntity is written back so the caller's property
                    // object matches its stored row.
                    property.rowId = DaoManager.getDao(CalendarExtendedProperty.class).insertEntity(db, property);
                }
            } else if (CalendarStoreType.QUATEFEN_HOLIDAY.equals(oldType)) {
                //祝日
                LegacySettings setting = StringUtils.fromJson(calendar.extension, LegacySettings.class);
                // Same parsing as the theme branch, but the holiday JSON is read as
                // LegacySettings.
                if (setting != null) {
                    legacy = EntryType.valueOfSelf(setting.legacy);
                }
                if (legacy != null) {
                    CalendarExtendedProperty property = new CalendarExtendedProperty();
                    property.calendarId = calendar.rowId;
                    property.propertyName = "info:quatefen/calendars#extension/legacy";
                    property.propertyValue = legacy.value();
                    // Inserts a new row rather than replacing one, so calling this twice for one
                    // calendar leaves two legacy rows unless they are removed first, as
                    // updateLegacyProperty does.
                    property.rowId = DaoManager.getDao(CalendarExtendedProperty.class).insertEntity(db, property);
                }
            }

        }


    }

    /**
     * Writes one calendar_sets row and one calendar_sub_sets row for a calendar that already has
     * its rowId. The set's setId is the calendar's rowId, and both names are the calendar type
     * string.
     */
    public static void insertCalendarSet(final SQLiteDatabase db, Calendar calendar, boolean isCalendarSetVisible, boolean isSubSetVisible) {

        //セット（set）
        CalendarSet set = new CalendarSet();
        set.visible = isCalendarSetVisible;
        set.setName = calendar.type;
        set.setId = calendar.rowId;
        // The set must be stored first, because its returned rowId links the sub set to it.
        set.rowId = DaoManager.getDao(CalendarSet.class).replaceEntity(db, set);
        //サブセット（subset）
        CalendarSubSet subSet = new CalendarSubSet();
        subSet.visible = isSubSetVisible;
        // Links the sub set to the set row just written, not to the calendar; the calendar is
        // referenced separately through calendarId.
        subSet.setId = set.rowId;
        subSet.subSetName = calendar.type;
        subSet.calendarId = calendar.rowId;
        // Order 0 places this sub set first within its set.
        subSet.subSetOrder = 0;
        subSet.rowId = DaoManager.getDao(CalendarSubSet.class).replaceEntity(db, subSet);
    }

    /**
     * A fresh database is built by running the base schema and then every versioned step, so it
     * ends up the same as a database upgraded from version 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Must run first: the steps below alter or index tables (calendars, events,
        // calendar_properties, cooperation_services) that the base schema creates.
        super.onCreate(db);
        try {
            createCalendarPropertiesIndex(db);
            createExtendedPropertiesTables(db);
            recreateCooperationServicesIndexes(db);
            addThirdPartyColumns(db);
            addEventReactionColumns(db);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        //DB(event_colors_view)更新
        createViews(db);
        insertDefaultCalendar(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block runs when the old version is below its target and the new one reaches it. For
        // example, upgrading from 3 to 6 skips the first two blocks and runs steps 4, 5 and 6 in
        // that order.
        if (oldVersion <= 1 && newVersion >= 2) {
            try {
                createCalendarPropertiesIndex(db);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        if (oldVersion <= 2 && newVersion >= 3) {
            try {
                createExtendedPropertiesTables(db);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        if (oldVersion <= 3 && newVersion >= 4) {
            try {
                recreateCooperationServicesIndexes(db);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        // Step 5 adds columns with ALTER TABLE, which fails if the columns already exist, so it
        // must run exactly once per database.
        if (oldVersion <= 4 && newVersion >= 5) {
            try {
                addThirdPartyColumns(db);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        if (oldVersion <= 5 && newVersion >= 6) {
            try {
                addEventReactionColumns(db);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // Adds nothing to the base helper's open handling.
        super.onOpen(db);
    }

    /**
     * ビューを作成します
     */
    private void createViews(SQLiteDatabase db) {
        // The only view built here is event_colors_view.
        createEventColorsView(db);
    }

    /**
     * event_colors_viewを作り直します
     */
    private void createEventColorsView(final SQLiteDatabase db) {
        // Dropped first so the view can be rebuilt with its current definition.
        db.execSQL("DROP VIEW IF EXISTS event_colors_view");
        //イベントのタグ色（表示中のセットのタグのみ）
        final String tagColors = "SELECT e._id, t.sequence, sst.color FROM events AS e INNER JOIN calendars AS c ON c._id=e.calendar_id INNER JOIN event_tags AS t ON t.event_id=e._id INNER JOIN (SELECT * FROM calendar_sub_set_tags WHERE calendar_set_id IN (SELECT _id FROM calendar_sets WHERE visible)) AS sst ON sst.service_id=c.type AND sst.calendar_id=c._id AND sst.tag=t.tag AND sst.visible";
        //イベント（events）視点でのイベント色取得
        StringBuilder e = new StringBuilder();
        final String entityName = "events";
        final String calendarName = "calendars";
        // Builds the FROM clause. Events join their calendar, then LEFT JOIN the sub set for that
        // calendar and type whose set is visible, then LEFT JOIN one tag color per event. The tag
        // subquery keeps a tag row only when no other row of the same event has a lower sequence.
        // For example, tags with sequence 1 and 3 keep only sequence 1, while rows that share the
        // lowest sequence all pass the filter.
        e.append(entityName)
                .append(" AS e INNER JOIN ").append(calendarName)
                    .append(" AS c ON c.").append("_id").append("=e.").append("calendar_id")
                //表示中のセットのサブセットとLEFT JOIN
                .append(" LEFT JOIN ")
                    .append("(SELECT * FROM ").append("calendar_sub_sets").append(" WHERE ").append("calendar_set_id").append(" IN (SELECT _id FROM ").append("calendar_sets").append(" WHERE visible)) AS ss")
                        .append(" ON ss.").append("service_id").append("=c.").append("type").append(" AND ss.").append("calendar_id").append("=c._id")
                //sequenceが最小のタグ色とLEFT JOIN
                .append(" LEFT JOIN ")
                        .append("(")
                        .append("SELECT * FROM (").append(tagColors)
                        .append(") x WHERE NOT EXISTS (SELECT null FROM (").append(tagColors)
                        .append(") y WHERE x._id=y._id AND x.sequence>y.sequence)")
                        .append(") x ON x._id=e._id");

        // The color falls back in order. First comes the lowest-sequence visible tag color. If
        // there is none, the sub set color is used when that sub set is visible, and otherwise the
        // color is 0. So an event with no matching tag in a hidden sub set gets 0.
        String[] columns = new String[] {
                "e._id"
                ,"e.calendar_id"
                ,"c.type AS calendar_type"
                ,"ifnull(x.color, CASE WHEN ss.visible THEN ss.color ELSE 0 END) AS color"
        };
        // Yields "CREATE VIEW event_colors_view AS SELECT e._id, e.calendar_id, c.type AS
        // calendar_type, ifnull(...) AS color FROM events AS e INNER JOIN ...".
        final String sql = "CREATE VIEW event_colors_view AS SELECT " + TextUtils.join(", ", columns) + " FROM " + e;
        db.execSQL(sql);

    }

    /**
     * 既定のローカルカレンダーを登録します
     */
    private void insertDefaultCalendar(SQLiteDatabase db) {
        //セットアップ
        AuthManager authManager = AuthManager.getInstance();
        // AuthManager is initialized with the context before getDefaultTimeZoneId is read.
        authManager.init(context);
        // This one id is used three times below: as the calendar's beginTimezone and as the value
        // of two time zone properties.
        String serviceId = authManager.getDefaultTimeZoneId();

        //カレンダー（calendar）
        Calendar calendar = new Calendar();
        // The visible name comes from a string resource, so it follows the device locale at
        // creation time only.
        calendar.name = context.getString(ResourceIds.resourceId);
        calendar.beginTimezone = serviceId;
        calendar.calendarScale = CalendarSystem.GREGORIAN.value();
        // The user's own main calendar.
        calendar.isMine = calendar.isMain = true;
        calendar.isShared = false;
        calendar.type = CalendarStoreType.QUATEFEN_CALENDARS.value();
        // Stores the creation time in milliseconds.
        calendar.referred = System.currentTimeMillis();
        calendar.permission = AccessRole.OWNER.value();
        // The returned rowId must be set before the next two calls, because both use
        // calendar.rowId to link their rows.
        calendar.rowId = DaoManager.getDao(Calendar.class).insertEntity(db, calendar);

        // Both the set and its sub set start visible.
        QuatefenDatabaseHelper.insertCalendarSet(db, calendar, true, true);
        QuatefenDatabaseHelper.insertLegacyProperty(db, calendar);

        //既定タイムゾーン・設定（calendar_properties）
        CalendarPropertyDao propertyDao = (CalendarPropertyDao) DaoManager.getDao(CalendarProperty.class);
        CalendarProperty p = new CalendarProperty();
        p.key = "timezoneType";
        p.propertyValue = "auto";
        // Each property's id is fixed to its key's hashCode. createCalendarPropertiesIndex keeps
        // exactly the row with that id for each key, so replacing by this id keeps one row per
        // key.
        p.rowId = (long) "timezoneType".hashCode();
        propertyDao.replaceEntity(db, p);
        // The same object is reused. key, propertyValue and rowId are all reset before each
        // replace, so no field carries over from the previous key.
        p.key = "timezoneInstances";
        p.propertyValue = serviceId;
        p.rowId = (long) "timezoneInstances".hashCode();
        propertyDao.replaceEntity(db, p);
        p.key = "timezoneCountdownInstances";
        p.propertyValue = serviceId;
        p.rowId = (long) "timezoneCountdownInstances".hashCode();
        propertyDao.replaceEntity(db, p);
    }

    /**
     *
     * versionUP 2
     * calendar_properties対応
     */
    private void createCalendarPropertiesIndex(SQLiteDatabase db) {
        // These keys must match the ones insertDefaultCalendar writes with hashCode ids.
        String[] keys = {
                "timezoneType"
                , "timezoneInstances"
                , "timezoneCountdownInstances"
        };
        CalendarPropertyDao propertyDao = (CalendarPropertyDao) DaoManager.getDao(CalendarProperty.class);
        for (String key : keys) {
            // For each listed key, deletes every row except the one whose _id equals the key's
            // hashCode, so the unique index on key can be created. Duplicate rows under unlisted
            // keys are left, and the index creation below would then throw.
            propertyDao.deleteDb(db, "key=? AND _id<>?", SqlUtils.toStringArgs(key, (long) key.hashCode()));
        }
        // Without IF NOT EXISTS, this statement throws if the index already exists, so the step
        // must run once.
        db.execSQL("CREATE UNIQUE INDEX calendar_properties_uk1 ON calendar_properties (key)");
    }

    /**
     *
     * versionUP 3
     * extended_properties対応
     */
    private void createExtendedPropertiesTables(SQLiteDatabase db) {
        //イベント拡張プロパティ
        db.execSQL("CREATE TABLE event_extended_properties (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "event_id INTEGER NOT NULL,\n"
                + "key TEXT NOT NULL,\n"
                + "value TEXT NOT NULL\n"
                + ")"
        );
        // Allows at most one value per key for each event.
        db.execSQL("CREATE UNIQUE INDEX event_extended_properties_uk1 ON event_extended_properties (\n"
                + "event_id, \n"
                + "key\n"
                + ")"
        );
        //イベントコンテンツ拡張プロパティ
        db.execSQL("CREATE TABLE event_content_extended_properties (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "event_id INTEGER NOT NULL,\n"
                + "content_id TEXT NOT NULL,\n"
                + "key TEXT NOT NULL,\n"
                + "value TEXT NOT NULL\n"
                + ")"
        );
        // Allows at most one value per key for each content of an event.
        db.execSQL("CREATE UNIQUE INDEX event_content_extended_properties_uk1 ON event_content_extended_properties (\n"
                + "event_id, \n"
                + "content_id, \n"
                + "key\n"
                + ")"
        );
        // Non-unique index for lookups by event and key across all of that event's contents.
        db.execSQL("CREATE INDEX event_content_extended_properties_idx1 ON event_content_extended_properties (\n"
                + "event_id, \n"
                + "key\n"
                + ")"
        );
    }

    /**
     *
     * versionUP 4
     * cooperation_servicesのインデックス再作成
     */
    private void recreateCooperationServicesIndexes(SQLiteDatabase db) {
        // IF EXISTS lets this step run whether or not the base schema or an older version created
        // these indexes.
        db.execSQL("DROP INDEX IF EXISTS cooperation_services_uk1");
        db.execSQL("DROP INDEX IF EXISTS cooperation_services_idx1");

        // One row per account, type and authn_id combination; existing duplicates would make this
        // statement throw.
        db.execSQL("CREATE UNIQUE INDEX cooperation_services_uk1 ON cooperation_services (\n"
                + "account, \n"
                + "type, \n"
                + "authn_id\n"
                + ")"
        );
        db.execSQL("CREATE INDEX cooperation_services_idx1 ON cooperation_services (\n"
                + "type, \n"
                + "authn_id\n"
                + ")"
        );
    }

    /**
     *
     * versionUP 5
     * 外部サービス連携用のカラム・テーブル追加
     */
    private void addThirdPartyColumns(SQLiteDatabase db) {
        // Added columns are nullable TEXT, so existing calendar rows read NULL for each of them
        // after the upgrade.
        db.execSQL("ALTER TABLE calendars ADD COLUMN thirdparty_service_id TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN thirdparty_user_id TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_etag TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_last_modified TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data1 TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data2 TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data3 TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data4 TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data5 TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data6 TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data7 TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data8 TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data9 TEXT");
        db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data10 TEXT");

        // Events get the same service and user id columns as calendars, plus a sync id and raw
        // data column.
        db.execSQL("ALTER TABLE events ADD COLUMN thirdparty_service_id TEXT");
        db.execSQL("ALTER TABLE events ADD COLUMN thirdparty_user_id TEXT");
        db.execSQL("ALTER TABLE events ADD COLUMN _thirdparty_sync_id TEXT");
        db.execSQL("ALTER TABLE events ADD COLUMN _thirdparty_raw_data TEXT");

        // Credential, syncable and priority are NOT NULL, so inserts must supply them.
        db.execSQL("CREATE TABLE thirdparty_accounts (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "service_id TEXT NOT NULL,\n"
                + "user_id TEXT NOT NULL,\n"
                + "credential TEXT NOT NULL,\n"
                + "scope TEXT,\n"
                + "syncable INTEGER NOT NULL,\n"
                + "priority INTEGER NOT NULL,\n"
                + "user_attribute TEXT\n"
                + ")"
        );
        // Allows at most one account per service and user id.
        db.execSQL("CREATE UNIQUE INDEX thirdparty_accounts_uk1 ON thirdparty_accounts (\n"
                        + "service_id, \n"
                        + "user_id\n"
                        + ")"
        );
    }

    /**
     *
     * versionUP 6
     * カラム追加対応
     */
    private void addEventReactionColumns(SQLiteDatabase db) {
        //カラム追加
        db.execSQL("ALTER TABLE events ADD COLUMN comment_count TEXT");
        // Counts are stored as TEXT like the other added columns, and existing events read NULL
        // for all of them.
        db.execSQL("ALTER TABLE events ADD COLUMN like_count TEXT");
        db.execSQL("ALTER TABLE events ADD COLUMN stamp TEXT");
        db.execSQL("ALTER TABLE events ADD COLUMN stamp_count TEXT");
        db.execSQL("ALTER TABLE events ADD COLUMN like TEXT");
        db.execSQL("ALTER TABLE events ADD COLUMN canCreateComments TEXT");
    }

    /**
     * @return 本アプリ用のDBヘルパー
     */
    public static SQLiteOpenHelper getInstance(Context context) {
        // The unlocked check skips synchronization once the helper exists. Only the first caller's
        // context is stored; contexts passed on later calls are ignored.
        if (instance == null) {
            synchronized (QuatefenDatabaseHelper.class) {
                if (instance == null) {
                    instance = new QuatefenDatabaseHelper(context);
                }
            }
        }
        // Returned as SQLiteOpenHelper, so callers see only the base API.
        return instance;
    }

    /**
     * Update Legacy info
     *
     * @param db SQLiteDatabase
     * @param old old Calendar
     * @param values update content values
     */
    public static void updateLegacyProperty(final SQLiteDatabase db, Calendar old, final ContentValues values) {
        //DBのカレンダー種別・テーマ・祝日種別を判定
        CalendarStoreType oldType = CalendarStoreType.valueOfSelf(old.type);
        // Runs only when the update touches extension. The calendar type is read from the old row,
        // not from values, so a type change in the same update does not affect which parser is
        // used.
        if (values.containsKey("extension")) {
            if (CalendarStoreType.QUATEFEN_CALENDARS.equals(oldType) || CalendarStoreType.QUATEFEN_HOLIDAY.equals(oldType)) {
                // The legacy row is deleted before parsing, so an empty, null or unreadable
                // extension leaves the calendar with no legacy row. For example, values holding an
                // empty extension only deletes.
                DaoManager.getDao(CalendarExtendedProperty.class).deleteDb(
                        db
                        , "calendar_id=? AND key=?"
                        , SqlUtils.toStringArgs(old.rowId, "info:quatefen/calendars#extension/legacy")
                );
                //テーマ種別・祝日
                String json = (String) values.get("extension");
                // When the JSON is empty, only the deletion above takes effect.
                if (!TextUtils.isEmpty(json)) {
                    EntryType legacy = null;
                    if (CalendarStoreType.QUATEFEN_CALENDARS.equals(oldType)) {
                        ThemeSettings setting = StringUtils.fromJson(json, ThemeSettings.class);
                        if (setting != null) {
                            legacy = EntryType.valueOfSelf(setting.legacy);
                        }
                        if (legacy != null) {
                            CalendarExtendedProperty property = new CalendarExtendedProperty();
                            property.calendarId = old.rowId;
                            property.propertyName = "info:quatefen/calendars#extension/legacy";
                            property.propertyValue = legacy.value();
                            // The new row is keyed by old.rowId, so it replaces the row removed
                            // above for the same calendar.
                            property.rowId = DaoManager.getDao(CalendarExtendedProperty.class).insertEntity(db, property);
                        }
                    } else if (CalendarStoreType.QUATEFEN_HOLIDAY.equals(oldType)) {
                        // Holiday calendars read the same JSON shape as insertLegacyProperty uses
                        // for them, as LegacySettings.
                        LegacySettings setting = StringUtils.fromJson(json, LegacySettings.class);
                        if (setting != null) {
                            legacy = EntryType.valueOfSelf(setting.legacy);
                        }
                        if (legacy != null) {
                            CalendarExtendedProperty property = new CalendarExtendedProperty();
                            property.calendarId = old.rowId;
                            property.propertyName = "info:quatefen/calendars#extension/legacy";
                            property.propertyValue = legacy.value();
                            // Writes the same property name that the deletion above matches on, so
                            // repeated updates keep a single legacy row per calendar.
                            property.rowId = DaoManager.getDao(CalendarExtendedProperty.class).insertEntity(db, property);
                        }
                    }

                }
            }
        }
    }

}
