/*
 * Shows an image from a bitmap cache through a drawable that looks up the bitmap again on every
 * draw. loadImage installs a CacheDrawable, and its draw calls loadBitmap, which peeks the cache
 * and, for a file cache holding a valid entry, asks ImageLoader to reload it asynchronously with
 * the drawable as listener. When no usable bitmap comes back, scheduleLoad posts a delayed
 * main-thread message whose handler invalidates the drawable, so the draw and the lookup run
 * again. Loader callbacks clear the request flag and schedule another redraw. The requested,
 * retrying and throttled flags and the failure and retry counters are shared by these paths and
 * limit duplicate requests and stretch the delay between attempts.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import app.astro.ImageLoader;

import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.cache.ImageUtils;
import app.cache.MemoryBitmapCache;

import app.util.BuildConfigReader;
import app.util.Size2;

/**
 * BitmapCache付きImageView
 * <p/>
 */
public class BitmapCacheView extends ImageView {
    /**
     * The drawable is its own Handler callback and loader listener, so redraw scheduling and load
     * results both act on the same flags and counters.
     */
    protected static class CacheDrawable extends Drawable implements Handler.Callback, ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener {
        private static final String TAG = CacheDrawable.class.getSimpleName();
        /**
         * Held weakly so the drawable does not keep its view alive. getView returns null once the
         * view is collected, and handleMessage then skips invalidation.
         */
        private final WeakReference<View> view;

        /**
         * 画像キャッシュ
         */
        private final app.cache.BitmapCache source;
        /**
         * 画像グループ
         */
        private final ImageSource group;
        /**
         * 画像ID
         */
        private final ImageSource.ImageItem itemId;
        /**
         * Bitmapフォーマット
         */
        private final Bitmap.Config config;


        /**
         * Bound to the main looper, so redraw messages are handled on the UI thread whichever
         * thread calls scheduleLoad.
         */
        private final Handler handler = new Handler(Looper.getMainLooper(), this);
        /**
         * Paint, matrix and clip rect start null and are created on first use by their getters,
         * then reused on every draw.
         */
        private Paint paint = null;
        private Matrix matrix = null;
        private Rect clipRect = null;
        /**
         * リクエスト中か否か
         */
        private boolean requested = false;
        /**
         * 再読み込み中か否か
         */
        private boolean retrying = false;
        /**
         * 最終読み込み時刻
         */
        private long lastLoadTime = 0;
        /**
         * 遅延中か否か
         */
        private boolean throttled = false;
        /**
         * 読み込み失敗回数
         */
        private int failureCount = 0;
        /**
         * リトライ回数
         */
        private int retryCount = 0;

        /**
         * コンストラクタ
         *
         * @param view      View
         * @param source    画像キャッシュ
         * @param group     画像グループ
         * @param itemId    画像ID
         */
        public CacheDrawable(WeakReference<View> view, MemoryBitmapCache source, ImageSource group, ImageSource.ImageItem itemId) {
            // Defaults the bitmap format to ARGB_8888.
            this(view, source, group, itemId, Bitmap.Config.ARGB_8888);
        }

        /**
         * コンストラクタ
         *
         * @param view      View
         * @param source    画像キャッシュ
         * @param group     画像グループ
         * @param itemId    画像ID
         * @param config    フォーマット
         */
        public CacheDrawable(WeakReference<View> view, MemoryBitmapCache source, ImageSource group, ImageSource.ImageItem itemId, Bitmap.Config config) {
            this.view = view;
            this.source = source;
            this.group = group;
            this.itemId = itemId;
            this.config = config;
        }

        /**
         * コンストラクタ
         *
         * @param view      View
         * @param source    画像キャッシュ
         * @param group     画像グループ
         * @param itemId    画像ID
         * @param config    フォーマット
         */
        public CacheDrawable(WeakReference<View> view, FileBitmapCache source, ImageSource group, ImageSource.ImageItem itemId, Bitmap.Config config) {
            // Passing a FileBitmapCache enables the reload branch in loadBitmap and the file-based
            // size lookups in getImageSize.
            this.view = view;
            this.source = source;
            this.group = group;
            this.itemId = itemId;
            this.config = config;
        }

