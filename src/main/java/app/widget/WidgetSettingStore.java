/*
 * Maps widget-setting URIs onto the widget settings table: each method reads the widget id from
 * path segment 2 and, for key-scoped calls, the key from segment 3, and forces them into the
 * selection or the inserted values. A caller's where clause is ANDed after the URI condition with
 * DatabaseUtils.concatenateWhere, and its arguments follow the URI arguments so placeholders line
 * up. All calls go through the content resolver to the DAO's default URI. update falls back to an
 * insert when no row matched, giving put-like behavior.
 */
package app.widget;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dao.provider.DaoManager;

public class WidgetSettingStore {
	
	public int delete(Context context, Uri uri, String where, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		// Segment 2 is the third path segment: for path /a/b/12 the segments are a, b, 12, so the
		// id is "12"; a shorter path makes List.get throw IndexOutOfBoundsException.
		String appWidgetId = segments.get(2);

		List<String> args = new ArrayList<String>(Arrays.asList(appWidgetId));

		// With an empty where, any selectionArgs are dropped, as there are no caller placeholders
		// to bind.
		String mergedWhere = where;
		if(TextUtils.isEmpty(where)) {
			mergedWhere = "appwidget_id=?";
		} else {
			// Example: where "type=?" with args ["int"] and id "12" gives "(appwidget_id=?) AND
			// (type=?)" with args ["12", "int"].
			mergedWhere = DatabaseUtils.concatenateWhere("appwidget_id=?", where);
			if(selectionArgs != null && selectionArgs.length > 0) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}

		WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
		return context.getContentResolver().delete(dao.defaultUri(),
				mergedWhere,
				args.toArray(new String[args.size()]));
	}
	
	public int deleteByKey(Context context, Uri uri, String where, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		String appWidgetId = segments.get(2);
		// Segment 3, the fourth path segment, is the setting key.
		String _key = segments.get(3);

		// Argument order must match the placeholders: id, then key, then the caller's args.
		List<String> args = new ArrayList<String>(Arrays.asList(appWidgetId, _key));

		String mergedWhere = where;
		if(TextUtils.isEmpty(where)) {
			mergedWhere = "appwidget_id=? AND key=?";
		} else {
			mergedWhere = DatabaseUtils.concatenateWhere("appwidget_id=? AND key=?", where);
			if(selectionArgs != null && selectionArgs.length > 0) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}

		WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
		return context.getContentResolver().delete(dao.defaultUri(),
				mergedWhere,
				args.toArray(new String[args.size()]));
	}
	
	public long insert(Context context, Uri uri, ContentValues values) {
		List<String> segments = uri.getPathSegments();
		String appWidgetId = segments.get(2);
		String _key = segments.get(3);

		// URI values are only defaults: an appwidget_id or key already present in values is kept.
		ContentValues newValues = new ContentValues(values);
		if(!values.containsKey("appwidget_id"))
			newValues.put("appwidget_id", appWidgetId);
		if(!values.containsKey("key"))
			newValues.put("key", _key);

		if(!newValues.containsKey("key")) {
			throw new IllegalArgumentException("require key value");
		}
		// type must come from the caller's values; the URI supplies no default for it.
		if(!values.containsKey("type")) {
			throw new IllegalArgumentException("require type value");
		}

		WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
		Uri result = context.getContentResolver().insert(dao.defaultUri(), newValues);
		// Returns the id parsed from the last segment of the inserted row's URI.
		return android.content.ContentUris.parseId(result);
	}

	public Cursor query(Context context, Uri uri, String[] projection, String where, String[] selectionArgs, String orderBy) {
		List<String> segments = uri.getPathSegments();
		String appWidgetId = segments.get(2);

		List<String> args = new ArrayList<String>(Arrays.asList(appWidgetId));

		String mergedWhere = where;
		if(TextUtils.isEmpty(where)) {
			mergedWhere = "appwidget_id=?";
		} else {
			mergedWhere = DatabaseUtils.concatenateWhere("appwidget_id=?", where);
			if(selectionArgs != null && selectionArgs.length > 0) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}

		WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
		// The cursor is returned as the resolver gave it, possibly null; the caller must close it.
		Cursor cursor = context.getContentResolver().query(dao.defaultUri(),
				projection,
				mergedWhere,
				args.toArray(new String[args.size()]),
				orderBy);
		return cursor;
	}
	
	public Cursor queryByKey(Context context, Uri uri, String[] projection, String where, String[] selectionArgs, String orderBy) {
		List<String> segments = uri.getPathSegments();
		String appWidgetId = segments.get(2);
		String _key = segments.get(3);

		// Same merging as query, with the key pinned in addition to the widget id.
		List<String> args = new ArrayList<String>(Arrays.asList(appWidgetId, _key));

		String mergedWhere = where;
		if(TextUtils.isEmpty(where)) {
			mergedWhere = "appwidget_id=? AND key=?";
		} else {
			mergedWhere = DatabaseUtils.concatenateWhere("appwidget_id=? AND key=?", where);
			if(selectionArgs != null && selectionArgs.length > 0) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		
		WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
		Cursor cursor = context.getContentResolver().query(dao.defaultUri(),
				projection,
				mergedWhere,
				args.toArray(new String[args.size()]),
				orderBy);
		return cursor;
	}

	public int update(Context context, Uri uri, ContentValues values, String where, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		String appWidgetId = segments.get(2);
		String _key = segments.get(3);

		// Checked before any write, so an update without type throws even when a matching row
		// exists.
		if(!values.containsKey("type")) {
			throw new IllegalArgumentException("require type value");
		}

		// The fixed clause is the default and is replaced only when where is non-empty, matching
		// the if/else form of the other methods.
		String mergedWhere = "appwidget_id=? AND key=?";
		List<String> args = new ArrayList<String>(Arrays.asList(appWidgetId, _key));
		if(!TextUtils.isEmpty(where)) {
			mergedWhere = DatabaseUtils.concatenateWhere("appwidget_id=? AND key=?", where);
			if(selectionArgs != null && selectionArgs.length > 0) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}

		WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
		int count = context.getContentResolver().update(dao.defaultUri(),
				values,
				mergedWhere,
				args.toArray(new String[args.size()]));
		// When no row was updated, the values are inserted with id and key from the URI
		// overwriting any given; count becomes 1 only for a positive new row id, otherwise 0 is
		// returned.
		if(count == 0) {
			// 存在しない場合はINSERTを試みる
			new Uri.Builder().scheme("content").authority("agenda.appwidget.example")
				.appendPath("put").appendPath(appWidgetId).appendPath(_key).build();
			ContentValues newValues = new ContentValues(values);
			newValues.put("appwidget_id", appWidgetId);
			newValues.put("key", _key);
			long rowId = ContentUris.parseId(context.getContentResolver().insert(dao.defaultUri(), newValues));
			if(rowId > 0) {
				count = 1;
			}
		}
		return count;
	}
}
