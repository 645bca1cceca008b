/*
 * Reads and writes the calendar set, subset and subset tag rows behind the QuatefenContract
 * provider, and folds the joined set data into a per-calendar map of colors and tags. Each getX
 * method rejects a CalendarId with a null type or number and passes its service id and number to
 * the matching queryX method. That method returns the first row matching an equality filter and
 * closes its cursor in a finally block. The update methods first resolve the parent calendar set's
 * row id and return with a debug-only warning when it is absent. They then queue inserts or
 * updates on one DataGateway batch and apply it with a single applyBatch call.
 */
package app.calendar.query;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import app.dao.BaseModel;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;

import calendarset.CalendarSetData;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetTagDao;
import com.quatefen.sdk_provider.CalendarSetDataDao;
import db.CalendarType;
import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;
import calendarfilter.CalendarInfoFactory;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * カレンダーセットに関するヘルパー
 * <ul>
 * <li>カレンダーセット／サブセット／サブセットタグの参照を行う。</li>
 * <li>カレンダーセット／サブセットの更新を行う。</li>
 * </ul>
 */
public class CalendarSetHelper {

    /**
     * Log tag for the debug-only warnings written by the update methods.
     */
    private static final String logTag = "d";

    /**
     * Returns null instead of querying when the id is incomplete; a complete id supplies its
     * type's value as service_id and its number as calendar_id.
     */
    public static QuatefenContract.CalendarSet getCalendarSet(Context context, CalendarId calendarId) {
        if(calendarId == null || calendarId.type == null || calendarId.number == null) {
            return null;
        }
        return queryCalendarSet(context, calendarId.type.value(), calendarId.number);
    }