        /**
         * Rectを取得
         *
         * @return
         */
        private Rect getClipRect() {
            // Created once and kept, so repeated draws do not allocate a new Rect each frame.
            Rect clipRect = this.clipRect;
            if (clipRect == null) {
                clipRect = new Rect();
                this.clipRect = clipRect;
            }
            return clipRect;
        }

        /**
         * Matrixを取得
         *
         * @return
         */
        private Matrix getMatrix() {
            Matrix matrix = this.matrix;
            if (matrix == null) {
                matrix = new Matrix();
                this.matrix = matrix;
            }
            return matrix;
        }

        /**
         * Paintを取得
         *
         * @return
         */
        private Paint getPaint() {
            Paint paint = this.paint;
            if (paint == null) {
                // Bitmap filtering, dithering and anti-aliasing smooth the bitmap when drawScaled
                // scales it.
                paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
                this.paint = paint;
            }
            return paint;
        }

        /**
         * 再描画を遅延実行します。
         * <p>debounceします。
         *
         * @return true:スケジュールした
         */
        protected synchronized boolean scheduleLoad() {
            // The checks run in a fixed order: the failure cap, then the 100 ms throttle, then the
            // duplicate check. Once failureCount reaches 6, no redraw is scheduled again, because
            // this class never lowers that counter. The method is synchronized so the checks and
            // the timestamp update happen as one step.
            if (failureCount > 5) {
                // 失敗
                return false;
            } else if (System.currentTimeMillis() - lastLoadTime < 100) {
                // throttle
                markThrottled();
                // Records the skipped call so that handleMessage schedules it again when the
                // pending message fires, instead of losing it.
                return false;
            } else if (isRequested()) {
                // 重複
                return false;
            }
            // This timestamp is what the throttle check above compares against on the next call.
            this.lastLoadTime = System.currentTimeMillis();
            Message message = handler.obtainMessage(1);
            // obtainMessage does not enqueue anything, so this drops any message still pending and
            // the new one replaces it, which debounces repeated calls.
            handler.removeMessages(1);
            // Delay is (retryCount + 1)^2 × 100 ms: retryCount 0 gives 100 ms, 1 gives 400 ms, 2
            // gives 900 ms.
            handler.sendMessageDelayed(message, Math.round(Math.pow(retryCount+1, 2) * 100));
            return true;
        }

        /**
         * 画像を書き込みます。
         *
         * @param canvas    Canvas
         * @param matrix    Matrix
         * @param paint     Paint
         * @param clipRect  Rect
         */
        protected void drawScaled(Canvas canvas, Matrix matrix, Paint paint, Rect clipRect) {
            // Besides returning the cached bitmap, loadBitmap may start an asynchronous reload as
            // a side effect.
            Bitmap bitmap = loadBitmap();
            try {
                // A missing or recycled bitmap schedules a redraw and raises retryCount, even when
                // scheduleLoad declines, so the next delay grows.
                if (bitmap == null || bitmap.isRecycled()) {
                    scheduleLoad();
                    ++retryCount;
                } else {
                    Rect bounds = this.getBounds();
                    // Scale is the ratio of the shorter sides. For example, 100×100 bounds and a
                    // 400×200 bitmap give 100/200 = 0.5, so the bitmap becomes 200×100.
                    float scale = (float) Math.min(bounds.width(), bounds.height()) / Math.min(bitmap.getWidth(), bitmap.getHeight());
                    final int bitmapWidth = Math.round(bitmap.getWidth() * scale);
                    final int bitmapHeight = Math.round(bitmap.getHeight() * scale);
                    matrix.reset();
                    matrix.postScale(scale, scale);
                    // Centers the scaled bitmap. In the example the x offset is (100 − 200) / 2 =
                    // −50, so the overflow is cut evenly from both sides.
                    matrix.postTranslate(
                            Math.round((bounds.width() - bitmapWidth) / 2.0F),
                            Math.round((bounds.height() - bitmapHeight) / 2.0F));
                    canvas.drawBitmap(bitmap, matrix, paint);
                    // A successful draw resets the backoff, so the next missing bitmap waits 100
                    // ms again.
                    retryCount = 0;
                }
            } catch (Throwable th) {
                if (BuildConfigReader.DEBUG) {
                    Log.d(TAG, String.format("Failed to drawBitmap. (group : %s, itemId : %s)", this.group.value(), this.itemId), th);
                }
            }
        }

