/*
 * Defines the full SQLite schema for a local calendar store and creates it once, the first time
 * the database file is opened. The constructor fixes the file name and takes the schema version
 * from the subclass. SQLiteOpenHelper then calls onCreate only when that file has no schema yet.
 * onCreate builds tables for calendars, subscriptions, display groupings, invitations,
 * notifications, events and their child rows, expanded instances and alerts, deletion records,
 * accounts and properties, and then the indexes over them. The class stays abstract because
 * SQLiteOpenHelper also requires onUpgrade, which a subclass must supply to move existing installs
 * to a newer version.
 */
package app.dao.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベースの操作を提供します。
 */
public abstract class CalendarDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The version is passed straight to SQLiteOpenHelper, which rejects values below 1. When an
     * opened file carries a lower version, the subclass's onUpgrade runs; when it carries a higher
     * one, onDowngrade runs. Every subclass opens the same fixed file name, so all of them share
     * one database in the app's database directory.
     */
    protected CalendarDatabaseHelper(final Context context, final int version) {
        // The null factory makes queries return the platform's default cursor type. Nothing is
        // opened here: the file is created or opened lazily on the first getReadableDatabase or
        // getWritableDatabase call.
        super(context, "quatefen2.db", null, version);
    }

    /**
     * SQLiteOpenHelper runs this method inside one transaction and records the version only after
     * it returns normally, so an exception from any execSQL rolls back every table created so far
     * and the next open tries again from scratch. All tables come before all indexes because
     * CREATE INDEX fails when its table does not yet exist. No column declares REFERENCES, so
     * links such as calendar_id and event_id are plain integers that SQLite does not check, and
     * deleting an event or calendar leaves its child rows in place unless other code removes them.
     * AUTOINCREMENT on calendars and events makes SQLite keep a sqlite_sequence table and never
     * reuse a deleted _id.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {

        // カレンダー
        db.execSQL("CREATE TABLE calendars (\n"
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "cid TEXT,\n"
                + "product_id TEXT,\n"
                + "main INTEGER NOT NULL DEFAULT 0,\n"
                + "open INTEGER NOT NULL DEFAULT 0,\n"
                + "mine INTEGER NOT NULL DEFAULT 0,\n"
                + "shared INTEGER NOT NULL DEFAULT 0,\n"
                + "invited INTEGER NOT NULL DEFAULT 0,\n"
                + "subscribing INTEGER NOT NULL DEFAULT 0,\n"
                + "can_modify INTEGER,\n"
                + "can_delete INTEGER,\n"
                + "can_manage_acl INTEGER,\n"
                + "can_create_events INTEGER,\n"
                + "protect_style INTEGER NOT NULL DEFAULT 0,\n"
                + "owner_account TEXT,\n"
                + "owner_name TEXT,\n"
                + "owner_avatar TEXT,\n"
                + "owner_authn_id TEXT,\n"
                + "name TEXT,\n"
                + "summary TEXT,\n"
                + "permission TEXT,\n"
                + "events_timezone TEXT NOT NULL,\n" //$NON-NLS-1$
                + "events_calendar_scale TEXT NOT NULL,\n" //$NON-NLS-1$
                + "event_tags TEXT,\n"
                + "referred INTEGER NOT NULL,\n"
                + "type TEXT,\n"
                + "extension TEXT,\n" //$NON-NLS-1$
                + "_sync_account TEXT,\n"
                + "_sync_id TEXT,\n"
                + "_sync_created INTEGER,\n"
                + "_sync_creator_account TEXT,\n"
                + "_sync_creator_name TEXT,\n"
                + "_sync_creator_avatar TEXT,\n"
                + "_sync_creator_authn_id TEXT,\n"
                + "_sync_last_modified INTEGER,\n"
                + "_sync_last_modifier_account TEXT,\n"
                + "_sync_last_modifier_name TEXT,\n"
                + "_sync_last_modifier_avatar TEXT,\n"
                + "_sync_last_modifier_authn_id TEXT,\n"
                + "_sync_dirty INTEGER NOT NULL DEFAULT 0,\n"
                + "_sync_failure INTEGER NOT NULL DEFAULT 0,\n"
                + "_sync_last_status TEXT,\n"
                + "_calendar_invitation_next_sync_token TEXT,\n"
                + "_event_next_sync_token TEXT,\n"
                + "_cancelled_event_next_sync_token TEXT\n" //$NON-NLS-1$
        + ")");

        // カレンダ購読登録
        db.execSQL("CREATE TABLE calendar_subscriptions (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "calendar_id INTEGER,\n"
                + "sync_calendar_id TEXT NOT NULL,\n"
                + "product_id TEXT,\n"
                + "status TEXT NOT NULL DEFAULT preparation,\n"
                + "_sync_account TEXT\n"
        + ")");

        // その他カレンダ
        db.execSQL("CREATE TABLE stray_calendars (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "stray_kind TEXT NOT NULL,\n"
                + "calendar_id INTEGER,\n"
                + "sync_calendar_id TEXT NOT NULL,\n"
                + "status TEXT NOT NULL DEFAULT subscribing\n"
        + ")");

        // カレンダーグループ
        db.execSQL("CREATE TABLE calendar_sets (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "visible INTEGER NOT NULL,\n"
                + "service_id TEXT NOT NULL,\n"
                + "calendar_id INTEGER\n"
        + ")");

        // カレンダーグループマッピング
        db.execSQL("CREATE TABLE calendar_sub_sets (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "visible INTEGER NOT NULL,\n"
                + "calendar_set_id INTEGER NOT NULL,\n"
                + "service_id TEXT NOT NULL,\n"
                + "calendar_id INTEGER,\n"
                + "color INTEGER NOT NULL\n"
        + ")");

        // カレンダーサブグループマッピング（イベントタグ）
        db.execSQL("CREATE TABLE calendar_sub_set_tags (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "visible INTEGER NOT NULL,\n"
                + "calendar_set_id INTEGER NOT NULL,\n"
                + "calendar_sub_set_id INTEGER NOT NULL,\n"
                + "service_id TEXT NOT NULL,\n"
                + "calendar_id INTEGER NOT NULL,\n"
                + "tag TEXT NOT NULL,\n"
                + "color INTEGER NOT NULL\n"
        + ")");

        // カレンダー招待
        db.execSQL("CREATE TABLE calendar_invitations (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "host_account TEXT,\n"
                + "host_name TEXT,\n"
                + "host_avatar TEXT,\n"
                + "host_authn_id TEXT,\n"
                + "message TEXT,\n"
                + "calendar TEXT,\n"
                + "permission TEXT NOT NULL,\n"
                + "acceptance TEXT NOT NULL DEFAULT none,\n"
                + "token TEXT,\n"
                + "_sync_account TEXT,\n"
                + "_sync_id TEXT,\n"
                + "_sync_created INTEGER,\n"
                + "_sync_creator_account TEXT,\n"
                + "_sync_creator_name TEXT,\n"
                + "_sync_creator_avatar TEXT,\n"
                + "_sync_creator_authn_id TEXT,\n"
                + "_sync_last_modified INTEGER,\n"
                + "_sync_last_modifier_account TEXT,\n"
                + "_sync_last_modifier_name TEXT,\n"
                + "_sync_last_modifier_avatar TEXT,\n"
                + "_sync_last_modifier_authn_id TEXT,\n"
                + "_sync_dirty INTEGER NOT NULL DEFAULT 0,\n"
                + "_sync_failure INTEGER NOT NULL DEFAULT 0,\n"
                + "_sync_last_status TEXT\n"
        + ")");

        // お知らせ
        db.execSQL("CREATE TABLE notifications (\n"
                + "_id INTEGER PRIMARY KEY,\n"

                + "calendar_id INTEGER NOT NULL,\n"
                + "value TEXT,\n"
                + "status TEXT NOT NULL,\n" //$NON-NLS-1$
                + "release_date_timezone TEXT NOT NULL,\n" //$NON-NLS-1$
                + "release_date_offset INTEGER NOT NULL,\n" //$NON-NLS-1$
                + "release_date INTEGER NOT NULL,\n" //$NON-NLS-1$
                + "end_date_timezone TEXT,\n" //$NON-NLS-1$
                + "end_date_offset INTEGER,\n" //$NON-NLS-1$
                + "end_date INTEGER,\n" //$NON-NLS-1$

                // Sync Adapter
                + "_updated INTEGER,\n" //$NON-NLS-1$
                + "_sync_id TEXT,\n" //$NON-NLS-1$
                + "_sync_calendar_id TEXT,\n" //$NON-NLS-1$
                + "_sync_version INTEGER\n" //$NON-NLS-1$
        + ")");

        // イベント
        db.execSQL("CREATE TABLE events (\n"
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"

                + "calendar_id INTEGER,\n"
                + "owner_account TEXT,\n"
                + "owner_name TEXT,\n"
                + "owner_avatar TEXT,\n"
                + "owner_authn_id TEXT,\n"
                + "kind TEXT NOT NULL DEFAULT event,\n" //$NON-NLS-1$

                + "begin_timezone TEXT,\n" //$NON-NLS-1$
                + "begin_offset INTEGER,\n" //$NON-NLS-1$
                + "begin INTEGER,\n"
                + "begin_day INTEGER,\n" //$NON-NLS-1$
                + "begin_minute INTEGER,\n"

                + "end_timezone TEXT,\n" //$NON-NLS-1$
                + "end_offset INTEGER,\n" //$NON-NLS-1$
                + "end INTEGER,\n"
                + "end_day INTEGER,\n" //$NON-NLS-1$
                + "end_minute INTEGER,\n"

                + "calendar_scale TEXT DEFAULT gregorian,\n"

                + "recurrence TEXT,\n"
                + "recurrence_end INTEGER,\n"
                + "recurring_parent_id INTEGER,\n"
                + "_sync_recurring_parent_id TEXT,\n"
                + "recurring_parent_begin_timezone TEXT,\n"
                + "recurring_parent_begin_offset INTEGER,\n"
                + "recurring_parent_begin INTEGER,\n"
                + "recurring_parent_begin_day INTEGER,\n"
                + "recurring_parent_begin_minute INTEGER,\n"

                + "title TEXT,\n"
                + "alt_title TEXT,\n"
                + "location TEXT,\n"
                + "summary TEXT,\n"
                + "has_contents INTEGER NOT NULL DEFAULT 0,\n"
                + "deco_color_id TEXT,\n"
                + "deco_color_argb TEXT,\n"
                + "deco_icon_url TEXT,\n"
                + "deco_mark_text TEXT,\n"
                + "deco_mark_shape TEXT,\n"
                + "deco_mark_color_id TEXT,\n"
                + "deco_mark_color_fill INTEGER,\n"
                + "deco_mark_color_argb_frame TEXT,\n"
                + "deco_mark_color_argb_background TEXT,\n"
                + "deco_mark_color_argb_foreground TEXT,\n"
                + "deco_photo_uri TEXT,\n"
                + "counter_color_id TEXT,\n"
                + "counter_down_since_ago INTEGER,\n"
                + "rating INTEGER,\n"
                + "holiday INTEGER NOT NULL DEFAULT 0,\n"
                + "important INTEGER NOT NULL DEFAULT 0,\n"
                + "complete INTEGER NOT NULL DEFAULT 0,\n"
                + "has_reminders INTEGER NOT NULL DEFAULT 0,\n"
                + "type TEXT,\n"
                + "geol_lon TEXT,\n"
                + "geol_lat TEXT,\n"
                + "extension TEXT,\n" //$NON-NLS-1$
                + "alternative_uri TEXT,\n"

                + "_sync_account TEXT,\n"
                + "_sync_id TEXT,\n"
                + "_sync_created INTEGER,\n"
                + "_sync_creator_account TEXT,\n"
                + "_sync_creator_name TEXT,\n"
                + "_sync_creator_avatar TEXT,\n"
                + "_sync_creator_authn_id TEXT,\n"
                + "_sync_last_modified INTEGER,\n"
                + "_sync_last_modifier_account TEXT,\n"
                + "_sync_last_modifier_name TEXT,\n"
                + "_sync_last_modifier_avatar TEXT,\n"
                + "_sync_last_modifier_authn_id TEXT,\n"
                + "_sync_dirty INTEGER NOT NULL DEFAULT 0,\n"
                + "_sync_failure INTEGER NOT NULL DEFAULT 0,\n"
                + "_sync_last_status TEXT,\n"
                + "_sync_calendar_id TEXT\n" //$NON-NLS-1$
        + ")");

        // コンテンツ
        db.execSQL("CREATE TABLE event_contents (\n"
                + "_id INTEGER PRIMARY KEY,\n"

                //Content
                + "event_id INTEGER NOT NULL,\n"
                + "content_id TEXT NOT NULL,\n"
                + "sequence INTEGER NOT NULL DEFAULT 0,\n"
                + "type TEXT NOT NULL,\n"
                + "value TEXT NOT NULL,\n"
                + "local_value TEXT,\n"
                + "real_upload INTEGER NOT NULL DEFAULT 0,\n"
                + "jphoto_thumb INTEGER NOT NULL DEFAULT 0,\n"
                + "verifier TEXT,\n"
                + "local_verifier TEXT,\n"
                + "local_dirty INTEGER NOT NULL DEFAULT 0,\n"
                + "search_text TEXT,\n"
                + "external_resource_save INTEGER NOT NULL DEFAULT 0,\n"
                + "batch_id TEXT,\n" //$NON-NLS-1$

                // Sync Adapter
                + "_sync_account TEXT,\n"
                + "_sync_failure INTEGER NOT NULL DEFAULT 0,\n"
                + "_sync_last_status TEXT,\n"
                + "_sync_event_id TEXT\n" //$NON-NLS-1$
        + ")");

        // イベントタグ
        db.execSQL("CREATE TABLE event_tags (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "event_id INTEGER NOT NULL,\n"
                + "sequence INTEGER NOT NULL,\n"
                + "tag TEXT NOT NULL\n"
        + ")");
        // This table has the same columns as event_tags but a separate name, so the two kinds of
        // tag are stored apart. None of the indexes below covers it, so unlike event_tags it
        // accepts repeated (event_id, sequence) pairs.
        db.execSQL("CREATE TABLE event_hash_tags (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "event_id INTEGER NOT NULL,\n"
                + "sequence INTEGER NOT NULL,\n"
                + "tag TEXT NOT NULL\n"
        + ")");

        // 除外イベント（繰り返しイベントの除外日）
        db.execSQL("CREATE TABLE cancelled_events (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "event_id INTEGER NOT NULL,\n"
                + "calendar_id INTEGER NOT NULL,\n"

                + "recurring_timezone TEXT NOT NULL,\n" //$NON-NLS-1$
                + "recurring_begin_offset INTEGER NOT NULL,\n" //$NON-NLS-1$
                + "recurring_begin INTEGER NOT NULL,\n"
                + "recurring_begin_day INTEGER,\n"
                + "recurring_begin_minute INTEGER,\n"

                + "_sync_account TEXT,\n"
                + "_sync_id TEXT,\n"
                + "_sync_created INTEGER,\n"
                + "_sync_creator_account TEXT,\n"
                + "_sync_creator_name TEXT,\n"
                + "_sync_creator_avatar TEXT,\n"
                + "_sync_creator_authn_id TEXT,\n"
                + "_sync_last_modified INTEGER,\n"
                + "_sync_last_modifier_account TEXT,\n"
                + "_sync_last_modifier_name TEXT,\n"
                + "_sync_last_modifier_avatar TEXT,\n"
                + "_sync_last_modifier_authn_id TEXT,\n"
                + "_sync_dirty INTEGER NOT NULL DEFAULT 0,\n"
                + "_sync_failure INTEGER NOT NULL DEFAULT 0,\n"
                + "_sync_last_status TEXT,\n"
                + "_sync_event_id TEXT,\n"
                + "_sync_calendar_id TEXT\n" //$NON-NLS-1$
        + ")");

        // イベントリマインダ
        db.execSQL("CREATE TABLE event_reminders (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "event_id INTEGER NOT NULL,\n"
                + "method TEXT NOT NULL,\n"
                + "minutes INTEGER NOT NULL\n"
        + ")");

        // イベント通知
        db.execSQL("CREATE TABLE event_alerts (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "event_id INTEGER NOT NULL,\n"
                + "expand_begin INTEGER NOT NULL,\n"
                + "expand_begin_day INTEGER NOT NULL,\n"
                + "expand_begin_minute INTEGER,\n"
                + "expand_end INTEGER NOT NULL,\n"
                + "expand_end_day INTEGER NOT NULL,\n"
                + "expand_end_minute INTEGER,\n"
                + "alarm_time INTEGER NOT NULL,\n"
                + "reminder_minutes INTEGER NOT NULL,\n"
                + "status TEXT NOT NULL\n"
        + ")");

        // イベントインスタンス
        db.execSQL("CREATE TABLE event_instances (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "event_id INTEGER NOT NULL,\n"
                + "expand_begin INTEGER NOT NULL,\n"
                + "expand_begin_day INTEGER NOT NULL,\n"
                + "expand_begin_minute INTEGER,\n"
                + "expand_end INTEGER NOT NULL,\n"
                + "expand_end_day INTEGER NOT NULL,\n"
                + "expand_end_minute INTEGER\n"
        + ")");

        // カウントダウンインスタンス
        db.execSQL("CREATE TABLE countdown_event_instances (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "event_id INTEGER NOT NULL,\n"
                + "expand_begin INTEGER NOT NULL,\n"
                + "expand_begin_day INTEGER NOT NULL,\n"
                + "expand_begin_minute INTEGER,\n"
                + "expand_end INTEGER NOT NULL,\n"
                + "expand_end_day INTEGER NOT NULL,\n"
                + "expand_end_minute INTEGER,\n"

                + "visible_begin INTEGER\n"
        + ")");

        //
        // Deletions
        //
        db.execSQL("CREATE TABLE calendar_deletions (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "_sync_id TEXT NOT NULL,\n"
                + "_sync_account TEXT\n"
        + ")");
        // Has the same shape as calendar_deletions: each row keeps only the server-side _sync_id,
        // which must be present, and the account it belongs to. After the local row is gone,
        // nothing else remains to identify the record.
        db.execSQL("CREATE TABLE calendar_invitation_deletions (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "_sync_id TEXT NOT NULL,\n"
                + "_sync_account TEXT\n"
        + ")");
        // Adds _sync_calendar_id to the calendar_deletions shape, so a deleted event can still be
        // tied to its server calendar after its events row is gone. Only _sync_id is required. The
        // account and calendar ids may be null.
        db.execSQL("CREATE TABLE event_deletions (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "_sync_id TEXT NOT NULL,\n"
                + "_sync_account TEXT,\n"
                + "_sync_calendar_id TEXT\n"
        + ")");
        // All three server ids are NOT NULL here, so an insert must supply the cancelled entry's
        // id, its event's id and its calendar's id, or it fails. The columns are declared in a
        // different order than in the other deletion tables, which matters only for inserts or
        // reads that rely on column position.
        db.execSQL("CREATE TABLE cancelled_event_deletions (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "_sync_account TEXT,\n"
                + "_sync_id TEXT NOT NULL,\n"
                + "_sync_event_id TEXT NOT NULL,\n"
                + "_sync_calendar_id TEXT NOT NULL\n"
        + ")");
        // Unlike the other deletion tables, this one has no _sync_id and every column besides _id
        // may be null. A row records a resource by its remote type and URI and its local URI
        // instead of by server id.
        db.execSQL("CREATE TABLE external_resource_deletions (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "remote_resource_type TEXT,\n"
                + "remote_resource_uri TEXT,\n"
                + "local_resource_uri TEXT,\n"
                + "_sync_account TEXT\n"
        + ")");
        // Together with the unique index accounts_uk1 created below, each account string appears
        // at most once. syncable and priority are required integers for every row.
        db.execSQL("CREATE TABLE accounts (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "account TEXT NOT NULL,\n"
                + "syncable INTEGER NOT NULL,\n"
                + "priority INTEGER NOT NULL\n"
            + ")");
        // No index covers this table, so the same account and type may appear in several rows. Of
        // the non-key columns, only scope may be null. The credential column holds text as given,
        // and the schema applies no encryption to it.
        db.execSQL("CREATE TABLE cooperation_services (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "account TEXT NOT NULL,\n"
                + "type TEXT NOT NULL,\n"
                + "authn_id TEXT NOT NULL,\n"
                + "priority INTEGER NOT NULL,\n"
                + "credential TEXT NOT NULL,\n"
                + "scope TEXT\n"
            + ")");
        // All three columns are required. min_instance and max_instance are plain integers with no
        // check that the first is not greater than the second.
        db.execSQL("CREATE TABLE calendar_metadatas (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "local_timezone TEXT NOT NULL,\n"
                + "min_instance INTEGER NOT NULL,\n"
                + "max_instance INTEGER NOT NULL\n"
            + ")");
        // Holds global key/value pairs. No index is created on key, so the schema itself allows
        // the same key to be stored more than once.
        db.execSQL("CREATE TABLE calendar_properties (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "key TEXT NOT NULL,\n"
                + "value TEXT NOT NULL\n"
            + ")");
        // Per-calendar key/value pairs. The unique index calendar_extended_properties_uk1 below
        // permits one row for each (calendar_id, key) pair, and both columns are NOT NULL, so that
        // limit always applies.
        db.execSQL("CREATE TABLE calendar_extended_properties (\n"
                + "_id INTEGER PRIMARY KEY,\n"
                + "calendar_id INTEGER NOT NULL,\n"
                + "key TEXT NOT NULL,\n"
                + "value TEXT NOT NULL\n"
            + ")");

        //
        // INDEX
        //

        db.execSQL("CREATE INDEX calendars_idx1 ON calendars (\n"
                + "main, \n"
                + "mine, \n"
                + "invited, \n"
                + "referred\n"
                + ")");

        // calendar_id is nullable, and a SQLite unique index treats each NULL as distinct. For
        // example, two rows ('s', 5) are rejected, but two rows ('s', NULL) are both accepted.
        db.execSQL("CREATE UNIQUE INDEX calendar_sets_uk1 ON calendar_sets (\n"
                + "service_id, \n"
                + "calendar_id\n"
                + ")");
        // A single-column index on the visible flag. It can serve a filter on visible alone, but
        // not one on other calendar_sets columns.
        db.execSQL("CREATE INDEX calendar_sets_idx1 ON calendar_sets (\n"
                + "visible\n"
                + ")");

        // Permits one sub-set per calendar of a given service within a set. Because calendar_id
        // may be NULL, several rows for the same set and service with a NULL calendar_id are all
        // allowed.
        db.execSQL("CREATE UNIQUE INDEX calendar_sub_sets_uk1 ON calendar_sub_sets (\n"
            + "calendar_set_id, \n"
            + "service_id, \n"
            + "calendar_id\n"
            + ")");

        // Every column here is NOT NULL, so the limit always applies: within one set and sub-set,
        // a tag appears once. For example, (1, 2, 'work') twice is rejected, while (1, 3, 'work')
        // is accepted.
        db.execSQL("CREATE UNIQUE INDEX calendar_sub_set_tags_uk1 ON calendar_sub_set_tags (\n"
            + "calendar_set_id, \n"
            + "calendar_sub_set_id, \n"
            + "tag\n"
            + ")");
        // A second unique rule on the same table that leaves out calendar_sub_set_id. Each insert
        // must satisfy both rules, so a tag appears once per calendar within a set even across
        // different sub-sets. For example, (1, 2, 's', 7, 'work') followed by (1, 3, 's', 7,
        // 'work') passes uk1 but fails this index.
        db.execSQL("CREATE UNIQUE INDEX calendar_sub_set_tags_uk2 ON calendar_sub_set_tags (\n"
            + "calendar_set_id, \n"
            + "service_id, \n"
            + "calendar_id, \n"
            + "tag\n"
            + ")");

        // Both columns are NOT NULL, so a second insert of the same key for the same calendar
        // always fails with a constraint error unless the insert uses a conflict mode such as
        // REPLACE.
        db.execSQL("CREATE UNIQUE INDEX calendar_extended_properties_uk1 ON calendar_extended_properties (\n"
                + "calendar_id, \n"
                + "key\n"
                + ")");

        // The leading calendar_id column lets this index serve lookups by calendar alone, as well
        // as by calendar plus server id. It is not unique, so duplicate _sync_id values within a
        // calendar are allowed.
        db.execSQL("CREATE INDEX events_idx1 ON events (\n"
                + "calendar_id, \n"
                + "_sync_id\n"
                + ")");
        // Ordered by begin and then end, so it can serve range conditions on begin. A condition on
        // end alone cannot use it.
        db.execSQL("CREATE INDEX events_idx2 ON events (\n"
                + "begin, \n"
                + "end\n"
                + ")");

        // Both columns are NOT NULL, so each content_id appears at most once per event. A second
        // insert with the same pair fails unless a conflict mode resolves it.
        db.execSQL("CREATE UNIQUE INDEX event_contents_uk1 ON event_contents (\n"
                + "event_id, \n"
                + "content_id\n"
                + ")");

        // Each event can hold at most one tag at a given sequence position. Putting two tags in
        // the same slot fails, while the same tag text at two positions is accepted.
        db.execSQL("CREATE UNIQUE INDEX event_tags_uk1 ON event_tags (\n"
                + "event_id, \n"
                + "sequence\n"
                + ")");

        // All four columns are NOT NULL. One instance of an event can have several alert rows only
        // if their alarm_time values differ. reminder_minutes is not part of the key, so two
        // reminders that produce the same alarm_time for the same instance collide.
        db.execSQL("CREATE UNIQUE INDEX event_alerts_uk1 ON event_alerts (\n"
                + "event_id, \n"
                + "expand_begin, \n"
                + "expand_end, \n"
                + "alarm_time\n"
                + ")");

        // Permits one expanded row per event and exact (expand_begin, expand_end) span. Repeating
        // an expansion over the same span therefore fails on insert unless the old rows are
        // removed first or a conflict mode is used.
        db.execSQL("CREATE UNIQUE INDEX event_instances_uk1 ON event_instances (\n"
                + "event_id, \n"
                + "expand_begin, \n"
                + "expand_end\n"
                + ")");

        // Applies the same per-event, per-span limit as event_instances, but to the separate
        // countdown table.
        db.execSQL("CREATE UNIQUE INDEX countdown_event_instances_uk1 ON countdown_event_instances (\n"
                + "event_id, \n"
                + "expand_begin, \n"
                + "expand_end\n"
                + ")");
        // Lets queries on countdown instances for one event filter or order by visible_begin. That
        // column is nullable and is not part of any uniqueness rule.
        db.execSQL("CREATE INDEX countdown_event_instances_idx1 ON countdown_event_instances (\n"
                + "event_id, \n"
                + "visible_begin\n"
                + ")");

        // Makes account unique in accounts, so inserting an existing account string fails unless
        // the insert uses a conflict mode such as REPLACE or IGNORE.
        db.execSQL("CREATE UNIQUE INDEX accounts_uk1 ON accounts (\n"
                + "account\n"
                + ")");

        // Serves filters on calendar_id, on calendar_id with type, or on all three columns in that
        // order. type and kind are not unique, so one calendar holds any number of events of the
        // same type and kind.
        db.execSQL("CREATE INDEX events_idx3 ON events (\n"
                + "calendar_id, \n"
                + "type, \n"
                + "kind\n"
                + ")");

        // _id is the table's INTEGER PRIMARY KEY, so every entry here is unique on its first
        // column. Because the index also stores recurring_parent_id, a lookup by _id can read that
        // column from the index without touching the table row.
        db.execSQL("CREATE INDEX events_idx4 ON events (\n"
                + "_id, \n"
                + "recurring_parent_id\n"
                + ")");

        // 繰り返しイベントの検索高速化の為のindex
        db.execSQL("CREATE INDEX events_idx5 ON events (\n"
                + "begin, \n"
                + "end, \n"
                + "recurrence, \n"
                + "recurrence_end, \n"
                + "recurring_parent_id, \n"
                + "recurring_parent_begin\n"
                + ")");
    }
}
