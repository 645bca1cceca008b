/*
 * Runs file downloads on a single background thread and reports each one's start and outcome to a
 * listener on the main thread. download and enqueueDownload queue a DownloadTask. Its run calls
 * downloadFile, which reuses an existing output or cached copy or else fetches through a
 * Downloader, then maps the DownloadResult to one of the notify methods. init must be called
 * first: it supplies the application context and the main-thread Handler that every notification
 * is posted through. setConfig supplies the AccountStore read at the start of each download, and
 * getInstance gives the shared instance.
 */
package app.filedownload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.cache.CacheStorage;
import app.download.Downloader;
import app.download.DownloaderFactory;
import app.account.AccountStore;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.ExifConfig;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 非同期ダウンローダ。<br />
 * ダウンロードの開始、完了時にイベント通知を行う。<br />
 */
public class FileDownloader {
	private static final String TAG = "";

	/**
	 * Holder idiom: instance is created when getInstance first touches this class, and class
	 * initialization guarantees that creation happens once.
	 */
	private final static class SingletonHolder {
		private static final FileDownloader instance = new FileDownloader();
	}

	public static FileDownloader getInstance() {
		return SingletonHolder.instance;
	}

	private Context context = null;
	private Handler handler = null;
	private CacheStorage cache = null;
	private AccountStore config = null;				// リソースロード用設定
	/**
	 * One worker thread, so queued downloads run one at a time in the order they were submitted;
	 * thread priority 3 is below the default normal priority of 5.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "FileDownloader");
			thread.setPriority(3);
			// Only logs, and only in debug builds; the exception still ends the worker, and the
			// pool starts a new thread for later tasks.
			thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(final Thread thread, final Throwable ex) {
					if (BuildConfigReader.debug) {
						Log.e(TAG, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", thread.getId(), thread.getName()), ex);
					}
				}
			});
			AppUtils.installHandler(thread);
			return thread;
		}
	});

	private FileDownloader() {
	}

	private Handler getHandler() {
		return handler;
	}

    /**
	 * 初期化。<br />
	 */
	public void init(Context context, CacheStorage cache) {
		// Keeps the application context rather than the caller's, and binds the handler to the
		// main looper so listener callbacks run on the main thread.
		this.context = context.getApplicationContext();
		this.handler = new Handler(Looper.getMainLooper());
		this.cache = cache;
	}

	/**
	 * Read once at the start of each downloadFile call, so a change affects only downloads that
	 * begin afterwards.
	 */
	public void setConfig(final AccountStore config) {
		this.config = config;
	}

	/**
	 * 非同期ダウンロードを行う。<br />
	 */
	public void download(final Uri url, final File outFile, final DownloadListener listener) {
		enqueueDownload(url, outFile, false, listener);
	}

    /**
     * 非同期ダウンロードを行う。<br />
     */
	public void enqueueDownload(final Uri url, final File outFile, final boolean withCache, final DownloadListener listener) {
		// Returns at once; the listener hears about the result later through the main-thread
		// handler.
		executor.execute(new DownloadTask(url, outFile, withCache, listener));
	}

	/**
	 * ダウンロード中継クラス。<br />
	 */
	private static class DownloadTask implements Runnable {
		private final Uri uri;
		private final File file;
		/**
		 * Passed to downloadFile as forDownloadFile: when a cache is set, true skips the
		 * fresh-cache shortcut and always goes to the Downloader.
		 */
		private final boolean force;
		private final DownloadListener listener;

		public DownloadTask(final Uri url, final File outFile, final boolean withCache, final DownloadListener listener) {
			this.uri = url;
			this.file = outFile;
			this.force = withCache;
			this.listener = listener;
		}

		@Override
		public void run() {
			// Debug builds refuse to run on the main thread; release builds skip this check.
			if (BuildConfigReader.debug && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
				throw new IllegalStateException(String.format("%s.run() is must called be background thread.", this.getClass().getSimpleName()));
			}

			// Posted before any work through the same handler as the outcome, so onStart reaches
			// the main thread ahead of the outcome callback.
			FileDownloader.notifyStart(this.listener, this.uri);

			final DownloadResult result;
			try {
				result = FileDownloader.getInstance().downloadFile(this.uri, this.file, this.force);
			} catch (final RuntimeException e) {
				// 失敗を通知し、例外はスレッドの UncaughtExceptionHandler に渡す
				FileDownloader.notifyFailure(this.listener, this.uri);
				throw e;
			}

			final Boolean downloaded = (result == null ? null : result.downloaded);
			final File download = (result == null ? null : result.file);
			// A result counts only if it is non-null and its file exists on disk; e.g. null from
			// downloadFile after an IOException gives onFailure, downloaded false gives onCached,
			// and downloaded true gives onDownloaded with that file.
			final boolean notFailure = (downloaded != null && download != null && download.exists());

			if (! notFailure) {
				FileDownloader.notifyFailure(this.listener, this.uri);

			} else if (downloaded == false) {
				FileDownloader.notifyCached(this.listener, this.uri);

			} else {
				FileDownloader.notifySuccess(this.listener, this.uri, download);
			}
		}
	}

