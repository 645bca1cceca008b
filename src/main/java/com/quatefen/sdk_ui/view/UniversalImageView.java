/*
 * A custom image view that shows a file, URI or resource image through ImageLoader and a
 * file-backed bitmap cache. Each load call clears the current image, records the source and item
 * in view tags, stores the caller's listener in a tag, and installs a new ImageDrawable. That
 * drawable gets the view itself as its loader listener, so loader events reach the view first and
 * are forwarded to the stored listener. An AdjustMode, from a layout attribute or setAdjust,
 * decides both the size requested from the loader and how the bitmap is scaled and placed when
 * drawn. Size changes and reload() ask the drawable to load again for the new dimensions.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.icon.FrameDrawable;

import app.astro.ImageLoader;

import app.cache.FileBitmapCache;
import app.cache.ImageSource;

import app.theme.ThemeManager;

import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.ParcelUtils;

import calendar2.CalendarStyleables;
import calendar2.TagKeys;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Implements the four loader listener interfaces so it can act as the listener of every
 * ImageDrawable it creates and relay each callback to the caller's listener kept under
 * TagKeys.LISTENER.
 */
public class UniversalImageView extends BitmapCacheView implements ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener {

    private static final String TAG = UniversalImageView.class.getSimpleName();

    /**
     * Each constant carries the integer used in the adjust_mode attribute and in saved state. A
     * null mode means no adjustment: the drawable falls back to the parent's scaled drawing and to
     * the bucketed load size.
     */
    public enum AdjustMode {
        WIDTH(0), HEIGHT(1), SHORT_SIDE(2), LONG_SIDE(3), LONG_SIDE_CENTER(4);
        public final Integer value;
        AdjustMode(Integer value) {
            this.value = value;
        }
        /**
         * Linear search over the constants; returns null when no constant has that value or when
         * the argument is null, because Integer.equals(null) is false. For example, the attribute
         * default of -1 gives null.
         */
        public static AdjustMode valueOfSelf(Integer value) {
            for(AdjustMode enumed : AdjustMode.values()) {
                if(enumed.value.equals(value)) {
                    return enumed;
                }
            }
            return null;
        }
        public Integer value() { return this.value; }
    }

    /**
     * Mode copied into each ImageDrawable when it is created. Changing it later does not touch a
     * drawable that is already installed.
     */
    private AdjustMode adjust;

    public UniversalImageView(Context context) {
        super(context);
    }

    public UniversalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UniversalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns null when the tag is empty or holds any other type, so every forwarding callback
     * must check for null.
     */
    private ImageLoader.DisplayListener getImageLoadingListener() {
        Object object = getTag(TagKeys.LISTENER);
        if(object instanceof ImageLoader.DisplayListener) {
            return (ImageLoader.DisplayListener) object;
        }
        return null;
    }

    /**
     * Each start*Load call overwrites this tag, with null as well, so only the listener of the
     * newest load receives forwarded events.
     */
    private void setImageLoadingListener(ImageLoader.DisplayListener listener) {
        setTag(TagKeys.LISTENER, listener);
    }

    public AdjustMode getAdjust() {
        return adjust;
    }

    /**
     * Calls the parent setter directly because this class's own setImageDrawable override discards
     * its argument.
     */
    public void clearImage() {
        super.setImageDrawable(null);
    }

    /**
     * Asks for a reload without passing the drawable's listener, so the loader gets a null
     * listener for this request.
     */
    public void refresh() {
        reload(false);
    }

    /**
     * ファイル画像を読み込む。
     * @param file 読み込む画像のファイル
     * @param listener 読み込み後に実行されるリスナー
     */
    public void loadFile(final File file, final ImageLoader.DisplayListener listener) {
        startFileLoad(file, listener);
    }

    /**
     * ファイル画像を読み込みます。
     * @param file 読み込むファイル
     */
    public void setImageFile(File file) {
        startFileLoad(file, null);
    }

