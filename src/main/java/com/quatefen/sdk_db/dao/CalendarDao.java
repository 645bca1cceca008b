/*
 * Converts calendar data between three forms: the Calendar model, ContentValues maps and Cursor
 * rows. These serve the "calendars" table and the URIs built from contentUri. mergeValues copies
 * only the keys present in a ContentValues onto an existing instance. fillValues and
 * fillValuesFiltered go the other way, writing fields out under a flag that skips null fields; the
 * filtered form also takes a set of column names that limits the output. CalendarRowHandler reads
 * a cursor row by fixed position, so the cursor's columns must come in the order of columnNames,
 * the array that buildProjection and getColumns both return.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.dao.RowMapper;
import app.dao.TableDao;
import app.db.args.SqlUtils;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.Calendar;

import java.util.Set;

/**
 * Data access object for calendars
 */
public class CalendarDao extends TableDao<QuatefenContract.Calendar> {
    /**
     * Base URI for the calendar rows, built once from QuatefenContract.authority when the class
     * loads. uriForId appends ids to it.
     */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendar");
    /**
     * Holds 59 names, and position i here is the column index readRow reads for the matching
     * field. For example, "events_timezone" is index 21, "_sync_failure" is 40 and
     * "_thirdparty_sync_data10" is 58. Inserting or removing a name shifts every later index, so
     * readRow's literal indexes must move with it. The same array object is handed out by
     * buildProjection and getColumns.
     */
    public static final String[] columnNames = {"_id", "cid", "product_id", "main", "open", "mine", "shared",
            "invited", "subscribing", "can_modify", "can_delete", "can_manage_acl", "can_create_events",
            "protect_style", "owner_account", "owner_name", "owner_avatar", "owner_authn_id", "name", "summary",
            "permission", "events_timezone", "events_calendar_scale", "event_tags", "referred", "type",
            "extension", "_sync_account", "_sync_id", "_sync_created", "_sync_creator_account",
            "_sync_creator_name", "_sync_creator_avatar", "_sync_creator_authn_id", "_sync_last_modified",
            "_sync_last_modifier_account", "_sync_last_modifier_name", "_sync_last_modifier_avatar",
            "_sync_last_modifier_authn_id", "_sync_dirty", "_sync_failure", "_sync_last_status",
            "_calendar_invitation_next_sync_token", "_event_next_sync_token", "_cancelled_event_next_sync_token",
            "thirdparty_service_id", "thirdparty_user_id", "_thirdparty_sync_etag", "_thirdparty_sync_last_modified",
            "_thirdparty_sync_data1", "_thirdparty_sync_data2", "_thirdparty_sync_data3", "_thirdparty_sync_data4",
            "_thirdparty_sync_data5", "_thirdparty_sync_data6", "_thirdparty_sync_data7", "_thirdparty_sync_data8",
            "_thirdparty_sync_data9", "_thirdparty_sync_data10"
    };
    /**
     * Shared by every call to createMapper. CalendarRowHandler declares no fields, so one instance
     * can serve all callers without carrying state from one row to the next.
     */
    public static final CalendarRowHandler rowHandler = new CalendarRowHandler();

