package app.gcal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalExtendedPropertiesDao;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;

import java.util.HashMap;
import java.util.Map;

import app.dao.TypedCursor;
import app.db.args.SqlUtils;
import calendarsync.CalendarEventUtils;
import app.dao.provider.DaoManager;

/**
 * 拡張属性情報取り出し系
 */
public class ExtendedPropertyQueries {
    /**
     * アイコンマーク情報を取得する
     *
     * @param context コンテキスト
     */
    @Deprecated
    @SuppressLint("MissingPermission")
    public static Map<Long, Pair<EventIcon, EventMark>> getIconMarks(Context context) {
        // Keyed by event id. Only the first entry seen per event is kept.
        Map<Long, Pair<EventIcon, EventMark>> iconMarks = new HashMap<>();
        GcalExtendedPropertiesDao extendedDao = (GcalExtendedPropertiesDao) DaoManager.getDao(GcalContract.ExtendedProperties.class);
        // One object is rebound for every row of both queries below.
        GcalContract.ExtendedProperties property = new GcalContract.ExtendedProperties();
        TypedCursor<GcalContract.ExtendedProperties> cur = null;
        try {
            // 独自形式アイコンマーク読み込み
            cur = extendedDao.queryTypedContext(context, extendedDao.defaultUri(), "name LIKE ? ESCAPE " + SqlUtils.quote(String.valueOf('$')), SqlUtils.toStringArgs("%" + SqlUtils.escapeWildcard("_quatefen_iconmark", '$')), "_id DESC");
            // A null cursor skips the loop and leaves the map unchanged.
            while (cur != null && cur.moveToNext()) {
                cur.bindEntity(property);
                if (!iconMarks.containsKey(property.eventId)) {
                    iconMarks.put(property.eventId, CalendarEventUtils.parseExtendedIconMark(property));
                } // if
            } // while
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        // Events already filled by the first pass are skipped here, so the "_quatefen_iconmark"
        // entries take precedence over "com.quatefen.open/iconmark" ones.
        try {
            // 主流アイコンマーク情報読み込み
            cur = extendedDao.queryTypedContext(context, extendedDao.defaultUri(), "name LIKE ? ESCAPE " + SqlUtils.quote(String.valueOf('$')), SqlUtils.toStringArgs("%" + SqlUtils.escapeWildcard("com.quatefen.open/iconmark", '$')), "_id DESC");
            while (cur != null && cur.moveToNext()) {
                cur.bindEntity(property);
                if (!iconMarks.containsKey(property.eventId)) {
                    iconMarks.put(property.eventId, CalendarEventUtils.parseExtendedIconMark(property));
                } // if
            } // while
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return iconMarks;
    }

    /**
     * 拡張情報の取得
     *
     * @param context コンテキスト
     * @param refId 拡張情報の元となるID
     * @param realName 名前(末尾一致)
     * @return 拡張情報
     */
    @SuppressLint("MissingPermission")
    public static GcalContract.ExtendedProperties getExtendedProperty(Context context, long refId, String realName) {
        GcalExtendedPropertiesDao dao = (GcalExtendedPropertiesDao) DaoManager.getDao(GcalContract.ExtendedProperties.class);
        TypedCursor<GcalContract.ExtendedProperties> cursor = null;
        try {
            // realName is matched as a suffix without escaping, so '%' or '_' inside it act as
            // LIKE wildcards.
            cursor = dao.queryTypedContext(context, dao.defaultUri(),
                    "event_id =? AND name LIKE ?",
                    SqlUtils.toStringArgs(refId, "%" + realName), "_id DESC");
            // Returns the matching row with the largest _id, or null when none matches.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.readEntity();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 拡張情報の取得
     *
     * @param context コンテキスト
     * @param refId 拡張情報の元となるID
     * @return 拡張情報
     */
    @SuppressLint("MissingPermission")
    public static TypedCursor<GcalContract.ExtendedProperties> queryExtendedProperties(Context context, long refId) {
        GcalExtendedPropertiesDao dao = (GcalExtendedPropertiesDao) DaoManager.getDao(GcalContract.ExtendedProperties.class);
        // The caller must close the cursor. A null sort order leaves ordering to the provider.
        return dao.queryTypedContext(context, dao.defaultUri(), "event_id =?", SqlUtils.toStringArgs(refId), null);
    }

    /**
     * 拡張情報の保存
     *
     * @param context コンテキスト
     * @param src 拡張情報
     * @param accountName アカウント名
     * @param accountType アカウント種別
     */
    @SuppressLint("MissingPermission")
    public static void saveExtendedProperties(Context context, GcalContract.ExtendedProperties src, String accountName, String accountType) {
        // src.rowId is not copied, so the insert always creates a new row.
        ContentValues cv = new ContentValues();
        cv.put("event_id", src.eventId);
        cv.put("name", src.propertyName);
        cv.put("value", src.propertyValue);

        GcalExtendedPropertiesDao extendedDao = (GcalExtendedPropertiesDao) DaoManager.getDao(GcalContract.ExtendedProperties.class);
        // setAccount is called only when both name and type are non-empty.
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
            extendedDao.setAccount(accountName, accountType);
        } // if
        // 既存情報をクリア
        String w = "name LIKE ? ESCAPE " + SqlUtils.quote(String.valueOf('$'));
        // Rows named with the "_quatefen_iconmark" suffix are removed for this event in every branch.
        extendedDao.deleteDefault(context, "event_id =? AND " + w,
                  SqlUtils.toStringArgs(src.eventId,
                          "%" + SqlUtils.escapeWildcard("_quatefen_iconmark", '$')));
        // An empty value only deletes existing "com.quatefen.open/iconmark" rows and inserts nothing,
        // which clears the mark.
        if (TextUtils.isEmpty(src.propertyValue)) {
            extendedDao.deleteDefault(context, "event_id =? AND " + w,
                    SqlUtils.toStringArgs(src.eventId,
                            "%" + SqlUtils.escapeWildcard("com.quatefen.open/iconmark", '$')));
        } else if (src.rowId != null) {
            extendedDao.deleteDefault(context, "event_id =? AND " + w,
                    SqlUtils.toStringArgs(src.eventId,
                            "%" + SqlUtils.escapeWildcard("com.quatefen.open/iconmark", '$')));
            extendedDao.insertValuesContext(context, cv);
        } else {
            // Without an id, nothing further is deleted, so older "com.quatefen.open/iconmark" rows
            // remain beside the new one.
            extendedDao.insertValuesContext(context, cv);
        }
    }

}