    /**
     * resourceから画像を読み込み、表示します
     * @param resId 読み込むresource
     * @param listener 読み込み後に実行されるリスナー
     */
    public void loadResource(final int resId, final ImageLoader.DisplayListener listener) {
        startResourceLoad(resId, listener);
    }

    /**
     * uriから画像を読み込み、表示します
     * @param uri 読み込むuri
     * @param listener 読み込み後に実行されるリスナー
     */
    public void loadUri(final Uri uri, final ImageLoader.DisplayListener listener) {
        startUriLoad(uri, listener);
    }

    /**
     * Swaps in a FrameDrawable through the parent setter. It is used when a load for the current
     * image is aborted.
     */
    public void showPlaceholder() {
        super.setImageDrawable(new FrameDrawable());
    }

    /**
     * A cache-backed drawable whose load size and drawing follow the adjust mode given by
     * setAdjustMode.
     */
    protected class ImageDrawable extends CacheDrawable {

        /**
         * Counts draw-time retries. It only increases when scheduleLoad returns true, is capped at
         * 5 and is never reset, so each drawable retries at most five times over its life.
         */
        private int retryCount = 0;
        private final WeakReference<View> viewRef;
        /**
         * True for file and URI loads and false for resource loads. When false, load never takes
         * the cached-file shortcut and the loader is told not to cache.
         */
        private final boolean useCache;
        /**
         * Listener given at construction; start*Load passes the view itself here.
         */
        private final ImageLoader.DisplayListener listener;

        /**
         * Null until setAdjustMode is called. Null selects the parent's drawScaled and the
         * bucketed load size.
         */
        private AdjustMode adjustMode;

        public ImageDrawable(WeakReference<View> viewWinkRef, ImageSource group, ImageSource.ImageItem itemId, Bitmap.Config config, boolean useCache, ImageLoader.DisplayListener listener) {
            super(viewWinkRef, FileBitmapCache.getInstance(), group, itemId, config);
            this.viewRef = viewWinkRef;
            this.useCache = useCache;
            this.listener = listener;
        }

        /**
         * Loads with the listener given at construction. Returns true only when a loader request
         * was actually started.
         */
        public boolean loadForSize(int width, int height) {
            return load(width, height, this.listener);
        }

        /**
         * When isReload is false the loader gets a null listener, so no callbacks reach the view
         * for this request.
         */
        public boolean reloadForSize(int width, int height, boolean isReload) {
            return load(width, height, (isReload ? listener : null));
        }

