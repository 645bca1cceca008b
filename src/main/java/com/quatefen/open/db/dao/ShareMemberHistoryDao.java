/*
 * Binds the share_member_histories table to InternalContract.ShareMemberHistory through TableDao.
 * The shared row handler fills an entity from a cursor by column position, fillValues and
 * fillValuesFiltered turn an entity into ContentValues keyed by column name, and mergeValues
 * applies ContentValues onto an existing entity. All six fields are compared against null, and
 * nullAsDefined decides whether null fields are written or skipped.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * Column and field names pair up differently: name holds memberId, icon_url holds memberName,
 * authn_id holds memberEmail and reference_time holds sharedAt, while _id and account match their
 * fields.
 */
public class ShareMemberHistoryDao extends TableDao<InternalContract.ShareMemberHistory> {
    public static final Uri CONTENT_URI = Uri.parse("content://" + InternalContract.AUTHORITY + "/sharememberhistory");

    /**
     * readRow depends on this order, taking index 0 as _id through index 5 as reference_time, so a
     * change here must be matched there.
     */
    public static final String[] COLUMNS = {
        "_id",
        "account",
        "name",
        "icon_url",
        "authn_id",
        "reference_time",
    };

    /**
     * Holds no state, so one instance serves every createMapper call.
     */
    public static final ShareMemberHistoryRowHandler ROW_HANDLER = new ShareMemberHistoryRowHandler();

    @Override
    public String getTableName() {
        return "share_member_histories";
    }

    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public Uri defaultUri() {
        return CONTENT_URI;
    }

    @Override
    public String[] buildProjection() {
        return COLUMNS;
    }

    @Override
    public RowMapper<InternalContract.ShareMemberHistory> createMapper() {
        return ROW_HANDLER;
    }

    public static class ShareMemberHistoryRowHandler implements RowMapper<InternalContract.ShareMemberHistory> {
        @Override
        public void readRow(Cursor c, InternalContract.ShareMemberHistory entity) {
            // Assumes the cursor was queried with COLUMNS as its projection, with i advanced once
            // per column.
            int i = 0;
            entity.rowId = c.isNull(i) ? null : Long.valueOf(c.getLong(i));
            i++;
            // account and sharedAt keep their earlier value when the column is null, while rowId
            // and the three member fields are reset to null.
            if (!c.isNull(i)) entity.account = c.getString(i);
            i++;
            entity.memberId = c.isNull(i) ? null : c.getString(i);
            i++;
            entity.memberName = c.isNull(i) ? null : c.getString(i);
            i++;
            entity.memberEmail = c.isNull(i) ? null : c.getString(i);
            i++;
            if (!c.isNull(i)) entity.sharedAt = c.getLong(i);
        }

        @Override
        public String[] getColumns() {
            return COLUMNS;
        }

        @Override
        public InternalContract.ShareMemberHistory newEntity() {
            return new InternalContract.ShareMemberHistory();
        }
    }

    @Override
    public InternalContract.ShareMemberHistory mergeValues(InternalContract.ShareMemberHistory entity, ContentValues values) {
        // Only keys present in values change the entity; a key that is present but holds null sets
        // that field to null.
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("account")) {
            entity.account = values.getAsString("account");
        }
        if (values.containsKey("name")) {
            // The name column goes into memberId, matching how fillValues writes memberId back
            // under name.
            entity.memberId = values.getAsString("name");
        }
        if (values.containsKey("icon_url")) {
            entity.memberName = values.getAsString("icon_url");
        }
        if (values.containsKey("authn_id")) {
            entity.memberEmail = values.getAsString("authn_id");
        }
        if (values.containsKey("reference_time")) {
            entity.sharedAt = values.getAsLong("reference_time");
        }
        return entity;
    }

    @Override
    public ContentValues fillValues(InternalContract.ShareMemberHistory entity, ContentValues values, boolean nullAsDefined) {
        // _id is added only for a known rowId, independent of nullAsDefined.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        // With nullAsDefined true, null fields are left out, so an update built from these values
        // does not touch those columns; with false every column is written, null ones as SQL null.
        if (!nullAsDefined || entity.account != null) {
            values.put("account", entity.account);
        }
        if (!nullAsDefined || entity.memberId != null) {
            values.put("name", entity.memberId);
        }
        if (!nullAsDefined || entity.memberName != null) {
            values.put("icon_url", entity.memberName);
        }
        if (!nullAsDefined || entity.memberEmail != null) {
            values.put("authn_id", entity.memberEmail);
        }
        if (!nullAsDefined || entity.sharedAt != null) {
            values.put("reference_time", entity.sharedAt);
        }
        return values;
    }

    @Override
    public ContentValues fillValuesFiltered(InternalContract.ShareMemberHistory entity, ContentValues values, boolean nullAsDefined, Set<String> filteringColumns) {
        // filteringColumns is matched against column names, so keeping memberName needs icon_url
        // in the set, and a null set turns filtering off. E.g. {account} with a non-null account
        // yields only account.
        if (entity.rowId != null && (filteringColumns == null || filteringColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!nullAsDefined || entity.account != null) && (filteringColumns == null || filteringColumns.contains("account"))) {
            values.put("account", entity.account);
        }
        if ((!nullAsDefined || entity.memberId != null) && (filteringColumns == null || filteringColumns.contains("name"))) {
            values.put("name", entity.memberId);
        }
        if ((!nullAsDefined || entity.memberName != null) && (filteringColumns == null || filteringColumns.contains("icon_url"))) {
            values.put("icon_url", entity.memberName);
        }
        if ((!nullAsDefined || entity.memberEmail != null) && (filteringColumns == null || filteringColumns.contains("authn_id"))) {
            values.put("authn_id", entity.memberEmail);
        }
        if ((!nullAsDefined || entity.sharedAt != null) && (filteringColumns == null || filteringColumns.contains("reference_time"))) {
            values.put("reference_time", entity.sharedAt);
        }
        return values;
    }
}