	/**
	 * 非同期ダウンロード終了時イベント通知処理。<br />
	 */
	public interface DownloadListener {
		/** ダウンロード前に呼び出さる */
		void onStart(Uri url);
		/** ダウンロード完了時に呼び出さる */
		void onDownloaded(Uri url, File storedFile);
		/** ダウンロード失敗時に呼び出さる */
		void onFailure(Uri url);
		/** キャッシュ読み込み成功時に呼び出さる */
		void onCached(Uri url);
	}

	/**
	 * 非同期ダウンロード終了時のイベント通知処理(スタブ)。<br />
	 */
	public static abstract class DownloadListenerAdapter implements DownloadListener {
		/** ダウンロード前に呼び出さる */
		@Override
		public void onStart(final Uri url) {
		}
		/** キャッシュ読み込み成功時に呼び出さる */
		@Override
		public void onCached(final Uri url) {
		}
		/** ダウンロード失敗時に呼び出さる */
		@Override
		public void onFailure(final Uri url) {
		}
	}

	/**
	 * ダウンロード時結果クラス。<br />
	 */
	public static class DownloadResult {
		/** 既存ファイルの有効性を予めチェックした結果に於いて、ダウンロード実施判定に至ったときの結果フラグ (true:ダウンロード作業を行った場合) */
		public boolean downloaded;
		/** 結果ファイル */
		public File file;
		/** ダウンロード時に得られたETag文字列。未ダウンロード時はnull */
		public String etag;

		/** ダウンロード時インスタンス生成 */
		public static DownloadResult ofDownloaded(final File file, final String eTag) {
			final DownloadResult result = new DownloadResult();
			result.downloaded = true;
			result.file = file;
			result.etag = eTag;
			return result;
		}

		/** ダウンロード時以外インスタンス生成 */
		public static DownloadResult ofCached(final File file) {
			final DownloadResult result = new DownloadResult();
			result.downloaded = false;
			result.file = file;
			result.etag = null;
			return result;
		}

		private DownloadResult() {
		}
	}