        /**
         * Works out the pixel size to request from the adjust mode, then either skips loading
         * because a cached file already exists, or starts a loader request for the item type.
         * Returns true only when a request was started. A skipped load, a zero size or an item
         * type other than the two handled all return false.
         */
        private boolean load(int width, int height, ImageLoader.DisplayListener listener) {
            // WIDTH clears the height and HEIGHT clears the width, so only one side is passed on.
            // The three side modes ignore the view size and request a square whose sides equal
            // ThemeManager's getFontSize value.
            if(AdjustMode.WIDTH.equals(adjustMode)) {
                height = 0;
            } else if(AdjustMode.HEIGHT.equals(adjustMode)) {
                width = 0;
            } else if(AdjustMode.LONG_SIDE.equals(adjustMode) || AdjustMode.LONG_SIDE_CENTER.equals(adjustMode) || AdjustMode.SHORT_SIDE.equals(adjustMode)) {
                width = height = ThemeManager.getInstance().getFontSize();
            }
            // For null, WIDTH and HEIGHT modes, the larger side is rounded to a fixed step or
            // capped. In WIDTH or HEIGHT mode the zeroed side stays zero after scaling, because
            // zero times any rate is zero.
            if(!AdjustMode.LONG_SIDE.equals(adjustMode) && !AdjustMode.LONG_SIDE_CENTER.equals(adjustMode) && !AdjustMode.SHORT_SIDE.equals(adjustMode)) {
                int size = Math.max(width, height);
                // Below ThemeManager's getVariant value the larger side snaps up to a multiple of
                // one eighth of that value. At or above it, the size is scaled down so the larger
                // side equals getFontSize.
                if(size < ThemeManager.getInstance().getVariant()) {
                    // 8段階に丸めてリサイズする
                    int unit = Math.round(((float)ThemeManager.getInstance().getVariant()/(float)8));
                    // Picks the first step whose lower edge the size reaches. With getVariant 800,
                    // unit is 100. For size 250 the loop matches at i=5, since 250 >= 200, and the
                    // rate is 300/250 = 1.2, so 250x125 becomes 300x150. A size of exactly 200
                    // also goes to 300. Any size below 100 lands on i=7 and becomes 100.
                    for(int i=0; i<8; i++) {
                        if(size >= (8-(i+1))*unit || i == 7) {
                            float rate = ((float)(unit*(8-i)))/((float)Math.max(size, 1));
                            width  = Math.round(((float)width)*rate);
                            height = Math.round(((float)height)*rate);
                            break;
                        }
                    }
                } else {
                    // Size is at least getVariant here, so it is greater than zero as long as that
                    // value is positive, and the division is defined.
                    float rate = ((float)ThemeManager.getInstance().getFontSize())/((float)size);
                    width  = Math.round(((float)width)*rate);
                    height = Math.round(((float)height)*rate);
                }
            }
            // Before layout the view size is 0x0, which leaves both sides at 0 in null, WIDTH and
            // HEIGHT modes, so nothing is loaded until onSizeChanged calls again. The side modes
            // still load at this point, since they use getFontSize.
            if(width <= 0 && height <= 0) {
                return false;
            }
            boolean started = false;
            ImageSource.ImageItem itemId = this.getItemId();
            // The key is read before setSize so the check below can tell whether the new size
            // changed the item's cache key.
            String currentUri = itemId.getKey();
            if(itemId instanceof ImageSource.FileImageItem) {
                ((ImageSource.FileImageItem)itemId).setSize(width, height);
            }

            // リサイズによってキャッシュが同一のものであれば再キャッシュは行わない
            if(currentUri.equals(itemId.getKey()) && !ImageSource.ONLINE.equals(this.getGroup())
                    && this.useCache && FileBitmapCache.getInstance().hasFileCache(this.getGroup(), this.getItemId())) {
                if (BuildConfigReader.DEBUG) {
                    Log.v(TAG, String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", this.getGroup(), this.getItemId()));
                }
                // Cached file with an unchanged key: only redraws from the cache, and started
                // stays false, so callers do not report a load start. ONLINE items always go to
                // the loader.
                invalidateSelf();
            } else {
                // Resources and file/URI items use different loader entry points. Both receive the
                // drawable's config and cache flag and the weak view reference, so the loader does
                // not keep the view alive.
                if(itemId instanceof ImageSource.ResourceImageKey) {
                    ImageLoader.getInstance().displayResourceInView(viewRef,
                            ((ImageSource.ResourceImageKey)itemId).getResourceId(), width, height, this.getConfig(), this.useCache, listener);
                    started = true;
                } else if(itemId instanceof ImageSource.FileImageItem) {
                    ImageLoader.getInstance().displayUriInView(viewRef,
                            ((ImageSource.FileImageItem)itemId).getUri(), width, height, this.getConfig(), this.useCache, listener);
                    started = true;
                }
            }
            return started;
        }

        @Override
        protected void drawScaled(Canvas canvas, Matrix matrix, Paint paint, Rect dirty) {
            // Without an adjust mode, drawing is left to the parent. Otherwise the matrix set up
            // here overrides whatever matrix was passed in.
            if(this.adjustMode == null) {
                super.drawScaled(canvas, matrix, paint, dirty);
            } else {
                Bitmap bitmap = loadBitmap();
                try {
                    Rect bound = this.getBounds();
                    if(bound.width() > 0 && bound.height() > 0 && bitmap != null && !bitmap.isRecycled()) {
                        float fitScale;
                        // WIDTH and HEIGHT fit one side; LONG_SIDE modes match the longer sides;
                        // SHORT_SIDE and any other value match the shorter sides. Example: bounds
                        // 200x100 and a 400x400 bitmap give 0.5 for LONG_SIDE and 0.25 for
                        // SHORT_SIDE.
                        switch(this.adjustMode) {
                            case WIDTH:
                                fitScale = ((float)bound.width()/(float)bitmap.getWidth());
                                break;
                            case HEIGHT:
                                fitScale = ((float)bound.height()/(float)bitmap.getHeight());
                                break;
                            case LONG_SIDE:
                            case LONG_SIDE_CENTER:
                                fitScale = (Math.max((float) bound.width(), (float) bound.height())/Math.max((float)bitmap.getWidth(), (float)bitmap.getHeight()));
                                break;
                            case SHORT_SIDE:
                            default:
                                fitScale = (Math.min((float)bound.width(), (float)bound.height())/Math.min((float)bitmap.getWidth(), (float)bitmap.getHeight()));
                                break;
                        }
                        int w = Math.round(bitmap.getWidth()*fitScale);
                        int h = Math.round(bitmap.getHeight()*fitScale);
                        matrix.reset();
                        matrix.postScale(fitScale, fitScale);
                        // Only SHORT_SIDE and LONG_SIDE_CENTER are centered. In the example above,
                        // SHORT_SIDE draws 100x100 offset by (50,0), while LONG_SIDE_CENTER draws
                        // 200x200 offset by (0,-50), so part of it is cropped. The other modes
                        // stay anchored at the top-left.
                        if(!AdjustMode.WIDTH.equals(adjustMode) && !AdjustMode.HEIGHT.equals(adjustMode)
                                && !AdjustMode.LONG_SIDE.equals(adjustMode)) {
                            matrix.postTranslate(Math.round(((float)(bound.width()-w))/2.0f), Math.round(((float)(bound.height()-h))/2.0f));
                        }
                        canvas.drawBitmap(bitmap, matrix, paint);
                    } else {
                        // An empty bound or a missing or recycled bitmap triggers a new load
                        // instead of drawing. The counter stops this once five loads have been
                        // scheduled.
                        if(retryCount < 5 && scheduleLoad()) {
                            retryCount++;
                        }
                    }
                } catch(Throwable e) {
                    // Any draw failure is swallowed so the view keeps drawing. It is logged only
                    // in debug builds.
                    if (BuildConfigReader.DEBUG) {
                        Log.d(TAG, String.format("Failed to drawBitmap. (group : %s, itemId : %s)", this.getGroup().value(), this.getItemId()), e);
                    }
                }
            }
        }

        @Override
        protected Bitmap loadBitmap() {
            // For resource items whose bitmap is missing or recycled, this starts a load. Other
            // item types just return what the cache gave, which may be null.
            final Bitmap result = super.loadBitmap();
            if((result == null || result.isRecycled()) && this.getItemId() instanceof ImageSource.ResourceImageKey) {
                // The requested flag stops a new request while one is in flight. A second call
                // during that time only marks the drawable as retrying and returns null.
                if(isRequested()) {
                    markRetrying();
                    return null;
                }
                markRequested();
                // The callback holds the drawable weakly, so a pending load does not keep a
                // discarded drawable alive. When the load finishes it clears both flags and
                // schedules a load so the now-cached bitmap is picked up. This request uses its
                // own listener, not the view, so the caller's listener gets no events from it.
                final WeakReference<CacheDrawable> selfRef = new WeakReference<CacheDrawable>(this);
                // 画像が未ロード
                boolean started = load(UniversalImageView.this.getWidth(), UniversalImageView.this.getHeight(), new ImageLoader.SimpleDisplayListener() {
                    @Override
                    public void onLoadingFinished(ImageSource imageSource, ImageSource.ImageItem imageItem) {
                        CacheDrawable cacheDrawable = selfRef.get();
                        if (cacheDrawable != null) {
                            cacheDrawable.clearRequested();
                        }
                        if(cacheDrawable != null) {
                            if(cacheDrawable.isRetrying()) {
                                cacheDrawable.clearRetrying();
                            }
                            cacheDrawable.scheduleLoad();
                        }
                    }
                });
                // Clears the flag when no request was started, for example at size 0x0, so a later
                // draw can try again instead of staying blocked.
                if(!started) {
                    clearRequested();
                }
            }
            return result;
        }

        /**
         * Affects only this drawable. start*Load calls it once, right after construction.
         */
        public void setAdjustMode(AdjustMode adjust) {
            this.adjustMode = adjust;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Ignores sizes where both sides are zero or negative. The first real layout after a
        // start*Load made before layout is what triggers the actual load.
        if(w <= 0 && h <= 0) {
            return;
        }
        Drawable d = super.getDrawable();
        // Only a change of more than one pixel on either side reloads. For example, 100x100 to
        // 101x100 is ignored, while 100x100 to 103x100 reloads with the listener given at
        // construction.
        if(d instanceof ImageDrawable) {
            // AdjustModeの指定にしたがって
            if(Math.abs(w - oldw) > 1 || Math.abs(h - oldh) > 1) {
                ((ImageDrawable)d).loadForSize(w, h);
            }
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        startUriLoad(uri, null);
    }

    @Override
    @Deprecated
    public void setImageBitmap(Bitmap bm) {
        // Bitmaps cannot be shown through this view; every image must come through one of the load
        // methods so it is backed by the cache.
        throw new UnsupportedOperationException("Please use the setImageUri.");
    }

    @Override
    public void setImageResource(int resId) {
        startResourceLoad(resId, null);
    }

    @Override
    @Deprecated
    public void setImageDrawable(Drawable drawable) {
        // Drops the given drawable and clears the image. Code in this class installs drawables
        // through super.setImageDrawable to get around this override.
        super.setImageDrawable(null);
    }

    @Override
    public void onLoadingStarted(ImageSource group, ImageSource.ImageItem itemId) {
        // Started, failed, complete, cancelled and duplicated events are passed on as they are,
        // and only when a listener is stored.
        ImageLoader.DisplayListener listener = getImageLoadingListener();
        if(listener != null) {
            listener.onLoadingStarted(group, itemId);
        }
    }

    @Override
    public void onLoadingFailed(ImageSource group, ImageSource.ImageItem itemId) {
        ImageLoader.DisplayListener listener = getImageLoadingListener();
        if(listener != null) {
            listener.onLoadingFailed(group, itemId);
        }
    }

    @Override
    public void onLoadingComplete(ImageSource group, ImageSource.ImageItem itemId) {
        ImageLoader.DisplayListener listener = getImageLoadingListener();
        if(listener != null) {
            listener.onLoadingComplete(group, itemId);
        }
    }

    @Override
    public void onLoadingCancelled(ImageSource group, ImageSource.ImageItem itemId) {
        ImageLoader.DisplayListener listener = getImageLoadingListener();
        if(listener != null) {
            listener.onLoadingCancelled(group, itemId);
        }
    }

    @Override
    public void onLoadingDuplicated(ImageSource group, ImageSource.ImageItem itemId) {
        ImageLoader.DisplayListener listener = getImageLoadingListener();
        if(listener != null) {
            listener.onLoadingDuplicated(group, itemId);
        }
    }

    @Override
    public void onLoadingFinished(ImageSource group, ImageSource.ImageItem itemId) {
        ImageLoader.DisplayListener listener = getImageLoadingListener();
        // Finish, abort and change events reach the stored listener only if it also implements the
        // matching sub-interface.
        if(listener instanceof ImageLoader.FinishListener) {
            ((ImageLoader.FinishListener)listener).onLoadingFinished(group, itemId);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the adjust mode is added to the parent's saved state.
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState ss = new SavedState(parcelable);
        ss.adjust = adjust;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Foreign state goes straight to the parent; the adjust mode is restored only from this
        // class's SavedState. A restored mode applies to the next load, not to the drawable
        // currently installed.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            adjust = ss.adjust;
        }
    }

    @Override
    protected void initAttributes(Context context, AttributeSet attrs) {
        super.initAttributes(context, attrs);
        if (attrs == null) {
            return;
        }
        // カスタム属性の取得
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarAccent);
            // The -1 default has no matching constant, so a missing attribute leaves adjust null.
            adjust = AdjustMode.valueOfSelf(a.getInteger(CalendarStyleables.attrIndexAdjustMode, -1)); // adjust_mode
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void onLoadingAborted(ImageSource group, ImageSource.ImageItem itemId) {
        // The stored listener is notified first. The placeholder is shown only when the aborted
        // group and item match the installed drawable, so an abort from an older request does not
        // erase a newer image.
        ImageLoader.DisplayListener listener = getImageLoadingListener();
        if(listener instanceof ImageLoader.AbortListener) {
            ((ImageLoader.AbortListener)listener).onLoadingAborted(group, itemId);
        }
        Drawable drawable = getDrawable();
        if(!(drawable instanceof CacheDrawable)) {
            if (BuildConfigReader.DEBUG) {
                Log.w(TAG, String.format("onIllegalImageLoaded (is unknown drawable). (group : %s, itemId : %s)", group.value(), itemId));
            }
        } else {
            // 何故かのエラーで正しくロードされていない
            if (BuildConfigReader.DEBUG) {
                Log.w(TAG, String.format("onIllegalImageLoaded (is CacheBitmapDrawable). (group : %s, itemId : %s)", group.value(), itemId));
            }
            CacheDrawable cacheDrawable = (CacheDrawable) drawable;
            if(CompareUtils.objectsEqual(group, cacheDrawable.getGroup()) && CompareUtils.objectsEqual(itemId, cacheDrawable.getItemId())) {
                showPlaceholder();
            }
        }
    }

    @Override
    public void onDetectedChange(ImageSource group, ImageSource.ImageItem itemId) {
        ImageLoader.DisplayListener listener = getImageLoadingListener();
        if(listener instanceof ImageLoader.ChangeListener) {
            ((ImageLoader.ChangeListener)listener).onDetectedChange(group, itemId);
        }
    }

    public void reload(final boolean looping) {
        int w = getWidth();
        int h = getHeight();
        // Does nothing until the view has a positive width and height, or when the current
        // drawable is not an ImageDrawable.
        if(w > 0 && h > 0) {
            Drawable d = super.getDrawable();
            if(d instanceof ImageDrawable) {
                ((ImageDrawable)d).reloadForSize(w, h, looping);
            }
        }
    }

    /**
     * Parcels the adjust mode as a nullable Integer after the parent's state; readExtra and
     * writeExtra must keep the same order.
     */
    protected static class SavedState extends ViewSavedState {
        public AdjustMode adjust;
        SavedState(Parcelable superState) {
            super(superState);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
        @Override
        protected void readExtra(Parcel in) {
            adjust = AdjustMode.valueOfSelf(ParcelUtils.readIntegerObject(in));
        }
        @Override
        protected void writeExtra(Parcel out, int flags) {
            // Writes null when no mode is set, and valueOfSelf turns it back into null on read.
            ParcelUtils.writeIntegerObject(out, (adjust == null? null : adjust.value()));
        }
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Only stores the mode and asks for layout. The installed drawable keeps its old mode until
     * the next load method creates a new one.
     */
    public void setAdjust(AdjustMode adjust) {
        this.adjust = adjust;
        requestLayout();
    }

    public void loadUriAndRelayout(final Uri uri, final ImageLoader.DisplayListener listener, final boolean relayout) {
        // The view is held weakly so a pending load does not keep it alive. The local listener
        // forwards each event to the caller's listener, which may be null, and can relayout once
        // loading is complete.
        final WeakReference<UniversalImageView> viewRef = new WeakReference<UniversalImageView>(this);
        class RelayoutListener implements ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener {
            @Override
            public void onLoadingAborted(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener instanceof ImageLoader.AbortListener) {
                    ((ImageLoader.AbortListener)listener).onLoadingAborted(group, itemId);
                }
            }

            @Override
            public void onDetectedChange(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener instanceof ImageLoader.ChangeListener) {
                    ((ImageLoader.ChangeListener)listener).onDetectedChange(group, itemId);
                }
            }

            @Override
            public void onLoadingComplete(ImageSource group, ImageSource.ImageItem itemId) {

                if(listener != null) {
                    listener.onLoadingComplete(group, itemId);
                }
                // The caller's listener is notified before the relayout. postInvalidate is used
                // for the redraw, which can be called from any thread.
                if(relayout) {
                    UniversalImageView view = viewRef.get();
                    if(view != null) {
                        view.requestLayout();
                        view.postInvalidate();  //refresh
                    }
                }
            }

            @Override
            public void onLoadingStarted(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingStarted(group, itemId);
                }
            }

            @Override
            public void onLoadingFailed(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingFailed(group, itemId);
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingDuplicated(group, itemId);
                }
            }

            @Override
            public void onLoadingFinished(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener instanceof ImageLoader.FinishListener) {
                    ((ImageLoader.FinishListener)listener).onLoadingFinished(group, itemId);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingCancelled(group, itemId);
                }
            }
        }
        startUriLoad(uri, new RelayoutListener());
    }

