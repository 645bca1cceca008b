/*
 * Records per-url cache metadata in CacheInfo rows through a content-provider DAO, with the cached
 * bytes kept in a separate file on disk. Every CacheStorage method except resolveFile needs init
 * to have stored a context first; until then reads return null and writes do nothing. Each read
 * goes through findCacheInfo, and writes go through a batch gateway applied to the content
 * resolver. saveEntry and remove delete the previously recorded file when it is replaced or
 * dropped. remove also clears matching in-memory bitmaps, directly in the main process and through
 * a scheduled service call otherwise.
 */
package agreement;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.cache.CacheStorage;
import app.cache.ImageSource;
import app.cache.MemoryBitmapCache;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.filedownload.FileUtil;
import app.util.BuildConfigReader;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.CacheInfoDao;
import com.quatefen.open.service.QuatefenService;

import java.io.File;

/**
 * Keeps cache metadata as CacheInfo rows found by url, with the cached data in a file. saveEntry
 * stores the url in url, the file path in contentType, the ETag in cacheKey, the Last-Modified
 * value in cacheUrl and the time of the last check in cacheSize.
 */
public class CacheInfoStore implements CacheStorage {

    private static final String LOG_TAG = "s";

    /**
     * Application context set by init and null before it; each guarded method checks it and
     * returns null or does nothing while it is null.
     */
    private Context appContext = null;

    /**
     * Deletes every row whose url column equals url. A failure is logged in debug builds only and
     * is otherwise swallowed, so callers cannot tell whether the row went away.
     */
    private void removeCacheInfo(String url) {
        if(appContext == null) {
            return;
        }

        try {
            CacheInfoDao dao = (CacheInfoDao) DaoManager.getDao(InternalContract.CacheInfo.class);
            dao.deleteUri(appContext, dao.defaultUri(), "url=?", new String[]{url});
        } catch(Exception e) {
            if(BuildConfigReader.DEBUG) Log.d(LOG_TAG, "Failed to delete CacheInfo.", e);
        }
    }

    /**
     * True only when the row records a non-empty path in contentType and FileUtil reports that
     * this file exists; an empty path passes null to the check.
     */
    private boolean hasCachedFile(InternalContract.CacheInfo cache) {
        if(cache == null) {
            return false;
        } else {
            return FileUtil.isExistingFile(TextUtils.isEmpty(cache.contentType) ? null : new File(cache.contentType));
        }
    }

    /**
     * Returns only the first row the query yields for url, or null when there is no context, no
     * cursor, no row, or the query throws. The finally block closes the cursor on each of these
     * paths.
     */
    private InternalContract.CacheInfo findCacheInfo(String url) {
        if(appContext == null) {
            return null;
        }

        TypedCursor<InternalContract.CacheInfo> c = null;
        try {
            CacheInfoDao dao = (CacheInfoDao) DaoManager.getDao(InternalContract.CacheInfo.class);
            c = dao.queryTypedContext(appContext, dao.defaultUri(), "url=?", new String[]{url}, null);
            if(c != null && c.moveToNext()) {
                return c.readEntity();
            } else {
                return null;
            }
        } catch(Exception e) {
            if(BuildConfigReader.DEBUG) Log.d(LOG_TAG, "Failed to read CacheInfo.", e);
            return null;
        } finally {
            if(c != null) c.close();
        }
    }

    @Override
    public Long getTimestamp(String url) {
        if(appContext == null) {
            return null;
        }

        InternalContract.CacheInfo cache = findCacheInfo(url);
        // cacheSize holds the last-check time written by saveEntry or setTimestamp; null means no
        // row exists for url.
        return cache != null ? cache.cacheSize : null;
    }

    @Override
    public void setTimestamp(String url, long expiry) {
        if(appContext == null) {
            return;
        }

        // Only an existing row is updated; with no row for url the call is logged and ignored
        // rather than creating one.
        InternalContract.CacheInfo target = findCacheInfo(url);
        if(target == null) {
            if(BuildConfigReader.DEBUG) Log.d(LOG_TAG, "Failed to update CacheInfo. Is not found update target.");
            return;
        }

        // A fresh CacheInfo carrying only the new cacheSize is written to the found row's id in a
        // one-step batch.
        InternalContract.CacheInfo info = new InternalContract.CacheInfo();
        info.cacheSize = expiry;
        DataGateway gateway = DaoManager.newBatchBuilder();
        gateway.setFlagById(info, true, target.rowId);
        gateway.applyBatch(appContext.getContentResolver(), InternalContract.AUTHORITY);
    }

