/*
 * Draws an event's mark or icon on top of the button background that ButtonDrawable draws. setMark
 * and setIcon choose what to show; setIcon derives the cache source and key, preferring a preset
 * resource over a custom online image, and starts a 96×96 load with this drawable as listener.
 * draw fits a square into the bounds and passes it to drawMark or drawIcon. drawIcon reads the
 * bitmap from MemoryBitmapCache, starts an async reload from the file cache on a miss and reports
 * through IconListener. Loader callbacks go on to an optional render listener; the failed,
 * duplicated, cancelled and complete callbacks also schedule a debounced redraw on the main
 * thread.
 */
package app.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.astro.DimensionConverter;
import app.astro.ImageLoader;
import app.cache.FileBitmapCache;
import app.cache.ImageSource.FileImageItem;
import app.cache.ImageSource.ImageItem;
import app.cache.ImageSource;
import app.cache.ImageSource.ResourceImageKey;
import app.cache.MemoryBitmapCache;
import app.effect.MarkPainter;
import app.effect.TextOffsets;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import app.util.BuildConfigReader;
import app.util.LocaleUtils;

import java.lang.ref.WeakReference;

/**
 * Implements the loader's listener interfaces itself, so loads it starts report back here before
 * being passed on to renderListener.
 */
public class EventIconDrawable extends ButtonDrawable implements ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener {
    private static final String LOG_TAG = EventIconDrawable.class.getSimpleName();
    /**
     * Bound to the main looper, so delayed invalidations run on the UI thread whatever thread the
     * loader calls back on.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Held weakly; drawMark uses a skew of 0 once the context is gone.
     */
    private final WeakReference<Context> contextRef;
    private EventMark eventMark = null;
    private EventIcon eventIcon = null;
    /**
     * Set together with iconImageKey by setIcon and used as the cache lookup pair; both are null
     * when no icon is set.
     */
    private ImageSource iconSourceType = null;
    private ImageItem iconImageKey = null;
    private ImageLoader.DisplayListener renderListener;
    /**
     * onIconLoaded gets true only when drawIcon starts a reload from the file cache and false when
     * the icon cannot be drawn or is not cached; onMarkLoaded is called with false when a mark
     * lacks a size or is null.
     */
    public interface IconListener {
        void onIconLoaded(EventIcon eventIcon, boolean loaded);
        void onMarkLoaded(EventMark eventMark, boolean loaded);
    }
    private IconListener callback;
    /**
     * Set while a delayed invalidate is queued, so scheduleInvalidate posts at most one at a time.
     */
    private boolean invalidatePending = false;
    /**
     * When false, the button background is skipped and the mark margin shrinks from 6dp to 3dp.
     */
    private boolean showBackground = true;

    /** 描画スタイル */
    private Paint iconPaint = null;
    /** 描画マトリクス */
    private Matrix matrix = null;
    /** 描画バウンド：独自Bounds */
    private Rect boundsRect = null;
    /** 描画バウンド */
    private RectF boundsRectF = null;
    /** マークレンダラ */
    private MarkPainter markRenderer = null;
    /** スモールサイズの場合true */
    private boolean compact = false;

