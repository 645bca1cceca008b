/*
 * Acts as a single shared entry point for getting bitmaps and cached image files: the public
 * helpers wrap a Uri, resource id or ImageSource2 into a request and pass it on to FileBitmapCache
 * and ImageLoader. init must run before the loaders, because it sets the application context given
 * to FileBitmapCache and the package name used for resource requests. loadBitmap sends resource
 * images straight to ImageLoader. For files and online images it first asks the file cache, still
 * submits a load request so changes can be reported to the listener, and returns null on the main
 * thread instead of loading there.
 */
package app.astro;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.cache.ImageSource2;
import app.cache.SourceKind;
import app.util.BuildConfigReader;

import com.quatefen.sdk_common.download.UriWithAuth;

import java.io.File;

/**
 * Bitmap缓存を行う統合キャッシュ
 */
@Deprecated
public class BitmapCache  {
	/** ログ関連 */
	private static final String TAG = "n";

	/**
	 * スレッドセーフなインスタンス保持を実現するホルダークラス
	 */
	private static class InstanceHolder {
		/** シングルトンインスタンス */
		private static final BitmapCache INSTANCE = new BitmapCache();
	}


	/** Context取得手段 */
	private Context appContext = null;
	
	/** 自身のパッケージ名 */
	private String packageName = null;

	/**
	 * コンストラクタ
	 */
	private BitmapCache() {
	}

	/**
	 * インスタンスを取得します。
	 * @return インスタンス
	 */
	public static BitmapCache getInstance() {
		// The holder class is initialized by the JVM on first access, so the single instance is
		// created lazily, exactly once, without explicit locking.
		return InstanceHolder.INSTANCE;
	}

	/**
	 * アプリ独自の URI またはHTTP URI から画像ファイルを取得します。
	 * 
	 * @param uri アプリ独自の URI またはHTTP URI (http://~または https://~)
	 * @param authToken 認証キー
	 * @param width ビットマップの幅(px)
	 * @param height ビットマップの高さ(px)
	 * @param bitmapConfig 設定
	 * @return 画像ファイル
	 */
	public File getFile(Uri uri, String authToken, int width, int height, Bitmap.Config bitmapConfig) {
		// This only looks in the file cache and returns null when the entry is absent; it does not
		// start a download.
		return loadFile(new UriWithAuth(uri, authToken), width, height, bitmapConfig);
	}

	public File getCachedFile(Uri uri, String authToken, int width, int height, Bitmap.Config bitmapConfig) {
		// Unlike getFile, this first requires ImageLoader to produce the bitmap before it looks
		// for the backing file.
		return loadCachedFile(new UriWithAuth(uri, authToken), width, height, bitmapConfig);
	}

	/**
	 * 画像を指定の表示領域に収めたビットマップを取得します。
	 * @param uri 画像のURI
	 * @param scale スケール値。1の場合は指定サイズに等倍。1に満たない場合は縮小、1を超える場合は拡大になります。
	 * @param bitmapConfig 設定
	 * @return ビットマップ
	 */
	public Bitmap getScaledBitmap(Uri uri, float scale, Bitmap.Config bitmapConfig) {
		// No auth token is attached here, unlike getFile.
		return copyScaledBitmap(new UriWithAuth(uri), scale, bitmapConfig);
	}

	/**
	 * 画像を指定の表示領域に収めたビットマップを取得します。
	 * @param imageSource パラメータ
	 * @param scale スケール値。1の場合は指定サイズに等倍。1に満たない場合は縮小、1を超える場合は拡大になります。
	 * @param bitmapConfig 設定
	 * @return ビットマップ
	 */
	public Bitmap getScaledBitmapFor(ImageSource2 imageSource, float scale, Bitmap.Config bitmapConfig) {
		return getScaledBitmap(imageSource.getUri(), scale, bitmapConfig);
	}

	/**
	 * リソースIDからビットマップを取得する
	 * @param resId R.drawable.* 等のリソースID
	 * @param width 要求サイズ（幅）
	 * @param height 要求サイズ（高さ）
	 * @param bitmapConfig リソースからビットマップ化する際のオプション設定
	 * @param cached true:キャッシュを使用してよい false:キャッシュを使用してはいけない
	 * @param watcher イメージロードの進捗状態のハンドリング
	 * @return ビットマップ
	 */
	public Bitmap loadResourceBitmap(int resId, int width, int height, Bitmap.Config bitmapConfig, boolean cached, ImageLoader.DisplayListener watcher) {
		return loadResourceBitmapWithFlags(resId, width, height, bitmapConfig, cached, false, watcher);
	}

