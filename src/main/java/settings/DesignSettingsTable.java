/*
 * Runs delete, insert, query and upsert operations on the design_settings table, keyed by IDs
 * taken from content URI path segments. Each method reads segment 2 as main_id, segment 3 as
 * secondary_id and, for key-level calls, segment 4 as key. It then builds a WHERE clause that
 * binds those IDs first and ANDs any caller selection after them. The upsert tries an update and
 * falls back to insertSetting when no row changed, so both rely on the same segment layout and on
 * a type value being present.
 */
package settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.BuildConfigReader;

public class DesignSettingsTable {

    public int deleteByMainAndSecondary(SQLiteOpenHelper helper, Uri uri, String selection, String[] selectionArgs) {
        List<String> paths = uri.getPathSegments();
        String mainId = paths.get(2);
        String secondaryId = paths.get(3);

        // The ID arguments go first because their placeholders come first in the WHERE clause;
        // caller arguments are appended after them to match the selection's placeholders.
        List<String> args = new ArrayList<>(Arrays.asList(new String[] { mainId, secondaryId }));
        String where;
        // Example: selection "type=?" with args ["int"] gives "(main_id=? AND secondary_id=?) AND
        // (type=?)" bound to [M, S, int]. The parentheses keep an OR in the selection from
        // escaping the ID filter.
        if (TextUtils.isEmpty(selection)) {
            where = "main_id=? AND secondary_id=?";
        } else {
            where = "(main_id=? AND secondary_id=?) AND (" + selection + ")";
            if (selectionArgs != null && selectionArgs.length > 0) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }

        // Returns the number of rows deleted.
        return helper.getWritableDatabase().delete("design_settings", where, args.toArray(new String[args.size()]));
    }

    /**
     * Same as deleteByMainAndSecondary, but narrowed to the one key taken from segment 4.
     */
    public int deleteByMainSecondaryAndKey(SQLiteOpenHelper helper, Uri uri, String selection, String[] selectionArgs) {
        List<String> paths = uri.getPathSegments();
        String mainId = paths.get(2);
        String secondaryId = paths.get(3);
        String key = paths.get(4);

        List<String> args = new ArrayList<>(Arrays.asList(new String[] { mainId, secondaryId, key }));
        String where;
        if (TextUtils.isEmpty(selection)) {
            where = "main_id=? AND secondary_id=? AND key=?";
        } else {
            where = "(main_id=? AND secondary_id=? AND key=?) AND (" + selection + ")";
            if (selectionArgs != null && selectionArgs.length > 0) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }

        return helper.getWritableDatabase().delete("design_settings", where, args.toArray(new String[args.size()]));
    }

    public long insertSetting(SQLiteOpenHelper helper, Uri uri, ContentValues values) {
        List<String> paths = uri.getPathSegments();
        String mainId = paths.get(2);
        String secondaryId = paths.get(3);
        String key = paths.get(4);

        // Works on a copy so the caller's ContentValues are not changed; ID columns already
        // present in it take precedence over the URI segments.
        ContentValues vals = new ContentValues(values);
        if (!values.containsKey("main_id")) {
            vals.put("main_id", mainId);
        }
        if (!values.containsKey("secondary_id")) {
            vals.put("secondary_id", secondaryId);
        }
        if (!values.containsKey("key")) {
            vals.put("key", key);
        }
        // A row without type is rejected before any database access.
        if (!values.containsKey("type")) {
            throw new IllegalArgumentException("require type value");
        }
        // SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails.
        return helper.getWritableDatabase().insert("design_settings", null, vals);
    }

    public Cursor queryByMainAndSecondary(SQLiteOpenHelper helper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> paths = uri.getPathSegments();
        String mainId = paths.get(2);
        String secondaryId = paths.get(3);

        List<String> args = new ArrayList<>(Arrays.asList(new String[] { mainId, secondaryId }));
        String where;
        if (TextUtils.isEmpty(selection)) {
            where = "main_id=? AND secondary_id=?";
        } else {
            where = "(main_id=? AND secondary_id=?) AND (" + selection + ")";
            if (selectionArgs != null && selectionArgs.length > 0) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }

        // The returned Cursor belongs to the caller, who must close it.
        return helper.getWritableDatabase().query("design_settings", projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
    }

    public Cursor queryByMainSecondaryAndKey(SQLiteOpenHelper helper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> paths = uri.getPathSegments();
        String mainId = paths.get(2);
        String secondaryId = paths.get(3);
        String key = paths.get(4);

        List<String> args = new ArrayList<>(Arrays.asList(new String[] { mainId, secondaryId, key }));
        String where;
        if (TextUtils.isEmpty(selection)) {
            where = "main_id=? AND secondary_id=? AND key=?";
        } else {
            where = "(main_id=? AND secondary_id=? AND key=?) AND (" + selection + ")";
            if (selectionArgs != null && selectionArgs.length > 0) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }

        return helper.getWritableDatabase().query("design_settings", projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
    }

    /**
     * Updates the row matching the three URI IDs plus any extra selection. If nothing matched, it
     * inserts a new row from the same values and returns 1 when that insert succeeds.
     */
    public int updateOrInsertSetting(SQLiteOpenHelper helper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> paths = uri.getPathSegments();
        String mainId = paths.get(2);
        String secondaryId = paths.get(3);
        String key = paths.get(4);

        // Checked before the update, so type is required on both the update and the insert path.
        if (!values.containsKey("type")) {
            throw new IllegalArgumentException("require type value");
        }

        List<String> args = new ArrayList<>(Arrays.asList(new String[]{ mainId, secondaryId, key }));
        String where = "main_id=? AND secondary_id=? AND key=?";
        if (!TextUtils.isEmpty(selection)) {
            where = "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null && selectionArgs.length > 0) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        // The update writes values as given; the ID columns enter only through the WHERE clause.
        int cnt = helper.getWritableDatabase().update("design_settings", values, where, args.toArray(new String[args.size()]));
        if (cnt == 0) {
            Uri insertUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(BuildConfigReader.providerAuthorityInternal)
                    .appendPath("put")
                    .appendPath(mainId)
                    .appendPath(secondaryId)
                    .appendPath(key)
                    .build();
            ContentValues vals = new ContentValues(values);
            // The IDs are forced from the URI so the inserted row matches what the update looked
            // for.
            vals.put("main_id", mainId);
            vals.put("secondary_id", secondaryId);
            vals.put("key", key);
            long insert = insertSetting(helper, uri, vals);
            // A row ID above zero counts as one affected row; a -1 failure leaves cnt at 0.
            if (insert > 0) {
                cnt = 1;
            }
        }
        return cnt;
    }

}