    /**
     * デフォルトコンストラクタ<br/>
     * 基本属性以外（テーマなど）は親に準ずる
     *
     * @param context
     */
    public EventIconDrawable(Context context) {
        super(context);
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * カレンダーカラーを指定するコンストラクタ<br/>
     *
     * @param context
     * @param themeSource テーマソースを指定。nullの場合、親テーマに準ずる。
     * @param colorSet カラースキームを指定。nullの場合、親テーマに準ずる。
     */
    public EventIconDrawable(Context context, ThemeController themeSource, CalendarColorSet colorSet) {
        super(
                themeSource,
                colorSet,
                context.getResources().getDisplayMetrics());
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Returns true only when a load was actually queued.
     */
    public boolean loadSize(int width, int height) {
        return requestImage(width, height, this);
    }


    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    public void setCallback(IconListener callback) {
        this.callback = callback;
    }

    /**
     * In compact mode the mark gets no inset margin and uses the full bounds.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    private boolean requestImage(int width, int height, ImageLoader.DisplayListener listener) {
        // Rejected only when both sizes are non-positive; one zero dimension still goes through.
        if(width <= 0 && height <= 0) {
            return false;
        }
        // サイズありの場合
        if(iconImageKey instanceof FileImageItem) {
            ((FileImageItem)iconImageKey).setSize(width, height);
        }
        // Online icons are always loaded again; other sources are loaded only when the file cache
        // lacks them. A key of any other type, or no key, ends in false.
        if(ImageSource.ONLINE.equals(iconSourceType) || !FileBitmapCache.getInstance().hasFileCache(iconSourceType, iconImageKey)) {
            // イベントアイコンを読み込む
            if(iconImageKey instanceof ResourceImageKey) {
                // サイズを指定して読み込む
                ImageLoader.getInstance().loadResourceSized(((ResourceImageKey) iconImageKey).getResourceId(), width, height, Bitmap.Config.ARGB_8888, true, listener);
                return true;
            } else if(iconImageKey instanceof FileImageItem) {
                // サイズを指定して読み込む
                ImageLoader.getInstance().loadUriSized(((FileImageItem) iconImageKey).getUri(), width, height, Bitmap.Config.ARGB_8888, true, listener);
                return true;
            }
        }

        return false;
    }

    /**
     * カレンダーアイコンおよびインジケータを描画します。
     *
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {
        // The background is drawn first so the mark or icon sits on top of it.
        if(showBackground) {
            super.draw(canvas);
        }

        // 変数セットアップ
        final Paint paint = this.iconPaint != null ? this.iconPaint : (this.iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        final Matrix matrix = this.matrix != null ? this.matrix : (this.matrix = new Matrix());
        final Rect bounds = this.boundsRect != null ? this.boundsRect : (this.boundsRect = new Rect());
        final RectF boundsF = this.boundsRectF != null ? this.boundsRectF : (this.boundsRectF = new RectF());

        // マーク優先
        final EventMark mark = this.eventMark;
        // A mark takes priority; the icon is drawn only when no mark is set.
        final boolean useMark = mark != null;
        final boolean useIcon = !useMark && eventIcon != null;
        final DimensionConverter layout = ThemeManager.getInstance().getLayout();
        final float layoutDp1 = layout.dpToPx(1);
        bounds.set(getBounds());
        if(useMark && !compact) {
            // The inset is 6dp with the background and 3dp without, applied on every side.
            final int margin = Math.round(layoutDp1 *
                    (showBackground ? 6 : 3));
            bounds.inset(margin, margin);
        }
        float boundW = bounds.width();
        float boundH = bounds.height();
        float left = bounds.left;
        float top = bounds.top;

        // 正方形に収める
        float offsetX = layoutDp1;
        float offsetY = layoutDp1;
        // Leaves a 1dp border, then centers a square on the longer axis. Example: bounds 100×60
        // with 1dp = 2px give width 96 and height 56, so offsetX = 2 + 20 = 22 and the square
        // spans left+22 to left+78 and top+2 to top+58.
        float width = boundW - layoutDp1*2;
        float height = boundH - layoutDp1*2;
        if(width > height) {
            offsetX += (width - height)/2;
            width = height;
        } else if(width < height) {
            offsetY += (height - width)/2;
            height = width;
        }

        boundsF.set(
                left + offsetX,
                top + offsetY,
                left + width + offsetX,
                top + height + offsetY
        );
        if(isPressed()) {
            // While pressed, the square shrinks by 1dp on each side.
            boundsF.inset(layoutDp1, layoutDp1);
        }
        if(useMark) {
            drawMark(canvas, matrix, paint, boundsF, layout, this.eventMark);
        } else if(useIcon) {
            drawIcon(canvas, matrix, paint, boundsF, layout, this.eventIcon);
        }
    }

    protected void drawIcon(Canvas canvas, Matrix matrix, Paint paint, RectF bounds, DimensionConverter layout, EventIcon icon) {
        // No key means setIcon found neither a preset nor a custom icon.
        if(bounds.width() <= 0 || bounds.height() <= 0 || icon == null || iconImageKey == null) {
            // 描画サイズが指定されない場合描画しない
            notifyIconLoaded(icon, false);
            return;
        }
        // アイコン
        Bitmap iconBitmap = MemoryBitmapCache.getInstance().peekBitmap(iconSourceType, iconImageKey);
        if(iconBitmap != null && !iconBitmap.isRecycled()) {
            try {
                // Scales by the bitmap's shorter side, so that side fills the square and the
                // longer side extends past it. Example: a 56×56 square and a 96×48 bitmap give
                // scale 56/48 ≈ 1.167, a 112×56 image and an x offset of −28.
                float scaleIcon = Math.min(bounds.width(), bounds.height()) / (float) Math.min(iconBitmap.getWidth(), iconBitmap.getHeight());
                final int iconWidth = Math.round(iconBitmap.getWidth() * scaleIcon);
                final int iconHeight = Math.round(iconBitmap.getHeight() * scaleIcon);
                matrix.reset();
                matrix.postScale(scaleIcon, scaleIcon);
                matrix.postTranslate(bounds.left +  Math.round((bounds.width() - iconWidth) / 2f), Math.round(bounds.top + (bounds.height() - iconHeight) / 2f));
                canvas.drawBitmap(iconBitmap, matrix, paint);
            } catch(Throwable t) {
                notifyIconLoaded(icon, false);
                if(BuildConfigReader.DEBUG) {
                    Log.d(LOG_TAG, String.format("Failed to drawIcon. (group : %s, itemId : %s)", iconSourceType.value(), iconImageKey), t);
                }
            }
            return;
        }
        if(FileBitmapCache.getInstance().hasFileCache(iconSourceType, iconImageKey)) {
            // On a memory miss a file-cached image is reloaded asynchronously; its completion
            // callback schedules a redraw, and the next draw then finds it in memory.
            ImageLoader.getInstance().reloadAsync(iconSourceType, iconImageKey, Bitmap.Config.ARGB_8888, this);
            notifyIconLoaded(icon, true);
        } else {
            notifyIconLoaded(icon, false);
        }
    }

    protected void notifyIconLoaded(EventIcon eventIcon, boolean loaded) {
        if(callback != null) {
            callback.onIconLoaded(eventIcon, loaded);
        }
    }

    /** マークを描画します */
    protected void drawMark(Canvas canvas, Matrix matrix, Paint paint, RectF bounds, DimensionConverter layout, EventMark mark) {
        if(bounds.width() <= 0 || bounds.height() <= 0 || mark == null) {
            // 描画サイズが指定されない場合描画しない
            notifyMarkLoaded(mark, false);
            return;
        }
        // Stroke width of 1.3dp for the mark outline.
        paint.setStrokeWidth(1.3f * layout.dpToPx(1));
        final Context context = contextRef.get();
        // Uses a CJK-aware skew from TextOffsets when the context is still alive.
        float skew = context != null ? TextOffsets.getSkewOffset(context, paint, LocaleUtils.isCjk(context)) : 0f;

        MarkPainter renderer = this.markRenderer != null ? this.markRenderer : (this.markRenderer = new MarkPainter());
        CalendarColorSet colorSet = getColorSet();
        // Passes the color set's button background color along with the full color set.
        renderer.drawMark(canvas, matrix, paint, bounds, layout, colorSet, mark, skew, colorSet.button_back_color);
    }

    protected void notifyMarkLoaded(EventMark eventMark, boolean loaded) {
        if(callback != null) {
            callback.onMarkLoaded(eventMark, loaded);
        }
    }

    /**
     * Merges bursts of loader callbacks into one invalidateSelf about 200 ms later.
     */
    protected void scheduleInvalidate() {
        if(invalidatePending) {
            return;
        }
        invalidatePending = true;
        final WeakReference ref = new WeakReference(this);
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                final EventIconDrawable drawable = (EventIconDrawable)ref.get();
                if(drawable != null) {
                    drawable.invalidateSelf();
                }
                // Cleared after the redraw, so callbacks arriving inside the 200 ms window are
                // absorbed by this one post.
                invalidatePending = false;
            }
        }, (long)200);
    }

    @Override
    public void onLoadingAborted(ImageSource source, ImageItem item) {
        // Forwarded only when the render listener also implements the abort interface; change and
        // finish callbacks follow the same rule.
        if(renderListener instanceof ImageLoader.AbortListener) {
            ((ImageLoader.AbortListener) renderListener).onLoadingAborted(source, item);
        }
    }

    @Override
    public void onDetectedChange(ImageSource source, ImageItem item) {
        if(renderListener instanceof ImageLoader.ChangeListener) {
            ((ImageLoader.ChangeListener) renderListener).onDetectedChange(source, item);
        }
    }

    @Override
    public void onLoadingStarted(ImageSource source, ImageItem item) {
        if(renderListener != null) {
            renderListener.onLoadingStarted(source, item);
        }
    }

    @Override
    public void onLoadingFailed(ImageSource source, ImageItem item) {
        // Redraws even on failure, so drawIcon runs again and reports the icon's current state.
        scheduleInvalidate();
        if(renderListener != null) {
            renderListener.onLoadingFailed(source, item);
        }
    }

    @Override
    public void onLoadingDuplicated(ImageSource source, ImageItem item) {
        scheduleInvalidate();
        if(renderListener != null) {
            renderListener.onLoadingDuplicated(source, item);
        }
    }

    @Override
    public void onLoadingFinished(ImageSource source, ImageItem item) {
        // Unlike the complete callback, finishing schedules no redraw.
        if(renderListener instanceof ImageLoader.FinishListener) {
            ((ImageLoader.FinishListener) renderListener).onLoadingFinished(source, item);
        }
    }

    @Override
    public void onLoadingCancelled(ImageSource source, ImageItem item) {
        scheduleInvalidate();
        if(renderListener != null) {
            renderListener.onLoadingCancelled(source, item);
        }
    }

    @Override
    public void onLoadingComplete(ImageSource source, ImageItem item) {
        scheduleInvalidate();
        if(renderListener != null) {
            renderListener.onLoadingComplete(source, item);
        }
    }

    /**
     * Alpha is not applied to this drawable's own drawing.
     */
    @Override
    public void setAlpha(int alpha) {
        // Nothing.
    }

    /**
     * Color filters are not applied to this drawable's own drawing.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        // Nothing.
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }


    /**
     * Replaces the icon and recomputes its cache source and key; a null icon leaves both null, so
     * drawIcon reports it as not loaded.
     */
    public void setIcon(EventIcon icon) {
        this.eventIcon = icon;
        // iconSourceType/iconImageKeyを変更
        iconSourceType = null;
        iconImageKey = null;
        if(icon != null) {
            // A preset resource wins; a custom icon is used only without one, its name parsed as a
            // URI and treated as an online image.
            if(icon.presetIcon != null) {
                iconSourceType = ImageSource.QUATEFEN_RES;
                iconImageKey = new ResourceImageKey(icon.presetIcon.resourceId);
            }
            if(iconImageKey == null && icon.customIcon != null) {
                iconSourceType = ImageSource.ONLINE;
                iconImageKey = new FileImageItem(Uri.parse(icon.customIcon.name));
            }

            // Starts a 96×96 load at once with this drawable as listener, so the image may be
            // ready before the first draw asks for it.
            loadSize(96, 96);
        }
    }

    /**
     * Receives the loader callbacks this drawable gets, after its own handling.
     */
    public void setRenderListener(ImageLoader.DisplayListener renderListener) {
        this.renderListener = renderListener;
    }

    public void setMark(EventMark mark) {
        // No invalidate is requested, so the mark appears at the next draw.
        this.eventMark = mark;
    }
}