    public void loadFileAndRelayout(final File file, final ImageLoader.DisplayListener listener, final boolean relayout) {
        // Same wrapping as the URI variant, for a file source.
        final WeakReference<UniversalImageView> viewRef = new WeakReference<UniversalImageView>(this);
        class RelayoutListener implements ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener {
            @Override
            public void onLoadingAborted(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener instanceof ImageLoader.AbortListener) {
                    ((ImageLoader.AbortListener)listener).onLoadingAborted(group, itemId);
                }
            }

            @Override
            public void onDetectedChange(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener instanceof ImageLoader.ChangeListener) {
                    ((ImageLoader.ChangeListener)listener).onDetectedChange(group, itemId);
                }
            }

            @Override
            public void onLoadingComplete(ImageSource group, ImageSource.ImageItem itemId) {

                if(listener != null) {
                    listener.onLoadingComplete(group, itemId);
                }
                // Requests layout and a redraw only when the caller asked for relayout and the
                // view has not been collected.
                if(relayout) {
                    UniversalImageView view = viewRef.get();
                    if(view != null) {
                        view.requestLayout();
                        view.postInvalidate();  //refresh
                    }
                }
            }

            @Override
            public void onLoadingStarted(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingStarted(group, itemId);
                }
            }

            @Override
            public void onLoadingFailed(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingFailed(group, itemId);
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingDuplicated(group, itemId);
                }
            }

            @Override
            public void onLoadingFinished(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener instanceof ImageLoader.FinishListener) {
                    ((ImageLoader.FinishListener)listener).onLoadingFinished(group, itemId);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingCancelled(group, itemId);
                }
            }
        }
        startFileLoad(file, new RelayoutListener());
    }

    public void loadResourceAndRelayout(final int resId, final ImageLoader.DisplayListener listener, final boolean relayout) {
        // Same wrapping again, for a resource source.
        final WeakReference<UniversalImageView> viewRef = new WeakReference<UniversalImageView>(this);
        class RelayoutListener implements ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener {
            @Override
            public void onLoadingAborted(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener instanceof ImageLoader.AbortListener) {
                    ((ImageLoader.AbortListener)listener).onLoadingAborted(group, itemId);
                }
            }

            @Override
            public void onDetectedChange(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener instanceof ImageLoader.ChangeListener) {
                    ((ImageLoader.ChangeListener)listener).onDetectedChange(group, itemId);
                }
            }

            @Override
            public void onLoadingComplete(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingComplete(group, itemId);
                }
                // Same relayout step as the other variants. The caller's onLoadingComplete always
                // runs before it.
                if(relayout) {
                    UniversalImageView view = viewRef.get();
                    if(view != null) {
                        view.requestLayout();
                        view.postInvalidate();  //refresh
                    }
                }
            }

            @Override
            public void onLoadingStarted(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingStarted(group, itemId);
                }
            }

            @Override
            public void onLoadingFailed(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingFailed(group, itemId);
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingDuplicated(group, itemId);
                }
            }

            @Override
            public void onLoadingFinished(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener instanceof ImageLoader.FinishListener) {
                    ((ImageLoader.FinishListener)listener).onLoadingFinished(group, itemId);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSource group, ImageSource.ImageItem itemId) {
                if(listener != null) {
                    listener.onLoadingCancelled(group, itemId);
                }
            }
        }
        startResourceLoad(resId, new RelayoutListener());
    }

    private void startFileLoad(File file, final ImageLoader.DisplayListener listener) {
        // The old image is cleared and invalidated first so it is not shown while the new one
        // loads.
        super.setImageDrawable(null);
        super.invalidate();
        ImageSource.FileImageItem itemId = new ImageSource.FileImageItem(file);
        // The item decides whether the file counts as ONLINE or LOCAL_FILE. ONLINE items never use
        // the cached-file shortcut in load.
        ImageSource group = itemId.isOnline() ? ImageSource.ONLINE : ImageSource.LOCAL_FILE;
        setTag(TagKeys.SOURCE, group);
        setTag(TagKeys.ITEM, itemId);
        setImageLoadingListener(listener);
        // The view itself is the drawable's listener, so loader events pass through the view's
        // forwarding methods to the listener stored just above. RGB_565 has no alpha channel.
        ImageDrawable drawable = new ImageDrawable(new WeakReference(this),
                group,
                itemId,
                Bitmap.Config.RGB_565,
                true,
                this);
        drawable.setAdjustMode(adjust);
        // onLoadingStarted is sent directly to the caller's listener only when a loader request
        // really started. A cache hit, or a 0x0 view in a non-side mode, sends nothing.
        if(drawable.loadForSize(this.getWidth(), this.getHeight())) {
            if (listener != null) {
                listener.onLoadingStarted(group, itemId);
            }
        }
        // Installed even when nothing was loaded, so onSizeChanged and reload can find it and
        // start the load later.
        super.setImageDrawable(drawable);
    }

    private void startResourceLoad(int resId, final ImageLoader.DisplayListener listener) {
        super.setImageDrawable(null);
        super.invalidate();
        ImageSource.ResourceImageKey itemId = new ImageSource.ResourceImageKey(resId);
        // Every resource load uses the QUATEFEN_RES group.
        ImageSource group = ImageSource.QUATEFEN_RES;
        setTag(TagKeys.SOURCE, group);
        setTag(TagKeys.ITEM, itemId);
        setImageLoadingListener(listener);
        // Resources are loaded as ARGB_8888 with caching off, so load always goes to ImageLoader
        // here and never takes the cached-file shortcut.
        ImageDrawable drawable = new ImageDrawable(new WeakReference(this),
                group,
                itemId,
                Bitmap.Config.ARGB_8888,
                false,
                this);
        drawable.setAdjustMode(adjust);
        if(drawable.loadForSize(this.getWidth(), this.getHeight())) {
            if (listener != null) {
                listener.onLoadingStarted(group, itemId);
            }
        }
        super.setImageDrawable(drawable);
    }

    private void startUriLoad(Uri uri, final ImageLoader.DisplayListener listener) {
        super.setImageDrawable(null);
        super.invalidate();
        // Built the same way as startFileLoad, but from a Uri.
        ImageSource.FileImageItem itemId = new ImageSource.FileImageItem(uri);
        ImageSource group = itemId.isOnline() ? ImageSource.ONLINE : ImageSource.LOCAL_FILE;
        setTag(TagKeys.SOURCE, group);
        setTag(TagKeys.ITEM, itemId);
        setImageLoadingListener(listener);
        // Same drawable setup as for files: RGB_565, cache on, and the view as listener.
        ImageDrawable drawable = new ImageDrawable(new WeakReference(this),
                group,
                itemId,
                Bitmap.Config.RGB_565,
                true,
                this);
        drawable.setAdjustMode(adjust);
        if(drawable.loadForSize(this.getWidth(), this.getHeight())) {
            if (listener != null) {
                listener.onLoadingStarted(group, itemId);
            }
        }
        super.setImageDrawable(drawable);
    }
}
