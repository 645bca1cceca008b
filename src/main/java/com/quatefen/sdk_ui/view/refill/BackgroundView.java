/*
 * A SurfaceView that paints a calendar background on its own message thread: a background color,
 * up to three stacked images (back, text, calendar) and an optional translucent overlay.
 * surfaceCreated starts a HandlerThread whose Handler uses this view as its callback.
 * surfaceChanged, requestRedraw, onChanged2 and the image-load callbacks each post message 1,
 * replacing any pending one. handleMessage then calls drawBackground once the view has been
 * measured. drawBackground takes the color set and image palettes from the ThemeManager
 * controller, draws the layers already in MemoryBitmapCache and starts async loads for the rest; a
 * finished load posts another redraw. surfaceDestroyed drops the handler and stops the thread.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.cache.FileBitmapCache;
import app.cache.ImageSource.FileImageItem;
import app.cache.ImageSource.ImageItem;
import app.cache.ImageSource;
import app.cache.ImageSource.ResourceImageKey;
import app.cache.MemoryBitmapCache;

import db.ViewType;

import app.util.AppUtils;
import app.util.BuildConfigReader;

import app.astro.CalendarColors;
import app.astro.ImageLoader;
import app.astro.ImageLoader.ChangeListener;
import app.astro.ImageLoader.DisplayListener;
import app.astro.ImageLoader.FinishListener;

import app.calendar.view.BackgroundUpdateListener;
import app.calendar.view.MonthChangeListener;
import app.calendar.view.Selectable;

import spec.CalendarOptions;

import app.theme.ImageLayer;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;

import app.tiles.XYTileSet;

public class BackgroundView extends SurfaceView implements app.astro.ChangeListener, SurfaceHolder.Callback, Handler.Callback, DisplayListener, ChangeListener, FinishListener {

    /** LOG TAG */
    private static final String TAG = BackgroundView.class.getSimpleName();

    /**
     * These four values are handed unchanged to every ThemeController lookup in drawBackground, so
     * they decide which theme and images are drawn.
     */
    private ViewType refill;
    private Integer year;
    private Integer month;
    private Integer dayOffset;

    /** Background update listener */
    private BackgroundUpdateListener backgroundUpdateListener;

    /** Header available listener */
    private Selectable headerAvailableListener;

    /** Header height update listener */
    private MonthChangeListener headerHeightUpdateListener;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; readers copy it to a local first
     * because surfaceDestroyed may null it from another thread.
     */
    private Handler handler = null;
    /**
     * Last size seen in surfaceChanged; a redraw is posted only while both are positive.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Scaled pixel heights of the back and text layers from the last drawBackground run, 0 when
     * that layer was not drawn or no canvas was available.
     */
    private Integer firstImageHeight = null;
    private Integer secondImageHeight = null;

    /**
     * Constructor.
     *
     * @param context
     *            the Context.
     */
    public BackgroundView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Synchronized on this, the same monitor surfaceCreated and surfaceDestroyed lock, so the
     * thread cannot be torn down in the middle of a frame.
     */
    private synchronized void drawBackground() {
        if (BuildConfigReader.DEBUG) Log.d("caldraw", "start draw. refill:" + refill + "y:" + year + ",m:" + month + ",of:" + dayOffset);
        boolean drawn = false;
        // Listeners are copied into locals so that a setter called from another thread mid-frame
        // cannot change which listener gates and receives this frame.
        Selectable headerAvailableListener = this.headerAvailableListener;
        MonthChangeListener headerHeightUpdateListener = this.headerHeightUpdateListener;


        final SurfaceHolder surfaceHolder = getHolder();

        // lockCanvas returns null when the surface is not available; then nothing is drawn, but
        // both heights are still reset to 0 and reported below.
        Canvas canvas = surfaceHolder.lockCanvas();

        int backImageHeight = 0;
        int textImageHeight = 0;
        if (canvas != null) {
            final ThemeController themeController = ThemeManager.getInstance().getController();
            ColorSet colorSet = null;
            if (themeController.isThemeOverridden()) {
                // テーマがオーバーライドされていれば動的テーマを取得
                colorSet = themeController.getThemeFor(refill, year, month, dayOffset);
            }
            if (colorSet == null) {
                // 動的テーマが取得できなければ通常テーマ
                colorSet = ThemeManager.getInstance().getTheme();
            }

            // キャンバスクリア
            canvas.drawColor(colorSet.back_color);

            // 有効なカレンダ配色色味を取得
            XYTileSet palette = themeController.getColorsFor(refill, year, month, dayOffset);
            // Three separate palettes feed the calendar, text and back layers; any of them may be
            // null, and that layer is then skipped.
            XYTileSet textPalette = themeController.getTextColors(refill, year, month, dayOffset);
            XYTileSet backPalette = themeController.getBackgroundColors(refill, year, month, dayOffset);


            // Portrait (YLong) images are the default; in landscape each layer switches to its
            // XLong image only if one exists, e.g. a 1920x1080 view with no XLong back image keeps
            // the YLong one.
            ImageLayer karendaLayer = palette == null ? null : palette.getYLong();
            ImageLayer textImageLayer = textPalette == null ? null : textPalette.getYLong();
            ImageLayer backImageLayer = backPalette == null ? null : backPalette.getYLong();
            if (getWidth() > getHeight()) {
                // 横向き用の画像があれば優先使用
                if (palette != null && palette.getXLong() != null) {
                    karendaLayer = palette.getXLong();
                }
                if (textPalette != null && textPalette.getXLong() != null) {
                    textImageLayer = textPalette.getXLong();
                }
                if (backPalette != null && backPalette.getXLong() != null) {
                    backImageLayer = backPalette.getXLong();
                }
            }
            // When all three layers are null the frame is just the background color, with no
            // overlay.
            if (backImageLayer != null || textImageLayer != null || karendaLayer != null) {
                // 背景、文字、キャンバスの順に画像があれば描画する
                ImageSource groupKey = ImageSource.LOCAL_FILE;
                // Loads decode to RGB_565, which has no alpha channel, so layer transparency comes
                // only from the paint alpha set before each draw.
                Bitmap.Config config = Bitmap.Config.RGB_565;

                MemoryBitmapCache imageCache = MemoryBitmapCache.getInstance();
                // One Paint and one Matrix are reused for every layer; each layer resets the
                // matrix and sets its own alpha before drawing.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                Matrix matrix = new Matrix();

                int backLoadWidth = getWidth();
                int backLoadHeight = getHeight();

                // The back layer is skipped when a header listener is set and reports not enabled;
                // with no listener it is drawn.
                if(backImageLayer == null || headerAvailableListener != null && !headerAvailableListener.isEnabled()){
                    // NOP
                }else {
                    ImageItem imageItem = new FileImageItem(backImageLayer.getFile());
                    /**
                     * 1. メモリキャッシュの利用
                     */
                    Bitmap bitmap = imageCache.peekBitmap(groupKey, imageItem);
                    // Only an unrecycled bitmap already in the memory cache is drawn; otherwise
                    // this frame leaves the layer out and a load is requested instead.
                    if(bitmap != null && !bitmap.isRecycled()){
                        // getAlpha is treated as an amount of transparency: a layer alpha of 64
                        // gives a paint alpha of 255 - 64 = 191.
                        paint.setAlpha(backImageLayer.hasTransparency() ? (255 - backImageLayer.getAlpha()) : 255);

                        matrix.reset();
                        float scaleW = 1;
                        float scaleH = 1;

                        // 横幅に合わせて拡縮
                        scaleW = (float) backLoadWidth / bitmap.getWidth();
                        // Uniform scale to the view width keeps the aspect ratio: a 540x300 bitmap
                        // on a 1080-wide view scales by 2.0 and takes 600 pixels of height.
                        scaleH = scaleW;
                        // This height becomes the vertical offset of the text layer and part of
                        // the calendar area's top edge.
                        backImageHeight = Math.round(bitmap.getHeight() * scaleH);
                        matrix.postScale(scaleW, scaleH);
                        canvas.drawBitmap(bitmap, matrix, paint);
                        drawn = true; // バックは後続で上書きされる場合もある
                    }else{
                        ImageItem imageItemSafe = imageItem;
                        // requestImageLoad returns false when a file cache entry exists (and for
                        // unknown item types), so reloadAsync is used only when a file cache entry
                        // is present; either load reports back through onLoadingComplete, which
                        // posts a redraw.
                        if(!requestImageLoad(groupKey, imageItemSafe, config, this) && FileBitmapCache.getInstance().hasFileCache(groupKey, imageItem)) {
                            ImageLoader.getInstance().reloadAsync(groupKey, imageItem, config, this);
                        }
                    }
                }

                // The text layer is gated by isSelectableDay rather than isEnabled.
                if(textImageLayer == null || headerAvailableListener != null && !headerAvailableListener.isSelectableDay()){
                    // NOP
                }else {
                    ImageItem imageItem = new FileImageItem(textImageLayer.getFile());
                    /**
                     * 1. メモリキャッシュの利用
                     */
                    Bitmap bitmap = imageCache.peekBitmap(groupKey, imageItem);
                    if(bitmap != null && !bitmap.isRecycled()){
                        paint.setAlpha(textImageLayer.hasTransparency() ? (255 - textImageLayer.getAlpha()) : 255);

                        matrix.reset();
                        float scaleW = 1;
                        float scaleH = 1;

                        // 横幅に合わせて拡縮
                        scaleW = (float) backLoadWidth / bitmap.getWidth();
                        scaleH = scaleW;
                        textImageHeight = Math.round(bitmap.getHeight() * scaleH);
                        matrix.postScale(scaleW, scaleH);
                        // The text layer starts right under the back layer: with a 600-pixel back
                        // layer it is drawn from y = 600.
                        matrix.postTranslate(0, backImageHeight);
                        canvas.drawBitmap(bitmap, matrix, paint);
                        drawn = true;
                    }else{
                        ImageItem imageItemSafe = imageItem;
                        if(!requestImageLoad(groupKey, imageItemSafe, config, this) && FileBitmapCache.getInstance().hasFileCache(groupKey, imageItem)) {
                            ImageLoader.getInstance().reloadAsync(groupKey, imageItem, config, this);
                        }
                    }
                }

                // キャンバスが読み込めている場合
                if (karendaLayer != null) {
                    if (BuildConfigReader.DEBUG) Log.d("caldraw", "path:" + karendaLayer.getFile().getPath());
                    ImageItem imageItem = new FileImageItem(karendaLayer.getFile());
                    /**
                     * 1. メモリキャッシュの利用
                     */
                    Bitmap bitmap = imageCache.peekBitmap(groupKey, imageItem);
                    if(bitmap != null && !bitmap.isRecycled()){
                        paint.setAlpha(karendaLayer.hasTransparency() ? (255 - karendaLayer.getAlpha()) : 255);

                        matrix.reset();
                        float scaleW = 1;
                        float scaleH = 1;

                        // 横幅に合わせて拡縮
                        scaleW = (float) backLoadWidth / bitmap.getWidth();
                        scaleH = scaleW;
                        int originImageWidth = Math.round(bitmap.getWidth() * scaleW);
                        int originImageHeight = Math.round(bitmap.getHeight() * scaleH);
                        matrix.postScale(scaleW, scaleH);
                        // save/restore keeps the clip below from affecting the overlay, and the
                        // finally block restores the canvas even if the draw throws.
                        canvas.save();
                        int top = backImageHeight + textImageHeight;
                        try {
                            // The calendar image is clipped to the area below both header layers,
                            // so a tall bottom-aligned image loses its top part instead of
                            // covering them.
                            canvas.clipRect(0, top, backLoadWidth, backLoadHeight);

                            if (karendaLayer.isTopAligned()) {
                                // 上詰め
                                matrix.postTranslate(0, top);
                            } else if (karendaLayer.isBottomAligned()) {
                                // 下詰め
                                matrix.postTranslate(0, backLoadHeight - originImageHeight);
                            } else if (karendaLayer.isCenterAligned()) {
                                // Centers the image in the area below top: with top 900, view
                                // height 1920 and image height 800 the offset is 900 + (1920 - 900
                                // - 800) / 2 = 1010.
                                matrix.postTranslate(0, Math.round(top +
                                        (backLoadHeight - top - originImageHeight) / 2.0F));
                            } else {
                                // デフォルトは上詰め
                                matrix.postTranslate(0, top);
                            }
                            canvas.drawBitmap(bitmap, matrix, paint);
                        }finally{
                            canvas.restore();
                        }

                        drawn = true;
                    }else{
                        ImageItem imageItemSafe = imageItem;
                        // Same load-or-reload fallback as the two layers above.
                        if(!requestImageLoad(groupKey, imageItemSafe, config, this) && FileBitmapCache.getInstance().hasFileCache(groupKey, imageItemSafe)) {
                            ImageLoader.getInstance().reloadAsync(groupKey, imageItemSafe, config, this);
                        }
                    }
                }

                //透過率が設定されている場合、カレンダーまでの部分の色と透過率を構成した色を背景に上から落とす
                if(themeController.getActiveSource() instanceof ThemeStyleSource){
                    // The overlay applies only when the active source is a ThemeStyleSource whose
                    // properties set calendarTransparency.
                    CalendarOptions options = ((ThemeStyleSource)themeController.getActiveSource()).getProperties();

                    if (options != null && options.calendarTransparency != null){
                        Float calendarTransparency = options.calendarTransparency;
                        // The percentage is mapped onto 0 to 255: 50 gives 127.5, rounded to 128;
                        // 100 gives 255, while 100.2 rounds to 256 and the modulo turns it into 0.
                        float fAlpha = calendarTransparency * 255f / 100f;
                        int alpha = Math.round(fAlpha) % 256;
                        canvas.save();
                        try {
                            // setColor replaces the whole ARGB value, so the overlay's alpha comes
                            // from this color and not from the last layer's paint alpha.
                            paint.setColor((CalendarColors.withAlpha(colorSet.back_color, alpha)));
                            // The overlay covers the same area as the calendar layer, from the
                            // bottom of the text layer to the bottom of the view.
                            canvas.drawRect(0, backImageHeight + textImageHeight, backLoadWidth, backLoadHeight, paint);
                        }finally{
                            canvas.restore();
                        }
                    }
                }
            }
            // Posted only inside the null check, because only a canvas returned by lockCanvas may
            // be unlocked.
            surfaceHolder.unlockCanvasAndPost(canvas);
        } // end :: if (canvas != null) {
        if (BuildConfigReader.DEBUG) Log.d("caldraw", "drawn:" + drawn + ", refill:" + refill + ", y:" + year + ",m:" + month + ",of:" + dayOffset);
        firstImageHeight = backImageHeight;
        secondImageHeight = textImageHeight;

        if(headerHeightUpdateListener != null){
            // Called after every draw attempt, including one without a canvas, with the two header
            // heights in pixels.
            headerHeightUpdateListener.onMonthChanged(backImageHeight, textImageHeight);
        }
    }

    private void initView() {
        // ビューの初期化
        setClickable(true);
        // Surface callbacks are what create and stop the drawing thread, so without this
        // registration no draw ever runs.
        getHolder().addCallback(this);
    }

    /**
     * Returns true only when a fresh load was started; a cached file or an item type it cannot
     * load gives false, and the caller then decides about reloading.
     */
    private boolean requestImageLoad(ImageSource groupKey, ImageItem imageItem, Bitmap.Config config, DisplayListener listener){
        if(FileBitmapCache.getInstance().hasFileCache(groupKey, imageItem)){
            if(BuildConfigReader.DEBUG){
                Log.v(TAG, String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", groupKey, imageItem));
            }
            return false;
        }
        if(imageItem instanceof ResourceImageKey){
            // Resource items load by resource id, file items by URI at scale 1.0; both report to
            // the given listener.
            ImageLoader.getInstance().loadResource(((ResourceImageKey) imageItem).getResourceId(), config, true, listener);
            return true;
        }else if(imageItem instanceof FileImageItem){
            // 拡大率は1.0とする
            ImageLoader.getInstance().loadUriScaled(((FileImageItem) imageItem).getUri(), 1f, config, true, listener);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Redraw requests are coalesced: any pending message 1 is removed before the new one is sent,
     * so a burst yields one draw; with no handler, before surfaceCreated or after
     * surfaceDestroyed, the request is dropped.
     */
    public void requestRedraw() {
        final Handler handler = this.handler;
        if (handler != null) {
            final Message msg = handler.obtainMessage(1);
            // The message from obtainMessage is not yet queued, so removeMessages cannot remove
            // it.
            handler.removeMessages(1);
            handler.sendMessage(msg);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetectedChange(ImageSource groupKey, ImageItem itemId) {
        // Same coalescing post as requestRedraw, so change notifications cause one redraw.
        final Handler handler = this.handler;
        if (handler != null) {
            final Message msg = handler.obtainMessage(1);
            handler.removeMessages(1);
            handler.sendMessage(msg);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadingStarted(ImageSource groupKey, ImageItem itemId) {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadingCancelled(ImageSource groupKey, ImageItem itemId) {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadingFailed(ImageSource groupKey, ImageItem itemId) {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadingDuplicated(ImageSource groupKey, ImageItem itemId) {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadingFinished(ImageSource groupKey, ImageItem itemId) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadingComplete(ImageSource groupKey, ImageItem itemId) {
        // A finished load posts a redraw, so the next frame can take the bitmap from the memory
        // cache.
        onDetectedChange(groupKey, itemId);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleMessage(final Message msg) {

        // Runs on the HandlerThread; message 1 is the only message this view sends.
        if (msg.what == 1) {

            // 計測前は描画しない
            if (getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0) return false;

            // Skipping before measurement leaves the request consumed; a later surfaceChanged or
            // change notification posts a new one.
            drawBackground();
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after a detach removed the callback, so surface events resume when the
        // view returns to a window.
        getHolder().addCallback(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // After detach, surface events no longer start threads or post draws for this view.
        getHolder().removeCallback(this);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChanged2(ThemeController controller) {
        // Any theme change redraws, since colors and palettes are looked up fresh on every frame.
        requestRedraw();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(BuildConfigReader.DEBUG){
            Log.d(TAG, String.format("surfaceChanged(holder, %d, %d, %d)", format, width, height));
        }

        // Check size

        if (surfaceWidth == width && surfaceHeight == height) {
            if(BuildConfigReader.DEBUG){
                Log.d(TAG, String.format("surface not Changed"));
            }
        } else {
            // The stored size only changes when it differs, but a redraw is posted in both cases
            // while the size is positive.
            surfaceWidth  = width;
            surfaceHeight = height;
        }
        if (surfaceWidth > 0 && surfaceHeight > 0) {

            // Request redraw

            final Handler handler = this.handler;
            if (handler != null) {
                final Message msg = handler.obtainMessage(1);
                handler.removeMessages(1);
                handler.sendMessage(msg);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(BuildConfigReader.DEBUG){
            Log.d(TAG, String.format("surfaceCreated(holder)"));
        }
        // Double-checked start: the inner check under the lock keeps repeated surfaceCreated calls
        // from starting a second thread.
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    // Start the thread

                    HandlerThread handlerThread = new HandlerThread("BackgroundView:message");

                    // The uncaught-exception handler is installed before start so it already
                    // covers the thread's first message.
                    AppUtils.installUncaughtHandler(getContext(), handlerThread);

                    handlerThread.start();

                    // The Handler is bound to the new thread's looper with this view as callback,
                    // so handleMessage and drawBackground run off the UI thread.
                    handler = new Handler(handlerThread.getLooper(), this);
                }
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(BuildConfigReader.DEBUG){
            Log.d(TAG, "surfaceDestroyed");
        }

        // Stop the thread

        if (handler != null) {
            synchronized (this) {
                // The thread is taken from the looper before the field is cleared; clearing it
                // first makes new redraw requests no-ops.
                Thread thread = handler.getLooper().getThread();
                handler = null;
                // quitSafely lets messages that are already due run before the looper stops;
                // drawBackground copes with the null canvas that a destroyed surface gives.
                if (thread instanceof HandlerThread) {
                    ((HandlerThread) thread).quitSafely();
                } else {
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Set background update listener
     * @param listener the listener
     */
    public void setOnBackgroundUpdateListener(BackgroundUpdateListener listener) {
        this.backgroundUpdateListener = listener;
    }

    /**
     * Set header available listener
     * @param listener the listener
     */
    public void setOnHeaderAvailableListener(Selectable listener) {
        // The listener gates the back layer through isEnabled and the text layer through
        // isSelectableDay; with none set, both layers are drawn.
        this.headerAvailableListener = listener;
    }

    /**
     * Set header height update listener
     * @param listener the listener
     */
    public void setOnHeaderHeightUpdateListener(MonthChangeListener listener) {
        // Receives the back and text heights after each draw attempt on the drawing thread.
        this.headerHeightUpdateListener = listener;
    }
}
