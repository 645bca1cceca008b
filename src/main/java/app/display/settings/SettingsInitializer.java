/*
 * Writes first-run default settings once, guarded by a stored flag. initDefaults checks
 * isDefaultSettingsDone, stores the toolbar position and two count limits as defaults, and records
 * the installed version code and name. It then calls markDefaultSettingsDone, so every later call
 * skips the whole block.
 */
package app.display.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.prefs.GeneralPreferences;
import app.util.PrefUtils;
import types.CountLimit;
import types.Placement;

/**
 * アプリの初期設定
 */
public class SettingsInitializer {
    
    /**
     * アプリのデフォルト設定値を実装します
     */
    public static void initDefaults(Context context) {
        // ツールバーは下
        if (!isDefaultSettingsDone()) {
            GeneralPreferences.getInstance().putIntDefault("display_setting_toolbar_position", Placement.BOTTOM.value());
            GeneralPreferences.getInstance().putIntDefault("display_setting_todo_count", CountLimit.LITTLE.value());
            GeneralPreferences.getInstance().putIntDefault("display_setting_important_count", CountLimit.LITTLE.value());
            PackageInfo pInfo = null;
            PackageManager packageManager = context.getPackageManager();
            try {
                // If the package info cannot be read, the error is only printed and the version
                // keys stay unset. The done flag is still written, so this step is not retried.
                pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                int newVersionCode = pInfo.versionCode;
                String newVersionName = pInfo.versionName;
                PrefUtils.putIntPref(context, "com.quatefen.open.init_version_code", newVersionCode);
                PrefUtils.putStringPref(context, "com.quatefen.open.init_version_name", newVersionName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            markDefaultSettingsDone();
        }
    }
    
    /**
     * デフォルトの初期設定が正常に終了したかを返します
     * @return 初期設定が実行され、正常に終了した場合true
     */
    public static boolean isDefaultSettingsDone() {
        // A missing flag reads as false, so the defaults run on a fresh install.
        return GeneralPreferences.getInstance().getBooleanDefault("finish_default_settings", false);
    }

    /**
     * デフォルトの初期設定が正常に終了したことを保存します
     */
    public static void markDefaultSettingsDone() {
        GeneralPreferences.getInstance().putBooleanDefault("finish_default_settings", true);
    }
}
