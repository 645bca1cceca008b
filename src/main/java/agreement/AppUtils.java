/*
 * Static helpers that extend app.util.AppUtils. They cover five areas: factories that turn a
 * calendar, and sometimes an event, into a CalendarPermission through
 * PermissionChecker.PermissionBuilder; checks on the current process and on installed packages;
 * collection helpers driven by Transform and Consumer callbacks; a dotted version comparator; and
 * the assembly of an error report from trace files. Every permission factory except
 * createViewCalendarTask first rejects a non-null calendar whose store type lacks WRITABLE, then
 * rejects null arguments. After that it feeds the builder an account lookup source, the calendar's
 * seven access fields and an item type. The process checks compare getCurrentProcessName with
 * names derived from the package name. TAG is the only field, and no state is shared between
 * calls.
 */
package agreement;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import access.permission.AccessRole;
import access.permission.CalendarPermission;
import access.permission.PermissionChecker;
import app.astro.DialogHelper;
import app.event.recur.EventData;
import app.filedownload.FileUtil;
import com.quatefen.agenda.R;
import com.quatefen.open.CooperationAccountLookup;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import db.CalendarStoreType;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ユーティリティ
 */
public class AppUtils extends app.util.AppUtils {
    /** デバッグ用ログ識別子 */
    private static final String TAG = "e";

    /**
     * カレンダー予定アクセス
     * @param context
     * @param calendar カレンダー
     * @param eventData イベント
     * @return このイベントへのアクセス
     */
    public static CalendarPermission createCalendarTask(Context context, QuatefenContract.Calendar calendar, EventData eventData) {
        // The store-type check runs before the null checks, so a read-only calendar returns
        // NO_PERMISSION even when context or eventData is also null.
        if(calendar != null && !CompareUtils.containsValue(CalendarStoreType.valueOfSelf(calendar.type), CalendarStoreType.WRITABLE)) {
            return PermissionChecker.NO_PERMISSION; // 書き込みできない
        }
        if(context == null || calendar == null || eventData == null) {
            return PermissionChecker.NO_PERMISSION; // 引数無効
        }
        // AccessRole.valueOfSelf converts the calendar's raw permission value. The remaining six
        // calendar fields go to withPermissions in a fixed positional order that every factory
        // here repeats. forEvent receives the event data's creatorAccount.
        return new PermissionChecker.PermissionBuilder()
                .withSource(new CooperationAccountLookup(context))
                .withPermissions(
                        AccessRole.valueOfSelf(calendar.permission),
                        calendar.creatorAccount,
                        calendar.isOpen,
                        calendar.isShared,
                        calendar.canModify,
                        calendar.canDelete,
                        calendar.canManageAcl
                )
                .forEvent(eventData.creatorAccount)
                .withItemType(DefaultCalendarHelper.getCalendarType(calendar))
                .build();
    }

    /**
     * カレンダー予定アクセス
     * @param context
     * @param calendar カレンダー
     * @param event イベント
     * @return このイベントへのアクセス
     */
    public static CalendarPermission createViewEventTask(Context context, ViewCalendar calendar, ViewEvent event) {
        // Mirrors createCalendarTask for the ViewCalendar and ViewEvent types, with the same order
        // of checks.
        if(calendar != null && !CompareUtils.containsValue(CalendarStoreType.valueOfSelf(calendar.type), CalendarStoreType.WRITABLE)) {
            return PermissionChecker.NO_PERMISSION; // 書き込みできない
        }
        if(context == null || calendar == null || event == null) {
            return PermissionChecker.NO_PERMISSION; // 引数無効
        }
        // The item type comes from DefaultCalendarHelper.getViewCalendarType rather than
        // getCalendarType, to match the ViewCalendar argument.
        return new PermissionChecker.PermissionBuilder()
                .withSource(new CooperationAccountLookup(context))
                .withPermissions(
                        AccessRole.valueOfSelf(calendar.permission),
                        calendar.creatorAccount,
                        calendar.isOpen,
                        calendar.isShared,
                        calendar.canModify,
                        calendar.canDelete,
                        calendar.canManageAcl
                )
                .forEvent(event.creatorAccount)
                .withItemType(DefaultCalendarHelper.getViewCalendarType(calendar))
                .build();
    }