        /*
         * (Not Javadoc)
         * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
         */
        @Override
        public void draw(Canvas canvas) {
            // These three objects are lazily created once and reused across frames.
            final Paint paint = this.getPaint();
            final Matrix matrix = this.getMatrix();
            final Rect clipRect = this.getClipRect();
            canvas.getClipBounds(clipRect);
            drawScaled(canvas, matrix, paint, clipRect);
        }

        /*
         * (Not Javadoc)
         * @see android.os.Handler.Callback#handleMessage(android.os.Message)
         */
        @Override
        public boolean handleMessage(Message msg) {
            // What value 1 is the redraw message posted by scheduleLoad. Returning true marks it
            // handled, and other messages return false.
            if (msg.what == 1) {
                // If the view has been collected, nothing is invalidated and no further load is
                // scheduled.
                if(getView() != null) {
                    invalidateSelf();
                    // A call that was throttled while this message waited is replayed now. This
                    // can keep chaining until a call is no longer throttled.
                    if(isThrottled()) {
                        clearThrottled();
                        scheduleLoad();
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * 画像の読み込み
         * <P>必要であれば画像の再キャッシュを実行します。
         *
         */
        protected Bitmap loadBitmap() {
            // The cache is only peeked here, which returns what is already held without decoding.
            Bitmap bitmap = source.peekBitmap(group, itemId);
            if (bitmap == null || bitmap.isRecycled()) {
                // Only a file cache can recover a missing bitmap here. With other caches, null is
                // returned and drawScaled schedules another redraw.
                if(source instanceof FileBitmapCache) {
                    try {
                        // containsValid can throw DecodeException, and that case is routed to
                        // onLoadingAborted below.
                        if(((FileBitmapCache)source).containsValid(group, itemId)) {
                            // While a reload is already in flight, no second one is started.
                            // Instead the pending demand is recorded, and onLoadingFinished clears
                            // it.
                            if(this.isRequested()) {
                                markRetrying();
                                return null;
                            } else {
                                // The flag is set before starting the reload, so draws that happen
                                // in the meantime do not start another request.
                                markRequested();
                                // This drawable is the listener, so onLoadingFinished clears the
                                // flag and schedules the redraw that picks up the reloaded bitmap.
                                ImageLoader.getInstance().reloadAsync(group, itemId, config, this);
                            }
                        }
                    } catch (FileBitmapCache.DecodeException e) {
                        if (BuildConfigReader.DEBUG) {
                            Log.w(TAG, "Failed to load cache image.", e);
                        }
                        // onLoadingAborted has an empty body in this class, so here a decode error
                        // is only logged.
                        onLoadingAborted(group, itemId);
                    }
                }
            }
            // Returns the peeked value, which may still be null or recycled. A reloaded bitmap is
            // only seen on a later draw.
            return bitmap;
        }

        /**
         * 画像ファイルのサイズを取得します。
         * <p>取得できない場合はNULLを返します。
         */
        public Size2 getImageSize() {
            // Sources are tried in order: the in-memory bitmap, the cached file, the item's own
            // file (size adjusted for orientation), then the resource. The result is null if none
            // apply.
            Bitmap bitmap = this.source.peekBitmap(this.group, this.itemId);
            if(bitmap != null && !bitmap.isRecycled()) {
                return new Size2(bitmap.getWidth(), bitmap.getHeight());
            } else if(this.source instanceof FileBitmapCache && ((FileBitmapCache)this.source).hasFileCache(this.group, this.itemId)) {
                return FileBitmapCache.getInstance().getBitmapSize(this.group, this.itemId);
            } else if(this.source instanceof FileBitmapCache && this.itemId instanceof ImageSource.FileImageItem
                    && ((ImageSource.FileImageItem) this.itemId).hasFile()) {
                return ImageUtils.getOrientedImageSize(((ImageSource.FileImageItem) this.itemId).getFile().getPath());
            }
            // A resource size needs a Context, taken from the view, so this returns null once the
            // view has been collected.
            if(this.itemId instanceof ImageSource.ResourceImageKey) {
                View view = getView();
                Context context = (view == null ? null : view.getContext());
                if(context != null) {
                    return ImageUtils.getResourceSize(context, ((ImageSource.ResourceImageKey) this.itemId).getResourceId());
                }
            }
            return null;
        }

        /**
         * 読み込み完了を検知します。
         *
         * @param group         短縮画像グループ
         * @param itemId        短縮画像ID
         */
        @Override
        public void onLoadingFinished(ImageSource group, ImageSource.ImageItem itemId) {
            // The request flag is cleared first so the scheduleLoad below is not rejected as a
            // duplicate. Both branches schedule a redraw, and the retrying branch also clears that
            // flag.
            clearRequested();
            if(isRetrying()) {
                clearRetrying();
                scheduleLoad();
            } else {
                scheduleLoad();
            }
        }

        /*
         * (Not Javadoc)
         * @see android.graphics.drawable.Drawable#getOpacity()
         */
        @Override
        public int getOpacity() {
            // Reported as translucent because the scaled bitmap may not cover the bounds and may
            // itself have alpha.
            return PixelFormat.TRANSLUCENT;
        }

        /*
         * (Not Javadoc)
         * @see android.graphics.drawable.Drawable#setAlpha(int)
         */
        @Override
        public void setAlpha(int alpha) {
            final Paint paint = this.getPaint();
            // When the alpha is unchanged, the redraw is skipped.
            if (alpha != paint.getAlpha()) {
                paint.setAlpha(alpha);
                invalidateSelf();
            }
        }

        /*
         * (Not Javadoc)
         * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
         */
        @Override
        public void setColorFilter(ColorFilter cf) {
            this.getPaint().setColorFilter(cf);
            invalidateSelf();
        }

        /**
         * 読み込み開始前処理
         * <P>現在実装はありません。
         *
         * @param group     短縮画像グループ
         * @param itemId    短縮画像ID
         */
        @Override
        public void onLoadingStarted(ImageSource group, ImageSource.ImageItem itemId) {
            // 処理なし
        }

        /**
         * 読み込みエラー時処理
         *
         * @param group     短縮画像グループ
         * @param itemId    短縮画像ID
         */
        @Override
        public void onLoadingFailed(ImageSource group, ImageSource.ImageItem itemId) {
            // Each failure counts toward the cap that scheduleLoad enforces (no scheduling once
            // the count exceeds 5).
            recordFailure();
        }

        /**
         * 読み込み中キャンセル時処理
         *
         * @param group     短縮画像グループ
         * @param itemId    短縮画像ID
         */
        @Override
        public void onLoadingCancelled(ImageSource group, ImageSource.ImageItem itemId) {
            // 処理なし
        }

        /**
         * 読み込み要求時処理
         *
         * @param group     短縮画像グループ
         * @param itemId    短縮画像ID
         */
        @Override
        public void onLoadingComplete(ImageSource group, ImageSource.ImageItem itemId) {
            // 処理なし
        }

        /**
         * 読み込みスキップ時処理
         *
         * @param group     短縮画像グループ
         * @param itemId    短縮画像ID
         */
        @Override
        public void onLoadingDuplicated(ImageSource group, ImageSource.ImageItem itemId) {
            // 処理なし
        }

        /**
         * View取得処理
         *
         * @return
         */
        protected View getView() {
            // Null when no reference was given or the view has been collected.
            return view == null ? null : view.get();
        }

        /**
         * 読み込み失敗を記録
         *
         */
        protected void recordFailure() {
            ++failureCount;
        }

        /**
         * Bitmap.Configを取得します。
         *
         * @return
         */
        public Bitmap.Config getConfig() {
            return config;
        }

        /**
         * ImageGroupを取得します。
         *
         * @return
         */
        public ImageSource getGroup() {
            return group;
        }

        /**
         * ImageIdを取得します。
         *
         * @return
         */
        public ImageSource.ImageItem getItemId() {
            return itemId;
        }

        /**
         * 読み込み中断時処理
         *
         * @param group     短縮画像グループ
         * @param itemId    短縮画像ID
         */
        @Override
        public void onLoadingAborted(ImageSource group, ImageSource.ImageItem itemId) {
            // 処理なし
        }

        /**
         * 変更検知時処理
         *
         * @param group     短縮画像グループ
         * @param itemId    短縮画像ID
         */
        @Override
        public void onDetectedChange(ImageSource group, ImageSource.ImageItem itemId) {
            // A detected change triggers a redraw so the next draw looks the image up in the cache
            // again.
            scheduleLoad();
        }

        /**
         * リクエスト中か否かを取得します。
         *
         * @return
         */
        protected boolean isRequested() {
            return requested;
        }

        /**
         * リクエスト中を記録
         *
         */
        protected void markRequested() {
            requested = true;
        }

        /**
         * リクエスト中解除
         *
         */
        protected void clearRequested() {
            requested = false;
        }

        /**
         * 再読み込み中か否かを取得します。
         *
         * @return
         */
        protected boolean isRetrying() {
            return retrying;
        }

        /**
         * 再読み込み中を記録
         *
         */
        protected void markRetrying() {
            retrying = true;
        }

        /**
         * 再読み込み中解除
         *
         */
        protected void clearRetrying() {
            retrying = false;
        }

        /**
         * 遅延中か否かを取得します。
         *
         * @return
         */
        protected boolean isThrottled() {
            return throttled;
        }

        /**
         * 遅延を記録
         *
         */
        protected void markThrottled() {
            throttled = true;
        }

        /**
         * 遅延解除
         *
         */
        protected void clearThrottled() {
            throttled = false;
        }
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public BitmapCacheView(final Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public BitmapCacheView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * コンストラクタ
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle int
     */
    public BitmapCacheView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Viewの初期化処理
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle int
     */
    protected void init(final Context context, final AttributeSet attrs, int defStyle) {
        initAttributes(context, attrs);
    }

    /**
     * Attributesの初期化処理
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    protected void initAttributes(final Context context, final AttributeSet attrs) {
    }

    /**
     * 画像のロード
     *
     * @param source    短縮画像キャッシュ
     * @param group     短縮画像グループ
     * @param itemId    短縮画像ID
     */
    public void loadImage(MemoryBitmapCache source, ImageSource group, ImageSource.ImageItem itemId) {
        // Each call builds a new drawable, so its flags, counters and backoff start from zero.
        this.setImageDrawable(null);
        // The view is referenced weakly so the drawable does not keep it alive.
        this.setImageDrawable(new CacheDrawable(new WeakReference<View>(this), source, group, itemId));
    }


    /**
     * ウィンドウ変更通知処理
     * <P>可視の場合はinvalidateを実行します。
     *
     * @param visibility
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // Invalidating when the window becomes visible causes a draw, and so a fresh cache
            // lookup.
            postInvalidate();
        }
    }
}
