/*
 * Gathers app-wide constants: the runtime permission groups for calendar, storage, location,
 * camera and notifications, a web URL pattern, and the IntentAction table that pairs each intent
 * action string with a numeric ID. The storage group is chosen from the running API level once,
 * when the interface is initialised, so every reader sees the same array. IntentAction ids carry a
 * category bit that isAppId and isSysId test: 0x20000000 for app actions and 0x40000000 for system
 * broadcasts. The four lookup methods translate between an id, an action string and the enum entry
 * by linear scan, falling back to UNKNOWN when nothing matches.
 */
package com.quatefen.open;

import android.Manifest;
import android.os.Build;
import android.util.Patterns;

import app.account.BrandId;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.ExifConfig;

import com.quatefen.open.appwidget.QuatefenWidgetService;
import com.quatefen.open.service.QuatefenHeavyService;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.regex.Pattern;

public interface AppPermissionsAndIds extends ExifConfig {

    /**
     * Interface fields are implicitly public static final, so this value is read once when the
     * interface is initialised, and implementing classes see it as an inherited constant.
     */
    String quatefenName = BrandId.QUATEFEN.value();

    String authority = QuatefenContract.authority;

    /** カレンダーアクセスパーミッション */
    String[] calendarPermissions = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };
    /** ストレージアクセスパーミッション */
    String[] storagePermissions = storagePermissionsForVersion();
    /**
     * Chooses the permissions by API level. From 33 (TIRAMISU) it asks only for READ_MEDIA_IMAGES,
     * from 29 (Q) to 32 only for READ_EXTERNAL_STORAGE, and below 29 for both write and read
     * external storage. As a static interface method it is not inherited by implementers and must
     * be called through the interface name.
     */
    static String[] storagePermissionsForVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else {
            return new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
    }
    /** 位置情報アクセスパーミッション */
    String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /** カメラ利用パーミッション */
    String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };
    /** 通知投稿パーミッション */
    String[] notificationPermissions = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * URLパターン
     */
    interface UrlPattern {
        /**
         * Concatenation uses the WEB_URL regex text and appends an optional trailing slash to it,
         * so the compiled pattern accepts a URL with or without a final "/".
         */
        Pattern webUrlPattern = Pattern.compile(Patterns.WEB_URL + "/?");
    }

    /** インテント一覧 */
    public static enum IntentAction {
        /** 不明 */
        UNKNOWN(-1, null),
        /** OSコール BOOT_COMPLETED */
        BOOT_COMPLETED(1073741825, android.content.Intent.ACTION_BOOT_COMPLETED),
        /** OSコール LOCALE_CHANGED */
        LOCALE_CHANGED(1073741827, android.content.Intent.ACTION_LOCALE_CHANGED),
        /** OSコール PROVIDER_CHANGED */
        PROVIDER_CHANGED(1073741828, android.content.Intent.ACTION_PROVIDER_CHANGED),
        /** OSコール TIME_CHANGED */
        TIME_CHANGED(1073741829, android.content.Intent.ACTION_TIME_CHANGED),
        /** OSコール TIMEZONE_CHANGED */
        TIMEZONE_CHANGED(1073741830, android.content.Intent.ACTION_TIMEZONE_CHANGED),
        /** リマインド承認 */
        REMINDER_DISMISS(536870913, ""),
        /** リマインドイベント */
        REMINDER_EVENT_REMINDER(536870914, BuildConfigReader.actionEventReminder),
        /** 古いリマインダを削除 */
        REMINDER_DISMISS_OLD_REMINDERS(536870915, "removeOldReminders"),
        /** Jorteクラウド 同期（自動） */
        QUATEFEN_CLOUD_SYNC_ALL_AUTO(536870919, "SYNC_ALL_AUTO"),
        /** Jorteクラウド 同期（手動） */
        QUATEFEN_CLOUD_SYNC_ALL_MANUAL(536870920, "SYNC_ALL_MANUAL"),
        /** Jorteクラウド カレンダーアップロード */
        QUATEFEN_CLOUD_UPLOAD_CALENDAR(536870921, "SYNC_CALENDAR"),
        /** Jorteクラウド イベントアップロード */
        QUATEFEN_CLOUD_UPLOAD_EVENT(536870922, "UPLOAD_EVENT"),
        /** Jorteクラウド カレンダーダウンロード */
        QUATEFEN_CLOUD_DOWNLOAD_CALENDAR(536870923, "DOWNLOAD_CALENDAR"),
        /** Jorteクラウド サブカレンダーダウンロード */
        QUATEFEN_CLOUD_DOWNLOAD_SUBS_CALENDAR(536870924, "DOWNLOAD_SUBS_CALENDAR"),
        /** Jorteクラウド 所属不明カレンダーダウンロード */
        QUATEFEN_CLOUD_DOWNLOAD_STRAY_CALENDAR(536870925, "DOWNLOAD_STRAY_CALENDAR"),
        /** Jorteクラウド 不要リソース削除 */
        QUATEFEN_CLOUD_CLEANUP_RESOURCES(536870926, "CLEAN_UP_RESOURCES"),
        /** Jorteクラウド 招待ダウンロード */
        QUATEFEN_CLOUD_DOWNLOAD_INVITATIONS(536870927, "DOWNLOAD_INVITATIONS"),
        /** Jorteクラウド エラー（容量超過） */
        QUATEFEN_CLOUD_QUOTA_ERROR(536870928, "QUOTA_ERROR_CLICK"),
        /** Jorteクラウド エラー（認証失敗） */
        QUATEFEN_CLOUD_AUTH_TOKEN_ERROR(536870929, "AUTH_ERROR_CLICK"),
        /** Jorteクラウド カレンダー招待 */
        QUATEFEN_CLOUD_CALENDAR_INVITATION(536870930, "CALENDAR_INVITATION"),
        /** Jorteクラウド マーケット告知 */
        QUATEFEN_CLOUD_MARKET_NOTIFICATION(536870931, "MARKET_NOTIFICATION"),
        /** Jorteクラウド カレンダー同期 */
        QUATEFEN_CLOUD_SYNC_CALENDARS(536870932, "SYNC_CALENDARS"),
        @Deprecated DPROFILER_BATCH(536870933, ""),
        /** キャッシュ整理 ダーティキャッシュ削除 */
        HEAVY_CLEANUP_DIRTY_CACHE(536870934, QuatefenHeavyService.ACTION_CLEANUP_DIRTY_CACHE),
        /** キャッシュ整理 期限切れキャッシュ削除 */
        HEAVY_CLEANUP_EXPIRED_CACHE(536870935, QuatefenHeavyService.ACTION_CLEANUP_EXPIRED_CACHE),
        /** ウィジェット 全ウィジェット更新 */
        WIDGET_REFRESH_ALL(536870936, QuatefenWidgetService.ACTION_REFRESH_ALL_WIDGET),
        /** ウィジェット カレンダーウィジェット更新 */
        WIDGET_CALENDAR_UPDATE(536870937, ""),
        /** ウィジェット リストウィジェット更新 */
        WIDGET_LIST_UPDATE(536870938, ""),
        /** 同期アカウントとカレンダーの関連を修正 */
        MIGRATE_SYNC_ACCOUNT_AND_STRAY_CALENDAR(536870939, "MIGRATE_SYNC_ACCOUNT_AND_STRAY_CALENDAR"),
        /** 決済サービス 購入状態の復元 */
        PREMIUM_RESTORE(536870940, "QuatefenService.action.PREMIUM_RESTORE"),
        /** 内部処理 画像キャッシュ削除 */
        CLEAR_IMAGE_CACHE(536870941, "QuatefenService.action.CLEAR_IMAGE_CACHE"),
        /** 内部処理 メインカレンダー再アサイン */
        RESET_MAIN_CALENDAR(536870942, "QuatefenService.action.RESET_MAIN_CALENDAR"),
        /** 内部処理 全商品状態の同期 */
        IN_APP_BILLING_SYNC_ALL_PRODUCTS(536870943, "InAppBillingService.action.SYNC_ALL_PRODUCTS"),
        /** 内部処理 個別商品状態の同期 */
        IN_APP_BILLING_SYNC_PURCHASE_PRODUCT(536870944, "InAppBillingService.action.SYNC_PURCHASE_PRODUCT"),

        /**
         * The semicolon ends the constant list. Declaration order matters because every lookup
         * below returns the first match, so an action string shared by several entries resolves to
         * the earliest one.
         */
        ;
        private IntentAction(int id, String action) {
            this.id = id;
            this.action = action;
        }
        /** アプリ独自ID */
        private static final int APP_ACTION_MASK = 0x20000000;
        /** システム用ID */
        private static final int SYS_ACTION_MASK = 0x40000000;
        /** 本IDがアプリ用か否かを返す */
        public static boolean isAppId(int id) {
            // Example: 536870913 is 0x20000001, so REMINDER_DISMISS tests true here and false in
            // isSysId. UNKNOWN's -1 has every bit set and so tests true in both methods.
            return (id & APP_ACTION_MASK) != 0;
        }
        /** 本IDがシステム用か否かを返す */
        public static boolean isSysId(int id) {
            // Example: 1073741825 is 0x40000001, so BOOT_COMPLETED tests true here. Only this bit
            // is checked, so any int with it set passes, whether or not an entry has that id.
            return (id & SYS_ACTION_MASK) != 0;
        }
        /** ID */
        public final int id;
        /** インテントアクション文字列 */
        public final String action;
        /** インテントアクションからIDへ変換する */
        public static int idFromAction(String action) {
            // values() returns a fresh copy of the constant array on each call, so every lookup
            // costs a copy plus a scan over all entries.
            IntentAction[] values = values();
            for(IntentAction value : values) {
                // Matching uses CompareUtils.equalsOrBothEmpty rather than equals, and the scan
                // stops at the first entry in declaration order that compares equal under that
                // rule.
                if(CompareUtils.equalsOrBothEmpty(value.action, action)) {
                    return value.id;
                }
            }
            // An action with no matching entry yields -1, the UNKNOWN id.
            return UNKNOWN.id;
        }
        /** IDからインテントアクションへ変換する */
        public static String actionFromId(int id) {
            IntentAction[] values = values();
            for(IntentAction value : values) {
                // Ids are compared exactly, with no mask applied.
                if(value.id == id) {
                    return value.action;
                }
            }
            // An unknown id returns UNKNOWN's action, which is null, so callers must be ready for
            // a null string.
            return UNKNOWN.action;
        }
        /** インテントアクションから定義情報へ変換する */
        public static IntentAction fromAction(String action) {
            IntentAction[] values = values();
            for(IntentAction value : values) {
                // This uses the same first-match rule as idFromAction, but returns the entry
                // itself.
                if(CompareUtils.equalsOrBothEmpty(value.action, action)) {
                    return value;
                }
            }
            // An unmatched action returns UNKNOWN rather than null, so callers can read id and
            // action without a null check.
            return UNKNOWN;
        }
        /** IDから定義情報へ変換する */
        public static IntentAction fromId(int id) {
            IntentAction[] values = values();
            for(IntentAction value : values) {
                if(value.id == id) {
                    return value;
                }
            }
            // fromId never returns null; an unmatched id gives UNKNOWN.
            return UNKNOWN;
        }
    }

}