    /**
     * 既存のインスタンスに ContentValue の値を上書きマージします
     * @param instance インスタンス
     * @param values マージする ContentValue
     * @return マージしたインスタンス
     */
    @Override
    public Calendar mergeValues(Calendar instance, ContentValues values) {
        // Only keys present in values change the instance; absent keys leave their fields as they
        // were. Example: values holding just "name" = "A" sets name to "A" and touches nothing
        // else. The instance is changed in place and then returned, not copied. getAsLong converts
        // a numeric string, but yields null for a null or unparsable value, so a present "_id" can
        // set rowId to null.
        if (values.containsKey("_id")) {
            instance.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("cid")) {
            instance.cid = values.getAsString("cid");
        }
        if (values.containsKey("product_id")) {
            // Each column feeds the field of its name ("product_id" -> productId). The same pairing
            // is repeated in fillValues, fillValuesFiltered and readRow, so a change to one
            // pairing must be made in all four places.
            instance.productId = values.getAsString("product_id");
        }
        if (values.containsKey("main")) {
            // These boolean columns fold a null value, or a value getAsInteger cannot convert such
            // as a non-numeric string, into false. A present key therefore never leaves the field
            // null. Example: "main" = null gives isMain = false, and "main" = 2 gives isMain =
            // true.
            instance.isMain = values.getAsInteger("main") != null && values.getAsInteger("main") != 0;
        }
        if (values.containsKey("open")) {
            instance.isOpen = values.getAsInteger("open") != null && values.getAsInteger("open") != 0;
        }
        if (values.containsKey("mine")) {
            instance.isMine = values.getAsInteger("mine") != null && values.getAsInteger("mine") != 0;
        }
        if (values.containsKey("shared")) {
            instance.isShared = values.getAsInteger("shared") != null && values.getAsInteger("shared") != 0;
        }
        if (values.containsKey("invited")) {
            instance.invited = values.getAsInteger("invited") != null && values.getAsInteger("invited") != 0;
        }
        if (values.containsKey("subscribing")) {
            instance.subscribing = values.getAsInteger("subscribing") != null && values.getAsInteger("subscribing") != 0;
        }
        if (values.containsKey("can_modify")) {
            // The four can_* columns keep three states, unlike the folded booleans above. Null (or
            // unconvertible) gives null, 0 gives false, and any other integer gives true. Example:
            // "can_modify" = 5 gives canModify = true, while "can_modify" = null gives canModify =
            // null.
            instance.canModify = values.getAsInteger("can_modify") == null ? null : values.getAsInteger("can_modify") != 0;
        }
        if (values.containsKey("can_delete")) {
            instance.canDelete = values.getAsInteger("can_delete") == null ? null : values.getAsInteger("can_delete") != 0;
        }
        if (values.containsKey("can_manage_acl")) {
            instance.canManageAcl = values.getAsInteger("can_manage_acl") == null ? null : values.getAsInteger("can_manage_acl") != 0;
        }
        if (values.containsKey("can_create_events")) {
            instance.canCreateEvents = values.getAsInteger("can_create_events") == null ? null : values.getAsInteger("can_create_events") != 0;
        }
        if (values.containsKey("protect_style")) {
            // "protect_style" is folded to false on null, the same way as "main" and unlike the
            // tri-state can_* columns just above it.
            instance.protectStyle = values.getAsInteger("protect_style") != null && values.getAsInteger("protect_style") != 0;
        }
        if (values.containsKey("owner_account")) {
            instance.ownerAccount = values.getAsString("owner_account");
        }
        if (values.containsKey("owner_name")) {
            instance.ownerName = values.getAsString("owner_name");
        }
        if (values.containsKey("owner_avatar")) {
            instance.ownerAvatar = values.getAsString("owner_avatar");
        }
        if (values.containsKey("owner_authn_id")) {
            instance.ownerAuthnId = values.getAsString("owner_authn_id");
        }
        if (values.containsKey("name")) {
            instance.name = values.getAsString("name");
        }
        if (values.containsKey("summary")) {
            instance.summary = values.getAsString("summary");
        }
        if (values.containsKey("permission")) {
            instance.permission = values.getAsString("permission");
        }
        // The column "events_timezone" fills the field beginTimezone, and "events_calendar_scale"
        // below fills calendarScale. To trace a field, search by the column string rather than the
        // field name.
        if (values.containsKey("events_timezone")) {
            instance.beginTimezone = values.getAsString("events_timezone");
        }
        if (values.containsKey("events_calendar_scale")) {
            instance.calendarScale = values.getAsString("events_calendar_scale");
        }
        if (values.containsKey("event_tags")) {
            instance.eventTags = values.getAsString("event_tags");
        }
        if (values.containsKey("referred")) {
            // "referred" is read as a Long. A null or non-numeric value leaves referred null.
            instance.referred = values.getAsLong("referred");
        }
        if (values.containsKey("type")) {
            instance.type = values.getAsString("type");
        }
        if (values.containsKey("extension")) {
            instance.extension = values.getAsString("extension");
        }
        if (values.containsKey("_sync_account")) {
            instance.syncAccount = values.getAsString("_sync_account");
        }
        if (values.containsKey("_sync_id")) {
            instance.syncId = values.getAsString("_sync_id");
        }
        if (values.containsKey("_sync_created")) {
            // "_sync_created" fills the field created, read as a Long; a null or non-numeric value
            // leaves it null.
            instance.created = values.getAsLong("_sync_created");
        }
        if (values.containsKey("_sync_creator_account")) {
            instance.creatorAccount = values.getAsString("_sync_creator_account");
        }
        if (values.containsKey("_sync_creator_name")) {
            instance.creatorName = values.getAsString("_sync_creator_name");
        }
        if (values.containsKey("_sync_creator_avatar")) {
            instance.creatorAvatar = values.getAsString("_sync_creator_avatar");
        }
        if (values.containsKey("_sync_creator_authn_id")) {
            instance.creatorAuthnId = values.getAsString("_sync_creator_authn_id");
        }
        if (values.containsKey("_sync_last_modified")) {
            // "_sync_last_modified" fills lastModified as a Long. The similarly named
            // "_thirdparty_sync_last_modified" further down is read as a String.
            instance.lastModified = values.getAsLong("_sync_last_modified");
        }
        if (values.containsKey("_sync_last_modifier_account")) {
            instance.lastModifierAccount = values.getAsString("_sync_last_modifier_account");
        }
        if (values.containsKey("_sync_last_modifier_name")) {
            instance.lastModifierName = values.getAsString("_sync_last_modifier_name");
        }
        if (values.containsKey("_sync_last_modifier_avatar")) {
            instance.lastModifierAvatar = values.getAsString("_sync_last_modifier_avatar");
        }
        if (values.containsKey("_sync_last_modifier_authn_id")) {
            instance.lastModifierAuthnId = values.getAsString("_sync_last_modifier_authn_id");
        }
        if (values.containsKey("_sync_dirty")) {
            // "_sync_dirty" is folded like "main": null or unconvertible gives false, so dirty is
            // never left null by this branch.
            instance.dirty = values.getAsInteger("_sync_dirty") != null && values.getAsInteger("_sync_dirty") != 0;
        }
        if (values.containsKey("_sync_failure")) {
            // getAsInteger gives null for a null or non-numeric value, so failure can become
            // null here even though readRow never sets it to null.
            instance.failure = values.getAsInteger("_sync_failure");
        }
        if (values.containsKey("_sync_last_status")) {
            instance.lastStatus = values.getAsString("_sync_last_status");
        }
        if (values.containsKey("_calendar_invitation_next_sync_token")) {
            instance.calendarInvitationNextSyncToken = values.getAsString("_calendar_invitation_next_sync_token");
        }
        if (values.containsKey("_event_next_sync_token")) {
            instance.eventNextSyncToken = values.getAsString("_event_next_sync_token");
        }
        if (values.containsKey("_cancelled_event_next_sync_token")) {
            instance.cancelledEventNextSyncToken = values.getAsString("_cancelled_event_next_sync_token");
        }
        // The third-party columns from here to the end are all plain strings, copied with
        // getAsString and no conversion beyond it.
        if (values.containsKey("thirdparty_service_id")) {
            instance.thirdpartyServiceId = values.getAsString("thirdparty_service_id");
        }
        if (values.containsKey("thirdparty_user_id")) {
            instance.thirdpartyUserId = values.getAsString("thirdparty_user_id");
        }
        if (values.containsKey("_thirdparty_sync_etag")) {
            instance.thirdpartySyncEtag = values.getAsString("_thirdparty_sync_etag");
        }
        if (values.containsKey("_thirdparty_sync_last_modified")) {
            instance.thirdpartySyncLastModified = values.getAsString("_thirdparty_sync_last_modified");
        }
        if (values.containsKey("_thirdparty_sync_data1")) {
            // The ten "_thirdparty_sync_dataN" slots are independent string columns with no type
            // or meaning enforced here; each pairs with the field carrying the same number.
            instance.thirdpartySyncData1 = values.getAsString("_thirdparty_sync_data1");
        }
        if (values.containsKey("_thirdparty_sync_data2")) {
            instance.thirdpartySyncData2 = values.getAsString("_thirdparty_sync_data2");
        }
        if (values.containsKey("_thirdparty_sync_data3")) {
            instance.thirdpartySyncData3 = values.getAsString("_thirdparty_sync_data3");
        }
        if (values.containsKey("_thirdparty_sync_data4")) {
            instance.thirdpartySyncData4 = values.getAsString("_thirdparty_sync_data4");
        }
        if (values.containsKey("_thirdparty_sync_data5")) {
            instance.thirdpartySyncData5 = values.getAsString("_thirdparty_sync_data5");
        }
        if (values.containsKey("_thirdparty_sync_data6")) {
            instance.thirdpartySyncData6 = values.getAsString("_thirdparty_sync_data6");
        }
        if (values.containsKey("_thirdparty_sync_data7")) {
            instance.thirdpartySyncData7 = values.getAsString("_thirdparty_sync_data7");
        }
        if (values.containsKey("_thirdparty_sync_data8")) {
            instance.thirdpartySyncData8 = values.getAsString("_thirdparty_sync_data8");
        }
        if (values.containsKey("_thirdparty_sync_data9")) {
            instance.thirdpartySyncData9 = values.getAsString("_thirdparty_sync_data9");
        }
        if (values.containsKey("_thirdparty_sync_data10")) {
            instance.thirdpartySyncData10 = values.getAsString("_thirdparty_sync_data10");
        }
        // Returns the same object that was passed in, so a caller can chain on it or ignore the
        // result.
        return instance;
    }

