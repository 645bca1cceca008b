/*
 * Binds the widget_settings table to InternalContract.WidgetSetting through TableDao, giving the
 * base class the table name, content URIs, the COLUMNS projection and a shared row handler. The
 * handler fills an entity from a cursor by column position. mergeValues patches an entity from
 * ContentValues, and fillValues or fillValuesFiltered build ContentValues from an entity for
 * writes.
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
 * Fields pair with columns as appWidgetId to appwidget_id, widgetType to type, layoutName to key
 * and settingValue to value.
 */
public class WidgetSettingDao extends TableDao<InternalContract.WidgetSetting> {
    public static final Uri CONTENT_URI = Uri.parse("content://" + InternalContract.AUTHORITY + "/widgetsetting");

    /**
     * readRow takes these by position, index 0 as _id through index 4 as value, so their order
     * must stay in step with it.
     */
    public static final String[] COLUMNS = {
        "_id",
        "appwidget_id",
        "type",
        "key",
        "value",
    };

    /**
     * Holds no state, so createMapper returns this one instance each time.
     */
    public static final WidgetSettingRowHandler ROW_HANDLER = new WidgetSettingRowHandler();

    @Override
    public String getTableName() {
        return "widget_settings";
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
    public RowMapper<InternalContract.WidgetSetting> createMapper() {
        return ROW_HANDLER;
    }

    public static class WidgetSettingRowHandler implements RowMapper<InternalContract.WidgetSetting> {
        @Override
        public void readRow(Cursor c, InternalContract.WidgetSetting entity) {
            // The cursor must use COLUMNS as its projection, read in that order.
            int i = 0;
            entity.rowId = c.isNull(i) ? null : Long.valueOf(c.getLong(i));
            i++;
            // appWidgetId, widgetType and layoutName are assigned only for non-null columns, so a
            // null column keeps the entity's earlier value; rowId and settingValue are set to null
            // instead.
            if (!c.isNull(i)) entity.appWidgetId = c.getLong(i);
            i++;
            if (!c.isNull(i)) entity.widgetType = c.getInt(i);
            i++;
            if (!c.isNull(i)) entity.layoutName = c.getString(i);
            i++;
            entity.settingValue = c.isNull(i) ? null : c.getString(i);
        }

        @Override
        public String[] getColumns() {
            return COLUMNS;
        }

        @Override
        public InternalContract.WidgetSetting newEntity() {
            return new InternalContract.WidgetSetting();
        }
    }

    @Override
    public InternalContract.WidgetSetting mergeValues(InternalContract.WidgetSetting entity, ContentValues values) {
        // Fields whose column key is absent are kept; a key present with a null value sets the
        // field to null.
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("appwidget_id")) {
            entity.appWidgetId = values.getAsLong("appwidget_id");
        }
        if (values.containsKey("type")) {
            entity.widgetType = values.getAsInteger("type");
        }
        if (values.containsKey("key")) {
            entity.layoutName = values.getAsString("key");
        }
        if (values.containsKey("value")) {
            entity.settingValue = values.getAsString("value");
        }
        return entity;
    }

    @Override
    public ContentValues fillValues(InternalContract.WidgetSetting entity, ContentValues values, boolean nullAsDefined) {
        // _id goes in only when rowId is set. The other columns follow nullAsDefined: when it is
        // true, null fields are skipped; when it is false, they are written as SQL null.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!nullAsDefined || entity.appWidgetId != null) {
            values.put("appwidget_id", entity.appWidgetId);
        }
        if (!nullAsDefined || entity.widgetType != null) {
            values.put("type", entity.widgetType);
        }
        if (!nullAsDefined || entity.layoutName != null) {
            values.put("key", entity.layoutName);
        }
        if (!nullAsDefined || entity.settingValue != null) {
            values.put("value", entity.settingValue);
        }
        return values;
    }

    @Override
    public ContentValues fillValuesFiltered(InternalContract.WidgetSetting entity, ContentValues values, boolean nullAsDefined, Set<String> filteringColumns) {
        // Applies the fillValues rules and then keeps only columns named in filteringColumns, with
        // null meaning all. E.g. {key, value} writes at most key and value.
        if (entity.rowId != null && (filteringColumns == null || filteringColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!nullAsDefined || entity.appWidgetId != null) && (filteringColumns == null || filteringColumns.contains("appwidget_id"))) {
            values.put("appwidget_id", entity.appWidgetId);
        }
        if ((!nullAsDefined || entity.widgetType != null) && (filteringColumns == null || filteringColumns.contains("type"))) {
            values.put("type", entity.widgetType);
        }
        if ((!nullAsDefined || entity.layoutName != null) && (filteringColumns == null || filteringColumns.contains("key"))) {
            values.put("key", entity.layoutName);
        }
        if ((!nullAsDefined || entity.settingValue != null) && (filteringColumns == null || filteringColumns.contains("value"))) {
            values.put("value", entity.settingValue);
        }
        return values;
    }
}