	private static void notifyStart(final DownloadListener listener, final Uri url) {
		if (listener == null) {
			return;
		}
		// Only a weak reference crosses to the main thread, so if the listener is collected before
		// the post runs, the callback is dropped silently; callers must keep their listener
		// reachable. The handler comes from init.
		final WeakReference<DownloadListener> ref = new WeakReference<DownloadListener>(listener);
		FileDownloader.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				final DownloadListener target = ref.get();
				if (target != null) {
					target.onStart(url);
				}
			}
		});
	}

	private static void notifySuccess(final DownloadListener listener, final Uri url, final File storedFile) {
		if (listener == null) {
			return;
		}
		final WeakReference<DownloadListener> ref = new WeakReference<DownloadListener>(listener);
		FileDownloader.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				final DownloadListener target = ref.get();
				if (target != null) {
					target.onDownloaded(url, storedFile);
				}
			}
		});
	}

	/**
	 * Also called when downloadFile throws a RuntimeException, before that exception is rethrown.
	 */
	private static void notifyFailure(final DownloadListener listener, final Uri url) {
		if (listener == null) {
			return;
		}
   		final WeakReference<DownloadListener> ref = new WeakReference<DownloadListener>(listener);
		FileDownloader.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				final DownloadListener target = ref.get();
				if (target != null) {
					target.onFailure(url);
				}
			}
		});
	}

	private static void notifyCached(final DownloadListener listener, final Uri url) {
		if (listener == null) {
			return;
		}
   		final WeakReference<DownloadListener> ref = new WeakReference<DownloadListener>(listener);
		FileDownloader.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				final DownloadListener target = ref.get();
				if (target != null) {
					target.onCached(url);
				}
			}
		});
	}

	/**
	 * ファイルを同期的にフェッチする。<br />
	 */
	public DownloadResult fetchFile(final Uri url, final File outFile, final boolean force) {
		// Synchronous counterpart of download: runs on the caller's thread, posts no listener
		// callbacks, and returns null on failure.
		return downloadFile(url, outFile, force);
	}

	/**
	 * ファイルダウンロード(途中のテンポラリファイルをcacheDirに作る版)
	 *
	 * @param url url
	 * @param outFile outFile
	 * @param forDownloadFile キャッシュが有効期限内でも再ダウンロードするか否か。
	 * @return ダウンロード結果。失敗時はnull
	 */
	DownloadResult downloadFile(final Uri url, final File outFile, final boolean forDownloadFile) {
		if (BuildConfigReader.debug && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			throw new IllegalStateException(String.format("downloadFile is must called be background thread."));
		}

		final Context context = this.context;
		final AccountStore config = this.config;
		// Before init there is no context, so the download fails with null.
		if (context == null) {
			return null;
		}

		// Without a cache, an output file that already exists is returned as cached with no
		// network access; with a cache this check is skipped because updatedFile is null.
		final File updatedFile = (this.cache != null ? null : outFile);
		if (FileUtil.isExistingFile(updatedFile)) {
			return DownloadResult.ofCached(updatedFile);
		}

		File tempFile = null;
		try {
			if (this.cache != null) {
				// キャッシュdir + 【Cacheストレージ】に対してのアクセス
				final long nowTime = System.currentTimeMillis();
				// Freshness example: cacheTime 9000 and nowTime 10000 give an age of 1000, and the
				// cached file is reused only if 1000 is below ExifConfig.zeroMillis and the call
				// is not forced.
				final Long cacheTime = this.cache.getTimestamp(url.toString());
				final File cacheFile = this.cache.getFile(url.toString());

				// 強制ダウンロードでなく、キャッシュが有効期限内であればキャッシュを利用する
				if (!forDownloadFile && cacheTime != null && cacheTime < nowTime && (nowTime - cacheTime < ExifConfig.zeroMillis) && FileUtil.isExistingFile(cacheFile)) {
					if (BuildConfigReader.debug) {
						Log.v(TAG, String.format("Access in the expiration date of the cache. [before=%d, current=%d, url=%s]", cacheTime, nowTime, url.toString()));
					}
					// キャッシュをdownloadFileにコピー
					FileUtil.copyFile(cacheFile, outFile);
					return DownloadResult.ofCached(outFile);
				}

				// キャッシュが期限切れ、あるいはキャッシュが存在しない場合ダウンロード
				final Downloader loader = DownloaderFactory.createForUrlWithoutInterceptor(context, config, url.toString());
				try {
					// The last argument tells the loader whether a cached file exists, and
					// result.updated decides which file is copied to outFile.
					final FetchResult result = loader.load(context, url.toString(), this.cache, FileUtil.isExistingFile(cacheFile));

					if (result.updated) {
						FileUtil.copyFile(result.tempFile, outFile);
						return DownloadResult.ofDownloaded(outFile, result.etag);

					} else {
						// Not updated means no new data was fetched, so the existing cache file is
						// what gets copied out and reported as cached.
						FileUtil.copyFile(cacheFile, outFile);
						return DownloadResult.ofCached(outFile);
					}
				} finally {
					// Runs on every path, including returns and exceptions.
					loader.shutdown();
				}

			} else {
				// キャッシュを使わず、cacheDirの一時ファイルにダウンロード
				tempFile = File.createTempFile("filedownloader_", "_download", context.getCacheDir());

				final Downloader loader = DownloaderFactory.createForUrlWithoutInterceptor(context, config, url.toString());
				try {
					final FetchResult result = loader.download(context, url.toString(), tempFile);

					// The temp file's existence is the only success check here; a missing file
					// becomes an IOException and so a null result.
					if (tempFile.exists()) {
						FileUtil.copyFile(tempFile, outFile);
						return DownloadResult.ofDownloaded(outFile, result.etag);

					} else {
						throw new IOException(String.format("Failed to download. [%s]", url.toString()));
					}
				} finally {
					loader.shutdown();
				}
			}
		} catch (final IOException e) {
			if (BuildConfigReader.debug) {
				Log.e(TAG, "Failed to download file.", e);
			}
		} finally {
			// Removes the temp file whether the copy succeeded or not; only the no-cache branch
			// sets tempFile.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}

		return null;
	}
}
