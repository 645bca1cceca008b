/*
 * Converts rows of the events table to QuatefenContract.Event objects and back, working as a
 * TableDao. The shared columns array fixes the projection, and EventRowHandler reads query results
 * by position in that array, so the array and readRow must change together. mergeValues copies
 * only the keys present in a ContentValues onto an existing Event. fillValues and
 * fillValuesFiltered build ContentValues from an Event, optionally skipping null fields and, in
 * the filtered form, unlisted columns. Boolean flags are stored as integer columns, and
 * deco_mark_color_fill is the only flag that keeps a null through every path.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;

import java.util.Set;

import app.db.args.SqlUtils;
import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * QuatefenContract.Eventを扱うDao
 */
public class EventDao extends TableDao<QuatefenContract.Event> {

    /**
     * Single mapper instance returned by createMapper. EventRowHandler has no fields, so one
     * instance can be used by every query.
     */
    public static final EventRowHandler rowHandler = new EventRowHandler();

    /**
     * Base URI for the content provider, built once when the class loads from
     * QuatefenContract.authority. Its path segment is "event", while getTableName returns
     * "events", so the two strings cannot stand in for each other.
     */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/event");

    /** カラムマッピング */
    public static final String[] columns = {
        "_id",
        "calendar_id",
        "owner_account",
        "owner_name",
        "owner_avatar",
        "owner_authn_id",
        "kind",
        "begin_timezone",
        "begin_offset",
        "begin",
        "begin_day",
        "begin_minute",
        "end_timezone",
        "end_offset",
        "end",
        "end_day",
        "end_minute",
        "calendar_scale",
        "recurrence",
        "recurrence_end",
        "recurring_parent_id",
        "_sync_recurring_parent_id",
        "recurring_parent_begin_timezone",
        "recurring_parent_begin_offset",
        "recurring_parent_begin",
        "recurring_parent_begin_day",
        "recurring_parent_begin_minute",
        "title",
        "alt_title",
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
        "geol_lon",
        "geol_lat",
        "extension",
        "alternative_uri",
        "_sync_account",
        "_sync_id",
        "_sync_created",
        "_sync_creator_account",
        "_sync_creator_name",
        "_sync_creator_avatar",
        "_sync_creator_authn_id",
        "_sync_last_modified",
        "_sync_last_modifier_account",
        "_sync_last_modifier_name",
        "_sync_last_modifier_avatar",
        "_sync_last_modifier_authn_id",
        "_sync_dirty",
        "_sync_failure",
        "_sync_last_status",
        "_sync_calendar_id",
        "thirdparty_service_id",
        "thirdparty_user_id",
        "_thirdparty_sync_id",
        "_thirdparty_raw_data",
        "comment_count",
        "like_count",
        "stamp",
        "stamp_count",
        "like",
        "canCreateComments",
    };

    /** テーブル名を取得します */
    @Override
    public String getTableName() {
        // Name of the database table, used where SQL is built directly. The provider URI in
        // contentUri uses a different path segment.
        return "events";
    }

    /**
     * Returns the same static Uri object on every call, not a new one.
     */
    @Override
    public Uri defaultUri() {
        // The URI without an id addresses the whole event collection. uriForId adds the id for a
        // single row.
        return contentUri;
    }

    /**
     * Returns the shared static array itself. Its order is what EventRowHandler.readRow depends
     * on, so callers must not reorder or change its entries.
     */
    @Override
    public String[] buildProjection() {
        return columns;
    }

    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    /**
     * Hands back the shared rowHandler instead of creating a mapper, which works because the
     * handler keeps no state between rows.
     */
    @Override
    public RowMapper<QuatefenContract.Event> createMapper() {
        return rowHandler;
    }