    /**
     * カレンダー管理権限
     * @param context
     * @param calendar カレンダー
     * @return このカレンダーの管理権限
     */
    public static CalendarPermission createCalendarOnlyTask(Context context, QuatefenContract.Calendar calendar) {
        if(calendar != null && !CompareUtils.containsValue(CalendarStoreType.valueOfSelf(calendar.type), CalendarStoreType.WRITABLE)) {
            return PermissionChecker.NO_PERMISSION; // 書き込みできない
        }
        if(context == null) {
            return PermissionChecker.NO_PERMISSION; // 引数無効
        }
        // A null calendar does not return NO_PERMISSION here. The builder still runs, with all
        // seven permission arguments null and no item type set, so what the caller receives is
        // whatever the builder produces for that input.
        if(calendar == null) {
            return new PermissionChecker.PermissionBuilder()
                    .withSource(new CooperationAccountLookup(context))
                    .withPermissions(null, null, null, null, null, null, null)
                    .build();
        }
        // Unlike createCalendarTaskNoEvent, forEvent is never called, so the builder keeps
        // whatever event setting it has by default.
        return new PermissionChecker.PermissionBuilder()
                .withSource(new CooperationAccountLookup(context))
                .withPermissions(
                        AccessRole.valueOfSelf(calendar.permission),
                        calendar.creatorAccount,
                        calendar.isOpen,
                        calendar.isShared,
                        calendar.canModify,
                        calendar.canDelete,
                        calendar.canManageAcl
                )
                .withItemType(DefaultCalendarHelper.getCalendarType(calendar))
                .build();
    }

    /**
     * カレンダー予定アクセス
     * @param context
     * @param calendar カレンダー
     * @param event イベント
     * @return イベントへのアクセスオブジェクト
     */
    public static CalendarPermission createEventTask(Context context, QuatefenContract.Calendar calendar, QuatefenContract.Event event) {
        // Same flow as createCalendarTask, except that the event comes from the contract type.
        if(calendar != null && !CompareUtils.containsValue(CalendarStoreType.valueOfSelf(calendar.type), CalendarStoreType.WRITABLE)) {
            return PermissionChecker.NO_PERMISSION; // 書き込みできない
        }
        if(context == null || calendar == null || event == null) {
            return PermissionChecker.NO_PERMISSION; // 引数無効
        }
        return new PermissionChecker.PermissionBuilder()
                .withSource(new CooperationAccountLookup(context))
                .withPermissions(
                        AccessRole.valueOfSelf(calendar.permission),
                        calendar.creatorAccount,
                        calendar.isOpen,
                        calendar.isShared,
                        calendar.canModify,
                        calendar.canDelete,
                        calendar.canManageAcl
                )
                .forEvent(event.syncCreatorAccount)
                .withItemType(DefaultCalendarHelper.getCalendarType(calendar))
                .build();
    }

    /**
     * カレンダー予定アクセス
     * @param context
     * @param calendar カレンダー
     * @return イベントへのアクセスオブジェクト
     */
    public static CalendarPermission createCalendarTaskNoEvent(Context context, QuatefenContract.Calendar calendar) {
        if(calendar != null && !CompareUtils.containsValue(CalendarStoreType.valueOfSelf(calendar.type), CalendarStoreType.WRITABLE)) {
            return PermissionChecker.NO_PERMISSION; // 書き込みできない
        }
        if(context == null || calendar == null) {
            return PermissionChecker.NO_PERMISSION; // 引数無効
        }
        // forEvent is called explicitly with null, which differs from createCalendarOnlyTask,
        // where forEvent is skipped entirely.
        return new PermissionChecker.PermissionBuilder()
                .withSource(new CooperationAccountLookup(context))
                .withPermissions(
                        AccessRole.valueOfSelf(calendar.permission),
                        calendar.creatorAccount,
                        calendar.isOpen,
                        calendar.isShared,
                        calendar.canModify,
                        calendar.canDelete,
                        calendar.canManageAcl
                )
                .forEvent(null)
                .withItemType(DefaultCalendarHelper.getCalendarType(calendar))
                .build();
    }