    /**
     * インスタンスの値を ContentValues に書き出します
     * @param obj インスタンス
     * @param values 出力先 ContentValues
     * @param appendEmptyValues true のとき NULL の値はセットしません
     * @return 出力された ContentValue
     */
    @Override
    public ContentValues fillValues(Calendar obj, ContentValues values, boolean appendEmptyValues) {
        // "_id" is written only when rowId is non-null, whatever appendEmptyValues says.
        // fillValues therefore never puts a NULL "_id", and a null rowId leaves any existing "_id"
        // key in values untouched.
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        // With appendEmptyValues false, every column is written, including nulls. With it true,
        // only non-null fields are written. Example: cid = null writes "cid" = NULL when the flag
        // is false and writes nothing when it is true.
        if (!appendEmptyValues || obj.cid != null) {
            values.put("cid", obj.cid);
        }
        if (!appendEmptyValues || obj.productId != null) {
            values.put("product_id", obj.productId);
        }
        if (!appendEmptyValues || obj.isMain != null) {
            // When appendEmptyValues is false and isMain is null, this writes 0, not NULL. A null
            // read back from "main" therefore does not survive a round trip through this method;
            // it comes back as false. The same applies to every "? 1 : 0" column below.
            values.put("main", obj.isMain != null && obj.isMain ? 1 : 0);
        }
        if (!appendEmptyValues || obj.isOpen != null) {
            values.put("open", obj.isOpen != null && obj.isOpen ? 1 : 0);
        }
        if (!appendEmptyValues || obj.isMine != null) {
            values.put("mine", obj.isMine != null && obj.isMine ? 1 : 0);
        }
        if (!appendEmptyValues || obj.isShared != null) {
            values.put("shared", obj.isShared != null && obj.isShared ? 1 : 0);
        }
        if (!appendEmptyValues || obj.invited != null) {
            values.put("invited", obj.invited != null && obj.invited ? 1 : 0);
        }
        if (!appendEmptyValues || obj.subscribing != null) {
            values.put("subscribing", obj.subscribing != null && obj.subscribing ? 1 : 0);
        }
        if (!appendEmptyValues || obj.canModify != null) {
            // Unlike the folded booleans above, a null canModify is written as NULL, not 0; a
            // non-null value goes through SqlUtils.booleanToInt. A null read by readRow therefore
            // survives the round trip for the four can_* columns.
            values.put("can_modify", obj.canModify == null ? null : SqlUtils.booleanToInt(obj.canModify));
        }
        if (!appendEmptyValues || obj.canDelete != null) {
            values.put("can_delete", obj.canDelete == null ? null : SqlUtils.booleanToInt(obj.canDelete));
        }
        if (!appendEmptyValues || obj.canManageAcl != null) {
            values.put("can_manage_acl", obj.canManageAcl == null ? null : SqlUtils.booleanToInt(obj.canManageAcl));
        }
        if (!appendEmptyValues || obj.canCreateEvents != null) {
            values.put("can_create_events", obj.canCreateEvents == null ? null : SqlUtils.booleanToInt(obj.canCreateEvents));
        }
        // protect_style follows the folded style: when written, a null field becomes 0.
        if (!appendEmptyValues || obj.protectStyle != null) {
            values.put("protect_style", obj.protectStyle != null && obj.protectStyle ? 1 : 0);
        }
        if (!appendEmptyValues || obj.ownerAccount != null) {
            values.put("owner_account", obj.ownerAccount);
        }
        if (!appendEmptyValues || obj.ownerName != null) {
            values.put("owner_name", obj.ownerName);
        }
        if (!appendEmptyValues || obj.ownerAvatar != null) {
            values.put("owner_avatar", obj.ownerAvatar);
        }
        if (!appendEmptyValues || obj.ownerAuthnId != null) {
            values.put("owner_authn_id", obj.ownerAuthnId);
        }
        if (!appendEmptyValues || obj.name != null) {
            values.put("name", obj.name);
        }
        if (!appendEmptyValues || obj.summary != null) {
            values.put("summary", obj.summary);
        }
        if (!appendEmptyValues || obj.permission != null) {
            values.put("permission", obj.permission);
        }
        if (!appendEmptyValues || obj.beginTimezone != null) {
            // The field beginTimezone is written under the column "events_timezone", matching the
            // pairing in mergeValues and readRow.
            values.put("events_timezone", obj.beginTimezone);
        }
        if (!appendEmptyValues || obj.calendarScale != null) {
            values.put("events_calendar_scale", obj.calendarScale);
        }
        if (!appendEmptyValues || obj.eventTags != null) {
            values.put("event_tags", obj.eventTags);
        }
        if (!appendEmptyValues || obj.referred != null) {
            // referred is a Long and is put as-is, so a null value is written as NULL when
            // appendEmptyValues is false.
            values.put("referred", obj.referred);
        }
        if (!appendEmptyValues || obj.type != null) {
            values.put("type", obj.type);
        }
        if (!appendEmptyValues || obj.extension != null) {
            values.put("extension", obj.extension);
        }
        if (!appendEmptyValues || obj.syncAccount != null) {
            values.put("_sync_account", obj.syncAccount);
        }
        if (!appendEmptyValues || obj.syncId != null) {
            values.put("_sync_id", obj.syncId);
        }
        if (!appendEmptyValues || obj.created != null) {
            // The field created goes to "_sync_created", and lastModified below goes to
            // "_sync_last_modified"; both are put as Long values.
            values.put("_sync_created", obj.created);
        }
        if (!appendEmptyValues || obj.creatorAccount != null) {
            values.put("_sync_creator_account", obj.creatorAccount);
        }
        if (!appendEmptyValues || obj.creatorName != null) {
            values.put("_sync_creator_name", obj.creatorName);
        }
        if (!appendEmptyValues || obj.creatorAvatar != null) {
            values.put("_sync_creator_avatar", obj.creatorAvatar);
        }
        if (!appendEmptyValues || obj.creatorAuthnId != null) {
            values.put("_sync_creator_authn_id", obj.creatorAuthnId);
        }
        if (!appendEmptyValues || obj.lastModified != null) {
            values.put("_sync_last_modified", obj.lastModified);
        }
        if (!appendEmptyValues || obj.lastModifierAccount != null) {
            values.put("_sync_last_modifier_account", obj.lastModifierAccount);
        }
        if (!appendEmptyValues || obj.lastModifierName != null) {
            values.put("_sync_last_modifier_name", obj.lastModifierName);
        }
        if (!appendEmptyValues || obj.lastModifierAvatar != null) {
            values.put("_sync_last_modifier_avatar", obj.lastModifierAvatar);
        }
        if (!appendEmptyValues || obj.lastModifierAuthnId != null) {
            values.put("_sync_last_modifier_authn_id", obj.lastModifierAuthnId);
        }
        // dirty is folded: when written, a null field becomes 0, even though readRow can read a
        // NULL "_sync_dirty" back as null.
        if (!appendEmptyValues || obj.dirty != null) {
            values.put("_sync_dirty", obj.dirty != null && obj.dirty ? 1 : 0);
        }
        if (!appendEmptyValues || obj.failure != null) {
            // failure is an Integer put as-is, so a null failure is written as NULL when
            // appendEmptyValues is false.
            values.put("_sync_failure", obj.failure);
        }
        if (!appendEmptyValues || obj.lastStatus != null) {
            values.put("_sync_last_status", obj.lastStatus);
        }
        if (!appendEmptyValues || obj.calendarInvitationNextSyncToken != null) {
            values.put("_calendar_invitation_next_sync_token", obj.calendarInvitationNextSyncToken);
        }
        if (!appendEmptyValues || obj.eventNextSyncToken != null) {
            values.put("_event_next_sync_token", obj.eventNextSyncToken);
        }
        if (!appendEmptyValues || obj.cancelledEventNextSyncToken != null) {
            values.put("_cancelled_event_next_sync_token", obj.cancelledEventNextSyncToken);
        }
        if (!appendEmptyValues || obj.thirdpartyServiceId != null) {
            values.put("thirdparty_service_id", obj.thirdpartyServiceId);
        }
        if (!appendEmptyValues || obj.thirdpartyUserId != null) {
            values.put("thirdparty_user_id", obj.thirdpartyUserId);
        }
        if (!appendEmptyValues || obj.thirdpartySyncEtag != null) {
            values.put("_thirdparty_sync_etag", obj.thirdpartySyncEtag);
        }
        if (!appendEmptyValues || obj.thirdpartySyncLastModified != null) {
            values.put("_thirdparty_sync_last_modified", obj.thirdpartySyncLastModified);
        }
        // The ten data slots are written one by one under their own column names, with no
        // cross-check between them.
        if (!appendEmptyValues || obj.thirdpartySyncData1 != null) {
            values.put("_thirdparty_sync_data1", obj.thirdpartySyncData1);
        }
        if (!appendEmptyValues || obj.thirdpartySyncData2 != null) {
            values.put("_thirdparty_sync_data2", obj.thirdpartySyncData2);
        }
        if (!appendEmptyValues || obj.thirdpartySyncData3 != null) {
            values.put("_thirdparty_sync_data3", obj.thirdpartySyncData3);
        }
        if (!appendEmptyValues || obj.thirdpartySyncData4 != null) {
            values.put("_thirdparty_sync_data4", obj.thirdpartySyncData4);
        }
        if (!appendEmptyValues || obj.thirdpartySyncData5 != null) {
            values.put("_thirdparty_sync_data5", obj.thirdpartySyncData5);
        }
        if (!appendEmptyValues || obj.thirdpartySyncData6 != null) {
            values.put("_thirdparty_sync_data6", obj.thirdpartySyncData6);
        }
        if (!appendEmptyValues || obj.thirdpartySyncData7 != null) {
            values.put("_thirdparty_sync_data7", obj.thirdpartySyncData7);
        }
        if (!appendEmptyValues || obj.thirdpartySyncData8 != null) {
            values.put("_thirdparty_sync_data8", obj.thirdpartySyncData8);
        }
        if (!appendEmptyValues || obj.thirdpartySyncData9 != null) {
            values.put("_thirdparty_sync_data9", obj.thirdpartySyncData9);
        }
        if (!appendEmptyValues || obj.thirdpartySyncData10 != null) {
            values.put("_thirdparty_sync_data10", obj.thirdpartySyncData10);
        }
        // Returns the same values object that was passed in. Keys already in it and not written
        // here stay, and each put replaces any earlier value under the same key.
        return values;
    }