	public Bitmap loadResourceBitmapWithFlags(int resId, int width, int height, Bitmap.Config bitmapConfig, boolean cached, boolean forceSynchronous, ImageLoader.DisplayListener watcher) {
		// packageName stays null until init has been called.
		return loadBitmap(ImageSource2.ofResourceSized(packageName, resId, width, height), bitmapConfig, cached, forceSynchronous, watcher);
	}

	/**
	 * URIからビットマップを取得する
	 * @param uri 画像のURI
	 * @param width 要求サイズ（幅）
	 * @param height 要求サイズ（高さ）
	 * @param bitmapConfig リソースからビットマップ化する際のオプション設定
	 * @param cached true:キャッシュを使用してよい false:キャッシュを使用してはいけない
	 * @param watcher イメージロードの進捗状態のハンドリング
	 * @return ビットマップ
	 */
	public Bitmap loadUriBitmap(Uri uri, int width, int height, Bitmap.Config bitmapConfig, boolean cached, ImageLoader.DisplayListener watcher) {
		return loadUriBitmapWithFlags(uri, width, height, bitmapConfig, cached, false, watcher);
	}

	public Bitmap loadUriBitmapWithFlags(Uri uri, int width, int height, Bitmap.Config bitmapConfig, boolean cached, boolean forceSynchronous, ImageLoader.DisplayListener watcher) {
		return loadBitmap(ImageSource2.ofUriSized(uri, width, height), bitmapConfig, cached, forceSynchronous, watcher);
	}

	public File loadFile(UriWithAuth uri, int width, int height, Bitmap.Config bitmapConfig) {
		ImageSource imageSource;

		// Online and local URIs are cached under different groups, so the group chosen here must
		// match the one used when the file was stored, or the lookup misses.
		if (ImageSource.FileImageItem.isOnline(uri)) {
			imageSource = ImageSource.ONLINE;
		} else {
			imageSource = ImageSource.LOCAL_FILE;
		}
		// The cache key includes width and height, so the same URI requested at another size is a
		// different entry.
		ImageSource.FileImageItem reference = new ImageSource.FileImageItem(uri, width, height);

		if (FileBitmapCache.getInstance().hasFileCache(imageSource, reference)) {
			return FileBitmapCache.getInstance().getCachedFile(appContext, imageSource, reference, bitmapConfig);
		} else {
			return null;
		}
	}

	public File loadCachedFile(UriWithAuth uri, int width, int height, Bitmap.Config bitmapConfig) {
		// The bitmap is used only as an existence check; cached is true, forceSynchronous is false
		// and no listener is given, and the file itself is then looked up separately.
		Bitmap exists = ImageLoader.getInstance().loadSizedBitmap(uri, width, height, bitmapConfig, true, false, null);
		if (exists != null && !exists.isRecycled()) {
			ImageSource imageSource;

			if (ImageSource.FileImageItem.isOnline(uri)) {
				imageSource = ImageSource.ONLINE;
			} else {
				imageSource = ImageSource.LOCAL_FILE;
			}
			ImageSource.FileImageItem reference = new ImageSource.FileImageItem(uri, width, height);

			if (FileBitmapCache.getInstance().hasFileCache(imageSource, reference)) {
				return FileBitmapCache.getInstance().getCachedFile(appContext, imageSource, reference, bitmapConfig);
			} else {
				return null;
			}
		}
		return null;
	}

	public Bitmap copyScaledBitmap(UriWithAuth uri, float scale, Bitmap.Config bitmapConfig) {
		Bitmap exists = ImageLoader.getInstance().loadScaledBitmap(uri, scale, bitmapConfig, true, false, null);
		if (exists != null && !exists.isRecycled()) {
			// copy(config, true) returns a mutable copy in the requested config, so the caller can
			// draw on it without touching the bitmap ImageLoader returned.
			return exists.copy(bitmapConfig, true);
		}
		return null;
	}

	/**
	 * 初期化を行います。
	 * @param context 環境
	 */
	public void init(Context context){
		// Storing the application context keeps the singleton from holding the context that was
		// passed in.
		appContext = context.getApplicationContext();
		packageName = context.getPackageName();
	}

