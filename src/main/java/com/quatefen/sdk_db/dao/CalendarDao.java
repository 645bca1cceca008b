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
     * readRow reads each cursor column by position, so this array's order is a contract. It has 59
     * entries, at indices 0 to 58, and index N here must be the column readRow reads with
     * cursor.get*(N). To insert a column in the middle, renumber every later readRow index.
     * Appending at the end keeps the existing indices valid.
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
     * One shared mapper instance. CalendarRowHandler declares no fields, so every caller can use
     * this same object.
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
        // Only keys present in values are applied. Absent keys leave the instance's field
        // untouched, while a key present with a null value clears a String or Long field to null.
        // Keys not listed in columnNames are ignored.
        if (values.containsKey("_id")) {
            instance.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("cid")) {
            instance.syncId = values.getAsString("cid");
        }
        if (values.containsKey("product_id")) {
            // Column names and field names do not match by name. "product_id" carries name, "name"
            // carries timeZone, "owner_account" carries displayName, and so on. The same pairing
            // is repeated in fillValues, fillValuesFiltered and readRow, so a change to one
            // pairing must be made in all four places.
            instance.name = values.getAsString("product_id");
        }
        if (values.containsKey("main")) {
            // These boolean columns fold a null value, or a value getAsInteger cannot convert such
            // as a non-numeric string, into false. A present key therefore never leaves the field
            // null. Example: "main" = null gives visible = false, and "main" = 2 gives visible =
            // true.
            instance.visible = values.getAsInteger("main") != null && values.getAsInteger("main") != 0;
        }
        if (values.containsKey("open")) {
            instance.syncEvents = values.getAsInteger("open") != null && values.getAsInteger("open") != 0;
        }
        if (values.containsKey("mine")) {
            instance.canModify = values.getAsInteger("mine") != null && values.getAsInteger("mine") != 0;
        }
        if (values.containsKey("shared")) {
            instance.canOrganize = values.getAsInteger("shared") != null && values.getAsInteger("shared") != 0;
        }
        if (values.containsKey("invited")) {
            instance.canRespond = values.getAsInteger("invited") != null && values.getAsInteger("invited") != 0;
        }
        if (values.containsKey("subscribing")) {
            instance.canEditTimeZone = values.getAsInteger("subscribing") != null && values.getAsInteger("subscribing") != 0;
        }
        if (values.containsKey("can_modify")) {
            // This column and the three after it keep three states. A null value stays null
            // instead of becoming false, unlike "main" or "protect_style". Keep this distinction
            // when adding columns, because fillValues writes these four back as NULL rather than
            // 0.
            instance.canPartiallyUpdate = values.getAsInteger("can_modify") == null ? null : values.getAsInteger("can_modify") != 0;
        }
        if (values.containsKey("can_delete")) {
            instance.canInvite = values.getAsInteger("can_delete") == null ? null : values.getAsInteger("can_delete") != 0;
        }
        if (values.containsKey("can_manage_acl")) {
            instance.canAddReminders = values.getAsInteger("can_manage_acl") == null ? null : values.getAsInteger("can_manage_acl") != 0;
        }
        if (values.containsKey("can_create_events")) {
            instance.canModifyTimeZone = values.getAsInteger("can_create_events") == null ? null : values.getAsInteger("can_create_events") != 0;
        }
        if (values.containsKey("protect_style")) {
            instance.isPrimary = values.getAsInteger("protect_style") != null && values.getAsInteger("protect_style") != 0;
        }
        if (values.containsKey("owner_account")) {
            instance.displayName = values.getAsString("owner_account");
        }
        if (values.containsKey("owner_name")) {
            instance.accountName = values.getAsString("owner_name");
        }
        if (values.containsKey("owner_avatar")) {
            instance.accountType = values.getAsString("owner_avatar");
        }
        if (values.containsKey("owner_authn_id")) {
            instance.ownerAccount = values.getAsString("owner_authn_id");
        }
        if (values.containsKey("name")) {
            instance.timeZone = values.getAsString("name");
        }
        if (values.containsKey("summary")) {
            instance.summary = values.getAsString("summary");
        }
        if (values.containsKey("permission")) {
            instance.colorKey = values.getAsString("permission");
        }
        if (values.containsKey("events_timezone")) {
            instance.accessLevel = values.getAsString("events_timezone");
        }
        if (values.containsKey("events_calendar_scale")) {
            instance.syncState = values.getAsString("events_calendar_scale");
        }
        if (values.containsKey("event_tags")) {
            instance.description = values.getAsString("event_tags");
        }
        if (values.containsKey("referred")) {
            // "referred" is read as a Long. A null or non-numeric value leaves lastSyncTime null.
            instance.lastSyncTime = values.getAsLong("referred");
        }
        if (values.containsKey("type")) {
            instance.location = values.getAsString("type");
        }
        if (values.containsKey("extension")) {
            instance.url = values.getAsString("extension");
        }
        if (values.containsKey("_sync_account")) {
            instance.sortOrder = values.getAsString("_sync_account");
        }
        if (values.containsKey("_sync_id")) {
            instance.syncRemoteId = values.getAsString("_sync_id");
        }
        if (values.containsKey("_sync_created")) {
            instance.syncCreated = values.getAsLong("_sync_created");
        }
        if (values.containsKey("_sync_creator_account")) {
            instance.syncCreatorAccount = values.getAsString("_sync_creator_account");
        }
        if (values.containsKey("_sync_creator_name")) {
            instance.syncCreatorName = values.getAsString("_sync_creator_name");
        }
        if (values.containsKey("_sync_creator_avatar")) {
            instance.syncCreatorAvatar = values.getAsString("_sync_creator_avatar");
        }
        if (values.containsKey("_sync_creator_authn_id")) {
            instance.syncCreatorAuthnId = values.getAsString("_sync_creator_authn_id");
        }
        if (values.containsKey("_sync_last_modified")) {
            instance.syncLastModified = values.getAsLong("_sync_last_modified");
        }
        if (values.containsKey("_sync_last_modifier_account")) {
            instance.syncLastModifierAccount = values.getAsString("_sync_last_modifier_account");
        }
        if (values.containsKey("_sync_last_modifier_name")) {
            instance.syncLastModifierName = values.getAsString("_sync_last_modifier_name");
        }
        if (values.containsKey("_sync_last_modifier_avatar")) {
            instance.syncLastModifierAvatar = values.getAsString("_sync_last_modifier_avatar");
        }
        if (values.containsKey("_sync_last_modifier_authn_id")) {
            instance.syncLastModifierAuthnId = values.getAsString("_sync_last_modifier_authn_id");
        }
        if (values.containsKey("_sync_dirty")) {
            instance.syncDirty = values.getAsInteger("_sync_dirty") != null && values.getAsInteger("_sync_dirty") != 0;
        }
        if (values.containsKey("_sync_failure")) {
            // getAsInteger gives null for a null or non-numeric value, so syncFailure can become
            // null here even though readRow never sets it to null.
            instance.syncFailure = values.getAsInteger("_sync_failure");
        }
        if (values.containsKey("_sync_last_status")) {
            instance.syncLastStatus = values.getAsString("_sync_last_status");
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
        // The instance passed in is changed in place and returned. No copy is made.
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
        // "_id" ignores appendEmptyValues. It is written only when rowId is non-null, so this
        // method never puts a NULL "_id".
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        // A true appendEmptyValues skips null fields, so the key is left out of values. A false
        // one writes every column, including nulls, as the Javadoc above states. Example: syncId =
        // null writes "cid" = NULL when false and leaves "cid" absent when true.
        if (!appendEmptyValues || obj.syncId != null) {
            values.put("cid", obj.syncId);
        }
        if (!appendEmptyValues || obj.name != null) {
            values.put("product_id", obj.name);
        }
        if (!appendEmptyValues || obj.visible != null) {
            // When appendEmptyValues is false and visible is null, this writes 0, not NULL. A null
            // read back from "main" therefore does not survive a round trip through this method;
            // it comes back as false. The same applies to every "? 1 : 0" column below.
            values.put("main", obj.visible != null && obj.visible ? 1 : 0);
        }
        if (!appendEmptyValues || obj.syncEvents != null) {
            values.put("open", obj.syncEvents != null && obj.syncEvents ? 1 : 0);
        }
        if (!appendEmptyValues || obj.canModify != null) {
            values.put("mine", obj.canModify != null && obj.canModify ? 1 : 0);
        }
        if (!appendEmptyValues || obj.canOrganize != null) {
            values.put("shared", obj.canOrganize != null && obj.canOrganize ? 1 : 0);
        }
        if (!appendEmptyValues || obj.canRespond != null) {
            values.put("invited", obj.canRespond != null && obj.canRespond ? 1 : 0);
        }
        if (!appendEmptyValues || obj.canEditTimeZone != null) {
            values.put("subscribing", obj.canEditTimeZone != null && obj.canEditTimeZone ? 1 : 0);
        }
        if (!appendEmptyValues || obj.canPartiallyUpdate != null) {
            // The four three-state columns keep null as NULL instead of 0, matching how
            // mergeValues treats them. Non-null values go through SqlUtils.booleanToInt.
            values.put("can_modify", obj.canPartiallyUpdate == null ? null : SqlUtils.booleanToInt(obj.canPartiallyUpdate));
        }
        if (!appendEmptyValues || obj.canInvite != null) {
            values.put("can_delete", obj.canInvite == null ? null : SqlUtils.booleanToInt(obj.canInvite));
        }
        if (!appendEmptyValues || obj.canAddReminders != null) {
            values.put("can_manage_acl", obj.canAddReminders == null ? null : SqlUtils.booleanToInt(obj.canAddReminders));
        }
        if (!appendEmptyValues || obj.canModifyTimeZone != null) {
            values.put("can_create_events", obj.canModifyTimeZone == null ? null : SqlUtils.booleanToInt(obj.canModifyTimeZone));
        }
        if (!appendEmptyValues || obj.isPrimary != null) {
            values.put("protect_style", obj.isPrimary != null && obj.isPrimary ? 1 : 0);
        }
        if (!appendEmptyValues || obj.displayName != null) {
            values.put("owner_account", obj.displayName);
        }
        if (!appendEmptyValues || obj.accountName != null) {
            values.put("owner_name", obj.accountName);
        }
        if (!appendEmptyValues || obj.accountType != null) {
            values.put("owner_avatar", obj.accountType);
        }
        if (!appendEmptyValues || obj.ownerAccount != null) {
            values.put("owner_authn_id", obj.ownerAccount);
        }
        if (!appendEmptyValues || obj.timeZone != null) {
            values.put("name", obj.timeZone);
        }
        if (!appendEmptyValues || obj.summary != null) {
            values.put("summary", obj.summary);
        }
        if (!appendEmptyValues || obj.colorKey != null) {
            values.put("permission", obj.colorKey);
        }
        if (!appendEmptyValues || obj.accessLevel != null) {
            values.put("events_timezone", obj.accessLevel);
        }
        if (!appendEmptyValues || obj.syncState != null) {
            values.put("events_calendar_scale", obj.syncState);
        }
        if (!appendEmptyValues || obj.description != null) {
            values.put("event_tags", obj.description);
        }
        if (!appendEmptyValues || obj.lastSyncTime != null) {
            values.put("referred", obj.lastSyncTime);
        }
        if (!appendEmptyValues || obj.location != null) {
            values.put("type", obj.location);
        }
        if (!appendEmptyValues || obj.url != null) {
            values.put("extension", obj.url);
        }
        if (!appendEmptyValues || obj.sortOrder != null) {
            values.put("_sync_account", obj.sortOrder);
        }
        if (!appendEmptyValues || obj.syncRemoteId != null) {
            values.put("_sync_id", obj.syncRemoteId);
        }
        if (!appendEmptyValues || obj.syncCreated != null) {
            values.put("_sync_created", obj.syncCreated);
        }
        if (!appendEmptyValues || obj.syncCreatorAccount != null) {
            values.put("_sync_creator_account", obj.syncCreatorAccount);
        }
        if (!appendEmptyValues || obj.syncCreatorName != null) {
            values.put("_sync_creator_name", obj.syncCreatorName);
        }
        if (!appendEmptyValues || obj.syncCreatorAvatar != null) {
            values.put("_sync_creator_avatar", obj.syncCreatorAvatar);
        }
        if (!appendEmptyValues || obj.syncCreatorAuthnId != null) {
            values.put("_sync_creator_authn_id", obj.syncCreatorAuthnId);
        }
        if (!appendEmptyValues || obj.syncLastModified != null) {
            values.put("_sync_last_modified", obj.syncLastModified);
        }
        if (!appendEmptyValues || obj.syncLastModifierAccount != null) {
            values.put("_sync_last_modifier_account", obj.syncLastModifierAccount);
        }
        if (!appendEmptyValues || obj.syncLastModifierName != null) {
            values.put("_sync_last_modifier_name", obj.syncLastModifierName);
        }
        if (!appendEmptyValues || obj.syncLastModifierAvatar != null) {
            values.put("_sync_last_modifier_avatar", obj.syncLastModifierAvatar);
        }
        if (!appendEmptyValues || obj.syncLastModifierAuthnId != null) {
            values.put("_sync_last_modifier_authn_id", obj.syncLastModifierAuthnId);
        }
        if (!appendEmptyValues || obj.syncDirty != null) {
            values.put("_sync_dirty", obj.syncDirty != null && obj.syncDirty ? 1 : 0);
        }
        if (!appendEmptyValues || obj.syncFailure != null) {
            values.put("_sync_failure", obj.syncFailure);
        }
        if (!appendEmptyValues || obj.syncLastStatus != null) {
            values.put("_sync_last_status", obj.syncLastStatus);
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
        // Returns the same ContentValues that was passed in, with these keys added or overwritten.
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
        // Two filters must both pass for a column to be written. The null rule uses putNull, which
        // skips nulls when true, as appendEmptyValues does in fillValues. The column filter is
        // target, where null means all columns. An empty target writes nothing. "_id" again
        // ignores putNull and is written only when rowId is non-null.
        if (instance.rowId != null && (target == null || target.contains("_id"))) {
            values.put("_id", instance.rowId);
        }
        // Example: with putNull = true, target = {"cid", "main"}, syncId = "x" and visible = null,
        // only "cid" = "x" is written. With putNull = false the same call also writes "main" = 0.
        if ((!putNull || instance.syncId != null) && (target == null || target.contains("cid"))) {
            values.put("cid", instance.syncId);
        }
        if ((!putNull || instance.name != null) && (target == null || target.contains("product_id"))) {
            values.put("product_id", instance.name);
        }
        // As in fillValues, a null visible is written as 0 when putNull is false, not as NULL.
        if ((!putNull || instance.visible != null) && (target == null || target.contains("main"))) {
            values.put("main", instance.visible != null && instance.visible ? 1 : 0);
        }
        if ((!putNull || instance.syncEvents != null) && (target == null || target.contains("open"))) {
            values.put("open", instance.syncEvents != null && instance.syncEvents ? 1 : 0);
        }
        if ((!putNull || instance.canModify != null) && (target == null || target.contains("mine"))) {
            values.put("mine", instance.canModify != null && instance.canModify ? 1 : 0);
        }
        if ((!putNull || instance.canOrganize != null) && (target == null || target.contains("shared"))) {
            values.put("shared", instance.canOrganize != null && instance.canOrganize ? 1 : 0);
        }
        if ((!putNull || instance.canRespond != null) && (target == null || target.contains("invited"))) {
            values.put("invited", instance.canRespond != null && instance.canRespond ? 1 : 0);
        }
        if ((!putNull || instance.canEditTimeZone != null) && (target == null || target.contains("subscribing"))) {
            values.put("subscribing", instance.canEditTimeZone != null && instance.canEditTimeZone ? 1 : 0);
        }
        if ((!putNull || instance.canPartiallyUpdate != null) && (target == null || target.contains("can_modify"))) {
            values.put("can_modify", instance.canPartiallyUpdate);
        }
        if ((!putNull || instance.canInvite != null) && (target == null || target.contains("can_delete"))) {
            values.put("can_delete", instance.canInvite);
        }
        if ((!putNull || instance.canAddReminders != null) && (target == null || target.contains("can_manage_acl"))) {
            values.put("can_manage_acl", instance.canAddReminders);
        }
        if ((!putNull || instance.canModifyTimeZone != null) && (target == null || target.contains("can_create_events"))) {
            values.put("can_create_events", instance.canModifyTimeZone);
        }
        if ((!putNull || instance.isPrimary != null) && (target == null || target.contains("protect_style"))) {
            values.put("protect_style", instance.isPrimary != null && instance.isPrimary ? 1 : 0);
        }
        if ((!putNull || instance.displayName != null) && (target == null || target.contains("owner_account"))) {
            values.put("owner_account", instance.displayName);
        }
        if ((!putNull || instance.accountName != null) && (target == null || target.contains("owner_name"))) {
            values.put("owner_name", instance.accountName);
        }
        if ((!putNull || instance.accountType != null) && (target == null || target.contains("owner_avatar"))) {
            values.put("owner_avatar", instance.accountType);
        }
        if ((!putNull || instance.ownerAccount != null) && (target == null || target.contains("owner_authn_id"))) {
            values.put("owner_authn_id", instance.ownerAccount);
        }
        if ((!putNull || instance.timeZone != null) && (target == null || target.contains("name"))) {
            values.put("name", instance.timeZone);
        }
        if ((!putNull || instance.summary != null) && (target == null || target.contains("summary"))) {
            values.put("summary", instance.summary);
        }
        if ((!putNull || instance.colorKey != null) && (target == null || target.contains("permission"))) {
            values.put("permission", instance.colorKey);
        }
        if ((!putNull || instance.accessLevel != null) && (target == null || target.contains("events_timezone"))) {
            values.put("events_timezone", instance.accessLevel);
        }
        if ((!putNull || instance.syncState != null) && (target == null || target.contains("events_calendar_scale"))) {
            values.put("events_calendar_scale", instance.syncState);
        }
        if ((!putNull || instance.description != null) && (target == null || target.contains("event_tags"))) {
            values.put("event_tags", instance.description);
        }
        if ((!putNull || instance.lastSyncTime != null) && (target == null || target.contains("referred"))) {
            values.put("referred", instance.lastSyncTime);
        }
        if ((!putNull || instance.location != null) && (target == null || target.contains("type"))) {
            values.put("type", instance.location);
        }
        if ((!putNull || instance.url != null) && (target == null || target.contains("extension"))) {
            values.put("extension", instance.url);
        }
        if ((!putNull || instance.sortOrder != null) && (target == null || target.contains("_sync_account"))) {
            values.put("_sync_account", instance.sortOrder);
        }
        if ((!putNull || instance.syncRemoteId != null) && (target == null || target.contains("_sync_id"))) {
            values.put("_sync_id", instance.syncRemoteId);
        }
        if ((!putNull || instance.syncCreated != null) && (target == null || target.contains("_sync_created"))) {
            values.put("_sync_created", instance.syncCreated);
        }
        if ((!putNull || instance.syncCreatorAccount != null) && (target == null || target.contains("_sync_creator_account"))) {
            values.put("_sync_creator_account", instance.syncCreatorAccount);
        }
        if ((!putNull || instance.syncCreatorName != null) && (target == null || target.contains("_sync_creator_name"))) {
            values.put("_sync_creator_name", instance.syncCreatorName);
        }
        if ((!putNull || instance.syncCreatorAvatar != null) && (target == null || target.contains("_sync_creator_avatar"))) {
            values.put("_sync_creator_avatar", instance.syncCreatorAvatar);
        }
        if ((!putNull || instance.syncCreatorAuthnId != null) && (target == null || target.contains("_sync_creator_authn_id"))) {
            values.put("_sync_creator_authn_id", instance.syncCreatorAuthnId);
        }
        if ((!putNull || instance.syncLastModified != null) && (target == null || target.contains("_sync_last_modified"))) {
            values.put("_sync_last_modified", instance.syncLastModified);
        }
        if ((!putNull || instance.syncLastModifierAccount != null) && (target == null || target.contains("_sync_last_modifier_account"))) {
            values.put("_sync_last_modifier_account", instance.syncLastModifierAccount);
        }
        if ((!putNull || instance.syncLastModifierName != null) && (target == null || target.contains("_sync_last_modifier_name"))) {
            values.put("_sync_last_modifier_name", instance.syncLastModifierName);
        }
        if ((!putNull || instance.syncLastModifierAvatar != null) && (target == null || target.contains("_sync_last_modifier_avatar"))) {
            values.put("_sync_last_modifier_avatar", instance.syncLastModifierAvatar);
        }
        if ((!putNull || instance.syncLastModifierAuthnId != null) && (target == null || target.contains("_sync_last_modifier_authn_id"))) {
            values.put("_sync_last_modifier_authn_id", instance.syncLastModifierAuthnId);
        }
        if ((!putNull || instance.syncDirty != null) && (target == null || target.contains("_sync_dirty"))) {
            values.put("_sync_dirty", instance.syncDirty != null && instance.syncDirty ? 1 : 0);
        }
        if ((!putNull || instance.syncFailure != null) && (target == null || target.contains("_sync_failure"))) {
            values.put("_sync_failure", instance.syncFailure);
        }
        if ((!putNull || instance.syncLastStatus != null) && (target == null || target.contains("_sync_last_status"))) {
            values.put("_sync_last_status", instance.syncLastStatus);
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
        // Returns the same ContentValues that was passed in.
        return values;
    }

    /**
     * デフォルトのContent URI
     * @return URI
     */
    @Override
    public Uri defaultUri() {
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
        // Returns the shared static array itself, not a copy. A caller that writes into it changes
        // the projection for every later query and breaks the positional reads in readRow.
        return columnNames;
    }

    /**
     * ローハンドラ生成
     * @return ローハンドラ
     */
    @Override
    public RowMapper<Calendar> createMapper() {
        return rowHandler;
    }

    /**
     * テーブル名
     * @return テーブル名
     */
    @Override
    public String getTableName() {
        // The table name is "calendars", while the content URI path is "calendar". One is not
        // derived from the other, so renaming either does not change the other.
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
            // Each call returns a new Calendar. The fields readRow assigns only when not NULL
            // (indices 21, 22, 24 and 40) keep whatever value this new object starts with.
            return new Calendar();
        }

        /**
         * カラム名一覧を提供
         * @return カラム名の配列
         */
        @Override
        public String[] getColumns() {
            // The same array that buildProjection returns, so the mapper and the DAO always agree
            // on column order.
            return columnNames;
        }

        /**
         * カーソル位置のデータを読み込んでマッピング
         * @param cursor カーソル
         * @param instance インスタンス
         */
        @Override
        public void readRow(Cursor cursor, Calendar instance) {
            // Every read here is positional against columnNames, not by name. A cursor built from
            // any other projection, or from a reordered one, puts values into the wrong fields
            // without raising an error.
            instance.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            instance.syncId = cursor.isNull(1) ? null : cursor.getString(1);
            instance.name = cursor.isNull(2) ? null : cursor.getString(2);
            // Non-null boolean columns go through SqlUtils.intToBoolean. NULL maps to null here
            // for every boolean column, including the ones that mergeValues folds to false.
            instance.visible = cursor.isNull(3) ? null : SqlUtils.intToBoolean(cursor.getInt(3));
            instance.syncEvents = cursor.isNull(4) ? null : SqlUtils.intToBoolean(cursor.getInt(4));
            instance.canModify = cursor.isNull(5) ? null : SqlUtils.intToBoolean(cursor.getInt(5));
            instance.canOrganize = cursor.isNull(6) ? null : SqlUtils.intToBoolean(cursor.getInt(6));
            instance.canRespond = cursor.isNull(7) ? null : SqlUtils.intToBoolean(cursor.getInt(7));
            instance.canEditTimeZone = cursor.isNull(8) ? null : SqlUtils.intToBoolean(cursor.getInt(8));
            instance.canPartiallyUpdate = cursor.isNull(9) ? null : SqlUtils.intToBoolean(cursor.getInt(9));
            instance.canInvite = cursor.isNull(10) ? null : SqlUtils.intToBoolean(cursor.getInt(10));
            instance.canAddReminders = cursor.isNull(11) ? null : SqlUtils.intToBoolean(cursor.getInt(11));
            instance.canModifyTimeZone = cursor.isNull(12) ? null : SqlUtils.intToBoolean(cursor.getInt(12));
            instance.isPrimary = cursor.isNull(13) ? null : SqlUtils.intToBoolean(cursor.getInt(13));
            instance.displayName = cursor.isNull(14) ? null : cursor.getString(14);
            instance.accountName = cursor.isNull(15) ? null : cursor.getString(15);
            instance.accountType = cursor.isNull(16) ? null : cursor.getString(16);
            instance.ownerAccount = cursor.isNull(17) ? null : cursor.getString(17);
            instance.timeZone = cursor.isNull(18) ? null : cursor.getString(18);
            instance.summary = cursor.isNull(19) ? null : cursor.getString(19);
            instance.colorKey = cursor.isNull(20) ? null : cursor.getString(20);
            // Columns 21, 22, 24 and 40 are assigned only when not NULL. A NULL leaves the field
            // as it was before this call, where the other columns are reset to null. If an
            // instance is reused for several rows, one row's value here can stay in place for a
            // following row whose column is NULL.
            if (!cursor.isNull(21)) {
                instance.accessLevel = cursor.getString(21);
            }
            if (!cursor.isNull(22)) {
                instance.syncState = cursor.getString(22);
            }
            instance.description = cursor.isNull(23) ? null : cursor.getString(23);
            // As at index 21, a NULL "referred" leaves lastSyncTime unchanged instead of setting
            // it to null.
            if (!cursor.isNull(24)) {
                instance.lastSyncTime = cursor.getLong(24);
            }
            instance.location = cursor.isNull(25) ? null : cursor.getString(25);
            instance.url = cursor.isNull(26) ? null : cursor.getString(26);
            instance.sortOrder = cursor.isNull(27) ? null : cursor.getString(27);
            instance.syncRemoteId = cursor.isNull(28) ? null : cursor.getString(28);
            instance.syncCreated = cursor.isNull(29) ? null : cursor.getLong(29);
            instance.syncCreatorAccount = cursor.isNull(30) ? null : cursor.getString(30);
            instance.syncCreatorName = cursor.isNull(31) ? null : cursor.getString(31);
            instance.syncCreatorAvatar = cursor.isNull(32) ? null : cursor.getString(32);
            instance.syncCreatorAuthnId = cursor.isNull(33) ? null : cursor.getString(33);
            instance.syncLastModified = cursor.isNull(34) ? null : cursor.getLong(34);
            instance.syncLastModifierAccount = cursor.isNull(35) ? null : cursor.getString(35);
            instance.syncLastModifierName = cursor.isNull(36) ? null : cursor.getString(36);
            instance.syncLastModifierAvatar = cursor.isNull(37) ? null : cursor.getString(37);
            instance.syncLastModifierAuthnId = cursor.isNull(38) ? null : cursor.getString(38);
            instance.syncDirty = cursor.isNull(39) ? null : SqlUtils.intToBoolean(cursor.getInt(39));
            // As at index 21, a NULL "_sync_failure" leaves syncFailure unchanged.
            if (!cursor.isNull(40)) {
                instance.syncFailure = cursor.getInt(40);
            }
            instance.syncLastStatus = cursor.isNull(41) ? null : cursor.getString(41);
            instance.calendarInvitationNextSyncToken = cursor.isNull(42) ? null : cursor.getString(42);
            instance.eventNextSyncToken = cursor.isNull(43) ? null : cursor.getString(43);
            instance.cancelledEventNextSyncToken = cursor.isNull(44) ? null : cursor.getString(44);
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
            instance.thirdpartySyncData10 = cursor.isNull(58) ? null : cursor.getString(58);
        }
    }
}
