package app.astro;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;

import app.account.AccountStore;
import calendar2.TagKeys;
import com.quatefen.sdk_common.download.UriWithAuth;
import app.cache.ImageSource.FileImageItem;
import app.cache.ImageSource.ImageItem;
import app.cache.ImageSource;
import app.cache.ImageSource.ResourceImageKey;
import app.cache.CacheStorage;
import app.cache.FileBitmapCache;
import app.cache.ImageSource2;
import app.cache.ImageUtils;
import app.cache.MemoryBitmapCache;
import app.cache.SourceKind;
import app.download.Downloader;
import app.download.DownloaderFactory;
import app.download.InterruptListener;
import app.filedownload.FetchResult;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.ExifConfig;
import app.util.Size2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageLoader {

    private static final String LOG_TAG = ImageLoader.class.getSimpleName();

    public static ImageLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * SimpleDisplayListener.
     */
    public static abstract class SimpleDisplayListener implements DisplayListener, FinishListener {

        /**
         * This class leaves onLoadingFinished abstract, so subclasses must implement it.
         */
        @Override
        public void onLoadingStarted(ImageSource imageSource, ImageItem imageKey) {

        }

        @Override
        public void onLoadingFailed(ImageSource imageSource, ImageItem imageKey) {
        }

        @Override
        public void onLoadingDuplicated(ImageSource imageSource, ImageItem imageKey) {
        }

        @Override
        public void onLoadingCancelled(ImageSource imageSource, ImageItem imageKey) {
        }

        @Override
        public void onLoadingComplete(ImageSource imageSource, ImageItem imageKey) {

        }
    }

    /**
     * SimpleImageListener.
     */
    public static abstract class SimpleImageListener implements DisplayListener, FinishListener, ChangeListener, AbortListener {

        /**
         * onLoadingComplete and onLoadingDuplicated are left abstract here, so subclasses must
         * implement them.
         */
        @Override
        public void onLoadingStarted(ImageSource imageSource, ImageItem imageKey) {
        }

        @Override
        public void onLoadingFailed(ImageSource imageSource, ImageItem imageKey) {
        }

        @Override
        public void onLoadingFinished(ImageSource imageSource, ImageItem imageKey) {
        }

        @Override
        public void onLoadingCancelled(ImageSource imageSource, ImageItem imageKey) {
        }

        @Override
        public void onDetectedChange(ImageSource imageSource, ImageItem imageKey) {
        }

        @Override
        public void onLoadingAborted(ImageSource imageSource, ImageItem imageKey) {
        }
    }

    /**
     * DisplayListener.
     */
    public interface DisplayListener {

        /**
         * Called when loading is completed.
         *
         * @param imageSource {@link ImageSource}
         * @param imageKey    {@link ImageItem}
         */
        void onLoadingComplete(ImageSource imageSource, ImageItem imageKey);

        /**
         * Called when loading is started.
         *
         * @param imageSource {@link ImageSource}
         * @param imageKey    {@link ImageItem}
         */
        void onLoadingStarted(ImageSource imageSource, ImageItem imageKey);

        /**
         * Called when loading is finished before loading complete.
         *
         * @param imageSource {@link ImageSource}
         * @param imageKey    {@link ImageItem}
         */
        void onLoadingFailed(ImageSource imageSource, ImageItem imageKey);

        /**
         * Called when loading same request.
         *
         * @param imageSource {@link ImageSource}
         * @param imageKey    {@link ImageItem}
         */
        void onLoadingDuplicated(ImageSource imageSource, ImageItem imageKey);

        /**
         * Called when loading is canceled.
         *
         * @param imageSource {@link ImageSource}
         * @param imageKey    {@link ImageItem}
         */
        void onLoadingCancelled(ImageSource imageSource, ImageItem imageKey);
    }

    /**
     * FinishListener.
     */
    public interface FinishListener {

        /**
         * Called when loading is finished regardless complete or failed.
         *
         * @param imageSource {@link ImageSource}
         * @param imageKey    {@link ImageItem}
         */
        void onLoadingFinished(ImageSource imageSource, ImageItem imageKey);
    }

    /**
     * ChangeListener.
     */
    public interface ChangeListener {

        /**
         * Called when the image has been reloaded from its source.
         *
         * @param imageSource {@link ImageSource}
         * @param imageKey    {@link ImageItem}
         */
        void onDetectedChange(ImageSource imageSource, ImageItem imageKey);
    }

    /**
     * AbortListener.
     */
    public interface AbortListener {

        /**
         * Called when abort is detected.
         *
         * @param imageSource {@link ImageSource}
         * @param imageKey    {@link ImageItem}
         */
        void onLoadingAborted(ImageSource imageSource, ImageItem imageKey);
    }

    /**
     * BitmapLoader.
     */
    public interface BitmapLoader {

        /**
         * Loads Bitmap from content URI.
         *
         * @param path コンテンツURI.
         * @param width 読み込み幅.
         * @param height 読み込み高さ.
         * @param config {@link Config}.
         * @return {@link Bitmap}.
         */
        Bitmap loadContentBitmap(String path, int width, int height, Config config);

        /**
         * Loads file Bitmap from local file.
         *
         * @param path ファイルパス.
         * @param width 読み込み幅.
         * @param height 読み込み高さ.
         * @param config {@link Config}.
         * @return {@link Bitmap}.
         */
        Bitmap loadFileBitmap(String path, int width, int height, Config config);

        /**
         * Return image size.
         * @param path ファイルパス.
         * @return 画像サイズ. 取得に失敗した場合は null.
         */
        Size2 getImageSize(String path);

        /**
         * Determines whether the file at the path is a valid image.
         * @param path ファイルパス.
         * @return true if valid image file.
         */
        boolean isCachedFile(String path);
    }

    /**
     * The holder class is loaded on the first getInstance call, and JVM class initialization makes
     * the creation of the single instance thread-safe.
     */
    private static class SingletonHolder {
        private static final ImageLoader INSTANCE = new ImageLoader();
    }

    private Context context = null;
    private Handler mainHandler = null;

    private CacheStorage options = null;

    private String packageName = null;
    private AccountStore storage = null;
    private InterruptListener downloader = null;
    private ImageLoader.BitmapLoader bitmapLoader = null;

    /**
     * Three low-priority threads run image and view loads. Reloads use their own pool of five so
     * they do not queue behind downloads.
     */
    private final ExecutorService loadExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader:main");
            // Priority 3 ranks below Thread.NORM_PRIORITY, which is 5.
            thread.setPriority(3);
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    if (BuildConfigReader.debug) {
                        Log.e(ImageLoader.LOG_TAG, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", thread.getId(), thread.getName()), throwable);
                    }
                }
            });
            AppUtils.installHandler(thread);
            return thread;

        }
    });

    private final ExecutorService cacheExecutor = Executors.newFixedThreadPool(5, new ThreadFactory() {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader:cache");
            thread.setPriority(3);
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    if (BuildConfigReader.debug) {
                        Log.e(ImageLoader.LOG_TAG, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", thread.getId(), thread.getName()), throwable);
                    }
                }
            });
            AppUtils.installHandler(thread);
            return thread;
        }
    });

    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final Object pauseLock = new Object();

    private ImageLoader() {
        // nothing to do.
    }

    /**
     * 初期化.
     *
     * @param context {@link Context}.
     * @param options {@link CacheStorage}.
     */
    public void init(Context context, CacheStorage options) {
        // The application context is kept so the singleton does not hold an Activity. Until init
        // runs, context is null and every load returns null, so tasks report failure.
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.options = options;
        this.packageName = context.getPackageName();

        MemoryBitmapCache.getInstance().setContext(context);
        FileBitmapCache.getInstance().setContext(context);
        FileBitmapCache.getInstance().setStorage(options);
    }

    /**
     * 指定アプリリソース(drawable)から {@link Bitmap} を取得.
     *
     * @param resourceId drawableId.<br>
     *                   e.g. android.R.drawable.ic_menu_share
     * @param config     {@link Config}.
     * @param hardwareBmp true：ストレージキャッシュを使用する
     * @return {@link Bitmap}.
     */
    Bitmap loadResourceBitmap(int resourceId, Config config, boolean hardwareBmp) {
        // Debug builds fail fast on the main thread; release builds run the load on it anyway.
        if (BuildConfigReader.debug && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new IllegalStateException(String.format("loadImage is must called be background thread."));
        }
        final Context ctx = context;
        if (ctx == null) {
            return null;
        }
        // The cache key is the resource id alone, and the resource is decoded at its natural size.
        // Width and height from a sized request play no part here.
        final ImageSource cacheOrigin = ImageSource.QUATEFEN_RES;
        final ImageItem cacheKey = new ResourceImageKey(resourceId);
        // check and load cached.
        Bitmap bmp = readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
        if (bmp != null && !bmp.isRecycled()) {
            return bmp;
        }
        try {
            bmp = BitmapFactory.decodeResource(ctx.getResources(), resourceId);
            if (bmp != null && !bmp.isRecycled()) {
                // store to cache.
                storeBitmap(ctx, cacheOrigin, cacheKey, bmp, hardwareBmp);
            } else {
                return null;
            }
        } finally {
            // In storage mode the decoded bitmap has been written to the file cache, and the
            // caller gets a fresh copy from the reload below, so this one is recycled to free its
            // pixels at once. In memory mode the same object is the cache entry and must not be
            // recycled.
            if (bmp != null && !bmp.isRecycled() && hardwareBmp) {
                bmp.recycle();
            }
        }
        // reload cache.
        return readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
    }

    /**
     * ローカルファイル/オンライン画像を読み込み.
     *
     * @param uriAuth 画像URI.
     * @param scale         拡大率.
     * @param config        {@link Config}.
     * @param hardwareBmp     true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param updated 取得できたBitmapが更新された場合、0番目trueにセット. falseにはセットされない.
     * @return {@link Bitmap}.
     */
    Bitmap loadScaledBitmap(final UriWithAuth uriAuth, float scale, Config config, boolean hardwareBmp,
            boolean ignoreValidate, boolean[] updated) {
        if (BuildConfigReader.debug && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new IllegalStateException(String.format("loadImage is must called be background thread."));
        }
        final Context ctx = context;
        final AccountStore storage = this.storage;
        final InterruptListener downloader = this.downloader;
        final BitmapLoader bitmapLoader = getBitmapLoader();
        if (ctx == null) {
            return null;
        }
        File localFile = null;
        // temporary download file, deleted when loading ends.
        File tempFile = null;
        final ImageSource cacheOrigin = FileImageItem.isOnline(uriAuth) ? ImageSource.ONLINE : ImageSource.LOCAL_FILE;
        // The cache key uses 0 by 0 whatever the scale, so every scale of one URI shares a single
        // cache entry. Later calls get back whichever scale was stored first.
        final ImageItem cacheKey = new FileImageItem(uriAuth, 0, 0);
        // check and load cached.
        Bitmap bmp = (options == null || !ImageSource.ONLINE.equals(cacheOrigin)) ? readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp) : null;
        if (bmp != null && !bmp.isRecycled()) {
            return bmp;
        }
        try {
            if (ImageSource.ONLINE.equals(cacheOrigin)) {
                // download to local file.
                Downloader downloaderFactory = null;
                try {
                    final long now = System.currentTimeMillis();
                    if (options != null) {
                        Long update = options.getTimestamp(uriAuth.toString());
                        // The cached bitmap is served without contacting the downloader only when
                        // the stored timestamp lies in the past and less than
                        // ExifConfig.zeroMillis ago. For example, a timestamp stored 1,000 ms
                        // before now qualifies when the window is longer than that. A timestamp
                        // later than now counts as stale, and ignoreValidate always forces the
                        // download check.
                        if (!ignoreValidate && update != null && update < now && (now - update) < ExifConfig.zeroMillis) {
                            bmp = readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
                            if (bmp != null && !bmp.isRecycled()) {
                                if (BuildConfigReader.debug) {
                                    Log.v(LOG_TAG, String.format("Access in the expiration date of the cache. [before=%d, current=%d, url=%s]", update, now, uriAuth.toString()));
                                }
                                return bmp;
                            }
                        }

                        localFile = options.getFile(uriAuth.toString());
                        downloaderFactory = DownloaderFactory.create(ctx, storage, downloader, uriAuth);
                        final FetchResult result = downloaderFactory.load(ctx, uriAuth.toString(), options, bitmapLoader.isCachedFile(localFile == null ? null : localFile.getAbsolutePath()));
                        // An updated download makes the old cache entry invalid, so it is purged
                        // before the new decode is stored. Without an update the cached bitmap is
                        // reused; if none is cached, the stored file is decoded below.
                        if (result.updated) {
                            // purge old cache.
                            removeCachedBitmap(ctx, cacheOrigin, cacheKey, hardwareBmp);
                        } else {
                            bmp = readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
                            if (bmp != null && !bmp.isRecycled()) {
                                return bmp;
                            }
                        }
                        // A file returned in result.tempFile takes precedence over the stored
                        // cache file as the one to decode.
                        localFile = result.tempFile != null ? result.tempFile : localFile;
                    } else {
                        // Without a cache storage every load downloads again into a new temporary
                        // file in the app cache directory. The outer finally deletes that file.
                        localFile = File.createTempFile("imageloader_", "_download", ctx.getCacheDir());
                        tempFile = localFile;
                        downloaderFactory = DownloaderFactory.create(ctx, storage, downloader, uriAuth);
                        downloaderFactory.download(ctx, uriAuth.toString(), localFile);
                        // purge old cache.
                        removeCachedBitmap(ctx, cacheOrigin, cacheKey, hardwareBmp);
                    }
                } finally {
                    if (downloaderFactory != null) {
                        // shutdown runs on every exit from the download step, including the early
                        // returns of a cached bitmap.
                        downloaderFactory.shutdown();
                    }
                }
            } else {
                localFile = new File(uriAuth.getPath());
            }
            // This clears any reference left by the cache probes, so the cleanup below only ever
            // recycles the freshly decoded bitmap.
            bmp = null;
            // load bitmap from local file.
            final String localFileNm = localFile.getAbsolutePath();
            final Size2 orgSize = bitmapLoader.getImageSize(localFileNm);
            final int width, height;
            if (orgSize != null) {
                // The scale is capped at 1.0 so images are never enlarged. A 4000x3000 image loads
                // as 1000x750 at 0.25 and as 4000x3000 at 2.0. A side of 333 at 0.5 rounds to 167.
                // When the size cannot be read, 0 by 0 is passed to the loader.
                width = Math.round(orgSize.getWidth() * Math.min(scale, 1.0f));
                height = Math.round(orgSize.getHeight() * Math.min(scale, 1.0f));
            } else {
                width = 0;
                height = 0;
            }
            try {
                bmp = bitmapLoader.loadFileBitmap(localFileNm, width, height, config);
                if (bmp == null || bmp.isRecycled()) {
                    return null;
                }
                // store to cache storage.
                storeBitmap(ctx, cacheOrigin, cacheKey, bmp, hardwareBmp);
            } finally {
                if (bmp != null && !bmp.isRecycled() && hardwareBmp) {
                    bmp.recycle();
                }
            }
            // This is set only after a new decode was stored. Cache hits and failures leave it
            // untouched, and it is never set to false.
            if (updated != null && updated.length > 0) {
                updated[0] = true;
            }
            // reload cache.
            return readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
        } catch (final IOException e) {
            // On an I/O failure, such as a failed download, whatever is still cached is returned.
            // Other exceptions are not caught here and reach the calling task.
            bmp = readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
            if (bmp != null && !bmp.isRecycled()) {
                return bmp;
            }
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "Failed to load image.", e);
            }
        } finally {
            // The temporary download file is removed on every exit path, successful or not.
            if (tempFile != null && tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }
        return null;
    }

    /**
     * ローカルファイル/オンライン画像を読み込み.
     *
     * @param uriAuth 画像URI.
     * @param width         読み込み幅.
     * @param height        読み込み高さ.
     * @param config        {@link Config}.
     * @param hardwareBmp     true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param updated 取得できたBitmapが更新された場合、0番目trueにセット. falseにはセットされない.
     * @return {@link Bitmap}.
     */
    Bitmap loadSizedBitmap(UriWithAuth uriAuth, int width, int height, Config config, boolean hardwareBmp,
            boolean ignoreValidate, boolean[] updated) {

        if (BuildConfigReader.debug && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new IllegalStateException(String.format("loadImage is must called be background thread."));
        }
        final Context ctx = context;
        final AccountStore storage = this.storage;
        final InterruptListener downloader = this.downloader;
        final BitmapLoader bitmapLoader = getBitmapLoader();
        if (ctx == null) {
            return null;
        }
        File localFile = null;
        // temporary download file, deleted when loading ends.
        File tempFile = null;
        final ImageSource cacheOrigin = FileImageItem.isOnline(uriAuth) ? ImageSource.ONLINE : ImageSource.LOCAL_FILE;
        // Unlike the scaled variant, the requested width and height are part of the cache key, so
        // each size is cached separately.
        final ImageItem cacheKey = new FileImageItem(uriAuth, width, height);
        // check and load cached.
        Bitmap bmp = (options == null || !ImageSource.ONLINE.equals(cacheOrigin)) ? readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp) : null;
        if (bmp != null && !bmp.isRecycled()) {
            return bmp;
        }
        try {
            if (ImageSource.ONLINE.equals(cacheOrigin)) {
                // download to local file.
                Downloader downloaderFactory = null;
                try {
                    final long now = System.currentTimeMillis();
                    if (options != null) {
                        Long update = options.getTimestamp(uriAuth.toString());
                        if (!ignoreValidate && update != null && update < now && (now - update) < ExifConfig.zeroMillis) {
                            bmp = readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
                            if (bmp != null && !bmp.isRecycled()) {
                                if (BuildConfigReader.debug) {
                                    Log.v(LOG_TAG, String.format("Access in the expiration date of the cache. [before=%d, current=%d, url=%s]", update, now, uriAuth.toString()));
                                }
                                return bmp;
                            }
                        }

                        localFile = options.getFile(uriAuth.toString());
                        downloaderFactory = DownloaderFactory.create(ctx, storage, downloader, uriAuth);
                        final FetchResult result = downloaderFactory.load(ctx, uriAuth.toString(), options, bitmapLoader.isCachedFile(localFile == null ? null : localFile.getAbsolutePath()));
                        if (result.updated) {
                            // purge old cache.
                            removeCachedBitmap(ctx, cacheOrigin, cacheKey, hardwareBmp);
                        } else {
                            bmp = readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
                            if (bmp != null && !bmp.isRecycled()) {
                                return bmp;
                            }
                        }
                        localFile = result.tempFile != null ? result.tempFile : localFile;
                    } else {
                        localFile = File.createTempFile("imageloader_", "_download", ctx.getCacheDir());
                        tempFile = localFile;
                        downloaderFactory = DownloaderFactory.create(ctx, storage, downloader, uriAuth);
                        downloaderFactory.download(ctx, uriAuth.toString(), localFile);
                        // purge old cache.
                        removeCachedBitmap(ctx, cacheOrigin, cacheKey, hardwareBmp);
                    }
                } finally {
                    if (downloaderFactory != null) {
                        downloaderFactory.shutdown();
                    }
                }
            } else {
                localFile = new File(uriAuth.getPath());
            }
            // load bitmap from local file.
            final String localFileNm = localFile.getAbsolutePath();
            final int loadW, loadH;
            // A non-positive dimension is replaced by the image's own value, separately per axis.
            // For example, width 200 and height 0 on an 800x600 image loads 200x600. If the size
            // cannot be read, both become 0.
            if (width <= 0 || height <= 0) {
                final Size2 size = bitmapLoader.getImageSize(localFileNm);
                if (size != null) {
                    loadW = width <= 0 ? size.getWidth() : width;
                    loadH = height <= 0 ? size.getHeight() : height;
                } else {
                    loadW = 0;
                    loadH = 0;
                }
            } else {
                loadW = width;
                loadH = height;
            }
            try {
                // Content URIs are decoded through the resolver from the URI string; all other
                // schemes decode the local path.
                bmp = ContentResolver.SCHEME_CONTENT.equals(uriAuth.uri.getScheme()) ?
                        bitmapLoader.loadContentBitmap(uriAuth.uri.toString(), loadW, loadH, config) :
                        bitmapLoader.loadFileBitmap(localFileNm, loadW, loadH, config);
                if (bmp == null || bmp.isRecycled()) {
                    return null;
                }
                // store to cache storage.
                storeBitmap(ctx, cacheOrigin, cacheKey, bmp, hardwareBmp);
            } finally {
                if (bmp != null && !bmp.isRecycled() && hardwareBmp) {
                    bmp.recycle();
                }
            }
            if (updated != null && updated.length > 0) {
                updated[0] = true;
            }
            // reload cache.
            return readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
        } catch (final IOException e) {
            bmp = readCachedBitmap(ctx, cacheOrigin, cacheKey, config, hardwareBmp);
            if (bmp != null && !bmp.isRecycled()) {
                return bmp;
            }
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "Failed to load image.", e);
            }
        } finally {
            if (tempFile != null && tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }
        return null;
    }

    /**
     * Save Bitmap to memory/storage.
     *
     * @param context    {@link Context}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey {@link ImageItem}.
     * @param bitmap     {@link Bitmap}.
     * @param useStorage       true：Save to storage.
     */
    void storeBitmap(Context context, ImageSource imageSource, ImageItem imageKey, Bitmap bitmap, boolean useStorage) {
        // Exactly one cache is written, chosen by useStorage; the memory cache ignores the
        // context.
        if (useStorage) {
            FileBitmapCache.getInstance().putBitmap(context, imageSource, imageKey, bitmap);
        } else {
            MemoryBitmapCache.getInstance().putBitmap(imageSource, imageKey, bitmap);
        }
    }

    /**
     * Gets cached {@link Bitmap}.
     *
     * @param source {@link ImageSource}.
     * @param key {@link ImageItem}.
     * @param config   {@link Config}.
     * @return {@link Bitmap}.
     */
    Bitmap reloadBitmap(ImageSource source, ImageItem key, Bitmap.Config config) {
        if (BuildConfigReader.debug && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new IllegalStateException(String.format("reloadCache is must called be background thread."));
        }
        final Context ctx = context;
        if (ctx == null) {
            return null;
        }
        // Reloads always read the file cache, never the memory cache.
        return readCachedBitmap(ctx, source, key, config, true);
    }

    /**
     * 一時停止を解除.
     */
    public void resume() {
        // The flag is cleared before notifyAll so a thread entering the lock in between sees false
        // and does not start waiting.
        paused.set(false);
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * BitmapLoaderをセット.
     *
     * @param loader {@link BitmapLoader}.
     */
    public void setBitmapLoader(BitmapLoader loader) {
        synchronized (this) {
            // The lock matches the one used by the lazy default creation.
            bitmapLoader = loader;
        }
    }

    /**
     * Remove Bitmap from memory/storage.
     *
     * @param context    {@link Context}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey {@link ImageItem}.
     * @param useStorage       true：Remove from storage.
     */
    void removeCachedBitmap(Context context, ImageSource imageSource, ImageItem imageKey, boolean useStorage) {
        if (useStorage) {
            // Only the decoded files: removeCache would also drop the download they are made from,
            // which the callers have just fetched.
            FileBitmapCache.getInstance().deleteFiles(context, imageSource, imageKey);
        } else {
            MemoryBitmapCache.getInstance().removeByPrefix(imageSource, imageKey);
        }
    }

    /**
     * Gets cached {@link Bitmap}.
     *
     * @param context {@link Context}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey {@link ImageItem}.
     * @param config    {@link Config}.
     * @param useStorage   true：Use storage cache.
     * @return {@link Bitmap}.
     */
    Bitmap readCachedBitmap(Context context, ImageSource imageSource, ImageItem imageKey, Bitmap.Config config, boolean useStorage) {
        // The memory cache ignores config and returns the bitmap as it was stored.
        return useStorage ?
                FileBitmapCache.getInstance().getBitmap(context, imageSource, imageKey, config)
                : MemoryBitmapCache.getInstance().peekBitmap(imageSource, imageKey);
    }

    private Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * When no loader was set, this falls back to DefaultBitmapLoader on first use. Setting null
     * restores that default on the next load.
     */
    private BitmapLoader getBitmapLoader() {
        if (bitmapLoader == null) {
            synchronized (this) {
                if (bitmapLoader == null) {
                    bitmapLoader = new DefaultBitmapLoader();
                }
            }
        }
        return bitmapLoader;
    }

    /**
     * アプリリソース(drawable)から {@link Bitmap} を取得.
     *
     * @param resourceId drawableId.<br>
     *                    e.g. android.R.drawable.ic_menu_share
     * @param width         読み込み幅.
     * @param height        読み込み高さ.
     * @param config        {@link Config}.
     * @param hardwareBmp     true：ストレージキャッシュを使用する.
     * @param listener      {@link DisplayListener} リスナ.
     */
    public void loadResourceSized(int resourceId, int width, int height, Config config, boolean hardwareBmp, DisplayListener listener) {
        loadAppResourceSizedWithFlags(resourceId, width, height, config, hardwareBmp, false, listener);
    }

    /**
     * アプリリソース(drawable)から {@link Bitmap} を取得.
     *
     * @param resourceId drawableId.<br>
     *                    e.g. android.R.drawable.ic_menu_share
     * @param width         読み込み幅.
     * @param height        読み込み高さ.
     * @param config        {@link Config}.
     * @param hardwareBmp     true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener      {@link DisplayListener} リスナ.
     */
    public void loadAppResourceSizedWithFlags(int resourceId, int width, int height, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
        submitRequest(ImageSource2.ofResourceSized(packageName, resourceId, width, height), config, hardwareBmp, ignoreValidate, listener);
    }

    /**
     * アプリリソース(drawable)から {@link Bitmap} を取得.
     *
     * @param resourceId drawableId.<br>
     *                    e.g. android.R.drawable.ic_menu_share
     * @param config        {@link Config}.
     * @param hardwareBmp     true：ストレージキャッシュを使用する.
     * @param listener      {@link DisplayListener} リスナ.
     */
    public void loadResource(int resourceId, Config config, boolean hardwareBmp, DisplayListener listener) {
        loadResourceWithFlags(resourceId, config, hardwareBmp, false, listener);
    }

    /**
     * アプリリソース(drawable)から {@link Bitmap} を取得.
     *
     * @param resourceId drawableId.<br>
     *                    e.g. android.R.drawable.ic_menu_share
     * @param config        {@link Config}.
     * @param hardwareBmp     true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener      {@link DisplayListener} リスナ.
     */
    public void loadResourceWithFlags(int resourceId, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
        submitRequest(ImageSource2.ofResource(packageName, resourceId), config, hardwareBmp, ignoreValidate, listener);
    }

    /**
     * ローカルファイルから {@link Bitmap} を取得.
     *
     * @param uri       画像URI.
     * @param scale     拡大率.
     * @param config    {@link Config}.
     * @param hardwareBmp true：ストレージキャッシュを使用する.
     * @param listener  {@link DisplayListener} リスナ.
     */
    public void loadUriScaled(Uri uri, float scale, Config config, boolean hardwareBmp, DisplayListener listener) {
        loadUriScaledWithFlags(uri, scale, config, hardwareBmp, false, listener);
    }

    /**
     * ローカルファイルから {@link Bitmap} を取得.
     *
     * @param uri            画像URI.
     * @param scale          拡大率.
     * @param config         {@link Config}.
     * @param hardwareBmp      true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener       {@link DisplayListener} リスナ.
     */
    public void loadUriScaledWithFlags(Uri uri, float scale, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
        submitRequest(ImageSource2.ofUriScaled(uri, scale), config, hardwareBmp, ignoreValidate, listener);
    }

    /**
     * ローカルファイルから {@link Bitmap} を取得.
     *
     * @param uri       画像URI.
     * @param width     読み込み幅.
     * @param height    読み込み高さ.
     * @param config    {@link Config}.
     * @param hardwareBmp true：ストレージキャッシュを使用する.
     * @param listener  {@link DisplayListener} リスナ.
     */
    public void loadUriSized(Uri uri, int width, int height, Config config, boolean hardwareBmp, DisplayListener listener) {
        loadUriSizedWithFlags(uri, width, height, config, hardwareBmp, false, listener);
    }

    /**
     * ローカルファイルから {@link Bitmap} を取得.
     *
     * @param uri            画像URI.
     * @param width          読み込み幅.
     * @param height         読み込み高さ.
     * @param config         {@link Config}.
     * @param hardwareBmp      true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener       {@link DisplayListener} リスナ.
     */
    public void loadUriSizedWithFlags(Uri uri, int width, int height, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
        submitRequest(ImageSource2.ofUriSized(uri, width, height), config, hardwareBmp, ignoreValidate, listener);
    }

    /**
     * ローカル/オンラインファイルから {@link Bitmap} を取得.
     *
     * @param uriAuth 画像URI.
     * @param width         読み込み幅.
     * @param height        読み込み高さ.
     * @param config        {@link Config}.
     * @param hardwareBmp     true：ストレージキャッシュを使用する.
     * @param listener      {@link DisplayListener} リスナ.
     */
    public void loadAuthUriSized(UriWithAuth uriAuth, int width, int height, Config config, boolean hardwareBmp, DisplayListener listener) {
        loadAuthUriSizedWithFlags(uriAuth, width, height, config, hardwareBmp, false, listener);
    }

    /**
     * ローカル/オンラインファイルから {@link Bitmap} を取得.
     *
     * @param uriAuth 画像URI.
     * @param width          読み込み幅.
     * @param height         読み込み高さ.
     * @param config         {@link Config}.
     * @param hardwareBmp      true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener       {@link DisplayListener} リスナ.
     */
    public void loadAuthUriSizedWithFlags(UriWithAuth uriAuth, int width, int height, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
        submitRequest(ImageSource2.ofSourceSized(uriAuth, width, height), config, hardwareBmp, ignoreValidate, listener);
    }

    /**
     * 画像リクエストを送信.
     *
     * @param request {@link ImageSource2}.
     * @param config  {@link Config}.
     * @param hardwareBmp true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener  {@link DisplayListener} リスナ.
     */
    public void submitRequest(ImageSource2 request, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
        submitLoad(new ImageLoadTask(request, config, hardwareBmp, ignoreValidate, listener));
    }

    /**
     * 一時停止.
     */
    public void pause() {
        // This only sets the flag, so loads already running go on. Only ViewDisplayTask waits on
        // it; ImageLoadTask and ReloadTask ignore pause.
        paused.set(true);
    }

    /**
     * The flag is checked again under the lock so a resume between the first check and the wait is
     * not missed. It waits once and returns after a single wakeup without testing the flag again.
     * It returns true only when interrupted.
     */
    private boolean waitWhilePaused() {
        if (paused.get()) {
            synchronized (pauseLock) {
                if (paused.get()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 読み込みタスクを実行.
     *
     * @param task 実行するタスク.
     */
    private void submitLoad(Runnable task) {
        try {
            // submit() keeps an exception thrown by a task in the returned Future, which is not
            // kept here. Such exceptions therefore do not reach the threads' uncaught handler. A
            // rejected task, such as one submitted after shutdown, is dropped without any listener
            // callback.
            loadExecutor.submit(task);
        } catch (final RejectedExecutionException e) {
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "Failed to execute.", e);
            }
        }
    }

    /**
     * {@link ReloadTask} を実行.
     *
     * @param task 実行する {@link ReloadTask}.
     */
    private void submitCacheLoad(Runnable task) {
        try {
            cacheExecutor.submit(task);
        } catch (final RejectedExecutionException e) {
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "Failed to executeCache.", e);
            }
        }
    }

    /**
     * リストスクロールにあわせて非同期読み込み中画像のリクエストを制御.
     */
    public static class PauseOnScrollListener implements AbsListView.OnScrollListener {

        private final AbsListView.OnScrollListener delegate;

        private final boolean pauseOnScroll;
        private final boolean pauseOnFling;

        /**
         * コンストラクタ.
         *
         * @param pauseOnScroll スクロール操作時に一時停止するか.
         * @param pauseOnFling  フリング時に一時停止するか.
         */
        public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
            this(pauseOnScroll, pauseOnFling, null);
        }

        /**
         * コンストラクタ.
         *
         * @param pauseOnScroll スクロール操作時に一時停止するか.
         * @param pauseOnFling  フリング時に一時停止するか.
         * @param delegate      {@link AbsListView.OnScrollListener}.
         */
        public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling, AbsListView.OnScrollListener delegate) {
            this.pauseOnScroll = pauseOnScroll;
            this.pauseOnFling = pauseOnFling;
            this.delegate = delegate;
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegate != null) {
                delegate.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Idle always resumes, even when neither flag is set. The delegate is called after the
            // pause state changes.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    ImageLoader.getInstance().resume();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    if (pauseOnScroll) {
                        ImageLoader.getInstance().pause();
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    if (pauseOnFling) {
                        ImageLoader.getInstance().pause();
                    }
                    break;
            }
            if (delegate != null) {
                delegate.onScrollStateChanged(absListView, scrollState);
            }
        }
    }

    private static abstract class BaseLoadTask implements Runnable {

        @Override
        public void run() {
            final ImageSource2 request = getRequest();
            // duplicated check.
            Pair<ImageSource, ImageItem> keyItem;
            // A request already being loaded by a task of the same class is not loaded again; the
            // caller only receives duplicated and finished. The first test runs without the lock
            // and the second under it, so when two tasks race on one request only one of them adds
            // it. ImageLoadTask and ViewDisplayTask keep separate sets, so the same request queued
            // through both is loaded twice.
            if (getInFlight().contains(request)) {
                keyItem = ImageLoader.parseRequest(request);
            } else {
                synchronized (getLock()) {
                    if (getInFlight().contains(request)) {
                        keyItem = ImageLoader.parseRequest(request);
                    } else {
                        getInFlight().add(request);
                        keyItem = null;
                    }
                }
            }
            // A duplicate gets only duplicated and then finished, never started, complete or
            // failed.
            if (keyItem != null) {
                final ImageSource key = keyItem.first;
                final ImageItem item = keyItem.second;
                notifyLoadingDuplicated(getListener(), key, item);
                notifyLoadingFinished(getListener(), key, item);
                if (BuildConfigReader.debug) {
                    Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingDuplicated. (%s)", getClass().getSimpleName(), request));
                }
                return;
            }
            try {
                execute();
            } finally {
                // This runs in finally so a request whose load throws or fails can be submitted
                // again. If the entry stayed in the set, every later identical request would
                // report a duplicate.
                synchronized (getLock()) {
                    getInFlight().remove(request);
                }
            }
        }

        protected abstract ImageSource2 getRequest();
        protected abstract DisplayListener getListener();
        protected abstract Set<ImageSource2> getInFlight();
        protected abstract Object getLock();
        protected abstract void execute();
    }

    /**
     * 1つの画像ファイルを読み込むタスクを定義.
     */
    private static class ImageLoadTask extends BaseLoadTask {

        /**
         * This set is static, so it is shared by all ImageLoadTask instances; the class object
         * serves as its lock.
         */
        private final static Set<ImageSource2> inFlight = Collections.synchronizedSet(new HashSet<ImageSource2>());

        private final ImageSource2 request;
        private final boolean hardwareBmp;
        private final boolean ignoreValidate;
        private final Config config;
        private final DisplayListener listener;

        /**
         * コンストラクタ.
         *
         * @param request  {@link ImageSource2}.
         * @param config   {@link Config}.
         * @param hardwareBmp true：ストレージキャッシュを使用する.
         * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
         * @param listener {@link DisplayListener} リスナ.
         */
        public ImageLoadTask(ImageSource2 request, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
            this.request = request;
            this.hardwareBmp = hardwareBmp;
            this.ignoreValidate = ignoreValidate;
            this.config = config;
            this.listener = listener;
        }

        @Override
        protected void execute() {
            if (BuildConfigReader.debug && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                throw new IllegalStateException(String.format("%s.run() is must called be background thread.", getClass().getSimpleName()));
            }
            boolean result = false;
            // A null config falls back to ARGB_8888.
            final Config configVal = config == null ? Config.ARGB_8888 : config;
            final Pair<ImageSource, ImageItem> keyItem = ImageLoader.parseRequest(request);
            final ImageSource key = keyItem == null ? null : keyItem.first;
            final ImageItem item = keyItem == null ? null : keyItem.second;
            // An unknown request kind throws before the try, so no listener callback is posted for
            // it. BaseLoadTask still removes the in-flight entry.
            if (key == null || item == null) {
                throw new IllegalStateException(String.format("Unknown BitmapCache Group. (%s)", request));
            }
            try {
                notifyLoadingStarted(listener, key, item);
                if (BuildConfigReader.debug) {
                    Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingStarted. (%s)", getClass().getSimpleName(), request));
                }
                final ImageLoader manager = ImageLoader.getInstance();
                final Bitmap bitmap;
                if (SourceKind.APP_RES.equals(request.kind)) {
                    bitmap = manager.loadResourceBitmap(request.getResourceId(), configVal, hardwareBmp);
                } else if (request.hasScale()) {
                    // This one-element array is an out-parameter; the load methods only ever set
                    // it to true.
                    boolean[] updated = new boolean[1];
                    bitmap = manager.loadScaledBitmap(request.source, request.scale, configVal, hardwareBmp, ignoreValidate, updated);
                    if (updated[0]) {
                        ImageLoader.notifyDetectedChange(listener, key, item);
                        if (BuildConfigReader.debug) {
                            Log.v(ImageLoader.LOG_TAG, String.format("%s#onDetectedChange. (%s)", getClass().getSimpleName(), request));
                        }
                    }
                } else {
                    boolean[] updated = new boolean[1];
                    bitmap = manager.loadSizedBitmap(request.source, request.width, request.height, configVal, hardwareBmp, ignoreValidate, updated);
                    if (updated[0]) {
                        ImageLoader.notifyDetectedChange(listener, key, item);
                        if (BuildConfigReader.debug) {
                            Log.v(ImageLoader.LOG_TAG, String.format("%s#onDetectedChange. (%s)", getClass().getSimpleName(), request));
                        }
                    }
                }
                result = bitmap != null && !bitmap.isRecycled();
            } catch (Throwable e) {
                if (BuildConfigReader.debug) {
                    Log.e(ImageLoader.LOG_TAG, "Failed to image loading.", e);
                }
            } finally {
                // Callbacks are posted to the main thread in this order: complete then finished on
                // success, and aborted, failed, finished otherwise. Any Throwable from loading is
                // caught above, so finished is always posted.
                if (result) {
                    notifyLoadingComplete(listener, key, item);
                    if (BuildConfigReader.debug) {
                        Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingComplete. (%s)", getClass().getSimpleName(), request));
                    }
                } else {
                    notifyLoadingAborted(listener, key, item);
                    notifyLoadingFailed(listener, key, item);
                    if (BuildConfigReader.debug) {
                        Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingFailed. (%s)", getClass().getSimpleName(), request));
                    }
                }
                notifyLoadingFinished(listener, key, item);
                if (BuildConfigReader.debug) {
                    Log.d(ImageLoader.LOG_TAG, String.format("%s#onLoadingFinish. (result=%b, image=%s)", getClass().getSimpleName(), result, request));
                }
            }
        }

        @Override
        protected ImageSource2 getRequest() {
            return request;
        }

        @Override
        protected DisplayListener getListener() {
            return listener;
        }

        @Override
        protected Set<ImageSource2> getInFlight() {
            return inFlight;
        }

        @Override
        protected Object getLock() {
            return ImageLoadTask.class;
        }
    }

    /**
     * 1つの画像ファイルを読み込むタスクを定義.
     */
    private static class ViewDisplayTask extends BaseLoadTask {

        /**
         * This set is kept apart from the one in ImageLoadTask and is locked on this class object.
         */
        private final static Set<ImageSource2> inFlight = Collections.synchronizedSet(new HashSet<ImageSource2>());

        private final WeakReference<View> viewRef;
        private final ImageSource2 request;
        private final boolean hardwareBmp;
        private final boolean ignoreValidate;
        private final Config config;
        private final DisplayListener listener;

        /**
         * コンストラクタ.
         *
         * @param viewRef Loading する Bitmap を表示する View.
         * @param request {@link ImageSource2}.
         * @param config  {@link Config}.
         * @param hardwareBmp true：ストレージキャッシュを使用する.
         * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
         * @param listener {@link DisplayListener} リスナ.
         */
        public ViewDisplayTask(WeakReference<View> viewRef, ImageSource2 request, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
            this.viewRef = viewRef;
            this.request = request;
            this.hardwareBmp = hardwareBmp;
            this.ignoreValidate = ignoreValidate;
            this.config = config;
            this.listener = listener;
        }

        @Override
        protected void execute() {
            if (BuildConfigReader.debug && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                throw new IllegalStateException(String.format("%s.run() is must called be background thread.", getClass().getSimpleName()));
            }
            boolean result = false;
            final Config configVal = config == null ? Config.ARGB_8888 : config;
            final Pair<ImageSource, ImageItem> keyItem = ImageLoader.parseRequest(request);
            final ImageSource key = keyItem == null ? null : keyItem.first;
            final ImageItem item = keyItem == null ? null : keyItem.second;
            if (key == null || item == null) {
                throw new IllegalStateException(String.format("Unknown BitmapCache Group. (%s)", request));
            }
            try {
                notifyLoadingStarted(listener, key, item);
                if (BuildConfigReader.debug) {
                    Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingStarted. (%s)", getClass().getSimpleName(), request));
                }
                // check load state.
                final ImageLoader manager = ImageLoader.getInstance();
                // This blocks the worker while loading is paused. An interrupt ends the wait and
                // cancels the task. The finally below then also reports aborted, failed and
                // finished, since result is still false.
                if (manager.waitWhilePaused()) {
                    ImageLoader.notifyLoadingCancelledFor(listener, key, item);
                    if (BuildConfigReader.debug) {
                        Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingCancelled. (%s)", getClass().getSimpleName(), request));
                    }
                    return;
                }
                final View view = viewRef == null ? null : viewRef.get();
                final ImageSource viewSource = view == null ? null : (ImageSource) view.getTag(TagKeys.SOURCE);
                final ImageItem viewKey = view == null ? null : (ImageItem) view.getTag(TagKeys.ITEM);
                // The view may have been given another image while the task waited. So the load
                // runs only if the view still carries this source and key in its tags. Otherwise,
                // or once the view has been collected, the task is cancelled.
                if (view != null && key.equals(viewSource) && item.equals(viewKey)) {
                    final Bitmap bitmap;
                    if (SourceKind.APP_RES.equals(request.kind)) {
                        bitmap = manager.loadResourceBitmap(request.getResourceId(), configVal, hardwareBmp);
                    } else {
                        // The change flag is passed as null, so view display never reports
                        // onDetectedChange and always loads with width and height.
                        bitmap = manager.loadSizedBitmap(request.source, request.width, request.height, configVal, hardwareBmp, ignoreValidate, null);
                    }
                    result = bitmap != null && !bitmap.isRecycled();
                } else {
                    ImageLoader.notifyLoadingCancelledFor(listener, key, item);
                    if (BuildConfigReader.debug) {
                        Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingCancelled. (%s)", getClass().getSimpleName(), request));
                    }
                }
            } catch (Throwable e) {
                if (BuildConfigReader.debug) {
                    Log.e(ImageLoader.LOG_TAG, "Failed to image displaying.", e);
                }
            } finally {
                if (result) {
                    ImageLoader.notifyLoadingComplete(listener, key, item);
                    if (BuildConfigReader.debug) {
                        Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingComplete. (%s)", getClass().getSimpleName(), request));
                    }
                } else {
                    ImageLoader.notifyLoadingAborted(listener, key, item);
                    ImageLoader.notifyLoadingFailed(listener, key, item);
                    if (BuildConfigReader.debug) {
                        Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingFailed. (%s)", getClass().getSimpleName(), request));
                    }
                }
                ImageLoader.notifyLoadingFinished(listener, key, item);
                if (BuildConfigReader.debug) {
                    Log.d(ImageLoader.LOG_TAG, String.format("%s#onLoadingFinish. (result=%b, image=%s)", getClass().getSimpleName(), result, request));
                }
            }
        }

        @Override
        protected ImageSource2 getRequest() {
            return request;
        }

        @Override
        protected DisplayListener getListener() {
            return listener;
        }

        @Override
        protected Set<ImageSource2> getInFlight() {
            return inFlight;
        }

        @Override
        protected Object getLock() {
            return ViewDisplayTask.class;
        }
    }

    /**
     * 1つの画像キャッシュを再読み込みするタスクを定義.
     */
    private static class ReloadTask implements Runnable {

        private final ImageSource imageSource;
        private final ImageItem imageKey;
        private final Config config;
        private final DisplayListener listener;

        /**
         * コンストラクタ.
         *
         * @param source   {@link ImageSource}.
         * @param cacheKey {@link ImageItem}.
         * @param config   {@link Config}.
         * @param listener {@link DisplayListener} リスナ.
         */
        public ReloadTask(ImageSource source, ImageItem cacheKey, Config config, DisplayListener listener) {
            this.imageSource = source;
            this.imageKey = cacheKey;
            this.config = config;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (BuildConfigReader.debug && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                throw new IllegalStateException(String.format("%s.run() is must called be background thread.", getClass().getSimpleName()));
            }
            boolean result = false;
            try {
                notifyLoadingStarted(listener, imageSource, imageKey);
                if (BuildConfigReader.debug) {
                    Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingStarted. (%s, %s)", getClass().getSimpleName(), imageSource.value(), imageKey));
                }
                // Config is passed through as given, without the ARGB_8888 default used by the
                // load tasks.
                final Bitmap bitmap = ImageLoader.getInstance().reloadBitmap(imageSource, imageKey, config);
                result = bitmap != null && !bitmap.isRecycled();
            } catch (Throwable e) {
                if (BuildConfigReader.debug) {
                    Log.e(ImageLoader.LOG_TAG, "Failed to image reloading.", e);
                }
            } finally {
                if (result) {
                    notifyLoadingComplete(listener, imageSource, imageKey);
                    if (BuildConfigReader.debug) {
                        Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingComplete. (%s, %s)", getClass().getSimpleName(), imageSource.value(), imageKey));
                    }
                } else {
                    notifyLoadingAborted(listener, imageSource, imageKey);
                    notifyLoadingFailed(listener, imageSource, imageKey);
                    if (BuildConfigReader.debug) {
                        Log.v(ImageLoader.LOG_TAG, String.format("%s#onLoadingFailed. (%s, %s)", getClass().getSimpleName(), imageSource.value(), imageKey));
                    }
                }
                notifyLoadingFinished(listener, imageSource, imageKey);
                if (BuildConfigReader.debug) {
                    Log.d(ImageLoader.LOG_TAG, String.format("%s#onLoadingFinish. (result=%b, image=[%s, %s])", getClass().getSimpleName(), result, imageSource.value(), imageKey));
                }
            }
        }
    }

    /**
     * 指定された {@link ImageSource} から {@link ViewDisplayTask} を実行.
     *
     * @param viewRef  イメージを表示する {@link View} の {@link WeakReference}.
     * @param resourceId {@link android.graphics.drawable drawableId}.<br>
     *                             e.g. android.R.drawable.ic_menu_share
     * @param width         読み込み幅.
     * @param height        読み込み高さ.
     * @param config        {@link Config}.
     * @param hardwareBmp     true：ストレージキャッシュを使用する.
     * @param listener      {@link DisplayListener} リスナ.
     */
    public void displayResourceInView(WeakReference<View> viewRef, int resourceId, int width, int height, Config config, boolean hardwareBmp, DisplayListener listener) {
        displayResourceInViewWithFlags(viewRef, resourceId, width, height, config, hardwareBmp, false, listener);
    }

    /**
     * 指定された {@link ImageSource} から {@link ViewDisplayTask} を実行.
     *
     * @param viewRef        イメージを表示する {@link View} の {@link WeakReference}.
     * @param resourceId     {@link android.graphics.drawable drawableId}.<br>
     *                                 e.g. android.R.drawable.ic_menu_share
     * @param width          読み込み幅.
     * @param height         読み込み高さ.
     * @param config         {@link Config}.
     * @param hardwareBmp      true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener       {@link DisplayListener} リスナ.
     */
    public void displayResourceInViewWithFlags(WeakReference<View> viewRef, int resourceId, int width, int height, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
        submitViewDisplay(viewRef, ImageSource2.ofResourceSized(packageName, resourceId, width, height), config, hardwareBmp, ignoreValidate, listener);
    }

    /**
     * 指定された {@link ImageSource} から {@link ViewDisplayTask} を実行.
     *
     * @param viewRef  イメージを表示する {@link View} の {@link WeakReference}.
     * @param uri       画像URI.
     * @param width     読み込み幅.
     * @param height    読み込み高さ.
     * @param config    {@link Config}.
     * @param hardwareBmp true：ストレージキャッシュを使用する.
     * @param listener  {@link DisplayListener} リスナ.
     */
    public void displayUriInView(WeakReference<View> viewRef, Uri uri, int width, int height, Config config, boolean hardwareBmp, DisplayListener listener) {
        displayUriInViewWithFlags(viewRef, uri, width, height, config, hardwareBmp, false, listener);
    }

    /**
     * 指定された {@link ImageSource} から {@link ViewDisplayTask} を実行.
     *
     * @param viewRef        イメージを表示する {@link View} の {@link WeakReference}.
     * @param uri            画像URI.
     * @param width          読み込み幅.
     * @param height         読み込み高さ.
     * @param config         {@link Config}.
     * @param hardwareBmp      true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener       {@link DisplayListener} リスナ.
     */
    public void displayUriInViewWithFlags(WeakReference<View> viewRef, Uri uri, int width, int height, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
        submitViewDisplay(viewRef, ImageSource2.ofUriSized(uri, width, height), config, hardwareBmp, ignoreValidate, listener);
    }

    /**
     * 画像キャッシュを再読み込み.
     *
     * @param imageSource {@link ImageSource}.
     * @param imageKey {@link ImageItem}.
     * @param config   {@link Config}.
     * @param listener {@link DisplayListener} リスナ.
     */
    public void reloadAsync(ImageSource imageSource, ImageItem imageKey, Config config, DisplayListener listener) {
        // Reloads run on the cache pool and skip the in-flight check, so identical reloads may run
        // side by side.
        submitCacheLoad(new ReloadTask(imageSource, imageKey, config, listener));
    }

    /**
     * {@link ViewDisplayTask} を実行.
     *
     * @param request {@link ImageSource2}.
     * @param config  {@link Config}.
     * @param hardwareBmp true：ストレージキャッシュを使用する.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener  {@link DisplayListener} リスナ.
     */
    public void submitViewDisplay(WeakReference<View> viewRef, ImageSource2 request, Config config, boolean hardwareBmp, boolean ignoreValidate, DisplayListener listener) {
        submitLoad(new ViewDisplayTask(viewRef, request, config, hardwareBmp, ignoreValidate, listener));
    }

    /**
     * {@link InterruptListener} をセット.
     *
     * @param serverLocation {@link InterruptListener}.
     */
    public void setDownloader(InterruptListener serverLocation) {
        this.downloader = serverLocation;
    }

    /**
     * {@link AccountStore} をセット.
     *
     * @param storage {@link AccountStore}.
     */
    public void setStorage(AccountStore storage) {
        this.storage = storage;
    }

    /**
     * 画像URIから {@link Bitmap} を取得.<br>
     * Bitmapはストレージにキャッシュされます.
     *
     * @param uri    画像URI.
     * @param listener {@link DisplayListener} リスナ.
     */
    public void loadUri(Uri uri, DisplayListener listener) {
        loadUriWithFlags(uri, false, listener);
    }

    /**
     * 画像URIから {@link Bitmap} を取得.<br>
     * Bitmapはストレージにキャッシュされます.
     *
     * @param uri    画像URI.
     * @param listener {@link DisplayListener} リスナ.
     */
    public void loadUriWithFlags(Uri uri, boolean ignoreValidate, DisplayListener listener) {
        // A scale of 1.0 loads the image at its own size.
        loadRequest(ImageSource2.ofUriScaled(uri, 1.0f), ignoreValidate, listener);
    }

    /**
     * 画像リクエストから {@link Bitmap} を取得.<br>
     * Bitmapはストレージにキャッシュされます.
     *
     * @param request    {@link ImageSource2}.
     * @param ignoreValidate true：ファイルの日時による読み込みスキップは行わない.
     * @param listener     {@link DisplayListener} リスナ.
     */
    public void loadRequest(ImageSource2 request, boolean ignoreValidate, DisplayListener listener) {
        // These requests always use ARGB_8888 and the file cache.
        submitRequest(request, Config.ARGB_8888,true, ignoreValidate, listener);
    }

    /**
     * Parses to {@link ImageSource2} to {@link ImageSource} and {@link ImageItem}
     *
     * @param request {@link ImageSource2}
     * @return {@link ImageSource} and {@link ImageItem}
     */
    protected static Pair<ImageSource, ImageItem> parseRequest(ImageSource2 request) {
        // Only a null request gives null. An unknown kind gives a pair of nulls, which the
        // duplicate path in BaseLoadTask still passes to listeners.
        if (request == null) {
            return null;
        }
        final ImageSource imageSource;
        final ImageItem imageKey;
        if (SourceKind.APP_RES.equals(request.kind)) {
            imageSource = ImageSource.QUATEFEN_RES;
            imageKey = new ResourceImageKey(request.getResourceId());
        } else if (SourceKind.LOCAL.equals(request.kind)) {
            imageSource = ImageSource.LOCAL_FILE;
            imageKey = new FileImageItem(request.source, request.width, request.height);
        } else if (SourceKind.ONLINE.equals(request.kind)) {
            imageSource = ImageSource.ONLINE;
            imageKey = new FileImageItem(request.source, request.width, request.height);
        } else {
            imageSource = null;
            imageKey = null;
        }
        return new Pair<ImageSource, ImageItem>(imageSource, imageKey);
    }

    /**
     * Notifies {@link DisplayListener#onLoadingDuplicated(ImageSource, ImageItem)}.
     *
     * @param listener {@link DisplayListener}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey    {@link ImageItem}.
     */
    private static void notifyLoadingDuplicated(final DisplayListener listener, final ImageSource imageSource, final ImageItem imageKey) {
        if (listener == null) {
            return;
        }
        // The posted callback holds the listener only weakly, so a listener collected before the
        // main thread runs it gets no call. While the task runs, its own field keeps the listener
        // reachable.
        final WeakReference<DisplayListener> ref = new WeakReference<DisplayListener>(listener);
        getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                DisplayListener listener = ref.get();
                if (listener != null) listener.onLoadingDuplicated(imageSource, imageKey);
            }
        });
    }

    /**
     * Notifies {@link DisplayListener#onLoadingFailed(ImageSource, ImageItem)}.
     *
     * @param listener {@link DisplayListener}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey    {@link ImageItem}.
     */
    private static void notifyLoadingFailed(final DisplayListener listener, final ImageSource imageSource, final ImageItem imageKey) {
        if (listener == null) {
            return;
        }
        final WeakReference<DisplayListener> ref = new WeakReference<DisplayListener>(listener);
        getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                DisplayListener listener = ref.get();
                if (listener != null) {
                    listener.onLoadingFailed(imageSource, imageKey);
                }
            }
        });
    }

    /**
     * Notifies {@link DisplayListener#onLoadingCancelled(ImageSource, ImageItem)}.
     *
     * @param listener {@link DisplayListener}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey    {@link ImageItem}.
     */
    private static void notifyLoadingCancelledFor(final DisplayListener listener, final ImageSource imageSource, final ImageItem imageKey) {
        if (listener == null) {
            return;
        }
        final WeakReference<DisplayListener> ref = new WeakReference<DisplayListener>(listener);
        getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                DisplayListener listener = ref.get();
                if (listener != null) listener.onLoadingCancelled(imageSource, imageKey);
            }
        });
    }

    /**
     * Notifies {@link DisplayListener#onLoadingStarted(ImageSource, ImageItem)}.
     *
     * @param listener {@link DisplayListener}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey    {@link ImageItem}.
     */
    private static void notifyLoadingStarted(final DisplayListener listener, final ImageSource imageSource, final ImageItem imageKey) {
        if (listener == null) {
            return;
        }
        final WeakReference<DisplayListener> ref = new WeakReference<DisplayListener>(listener);
        getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                DisplayListener listener = ref.get();
                if (listener != null) listener.onLoadingStarted(imageSource, imageKey);
            }
        });
    }

    /**
     * Notifies {@link DisplayListener#onLoadingComplete(ImageSource, ImageItem)}.
     *
     * @param listener {@link DisplayListener}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey    {@link ImageItem}.
     */
    private static void notifyLoadingComplete(final DisplayListener listener, final ImageSource imageSource, final ImageItem imageKey) {
        if (listener == null) {
            return;
        }
        final WeakReference<DisplayListener> ref = new WeakReference<DisplayListener>(listener);
        getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                DisplayListener listener = ref.get();
                if (listener != null) {
                    listener.onLoadingComplete(imageSource, imageKey);
                }
            }
        });
    }

    /**
     * Notifies {@link FinishListener#onLoadingFinished(ImageSource, ImageItem)}.
     *
     * @param listener {@link DisplayListener}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey    {@link ImageItem}.
     */
    private static void notifyLoadingFinished(final DisplayListener listener, final ImageSource imageSource, final ImageItem imageKey) {
        if (listener == null) {
            return;
        }
        final WeakReference<DisplayListener> ref = new WeakReference<DisplayListener>(listener);
        getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                DisplayListener listener = ref.get();
                // Finished is delivered only to listeners that also implement FinishListener;
                // other listeners get nothing.
                if (listener instanceof FinishListener) {
                    ((FinishListener) listener).onLoadingFinished(imageSource, imageKey);
                }
            }
        });
    }

    /**
     * Notifies {@link ChangeListener#onDetectedChange(ImageSource, ImageItem)}.
     *
     * @param listener {@link DisplayListener}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey    {@link ImageItem}.
     */
    private static void notifyDetectedChange(final DisplayListener listener, final ImageSource imageSource, final ImageItem imageKey) {
        if (listener == null) {
            return;
        }
        final WeakReference<DisplayListener> ref = new WeakReference<DisplayListener>(listener);
        getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                DisplayListener listener = ref.get();
                // Only ChangeListener implementations hear about a reload from source.
                if (listener instanceof ImageLoader.ChangeListener) {
                    ((ImageLoader.ChangeListener) listener).onDetectedChange(imageSource, imageKey);
                }
            }
        });
    }

    /**
     * Notifies {@link AbortListener#onLoadingAborted(ImageSource, ImageItem)}.
     *
     * @param listener {@link DisplayListener}.
     * @param imageSource {@link ImageSource}.
     * @param imageKey    {@link ImageItem}.
     */
    private static void notifyLoadingAborted(final DisplayListener listener, final ImageSource imageSource, final ImageItem imageKey) {
        if (listener == null) {
            return;
        }
        final WeakReference<DisplayListener> ref = new WeakReference<DisplayListener>(listener);
        getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                DisplayListener listener = ref.get();
                // Only AbortListener implementations receive this, and it is always posted just
                // before the failed callback.
                if (listener instanceof ImageLoader.AbortListener) {
                    ((ImageLoader.AbortListener) listener).onLoadingAborted(imageSource, imageKey);
                }
            }
        });
    }

    /**
     * {@link BitmapLoader}.
     */
    public static class DefaultBitmapLoader implements BitmapLoader {

        @Override
        public Bitmap loadContentBitmap(String path, int width, int height, Config config) {
            // This uses the singleton's context, so this loader needs init to have run.
            return ImageUtils.reduceImageFromUri(ImageLoader.getInstance().context, path, width, height, config, true);
        }

        @Override
        public Bitmap loadFileBitmap(String path, int width, int height, Config config) {
            return ImageUtils.reduceImageOriented(path, width, height, config);
        }

        @Override
        public Size2 getImageSize(String path) {
            return ImageUtils.getOrientedImageSize(path);
        }

        @Override
        public boolean isCachedFile(String path) {
            // A null or empty path is passed on as a null file.
            return ImageUtils.isValidImage(TextUtils.isEmpty(path) ? null : new File(path));
        }

    }

}