	public Bitmap loadBitmap(final ImageSource2 imageSource, Bitmap.Config config, boolean cached, boolean forceSynchronous, final ImageLoader.DisplayListener watcher) {
		// A null config falls back to ARGB_8888 for every path below.
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}

		// A null pair, or a pair missing either part, means the request kind was not recognised,
		// and the method logs in debug builds and returns null.
		Pair<ImageSource, ImageSource.ImageItem> pair = ImageLoader.parseRequest(imageSource);

		ImageSource group = pair == null ? null : pair.first;
		ImageSource.ImageItem item = pair == null ? null : pair.second;

		if (group != null && item != null) {
			try {
				ImageLoader imageLoader = ImageLoader.getInstance();
				if (SourceKind.APP_RES.equals(imageSource.kind)) {
					return imageLoader.loadResourceBitmap(imageSource.getResourceId(), config, cached);
				} else {
					ImageSource fileGroup = ImageSource.FileImageItem.isOnline(imageSource.source) ? ImageSource.ONLINE : ImageSource.LOCAL_FILE;
					// With a scale, the file cache is keyed at 0x0, the full-size entry; without
					// one, the requested width and height form the key.
					ImageSource.FileImageItem fileItem = imageSource.hasScale() ? new ImageSource.FileImageItem(imageSource.source, 0, 0) : new ImageSource.FileImageItem(imageSource.source, imageSource.width, imageSource.height);

					Bitmap bitmap = FileBitmapCache.getInstance().getBitmap(appContext, fileGroup, fileItem, config);
					if (bitmap != null && !bitmap.isRecycled()) {
						// Even on a cache hit the request is still submitted, so a later change
						// can be reported. Only onDetectedChange is forwarded, and only when the
						// watcher also implements ChangeListener.
						imageLoader.submitRequest(imageSource, config, cached, forceSynchronous, new SimpleCallback() {
							@Override
							public void onDetectedChange(ImageSource imageSource, ImageSource.ImageItem imageItem) {
								if (watcher instanceof ImageLoader.ChangeListener) {
									((ImageLoader.ChangeListener) watcher).onDetectedChange(imageSource, imageItem);
								}
							}
						});
						return bitmap;
					} else {
						// On the main thread the load is only queued and null is returned at once;
						// the watcher again hears only onDetectedChange.
						if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
							imageLoader.submitRequest(imageSource, config, cached, forceSynchronous, new SimpleCallback() {
								@Override
								public void onDetectedChange(ImageSource imageSource, ImageSource.ImageItem imageItem) {
									if (watcher instanceof ImageLoader.ChangeListener) {
										((ImageLoader.ChangeListener) watcher).onDetectedChange(imageSource, imageItem);
									}
								}

								@Override
								public void onLoadingFinished(ImageSource imageSource, ImageSource.ImageItem imageItem) {

								}
							});
							return null;
						} else {
							// Background threads ask ImageLoader for the sized bitmap directly and
							// return its result, using width and height rather than any scale.
							return imageLoader.loadSizedBitmap(imageSource.source, imageSource.width, imageSource.height, config, cached, forceSynchronous, null);
						}
					}
				}
			} catch (Throwable t) {
				// Any Throwable, including errors, is swallowed here and turned into a null
				// result; it is logged only in debug builds.
				if (BuildConfigReader.debug) Log.e(TAG, "Failed to image loading.", t);
				return null;
			}
		} else {
			if (BuildConfigReader.debug) Log.d(TAG, String.format("Unknown BitmapCache Group. (%s)", imageSource));
			return null;
		}
	}

	/**
	 * No-op adapter for all three listener interfaces, so an anonymous subclass overrides only the
	 * events it cares about.
	 */
	public abstract static class SimpleCallback implements ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener {

		@Override
		public void onLoadingComplete(ImageSource imageSource, ImageSource.ImageItem imageItem) {

		}

		@Override
		public void onLoadingStarted(ImageSource imageSource, ImageSource.ImageItem imageItem) {

		}

		@Override
		public void onLoadingFailed(ImageSource imageSource, ImageSource.ImageItem imageItem) {

		}

		@Override
		public void onLoadingDuplicated(ImageSource imageSource, ImageSource.ImageItem imageItem) {

		}

		@Override
		public void onLoadingFinished(ImageSource imageSource, ImageSource.ImageItem imageItem) {

		}

		@Override
		public void onLoadingCancelled(ImageSource imageSource, ImageSource.ImageItem imageItem) {

		}

	}
}
