/*
 * A singleton bitmap cache that stores each image as one file under the app cache directory, in a
 * subfolder per ImageSource, and mirrors it in the MemoryBitmapCache singleton. Lookups check
 * memory first and fall back to the file, and a decoded or written bitmap is put back into memory.
 * Every method that touches files synchronizes on the class object, so writes and deletions within
 * the process run one at a time. Writes also take an OS file lock, polling every 100 ms until a
 * timeout. setContext must run before containsValid, hasFileCache or getBitmapSize, which use the
 * stored context, and setStorage is needed only for removing ONLINE entries.
 */
package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import app.util.AppUtils;
import app.cache.ImageSource.ImageItem;
import app.util.BuildConfigReader;
import app.util.Size2;

/**
 * ファイル画像キャッシュ
 */
public class FileBitmapCache implements BitmapCache {
    /**
     * Uses the interface's simple name, so log lines from this class and from MemoryBitmapCache
     * share one tag.
     */
    private final static String TAG = BitmapCache.class.getSimpleName();
    /**
     * Private, so the only instance is the one created by the holder below.
     */
    private FileBitmapCache() {
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM makes that
     * initialization thread-safe without explicit locking.
     */
    private static class FileCacheHolder {
        private static final FileBitmapCache instance = new FileBitmapCache();
    }

    public static FileBitmapCache getInstance() {
        return FileCacheHolder.instance;
    }

    /**
     * Null until setContext runs; methods that pass it to getOptimizedFile need it set first.
     */
    private Context appContext = null;
    /**
     * Null selects the default of getTimeout.
     */
    private Long timeoutMillis = null;

    /**
     * Optional; consulted only by removeCache for ONLINE items, with the item id as the cache URL.
     */
    private CacheStorage storage = null;

    public void setStorage(CacheStorage storage) {
        this.storage = storage;
    }

    /**
     * Keeps the application context rather than the given one, so this long-lived singleton does
     * not hold a shorter-lived context.
     */
    public void setContext(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Reads memory only and never touches the file.
     */
    @Override
    @Deprecated
    public Bitmap peekBitmap(ImageSource source, ImageItem item) {
        return MemoryBitmapCache.getInstance().peekBitmap(source, item);
    }

    /** @deprecated キャッシュの種別単位に全消去します */
    @Deprecated
    private void deleteCacheDir(final Context context, final ImageSource source) {
        // Empties the whole source directory under the class lock. Subdirectories have their files
        // removed recursively before the directory itself is deleted. Failures are only logged.
        synchronized (FileBitmapCache.class) {
            File dir = getCacheDir(context, source);
            if (dir != null && dir.exists()) {
                if (BuildConfigReader.DEBUG) {
                    Log.v(TAG, "==================================================");
                    Log.v(TAG, String.format("Start of delete file cache. (%s)", source.value()));
                }
                File[] entries = dir.listFiles();
                if (entries != null) {
                    for (File f : entries) {
                        if (f.isDirectory()) {
                            // An anonymous object gives the loop a named method that can call
                            // itself for nested directories.
                            new Object() {
                                public void deleteAll(File[] files) {
                                    if (files == null) {
                                        return;
                                    }
                                    for (File f2 : files) {
                                        if (f2.isDirectory()) {
                                            deleteAll(f2.listFiles());
                                        } else {
                                            if (f2.delete()) {
                                                if (BuildConfigReader.DEBUG) {
                                                    Log.v(TAG, String.format("Deleted to file cache. (%s, %s)",
                                                            source.value(), f2.getAbsolutePath()));
                                                }
                                            } else {
                                                if (BuildConfigReader.DEBUG) {
                                                    Log.v(TAG, String.format("Failed to delete file cache. (%s, %s)",
                                                            source.value(), f2.getAbsolutePath()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }.deleteAll(f.listFiles());
                        }

                        if (f.delete()) {
                            if (BuildConfigReader.DEBUG) {
                                Log.v(TAG, String.format("Deleted to file cache. (%s, %s)",
                                        source.value(), f.getAbsolutePath()));
                            }
                        } else {
                            if (BuildConfigReader.DEBUG) {
                                Log.v(TAG, String.format("Failed to delete file cache. (%s, %s)",
                                        source.value(), f.getAbsolutePath()));
                            }
                        }
                    }
                }
                if (BuildConfigReader.DEBUG) {
                    Log.v(TAG, String.format("End of delete file cache. (%s)", source.value()));
                    Log.v(TAG, "==================================================");
                }
            }
            // Memory entries of the source are cleared even when the directory does not exist.
            clearMemory(source);
        }
    }

    private File getCacheDir(Context context, ImageSource source) {
        // Yields <app cache dir>/quatefen/bitmap/cache/<source value>; nothing is created here.
        return new File(context.getCacheDir(), "quatefen/bitmap/cache/" + source.value());
    }

    /**
     * The plain hash name is never written by this class; deleteFiles uses it only to build a path
     * prefix.
     */
    private File getCacheFile(Context context, ImageSource source, ImageItem item) {
        String filename = getCacheFileName(context, source, item);
        return new File(getCacheDir(context, source), filename);
    }

    /**
     * Hashes the item id's bytes in the platform default charset with MD5, reads the digest as a
     * signed number, takes its absolute value and writes it in base 36. Because the magnitude is
     * at most 2^127, which is below 36^25, names are at most 25 characters long.
     */
    private String getCacheFileName(Context context, ImageSource source, ImageItem item) {
        final byte[] md5 = AppUtils.md5(item.getItemId().getBytes());
        BigInteger bi = new BigInteger(md5);
        return bi.abs().toString(36);
    }

    private long getTimeout() {
        // The default is 1000*60*3 = 180000 ms, which is three minutes.
        return timeoutMillis == null ? (1000 * 60 * 3) : timeoutMillis;
    }

    /**
     * With the default timeout this allows 180000 / 100 = 1800 lock attempts.
     */
    private long getLockWaitMillis() {
        return 100;
    }

    private File getOptimizedFile(Context context, ImageSource source, ImageItem item) {
        // The only file this class reads and writes is named "<hash>_opt_<option key>", so each
        // option key of one item gets its own file.
        String filename = getCacheFileName(context, source, item) + "_opt_" + item.getOptionKey();
        return new File(getCacheDir(context, source), filename);
    }

    /**
     * @param context
     * @param item 画像
     */
    public void deleteFiles(final Context context, final ImageSource source, final ImageItem item) {
        // Removes every option variant of the item at once by matching absolute paths that start
        // with "<dir>/<hash>_opt_". It then removes the memory entries with the matching key
        // prefix, even when the directory is absent.
        synchronized (FileBitmapCache.class) {
            File dir = getCacheDir(context, source);
            if (dir != null && dir.exists()) {
                final String prefix = getCacheFile(context, source, item).getAbsolutePath() + "_opt_";
                if (BuildConfigReader.DEBUG) {
                    Log.v(TAG, "==================================================");
                    Log.v(TAG, String.format("Start of delete file cache. (%s, %s, %s)",
                            source.value(), item, prefix));
                }
                File[] entries = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Absolute paths are compared because the prefix itself is an absolute
                        // path.
                        return file.getAbsolutePath().startsWith(prefix);
                    }
                });
                if (entries != null) {
                    for (File f : entries) {
                        if (f.isDirectory()) {
                            new Object() {
                                public void deleteAll(File[] files) {
                                    if (files == null) {
                                        return;
                                    }
                                    for (File f2 : files) {
                                        if (f2.isDirectory()) {
                                            deleteAll(f2.listFiles());
                                        } else {
                                            if (f2.delete()) {
                                                if (BuildConfigReader.DEBUG) {
                                                    Log.v(TAG, String.format("Deleted to file cache. (%s, %s, %s)",
                                                            source.value(), item, f2.getAbsolutePath()));
                                                }
                                            } else {
                                                if (BuildConfigReader.DEBUG) {
                                                    Log.v(TAG, String.format("Failed to delete file cache. (%s, %s, %s)",
                                                            source.value(), item, f2.getAbsolutePath()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }.deleteAll(f.listFiles());
                        }

                        // A failed delete is only logged, so the caller cannot tell that a file
                        // remained.
                        if (f.delete()) {
                            if (BuildConfigReader.DEBUG) {
                                Log.v(TAG, String.format("Deleted to file cache. (%s, %s, %s)",
                                        source.value(), item, f.getAbsolutePath()));
                            }
                        } else {
                            if (BuildConfigReader.DEBUG) {
                                Log.v(TAG, String.format("Failed to delete file cache. (%s, %s, %s)",
                                        source.value(), item, f.getAbsolutePath()));
                            }
                        }
                    }
                }
                if (BuildConfigReader.DEBUG) {
                    Log.v(TAG, String.format("End of delete file cache. (%s, %s, %s)",
                            source.value(), item, prefix));
                    Log.v(TAG, "==================================================");
                }
            }
            removeMemory(source, item);
        }
    }

    /**
     * Also called with a null bitmap, which replaces any memory entry for the item with a wrapper
     * around null.
     */
    @Deprecated
    public void putMemory(ImageSource source, ImageItem item, Bitmap bitmap) {
        MemoryBitmapCache.getInstance().putBitmap(source, item, bitmap);
    }

    public void clearMemory(ImageSource source) {
        MemoryBitmapCache.getInstance().clearType(source);
    }

    public void removeMemory(ImageSource source, ImageItem item) {
        // Drops all option variants of the item in memory, mirroring the file prefix match in
        // deleteFiles.
        MemoryBitmapCache.getInstance().removeByPrefix(source, item);
    }

    public boolean isInMemory(ImageSource source, ImageItem item) {
        return MemoryBitmapCache.getInstance().isCached(source, item);
    }

    /**
     * A memory hit is enough. Otherwise the optimized file must pass ImageUtils.isValidImage, and
     * the file is not loaded into memory.
     */
    public boolean isCached(Context context, ImageSource source, ImageItem item) {
        boolean isCache = isInMemory(source, item);
        if (!isCache) {
            isCache = ImageUtils.isValidImage(getOptimizedFile(context, source, item));
        }
        return isCache;
    }

    /**
     * The int id is mapped through ImageSource.valueOfSelf. An unknown id (null) or ONLINE does
     * nothing, so ONLINE files can only be removed item by item through removeCache.
     */
    public void clearCache(Context context, int source) {
        synchronized (FileBitmapCache.class) {
            ImageSource src = ImageSource.valueOfSelf(source);
            if (src != null && !ImageSource.ONLINE.equals(src)) {
                deleteCacheDir(context, src);
            }
        }
    }

    /**
     * Deletes the files and memory entries first, then, for ONLINE only, the storage entry keyed
     * by the item id.
     */
    public void removeCache(Context context, ImageSource source, ImageItem item) {
        synchronized (FileBitmapCache.class) {
            deleteFiles(context, source, item);
            if (this.storage != null && ImageSource.ONLINE.equals(source)) {
                this.storage.remove(item.getItemId());
            }
        }
    }

    /**
     * Unlike isCached, separates a missing file (returns false) from a file that exists but fails
     * validation (throws DecodeException). It uses the stored context.
     */
    public boolean containsValid(ImageSource source, ImageItem item) throws DecodeException {
        boolean isCache = isInMemory(source, item);
        if (!isCache) {
            File file = getOptimizedFile(this.appContext, source, item);
            // The assignment sets the result to whether the file exists.
            if (isCache = file.exists()) {
                if (!ImageUtils.isValidImage(file)) {
                    throw new DecodeException("Failed to decode on file. ("
                            + file.getAbsolutePath() + ")");
                }
            }
        }

        return isCache;
    }

    /**
     * Double-checked: peeks without the lock, then checks again under the class lock, so two
     * threads missing at once decode the file only once. A recycled bitmap counts as a miss.
     */
    public Bitmap getBitmap(Context context, ImageSource source, ImageItem item, Bitmap.Config config) {
        Bitmap bitmap = peekBitmap(source, item);
        if (bitmap == null || bitmap.isRecycled()) {
            synchronized (FileBitmapCache.class) {
                bitmap = peekBitmap(source, item);
                if (bitmap == null || bitmap.isRecycled()) {
                    File file = getOptimizedFile(context, source, item);
                    if (file.exists()) {
                        // Full-size decode (sample size 1) in the requested pixel config.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = config;
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 1;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inDither = true;
                        try {
                            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        } catch (OutOfMemoryError ignore) {
                            if (BuildConfigReader.DEBUG) {
                                Log.e(TAG, String.format("Failed to get file cache. (%s, %s)", source.value(), item), ignore);
                            }
                        } finally {
                            // Runs even after a failed decode, so the memory entry is then
                            // replaced with a wrapper around null.
                            putMemory(source, item, bitmap);
                        }

                        if (BuildConfigReader.DEBUG && bitmap != null) {
                            Log.v(TAG, String.format("Succeeded to get file cache. (%s, %s, %s)",
                                    source.value(), item, file.getAbsolutePath()));
                        }
                    }
                }
            }
        }
        // Null when the file does not exist.
        return bitmap;
    }

    public boolean hasFileCache(ImageSource source, ImageItem item) {
        // Uses the stored context, so setContext must have run.
        return isCached(this.appContext, source, item);
    }

    /**
     * A memory hit alone also makes this return the file object, whether or not the file exists on
     * disk. The config argument is not used here.
     */
    public File getCachedFile(Context context, ImageSource source, ImageItem item, Bitmap.Config config) {
        if (!hasFileCache(source, item)) {
            return null;
        }
        return getOptimizedFile(context, source, item);
    }

    /**
     * Uses the in-memory bitmap if present; otherwise decodes only the header, so no pixel memory
     * is allocated.
     */
    public Size2 getBitmapSize(ImageSource source, ImageItem item) {
        Bitmap bitmap = peekBitmap(source, item);
        if (bitmap != null) {
            return new Size2(bitmap.getWidth(), bitmap.getHeight());

        } else {
            synchronized (FileBitmapCache.class) {
                File file = getOptimizedFile(this.appContext, source, item);
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try {
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        int width = options.outWidth;
                        int height = options.outHeight;
                        // A failed decode leaves non-positive dimensions, which map to null.
                        return (width > 0 && height > 0) ? new Size2(width, height) : null;
                    } catch (OutOfMemoryError cause) {
                        if (BuildConfigReader.DEBUG) {
                            Log.e(TAG, String.format("Failed to get file cache. (%s, %s)", source.value(), item), cause);
                        }
                        return null;
                    }
                }
            }
        }
        return null;
    }

    public void putBitmap(final Context context, final ImageSource source, final ImageItem item, final Bitmap bitmap) {
        // RGB_565 has no alpha, so it is stored as JPEG; every other config, and null, selects
        // PNG, which keeps transparency.
        writeBitmap(context, source, item, bitmap, (bitmap != null && bitmap.getConfig() == Bitmap.Config.RGB_565) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
    }

    /**
     * Writes the bitmap to the item's optimized file at quality 100, then always stores it in
     * memory. I/O failures, including a lock wait that times out, are only logged.
     */
    public void writeBitmap(final Context context, final ImageSource source, final ImageItem item, final Bitmap bitmap, Bitmap.CompressFormat format) {
        // 画像が空なら、キャッシュからも削除
        if (bitmap == null) {
            // Nothing is written or deleted on disk; only the memory entry is replaced.
            putMemory(source, item, bitmap);
            return;
        }

        try {
            synchronized (FileBitmapCache.class) {
                File file = getOptimizedFile(context, source, item);
                // The mkdirs result is ignored; if it fails, FileOutputStream throws
                // FileNotFoundException, which the IOException handler below logs.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                try {
                    FileOutputStream fos = null;
                    FileChannel channel = null;
                    FileLock lock = null;
                    long timeout = getTimeout();
                    long waitMin = getLockWaitMillis();
                    try {
                        // Opens in append mode so an existing file is not truncated before the
                        // lock is held; truncation waits until the lock is held.
                        fos = new FileOutputStream(file, true);
                        channel = fos.getChannel();
                        try {
                            // Tries timeout / waitMin times, sleeping between tries; with the
                            // defaults that is 1800 tries over about three minutes. tryLock
                            // returns null while another process holds the lock, and
                            // OverlappingFileLockException while this JVM holds one; both lead to
                            // another try.
                            for (int i = 0; i < (timeout / waitMin); i++) {
                                try {
                                    lock = channel.tryLock();
                                    if (lock != null) {
                                        break;
                                    }
                                } catch (OverlappingFileLockException ignore) {
                                }
                                Thread.sleep(waitMin);
                            }
                        } catch (InterruptedException ignore) {
                            Thread.currentThread().interrupt();
                        }
                        if (lock == null) {
                            throw new IOException(String.format("File is locked. (%s)", file.getAbsolutePath()));
                        }
                        // Clears the old content only now that the lock is held, then writes the
                        // whole image.
                        channel.truncate(0);
                        bitmap.compress(format, 100, fos);
                        if (BuildConfigReader.DEBUG) {
                            Log.v(TAG, String.format("Succeeded to put file cache. (%s, %s, %s)",
                                    source.value(), item, file.getAbsolutePath()));
                        }
                    } finally {
                        // The lock is released before the stream is closed, and errors from either
                        // are ignored.
                        if (lock != null) {
                            try {
                                lock.release();
                            } catch (IOException ignore) {
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                } catch (IOException e) {
                    if (BuildConfigReader.DEBUG) {
                        Log.e(TAG, "Failed to put file cache.", e);
                    }
                }
            }
        } finally {
            // Runs even when the disk write failed, so memory still gets the bitmap.
            putMemory(source, item, bitmap);
        }
    }

    /**
     * Thrown by containsValid when the optimized file exists but fails validation.
     */
    public static class DecodeException extends IOException {
        public DecodeException(String message) {
            super(message);
        }
    }
}
