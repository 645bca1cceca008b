/*
 * Background job service that runs two kinds of cache cleanup on a named looper thread at
 * background priority. The static schedule methods enqueue a job whose job id is an IntentAction
 * id, and handleJob maps that id back to an action to pick the cleanup. Dirty cleanup hands the
 * whole task to the FileBitmapCache singleton. Expired cleanup finds AnyCache and CacheInfo rows
 * whose last_request_time is older than three calendar months, deletes the file path each row
 * records and then deletes the rows. MyReceiver schedules the dirty cleanup after the app package
 * has been replaced.
 */
package com.quatefen.open.service;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import app.job.LooperJobService;

import com.quatefen.open.AppPermissionsAndIds.IntentAction;
import com.quatefen.open.db.InternalContract.AnyCache;
import com.quatefen.open.db.InternalContract.CacheInfo;
import com.quatefen.open.db.dao.AnyCacheDao;
import com.quatefen.open.db.dao.CacheInfoDao;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.cache.FileBitmapCache;
import app.db.args.SqlUtils;
import app.filedownload.FileUtil;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.JobCompat;

import java.io.File;
import java.util.Calendar;

public class QuatefenHeavyService extends LooperJobService {
    private static final String TAG = QuatefenHeavyService.class.getSimpleName();

    private static final String ACTION_PREFIX = QuatefenHeavyService.class.getSimpleName() + ".action.";
    private static final String EXTRA_PREFIX = QuatefenHeavyService.class.getSimpleName() + ".extra.";

    /**
     * Resolves to "QuatefenHeavyService.action.CLEANUP_DIRTY_CACHE"; job dispatch in this class
     * goes by IntentAction job ids, not by these strings.
     */
    public static final String ACTION_CLEANUP_DIRTY_CACHE = ACTION_PREFIX + "CLEANUP_DIRTY_CACHE";
    public static final String ACTION_CLEANUP_EXPIRED_CACHE = ACTION_PREFIX + "CLEANUP_EXPIRED_CACHE";

    private void cleanDirtyCaches() {
        if(BuildConfigReader.debug) {
            Log.d(TAG, "Start clean up dirty caches.");
        }
        // Runs synchronously on the job thread, so the job is only reported handled after
        // clearCache returns.
        FileBitmapCache.getInstance().clearCache(this, 1);
        if(BuildConfigReader.debug) {
            Log.d(TAG, "Finish clean up dirty caches.");
        }
    }

