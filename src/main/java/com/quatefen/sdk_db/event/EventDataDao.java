/*
 * Maps event-instance rows of a content provider to EventData objects, and EventData back into
 * positional arrays. eventProjection fixes the order of 80 columns. The row handler reads each
 * field at a fixed index, and fillRowValues writes each field at the same index, so all three must
 * change together. eventProjectionMap ties each column name to a qualified expression over
 * event_instances, events, calendars and event_colors_view. The URI methods build content-scheme
 * addresses under the configured provider authority. ContentValues conversion and merging throw
 * UnsupportedOperationException, so entities are only read.
 */
package com.quatefen.sdk_db.event;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.quatefen.sdk_db.dao.CountdownEventInstanceDao;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.util.BuildConfigReader;
import app.dao.RowMapper;
import app.dao.TableDao;
import app.db.args.SqlUtils;
import app.event.recur.EventData;

/**
 * イベントインスタンスDAO
 */
public class EventDataDao extends TableDao<EventData> {

    /** イベント情報カラム */
    public static final String[] eventProjection = new String[] {
            "_id",
            "event_id",
            "expand_begin",
            "expand_begin_day",
            "expand_begin_minute",
            "expand_end",
            "expand_end_day",
            "expand_end_minute",
            "calendar_id",
            "owner_account",
            "owner_name",
            "owner_avatar",
            "kind",
            "begin_timezone",
            "begin_offset",
            "begin",
            "begin_minute",
            "end_timezone",
            "end_offset",
            "end",
            "end_minute",
            "calendar_scale",
            "recurrence",
            "recurrence_end",
            "recurring_parent_id",
            "_sync_recurring_parent_id",
            "recurring_parent_begin_timezone",
            "recurring_parent_begin_offset",
            "recurring_parent_begin",
            "recurring_parent_begin_minute",
            "title",
            "location",
            "summary",
            "has_contents",
            "deco_color_id",
            "deco_color_argb",
            "deco_icon_url",
            "deco_mark_text",
            "deco_mark_shape",
            "deco_mark_color_id",
            "deco_mark_color_fill",
            "deco_mark_color_argb_frame",
            "deco_mark_color_argb_background",
            "deco_mark_color_argb_foreground",
            "deco_photo_uri",
            "counter_color_id",
            "counter_down_since_ago",
            "rating",
            "holiday",
            "important",
            "complete",
            "has_reminders",
            "type",
            "extension",
            "_sync_account",
            "_sync_id",
            "_sync_creator_account",
            "_sync_creator_name",
            "_sync_creator_avatar",
            "_sync_last_modifier_account",
            "_sync_last_modifier_name",
            "shared",
            "name",
            "calendar_type",
            "_calendar_sync_id",
            "_calendar_sync_last_modified",
            "setting_color",
            "alt_title",
            "alternative_uri",
            "owner_authn_id",
            "recurring_parent_begin_day",
            "_sync_creator_authn_id",
            "comment_count",
            "like_count",
            "geol_lon",
            "geol_lat",
            "stamp",
            "stamp_count",
            "like",
            "canCreateComments"
    };

    /** イベントインスタンス用のRowHandler */
    public static final EventDataRowHandler eventRowHandler = new EventDataRowHandler();