    /**
     * カレンダー管理権限
     * @param context
     * @param calendar カレンダー
     * @return このカレンダーの管理権限
     */
    public static CalendarPermission createViewCalendarOnlyTask(Context context, ViewCalendar calendar) {
        // Mirrors createCalendarOnlyTask for ViewCalendar, including the builder call with seven
        // nulls when the calendar is null.
        if(calendar != null && !CompareUtils.containsValue(CalendarStoreType.valueOfSelf(calendar.type), CalendarStoreType.WRITABLE)) {
            return PermissionChecker.NO_PERMISSION; // 書き込みできない
        }
        if(context == null) {
            return PermissionChecker.NO_PERMISSION; // 引数無効
        }
        if(calendar == null) {
            return new PermissionChecker.PermissionBuilder()
                    .withSource(new CooperationAccountLookup(context))
                    .withPermissions(null, null, null, null, null, null, null)
                    .build();
        }
        return new PermissionChecker.PermissionBuilder()
                .withSource(new CooperationAccountLookup(context))
                .withPermissions(
                        AccessRole.valueOfSelf(calendar.permission),
                        calendar.creatorAccount,
                        calendar.isOpen,
                        calendar.isShared,
                        calendar.canModify,
                        calendar.canDelete,
                        calendar.canManageAcl
                )
                .withItemType(DefaultCalendarHelper.getViewCalendarType(calendar))
                .build();
    }

    /**
     * カレンダー管理権限
     * @param context
     * @param calendar カレンダー
     * @return このカレンダーの管理権限
     */
    public static CalendarPermission createViewCalendarTask(Context context, ViewCalendar calendar) {
        // This factory has no store-type check, so a ViewCalendar that is not writable still gets
        // a permission built from its fields. Only a null context or a null calendar returns
        // NO_PERMISSION.
        if(context == null || calendar == null) {
            return PermissionChecker.NO_PERMISSION; // 引数無効
        }
        return new PermissionChecker.PermissionBuilder()
                .withSource(new CooperationAccountLookup(context))
                .withPermissions(
                        AccessRole.valueOfSelf(calendar.permission),
                        calendar.creatorAccount,
                        calendar.isOpen,
                        calendar.isShared,
                        calendar.canModify,
                        calendar.canDelete,
                        calendar.canManageAcl
                )
                .forEvent(null)
                .withItemType(DefaultCalendarHelper.getViewCalendarType(calendar))
                .build();
    }