    /**
     * Binds the long id as its decimal string, so 42 becomes "42", and returns only the first
     * matching row, or null when none match or the cursor is null.
     */
    public static QuatefenContract.CalendarSet queryCalendarSet(Context context, String serviceId, long calendarId) {
        TypedCursor<QuatefenContract.CalendarSet> cursor = null;
        try {
            CalendarSetDao dao = DaoManager.getDao(QuatefenContract.CalendarSet.class);
            String where = "service_id=? AND calendar_id=?";
            String[] selectionArgs = { serviceId, String.valueOf(calendarId) };
            cursor = dao.queryTypedContext(context, dao.defaultUri(), where, selectionArgs, null);
            if(cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
        } finally {
            // Runs after the early return inside try and also when the query throws, so the cursor
            // is closed on every path.
            if(cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Same guard as getCalendarSet; calendarSetId is the set's row id, as the update methods read
     * it from rowId, not the set's calendar_id.
     */
    public static QuatefenContract.CalendarSubSet getCalendarSubSet(Context context, long calendarSetId, CalendarId calendarId) {
        if(calendarId == null || calendarId.type == null || calendarId.number == null) {
            return null;
        }
        return queryCalendarSubSet(context, calendarSetId, calendarId.type.value(), calendarId.number);
    }

    /**
     * Narrows the lookup to one set's rows, so the same service and calendar pair can have a
     * separate subset row under each set.
     */
    public static QuatefenContract.CalendarSubSet queryCalendarSubSet(Context context, long calendarSetId, String serviceId, long calendarId) {
        TypedCursor<QuatefenContract.CalendarSubSet> cursor = null;
        try {
            CalendarSubSetDao dao = DaoManager.getDao(QuatefenContract.CalendarSubSet.class);
            String where = "calendar_set_id=? AND service_id=? AND calendar_id=?";
            String[] selectionArgs = { String.valueOf(calendarSetId), serviceId, String.valueOf(calendarId)};
            cursor = dao.queryTypedContext(context, dao.defaultUri(), where, selectionArgs, null);
            if(cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Same guard; tag is passed through unchanged and becomes the last selection argument.
     */
    public static QuatefenContract.CalendarSubSetTag getCalendarSubSetTag(Context context, long calendarSetId, CalendarId calendarId, String tag) {
        if(calendarId == null || calendarId.type == null || calendarId.number == null) {
            return null;
        }
        return queryCalendarSubSetTag(context, calendarSetId, calendarId.type.value(), calendarId.number, tag);
    }

    /**
     * Matches on all four columns and returns the first hit or null.
     */
    public static QuatefenContract.CalendarSubSetTag queryCalendarSubSetTag(Context context, long calendarSetId, String serviceId, long calendarId, String tag) {
        TypedCursor<QuatefenContract.CalendarSubSetTag> cursor = null;
        try {
            CalendarSubSetTagDao dao = DaoManager.getDao(QuatefenContract.CalendarSubSetTag.class);
            String where = "calendar_set_id=? AND service_id=? AND calendar_id=? AND tag=?";
            String[] selectionArgs = { String.valueOf(calendarSetId), serviceId, String.valueOf(calendarId), tag };
            cursor = dao.queryTypedContext(context, dao.defaultUri(), where, selectionArgs, null);
            if(cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns null for an incomplete id, while queryVisibleSubSets returns an empty map when
     * nothing matches, so callers must handle both results.
     */
    public static Map<CalendarFilter, Set<CalendarInfo>> getVisibleSubSets(Context context, CalendarId calendarId) {
        if(calendarId == null || calendarId.type == null || calendarId.number == null) {
            return null;
        }
        return queryVisibleSubSets(context, calendarId.type.value(), calendarId.number);

    }

    /**
     * 指定のカレンダーセットに関連する表示カレンダーの一覧を取得する。
     * @param serviceId カレンダーセットのサービスID
     * @param calendarId カレンダーセットのカレンダーID
     * @return 表示カレンダーの一覧
     */
    public static Map<CalendarFilter, Set<CalendarInfo>> queryVisibleSubSets(Context context, String serviceId, long calendarId) {
        // LinkedHashMap keeps the filters in cursor order, which the sort below fixes by service
        // id and then calendar id.
        final Map<CalendarFilter, Set<CalendarInfo>> result = new LinkedHashMap<CalendarFilter, Set<CalendarInfo>>();
        // One entity object is reused for every row; bindEntity overwrites its fields, so a value
        // read from it is valid only for the row being processed.
        final CalendarSetData calendarSetData = new CalendarSetData();
        final CalendarSetDataDao calendarSetDataDao = DaoManager.getDao(CalendarSetData.class);
        TypedCursor<CalendarSetData> cursor = null;
        try {
            // Keeps the rows of each subset together and, within a group, puts non-null visible
            // values first and true before false; rows whose visible is true, null and false come
            // out as true, false, null.
            String sortOrder = "calendar_sub_sets.service_id"
                    +",calendar_sub_sets.calendar_id"
                    +",calendar_sub_sets.visible IS NULL ASC"
                    +",calendar_sub_sets.visible DESC";
            cursor = calendarSetDataDao.queryTypedContext(context, calendarSetDataDao.getCalendarSetUri(serviceId, calendarId), null, null, sortOrder);
            while(cursor != null && cursor.moveToNext()) {
                cursor.bindEntity(calendarSetData);
                // The key is built from the row's calendar type and id, so every row of one subset
                // lands in the same entry.
                CalendarFilter filter = new CalendarId(calendarSetData.calendarType, calendarSetData.calendarId).toKeyPair();
                CalendarType baseType = CalendarType.valueOfSelf(calendarSetData.calendarType);
                // May be null; an entry is created only when something is added, so a subset with
                // neither a checked row nor a checked tag gets no key.
                Set<CalendarInfo> info = result.get(filter);
                // A null checked counts as unchecked; a checked row adds an entry with an empty
                // name and the row's color.
                if(calendarSetData.checked != null && calendarSetData.checked) {
                    if(info == null) {
                        info = new LinkedHashSet<CalendarInfo>();
                        result.put(filter, info);
                    }
                    info.add(CalendarInfoFactory.create("", calendarSetData.color));
                }
                // 祝日・六曜などの種別を除き、表示可能な種別の場合のみタグの表示状態を見る。
                if(!CalendarType.NATIONAL_HOLIDAY.equals(baseType)
                        && !CalendarType.ROKUYO.equals(baseType)
                        && !CalendarType.OLDCAL.equals(baseType)
                        && !CalendarType.ISLAMICCAL.equals(baseType)
                        && !CalendarType.WEEKNUM.equals(baseType)
                        && !CalendarType.MOONAGE.equals(baseType)
                        && CompareUtils.containsValue(baseType, CalendarType.DISPLAYABLE)) {
                    // A null tagChecked counts as unchecked; a checked tag adds its own name and
                    // color to the same set, where an info equal to one already present is not
                    // added twice.
                    if(calendarSetData.tagChecked != null && calendarSetData.tagChecked) {
                        if(info == null) {
                            info = new LinkedHashSet<CalendarInfo>();
                            result.put(filter, info);
                        }
                        info.add(CalendarInfoFactory.create(calendarSetData.tagName, calendarSetData.tagColor));
                    }
                }
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        // Empty, never null, when the cursor is null or yields no rows.
        return result;
    }

    /**
     * 表示カレンダー全体の可視状態を切り替える。
     * <ul>
     * <li>visibleに{@code true}を指定した場合、対象以外の表示カレンダーは非表示（一つもレコードが無い含む）状態になる。</li>
     * <li>visibleに{@code false}を指定した場合、対象の表示カレンダーが非表示（一つもレコードが無い含む）状態になる。</li>
     * </ul>
     * @param calendarId 対象の表示カレンダーID
     */
    public static void updateCalendarSetVisibility(Context context, CalendarId calendarId, boolean visible) {
        // A null id makes the method do nothing, without a log entry.
        if(calendarId != null) {
            BaseModel calendarSet = getCalendarSet(context, calendarId);
            Long rowId = calendarSet == null ? null : calendarSet.rowId;
            // Covers both a missing set and a set read back without a row id.
            if(rowId == null) {
                if(BuildConfigReader.debug) {
                    Log.w(logTag, String.format("Missing calendar set. [sid=%s, cid=%s]", calendarId.type, calendarId.number));
                }
                return;
            }
            // Both updates below are queued on this batch and sent only by applyBatch, in queue
            // order: the others are hidden first, then the target is written.
            DataGateway batch = DaoManager.newBatchBuilder();
            QuatefenContract.CalendarSet set;
            // 対象の表示カレンダー以外をすべて非表示にする。
            set = new QuatefenContract.CalendarSet();
            set.visible = false;
            // Targets every other set whose visible is not 0, so rows already stored as 0 are left
            // out; when visible is false, the second step hides the target too.
            batch.setFlagWhere(set, true, "_id<>? AND visible<>?", new String[] { String.valueOf(rowId), String.valueOf(0) });
            // 対象の表示カレンダーを設定された値に更新する。
            set = new QuatefenContract.CalendarSet();
            set.visible = visible;
            // The bulk update above excludes this row by _id, so the two queued steps never write
            // the same row.
            batch.setFlagById(set, true, rowId);
            batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        }
    }

    /**
     * 表示カレンダーのサブセット、及びサブセットタグの順序を更新する。
     * <ul>
     * <li>対象のレコードが無い場合でも、ここで自動で作成する。</li>
     * <li>subSetIdには、calendar_sub_sets.service_idとcalendar_sub_sets.calendar_idの組合せのIDを指定する。</li>
     * </ul>
     * @param calendarId 対象の表示カレンダーID
     * @param subSetId 対象のサブセットID
     * @param tag 対象のサブセットタグID
     */
    public static void updateSubSetOrder(Context context, CalendarId calendarId, CalendarId subSetId, String tag, int order) {
        // Resolves the parent set's row id; the subset and tag rows below are keyed by it.
        BaseModel calendarSet = getCalendarSet(context, calendarId);
        Long calendarSetId = calendarSet == null ? null : calendarSet.rowId;
        if(calendarSetId == null) {
            if(BuildConfigReader.debug) {
                Log.w(logTag, String.format("Missing calendar set. [sid=%s, cid=%s]", calendarId.type, calendarId.number));
            }
            return;
        }
        // A null tag sets the subset row's order; any other tag sets that tag's order under the
        // subset.
        if(tag == null) {
            // サブセット
            // 対象のレコードを作成または更新する。
            DataGateway batch = DaoManager.newBatchBuilder();
            // subSetId supplies the subset's service id from its type and its calendar id from its
            // number, and both are dereferenced without a guard.
            BaseModel calendarSubSet = getCalendarSubSet(context, calendarSetId, subSetId);
            Long subSetRowId = calendarSubSet == null ? null : calendarSubSet.rowId;
            QuatefenContract.CalendarSubSet set = new QuatefenContract.CalendarSubSet();
            set.setId = calendarSetId;
            set.subSetName = subSetId.type.value();
            set.calendarId = subSetId.number;
            set.subSetOrder = order;
            // A new subset row starts hidden with the given order; an existing one is updated by
            // its row id.
            if(subSetRowId == null) { if(set.visible == null) set.visible = false; batch.insertModel(set); }
            else { batch.setFlagById(set, true, subSetRowId); }
            batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        } else {
            // サブセットタグ
            // 対象のレコードを作成または更新する。
            BaseModel calendarSubSet = getCalendarSubSet(context, calendarSetId, subSetId);
            Long subSetRowId = calendarSubSet == null ? null : calendarSubSet.rowId;
            BaseModel calendarSubSetTag = getCalendarSubSetTag(context, calendarSetId, subSetId, tag);
            Long subSetTagId = calendarSubSetTag == null ? null : calendarSubSetTag.rowId;
            // All writes of the tag path share this batch, so a missing subset row and its tag are
            // both created by one applyBatch call.
            DataGateway batch = DaoManager.newBatchBuilder();
            // カレンダーサブセットのレコードがない場合、同時に非表示状態で作成する。
            if(subSetRowId == null) {
                // When queued, this insert is the first operation on the batch, at position 0.
                QuatefenContract.CalendarSubSet set = new QuatefenContract.CalendarSubSet();
                set.setId = calendarSetId;
                set.subSetName = subSetId.type.value();
                set.calendarId = subSetId.number;
                set.visible = false;
                // A subset created only to hold a tag starts hidden with order 0.
                set.subSetOrder = 0;
                batch.insertModel(set);
            }
            // サブセットタグの優先順を指定された値に更新する。
            QuatefenContract.CalendarSubSetTag set = new QuatefenContract.CalendarSubSetTag();
            set.subSetId = calendarSetId;
            // Null when the subset row does not exist yet; that case goes through the
            // back-reference insert below.
            set.calendarId = subSetRowId;
            set.tagName = subSetId.type.value();
            set.tagTime = subSetId.number;
            set.tagValue = tag;
            set.tagOrder = order;
            // サブセットレコードの有無によって処理が異なってくる。
            if(subSetRowId == null) {
                // サブセットレコードがない場合
                ContentValues values = new ContentValues();
                // Pairs calendar_sub_set_id with 0, the batch position of the subset insert queued
                // above, because no subset row id exists yet.
                values.put("calendar_sub_set_id", 0);
                if(set.visible == null) set.visible = false;
                batch.insertModelWithBackReferences(set, values);
            } else if(subSetTagId == null) {
                // サブセットレコードはあるが、サブセットタグがない場合
                if(set.visible == null) set.visible = false;
                // The subset exists but the tag does not, so a plain insert carrying the existing
                // subset row id is queued.
                batch.insertModel(set);
            } else {
                // Both rows exist, so only the tag row is updated by its id and the subset row is
                // left untouched.
                batch.setFlagById(set, true, subSetTagId);
            }
            batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        }
    }

    /**
     * 表示カレンダーのサブセット、及びサブセットタグの可視状態を切り替える。
     * @param calendarId 対象の表示カレンダーID
     * @param subSetId 対象のサブセットID
     * @param tag 対象のサブセットタグID
     */
    public static void updateSubSetVisibility(Context context, CalendarId calendarId, CalendarId subSetId, String tag, boolean visible) {
        // Without the parent set neither subset nor tag can be keyed, so the call returns without
        // writing.
        BaseModel calendarSet = getCalendarSet(context, calendarId);
        Long calendarSetId = calendarSet == null ? null : calendarSet.rowId;
        if(calendarSetId == null) {
            if(BuildConfigReader.debug) {
                Log.w(logTag, String.format("Missing calendar set. [sid=%s, cid=%s]", calendarId.type, calendarId.number));
            }
            return;
        }
        // Setting a whole subset hides all its tags, and setting a tag hides the subset row, so
        // after either path the subset row and its tags are not visible together.
        if(tag == null) {
            // サブセット
            // 対象のレコードを作成または更新し、可視状態を指定された状態に変更する。
            DataGateway batch = DaoManager.newBatchBuilder();
            BaseModel calendarSubSet = getCalendarSubSet(context, calendarSetId, subSetId);
            Long subSetRowId = calendarSubSet == null ? null : calendarSubSet.rowId;
            QuatefenContract.CalendarSubSet set = new QuatefenContract.CalendarSubSet();
            set.setId = calendarSetId;
            set.subSetName = subSetId.type.value();
            set.calendarId = subSetId.number;
            set.visible = visible;
            // A new subset row gets order 0 when none is set.
            if(subSetRowId == null) { if(set.subSetOrder==null) set.subSetOrder = 0; batch.insertModel(set); }
            else { batch.setFlagById(set, true, subSetRowId); }
            // 配下のサブセットタグをすべて非表示にする。
            QuatefenContract.CalendarSubSetTag update = new QuatefenContract.CalendarSubSetTag();
            update.visible = false;
            // Matches every tag under this set and subset, whether or not the subset row existed
            // before, and is queued after the subset write.
            batch.setFlagWhere(update, true, "calendar_set_id=? AND service_id=? AND calendar_id=?", new String[] { String.valueOf(calendarSetId), subSetId.type.value(), String.valueOf(subSetId.number) });
            batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        } else {
            // サブセットタグ
            // 対象のレコードを取得する。
            BaseModel calendarSubSet = getCalendarSubSet(context, calendarSetId, subSetId);
            Long subSetRowId = calendarSubSet == null ? null : calendarSubSet.rowId;
            BaseModel calendarSubSetTag = getCalendarSubSetTag(context, calendarSetId, subSetId, tag);
            Long tagId = calendarSubSetTag == null ? null : calendarSubSetTag.rowId;
            DataGateway batch = DaoManager.newBatchBuilder();
            // サブセットレコードを非表示状態で作成、または更新する。
            QuatefenContract.CalendarSubSet set = new QuatefenContract.CalendarSubSet();
            set.setId = calendarSetId;
            set.subSetName = subSetId.type.value();
            set.calendarId = subSetId.number;
            // In the tag path the subset row is always written hidden, whatever visible is.
            set.visible = false;
            if(subSetRowId == null) {
                if(set.subSetOrder==null) set.subSetOrder = 0;
                batch.insertModel(set);
            } else {
                batch.setFlagById(set, true, subSetRowId);
            }
            // サブセットタグの可視状態を指定された値にする。
            QuatefenContract.CalendarSubSetTag subSetTag = new QuatefenContract.CalendarSubSetTag();
            subSetTag.subSetId = calendarSetId;
            // Null when the subset row is missing; that case goes through the back-reference
            // insert below.
            subSetTag.calendarId = subSetRowId;
            subSetTag.tagName = subSetId.type.value();
            subSetTag.tagTime = subSetId.number;
            subSetTag.tagValue = tag;
            // Only the tag row carries the requested visibility.
            subSetTag.visible = visible;
            // サブセットレコードの有無によって処理が異なってくる。
            if(subSetRowId == null) {
                // サブセットレコードがない場合
                ContentValues values = new ContentValues();
                // As in updateSubSetOrder, 0 is the position of the subset insert, which is the
                // first operation queued on this batch.
                values.put("calendar_sub_set_id", 0);
                if(subSetTag.tagOrder==null)subSetTag.tagOrder=0;
                batch.insertModelWithBackReferences(subSetTag, values);
            } else if(tagId == null) {
                // サブセットレコードはあるが、タグレコードがない場合
                if(subSetTag.tagOrder==null) subSetTag.tagOrder=0;
                // A missing tag under an existing subset is inserted with order 0 and the
                // requested visibility.
                batch.insertModel(subSetTag);
            } else {
                // タグレコードがあり、可視状態を指定された状態に変更する。
                batch.setFlagById(subSetTag, true, tagId);
            }
            // Applies the queued subset and tag writes with one call.
            batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        }
    }

}