    /** イベントから取得するカラムマップ */
    public static final Map<String, String> eventProjectionMap;
    static {
        // Insertion order here is not eventProjection's order. For example, owner_authn_id follows
        // owner_avatar here but sits at index 69 in the array, so iterating this map does not give
        // the indices readRow uses.
        Map<String, String> map = new LinkedHashMap<String, String>();
        // The eight instance columns come from event_instances; the others describe the parent
        // event, its calendar or its color.
        map.put("_id", "event_instances._id");
        map.put("event_id", "event_instances.event_id");
        map.put("expand_begin", "event_instances.expand_begin");
        map.put("expand_begin_day", "event_instances.expand_begin_day");
        map.put("expand_begin_minute", "event_instances.expand_begin_minute");
        map.put("expand_end", "event_instances.expand_end");
        map.put("expand_end_day", "event_instances.expand_end_day");
        map.put("expand_end_minute", "event_instances.expand_end_minute");
        map.put("calendar_id", "events.calendar_id");
        map.put("owner_account", "events.owner_account");
        map.put("owner_name", "events.owner_name");
        map.put("owner_avatar", "events.owner_avatar");
        map.put("owner_authn_id", "events.owner_authn_id");
        map.put("kind", "events.kind");
        map.put("begin_timezone", "events.begin_timezone");
        map.put("begin_offset", "events.begin_offset");
        map.put("begin", "events.begin");
        map.put("begin_minute", "events.begin_minute");
        map.put("end_timezone", "events.end_timezone");
        map.put("end_offset", "events.end_offset");
        map.put("end", "events.end");
        map.put("end_minute", "events.end_minute");
        map.put("calendar_scale", "events.calendar_scale");
        map.put("recurrence", "events.recurrence");
        map.put("recurrence_end", "events.recurrence_end");
        map.put("recurring_parent_id", "events.recurring_parent_id");
        map.put("_sync_recurring_parent_id", "events._sync_recurring_parent_id");
        map.put("recurring_parent_begin_timezone", "events.recurring_parent_begin_timezone");
        map.put("recurring_parent_begin_offset", "events.recurring_parent_begin_offset");
        map.put("recurring_parent_begin", "events.recurring_parent_begin");
        map.put("recurring_parent_begin_day", "events.recurring_parent_begin_day");
        map.put("recurring_parent_begin_minute", "events.recurring_parent_begin_minute");
        map.put("title", "events.title");
        map.put("location", "events.location");
        map.put("summary", "events.summary");
        map.put("has_contents", "events.has_contents");
        map.put("deco_color_id", "events.deco_color_id");
        map.put("deco_color_argb", "events.deco_color_argb");
        map.put("deco_icon_url", "events.deco_icon_url");
        map.put("deco_mark_text", "events.deco_mark_text");
        map.put("deco_mark_shape", "events.deco_mark_shape");
        map.put("deco_mark_color_id", "events.deco_mark_color_id");
        map.put("deco_mark_color_fill", "events.deco_mark_color_fill");
        map.put("deco_mark_color_argb_frame", "events.deco_mark_color_argb_frame");
        map.put("deco_mark_color_argb_background", "events.deco_mark_color_argb_background");
        map.put("deco_mark_color_argb_foreground", "events.deco_mark_color_argb_foreground");
        map.put("deco_photo_uri", "events.deco_photo_uri");
        map.put("counter_color_id", "events.counter_color_id");
        map.put("counter_down_since_ago", "events.counter_down_since_ago");
        map.put("rating", "events.rating");
        map.put("holiday", "events.holiday");
        map.put("important", "events.important");
        map.put("complete", "events.complete");
        map.put("has_reminders", "events.has_reminders");
        map.put("type", "events.type");
        map.put("extension", "events.extension");
        map.put("alternative_uri", "events.alternative_uri");
        // The sync columns carry an explicit AS alias, which names the result column exactly as
        // its key.
        map.put("_sync_account", "events._sync_account AS _sync_account");
        map.put("_sync_id", "events._sync_id AS _sync_id");
        map.put("_sync_creator_account", "events._sync_creator_account AS _sync_creator_account");
        map.put("_sync_creator_name", "events._sync_creator_name AS _sync_creator_name");
        map.put("_sync_creator_avatar", "events._sync_creator_avatar AS _sync_creator_avatar");
        map.put("_sync_creator_authn_id", "events._sync_creator_authn_id AS _sync_creator_authn_id");
        map.put("_sync_last_modifier_account", "events._sync_last_modifier_account AS _sync_last_modifier_account");
        map.put("_sync_last_modifier_name", "events._sync_last_modifier_name AS _sync_last_modifier_name");
        // Calendar columns are aliased where a plain name would clash with an events column.
        // calendars.type becomes calendar_type and calendars._sync_id becomes _calendar_sync_id,
        // because type and _sync_id already map to events.
        map.put("shared", "calendars.shared AS shared");
        map.put("name", "calendars.name AS name");
        map.put("calendar_type", "calendars.type AS calendar_type");
        map.put("_calendar_sync_id", "calendars._sync_id AS _calendar_sync_id");
        map.put("_calendar_sync_last_modified", "calendars._sync_last_modified AS _calendar_sync_last_modified");
        // setting_color is the only column taken from event_colors_view, and readRow reads it as
        // an int at index 66.
        map.put("setting_color", "event_colors_view.color");
        map.put("alt_title", "events.alt_title");
        map.put("comment_count", "events.comment_count");
        map.put("like_count", "events.like_count");
        map.put("stamp", "events.stamp");
        map.put("stamp_count", "events.stamp_count");
        map.put("like", "events.like");
        map.put("geol_lon", "events.geol_lon");
        map.put("geol_lat", "events.geol_lat");
        map.put("canCreateComments", "events.canCreateComments");
        // The map is published as an unmodifiable view. AlertEventDataDao copies it as the base of
        // its own column map.
        eventProjectionMap = Collections.unmodifiableMap(map);
    }