    /**
     * Writes <code>QuatefenContract.Calendar</code> into <code>ContentValues</code>, limited to the given columns.
     * @param instance the instance
     * @param values the <code>ContentValues</code> to write into
     * @param putNull if <code>true</code> NULL values are skipped
     * @param target columns to write; <code>null</code> writes all columns
     * @return same as <code>values</code>
     */
    @Override
    public ContentValues fillValuesFiltered(Calendar instance, ContentValues values, boolean putNull, Set<String> target) {
        // A column is written only when both tests pass: the null test on putNull and the target
        // test. A null target allows every column, as in fillValues. An empty set allows none, so
        // nothing is written, not even "_id". Like fillValues, "_id" is skipped when rowId is
        // null, whatever putNull says.
        if (instance.rowId != null && (target == null || target.contains("_id"))) {
            values.put("_id", instance.rowId);
        }
        // Example: with putNull = true, target = {"cid", "main"}, cid = "x" and isMain = null,
        // only "cid" = "x" is written. With putNull = false the same call also writes "main" = 0.
        if ((!putNull || instance.cid != null) && (target == null || target.contains("cid"))) {
            values.put("cid", instance.cid);
        }
        if ((!putNull || instance.productId != null) && (target == null || target.contains("product_id"))) {
            values.put("product_id", instance.productId);
        }
        // As in fillValues, a null isMain is written as 0 when putNull is false, not as NULL.
        if ((!putNull || instance.isMain != null) && (target == null || target.contains("main"))) {
            values.put("main", instance.isMain != null && instance.isMain ? 1 : 0);
        }
        if ((!putNull || instance.isOpen != null) && (target == null || target.contains("open"))) {
            values.put("open", instance.isOpen != null && instance.isOpen ? 1 : 0);
        }
        if ((!putNull || instance.isMine != null) && (target == null || target.contains("mine"))) {
            values.put("mine", instance.isMine != null && instance.isMine ? 1 : 0);
        }
        if ((!putNull || instance.isShared != null) && (target == null || target.contains("shared"))) {
            values.put("shared", instance.isShared != null && instance.isShared ? 1 : 0);
        }
        if ((!putNull || instance.invited != null) && (target == null || target.contains("invited"))) {
            values.put("invited", instance.invited != null && instance.invited ? 1 : 0);
        }
        if ((!putNull || instance.subscribing != null) && (target == null || target.contains("subscribing"))) {
            values.put("subscribing", instance.subscribing != null && instance.subscribing ? 1 : 0);
        }
        if ((!putNull || instance.canModify != null) && (target == null || target.contains("can_modify"))) {
            // The can_* columns keep NULL for a null field here too, instead of folding to 0.
            values.put("can_modify", instance.canModify == null ? null : SqlUtils.booleanToInt(instance.canModify));
        }
        if ((!putNull || instance.canDelete != null) && (target == null || target.contains("can_delete"))) {
            values.put("can_delete", instance.canDelete == null ? null : SqlUtils.booleanToInt(instance.canDelete));
        }
        if ((!putNull || instance.canManageAcl != null) && (target == null || target.contains("can_manage_acl"))) {
            values.put("can_manage_acl", instance.canManageAcl == null ? null : SqlUtils.booleanToInt(instance.canManageAcl));
        }
        if ((!putNull || instance.canCreateEvents != null) && (target == null || target.contains("can_create_events"))) {
            values.put("can_create_events", instance.canCreateEvents == null ? null : SqlUtils.booleanToInt(instance.canCreateEvents));
        }
        // protect_style follows the folded style in this method too: a null field is written as 0
        // when putNull is false.
        if ((!putNull || instance.protectStyle != null) && (target == null || target.contains("protect_style"))) {
            values.put("protect_style", instance.protectStyle != null && instance.protectStyle ? 1 : 0);
        }
        if ((!putNull || instance.ownerAccount != null) && (target == null || target.contains("owner_account"))) {
            values.put("owner_account", instance.ownerAccount);
        }
        if ((!putNull || instance.ownerName != null) && (target == null || target.contains("owner_name"))) {
            values.put("owner_name", instance.ownerName);
        }
        if ((!putNull || instance.ownerAvatar != null) && (target == null || target.contains("owner_avatar"))) {
            values.put("owner_avatar", instance.ownerAvatar);
        }
        if ((!putNull || instance.ownerAuthnId != null) && (target == null || target.contains("owner_authn_id"))) {
            values.put("owner_authn_id", instance.ownerAuthnId);
        }
        if ((!putNull || instance.name != null) && (target == null || target.contains("name"))) {
            values.put("name", instance.name);
        }
        if ((!putNull || instance.summary != null) && (target == null || target.contains("summary"))) {
            values.put("summary", instance.summary);
        }
        if ((!putNull || instance.permission != null) && (target == null || target.contains("permission"))) {
            values.put("permission", instance.permission);
        }
        // target is matched against column names, not field names: "events_timezone" selects
        // beginTimezone.
        if ((!putNull || instance.beginTimezone != null) && (target == null || target.contains("events_timezone"))) {
            values.put("events_timezone", instance.beginTimezone);
        }
        if ((!putNull || instance.calendarScale != null) && (target == null || target.contains("events_calendar_scale"))) {
            values.put("events_calendar_scale", instance.calendarScale);
        }
        if ((!putNull || instance.eventTags != null) && (target == null || target.contains("event_tags"))) {
            values.put("event_tags", instance.eventTags);
        }
        if ((!putNull || instance.referred != null) && (target == null || target.contains("referred"))) {
            // Example: with putNull = false and target = {"referred"}, a null referred writes
            // "referred" = NULL and nothing else (rowId null assumed).
            values.put("referred", instance.referred);
        }
        if ((!putNull || instance.type != null) && (target == null || target.contains("type"))) {
            values.put("type", instance.type);
        }
        if ((!putNull || instance.extension != null) && (target == null || target.contains("extension"))) {
            values.put("extension", instance.extension);
        }
        if ((!putNull || instance.syncAccount != null) && (target == null || target.contains("_sync_account"))) {
            values.put("_sync_account", instance.syncAccount);
        }
        if ((!putNull || instance.syncId != null) && (target == null || target.contains("_sync_id"))) {
            values.put("_sync_id", instance.syncId);
        }
        if ((!putNull || instance.created != null) && (target == null || target.contains("_sync_created"))) {
            values.put("_sync_created", instance.created);
        }
        if ((!putNull || instance.creatorAccount != null) && (target == null || target.contains("_sync_creator_account"))) {
            values.put("_sync_creator_account", instance.creatorAccount);
        }
        if ((!putNull || instance.creatorName != null) && (target == null || target.contains("_sync_creator_name"))) {
            values.put("_sync_creator_name", instance.creatorName);
        }
        if ((!putNull || instance.creatorAvatar != null) && (target == null || target.contains("_sync_creator_avatar"))) {
            values.put("_sync_creator_avatar", instance.creatorAvatar);
        }
        if ((!putNull || instance.creatorAuthnId != null) && (target == null || target.contains("_sync_creator_authn_id"))) {
            values.put("_sync_creator_authn_id", instance.creatorAuthnId);
        }
        if ((!putNull || instance.lastModified != null) && (target == null || target.contains("_sync_last_modified"))) {
            values.put("_sync_last_modified", instance.lastModified);
        }
        if ((!putNull || instance.lastModifierAccount != null) && (target == null || target.contains("_sync_last_modifier_account"))) {
            values.put("_sync_last_modifier_account", instance.lastModifierAccount);
        }
        if ((!putNull || instance.lastModifierName != null) && (target == null || target.contains("_sync_last_modifier_name"))) {
            values.put("_sync_last_modifier_name", instance.lastModifierName);
        }
        if ((!putNull || instance.lastModifierAvatar != null) && (target == null || target.contains("_sync_last_modifier_avatar"))) {
            values.put("_sync_last_modifier_avatar", instance.lastModifierAvatar);
        }
        if ((!putNull || instance.lastModifierAuthnId != null) && (target == null || target.contains("_sync_last_modifier_authn_id"))) {
            values.put("_sync_last_modifier_authn_id", instance.lastModifierAuthnId);
        }
        // dirty is folded to 0 on null when written, as in fillValues.
        if ((!putNull || instance.dirty != null) && (target == null || target.contains("_sync_dirty"))) {
            values.put("_sync_dirty", instance.dirty != null && instance.dirty ? 1 : 0);
        }
        if ((!putNull || instance.failure != null) && (target == null || target.contains("_sync_failure"))) {
            // failure is put as-is, so a null value is written as NULL when putNull is false and
            // the target allows "_sync_failure".
            values.put("_sync_failure", instance.failure);
        }
        if ((!putNull || instance.lastStatus != null) && (target == null || target.contains("_sync_last_status"))) {
            values.put("_sync_last_status", instance.lastStatus);
        }
        if ((!putNull || instance.calendarInvitationNextSyncToken != null) && (target == null || target.contains("_calendar_invitation_next_sync_token"))) {
            values.put("_calendar_invitation_next_sync_token", instance.calendarInvitationNextSyncToken);
        }
        if ((!putNull || instance.eventNextSyncToken != null) && (target == null || target.contains("_event_next_sync_token"))) {
            values.put("_event_next_sync_token", instance.eventNextSyncToken);
        }
        if ((!putNull || instance.cancelledEventNextSyncToken != null) && (target == null || target.contains("_cancelled_event_next_sync_token"))) {
            values.put("_cancelled_event_next_sync_token", instance.cancelledEventNextSyncToken);
        }
        if ((!putNull || instance.thirdpartyServiceId != null) && (target == null || target.contains("thirdparty_service_id"))) {
            values.put("thirdparty_service_id", instance.thirdpartyServiceId);
        }
        if ((!putNull || instance.thirdpartyUserId != null) && (target == null || target.contains("thirdparty_user_id"))) {
            values.put("thirdparty_user_id", instance.thirdpartyUserId);
        }
        if ((!putNull || instance.thirdpartySyncEtag != null) && (target == null || target.contains("_thirdparty_sync_etag"))) {
            values.put("_thirdparty_sync_etag", instance.thirdpartySyncEtag);
        }
        if ((!putNull || instance.thirdpartySyncLastModified != null) && (target == null || target.contains("_thirdparty_sync_last_modified"))) {
            values.put("_thirdparty_sync_last_modified", instance.thirdpartySyncLastModified);
        }
        if ((!putNull || instance.thirdpartySyncData1 != null) && (target == null || target.contains("_thirdparty_sync_data1"))) {
            values.put("_thirdparty_sync_data1", instance.thirdpartySyncData1);
        }
        if ((!putNull || instance.thirdpartySyncData2 != null) && (target == null || target.contains("_thirdparty_sync_data2"))) {
            values.put("_thirdparty_sync_data2", instance.thirdpartySyncData2);
        }
        if ((!putNull || instance.thirdpartySyncData3 != null) && (target == null || target.contains("_thirdparty_sync_data3"))) {
            values.put("_thirdparty_sync_data3", instance.thirdpartySyncData3);
        }
        if ((!putNull || instance.thirdpartySyncData4 != null) && (target == null || target.contains("_thirdparty_sync_data4"))) {
            values.put("_thirdparty_sync_data4", instance.thirdpartySyncData4);
        }
        if ((!putNull || instance.thirdpartySyncData5 != null) && (target == null || target.contains("_thirdparty_sync_data5"))) {
            values.put("_thirdparty_sync_data5", instance.thirdpartySyncData5);
        }
        if ((!putNull || instance.thirdpartySyncData6 != null) && (target == null || target.contains("_thirdparty_sync_data6"))) {
            values.put("_thirdparty_sync_data6", instance.thirdpartySyncData6);
        }
        if ((!putNull || instance.thirdpartySyncData7 != null) && (target == null || target.contains("_thirdparty_sync_data7"))) {
            values.put("_thirdparty_sync_data7", instance.thirdpartySyncData7);
        }
        if ((!putNull || instance.thirdpartySyncData8 != null) && (target == null || target.contains("_thirdparty_sync_data8"))) {
            values.put("_thirdparty_sync_data8", instance.thirdpartySyncData8);
        }
        if ((!putNull || instance.thirdpartySyncData9 != null) && (target == null || target.contains("_thirdparty_sync_data9"))) {
            values.put("_thirdparty_sync_data9", instance.thirdpartySyncData9);
        }
        if ((!putNull || instance.thirdpartySyncData10 != null) && (target == null || target.contains("_thirdparty_sync_data10"))) {
            values.put("_thirdparty_sync_data10", instance.thirdpartySyncData10);
        }
        // Returns the passed-in values, which now holds at most the columns allowed by target.
        return values;
    }