    /**
     * プロセス名を取得する。
     * @param context
     * @return 実行中のプロセス名
     */
    public static String getCurrentProcessName(final Context context) {
        if (context == null) {
            return null;
        } else {
            // Finds the current process by matching its pid against the entries of
            // getRunningAppProcesses.
            final int myPid = android.os.Process.myPid();
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for(ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.pid == myPid) {
                    return process.processName;
                }
            }
            // Returns null when no running entry carries this pid.
            return null;
        }
    }

    /**
     * アプリがインストールされているかどうかを確認する。
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return インストール済みの場合はtrue、それ以外はfalse
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            // getApplicationInfo with flags 0. The result counts as installed whenever the lookup
            // returns without throwing NameNotFoundException.
            return context.getPackageManager().getApplicationInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is the normal false case; it is logged only in debug builds.
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("Failed to check install. (%s)", packageName), e);
            }
        }
        return false;
    }

    /**
     * 現在のプロセスがメインプロセスで実行中であるかどうかを確認する。
     * @param context コンテキスト
     * @return メインプロセスで動作中の場合はtrue
     */
    public static boolean isRunningInMainProcess(final Context context) {
        if (context == null) {
            return false;
        }
        try {
            // The main process is named exactly after the package. For example, package "pkg.name"
            // and process "pkg.name" give true, while process "pkg.name:widget" gives false.
            String myPnm = getCurrentProcessName(context);
            String mainPnm = context.getPackageName();
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("myPnm=%s, mainPnm=%s", myPnm, mainPnm));
            }
            // equalsOrBothEmpty also returns true when both names are null or empty, although
            // getPackageName normally yields a non-empty value.
            return CompareUtils.equalsOrBothEmpty(myPnm, mainPnm);
        } catch (Exception ignored) {
        }
        // 判定できない場合はメインプロセスではないと判断しておく
        return false;
    }

    /**
     * 現在のプロセスがウィジェットプロセスで実行中であるかどうかを確認する。
     * @param context コンテキスト
     * @return ウィジェットプロセスで動作中の場合はtrue
     */
    public static boolean isWidgetProcessRunning(final Context context) {
        if (context == null) {
            return false;
        }
        try {
            String myPnm = getCurrentProcessName(context);
            // Secondary processes are named with a colon suffix. For package "pkg.name" the two
            // accepted names are "pkg.name:widget" and "pkg.name:widget_data"; any other process
            // returns false.
            String targetPnm1 = context.getPackageName() + ":widget";
            String targetPnm2 = context.getPackageName() + ":widget_data";
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("myPnm=%s, targetPnm1=%s, targetPnm2=%s", myPnm, targetPnm1, targetPnm2));
            }
            return CompareUtils.containsValue(myPnm, new String[] {targetPnm1, targetPnm2});
        } catch (Exception ignored) {
        }
        // 判定できない場合はウィジェットプロセスではないと判断しておく
        return false;
    }

    /**
     * collectionの各要素をtransformで変換して、resultに追加します。
     * @param collection 元データ
     * @param result 格納先
     * @param transform 変換
     * @return result
     */
    public static <T, C extends Collection<R>, R> C mapInto(Collection<T> collection, C result,Transform<T, R> transform) {
        // A null result only disables storing. transform is still applied to every element, so its
        // side effects happen, and null is then returned. For example, mapping [1,2] with x→x*2
        // into an empty list yields [2,4].
        final boolean doAdd = result != null;
        for(T src : collection) {
            R dest = transform.apply(src);
            if(doAdd){
                result.add(dest);
            }
        }
        return result;
    }

    /**
     * アプリケーション情報を取得できるかどうか。
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return 取得できる場合はtrue、それ以外はfalse
     */
    public static boolean hasApplicationInfo(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            PackageManager manager = context.getPackageManager();
            // GET_META_DATA is requested, but only the absence of NameNotFoundException matters.
            // Unlike isAppInstalled, nothing is logged and no null check is made on the returned
            // info.
            manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * rawフォルダからテキストを読み込む。
     * @param context コンテキスト
     * @param resourceId リソースID
     * @return 読み込んだデータ
     */
    public static String readRawResourceText(Context context, int resourceId) {
        if (context == null) {
            return "";
        }

        // Starts as the empty string, so a failure at any point returns whatever lines were read
        // before it.
        String result = "";
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = context.getResources().openRawResource(resourceId);
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                // readLine strips the line terminators and each line gets "\n" back. A resource
                // with lines "a" and "b" becomes "a\nb\n", and "\r\n" endings are normalised to
                // "\n".
                result += str + "\n";
            }
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, "Failed to read raw text.");
            }
        } finally {
            // Streams are closed from the outermost wrapper inward. Each close is guarded
            // separately, so one failure does not skip the others.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ignore) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * uri を元にURLを起動する。
     * @param ac アクティビティ
     * @param uri URI
     * @return 成功した場合に true.
     */
    public static final boolean launchUri(final Activity ac, final String uri) {
        boolean ret = false;
        try {
            // Intent.parseUri with flags 0 accepts either an "intent:" URI or a plain URI such as
            // a web link, which becomes a VIEW intent.
            final Intent intent = Intent.parseUri(uri, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Clearing the component and the selector means the intent is resolved only by its
            // action, data and categories, never by a class named inside the URI.
            intent.setComponent(null);
            intent.setSelector(null);
            // A false return from startActivityIfNeeded is turned into an exception, so every
            // failure, including a null ac or uri or a parse error, goes through the single catch
            // and yields false.
            if (ac.startActivityIfNeeded(intent, -1)) {
                ret = true;
            } else {
                throw new RuntimeException();
            }
        } catch (Throwable t) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, "Failed to launch uri. (" + uri + ")");
            }
            ret = false;
        }
        return ret;
    }

    /**
     * バージョン文字列の比較を行います。
     * 3桁・2桁のバージョンは末尾に .0 を補って4桁として比較する。
     * @param av 文字列A
     * @param bv 文字列B
     * @return 0は文字列Aと文字列Bが同一。1は文字列Aが文字列Bより新しい。-1は文字列Bが文字列Aより新しい。
     */
    public static int compareVersions(String av, String bv) {
        // どちらかが空文字の場合
        if (TextUtils.isEmpty(av) && TextUtils.isEmpty(bv)) {
            // Two empty or null strings are equal. An empty string is older than any non-empty
            // one, as the next two branches show.
            return 0;
        } else if (TextUtils.isEmpty(av)) {
            return -1;
        } else if (TextUtils.isEmpty(bv)) {
            return 1;
        } else {
            // 1.90.150のように3桁の場合は、.0を付与する。
            if (av.matches("([0-9][0-9]|[0-9])\\.([0-9][0-9]|[0-9])\\.([0-9][0-9][0-9][0-9]|[0-9][0-9][0-9]|[0-9][0-9]|[0-9])$")) {
                av = av + ".0";
            }
            if (bv.matches("([0-9][0-9]|[0-9])\\.([0-9][0-9]|[0-9])\\.([0-9][0-9][0-9][0-9]|[0-9][0-9][0-9]|[0-9][0-9]|[0-9])$")) {
                bv = bv + ".0";
            }
            // 1.9のように2桁の場合は、.0.0を付与する。
            if (av.matches("([0-9][0-9]|[0-9])\\.([0-9][0-9]|[0-9])$")) {
                av = av + ".0.0";
            }
            if (bv.matches("([0-9][0-9]|[0-9])\\.([0-9][0-9]|[0-9])$")) {
                bv = bv + ".0.0";
            }
        }
        String patternStr = "(.*?)\\.(.*?)\\.(.*?)\\.(.*?)$";
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        Matcher ma;
        int aVer = 0;
        int aTar = 0;
        int aDom = 0;
        int aRev = 0;
        ma = pattern.matcher(av);
        if (ma.find()) {
            aVer = Integer.parseInt(ma.group(1));
            aTar = Integer.parseInt(ma.group(2));
            aDom = Integer.parseInt(ma.group(3));
            aRev = Integer.parseInt(ma.group(4));
        }
        int bVer = 0;
        int bTar = 0;
        int bDom = 0;
        int bRev = 0;
        ma = pattern.matcher(bv);
        if (ma.find()) {
            bVer = Integer.parseInt(ma.group(1));
            bTar = Integer.parseInt(ma.group(2));
            bDom = Integer.parseInt(ma.group(3));
            bRev = Integer.parseInt(ma.group(4));
        }
        if (aVer > bVer) {
            return 1;
        }
        if (aVer < bVer) {
            return -1;
        }
        if (aTar > bTar) {
            return 1;
        }
        if (aTar < bTar) {
            return -1;
        }
        if (aDom > bDom) {
            return 1;
        }
        if (aDom < bDom) {
            return -1;
        }
        if (aRev > bRev) {
            return 1;
        }
        if (aRev < bRev) {
            return -1;
        }
        return 0;
    }

    /**
     * ネットワークに接続できるかどうか。接続できない場合はエラーダイアログを表示する。
     * @param activity アクティビティ
     * @return 接続できる場合はtrue
     */
    public static boolean checkNetworkOrShowError(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }
        // isNetworkConnected is not defined in this class and comes from the parent class.
        if (isNetworkConnected(activity)) {
            return true;
        } else {
            // Shows an error dialog with an OK button. The caller receives false right away,
            // without waiting for the dialog to be dismissed.
            DialogHelper.showDialog(
                    activity,
                    JAlertDialogFragment.newInstance(
                            null,
                            -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.error_network_not_connected)
                                    .setPositiveButton(R.string.ok)));
            return false;
        }
    }

    /**
     * 条件を満たす項目のみ集合に格納する
     * @param c 対象
     * @param result 格納先
     * @param criteria 条件を満たすときtrueとなる
     * @return 格納された集合
     */
    public static <T, C extends Collection<T>> C filterInto(Collection<T> c, C result, Transform<T, Boolean> criteria) {
        // Nothing is stored when result is null or is the same collection as c, so the loop never
        // adds to the collection it is iterating.
        final boolean doPut = result != null && result != c;
        for (T t : c) {
            // criteria is evaluated before doPut, so the predicate runs for every element even
            // when nothing is stored. A null Boolean from criteria fails when it is unboxed.
            if(criteria.apply(t) && doPut) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * 各項目をresultに格納しながら処理する
     * @param collection 対象
     * @param result 格納先
     * @param consumer 各項目の処理
     * @return 格納された集合
     */
    public static <T, C extends Collection<T>> C consumeInto(Collection<T> collection,C result,Consumer<T> consumer){
        // Same guard as filterInto. With result == collection, consumer still runs on each item
        // but nothing is re-added.
        final boolean doPut = result != null && result != collection;
        for(T t : collection){
            // consumer sees each item before it is added, so any change it makes to the item is
            // visible in result.
            consumer.accept(t);
            if(doPut){
                result.add(t);
            }
        }
        return result;
    }

    /**
     * エラーレポートを収集します。
     * @param context
     * @param files エラーファイル
     */
    public static String collectErrorReports(Context context, List<File> files) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        // With autoflush on, each println pushes the buffered characters through the UTF-8 writer
        // into baos. The trailing println calls are what make the output complete before
        // baos.toString.
        final PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, Charset.forName("UTF-8")), true);
        try {
            int count = 0;
            for(File filePart : files) {
                // Listed files that do not exist are skipped and are not deleted.
                if(!filePart.exists()) {
                    continue;
                }

                String error = null;
                String filePartName = filePart.getName();
                // Only a file named exactly "stacktrace.txt" is recognised, and it gets the header
                // "-- UI ----------". Any other name leaves error null.
                if("stacktrace.txt".equals(filePartName)) {
                    error = "-- UI ----------";
                }
                else {
                    if(BuildConfigReader.debug)
                        Log.d("Util", "Unknown error file name: " + filePartName);
                }

                // 未知のファイルは出力せずに削除する
                if(!TextUtils.isEmpty(error)) {
                    try {
                        // A blank line separates sections. count grows only after a successful
                        // copy, so no separator comes before the first section written.
                        if(count > 0) {
                            pw.append('\n');
                        }
                        pw.append(error);
                        pw.append('\n');
                        InputStreamReader isr = new InputStreamReader(new FileInputStream(filePart), Charset.forName("UTF-8"));
                        try {
                            FileUtil.copyChars(new BufferedReader(isr), pw);
                        }
                        finally {
                            // The reader is closed and the file deleted in finally, so a file is
                            // removed even when copying it fails. In that case the header is
                            // already written and the IOException is swallowed below.
                            isr.close();
                            if (filePart.delete()) {
                                if(BuildConfigReader.debug)
                                    Log.d("Util", "deleted the trace file which outputted: " + filePart.getAbsolutePath());
                            } else {
                                if(BuildConfigReader.debug)
                                    Log.d("Util", "failed to remove after outputting the trace file: " + filePart.getAbsolutePath());
                            }
                        }
                        count++;
                    } catch (IOException ignore) {
                    }
                }
                else {
                    // Files with unrecognised names are deleted without being written to the
                    // report.
                    if (filePart.delete()) {
                        if(BuildConfigReader.debug)
                            Log.d("Util", "deleted the trace file which skipped the output: " + filePart.getAbsolutePath());
                    } else {
                        if(BuildConfigReader.debug)
                            Log.d("Util", "failed to delete the trace file which skipped the output: " + filePart.getAbsolutePath());
                    }
                }
            }

            // 現在のバージョンを追記
            final String versionName;
            if(context != null) {
                // Without a context, or when the own package cannot be looked up, the version line
                // ends with an empty value.
                final PackageManager pm = context.getPackageManager();
                PackageInfo pi = null;
                try {
                    pi = pm.getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                if(pi != null) {
                    versionName = pi.versionName;
                }
                else {
                    versionName = "";
                }
            }
            else {
                versionName = "";
            }

            // Every report ends with the Android release, the device model and the app version,
            // even when no trace file was written.
            pw.println("version:" + Build.VERSION.RELEASE);
            pw.println("model:" + Build.MODEL);
            pw.println("quatefen:" + versionName);

            // UTF-8 is a standard charset, so the empty-string fallback below is not expected to
            // be reached in practice.
            return baos.toString("UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            return "";
        }
        finally {
            // Closing pw also closes the wrapped writer and baos. The string has already been
            // built, so the return value is unaffected.
            pw.close();
        }
    }

    /**
     * パッケージに設定されたバージョン名を取得する。
     * @param context
     * @param packageName パッケージ名null → アプリケーション
     * @return バージョン名
     */
    public static String getVersionName(Context context, String packageName) {
        if(context == null) return null;
        // A null packageName means the calling app's own package.
        if(packageName == null) packageName = context.getPackageName();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Also returned when the package is not installed.
        return null;
    }

    /**
     * UIメインスレッドかどうかを返す。
     * 判断の対象は、Looperのメインスレッドとの同一性
     * @return UIメインスレッドである場合にtrue
     */
    public static boolean isMainThread() {
        // Compares thread identity with the main Looper's thread, so it is true only on the thread
        // that runs the main Looper.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

}