    /**
     * イベントインスタンスURIのビルダーを作成する。
     * @return URIビルダー
     */
    @NonNull
    private Uri.Builder newEventInstanceUriBuilder() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(BuildConfigReader.providerAuthority).appendPath("eventinstance");
    }

    /**
     * カウントダウン対象を絞るURIを取得する。
     * @param day 日
     * @return カウントダウン対象URI
     */
    @NonNull
    public Uri countdownWhenUri(long day) {
        // This extends the countdown instance URI, not the event-instance base. For example, day
        // 100 gives <countdown URI>/when/100.
        return CountdownEventInstanceDao.contentUri.buildUpon().appendPath("when").appendPath(String.valueOf(day)).build();
    }

    /**
     * タイムライン対象外イベントを取得するURIを取得する。
     * @return タイムライン対象外URI
     */
    @NonNull
    public Uri ignoreTimelineUri() {
        // Built straight from the authority without the eventinstance segment, so the whole path
        // is /ignoretimeline.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(BuildConfigReader.providerAuthority).appendPath("ignoretimeline").build();
    }

    /**
     * タイムライン対象外イベントを取得しないURIを取得する。
     * @return タイムライン対象外の反転URI
     */
    @NonNull
    public Uri notTimelineUri() {
        // Same shape as ignoreTimelineUri; only the last segment differs, nottimeline instead of
        // ignoretimeline.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(BuildConfigReader.providerAuthority).appendPath("nottimeline").build();
    }

    /**
     * 期間指定のURIを取得する。
     * @param startJulianDay 開始
     * @param endJulianDay 終了
     * @return 期間指定URI
     */
    @NonNull
    public Uri eventInstanceWhenUri(long startJulianDay, long endJulianDay) {
        // Both bounds are appended as decimal path segments, start first. For example, (10, 12)
        // gives .../eventinstance/when/10/12.
        return newEventInstanceUriBuilder()
                .appendPath("when").appendPath(String.valueOf(startJulianDay)).appendPath(String.valueOf(endJulianDay)).build();
    }

    /**
     * 日指定のURIを取得する。
     * @param startYyyyMmDd 開始
     * @param endMinute 終了
     * @return 日指定URI
     */
    @NonNull
    public Uri eventInstanceWhenByDayUri(int startYyyyMmDd, long endMinute) {
        // Uses the whenbyday segment, with an int day first and a long minute value second. For
        // example, start 1 and end 1440 give .../eventinstance/whenbyday/1/1440.
        return newEventInstanceUriBuilder()
                .appendPath("whenbyday").appendPath(String.valueOf(startYyyyMmDd)).appendPath(String.valueOf(endMinute)).build();
    }

    /**
     * イベントの値をカラム順に配列へ詰める。
     */
    public Object[] fillRowValues(EventData entity, Object[] out) {
        // out needs at least 80 slots, one per eventProjection column; a shorter array throws
        // ArrayIndexOutOfBoundsException at the first missing slot. Each field goes to the index
        // readRow reads it from, so a filled array lines up with eventProjection. The same array
        // is returned, so a caller can reuse one buffer for many rows.
        out[0] = entity.rowId;
        out[1] = entity.id;
        out[2] = entity.beginMillis;
        out[3] = entity.beginDay;
        out[4] = entity.beginMinute;
        out[5] = entity.endMillis;
        out[6] = entity.endDay;
        out[7] = entity.endMinute;
        out[8] = entity.calendarId;
        out[9] = entity.ownerAccount;
        out[10] = entity.ownerName;
        out[11] = entity.ownerAvatar;
        out[12] = entity.kind;
        out[13] = entity.startTimeZone;
        // Indices follow the column array, not the field names: duration goes to 14
        // (begin_offset), repeatStart to 15 (begin) and startOffset to 16 (begin_minute). readRow
        // reads each back from the same slot.
        out[14] = entity.duration;
        out[15] = entity.repeatStart;
        out[16] = entity.startOffset;
        out[17] = entity.endTimeZone;
        out[18] = entity.repeatCount;
        out[19] = entity.repeatUntil;
        out[20] = entity.endOffset;
        // Likewise repeatCount goes to 18 (end_offset), repeatUntil to 19 (end) and endOffset to
        // 20 (end_minute), matching readRow.
        out[21] = entity.calendarScale;
        out[22] = entity.recurrenceRule;
        out[23] = entity.rruleEnd;
        out[24] = entity.rrulePid;
        out[25] = entity.rrulePBId;
        out[26] = entity.rrulePBTz;
        out[27] = entity.rrulePBOffset;
        out[28] = entity.rrulePB;
        out[29] = entity.rrulePBMin;
        out[30] = entity.title;
        out[31] = entity.location;
        out[32] = entity.summary;
        // Flags are stored as ints through SqlUtils.booleanToInt. The null check first keeps a
        // null flag null instead of passing it to the converter.
        out[33] = entity.hasContents == null ? null : SqlUtils.booleanToInt(entity.hasContents);
        out[34] = entity.colorId;
        out[35] = entity.colorArgb;
        out[36] = entity.iconId;
        out[37] = entity.markName;
        out[38] = entity.markKind;
        out[39] = entity.markColorCode;
        out[40] = entity.markColorEnabled == null ? null : SqlUtils.booleanToInt(entity.markColorEnabled);
        out[41] = entity.markColorRed;
        out[42] = entity.markColorGreen;
        out[43] = entity.markColorBlue;
        out[44] = entity.photoUri;
        out[45] = entity.counterColor;
        out[46] = entity.counterAgo;
        out[47] = entity.rating;
        out[48] = entity.holiday == null ? null : SqlUtils.booleanToInt(entity.holiday);
        // important is converted with no null branch. On the way back, readRow maps a NULL in column
        // 49 to false.
        out[49] = SqlUtils.booleanToInt(entity.important);
        out[50] = entity.complete == null ? null : SqlUtils.booleanToInt(entity.complete);
        out[51] = entity.hasReminders == null ? null : SqlUtils.booleanToInt(entity.hasReminders);
        out[52] = entity.type;
        out[53] = entity.extension;
        // Indices 54 to 60 hold the sync account and the creator and last-modifier fields, in
        // eventProjection order.
        out[54] = entity.syncAccount;
        out[55] = entity.syncId;
        out[56] = entity.creatorAccount;
        out[57] = entity.creatorName;
        out[58] = entity.creatorAvatar;
        out[59] = entity.lastModifierAccount;
        out[60] = entity.lastModifierName;
        // shared is a calendar-level flag (calendars.shared) and is stored as an int like the
        // event flags.
        out[61] = entity.shared == null ? null : SqlUtils.booleanToInt(entity.shared);
        out[62] = entity.calendarName;
        out[63] = entity.calendarType;
        out[64] = entity.calendarSyncId;
        out[65] = entity.calendarSyncLastModified;
        out[66] = entity.settingColor;
        out[67] = entity.altTitle;
        out[68] = entity.alternativeUri;
        out[69] = entity.ownerAuthnId;
        // Indices 69 onward follow the tail of eventProjection, so owner_authn_id,
        // recurring_parent_begin_day and _sync_creator_authn_id sit here, not next to their
        // related fields.
        out[70] = entity.rrulePBDay;
        out[71] = entity.creatorAuthnId;
        out[72] = entity.commentCount;
        out[73] = entity.likeCount;
        out[74] = entity.geolLon;
        out[75] = entity.geolLat;
        out[76] = entity.stamp;
        out[77] = entity.stampCount;
        out[78] = entity.like;
        // canCreateComments is the last column, index 79. Adding a column means growing
        // eventProjection, this method and readRow together.
        out[79] = entity.canCreateComments;
        return out;
    }

    /**
     * Entities are only read from cursors, so merging from ContentValues fails fast.
     */
    @Override
    public EventData mergeValues(EventData eventData, ContentValues contentValues) {
        throw new UnsupportedOperationException("populateFrom");
    }

    /**
     * Converting to ContentValues is refused the same way, for the unfiltered form and the
     * filtered form below.
     */
    @Override
    public ContentValues fillValues(EventData eventData, ContentValues contentValues, boolean b) {
        throw new UnsupportedOperationException("populateTo");
    }

    @Override
    public ContentValues fillValuesFiltered(EventData eventData, ContentValues contentValues, boolean b, Set<String> strings) {
        throw new UnsupportedOperationException("populateTo");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri defaultUri() {
        // The default URI is the bare instance base, with no range or id segment.
        return newEventInstanceUriBuilder().build();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Uri uriForId(long id) {
        return newEventInstanceUriBuilder().appendPath(String.valueOf(id)).build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] buildProjection() {
        // Returns the shared static array itself, so callers must not change its elements.
        return eventProjection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RowMapper<EventData> createMapper() {
        // One static handler is shared by every DAO instance; it has no fields, so it carries
        // nothing from one row or cursor to the next.
        return eventRowHandler;
    }

    @Override
    public String getTableName() {
        return null;
    }

    /**
     * カーソルの行をイベントへ読み込むハンドラ
     */
    public static class EventDataRowHandler implements RowMapper<EventData> {
        @Override
        public void readRow(Cursor cursor, EventData row) {
            // Each row gets the same source string, which does not come from any cursor column.
            row.source = "com.quatefen";
            // Each read follows one pattern: a NULL column gives a null field; otherwise the typed
            // getter reads the fixed index, which must match eventProjection's order.
            row.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            // The series row also orders the instance (sortKey), as an expanded instance's does.
            row.sortKey = row.id = cursor.isNull(1) ? null : cursor.getLong(1);
            row.beginMillis = cursor.isNull(2) ? null : cursor.getLong(2);
            row.beginDay = cursor.isNull(3) ? null : cursor.getInt(3);
            row.beginMinute = cursor.isNull(4) ? null : cursor.getInt(4);
            row.endMillis = cursor.isNull(5) ? null : cursor.getLong(5);
            row.endDay = cursor.isNull(6) ? null : cursor.getInt(6);
            row.endMinute = cursor.isNull(7) ? null : cursor.getInt(7);
            row.calendarId = cursor.isNull(8) ? null : cursor.getLong(8);
            row.ownerAccount = cursor.isNull(9) ? null : cursor.getString(9);
            row.ownerName = cursor.isNull(10) ? null : cursor.getString(10);
            row.ownerAvatar = cursor.isNull(11) ? null : cursor.getString(11);
            // Reads are grouped by field, not by index, so some indices, such as 69 here and 70
            // and 71 below, appear out of sequence.
            row.ownerAuthnId = cursor.isNull(69) ? null : cursor.getString(69);
            row.kind = cursor.isNull(12) ? null : cursor.getString(12);
            row.startTimeZone = cursor.isNull(13) ? null : cursor.getString(13);
            row.duration = cursor.isNull(14) ? null : cursor.getInt(14);
            row.repeatStart = cursor.isNull(15) ? null : cursor.getLong(15);
            row.startOffset = cursor.isNull(16) ? null : cursor.getInt(16);
            row.endTimeZone = cursor.isNull(17) ? null : cursor.getString(17);
            row.repeatCount = cursor.isNull(18) ? null : cursor.getInt(18);
            row.repeatUntil = cursor.isNull(19) ? null : cursor.getLong(19);
            row.endOffset = cursor.isNull(20) ? null : cursor.getInt(20);
            row.calendarScale = cursor.isNull(21) ? null : cursor.getString(21);
            row.recurrenceRule = cursor.isNull(22) ? null : cursor.getString(22);
            row.rruleEnd = cursor.isNull(23) ? null : cursor.getLong(23);
            row.rrulePid = cursor.isNull(24) ? null : cursor.getLong(24);
            row.rrulePBId = cursor.isNull(25) ? null : cursor.getString(25);
            row.rrulePBTz = cursor.isNull(26) ? null : cursor.getString(26);
            row.rrulePBOffset = cursor.isNull(27) ? null : cursor.getInt(27);
            row.rrulePB = cursor.isNull(28) ? null : cursor.getLong(28);
            row.rrulePBDay = cursor.isNull(70) ? null : cursor.getInt(70);
            row.rrulePBMin = cursor.isNull(29) ? null : cursor.getInt(29);
            row.title = cursor.isNull(30) ? null : cursor.getString(30);
            row.location = cursor.isNull(31) ? null : cursor.getString(31);
            row.summary = cursor.isNull(32) ? null : cursor.getString(32);
            // Flags are stored as ints and converted with SqlUtils.intToBoolean. A NULL column
            // leaves the field null.
            row.hasContents = cursor.isNull(33) ? null : SqlUtils.intToBoolean(cursor.getInt(33));
            row.colorId = cursor.isNull(34) ? null : cursor.getString(34);
            row.colorArgb = cursor.isNull(35) ? null : cursor.getString(35);
            row.iconId = cursor.isNull(36) ? null : cursor.getString(36);
            row.markName = cursor.isNull(37) ? null : cursor.getString(37);
            row.markKind = cursor.isNull(38) ? null : cursor.getString(38);
            row.markColorCode = cursor.isNull(39) ? null : cursor.getString(39);
            row.markColorEnabled = cursor.isNull(40) ? null : SqlUtils.intToBoolean(cursor.getInt(40));
            row.markColorRed = cursor.isNull(41) ? null : cursor.getString(41);
            row.markColorGreen = cursor.isNull(42) ? null : cursor.getString(42);
            row.markColorBlue = cursor.isNull(43) ? null : cursor.getString(43);
            row.photoUri = cursor.isNull(44) ? null : cursor.getString(44);
            row.counterColor = cursor.isNull(45) ? null : cursor.getString(45);
            // counterAgo is read as a long, while the counter color next to it is a string.
            row.counterAgo = cursor.isNull(46) ? null : cursor.getLong(46);
            row.rating = cursor.isNull(47) ? null : cursor.getInt(47);
            row.holiday = cursor.isNull(48) ? null : SqlUtils.intToBoolean(cursor.getInt(48));
            row.important = cursor.isNull(49) ? false : SqlUtils.intToBoolean(cursor.getInt(49));
            row.complete = cursor.isNull(50) ? null : SqlUtils.intToBoolean(cursor.getInt(50));
            row.hasReminders = cursor.isNull(51) ? null : SqlUtils.intToBoolean(cursor.getInt(51));
            row.type = cursor.isNull(52) ? null : cursor.getString(52);
            row.extension = cursor.isNull(53) ? null : cursor.getString(53);
            // alternativeUri is read from index 68, ahead of the sync fields at 54 to 60.
            row.alternativeUri = cursor.isNull(68) ? null : cursor.getString(68);
            row.syncAccount = cursor.isNull(54) ? null : cursor.getString(54);
            row.syncId = cursor.isNull(55) ? null : cursor.getString(55);
            row.creatorAccount = cursor.isNull(56) ? null : cursor.getString(56);
            row.creatorName = cursor.isNull(57) ? null : cursor.getString(57);
            row.creatorAvatar = cursor.isNull(58) ? null : cursor.getString(58);
            row.creatorAuthnId = cursor.isNull(71) ? null : cursor.getString(71);
            row.lastModifierAccount = cursor.isNull(59) ? null : cursor.getString(59);
            row.lastModifierName = cursor.isNull(60) ? null : cursor.getString(60);
            row.shared = cursor.isNull(61) ? null : SqlUtils.intToBoolean(cursor.getInt(61));
            row.calendarName = cursor.isNull(62) ? null : cursor.getString(62);
            row.calendarType = cursor.isNull(63) ? null : cursor.getString(63);
            row.calendarSyncId = cursor.isNull(64) ? null : cursor.getString(64);
            // _calendar_sync_last_modified is read as a long and setting_color as an int, while
            // the other calendar columns are strings.
            row.calendarSyncLastModified = cursor.isNull(65) ? null : cursor.getLong(65);
            row.settingColor = cursor.isNull(66) ? null : cursor.getInt(66);
            // fixedTime is derived right after this line from startOffset (index 16) and endOffset
            // (index 20), so those reads must stay above it. For example, startOffset 540 with
            // endOffset null gives false; only two NULL columns give true.
            row.altTitle = cursor.isNull(67) ? null : cursor.getString(67);

            // 開始・終了オフセットが共に無い場合
            row.fixedTime = (row.startOffset == null && row.endOffset == null);

            // 同期データの読み込み
            row.commentCount = cursor.isNull(72) ? null : cursor.getString(72);
            // All of these fields are kept as strings, including likeCount, stampCount, geolLat
            // and geolLon.
            row.likeCount = cursor.isNull(73) ? null : cursor.getString(73);
            // Index 77 is read before 76. The order here does not matter, since each read sets a
            // separate field.
            row.stampCount = cursor.isNull(77) ? null : cursor.getString(77);
            row.stamp = cursor.isNull(76) ? null : cursor.getString(76);
            row.like = cursor.isNull(78) ? null : cursor.getString(78);
            row.geolLat = cursor.isNull(75) ? null : cursor.getString(75);
            row.geolLon = cursor.isNull(74) ? null : cursor.getString(74);
            row.canCreateComments = cursor.isNull(79) ? null : cursor.getString(79);
        }

        @Override
        public String[] getColumns() {
            // Returns the same shared array as buildProjection.
            return eventProjection;
        }

        @Override
        public EventData newEntity() {
            // Returns a new entity for readRow to fill. readRow overwrites every field it maps, so
            // nothing carries over between rows.
            return new EventData();
        }
    }

}