    /**
     * デフォルトのContent URI
     * @return URI
     */
    @Override
    public Uri defaultUri() {
        // Returns the shared static contentUri: the authority from QuatefenContract followed by
        // the "calendar" path.
        return contentUri;
    }

    /**
     * 個別URIを構築
     * @param id ID
     * @return URI
     */
    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    /**
     * SELECT 時のカラムを構築
     * @return カラム配列
     */
    @Override
    public String[] buildProjection() {
        // Returns columnNames itself, the same array getColumns returns. A cursor queried with
        // this projection has its columns in the order readRow's fixed indexes expect.
        return columnNames;
    }

    /**
     * ローハンドラ生成
     * @return ローハンドラ
     */
    @Override
    public RowMapper<Calendar> createMapper() {
        // Always returns the single static rowHandler, not a new mapper per call.
        return rowHandler;
    }

    /**
     * テーブル名
     * @return テーブル名
     */
    @Override
    public String getTableName() {
        // The table name "calendars" is independent of the "calendar" path used in contentUri.
        return "calendars";
    }

    /**
     * カーソルの行を Calendar に読み込むハンドラ
     */
    public static class CalendarRowHandler implements RowMapper<Calendar> {

        /**
         * 新しいインスタンスを生成
         * @return モデルクラス
         */
        @Override
        public Calendar newEntity() {
            // Each call gives a fresh Calendar. Its starting field values matter because readRow
            // leaves four fields unchanged when their column is NULL: beginTimezone,
            // calendarScale, referred and failure.
            return new Calendar();
        }