    @Override
    public String getFileName(String url) {
        if(appContext == null) {
            return null;
        }

        // Returns the cacheKey column, filled by saveEntry from its contentType argument, but only
        // while the recorded file still exists, so a deleted file reads as no entry.
        InternalContract.CacheInfo cache = findCacheInfo(url);
        if(cache == null || !hasCachedFile(cache)) {
            return null;
        }
        return cache.cacheKey;
    }

    @Override
    public File getFile(String url) {
        if(appContext == null) {
            return null;
        }

        InternalContract.CacheInfo cache = findCacheInfo(url);
        // Unlike getFileName and getMetadata, this does not check that the file exists.
        return (cache != null && !TextUtils.isEmpty(cache.contentType)) ? new File(cache.contentType) : null;
    }

    @Override
    public String getMetadata(String url) {
        if(appContext == null) {
            return null;
        }

        // Like getFileName, this yields null once the recorded file is gone, even if the row is
        // still present.
        InternalContract.CacheInfo cache = findCacheInfo(url);
        if(cache == null || !hasCachedFile(cache)) {
            return null;
        }
        return cache.cacheUrl;
    }

    @Override
    public void saveEntry(String url, File cache, String contentType, String encoding, long expiry) {
        if(appContext == null) {
            return;
        }

        // The old row is read before writing for two reasons: its rowId decides between insert and
        // update, and its file path is needed for cleanup afterwards.
        InternalContract.CacheInfo prev = findCacheInfo(url);
        try {
            InternalContract.CacheInfo info = new InternalContract.CacheInfo();
            info.url = url;
            info.contentType = cache == null ? null : cache.getAbsolutePath();
            info.cacheKey = contentType;
            info.cacheUrl = TextUtils.isEmpty(encoding) ? null : encoding;
            info.cacheSize = expiry;

            DataGateway gateway = DaoManager.newBatchBuilder();
            // A url with no row, or a row without rowId, gets a new row; otherwise the existing
            // row is updated by id.
            if(prev == null || prev.rowId == null) {
                gateway.insertModel(info);
            } else {
                gateway.setFlagById(info, true, prev.rowId);
            }
            gateway.applyBatch(appContext.getContentResolver(), InternalContract.AUTHORITY);

        } finally {
            // ファイル掃除
            if(prev != null && !TextUtils.isEmpty(prev.contentType)) {
                // Runs even if applyBatch throws. The old file is kept only when the new file has
                // the same absolute path; for example, old /a with new /a keeps /a, while new /b
                // or no new file deletes /a.
                if(cache == null || !cache.getAbsolutePath().equals(prev.contentType)) {
                    new File(prev.contentType).delete();
                }
            }
        }
    }

    @Override
    public void remove(String url) {
        if(appContext == null) {
            return;
        }

        // With no row for url nothing else happens: no file is deleted and no memory cache is
        // touched.
        InternalContract.CacheInfo prev = findCacheInfo(url);
        if(prev == null) {
            if(BuildConfigReader.DEBUG) Log.d(LOG_TAG, "Failed to clear CacheInfo. Is not found clear target.");
            return;
        }

        // ファイル掃除
        if(!TextUtils.isEmpty(prev.contentType)) {
            // The result of delete is not checked, so the row is removed below even if the file
            // remains.
            new File(prev.contentType).delete();
        }

        // キャッシュ情報を削除
        removeCacheInfo(url);
        // 伝播
        if(AppUtils.isRunningInMainProcess(appContext)) {
            // メインプロセスなら直接消す
            MemoryBitmapCache instance = MemoryBitmapCache.getInstance();
            instance.removeByPrefix(ImageSource.ONLINE, new ImageSource.FileImageItem(url));
        } else {
            // それ以外はサービスを介する
            QuatefenService.scheduleClearImageCache(appContext, Uri.parse(url));
        }
    }

    /**
     * Where a download of url is written: the app cache directory, folder "cache_info", under the
     * hex MD5 of the url.
     */
    @Override
    public File resolveFile(Context context, String url) {
        // Each digest byte becomes two lowercase hex digits; the & 0xff turns a negative byte such
        // as -1 into 255, printed as ff. The passed context is used, so this works before init.
        StringBuilder name = new StringBuilder();
        for (byte b : app.util.AppUtils.md5(url.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
            name.append(String.format("%02x", b & 0xff));
        }
        return new File(new File(context.getCacheDir(), "cache_info"), name.toString());
    }

    public CacheInfoStore init(Context appContext) {
        // Keeps the application context rather than the given one, and returns this so
        // construction and init can be chained.
        this.appContext = appContext.getApplicationContext();
        return this;
    }
}