    /**
     * Updates e in place and returns it, touching only the fields whose column key is present in
     * values. A key that is absent leaves the field unchanged. A key present with a null value
     * sets the field to null, except for most boolean flags, which become false. An empty
     * ContentValues leaves e unchanged.
     */
    @Override
    public QuatefenContract.Event mergeValues(QuatefenContract.Event e, ContentValues values) {
        // getAsLong turns a numeric value, or a string the library can parse as a long, into the
        // Long rowId. A value it cannot read gives null.
        if (values.containsKey("_id")) e.rowId = values.getAsLong("_id");
        // calendar_id is held as a Long, so a numeric string is parsed through getAsLong rather
        // than stored as text.
        if (values.containsKey("calendar_id")) e.calendarId = values.getAsLong("calendar_id");
        if (values.containsKey("owner_account")) e.ownerAccount = values.getAsString("owner_account");
        if (values.containsKey("owner_name")) e.ownerName = values.getAsString("owner_name");
        if (values.containsKey("owner_avatar")) e.ownerAvatar = values.getAsString("owner_avatar");
        if (values.containsKey("owner_authn_id")) e.ownerAuthnId = values.getAsString("owner_authn_id");
        // kind is copied here even when the value is null. readRow, in contrast, leaves kind
        // unchanged when the cursor column is null.
        if (values.containsKey("kind")) e.kind = values.getAsString("kind");
        if (values.containsKey("begin_timezone")) e.beginTimezone = values.getAsString("begin_timezone");
        // begin_offset is read as an Integer into e.beginOffset. A value that cannot be read as an
        // integer gives null.
        if (values.containsKey("begin_offset")) e.beginOffset = values.getAsInteger("begin_offset");
        // begin and end are read as Long, while the day and minute parts around them are read as
        // Integer.
        if (values.containsKey("begin")) e.begin = values.getAsLong("begin");
        if (values.containsKey("begin_day")) e.beginDay = values.getAsInteger("begin_day");
        // begin_minute is held in e.beginMinute, end_day in e.endDay, and end_minute in
        // e.endMinute. The same crossing is repeated when writing and when reading rows.
        if (values.containsKey("begin_minute")) e.beginMinute = values.getAsInteger("begin_minute");
        if (values.containsKey("end_timezone")) e.endTimezone = values.getAsString("end_timezone");
        if (values.containsKey("end_offset")) e.endOffset = values.getAsInteger("end_offset");
        // end uses the same Long reading as begin. A value that cannot be parsed gives null rather
        // than an exception.
        if (values.containsKey("end")) e.end = values.getAsLong("end");
        if (values.containsKey("end_day")) e.endDay = values.getAsInteger("end_day");
        if (values.containsKey("end_minute")) e.endMinute = values.getAsInteger("end_minute");
        if (values.containsKey("calendar_scale")) e.calendarScale = values.getAsString("calendar_scale");
        // The recurrence column is held in e.recurrence, and end_timezone in e.endTimezone.
        if (values.containsKey("recurrence")) e.recurrence = values.getAsString("recurrence");
        // recurrence_end is read as a Long, unlike the recurrence column itself, which is held as
        // a string.
        if (values.containsKey("recurrence_end")) e.recurrenceEnd = values.getAsLong("recurrence_end");
        // recurring_parent_id is held in e.recurringParentId as a Long. The other recurring_parent_* columns
        // go to url, colorIndex, syncTime, status and visibility.
        if (values.containsKey("recurring_parent_id")) e.recurringParentId = values.getAsLong("recurring_parent_id");
        // Unlike recurring_parent_id, which is a Long, the _sync_ form of the parent id is kept as
        // a string.
        if (values.containsKey("_sync_recurring_parent_id")) e.syncRecurringParentId = values.getAsString("_sync_recurring_parent_id");
        if (values.containsKey("recurring_parent_begin_timezone")) e.recurringParentBeginTimezone = values.getAsString("recurring_parent_begin_timezone");
        if (values.containsKey("recurring_parent_begin_offset")) e.recurringParentBeginOffset = values.getAsInteger("recurring_parent_begin_offset");
        if (values.containsKey("recurring_parent_begin")) e.recurringParentBegin = values.getAsLong("recurring_parent_begin");
        if (values.containsKey("recurring_parent_begin_day")) e.recurringParentBeginDay = values.getAsInteger("recurring_parent_begin_day");
        if (values.containsKey("recurring_parent_begin_minute")) e.recurringParentBeginMinute = values.getAsInteger("recurring_parent_begin_minute");
        // The text columns from title through summary are copied as strings without any trimming
        // or length check.
        if (values.containsKey("title")) e.title = values.getAsString("title");
        if (values.containsKey("alt_title")) e.altTitle = values.getAsString("alt_title");
        if (values.containsKey("location")) e.location = values.getAsString("location");
        if (values.containsKey("summary")) e.summary = values.getAsString("summary");
        // Any non-zero integer gives true, while 0 or null gives false. For example, 5 gives true
        // and null gives false, so this flag never becomes null here even when the key holds null.
        // A value getAsInteger cannot read also counts as false.
        if (values.containsKey("has_contents")) e.hasContents = values.getAsInteger("has_contents") != null && values.getAsInteger("has_contents") != 0;
        if (values.containsKey("deco_color_id")) e.decoColorId = values.getAsString("deco_color_id");
        if (values.containsKey("deco_color_argb")) e.decoColorArgb = values.getAsString("deco_color_argb");
        if (values.containsKey("deco_icon_url")) e.decoIconUrl = values.getAsString("deco_icon_url");
        if (values.containsKey("deco_mark_text")) e.decoMarkText = values.getAsString("deco_mark_text");
        if (values.containsKey("deco_mark_shape")) e.decoMarkShape = values.getAsString("deco_mark_shape");
        if (values.containsKey("deco_mark_color_id")) e.decoMarkColorId = values.getAsString("deco_mark_color_id");
        // Unlike the other flags, this one keeps three states. Null stays null, 0 gives false, and
        // any other integer gives true. For example, a stored null gives null here, where
        // has_contents would give false.
        if (values.containsKey("deco_mark_color_fill")) e.decoMarkColorFill = ((values.getAsInteger("deco_mark_color_fill") == null) ? null : (values.getAsInteger("deco_mark_color_fill") != 0));
        if (values.containsKey("deco_mark_color_argb_frame")) e.decoMarkColorArgbFrame = values.getAsString("deco_mark_color_argb_frame");
        if (values.containsKey("deco_mark_color_argb_background")) e.decoMarkColorArgbBackground = values.getAsString("deco_mark_color_argb_background");
        if (values.containsKey("deco_mark_color_argb_foreground")) e.decoMarkColorArgbForeground = values.getAsString("deco_mark_color_argb_foreground");
        if (values.containsKey("deco_photo_uri")) e.decoPhotoUri = values.getAsString("deco_photo_uri");
        if (values.containsKey("counter_color_id")) e.counterColorId = values.getAsString("counter_color_id");
        // counter_down_since_ago is read as a Long, so a value larger than an int does not
        // overflow here.
        if (values.containsKey("counter_down_since_ago")) e.counterDownSinceAgo = values.getAsLong("counter_down_since_ago");
        // rating is copied as a nullable Integer. No range check is made on it.
        if (values.containsKey("rating")) e.rating = values.getAsInteger("rating");
        // holiday, important, complete and has_reminders follow the has_contents rule. Null or 0
        // gives false, and any other integer gives true.
        if (values.containsKey("holiday")) e.holiday = values.getAsInteger("holiday") != null && values.getAsInteger("holiday") != 0;
        if (values.containsKey("important")) e.important = values.getAsInteger("important") != null && values.getAsInteger("important") != 0;
        if (values.containsKey("complete")) e.complete = values.getAsInteger("complete") != null && values.getAsInteger("complete") != 0;
        if (values.containsKey("has_reminders")) e.hasReminders = values.getAsInteger("has_reminders") != null && values.getAsInteger("has_reminders") != 0;
        // type, the geolocation pair, extension and alternative_uri are all copied as strings.
        if (values.containsKey("type")) e.type = values.getAsString("type");
        // Longitude and latitude are kept as strings, so no numeric parsing happens and a
        // malformed coordinate passes through unchanged.
        if (values.containsKey("geol_lon")) e.geolLon = values.getAsString("geol_lon");
        if (values.containsKey("geol_lat")) e.geolLat = values.getAsString("geol_lat");
        if (values.containsKey("extension")) e.extension = values.getAsString("extension");
        if (values.containsKey("alternative_uri")) e.alternativeUri = values.getAsString("alternative_uri");
        if (values.containsKey("_sync_account")) e.syncAccount = values.getAsString("_sync_account");
        if (values.containsKey("_sync_id")) e.syncId = values.getAsString("_sync_id");
        // The two sync timestamps, _sync_created and _sync_last_modified, are read as Long. The
        // account, name, avatar and authn id fields around them are strings.
        if (values.containsKey("_sync_created")) e.syncCreated = values.getAsLong("_sync_created");
        if (values.containsKey("_sync_creator_account")) e.syncCreatorAccount = values.getAsString("_sync_creator_account");
        if (values.containsKey("_sync_creator_name")) e.syncCreatorName = values.getAsString("_sync_creator_name");
        if (values.containsKey("_sync_creator_avatar")) e.syncCreatorAvatar = values.getAsString("_sync_creator_avatar");
        if (values.containsKey("_sync_creator_authn_id")) e.syncCreatorAuthnId = values.getAsString("_sync_creator_authn_id");
        if (values.containsKey("_sync_last_modified")) e.syncLastModified = values.getAsLong("_sync_last_modified");
        if (values.containsKey("_sync_last_modifier_account")) e.syncLastModifierAccount = values.getAsString("_sync_last_modifier_account");
        if (values.containsKey("_sync_last_modifier_name")) e.syncLastModifierName = values.getAsString("_sync_last_modifier_name");
        if (values.containsKey("_sync_last_modifier_avatar")) e.syncLastModifierAvatar = values.getAsString("_sync_last_modifier_avatar");
        if (values.containsKey("_sync_last_modifier_authn_id")) e.syncLastModifierAuthnId = values.getAsString("_sync_last_modifier_authn_id");
        // _sync_dirty follows the two-state rule, so a null or 0 clears the flag to false.
        if (values.containsKey("_sync_dirty")) e.syncDirty = values.getAsInteger("_sync_dirty") != null && values.getAsInteger("_sync_dirty") != 0;
        // _sync_failure is a nullable Integer here. readRow leaves this field unchanged when its
        // cursor column is null.
        if (values.containsKey("_sync_failure")) e.syncFailure = values.getAsInteger("_sync_failure");
        if (values.containsKey("_sync_last_status")) e.syncLastStatus = values.getAsString("_sync_last_status");
        if (values.containsKey("_sync_calendar_id")) e.syncCalendarId = values.getAsString("_sync_calendar_id");
        if (values.containsKey("thirdparty_service_id")) e.thirdpartyServiceId = values.getAsString("thirdparty_service_id");
        if (values.containsKey("thirdparty_user_id")) e.thirdpartyUserId = values.getAsString("thirdparty_user_id");
        if (values.containsKey("_thirdparty_sync_id")) e.thirdpartySyncId = values.getAsString("_thirdparty_sync_id");
        if (values.containsKey("_thirdparty_raw_data")) e.thirdpartyRawData = values.getAsString("_thirdparty_raw_data");
        // comment_count and like_count are stored as strings, not numbers, so any arithmetic on
        // them needs the caller to parse them.
        if (values.containsKey("comment_count")) e.commentCount = values.getAsString("comment_count");
        if (values.containsKey("like_count")) e.likeCount = values.getAsString("like_count");
        // stamp_count is applied before stamp here, but in columns and readRow, stamp comes
        // first at index 77.
        if (values.containsKey("stamp_count")) e.stampCount = values.getAsString("stamp_count");
        if (values.containsKey("stamp")) e.stamp = values.getAsString("stamp");
        if (values.containsKey("like")) e.like = values.getAsString("like");
        // The column name is mixed case, unlike every other key in this class. containsKey
        // compares it exactly.
        if (values.containsKey("canCreateComments")) e.canCreateComments = values.getAsString("canCreateComments");
        // Returns the same Event that was passed in, so the caller may chain the call or ignore
        // the result.
        return e;
    }