        /**
         * カラム名一覧を提供
         * @return カラム名の配列
         */
        @Override
        public String[] getColumns() {
            // Same array as buildProjection, so both routes agree on column order.
            return columnNames;
        }

        /**
         * カーソル位置のデータを読み込んでマッピング
         * @param cursor カーソル
         * @param instance インスタンス
         */
        @Override
        public void readRow(Cursor cursor, Calendar instance) {
            // Reads by position, not by name, and relies on the cursor's column i being
            // columnNames[i]. Each column is checked with isNull first, so a NULL becomes null in
            // the field rather than whatever getLong or getString would return for it.
            instance.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            instance.cid = cursor.isNull(1) ? null : cursor.getString(1);
            instance.productId = cursor.isNull(2) ? null : cursor.getString(2);
            // Unlike mergeValues, a NULL boolean column is kept as null here, not folded to false;
            // non-null integers go through SqlUtils.intToBoolean.
            instance.isMain = cursor.isNull(3) ? null : SqlUtils.intToBoolean(cursor.getInt(3));
            instance.isOpen = cursor.isNull(4) ? null : SqlUtils.intToBoolean(cursor.getInt(4));
            instance.isMine = cursor.isNull(5) ? null : SqlUtils.intToBoolean(cursor.getInt(5));
            instance.isShared = cursor.isNull(6) ? null : SqlUtils.intToBoolean(cursor.getInt(6));
            instance.invited = cursor.isNull(7) ? null : SqlUtils.intToBoolean(cursor.getInt(7));
            instance.subscribing = cursor.isNull(8) ? null : SqlUtils.intToBoolean(cursor.getInt(8));
            // The can_* columns at indexes 9 to 12 read the same way as the flags above, so null,
            // false and true all come through.
            instance.canModify = cursor.isNull(9) ? null : SqlUtils.intToBoolean(cursor.getInt(9));
            instance.canDelete = cursor.isNull(10) ? null : SqlUtils.intToBoolean(cursor.getInt(10));
            instance.canManageAcl = cursor.isNull(11) ? null : SqlUtils.intToBoolean(cursor.getInt(11));
            instance.canCreateEvents = cursor.isNull(12) ? null : SqlUtils.intToBoolean(cursor.getInt(12));
            instance.protectStyle = cursor.isNull(13) ? null : SqlUtils.intToBoolean(cursor.getInt(13));
            instance.ownerAccount = cursor.isNull(14) ? null : cursor.getString(14);
            instance.ownerName = cursor.isNull(15) ? null : cursor.getString(15);
            instance.ownerAvatar = cursor.isNull(16) ? null : cursor.getString(16);
            instance.ownerAuthnId = cursor.isNull(17) ? null : cursor.getString(17);
            instance.name = cursor.isNull(18) ? null : cursor.getString(18);
            instance.summary = cursor.isNull(19) ? null : cursor.getString(19);
            instance.permission = cursor.isNull(20) ? null : cursor.getString(20);
            // A NULL "events_timezone" leaves beginTimezone with whatever value the instance
            // already held, instead of setting it to null. When one instance is reused across
            // rows, a NULL here keeps the previous row's timezone.
            if (!cursor.isNull(21)) {
                instance.beginTimezone = cursor.getString(21);
            }
            // Same rule for index 22: a NULL "events_calendar_scale" leaves calendarScale
            // unchanged.
            if (!cursor.isNull(22)) {
                instance.calendarScale = cursor.getString(22);
            }
            instance.eventTags = cursor.isNull(23) ? null : cursor.getString(23);
            // As at index 21, a NULL "referred" leaves referred unchanged instead of setting
            // it to null.
            if (!cursor.isNull(24)) {
                instance.referred = cursor.getLong(24);
            }
            instance.type = cursor.isNull(25) ? null : cursor.getString(25);
            instance.extension = cursor.isNull(26) ? null : cursor.getString(26);
            instance.syncAccount = cursor.isNull(27) ? null : cursor.getString(27);
            instance.syncId = cursor.isNull(28) ? null : cursor.getString(28);
            // Index 29 is "_sync_created", read into created as a long; index 34 below is
            // "_sync_last_modified".
            instance.created = cursor.isNull(29) ? null : cursor.getLong(29);
            instance.creatorAccount = cursor.isNull(30) ? null : cursor.getString(30);
            instance.creatorName = cursor.isNull(31) ? null : cursor.getString(31);
            instance.creatorAvatar = cursor.isNull(32) ? null : cursor.getString(32);
            instance.creatorAuthnId = cursor.isNull(33) ? null : cursor.getString(33);
            instance.lastModified = cursor.isNull(34) ? null : cursor.getLong(34);
            instance.lastModifierAccount = cursor.isNull(35) ? null : cursor.getString(35);
            instance.lastModifierName = cursor.isNull(36) ? null : cursor.getString(36);
            instance.lastModifierAvatar = cursor.isNull(37) ? null : cursor.getString(37);
            instance.lastModifierAuthnId = cursor.isNull(38) ? null : cursor.getString(38);
            // Index 39 is "_sync_dirty". A NULL gives dirty = null here, while mergeValues and
            // both fill methods fold a null dirty to false or 0.
            instance.dirty = cursor.isNull(39) ? null : SqlUtils.intToBoolean(cursor.getInt(39));
            // As at index 21, a NULL "_sync_failure" leaves failure unchanged.
            if (!cursor.isNull(40)) {
                instance.failure = cursor.getInt(40);
            }
            instance.lastStatus = cursor.isNull(41) ? null : cursor.getString(41);
            instance.calendarInvitationNextSyncToken = cursor.isNull(42) ? null : cursor.getString(42);
            instance.eventNextSyncToken = cursor.isNull(43) ? null : cursor.getString(43);
            instance.cancelledEventNextSyncToken = cursor.isNull(44) ? null : cursor.getString(44);
            // Indexes 45 to 58 are the third-party columns, each read as a string with NULL kept
            // as null.
            instance.thirdpartyServiceId = cursor.isNull(45) ? null : cursor.getString(45);
            instance.thirdpartyUserId = cursor.isNull(46) ? null : cursor.getString(46);
            instance.thirdpartySyncEtag = cursor.isNull(47) ? null : cursor.getString(47);
            instance.thirdpartySyncLastModified = cursor.isNull(48) ? null : cursor.getString(48);
            instance.thirdpartySyncData1 = cursor.isNull(49) ? null : cursor.getString(49);
            instance.thirdpartySyncData2 = cursor.isNull(50) ? null : cursor.getString(50);
            instance.thirdpartySyncData3 = cursor.isNull(51) ? null : cursor.getString(51);
            instance.thirdpartySyncData4 = cursor.isNull(52) ? null : cursor.getString(52);
            instance.thirdpartySyncData5 = cursor.isNull(53) ? null : cursor.getString(53);
            instance.thirdpartySyncData6 = cursor.isNull(54) ? null : cursor.getString(54);
            instance.thirdpartySyncData7 = cursor.isNull(55) ? null : cursor.getString(55);
            instance.thirdpartySyncData8 = cursor.isNull(56) ? null : cursor.getString(56);
            instance.thirdpartySyncData9 = cursor.isNull(57) ? null : cursor.getString(57);
            // Index 58 is the last entry of columnNames. A column appended to that array needs a
            // matching read at index 59 here.
            instance.thirdpartySyncData10 = cursor.isNull(58) ? null : cursor.getString(58);
        }
    }
}
