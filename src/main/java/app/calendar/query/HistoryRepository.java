/*
 * Reads and writes four kinds of usage history (icons, free-text input, event marks and share
 * members) through the DAO layer and content-provider batches. Each save method first calls its
 * matching find method. It then either updates the row it found or inserts a new one, and turns
 * the batch result into a row id, or null on failure. Icon and mark saves that insert a new row
 * then reload the whole list, newest first, and delete every row past the first six. Every query
 * closes its cursor in a finally block, so callers only ever get plain models or lists.
 */
package app.calendar.query;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.IconHistoryDao;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.open.db.dao.MarkHistoryDao;
import com.quatefen.open.db.dao.ShareMemberHistoryDao;
import com.quatefen.sdk_ui.model.EventMark;

import calendar.model.MarkerShape;

import types.SourceType;
import types.TextField;

import app.dao.BatchResult;
import app.dao.BaseModel;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;

import java.util.ArrayList;
import java.util.List;

public class HistoryRepository {

    /**
     * アイコン履歴の閾値
     */
    private static final int ICON_HISTORY_LIMIT = 6;

    /**
     * マーク履歴の閾値
     */
    private static final int MARK_HISTORY_LIMIT = 6;

    /**
     * 使用された新しい順に並べて返す
     * @param context コンテキスト
     * @return アイコン履歴
     */
    public static List<InternalContract.IconHistory> getIconHistories(final Context context) {
        // Stays empty, not null, when the provider returns no cursor.
        List<InternalContract.IconHistory> result = new ArrayList<>();
        TypedCursor<InternalContract.IconHistory> cursor = null;
        try {
            IconHistoryDao dao =
                    (IconHistoryDao) DaoManager.getDao(InternalContract.IconHistory.class);
            // No selection, so every row is read. The descending reference_time sort puts the
            // newest first, and the eviction in saveIconHistory relies on that order to pick the
            // rows to drop.
            cursor = dao.queryTypedContext(
                    context,
                    dao.defaultUri(),
                    null,
                    null,
                    "reference_time DESC"
                    );
            if(cursor != null) {
                result.addAll(cursor.toList());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Looks up one icon history row by type and name and returns the first match or null. The
     * pack_id clause is added only for a non-empty iconPath, so a null or empty path matches the
     * icon under any pack. No sort order is given, so when several rows match, the provider
     * decides which comes back.
     */
    public static InternalContract.IconHistory findIconHistory(final Context context, final SourceType type, final String iconPath, final String iconName) {
        TypedCursor<InternalContract.IconHistory> cursor = null;
        try {
            String selection = "icon_type=? AND icon_id=?";
            List<String> args = new ArrayList<>();
            // The args list must follow the order of the ? marks in selection, which is why the
            // optional pack id is appended last.
            args.add(type.value());
            args.add(iconName);
            if(!TextUtils.isEmpty(iconPath)) {
                selection +=" AND pack_id=?";
                args.add(iconPath);
            }
            IconHistoryDao dao =
                    (IconHistoryDao) DaoManager.getDao(InternalContract.IconHistory.class);
            cursor = dao.queryTypedContext(
                    context,
                    dao.defaultUri(),
                    selection,
                    args.toArray(new String[args.size()]),
                    null
            );
            // moveToNext positions the cursor on the first row before readEntity; without it no
            // row is read.
            if(cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Finds the input history row for one field type and exact text, or null. The field value is
     * converted with String.valueOf because selection arguments are strings.
     */
    public static InternalContract.InputHistory findInputHistory(final Context context, final TextField field, final String text) {
        TypedCursor<InternalContract.InputHistory> cursor = null;
        try {
            InputHistoryDao dao =
                    (InputHistoryDao) DaoManager.getDao(InternalContract.InputHistory.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(),
                    "type=? AND text=?",
                    new String[]{String.valueOf(field.value()), text},
                    null
            );
            if(cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * 使用された新しい順に並べて返す
     * @param context コンテキスト
     * @return マーク履歴
     */
    public static List<InternalContract.MarkHistory> getMarkHistories(final Context context) {
        // Empty list if the provider returns no cursor. Otherwise every row, newest reference_time
        // first, which saveMarkHistory uses to pick the rows to evict.
        List<InternalContract.MarkHistory> result = new ArrayList<>();
        TypedCursor<InternalContract.MarkHistory> cursor = null;
        try {
            MarkHistoryDao dao =
                    (MarkHistoryDao) DaoManager.getDao(InternalContract.MarkHistory.class);
            cursor = dao.queryTypedContext(
                    context,
                    dao.defaultUri(),
                    null,
                    null,
                    "reference_time DESC");
            if(cursor != null) {
                result.addAll(cursor.toList());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Finds the mark history row that matches text, shape, color code and all three ARGB colors,
     * or returns null. A null or empty part becomes an IS NULL test rather than being skipped, so
     * a mark with no shape only matches rows with no shape. This null handling mirrors how
     * saveMarkHistory stores each column, which lets a later save find the earlier row.
     */
    public static InternalContract.MarkHistory findMarkHistory(final Context context, final String text, final MarkerShape shape, final EventMark.ColorCode code, final EventMark.ColorArgb argb) {
        TypedCursor<InternalContract.MarkHistory> cursor = null;
        try {
            // conditions and args grow together, one arg per ? added, so they stay aligned once
            // the conditions are joined with AND.
            final List<String> conditions = new ArrayList<>();
            final List<String> args = new ArrayList<>();
            if(TextUtils.isEmpty(text)) {
                conditions.add("text IS NULL");
            } else {
                conditions.add("text=?");
                args.add(text);
            }
            if(shape == null) {
                conditions.add("shape IS NULL");
            } else {
                conditions.add("shape=?");
                args.add(shape.value());
            }
            // A missing color code also accepts color_fill of 0, so a row stored with fill false
            // still matches a mark that has no code.
            if(code == null) {
                conditions.add("color_id IS NULL");
                conditions.add("(color_fill IS NULL OR color_fill=0)");
            } else {
                if(TextUtils.isEmpty(code.code)) {
                    conditions.add("color_id IS NULL");
                } else {
                    conditions.add("color_id=?");
                    args.add(code.code);
                }
                if(code.enabled == null) {
                    conditions.add("(color_fill IS NULL OR color_fill=0)");
                } else {
                    conditions.add("color_fill=?");
                    // The fill flag is compared as the text 1 or 0.
                    args.add(code.enabled ? "1" : "0");
                }
            }
            if(argb == null) {
                conditions.add("color_argb_frame IS NULL");
                conditions.add("color_argb_background IS NULL");
                conditions.add("color_argb_foreground IS NULL");
            } else {
                if(argb.red == null) {
                    conditions.add("color_argb_frame IS NULL");
                } else {
                    conditions.add("color_argb_frame=?");
                    // Colors are compared as hex text, the same form saveMarkHistory writes. For
                    // example, 255 becomes ff and a negative int such as 0xFF000000 becomes
                    // ff000000.
                    args.add(Integer.toHexString(argb.red));
                }
                if(argb.green == null) {
                    conditions.add("color_argb_background IS NULL");
                } else {
                    conditions.add("color_argb_background=?");
                    args.add(Integer.toHexString(argb.green));
                }
                if(argb.blue == null) {
                    conditions.add("color_argb_foreground IS NULL");
                } else {
                    conditions.add("color_argb_foreground=?");
                    args.add(Integer.toHexString(argb.blue));
                }
            }
            MarkHistoryDao dao =
                    (MarkHistoryDao) DaoManager.getDao(InternalContract.MarkHistory.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(),
                    TextUtils.join(" AND ", conditions),
                    args.toArray(new String[args.size()]),
                    null
            );
            if(cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Finds the history row for one account, or null. Only the account is matched, so the member
     * id, name and email play no part.
     */
    public static InternalContract.ShareMemberHistory findShareMemberHistory(final Context context, final String share) {
        TypedCursor<InternalContract.ShareMemberHistory> cursor = null;
        try {
            ShareMemberHistoryDao dao =
                    (ShareMemberHistoryDao) DaoManager.getDao(InternalContract.ShareMemberHistory.class);
            cursor = dao.queryTypedContext(
                    context,
                    dao.defaultUri(),
                    "account=?",
                    new String[]{share},
                    null
            );
            if(cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * アイコンをアイコン履歴に登録する。
     * 既存アイコンは時刻に置き換えする。設定可能な最大数を超えた場合、古い順に削除する
     * @param context コンテキスト
     * @param iconPath アイコン履歴を登録するアイコンのパックID
     * @param iconName アイコン履歴を登録するアイコンの名前
     * @return 登録（置き換え）されたアイコン履歴ID。nullの場合は失敗
     */
    public static Long saveIconHistory(final Context context, SourceType type, final String iconPath, final String iconName) {
        // The lookup decides the path: a found row is overwritten in place with a new timestamp;
        // otherwise a new row is inserted.
        BaseModel current = findIconHistory(context, type, iconPath, iconName);
        Long rowId = current == null ? null : current.rowId;
        DataGateway builder = DaoManager.newBatchBuilder();
        InternalContract.IconHistory model = new InternalContract.IconHistory();
        model.iconType = type.value();
        model.iconPath = iconPath;
        model.iconName = iconName;
        model.usedAt = System.currentTimeMillis();
        if(rowId == null) {
            builder.insertModel(model);
        } else {
            builder.updateModelById(model, rowId);
        }
        // The insert or the update is the only operation in this batch, so index 0 of the result
        // is read below.
        BatchResult result = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        if(rowId == null) {
            Uri uri = result == null ? null : result.getUri(0);
            // An insert yields a URI whose last segment is the new id. A missing result or URI
            // gives -1, which the next line turns into null.
            Long nid = uri == null ? -1 : ContentUris.parseId(uri);
            rowId = nid >= 0 ? nid : null;
            // Trimming runs only after an insert, since an update does not add a row.
            List<InternalContract.IconHistory> icons = getIconHistories(context);
            if(icons != null && icons.size() > ICON_HISTORY_LIMIT) {
                StringBuilder place = new StringBuilder();
                List<String> args = new ArrayList<>();
                // Example: with 8 rows, subList(6, 8) holds the two oldest. args then gets their
                // two ids and place becomes ?,?, before the trailing comma is removed.
                for(InternalContract.IconHistory it : icons.subList(ICON_HISTORY_LIMIT, icons.size())) {
                    args.add(it.rowId.toString());
                    place.append("?,");
                }
                // The size check above ensures at least one ? was appended, so removing the last
                // character leaves a well-formed IN list.
                place.deleteCharAt(place.length()-1);
                builder = DaoManager.newBatchBuilder();
                builder.deleteRowsWhere(DaoManager.getDao(InternalContract.IconHistory.class), BaseColumns._ID+" IN ("+place.toString()+")", args.toArray(new String[args.size()]));
                builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
            }
        } else {
            // For an update, a non-null result at index 0 counts as success and keeps the known
            // id; otherwise null reports failure.
            Object applied = result == null ? null : result.getResult(0);
            rowId = applied != null ? rowId : null;
        }
        return rowId;
    }

    /**
     * Inserts or refreshes the input history row for this field and text. It follows the same
     * find-then-insert-or-update path and id handling as saveIconHistory, but puts no cap on the
     * number of rows.
     */
    public static Long saveInputHistory(final Context context, final TextField field, final String text) {
        BaseModel current = findInputHistory(context, field, text);
        Long rowId = current == null ? null : current.rowId;
        DataGateway builder = DaoManager.newBatchBuilder();
        InternalContract.InputHistory model = new InternalContract.InputHistory();
        model.type = field.value();
        model.text = text;
        model.usedAt = System.currentTimeMillis();
        if(rowId == null) {
            builder.insertModel(model);
        } else {
            builder.updateModelById(model, rowId);
        }
        BatchResult result = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        if(rowId == null) {
            Uri uri = result == null ? null : result.getUri(0);
            Long nid = uri == null ? -1 : ContentUris.parseId(uri);
            rowId = nid >= 0 ? nid : null;
        } else {
            Object applied = result == null ? null : result.getResult(0);
            rowId = applied != null ? rowId : null;
        }
        return rowId;
    }

    /**
     * マークをマーク履歴に登録する。
     * 既存のマークは時刻に置き換えする。設定可能な最大数を超えた場合、古い順に削除する
     * @param context コンテキスト
     * @param text マークのテキスト
     * @param shape マークの形
     * @param code マークの色コード
     * @param argb マークのARGB値
     * @return 登録（置き換え）されたマーク履歴ID。nullの場合は失敗
     */
    public static Long saveMarkHistory(final Context context, final String text, final MarkerShape shape, final EventMark.ColorCode code, final EventMark.ColorArgb argb) {
        // Same flow as saveIconHistory, keyed on the full mark description.
        BaseModel current = findMarkHistory(context, text, shape, code, argb);
        Long rowId = current == null ? null : current.rowId;
        DataGateway builder = DaoManager.newBatchBuilder();
        InternalContract.MarkHistory model = new InternalContract.MarkHistory();
        // Each column is normalized the way findMarkHistory queries it: empty text and an empty
        // color code become null, and colors are stored as hex text.
        model.text = TextUtils.isEmpty(text) ? null : text;
        model.shape = shape == null ? null : shape.value();
        model.colorId = code == null || TextUtils.isEmpty(code.code) ? null : code.code;
        // When a code is present, a null enabled flag is stored as null, which findMarkHistory
        // treats the same as 0.
        model.colorFill = code == null ? null : code.enabled;
        model.colorArgbFrame = argb == null || argb.red == null ? null : Integer.toHexString(argb.red);
        model.colorArgbBackground = argb == null || argb.green == null ? null : Integer.toHexString(argb.green);
        model.colorArgbForeground = argb == null || argb.blue == null ? null : Integer.toHexString(argb.blue);
        model.referenceTime = System.currentTimeMillis();
        if(rowId == null) {
            builder.insertModel(model);
        } else {
            builder.updateModelById(model, rowId);
        }
        BatchResult result = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        if(rowId == null) {
            Uri uri = result == null ? null : result.getUri(0);
            Long nid = uri == null ? -1 : ContentUris.parseId(uri);
            rowId = nid >= 0 ? nid : null;
            // After an insert, rows past MARK_HISTORY_LIMIT in newest-first order are deleted in
            // one batch, as in saveIconHistory.
            List<InternalContract.MarkHistory> marks = getMarkHistories(context);
            if(marks != null && marks.size() > MARK_HISTORY_LIMIT) {
                StringBuilder place = new StringBuilder();
                List<String> args = new ArrayList<>();
                for(InternalContract.MarkHistory it : marks.subList(MARK_HISTORY_LIMIT, marks.size())) {
                    args.add(it.rowId.toString());
                    place.append("?,");
                }
                place.deleteCharAt(place.length()-1);
                builder = DaoManager.newBatchBuilder();
                builder.deleteRowsWhere(DaoManager.getDao(InternalContract.MarkHistory.class), BaseColumns._ID+" IN ("+place.toString()+")", args.toArray(new String[args.size()]));
                builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
            }
        } else {
            Object applied = result == null ? null : result.getResult(0);
            rowId = applied != null ? rowId : null;
        }
        return rowId;
    }

    /**
     * Keeps one row per account. An existing row for the account gets the new member id, name,
     * email and share time; otherwise a row is inserted. Returns the row id, or null when the
     * batch gives no insert URI or no update result.
     */
    public static Long saveShareMemberHistory(final Context context, final String account, final String id, final String name, final String email) {
        BaseModel current = findShareMemberHistory(context, account);
        Long rowId = current == null ? null : current.rowId;
        DataGateway builder = DaoManager.newBatchBuilder();
        InternalContract.ShareMemberHistory model = new InternalContract.ShareMemberHistory();
        model.account = account;
        model.memberId = id;
        model.memberName = name;
        model.memberEmail = email;
        model.sharedAt = System.currentTimeMillis();
        if(rowId == null) {
            builder.insertModel(model);
        } else {
            builder.updateModelById(model, rowId);
        }
        BatchResult result = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        if(rowId == null) {
            Uri uri = result == null ? null : result.getUri(0);
            Long nid = uri == null ? -1 : ContentUris.parseId(uri);
            rowId = nid >= 0 ? nid : null;
        } else {
            Object applied = result == null ? null : result.getResult(0);
            rowId = applied != null ? rowId : null;
        }
        return rowId;
    }


}
