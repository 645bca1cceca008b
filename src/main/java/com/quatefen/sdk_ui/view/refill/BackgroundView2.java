/*
 * Paints a calendar background in layers: a theme base color, up to three theme images stacked
 * down the view (top, middle, overlay), and an optional translucent color band. Redraw requests
 * from date, size, theme and image-load changes all become message 1 on a worker HandlerThread
 * that exists only while the view is attached. That thread posts to the UI thread, where
 * prepareDrawData resolves colors and image layers for the current refill/year/month/dayOffset and
 * invalidate leads to onDraw. The two methods share the colors, layers, item keys and transparency
 * fields. onDraw draws only bitmaps already in the memory cache, starts loads for the rest, and
 * reports the top and middle image heights to the height listener.
 */
package com.quatefen.sdk_ui.view.refill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.astro.CalendarColors;
import app.astro.ImageLoader;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.cache.MemoryBitmapCache;
import app.calendar.view.BackgroundUpdateListener;
import app.calendar.view.MonthChangeListener;
import app.calendar.view.Selectable;
import app.theme.CalendarColorSet;
import app.theme.ImageLayer;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;
import app.tiles.XYTileSet;
import app.util.AppUtils;
import app.util.BuildConfigReader;

import db.ViewType;

import spec.CalendarOptions;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BackgroundView2 extends View implements app.astro.ChangeListener, Handler.Callback, ImageLoader.DisplayListener, ImageLoader.ChangeListener, ImageLoader.FinishListener {
	private static final String TAG = BackgroundView2.class.getSimpleName();

	/** 描画ハンドラ */
	private Handler messageHandler = null;
	/** 描画対象ビュー幅 */
	private int viewWidth;
	/** 描画対象ビュー高さ */
	private int viewHeight;
	/** 背景画像上部のオフセット */
	private Integer topOffset = null;
	/** 背景画像中央のオフセット */
	private Integer middleOffset = null;
	/** 描画用マトリクス */
	private Matrix drawMatrix = null;
	/** 描画用ペイン */
	private Paint drawPaint = null;

    /**
     * The date selection passed to every ThemeController lookup; set by setRefillDate and read on
     * the UI thread.
     */
    private ViewType refill;
	private Integer year;
	private Integer month;
	private Integer dayOffset;

	/**
	 * When set, isEnabled gates the top image and isSelectableDay gates the middle image; when
	 * null, both are drawn.
	 */
	private Selectable headerAvailableListener;
	private MonthChangeListener headerHeightListener;
	private BackgroundUpdateListener backgroundUpdateListener;

	/**
	 * Filled by prepareDrawData; while null, onDraw falls back to the plain View drawing and skips
	 * all layers.
	 */
	private CalendarColorSet colors = null;
	private ImageLayer overlayImage = null;
	private ImageLayer middleImage = null;
	private ImageLayer topImage = null;
	/**
	 * Cache keys built from each layer's file, used to look up and load the matching bitmaps.
	 */
	private ImageSource.ImageItem overlayItem = null;
	private ImageSource.ImageItem middleItem = null;
	private ImageSource.ImageItem topItem = null;
	/**
	 * Percentage from a ThemeStyleSource's options; null means no translucent band is drawn.
	 */
	private Float calendarTransparency = null;

	public BackgroundView2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public BackgroundView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClickable(true);
	}

	@Override
	public void onDetectedChange(ImageSource groupKey, ImageSource.ImageItem itemId) {
		requestRedraw();
	}

	@Override
	public void onChanged2(ThemeController theme) {
		requestRedraw();
	}

	/**
	 * 背景色の描画をリクエストする。
	 */
	public void requestRedraw() {
		// Copied to a local because onDetachedFromWindow can null the field on another thread
		// between the check and the send.
		final Handler _handler = messageHandler;
		if(_handler != null) {
			final Message msg = _handler.obtainMessage(1);
			// Removing pending message 1 before sending collapses a burst of requests into one
			// prepare and redraw; the obtained message is not yet queued, so it is not removed.
			_handler.removeMessages(1);
			_handler.sendMessage(msg);
		}
	}

	/**
	 * 背景色の指定日付をセットする。
	 * @param refill
	 * @param year
	 * @param month
	 * @param dayOffset
	 */
	public void setRefillDate(final ViewType refill, final Integer year, final Integer month, final Integer dayOffset) {
        // The new date is stored before the redraw message goes out, so the UI-thread
        // prepareDrawData reads it.
        this.refill = refill;
		this.year = year;
		this.month = month;
		this.dayOffset = dayOffset;

		final Handler _handler = messageHandler;
		if(_handler != null) {
			final Message msg = _handler.obtainMessage(1);
			_handler.removeMessages(1);
			_handler.sendMessage(msg);
		}
	}

	/* (非 Javadoc)
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(final Message msg) {
		// Runs on the worker thread; the actual work is posted back to the UI thread because it
		// touches view state and invalidate.
		if(msg.what == 1) {
			final Handler uiHandler = getHandler();
			// getHandler is null while detached, and a zero measured size means nothing to lay
			// out, so the request is dropped in those cases and needs a later trigger such as
			// onSizeChanged.
			if(uiHandler != null && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
				// The weak reference keeps the queued Runnable from holding the view alive after
				// it leaves the window.
				WeakReference<BackgroundView2> viewRef = new WeakReference<>(BackgroundView2.this);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						BackgroundView2 bv = viewRef.get();
						if(bv != null) {
							bv.prepareDrawData();
							bv.invalidate();
						}
					}
				});
			}
		}
		// Returning false also lets the Handler's own handleMessage run; the plain Handler built
		// in onAttachedToWindow does nothing there.
		return false;
	}

	/**
	 * 画像参照用ヘッダーのリスナをセットする。
	 * @param selectable
	 */
	public void setOnHeaderAvailableListener(Selectable selectable) {
		this.headerAvailableListener = selectable;
	}

	/**
	 * 背景色の描画リスナーをセットする。
	 * @param backgroundUpdateListener
	 */
	public void setOnBackgroundUpdateListener(BackgroundUpdateListener backgroundUpdateListener) {
		this.backgroundUpdateListener = backgroundUpdateListener;
	}

	/**
	 * 画像参照用背景色ビューの高さ更新リスナーをセットする。
	 * @param headerHeightListener
	 */
	public void setOnHeaderHeightUpdateListener(MonthChangeListener headerHeightListener) {
		this.headerHeightListener = headerHeightListener;
	}

	/* (非 Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if(BuildConfigReader.debug) { Log.d(TAG, "onAttachedToWindow"); }
		// Double check under the view's lock so only one worker thread is started per attachment.
		if(messageHandler == null) {
			synchronized (BackgroundView2.this) {
				if(messageHandler == null) {
					final HandlerThread handlerThread = new HandlerThread(BackgroundView2.class.getSimpleName()+":message");
					AppUtils.installUncaughtHandler(getContext(), handlerThread);
					handlerThread.start();
					messageHandler = new Handler(handlerThread.getLooper(), BackgroundView2.this);
				}
			}
		}
	}

	/* (非 Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(BuildConfigReader.debug) { Log.d(TAG, "onDetachedFromWindow"); }
		if(messageHandler != null) {
           synchronized (BackgroundView2.this) {
			   Thread thread = messageHandler.getLooper().getThread();
               // Cleared first so later requests see null and stop sending; quitSafely still lets
               // messages already due be handled before the looper stops.
               messageHandler = null;
               if(thread instanceof HandlerThread) {
                   ((HandlerThread) thread).quitSafely();
               } else {
				   thread.interrupt();
               }
           }
		}
	}

	/* (非 Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(BuildConfigReader.debug) { Log.d(TAG, String.format(Locale.US, "onSizeChanged(%d, %d, %d, %d)", w, h, oldw, oldh)); }

		// 現在の表示サイズを参照する
		boolean notChanged = (this.viewWidth == w && this.viewHeight == h);

		if(notChanged) {
			// 表示サイズ未変更
			if(BuildConfigReader.debug) { Log.d(TAG, "view not Changed"); }
		} else {
			// 表示サイズを更新
			this.viewWidth = w;
			this.viewHeight = h;
		}
		// A request is sent even when the size did not change, as long as both dimensions are
		// positive.
		if(this.viewWidth > 0 && this.viewHeight > 0) {
			final Handler _handler = messageHandler;
			if (_handler != null) {
				final Message msg = _handler.obtainMessage(1);
				_handler.removeMessages(1);
				_handler.sendMessage(msg);
			}
		}
	}

	/**
	 * カレンダーデータ取得
	 */
	private void prepareDrawData() {
		if(BuildConfigReader.debug) { Log.d("caldraw", "pre draw. refill:" + refill + "y:" + year + ",m:" + month + ",of:" + dayOffset); }

		// 現在の表示サイズを参照する
        final int width = getWidth();
        final int height = getHeight();

		final ThemeController controller = ThemeManager.getInstance().getController();

		CalendarColorSet themeColors = null;
		// An overridden theme may give colors for this specific date; a null result falls back to
		// the global theme.
		if(controller.isThemeOverridden()) {
			themeColors = controller.getThemeFor(refill, year, month, dayOffset);
		}
		if(themeColors == null) {
			themeColors = ThemeManager.getInstance().getTheme();
		}

		// 色指定
		XYTileSet tiles = controller.getColorsFor(refill, year, month, dayOffset);
		XYTileSet fontColors = controller.getTextColors(refill, year, month, dayOffset);
		XYTileSet backColors = controller.getBackgroundColors(refill, year, month, dayOffset);
		ImageLayer overlayImage = tiles == null ? null : tiles.getYLong();
		ImageLayer middleImage = fontColors == null ? null : fontColors.getYLong();
		ImageLayer topImage = backColors == null ? null : backColors.getYLong();

		// Landscape (width greater than height) prefers the X variant of each layer when present,
		// else keeps the Y variant; for example 1920x1080 tries X, while 1080x1920 and a square
		// view use Y.
		if(width > height) {
			if(tiles != null && tiles.getXLong() != null) {
				overlayImage = tiles.getXLong();
			}
			if(fontColors != null && fontColors.getXLong() != null) {
				middleImage = fontColors.getXLong();
			}
			if(backColors != null && backColors.getXLong() != null) {
				topImage = backColors.getXLong();
			}
		}

		if(drawMatrix == null) {
			drawMatrix = new Matrix();
		}
		if(drawPaint == null) {
			drawPaint = new Paint();
		}

		this.colors = themeColors;
		this.overlayImage = overlayImage;
		this.middleImage = middleImage;
		this.topImage = topImage;
		// Keys are rebuilt from the file on each prepare, so onDraw looks up the cache by the
		// current file of each layer.
		this.overlayItem = overlayImage == null ? null : new ImageSource.FileImageItem(overlayImage.getFile());
		this.middleItem = middleImage == null ? null : new ImageSource.FileImageItem(middleImage.getFile());
		this.topItem = topImage == null ? null : new ImageSource.FileImageItem(topImage.getFile());

		// Reset first so that a source other than ThemeStyleSource leaves no band from a previous
		// theme.
		this.calendarTransparency = null;
		if(controller.getActiveSource() instanceof ThemeStyleSource) {
			CalendarOptions options = ((ThemeStyleSource) controller.getActiveSource()).getProperties();
			this.calendarTransparency = options == null ? null : options.calendarTransparency;
		}
	}

	/**
	 * 画像読込
	 * @param groupKey
	 * @param itemId
	 * @param config
	 * @param listener
	 * @return
	 */
	private boolean loadImageIfNeeded(final ImageSource groupKey, final ImageSource.ImageItem itemId, final Bitmap.Config config, final ImageLoader.DisplayListener listener) {
		// Returns true only when a load was started here; false when a file cache already exists
		// or the item is neither a resource key nor a file item.
		if(FileBitmapCache.getInstance().hasFileCache(groupKey, itemId)) {
			if(BuildConfigReader.debug) 	{
				Log.v(TAG, String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", groupKey, itemId));
			}
		} else {
			if(itemId instanceof ImageSource.ResourceImageKey) {
				ImageLoader.getInstance().loadResource(((ImageSource.ResourceImageKey)itemId).getResourceId(), config, true, listener);
				return true;
			} else if(itemId instanceof ImageSource.FileImageItem) {
				ImageLoader.getInstance().loadUriScaled(((ImageSource.FileImageItem)itemId).getUri(), 1.0f, config, true, listener);
				return true;
			}
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		final ColorSet colors = this.colors;
		if (colors == null) {
			super.onDraw(canvas);
			return;
		}
		if(BuildConfigReader.debug) { Log.d("caldraw", "start draw. refill:" + refill + "y:" + year + ",m:" + month + ",of:" + dayOffset); }

		// リソースを参照する
		final Selectable headerAvailableListener = this.headerAvailableListener;
		final MonthChangeListener headerHeightListener = this.headerHeightListener;
		final ImageLayer topImage = this.topImage;
		final ImageLayer middleImage = this.middleImage;
		final ImageLayer overlayImage = this.overlayImage;

		// The base color fills the whole view first, so any layer that is not yet loaded shows
		// this color instead.
		canvas.drawColor(colors.back_color);

		final ImageSource groupKey = ImageSource.LOCAL_FILE;
		final Bitmap.Config config = Bitmap.Config.RGB_565;
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		final Matrix matrix = drawMatrix;
		matrix.reset();
		final Paint paint = drawPaint;
		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
		int topOffset = 0;
		int middleOffset = 0;

		boolean imageDrawn = false;
		// The top image is scaled to the view width and drawn at y 0; for example a 540x200 bitmap
		// in a 1080 wide view gives ratio 2.0 and topOffset 400.
		if(topImage != null && (headerAvailableListener == null || headerAvailableListener.isEnabled())) {
			// 前景を描画
			final ImageSource.ImageItem topKey = this.topItem;
			final Bitmap topBitmap = MemoryBitmapCache.getInstance().peekBitmap(groupKey, topKey);
			if(topBitmap != null && !topBitmap.isRecycled()) {
				// With transparency the layer alpha is inverted: getAlpha 0 draws fully opaque
				// (255), getAlpha 255 draws invisible (0).
				paint.setAlpha(topImage.hasTransparency() ? (255 - topImage.getAlpha()) : 255);
				matrix.reset();
				float topRatio = (float) viewWidth/(float) topBitmap.getWidth();
				topOffset = Math.round(topBitmap.getHeight() * topRatio);
				matrix.postScale(topRatio, topRatio);
				canvas.drawBitmap(topBitmap, matrix, paint);
				imageDrawn =true;
			} else {
				// When no new load was needed but a file cache exists, the bitmap is missing only
				// from memory, so it is reloaded from the file cache; this view is the listener,
				// and onLoadingComplete triggers the next redraw.
				if(!loadImageIfNeeded(groupKey, topKey, config, this) && FileBitmapCache.getInstance().hasFileCache(groupKey, topKey)) {
					ImageLoader.getInstance().reloadAsync(groupKey, topKey, config, this);
				}
			}
		}
		if(middleImage != null && (headerAvailableListener == null || headerAvailableListener.isSelectableDay())) {
			final ImageSource.ImageItem middleKey = this.middleItem;
			final Bitmap middleBitmap = MemoryBitmapCache.getInstance().peekBitmap(groupKey, middleKey);
			if(middleBitmap != null && !middleBitmap.isRecycled()) {
				paint.setAlpha(middleImage.hasTransparency() ? (255 - middleImage.getAlpha()) : 255);
				matrix.reset();
				float middleRatio = (float) viewWidth/(float) middleBitmap.getWidth();
				middleOffset = Math.round(middleBitmap.getHeight() * middleRatio);
				matrix.postScale(middleRatio, middleRatio);
				// The middle layer sits directly under the top layer; if the top bitmap was not
				// drawn, topOffset is 0 and the middle starts at the top edge.
				matrix.postTranslate(0, topOffset);
				canvas.drawBitmap(middleBitmap, matrix, paint);
				imageDrawn = true;
			} else {
				if(!loadImageIfNeeded(groupKey, middleKey, config, this) && FileBitmapCache.getInstance().hasFileCache(groupKey, middleKey)) {
					ImageLoader.getInstance().reloadAsync(groupKey, middleKey, config, this);
				}
			}
		}
		if(overlayImage != null) {
			if(BuildConfigReader.debug) { Log.d("caldraw", "path:" + overlayImage.getFile().getPath()); }
			final ImageSource.ImageItem overlayKey = this.overlayItem;
			final Bitmap overlayBitmap = MemoryBitmapCache.getInstance().peekBitmap(groupKey, overlayKey);
			if(overlayBitmap != null && !overlayBitmap.isRecycled()) {
				paint.setAlpha(overlayImage.hasTransparency() ? (255 - overlayImage.getAlpha()) : 255);
				matrix.reset();
				float overlayRatio = (float) viewWidth/(float) overlayBitmap.getWidth();
				int displayWidth = Math.round(overlayBitmap.getWidth() * overlayRatio);
				int displayHeight = Math.round(overlayBitmap.getHeight() * overlayRatio);
				matrix.postScale(overlayRatio, overlayRatio);
				canvas.save();
				try {
					// The clip keeps the overlay out of the header area, so a bottom-aligned image
					// taller than the remaining space is cut off at top plus middle.
					canvas.clipRect(0, topOffset + middleOffset, viewWidth, viewHeight);
					if(overlayImage.isTopAligned()) {
						matrix.postTranslate(0, topOffset + middleOffset);
					} else if(overlayImage.isBottomAligned()) {
						matrix.postTranslate(0, viewHeight - displayHeight);
					} else if(overlayImage.isCenterAligned()) {
						// Centers in the space below the header: with viewHeight 1920, top plus
						// middle 400 and displayHeight 1000, the shift is 400 + (1920 - 400 -
						// 1000) / 2 = 660.
						matrix.postTranslate(0, Math.round(topOffset + middleOffset + (viewHeight - topOffset - middleOffset - displayHeight) / 2f));
					} else {
						// Layers with no recognized alignment are placed like top-aligned ones.
						matrix.postTranslate(0, topOffset + middleOffset);
					}
					canvas.drawBitmap(overlayBitmap, matrix, paint);
				} finally {
					canvas.restore();
				}
				imageDrawn = true;
			} else {
				if(!loadImageIfNeeded(groupKey, overlayKey, config, this) && FileBitmapCache.getInstance().hasFileCache(groupKey, overlayKey)) {
					ImageLoader.getInstance().reloadAsync(groupKey, overlayKey, config, this);
				}
			}
		}

		if(calendarTransparency != null) {
			canvas.save();
			try {
				// Converts a percentage to an 8-bit alpha: 50 gives round(127.5) = 128, 100 gives
				// 255.
				int alpha = Math.round(calendarTransparency * 255f / 100f) % 256;
				paint.setColor(CalendarColors.withAlpha(colors.back_color, alpha));
				// The band covers only the area below the header images, tinting the overlay with
				// the base color.
				canvas.drawRect(0, topOffset + middleOffset, viewWidth, viewHeight, paint);
			} finally {
				canvas.restore();
			}
		}

		if(BuildConfigReader.debug) { Log.d("caldraw", "drawn:" + imageDrawn + ", refill:" + this.refill + ", y:" + this.year+",m:"+ this.month +",of:"+this.dayOffset); }

		// 位置を更新
		this.topOffset = topOffset;
		this.middleOffset = middleOffset;
		if(headerHeightListener != null) {
			headerHeightListener.onMonthChanged(topOffset, middleOffset);
		}
	}

	@Override
	public void onLoadingStarted(ImageSource groupKey, ImageSource.ImageItem itemId) {
	}

	@Override
	public void onLoadingFailed(ImageSource groupKey, ImageSource.ImageItem itemId) {
	}

	@Override
	public void onLoadingDuplicated(ImageSource groupKey, ImageSource.ImageItem itemId) {
	}

	@Override
	public void onLoadingCancelled(ImageSource groupKey, ImageSource.ImageItem itemId) {
	}

	@Override
	public void onLoadingFinished(ImageSource groupKey, ImageSource.ImageItem itemId) {
	}

	@Override
	public void onLoadingComplete(ImageSource groupKey, ImageSource.ImageItem itemId) {
		requestRedraw();
	}
}
