/*
 * Background job service that runs three kinds of app maintenance on a named looper thread:
 * restoring the premium state, dropping in-memory bitmaps cached for an image URI, and resetting
 * the main calendar. Each static schedule method enqueues a job whose id is an IntentAction id,
 * and handleJob decodes that id to choose the work. Only the image-cache job carries data: its URI
 * travels as a string extra under "uri" and is parsed back before use. handleJob returns true on
 * every path.
 */
package com.quatefen.open.service;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import app.job.LooperJobService;

import com.quatefen.open.AppPermissionsAndIds.IntentAction;
import com.quatefen.open.QuatefenApplication;

import java.util.TimeZone;

import app.cache.MemoryBitmapCache;
import app.cache.ImageSource;

import billing.PremiumManager;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.JobCompat;
import app.util.PrefUtils;
import app.util.TzDateTime;

public class QuatefenService extends LooperJobService {
    private static final String TAG = QuatefenService.class.getSimpleName();

    private static final String ACTION_PREFIX = QuatefenService.class.getSimpleName() + ".action.";
    private static final String EXTRA_PREFIX = QuatefenService.class.getSimpleName() + ".extra.";

    private void restorePremiumState() {
        // 当日?
        long millis = System.currentTimeMillis();
        // Local julian day: getOffset gives milliseconds, so dividing by 1000 gives seconds, e.g.
        // a zone at +9 hours passes 32400000 / 1000 = 32400.
        int julianDay = TzDateTime.getJulianDayWithOffset(millis, TimeZone.getDefault().getOffset(millis) / 1000);

        // With no network connection nothing is checked and the stored day is left as it was.
        if (AppUtils.isNetworkConnected(this)) {
            try {
                PremiumManager.getInstance().checkAccounts(this);
            } catch (Exception e) {
                if (BuildConfigReader.debug) Log.e(TAG, "Failed to restore the premium state", e);
                // Returning here means the day is recorded only after checkAccounts finished
                // without an exception.
                return;
            }
            // 通過判定を更新
            PrefUtils.putIntPref(this, "com.quatefen.open.premium_restore_day", julianDay);
        }
    }

    private void resetMainCalendar() {
        // The calendar state is applied before the FULL_REFRESH intent goes to the agenda.
        QuatefenApplication.getInstance().applyCalendarState(null);
        QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
    }

    /**
     * 画像キャッシュ破棄をスケジューリングする
     */
    public static void scheduleClearImageCache(Context context, Uri uri) {
        JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenService.class, IntentAction.CLEAR_IMAGE_CACHE.id)
                .putStringExtra("uri", uri.toString());
        builder.scheduleImmediately(context);
    }

    /**
     * プレミアム版状態復元をスケジューリングする
     */
    public static void schedulePremiumRestore(Context context) {
        JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenService.class, IntentAction.PREMIUM_RESTORE.id);
        builder.scheduleImmediately(context);
    }

    /**
     * メインカレンダーのリセットをスケジューリングする
     */
    public static void scheduleResetMainCalendar(Context context) {
        JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenService.class, IntentAction.RESET_MAIN_CALENDAR.id);
        builder.scheduleImmediately(context);
    }

    @Override
    protected boolean handleJob(JobParameters params, JobHandle handle) {
        IntentAction action = IntentAction.fromId(params.getJobId());
        // UNKNOWN finishes the job at once without logging.
        if(action == IntentAction.UNKNOWN) return true;
        switch (action) {
            case PREMIUM_RESTORE: {
                restorePremiumState();
                break;
            }
            case CLEAR_IMAGE_CACHE: {
                String uriString = params.getExtras().getString("uri");
                // A missing or empty uri extra finishes the job with no cache change.
                if(TextUtils.isEmpty(uriString)) return true;
                notifyUriChanged(Uri.parse(uriString));
                break;
            }
            case RESET_MAIN_CALENDAR: {
                resetMainCalendar();
                break;
            }
            default: {
                // Logs the action's action field, unlike the heavy service, which logs name().
                if(BuildConfigReader.debug) Log.d(TAG, String.format("Unknown intent action (%s)", action.action));
                break;
            }
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.installCurrentThreadHandler(this);
    }

    public QuatefenService() {
        super(QuatefenService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * 画像URI変更の通知
     */
    private void notifyUriChanged(Uri uri) {
        // Only null is filtered; any other URI leads to removeByPrefix on the MemoryBitmapCache
        // singleton with the ONLINE source and a FileImageItem built from that URI.
        if (uri == null) {
            return;
        }
        // 事前キャッシュ破棄
        MemoryBitmapCache.getInstance().removeByPrefix(ImageSource.ONLINE,
                new ImageSource.FileImageItem(uri));
    }
}