    private void cleanExpiredCaches() {
        if(BuildConfigReader.debug) {
            Log.d(TAG, "Start clean up expired caches.");
        }
        // 削除対象期限
        Calendar calendar = Calendar.getInstance();
        // Cutoff is now minus three calendar months; if the target month is shorter, Calendar
        // clamps the day to that month's last day.
        calendar.add(Calendar.MONTH,  -3);
        // Computed once so both tables, and both the query and the delete of each table, use the
        // same cutoff in epoch milliseconds.
        final long expired = calendar.getTimeInMillis();
        // AnyCache
        {
            TypedCursor<AnyCache> cursor = null;
            try {
                // A single entity is reused, and bindEntity overwrites its fields for each row, so
                // its values are only valid inside the current loop pass.
                AnyCache cacheObj = new AnyCache();
                AnyCacheDao dao = (AnyCacheDao) DaoManager.getDao(AnyCache.class);
                // Rows are read before they are deleted, because the file paths are stored only in
                // the rows.
                cursor = dao.queryTypedContext(this, dao.defaultUri(), "last_request_time<?", SqlUtils.toStringArgs(expired), null);
                // A null cursor skips the loop but still reaches the row delete below.
                for(; cursor != null && cursor.moveToNext();) {
                    cursor.bindEntity(cacheObj);
                    if(BuildConfigReader.debug) {
                        Log.v(TAG, String.format("Delete cache. (%s)", cacheObj.cacheKey));
                    }
                    // 関連画像ファイル
                    try {
                        // cacheEtag is used as a file or directory path; null or empty values are
                        // skipped, and the inner catch keeps one failed deletion from stopping the
                        // remaining rows or the row delete.
                        if(!TextUtils.isEmpty(cacheObj.cacheEtag)) {
                            FileUtil.deleteRecursively(new File(cacheObj.cacheEtag));
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // Deletes rows with the same selection and cutoff as the query, only after their
                // files have been handled.
                dao.deleteUri(this, dao.defaultUri(), "last_request_time<?", SqlUtils.toStringArgs(expired));
            } catch(Exception e) {
                if (BuildConfigReader.debug) {
                    Log.e(TAG, String.format("Failed to expired cache cleanup. (%s)", AnyCache.class.getSimpleName()), e);
                }
            } finally {
                // The cursor is closed on both the success and the failure path.
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        // CacheInfo
        {
            // Same query, delete-files, delete-rows sequence for CacheInfo, logging url and
            // treating contentType as the path to delete.
            TypedCursor<CacheInfo> cursor = null;
            try {
                CacheInfo cacheObj = new CacheInfo();
                CacheInfoDao dao = (CacheInfoDao) DaoManager.getDao(CacheInfo.class);
                cursor = dao.queryTypedContext(this, dao.defaultUri(), "last_request_time<?", SqlUtils.toStringArgs(expired), null);
                for(; cursor != null && cursor.moveToNext();) {
                    cursor.bindEntity(cacheObj);
                    if(BuildConfigReader.debug) {
                        Log.v(TAG, String.format("Delete cache. (%s)", cacheObj.url));
                    }
                    // 関連画像ファイル
                    try {
                        if(!TextUtils.isEmpty(cacheObj.contentType)) {
                            FileUtil.deleteRecursively(new File(cacheObj.contentType));
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
                dao.deleteUri(this, dao.defaultUri(), "last_request_time<?", SqlUtils.toStringArgs(expired));
            } catch(Exception e) {
                if (BuildConfigReader.debug) {
                    Log.e(TAG, String.format("Failed to expired cache cleanup. (%s)", CacheInfo.class.getSimpleName()), e);
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        if(BuildConfigReader.debug) {
            Log.d(TAG, "Finish clean up expired caches.");
        }
    }

    /**
     * 不整合キャッシュのクリーンアップスケジューリング
     */
    public static void scheduleDirtyCacheCleanup(Context context) {
        // The IntentAction id becomes the job id, and handleJob later uses it to choose the work;
        // no extras are needed.
        JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenHeavyService.class, IntentAction.HEAVY_CLEANUP_DIRTY_CACHE.id)
                ;
        builder.scheduleImmediately(context);
    }

    /**
     * 期限切れキャッシュのクリーンアップスケジューリング
     */
    public static void scheduleExpiredCacheCleanup(Context context) {
        JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenHeavyService.class, IntentAction.HEAVY_CLEANUP_EXPIRED_CACHE.id)
                ;
        builder.scheduleImmediately(context);
    }

    @Override
    protected boolean handleJob(JobParameters params, JobHandle handle) {
        // The switch selects on the action decoded from the job id; ids without a matching case
        // only get a debug log.
        IntentAction action = IntentAction.fromId(params.getJobId());
        switch (action) {
            case HEAVY_CLEANUP_DIRTY_CACHE: {
                cleanDirtyCaches();
                break;
            }
            case HEAVY_CLEANUP_EXPIRED_CACHE: {
                cleanExpiredCaches();
                break;
            }
            default: {
                if(BuildConfigReader.debug) Log.d(TAG, String.format("Unknown intent action (%s)", action.name()));
                break;
            }
        }
        // Returns true for every action, including unknown ones and cleanups that failed
        // internally.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.installCurrentThreadHandler(this);
    }

    public QuatefenHeavyService() {
        // Gives the looper thread this class's simple name and background priority.
        super(QuatefenHeavyService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
    }

    public static class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if(intent != null) {
                String action = intent.getAction();
                // ACTION_MY_PACKAGE_REPLACED is broadcast to the app after it has been updated;
                // only that action schedules the dirty cleanup, any other is just logged.
                if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                    QuatefenHeavyService.scheduleDirtyCacheCleanup(context);
                } else {
                    if(BuildConfigReader.debug) {
                        Log.d(TAG, String.format("Unknown intent action (%s)", action));
                    }
                }
            }
        }
    }
}