    /**
     * Writes e into values and returns that same ContentValues. With checkNull false, every column
     * except _id is put even when the field is null, which suits a full overwrite. With checkNull
     * true, null fields are skipped, so only set fields are written, which suits a partial update.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.Event e, ContentValues values, boolean checkNull) {
        // _id is written only when rowId is set, whatever checkNull says, so a new Event without
        // an id never sends an explicit null _id.
        if (e.rowId != null) values.put("_id", e.rowId);
        // For example, with checkNull true and calendarId null, calendar_id is not put at all.
        // With checkNull false, it is put as null.
        if (!checkNull || e.calendarId != null) values.put("calendar_id", e.calendarId);
        if (!checkNull || e.ownerAccount != null) values.put("owner_account", e.ownerAccount);
        if (!checkNull || e.ownerName != null) values.put("owner_name", e.ownerName);
        if (!checkNull || e.ownerAvatar != null) values.put("owner_avatar", e.ownerAvatar);
        if (!checkNull || e.ownerAuthnId != null) values.put("owner_authn_id", e.ownerAuthnId);
        if (!checkNull || e.kind != null) values.put("kind", e.kind);
        if (!checkNull || e.beginTimezone != null) values.put("begin_timezone", e.beginTimezone);
        if (!checkNull || e.beginOffset != null) values.put("begin_offset", e.beginOffset);
        if (!checkNull || e.begin != null) values.put("begin", e.begin);
        if (!checkNull || e.beginDay != null) values.put("begin_day", e.beginDay);
        if (!checkNull || e.beginMinute != null) values.put("begin_minute", e.beginMinute);
        if (!checkNull || e.endTimezone != null) values.put("end_timezone", e.endTimezone);
        if (!checkNull || e.endOffset != null) values.put("end_offset", e.endOffset);
        if (!checkNull || e.end != null) values.put("end", e.end);
        if (!checkNull || e.endDay != null) values.put("end_day", e.endDay);
        if (!checkNull || e.endMinute != null) values.put("end_minute", e.endMinute);
        if (!checkNull || e.calendarScale != null) values.put("calendar_scale", e.calendarScale);
        if (!checkNull || e.recurrence != null) values.put("recurrence", e.recurrence);
        if (!checkNull || e.recurrenceEnd != null) values.put("recurrence_end", e.recurrenceEnd);
        // recurring_parent_id is written from e.recurringParentId, matching the pairing used in mergeValues.
        if (!checkNull || e.recurringParentId != null) values.put("recurring_parent_id", e.recurringParentId);
        if (!checkNull || e.syncRecurringParentId != null) values.put("_sync_recurring_parent_id", e.syncRecurringParentId);
        if (!checkNull || e.recurringParentBeginTimezone != null) values.put("recurring_parent_begin_timezone", e.recurringParentBeginTimezone);
        if (!checkNull || e.recurringParentBeginOffset != null) values.put("recurring_parent_begin_offset", e.recurringParentBeginOffset);
        if (!checkNull || e.recurringParentBegin != null) values.put("recurring_parent_begin", e.recurringParentBegin);
        if (!checkNull || e.recurringParentBeginDay != null) values.put("recurring_parent_begin_day", e.recurringParentBeginDay);
        if (!checkNull || e.recurringParentBeginMinute != null) values.put("recurring_parent_begin_minute", e.recurringParentBeginMinute);
        if (!checkNull || e.title != null) values.put("title", e.title);
        if (!checkNull || e.altTitle != null) values.put("alt_title", e.altTitle);
        if (!checkNull || e.location != null) values.put("location", e.location);
        if (!checkNull || e.summary != null) values.put("summary", e.summary);
        // A true flag is written as 1, and false or null as 0. So with checkNull false, a null
        // hasContents is stored as 0, not as null.
        if (!checkNull || e.hasContents != null) values.put("has_contents", ((e.hasContents) != null && (e.hasContents) ? 1 : 0));
        if (!checkNull || e.decoColorId != null) values.put("deco_color_id", e.decoColorId);
        if (!checkNull || e.decoColorArgb != null) values.put("deco_color_argb", e.decoColorArgb);
        if (!checkNull || e.decoIconUrl != null) values.put("deco_icon_url", e.decoIconUrl);
        if (!checkNull || e.decoMarkText != null) values.put("deco_mark_text", e.decoMarkText);
        if (!checkNull || e.decoMarkShape != null) values.put("deco_mark_shape", e.decoMarkShape);
        if (!checkNull || e.decoMarkColorId != null) values.put("deco_mark_color_id", e.decoMarkColorId);
        // This flag is the exception to the 1/0 rule. A null field is put as null, and a set one
        // goes through SqlUtils.booleanToInt.
        if (!checkNull || e.decoMarkColorFill != null) values.put("deco_mark_color_fill", ((e.decoMarkColorFill) == null ? null : (SqlUtils.booleanToInt((e.decoMarkColorFill)))));
        if (!checkNull || e.decoMarkColorArgbFrame != null) values.put("deco_mark_color_argb_frame", e.decoMarkColorArgbFrame);
        if (!checkNull || e.decoMarkColorArgbBackground != null) values.put("deco_mark_color_argb_background", e.decoMarkColorArgbBackground);
        if (!checkNull || e.decoMarkColorArgbForeground != null) values.put("deco_mark_color_argb_foreground", e.decoMarkColorArgbForeground);
        if (!checkNull || e.decoPhotoUri != null) values.put("deco_photo_uri", e.decoPhotoUri);
        if (!checkNull || e.counterColorId != null) values.put("counter_color_id", e.counterColorId);
        if (!checkNull || e.counterDownSinceAgo != null) values.put("counter_down_since_ago", e.counterDownSinceAgo);
        if (!checkNull || e.rating != null) values.put("rating", e.rating);
        // holiday, important, complete and has_reminders use the same 1/0 conversion as
        // has_contents, with null written as 0.
        if (!checkNull || e.holiday != null) values.put("holiday", ((e.holiday) != null && (e.holiday) ? 1 : 0));
        if (!checkNull || e.important != null) values.put("important", ((e.important) != null && (e.important) ? 1 : 0));
        if (!checkNull || e.complete != null) values.put("complete", ((e.complete) != null && (e.complete) ? 1 : 0));
        if (!checkNull || e.hasReminders != null) values.put("has_reminders", ((e.hasReminders) != null && (e.hasReminders) ? 1 : 0));
        if (!checkNull || e.type != null) values.put("type", e.type);
        if (!checkNull || e.geolLon != null) values.put("geol_lon", e.geolLon);
        if (!checkNull || e.geolLat != null) values.put("geol_lat", e.geolLat);
        if (!checkNull || e.extension != null) values.put("extension", e.extension);
        if (!checkNull || e.alternativeUri != null) values.put("alternative_uri", e.alternativeUri);
        if (!checkNull || e.syncAccount != null) values.put("_sync_account", e.syncAccount);
        if (!checkNull || e.syncId != null) values.put("_sync_id", e.syncId);
        if (!checkNull || e.syncCreated != null) values.put("_sync_created", e.syncCreated);
        if (!checkNull || e.syncCreatorAccount != null) values.put("_sync_creator_account", e.syncCreatorAccount);
        if (!checkNull || e.syncCreatorName != null) values.put("_sync_creator_name", e.syncCreatorName);
        if (!checkNull || e.syncCreatorAvatar != null) values.put("_sync_creator_avatar", e.syncCreatorAvatar);
        if (!checkNull || e.syncCreatorAuthnId != null) values.put("_sync_creator_authn_id", e.syncCreatorAuthnId);
        if (!checkNull || e.syncLastModified != null) values.put("_sync_last_modified", e.syncLastModified);
        if (!checkNull || e.syncLastModifierAccount != null) values.put("_sync_last_modifier_account", e.syncLastModifierAccount);
        if (!checkNull || e.syncLastModifierName != null) values.put("_sync_last_modifier_name", e.syncLastModifierName);
        if (!checkNull || e.syncLastModifierAvatar != null) values.put("_sync_last_modifier_avatar", e.syncLastModifierAvatar);
        if (!checkNull || e.syncLastModifierAuthnId != null) values.put("_sync_last_modifier_authn_id", e.syncLastModifierAuthnId);
        // _sync_dirty is written as 1 or 0 in the same way, so with checkNull false a null
        // syncDirty becomes 0.
        if (!checkNull || e.syncDirty != null) values.put("_sync_dirty", ((e.syncDirty) != null && (e.syncDirty) ? 1 : 0));
        // _sync_failure is put as the Integer itself, so with checkNull false a null field is
        // written as a null column.
        if (!checkNull || e.syncFailure != null) values.put("_sync_failure", e.syncFailure);
        if (!checkNull || e.syncLastStatus != null) values.put("_sync_last_status", e.syncLastStatus);
        if (!checkNull || e.syncCalendarId != null) values.put("_sync_calendar_id", e.syncCalendarId);
        if (!checkNull || e.thirdpartyServiceId != null) values.put("thirdparty_service_id", e.thirdpartyServiceId);
        if (!checkNull || e.thirdpartyUserId != null) values.put("thirdparty_user_id", e.thirdpartyUserId);
        if (!checkNull || e.thirdpartySyncId != null) values.put("_thirdparty_sync_id", e.thirdpartySyncId);
        if (!checkNull || e.thirdpartyRawData != null) values.put("_thirdparty_raw_data", e.thirdpartyRawData);
        if (!checkNull || e.commentCount != null) values.put("comment_count", e.commentCount);
        if (!checkNull || e.likeCount != null) values.put("like_count", e.likeCount);
        if (!checkNull || e.stampCount != null) values.put("stamp_count", e.stampCount);
        // stamp_count is put before stamp here. ContentValues is keyed by name, so this order does
        // not affect the result.
        if (!checkNull || e.stamp != null) values.put("stamp", e.stamp);
        if (!checkNull || e.like != null) values.put("like", e.like);
        // The key must be exactly canCreateComments, including case, to match the column in
        // columns.
        if (!checkNull || e.canCreateComments != null) values.put("canCreateComments", e.canCreateComments);
        // Returns the values passed in. Entries already present under other keys are kept, and
        // matching keys are overwritten.
        return values;
    }

    /**
     * Writes the same columns, with the same conversions, as fillValues, but also requires each
     * column name to be in filter. Unlike fillValues, _id is filtered as well, so a non-null
     * filter without "_id" never writes the row id.
     */
    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.Event e, ContentValues values, boolean checkNull, Set<String> filter) {
        // A null filter means no column is excluded. An empty set means nothing is written.
        // Entries are column names, not field names, so writing e.ownerAccount requires "owner_account"
        // in the filter.
        if (e.rowId != null && (filter == null || filter.contains("_id"))) values.put("_id", e.rowId);
        // Both conditions must hold. For example, checkNull true with a null calendarId writes
        // nothing, even when "calendar_id" is in the filter.
        if ((!checkNull || e.calendarId != null) && (filter == null || filter.contains("calendar_id"))) values.put("calendar_id", e.calendarId);
        if ((!checkNull || e.ownerAccount != null) && (filter == null || filter.contains("owner_account"))) values.put("owner_account", e.ownerAccount);
        if ((!checkNull || e.ownerName != null) && (filter == null || filter.contains("owner_name"))) values.put("owner_name", e.ownerName);
        if ((!checkNull || e.ownerAvatar != null) && (filter == null || filter.contains("owner_avatar"))) values.put("owner_avatar", e.ownerAvatar);
        if ((!checkNull || e.ownerAuthnId != null) && (filter == null || filter.contains("owner_authn_id"))) values.put("owner_authn_id", e.ownerAuthnId);
        if ((!checkNull || e.kind != null) && (filter == null || filter.contains("kind"))) values.put("kind", e.kind);
        if ((!checkNull || e.beginTimezone != null) && (filter == null || filter.contains("begin_timezone"))) values.put("begin_timezone", e.beginTimezone);
        if ((!checkNull || e.beginOffset != null) && (filter == null || filter.contains("begin_offset"))) values.put("begin_offset", e.beginOffset);
        if ((!checkNull || e.begin != null) && (filter == null || filter.contains("begin"))) values.put("begin", e.begin);
        if ((!checkNull || e.beginDay != null) && (filter == null || filter.contains("begin_day"))) values.put("begin_day", e.beginDay);
        if ((!checkNull || e.beginMinute != null) && (filter == null || filter.contains("begin_minute"))) values.put("begin_minute", e.beginMinute);
        if ((!checkNull || e.endTimezone != null) && (filter == null || filter.contains("end_timezone"))) values.put("end_timezone", e.endTimezone);
        if ((!checkNull || e.endOffset != null) && (filter == null || filter.contains("end_offset"))) values.put("end_offset", e.endOffset);
        if ((!checkNull || e.end != null) && (filter == null || filter.contains("end"))) values.put("end", e.end);
        if ((!checkNull || e.endDay != null) && (filter == null || filter.contains("end_day"))) values.put("end_day", e.endDay);
        if ((!checkNull || e.endMinute != null) && (filter == null || filter.contains("end_minute"))) values.put("end_minute", e.endMinute);
        if ((!checkNull || e.calendarScale != null) && (filter == null || filter.contains("calendar_scale"))) values.put("calendar_scale", e.calendarScale);
        if ((!checkNull || e.recurrence != null) && (filter == null || filter.contains("recurrence"))) values.put("recurrence", e.recurrence);
        if ((!checkNull || e.recurrenceEnd != null) && (filter == null || filter.contains("recurrence_end"))) values.put("recurrence_end", e.recurrenceEnd);
        // recurring_parent_id is written only when its exact column name is in the filter. A set
        // holding recurringParentId does not match.
        if ((!checkNull || e.recurringParentId != null) && (filter == null || filter.contains("recurring_parent_id"))) values.put("recurring_parent_id", e.recurringParentId);
        if ((!checkNull || e.syncRecurringParentId != null) && (filter == null || filter.contains("_sync_recurring_parent_id"))) values.put("_sync_recurring_parent_id", e.syncRecurringParentId);
        if ((!checkNull || e.recurringParentBeginTimezone != null) && (filter == null || filter.contains("recurring_parent_begin_timezone"))) values.put("recurring_parent_begin_timezone", e.recurringParentBeginTimezone);
        if ((!checkNull || e.recurringParentBeginOffset != null) && (filter == null || filter.contains("recurring_parent_begin_offset"))) values.put("recurring_parent_begin_offset", e.recurringParentBeginOffset);
        if ((!checkNull || e.recurringParentBegin != null) && (filter == null || filter.contains("recurring_parent_begin"))) values.put("recurring_parent_begin", e.recurringParentBegin);
        if ((!checkNull || e.recurringParentBeginDay != null) && (filter == null || filter.contains("recurring_parent_begin_day"))) values.put("recurring_parent_begin_day", e.recurringParentBeginDay);
        if ((!checkNull || e.recurringParentBeginMinute != null) && (filter == null || filter.contains("recurring_parent_begin_minute"))) values.put("recurring_parent_begin_minute", e.recurringParentBeginMinute);
        // The filter entry must be "title" to write e.title. Naming the field gives no match.
        if ((!checkNull || e.title != null) && (filter == null || filter.contains("title"))) values.put("title", e.title);
        if ((!checkNull || e.altTitle != null) && (filter == null || filter.contains("alt_title"))) values.put("alt_title", e.altTitle);
        if ((!checkNull || e.location != null) && (filter == null || filter.contains("location"))) values.put("location", e.location);
        if ((!checkNull || e.summary != null) && (filter == null || filter.contains("summary"))) values.put("summary", e.summary);
        // Same 1/0 rule as in fillValues. When included, a null hasContents with checkNull false
        // is written as 0.
        if ((!checkNull || e.hasContents != null) && (filter == null || filter.contains("has_contents"))) values.put("has_contents", ((e.hasContents) != null && (e.hasContents) ? 1 : 0));
        if ((!checkNull || e.decoColorId != null) && (filter == null || filter.contains("deco_color_id"))) values.put("deco_color_id", e.decoColorId);
        if ((!checkNull || e.decoColorArgb != null) && (filter == null || filter.contains("deco_color_argb"))) values.put("deco_color_argb", e.decoColorArgb);
        if ((!checkNull || e.decoIconUrl != null) && (filter == null || filter.contains("deco_icon_url"))) values.put("deco_icon_url", e.decoIconUrl);
        if ((!checkNull || e.decoMarkText != null) && (filter == null || filter.contains("deco_mark_text"))) values.put("deco_mark_text", e.decoMarkText);
        if ((!checkNull || e.decoMarkShape != null) && (filter == null || filter.contains("deco_mark_shape"))) values.put("deco_mark_shape", e.decoMarkShape);
        if ((!checkNull || e.decoMarkColorId != null) && (filter == null || filter.contains("deco_mark_color_id"))) values.put("deco_mark_color_id", e.decoMarkColorId);
        // The three-state flag keeps a null here too, when checkNull is false and the column is in
        // the filter.
        if ((!checkNull || e.decoMarkColorFill != null) && (filter == null || filter.contains("deco_mark_color_fill"))) values.put("deco_mark_color_fill", ((e.decoMarkColorFill) == null ? null : (SqlUtils.booleanToInt((e.decoMarkColorFill)))));
        if ((!checkNull || e.decoMarkColorArgbFrame != null) && (filter == null || filter.contains("deco_mark_color_argb_frame"))) values.put("deco_mark_color_argb_frame", e.decoMarkColorArgbFrame);
        if ((!checkNull || e.decoMarkColorArgbBackground != null) && (filter == null || filter.contains("deco_mark_color_argb_background"))) values.put("deco_mark_color_argb_background", e.decoMarkColorArgbBackground);
        if ((!checkNull || e.decoMarkColorArgbForeground != null) && (filter == null || filter.contains("deco_mark_color_argb_foreground"))) values.put("deco_mark_color_argb_foreground", e.decoMarkColorArgbForeground);
        if ((!checkNull || e.decoPhotoUri != null) && (filter == null || filter.contains("deco_photo_uri"))) values.put("deco_photo_uri", e.decoPhotoUri);
        if ((!checkNull || e.counterColorId != null) && (filter == null || filter.contains("counter_color_id"))) values.put("counter_color_id", e.counterColorId);
        if ((!checkNull || e.counterDownSinceAgo != null) && (filter == null || filter.contains("counter_down_since_ago"))) values.put("counter_down_since_ago", e.counterDownSinceAgo);
        if ((!checkNull || e.rating != null) && (filter == null || filter.contains("rating"))) values.put("rating", e.rating);
        if ((!checkNull || e.holiday != null) && (filter == null || filter.contains("holiday"))) values.put("holiday", ((e.holiday) != null && (e.holiday) ? 1 : 0));
        if ((!checkNull || e.important != null) && (filter == null || filter.contains("important"))) values.put("important", ((e.important) != null && (e.important) ? 1 : 0));
        if ((!checkNull || e.complete != null) && (filter == null || filter.contains("complete"))) values.put("complete", ((e.complete) != null && (e.complete) ? 1 : 0));
        if ((!checkNull || e.hasReminders != null) && (filter == null || filter.contains("has_reminders"))) values.put("has_reminders", ((e.hasReminders) != null && (e.hasReminders) ? 1 : 0));
        if ((!checkNull || e.type != null) && (filter == null || filter.contains("type"))) values.put("type", e.type);
        if ((!checkNull || e.geolLon != null) && (filter == null || filter.contains("geol_lon"))) values.put("geol_lon", e.geolLon);
        if ((!checkNull || e.geolLat != null) && (filter == null || filter.contains("geol_lat"))) values.put("geol_lat", e.geolLat);
        if ((!checkNull || e.extension != null) && (filter == null || filter.contains("extension"))) values.put("extension", e.extension);
        if ((!checkNull || e.alternativeUri != null) && (filter == null || filter.contains("alternative_uri"))) values.put("alternative_uri", e.alternativeUri);
        if ((!checkNull || e.syncAccount != null) && (filter == null || filter.contains("_sync_account"))) values.put("_sync_account", e.syncAccount);
        if ((!checkNull || e.syncId != null) && (filter == null || filter.contains("_sync_id"))) values.put("_sync_id", e.syncId);
        if ((!checkNull || e.syncCreated != null) && (filter == null || filter.contains("_sync_created"))) values.put("_sync_created", e.syncCreated);
        if ((!checkNull || e.syncCreatorAccount != null) && (filter == null || filter.contains("_sync_creator_account"))) values.put("_sync_creator_account", e.syncCreatorAccount);
        if ((!checkNull || e.syncCreatorName != null) && (filter == null || filter.contains("_sync_creator_name"))) values.put("_sync_creator_name", e.syncCreatorName);
        if ((!checkNull || e.syncCreatorAvatar != null) && (filter == null || filter.contains("_sync_creator_avatar"))) values.put("_sync_creator_avatar", e.syncCreatorAvatar);
        if ((!checkNull || e.syncCreatorAuthnId != null) && (filter == null || filter.contains("_sync_creator_authn_id"))) values.put("_sync_creator_authn_id", e.syncCreatorAuthnId);
        if ((!checkNull || e.syncLastModified != null) && (filter == null || filter.contains("_sync_last_modified"))) values.put("_sync_last_modified", e.syncLastModified);
        if ((!checkNull || e.syncLastModifierAccount != null) && (filter == null || filter.contains("_sync_last_modifier_account"))) values.put("_sync_last_modifier_account", e.syncLastModifierAccount);
        if ((!checkNull || e.syncLastModifierName != null) && (filter == null || filter.contains("_sync_last_modifier_name"))) values.put("_sync_last_modifier_name", e.syncLastModifierName);
        if ((!checkNull || e.syncLastModifierAvatar != null) && (filter == null || filter.contains("_sync_last_modifier_avatar"))) values.put("_sync_last_modifier_avatar", e.syncLastModifierAvatar);
        if ((!checkNull || e.syncLastModifierAuthnId != null) && (filter == null || filter.contains("_sync_last_modifier_authn_id"))) values.put("_sync_last_modifier_authn_id", e.syncLastModifierAuthnId);
        // _sync_dirty needs "_sync_dirty", with the leading underscore, in the filter. The same
        // holds for every sync and third-party column.
        if ((!checkNull || e.syncDirty != null) && (filter == null || filter.contains("_sync_dirty"))) values.put("_sync_dirty", ((e.syncDirty) != null && (e.syncDirty) ? 1 : 0));
        if ((!checkNull || e.syncFailure != null) && (filter == null || filter.contains("_sync_failure"))) values.put("_sync_failure", e.syncFailure);
        if ((!checkNull || e.syncLastStatus != null) && (filter == null || filter.contains("_sync_last_status"))) values.put("_sync_last_status", e.syncLastStatus);
        if ((!checkNull || e.syncCalendarId != null) && (filter == null || filter.contains("_sync_calendar_id"))) values.put("_sync_calendar_id", e.syncCalendarId);
        if ((!checkNull || e.thirdpartyServiceId != null) && (filter == null || filter.contains("thirdparty_service_id"))) values.put("thirdparty_service_id", e.thirdpartyServiceId);
        if ((!checkNull || e.thirdpartyUserId != null) && (filter == null || filter.contains("thirdparty_user_id"))) values.put("thirdparty_user_id", e.thirdpartyUserId);
        if ((!checkNull || e.thirdpartySyncId != null) && (filter == null || filter.contains("_thirdparty_sync_id"))) values.put("_thirdparty_sync_id", e.thirdpartySyncId);
        if ((!checkNull || e.thirdpartyRawData != null) && (filter == null || filter.contains("_thirdparty_raw_data"))) values.put("_thirdparty_raw_data", e.thirdpartyRawData);
        if ((!checkNull || e.commentCount != null) && (filter == null || filter.contains("comment_count"))) values.put("comment_count", e.commentCount);
        if ((!checkNull || e.likeCount != null) && (filter == null || filter.contains("like_count"))) values.put("like_count", e.likeCount);
        if ((!checkNull || e.stampCount != null) && (filter == null || filter.contains("stamp_count"))) values.put("stamp_count", e.stampCount);
        if ((!checkNull || e.stamp != null) && (filter == null || filter.contains("stamp"))) values.put("stamp", e.stamp);
        if ((!checkNull || e.like != null) && (filter == null || filter.contains("like"))) values.put("like", e.like);
        // contains compares names exactly, so the filter must hold canCreateComments with the same
        // case.
        if ((!checkNull || e.canCreateComments != null) && (filter == null || filter.contains("canCreateComments"))) values.put("canCreateComments", e.canCreateComments);
        // Returns the same ContentValues that was passed in, now holding only the columns that
        // passed both tests.
        return values;
    }

    /**
     * Maps one cursor row in columns order onto an Event. It holds no fields, so the single
     * shared instance in rowHandler can serve every query.
     */
    public static class EventRowHandler implements RowMapper<QuatefenContract.Event> {

        /**
         * Fills e from the cursor's current row, so the cursor must already be positioned on a
         * row. Each field becomes null when its column is null, except kind and syncFailure, which
         * are only assigned when the column has a value.
         */
        @Override
        public void readRow(Cursor c, QuatefenContract.Event e) {
            // Each index here is a position in columns, not a column lookup by name. The
            // cursor must come from a query that used exactly that array in that order, covering
            // indexes 0 to 80. Adding or moving a column means editing the array and every index
            // below together.
            e.rowId = ((c.isNull(0)) ? null : (c.getLong(0)));
            // Integer-typed and Long-typed fields are read with getInt or getLong to match their
            // field types. For example, index 1 is read with getLong into calendarId.
            e.calendarId = ((c.isNull(1)) ? null : (c.getLong(1)));
            e.ownerAccount = ((c.isNull(2)) ? null : (c.getString(2)));
            e.ownerName = ((c.isNull(3)) ? null : (c.getString(3)));
            e.ownerAvatar = ((c.isNull(4)) ? null : (c.getString(4)));
            e.ownerAuthnId = ((c.isNull(5)) ? null : (c.getString(5)));
            // kind is assigned only when the column is non-null. A null column leaves whatever
            // e.kind already held, such as the value set by newEntity or by an earlier row when e
            // is reused.
            if (!c.isNull(6)) e.kind = c.getString(6);
            e.beginTimezone = ((c.isNull(7)) ? null : (c.getString(7)));
            // Offsets, day and minute values are read with getInt, while the begin and end
            // instants use getLong.
            e.beginOffset = ((c.isNull(8)) ? null : (c.getInt(8)));
            e.begin = ((c.isNull(9)) ? null : (c.getLong(9)));
            e.beginDay = ((c.isNull(10)) ? null : (c.getInt(10)));
            e.beginMinute = ((c.isNull(11)) ? null : (c.getInt(11)));
            e.endTimezone = ((c.isNull(12)) ? null : (c.getString(12)));
            e.endOffset = ((c.isNull(13)) ? null : (c.getInt(13)));
            e.end = ((c.isNull(14)) ? null : (c.getLong(14)));
            e.endDay = ((c.isNull(15)) ? null : (c.getInt(15)));
            e.endMinute = ((c.isNull(16)) ? null : (c.getInt(16)));
            e.calendarScale = ((c.isNull(17)) ? null : (c.getString(17)));
            e.recurrence = ((c.isNull(18)) ? null : (c.getString(18)));
            e.recurrenceEnd = ((c.isNull(19)) ? null : (c.getLong(19)));
            e.recurringParentId = ((c.isNull(20)) ? null : (c.getLong(20)));
            e.syncRecurringParentId = ((c.isNull(21)) ? null : (c.getString(21)));
            e.recurringParentBeginTimezone = ((c.isNull(22)) ? null : (c.getString(22)));
            e.recurringParentBeginOffset = ((c.isNull(23)) ? null : (c.getInt(23)));
            e.recurringParentBegin = ((c.isNull(24)) ? null : (c.getLong(24)));
            e.recurringParentBeginDay = ((c.isNull(25)) ? null : (c.getInt(25)));
            e.recurringParentBeginMinute = ((c.isNull(26)) ? null : (c.getInt(26)));
            e.title = ((c.isNull(27)) ? null : (c.getString(27)));
            e.altTitle = ((c.isNull(28)) ? null : (c.getString(28)));
            e.location = ((c.isNull(29)) ? null : (c.getString(29)));
            e.summary = ((c.isNull(30)) ? null : (c.getString(30)));
            // Here a null column gives a null flag, whereas mergeValues turns a null has_contents
            // into false. Non-null values go through SqlUtils.intToBoolean.
            e.hasContents = ((c.isNull(31)) ? null : (SqlUtils.intToBoolean(c.getInt(31))));
            e.decoColorId = ((c.isNull(32)) ? null : (c.getString(32)));
            e.decoColorArgb = ((c.isNull(33)) ? null : (c.getString(33)));
            e.decoIconUrl = ((c.isNull(34)) ? null : (c.getString(34)));
            e.decoMarkText = ((c.isNull(35)) ? null : (c.getString(35)));
            e.decoMarkShape = ((c.isNull(36)) ? null : (c.getString(36)));
            e.decoMarkColorId = ((c.isNull(37)) ? null : (c.getString(37)));
            // deco_mark_color_fill uses the same null-or-intToBoolean rule as the other flags read
            // here.
            e.decoMarkColorFill = ((c.isNull(38)) ? null : (SqlUtils.intToBoolean(c.getInt(38))));
            e.decoMarkColorArgbFrame = ((c.isNull(39)) ? null : (c.getString(39)));
            e.decoMarkColorArgbBackground = ((c.isNull(40)) ? null : (c.getString(40)));
            e.decoMarkColorArgbForeground = ((c.isNull(41)) ? null : (c.getString(41)));
            e.decoPhotoUri = ((c.isNull(42)) ? null : (c.getString(42)));
            e.counterColorId = ((c.isNull(43)) ? null : (c.getString(43)));
            // counter_down_since_ago is read with getLong, matching its Long field.
            e.counterDownSinceAgo = ((c.isNull(44)) ? null : (c.getLong(44)));
            e.rating = ((c.isNull(45)) ? null : (c.getInt(45)));
            e.holiday = ((c.isNull(46)) ? null : (SqlUtils.intToBoolean(c.getInt(46))));
            e.important = ((c.isNull(47)) ? null : (SqlUtils.intToBoolean(c.getInt(47))));
            e.complete = ((c.isNull(48)) ? null : (SqlUtils.intToBoolean(c.getInt(48))));
            e.hasReminders = ((c.isNull(49)) ? null : (SqlUtils.intToBoolean(c.getInt(49))));
            e.type = ((c.isNull(50)) ? null : (c.getString(50)));
            e.geolLon = ((c.isNull(51)) ? null : (c.getString(51)));
            e.geolLat = ((c.isNull(52)) ? null : (c.getString(52)));
            e.extension = ((c.isNull(53)) ? null : (c.getString(53)));
            e.alternativeUri = ((c.isNull(54)) ? null : (c.getString(54)));
            e.syncAccount = ((c.isNull(55)) ? null : (c.getString(55)));
            e.syncId = ((c.isNull(56)) ? null : (c.getString(56)));
            e.syncCreated = ((c.isNull(57)) ? null : (c.getLong(57)));
            e.syncCreatorAccount = ((c.isNull(58)) ? null : (c.getString(58)));
            e.syncCreatorName = ((c.isNull(59)) ? null : (c.getString(59)));
            e.syncCreatorAvatar = ((c.isNull(60)) ? null : (c.getString(60)));
            e.syncCreatorAuthnId = ((c.isNull(61)) ? null : (c.getString(61)));
            e.syncLastModified = ((c.isNull(62)) ? null : (c.getLong(62)));
            e.syncLastModifierAccount = ((c.isNull(63)) ? null : (c.getString(63)));
            e.syncLastModifierName = ((c.isNull(64)) ? null : (c.getString(64)));
            e.syncLastModifierAvatar = ((c.isNull(65)) ? null : (c.getString(65)));
            e.syncLastModifierAuthnId = ((c.isNull(66)) ? null : (c.getString(66)));
            // _sync_dirty keeps a null when the column is null, unlike in mergeValues, where null
            // gives false.
            e.syncDirty = ((c.isNull(67)) ? null : (SqlUtils.intToBoolean(c.getInt(67))));
            // As with kind, a null column leaves e.syncFailure as it was instead of setting it to
            // null.
            if (!c.isNull(68)) e.syncFailure = c.getInt(68);
            e.syncLastStatus = ((c.isNull(69)) ? null : (c.getString(69)));
            e.syncCalendarId = ((c.isNull(70)) ? null : (c.getString(70)));
            e.thirdpartyServiceId = ((c.isNull(71)) ? null : (c.getString(71)));
            e.thirdpartyUserId = ((c.isNull(72)) ? null : (c.getString(72)));
            e.thirdpartySyncId = ((c.isNull(73)) ? null : (c.getString(73)));
            e.thirdpartyRawData = ((c.isNull(74)) ? null : (c.getString(74)));
            e.commentCount = ((c.isNull(75)) ? null : (c.getString(75)));
            e.likeCount = ((c.isNull(76)) ? null : (c.getString(76)));
            // Index 77 is stamp and index 78 is stamp_count, following columns rather than
            // the order used in mergeValues.
            e.stamp = ((c.isNull(77)) ? null : (c.getString(77)));
            e.stampCount = ((c.isNull(78)) ? null : (c.getString(78)));
            e.like = ((c.isNull(79)) ? null : (c.getString(79)));
            // Index 80 is the last position in columns, so the projection must hold at least 81
            // entries.
            e.canCreateComments = ((c.isNull(80)) ? null : (c.getString(80)));
        }

        /**
         * Gives readRow an empty target. Fields whose null columns readRow skips, namely kind and
         * syncFailure, keep the values this constructor sets.
         */
        @Override
        public QuatefenContract.Event newEntity() {
            return new QuatefenContract.Event();
        }

        /**
         * Returns the same shared array as buildProjection, so a query built from either one gives
         * cursors that match readRow's indexes.
         */
        @Override
        public String[] getColumns() {
            return columns;
        }

    }

}
