/*
 * Base layout for themed calendar panes that paints theme images behind its content and sizes the
 * views that hold them. Subclasses pick an ImageLayer for the header, footer, sidebar, toolbar or
 * background with the resolve methods. They size the holding view with computeImageSize and
 * applyImageSize, start the bitmap load with loadImageInto, and draw it through one of the
 * CachedBitmapDrawable subclasses. The drawables and loadImageInto build the same cache keys from
 * the layer file and the theme font size, so a bitmap loaded for a view is the one a drawable
 * later finds in the memory cache. Theme lookups go through getDesign, which falls back to the
 * shared ThemeManager controller when no controller was set.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.quatefen.sdk_ui.util.IViewInstanceState;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.astro.ImageLoader;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.cache.ImageUtils;
import app.cache.MemoryBitmapCache;
import app.theme.CalendarColorSet;
import app.theme.CalendarSource;
import app.theme.ImageLayer;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;
import app.tiles.ScaledTileSet;
import app.tiles.TileSet;
import app.tiles.YTileSet;
import app.util.BuildConfigReader;
import app.util.ParcelUtils;
import app.util.Size2;

import calendar2.TagKeys;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * No ChangeListener method is implemented here, so concrete subclasses must supply the change
 * handling.
 */
abstract class AbstractWinLinearLayout extends LinearLayout implements ChangeListener {

    protected abstract int getDefaultColor();

    /**
     * Draws a layer scaled to cover the area inside the four margins and positions it by the
     * layer's alignment flags, or tiles it when the layer is tiled. In both cases a translucent
     * overlay of the drawable color, with the layer's alpha, is laid on top.
     */
    protected class AlignedBitmapDrawable extends CachedBitmapDrawable {
        private final int leftMargin;
        private final int topMargin;
        private final int rightMargin;
        private final int bottomMargin;

        public AlignedBitmapDrawable(ImageLayer source, int color, int topMargin, int leftMargin, int rightMargin, int bottomMargin) {
            super(source, color);

            this.topMargin = topMargin;
            this.leftMargin = leftMargin;
            this.rightMargin = rightMargin;
            this.bottomMargin = bottomMargin;
        }

        /**
         * Returns false when the drawable has no size, there is no layer, or the bitmap is missing
         * or recycled; draw() then fills with the plain color.
         */
        @Override
        protected boolean drawContent(Canvas c, Matrix m, Paint p, Rect r, ImageLayer mapc, Bitmap image) {
            final int w = getWidth();
            final int h = getHeight();
            if (w > 0 && h > 0 && mapc != null && image != null && !image.isRecycled()) {
                if (!mapc.isTiled()) {
                    m.reset();
                    final int sw = w - leftMargin - rightMargin;
                    final int sh = h - topMargin - bottomMargin;
                    // Taking the larger of the two ratios makes the image cover the margin box on
                    // both axes and crops the overflow. Example: a 200x100 box and a 100x100 image
                    // give ratio 2 and a 200x200 result.
                    final float ratio = Math.max(sw / (float)image.getWidth(), sh / (float)image.getHeight());
                    final int scaledWidth = Math.round(image.getWidth() * ratio);
                    final int scaledHeight = Math.round(image.getHeight() * ratio);
                    m.postScale(ratio, ratio);

                    int nx = leftMargin;
                    int ny = topMargin;

                    // With no-align set, or with no matching flag, the image keeps its top-left
                    // corner at the left and top margins.
                    if (!mapc.isNoAlign()) {
                        // Horizontal flags are checked in the order start, right, center, so the
                        // first one set wins.
                        if (mapc.isStartAligned()) {
                            nx = 0;
                        } else if (mapc.isRightAligned()) {
                            nx = w - scaledWidth;
                        } else if (mapc.isCenterAligned()) {
                            // The centered offset is computed from the margin-box width alone.
                            // Example: box width 200 and scaled width 200 give 0.
                            nx = Math.round((sw - scaledWidth) / 2.0f);
                        }

                        if (mapc.isTopAligned()) {
                            ny = topMargin;
                        } else if (mapc.isBottomAligned()) {
                            ny = h - bottomMargin - scaledHeight;
                        } else if (mapc.isCenterAligned()) {
                            // Example from the 200x100 box above: a scaled height of 200 gives ny
                            // = 0 + (100 - 200) / 2 = -50, so 50 pixels are cut at the top and at
                            // the bottom.
                            ny = Math.round(topMargin + (sh - scaledHeight) / 2.0f);
                        }
                    }

                    // The translation is applied after the scale, so nx and ny are in view pixels,
                    // not bitmap pixels.
                    m.postTranslate(nx, ny);
                    c.drawBitmap(image, m, p);
                    r.set(0, 0, w, scaledHeight);

                } else {
                    m.reset();
                    // The save/restore pair undoes setMatrix, which replaces the whole canvas
                    // matrix with the identity, so tiling starts at the canvas origin.
                    c.save();
                    try {
                        // REPEAT on both axes lets drawPaint fill the entire clip with copies of
                        // the bitmap at its own pixel size.
                        BitmapShader shader = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        p.setShader(shader);
                        c.setMatrix(m);
                        c.drawPaint(p);
                    } finally {
                        c.restore();
                    }
                }

                // The paint is cached and reused by draw(), so the shader set above must be
                // cleared here or it would apply to later draws. Its alpha and color filter stay.
                p.setShader(null);
                p.setAntiAlias(true);
                p.setDither(true);
                p.setFilterBitmap(true);

                // The overlay keeps only the RGB bits of the drawable color and takes its alpha
                // from the layer. Example: color 0xFF336699 with layer alpha 64 draws 0x40336699
                // over the whole clip.
                final int c24 = getColor();
                final int alpha = mapc.getAlpha();
                final int red = (c24 >> 16) & 0xff;
                final int green = (c24 >> 8) & 0xff;
                final int blue = c24 & 0xff;
                c.drawARGB(alpha, red, green, blue);

                return true;
            }
            return false;
        }
    }

    /**
     * Draws a layer scaled to at least the view size. A single image is fitted to the width and
     * raised to the height if it falls short; a tiled image is repeated along the longer axis.
     */
    protected class ScaledBitmapDrawable extends CachedBitmapDrawable {
        public ScaledBitmapDrawable(ImageLayer source, int color) {
            super(source, color);
        }

        @Override
        protected boolean drawContent(Canvas c, Matrix m, Paint p, Rect r, ImageLayer mapc, Bitmap image) {
            final int w = getWidth();
            final int h = getHeight();
            if (w > 0 && h > 0 && mapc != null && image != null && !image.isRecycled()) {
                if (!mapc.isTiled()) { // not tiled mode
                    int sw = image.getWidth();
                    int sh = image.getHeight();
                    m.reset();
                    // Example: a 400x300 view and a 200x100 image give ratio 2, so 400x200. Since
                    // 200 is below 300, heightRatio 1.5 yields 600x300 and the right 200 pixels
                    // fall outside the view.
                    final float ratio = (float)w / sw;
                    m.postScale(ratio, ratio);
                    int dx = Math.round(sw * ratio);
                    int dy = Math.round(sh * ratio);
                    if (dy < h) { // shorter than the view: scale up to its height
                        final float heightRatio = (float)h / dy;
                        m.postScale(heightRatio, heightRatio);
                        c.drawBitmap(image, m, p);
                        dx = Math.round(dx * heightRatio);
                        dy = Math.round(dy * heightRatio);
                    } else {
                        c.drawBitmap(image, m, p);
                    }
                    // r gets the full view extent on the longer axis and the scaled extent on the
                    // other.
                    if (w > h) {
                        r.set(0, 0, w, dy);
                    } else {
                        r.set(0, 0, dx, h);
                    }
                } else { // tiled mode
                    int sw = image.getWidth();
                    int sh = image.getHeight();
                    m.reset();

                    // Landscape views tile horizontally. The image is only scaled up, to the view
                    // height, and never scaled down.
                    if (w > h) {
                        float ratio = (sh < h ? h/(float)sh : 1.0f);
                        if (ratio > 1.0f) {
                            m.postScale(ratio, ratio);
                            sw = Math.round(sw*ratio);
                            sh = Math.round(sh*ratio);
                        }
                        final float unit = 1.0f * image.getWidth() * ratio;
                        // Enough copies are drawn to reach the right edge; the last one may be
                        // clipped. Example: a 500x200 view and a 100x50 image give ratio 4, unit
                        // 400 and repeat ceil(500/400) = 2.
                        int repeat = (int)Math.ceil((double)w/unit);
                        for (int i=0; i<repeat; i++) {
                            c.drawBitmap(image, m, p);
                            // postTranslate shifts in view pixels after the scale, so each copy
                            // starts one scaled width further right.
                            m.postTranslate(unit, 0.0f);
                        }
                        r.set(0, 0, w, sh);

                    } else {
                        // Portrait views mirror the landscape case: scale to the view width if the
                        // image is narrower, then stack copies downward.
                        float ratio = (sw < w ? w/(float)sw : 1.0f);
                        if (ratio > 1.0f) {
                            m.postScale(ratio, ratio);
                            sw = Math.round(sw*ratio);
                            sh = Math.round(sh*ratio);
                        }
                        final float unit = 1.0f * image.getHeight() * ratio;
                        int repeat = (int)Math.ceil((double)h/unit);
                        for (int i=0; i<repeat; i++) {
                            c.drawBitmap(image, m, p);
                            m.postTranslate(0.0f, unit);
                        }
                        r.set(0, 0, sw, h);
                    }
                }

                return true;
            }
            return false;
        }
    }

    /**
     * Shared base for the theme drawables. It holds the layer, its cache keys and a fill color,
     * and on each draw asks the subclass to paint the cached bitmap, falling back to a solid color
     * when that fails.
     */
    protected abstract class CachedBitmapDrawable extends Drawable {
        private final ImageLayer source;
        /**
         * The cache keys are computed once at construction from the layer and the theme font size;
         * a later font size change does not alter them.
         */
        private final ImageSource groupKey;
        private final ImageSource.ImageItem itemId;
        private final File file;
        /**
         * Fill color used when no bitmap can be drawn; AlignedBitmapDrawable also uses its RGB for
         * the overlay.
         */
        private int color;

        /**
         * When false, draw() skips the bitmap and only fills the color.
         */
        private boolean enabled = true;
        /**
         * Paint, matrix and rect are created on the first draw and reused afterwards, so
         * drawContent must reset any state it changes on them.
         */
        private Paint paint = null;
        private Matrix matrix = null;
        private Rect bounds = null;

        public CachedBitmapDrawable(ImageLayer source, int color) {
            this.source = source;
            this.color = color;
            this.file = (source == null ? null : source.getFile());
            this.groupKey = createGroupKey(source);
            this.itemId = createItemKey(source);
        }

        @Override
        public void draw(Canvas canvas) {
            Paint p = paint;
            if (p == null) {
                p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                paint = p;
            }
            Matrix m = matrix;
            if (m == null) {
                m = new Matrix();
                matrix = m;
            }
            Rect r = bounds;
            if (r == null) {
                r = new Rect();
                bounds = r;
            }

            boolean doFill = true;
            // A missing file, a disabled drawable or a false drawContent all end in the color
            // fill. drawContent returns false when loadBitmap yields null, which happens on every
            // memory-cache miss.
            if (file != null && file.exists() && enabled) {
                doFill = !drawContent(canvas, m, p, r, source, loadBitmap());
            }
            if (doFill) {
                canvas.drawColor(color);
            }
        }

        protected abstract boolean drawContent(Canvas c, Matrix m, Paint p, Rect r, ImageLayer mapc, Bitmap image);

        /**
         * Looks only in the memory cache. On a miss it returns null at once and, if a file-cache
         * copy exists, schedules a reload whose callback invalidates the drawable so the next draw
         * finds the bitmap in memory. With no file-cache copy nothing is loaded here;
         * loadImageInto starts that load.
         */
        private Bitmap loadBitmap() {
            // find from memory cache
            Bitmap cached = MemoryBitmapCache.getInstance().peekBitmap(groupKey, itemId);
            if (cached == null || cached.isRecycled()) {
                // reload asynchronously from the file cache, if any
                Bitmap.Config preference = Bitmap.Config.RGB_565;
                if (FileBitmapCache.getInstance().hasFileCache(groupKey, itemId)) {
                    // The weak reference keeps the pending listener from holding the drawable
                    // alive; if the drawable has been collected, the callback does nothing.
                    WeakReference<Drawable> viewRef = new WeakReference<Drawable>(this);
                    ImageLoader.getInstance().reloadAsync(groupKey, itemId, preference, new ImageLoader.SimpleImageListener() {
                        @Override
                        public void onLoadingComplete(ImageSource groupKey, ImageSource.ImageItem itemKey) {
                            Drawable d = viewRef.get();
                            if (d != null) {
                                d.invalidateSelf();
                            }
                        }

                        @Override
                        public void onLoadingDuplicated(ImageSource groupKey, ImageSource.ImageItem itemKey) {
                            Drawable d = viewRef.get();
                            if (d != null) {
                                d.invalidateSelf();
                            }
                        }
                    });
                }
                return null;
            } else {
                return cached;
            }
        }

        @Override
        public void setAlpha(int alpha) {
            Paint p = paint;
            if (p != null && alpha != p.getAlpha()) {
                p.setAlpha(alpha);
                invalidateSelf();
            }
        }

        @Override
        public int getOpacity() {
            // UNKNOWN, because the transparency depends on the bitmap, the overlay alpha and the
            // paint alpha.
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            Paint p = paint;
            if (p != null) {
                p.setColorFilter(colorFilter);
                invalidateSelf();
            }
        }

        protected void disable() {
            this.enabled = false;
        }

        protected void enable() {
            this.enabled = true;
        }

        protected int getColor() {
            return color;
        }

        protected void setColor(int color) {
            this.color = color;
        }
    }

    /**
     * Returns the layout size a view needs to show the layer the way the drawables draw it. It
     * returns null when there is no layer, the file has no readable size, or the view is not laid
     * out yet. The view size drives the numbers; screenWidth and screenHeight only choose the
     * orientation in the untiled case.
     */
    protected Size2 computeImageSize(View imageView, ImageLayer source, int screenWidth, int screenHeight) {
        // no image source -> nothing to size
        if (source == null) {
            return null;
        }

        // no image file -> ignore
        Size2 orientedSize = ImageUtils.getOrientedImageSize(source.getFile().getAbsolutePath());
        if (orientedSize == null) {
            return null;
        }

        int w = imageView.getWidth();
        int h = imageView.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }

        // Tiled landscape: the view width by the image height raised to at least the view height.
        // Example: sh 100 and h 300 give dh 300; scaledHeight always equals h.
        if (source.isTiled()) {
            final int sw = orientedSize.getWidth();
            final int sh = orientedSize.getHeight();
            if (w > h) {
                int dw = w;
                int dh = sh;
                if (dh < h) {
                    float ratio = h/(float)dh;
                    final int scaledHeight = Math.round(dh * ratio);
                    dw = w;
                    dh = scaledHeight;
                }
                return new Size2(dw, dh);
            } else {
                // Portrait tiling mirrors the landscape case: the width is raised to at least the
                // view width and the height equals the view height. Example: sw 80 and w 240 give
                // 240 by h.
                int dw = sw;
                int dh = h;
                if (dw < w) {
                    float ratio = w/(float)dw;
                    final int scaledWidth = Math.round(dw * ratio);
                    dw = scaledWidth;
                    dh = h;
                }
                return new Size2(dw, dh);
            }
        }

        {
            // Same arithmetic as the untiled ScaledBitmapDrawable. Example: a 400x300 view and a
            // 200x100 image give 400x200, raised to 600x300; a landscape screen then returns
            // 400x300 and a portrait one 600x300.
            final int sw = orientedSize.getWidth();
            final int sh = orientedSize.getHeight();
            float ratio = w/(float)sw;
            int dx = Math.round(sw * ratio);
            int dy = Math.round(sh * ratio);
            if (dy < h) { // shorter than the view: scale up to its height
                ratio = h/(float)dy;
                dx = Math.round(dx * ratio);
                dy = Math.round(dy * ratio);
            }
            if (screenWidth > screenHeight) {
                return new Size2(w, dy);
            } else {
                return new Size2(dx, h);
            }
        }
    }

    /**
     * Saved view state that adds a nullable alpha to the base state. ParcelUtils writes and reads
     * it as a boxed Integer, so null survives the round trip.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        public Integer alpha;

        /**
         * Constructs from an immutable state object
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructs from parcel
         */
        SavedState(Parcel parcel) {
            super(parcel, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel parcel) {
            alpha = ParcelUtils.readIntegerObject(parcel);
        }

        @Override
        protected void writeExtra(Parcel parcel, int flags) {
            ParcelUtils.writeIntegerObject(parcel, alpha);
        }

        /**
         * Creator required by Parcelable so the framework can rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private ThemeController design = null;
    private CalendarColorSet colorSet = null;

    /**
     * Alpha carried through the saved instance state: written by onSaveInstanceState and set by
     * onRestoreInstanceState.
     */
    private Integer savedAlpha = null;
    protected Integer bgAlpha = null;

    public AbstractWinLinearLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AbstractWinLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AbstractWinLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Every constructor funnels here. A subclass override of initAttributes therefore runs inside
     * this class's constructor, before the subclass's own field initializers have run.
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        initAttributes(context, attrs);
    }

    protected void initAttributes(Context context, AttributeSet attrs) {
    }

    public void setBgAlpha(Integer bgAlpha) {
        this.bgAlpha = bgAlpha;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.alpha = savedAlpha;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not produced by this class's onSaveInstanceState go straight to the superclass.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.savedAlpha = ss.alpha;
    }

    protected boolean isDesignEnabled() {
        return getDesign().hasActiveSource();
    }

    public void setColorSet(CalendarColorSet color) {
        this.colorSet = color;
    }

    public void setDesign(ThemeController design) {
        this.design = design;
    }

    /**
     * An explicit controller wins. Otherwise the shared ThemeManager controller is read on every
     * call, so a controller swap there takes effect without resetting this view.
     */
    protected ThemeController getDesign() {
        return (design != null ? design : ThemeManager.getInstance().getController());
    }

    /**
     * Priority is an explicit color set, then the explicit controller's theme, then getDesign's
     * theme.
     */
    protected CalendarColorSet getColorSet() {
        if (colorSet != null) {
            return colorSet;
        }
        if (design != null) {
            CalendarColorSet color = design.getTheme();
            if (color != null) {
                return color;
            }
        }
        return getDesign().getTheme();
    }

    /**
     * An explicit color set is wrapped in a new CalendarColors on each call, paired with the
     * current controller; otherwise the controller's own palette is used.
     */
    protected CalendarColors getColorUtil() {
        if (colorSet != null) {
            return new CalendarColors(getDesign(), colorSet);
        }
        if (design != null) {
            CalendarColors color = design.getPalette();
            if (color != null) {
                return color;
            }
        }
        return getDesign().getPalette();
    }

    /**
     * Searches below root for a view whose class is exactly JHeaderLayout. Subclasses do not
     * match, because findChildOfClass compares classes with equals.
     */
    protected JHeaderLayout findHeaderLayout(ViewGroup root) {
        View v = findChildOfClass(root, JHeaderLayout.class);
        if (v instanceof JHeaderLayout) {
            return (JHeaderLayout) v;
        }
        return null;
    }

    protected JFooterLayout findFooterLayout(ViewGroup root) {
        View v = findChildOfClass(root, JFooterLayout.class);
        if (v instanceof JFooterLayout) {
            return (JFooterLayout) v;
        }
        return null;
    }

    protected JSidebarLayout findSidebarLayout(ViewGroup root) {
        View v = findChildOfClass(root, JSidebarLayout.class);
        if (v instanceof JSidebarLayout) {
            return (JSidebarLayout) v;
        }
        return null;
    }

    /**
     * Walks up starting from root itself, so root is returned when it is a JThemeLayout.
     */
    protected JThemeLayout findThemeLayout(View root) {
        View v = findParentOfClass(root, JThemeLayout.class);
        if (v instanceof JThemeLayout) {
            return (JThemeLayout) v;
        }
        return null;
    }

    /**
     * True for portrait sizes and for landscape sizes at most 20% wider than tall. Example:
     * 1000x900 gives true since 1000 <= 1080; 1200x900 gives false.
     */
    protected boolean isWideLayout(int w, int h) {
        if (w < h) {
            return true;
        } else {
            return (w > h*1.2 ? false : true);
        }
    }

    /**
     * Compares the given extent with the ThemeManager variant value; resolveToolbarImage passes a
     * width here.
     */
    protected boolean isTallLayout(int h) {
        return h > ThemeManager.getInstance().getVariant();
    }

    /**
     * Picks the first non-null layer from an orientation-dependent preference list that ends with
     * the tile layer. Returns null when there is no toolbar, no color scheme or no layer set.
     */
    protected ImageLayer resolveToolbarImage(JToolbarLayout toolbar, int w, int h) {
        if (toolbar == null) {
            return null;
        }
        ScaledTileSet style = getDesign().getColorScheme();
        if (style == null) {
            return null;
        }
        ImageLayer mapc = null;
        ImageLayer[] candidates;
        if (isWideLayout(w, h)) {
            candidates = new ImageLayer[] { style.getYShort(), style.getTile() };
        } else if (isTallLayout(w)) {
            candidates = new ImageLayer[] { style.getXLong(), style.getTile() };
        } else {
            candidates = new ImageLayer[] { style.getXShort(), style.getTile() };
        }
        for (ImageLayer candidate : candidates) {
            if (candidate != null) {
                mapc = candidate;
                break;
            }
        }
        return mapc;
    }

    /**
     * Same first-non-null selection for the background at a position: the Y-long layer for wide
     * sizes and the X-long layer otherwise, each falling back to the tile.
     */
    protected ImageLayer resolveBackgroundImage(int w, int h, int position) {
        YTileSet t = getDesign().getStyleColors(position);
        if (t == null) {
            return null;
        }
        ImageLayer mapc = null;
        ImageLayer[] candidates;
        if (isWideLayout(w, h)) {
            candidates = new ImageLayer[] { t.getYLong(), t.getTile() };
        } else {
            candidates = new ImageLayer[] { t.getXLong(), t.getTile() };
        }
        for (ImageLayer candidate : candidates) {
            if (candidate != null) {
                mapc = candidate;
                break;
            }
        }
        return mapc;
    }

    /**
     * Header selection reads the style sizes at a position. Tall heights prefer Y-short and others
     * X-long, both falling back to X-short.
     */
    protected ImageLayer resolveHeaderImage(JHeaderLayout header, int h, int position) {
        if (header == null) {
            return null;
        }
        TileSet t = getDesign().getStyleSizes(position);
        if (t == null) {
            return null;
        }
        ImageLayer mapc = null;
        ImageLayer[] candidates;
        if (isTallLayout(h)) {
            candidates = new ImageLayer[] { t.getYShort(), t.getXShort() };
        } else {
            candidates = new ImageLayer[] { t.getXLong(), t.getXShort() };
        }
        for (ImageLayer candidate : candidates) {
            if (candidate != null) {
                mapc = candidate;
                break;
            }
        }
        return mapc;
    }

    /**
     * Hook that subclasses can override to size header images differently; by default it is
     * computeImageSize.
     */
    protected Size2 sizeImageForHeader(View imageLayout, ImageLayer mapc, int w, int h) {
        return computeImageSize(imageLayout, mapc, w, h);
    }

    /**
     * Same rule as the header, but read from the panel colors at the position.
     */
    protected ImageLayer resolveFooterImage(JFooterLayout footer, int h, int position) {
        if (footer == null) {
            return null;
        }
        TileSet t = getDesign().getPanelColors(position);
        if (t == null) {
            return null;
        }
        ImageLayer mapc = null;
        ImageLayer[] candidates;
        if (isTallLayout(h)) {
            candidates = new ImageLayer[] { t.getYShort(), t.getXShort() };
        } else {
            candidates = new ImageLayer[] { t.getXLong(), t.getXShort() };
        }
        for (ImageLayer candidate : candidates) {
            if (candidate != null) {
                mapc = candidate;
                break;
            }
        }
        return mapc;
    }

    protected Size2 sizeImageForFooter(View imageLayout, ImageLayer mapc, int w, int h) {
        return computeImageSize(imageLayout, mapc, w, h);
    }

    /**
     * Sidebar selection ignores size: tile first, then X-short.
     */
    protected ImageLayer resolveSidebarImage(JSidebarLayout sidebar, int w, int position) {
        if (sidebar == null) {
            return null;
        }
        TileSet t = getDesign().getPanelColors(position);
        if (t == null) {
            return null;
        }
        ImageLayer mapc = null;
        ImageLayer[] candidates = new ImageLayer[] { t.getTile(), t.getXShort() };
        for (ImageLayer candidate : candidates) {
            if (candidate != null) {
                mapc = candidate;
                break;
            }
        }
        return mapc;
    }


    /**
     * Checks self first, then climbs the parents until one matches exactly or the parent is not a
     * View, such as the view root.
     */
    private View findParentOfClass(View self, Class<?> cls) {
        View v = self;
        while (v != null) {
            if (v.getClass().equals(cls)) {
                return v;
            } else {
                ViewParent parent = v.getParent();
                if (parent instanceof View) {
                    v = (View) parent;
                } else {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Tests all direct children before descending, then recurses into each child group in order. A
     * deep match in an earlier branch therefore wins over a shallow match in a later branch. root
     * itself is not tested.
     */
    private View findChildOfClass(ViewGroup root, Class<?> cls) {
        List<ViewGroup> groups = new ArrayList<ViewGroup>();
        final int size = root.getChildCount();
        for (int i=0; i<size; i++) {
            View v = root.getChildAt(i);
            if (v.getClass().equals(cls)) {
                return v;
            } else if (v instanceof ViewGroup) {
                groups.add((ViewGroup)v);
            }
        }
        for (ViewGroup g : groups) {
            View v = findChildOfClass(g, cls);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns true only when the layout params changed, after setLayoutParams has requested a new
     * layout. The view is expected to already have layout params.
     */
    protected boolean applyImageSize(View imageLayout, Size2 size) {
        if (imageLayout == null || size == null) {
            return false;
        }
        int w = size.getWidth();
        int h = size.getHeight();

        ViewGroup.LayoutParams params = imageLayout.getLayoutParams();
        if (params.width == w && params.height == h) {
            return false;
        }
        params.width = size.getWidth();
        params.height = size.getHeight();
        imageLayout.setLayoutParams(params);
        return true;
    }

    /**
     * Starts the bitmap load that the drawables later read from the cache. It skips when an
     * argument is null, the active source is not an available ThemeStyleSource, the layer file has
     * no readable size, or a file-cache copy already exists; in that last case a drawable reloads
     * the copy itself.
     */
    protected void loadImageInto(View imageLayout, ImageLayer mapc, Bitmap.Config preference) {
        // ignore
        if (imageLayout == null || mapc == null) {
            return;
        }
        CalendarSource source = getDesign().getActiveSource();
        if (!(source instanceof ThemeStyleSource) || !source.isAvailable()) {
            return;
        }

        Size2 size = ImageUtils.getOrientedImageSize(mapc.getFile().getAbsolutePath());
        if (size == null) {
            return;
        }

        // These keys match the ones in CachedBitmapDrawable, and the load below uses the same
        // font-size width for both dimensions, so the result lands under the key the drawables
        // look up.
        final ImageSource groupKey = createGroupKey(mapc);
        final ImageSource.ImageItem itemId = createItemKey(mapc);
        if (FileBitmapCache.getInstance().hasFileCache(groupKey, itemId)) {
            if (BuildConfigReader.debug) {
                Log.v(getClass().getSimpleName(), String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", groupKey, itemId));
            }
            return;
        }

        final int width = ThemeManager.getInstance().getFontSize();
        ThemeManager.getInstance().getVariant();

        ThemeStyleSource t = (ThemeStyleSource)source;
        t.getTargetPixels();
        t.toRelativeSize(width);

        // The weak reference keeps a pending load from holding the view alive; on completion the
        // view is invalidated so it redraws with the cached bitmap.
        final WeakReference<View> viewRef = new WeakReference<View>(imageLayout);
        ImageLoader.SimpleImageListener listener = new ImageLoader.SimpleImageListener() {
            @Override
            public void onLoadingComplete(ImageSource groupKey, ImageSource.ImageItem itemKey) {
                View v = viewRef.get();
                if (v != null) {
                    v.invalidate();
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSource groupKey, ImageSource.ImageItem itemKey) {
                View v = viewRef.get();
                if (v != null) {
                    v.invalidate();
                }
            }
        };
        // Storing the listener as a view tag keeps it reachable for as long as the view is.
        imageLayout.setTag(TagKeys.IMAGE_LISTENER, listener);

        if (itemId instanceof ImageSource.ResourceImageKey) {
            ImageLoader.getInstance().loadResource(((ImageSource.ResourceImageKey)itemId).getResourceId(), preference, true, listener);
        } else if (itemId instanceof ImageSource.FileImageItem) {
            ImageLoader.getInstance().loadUriSized(((ImageSource.FileImageItem)itemId).getSource().uri, width, width, preference, true, listener);
        }
    }

    /**
     * Every layer shares the LOCAL_FILE group; the key is null only for a null layer.
     */
    private ImageSource createGroupKey(ImageLayer mapc) {
        return (mapc == null ? null : ImageSource.LOCAL_FILE);
    }

    /**
     * The item key uses the current theme font size for both dimensions, so a font size change
     * yields a different key.
     */
    private ImageSource.ImageItem createItemKey(ImageLayer mapc) {
        int size = ThemeManager.getInstance().getFontSize();
        return (mapc == null ? null : new ImageSource.FileImageItem(mapc.getFile(), size, size));
    }

    /**
     * Remembers which layer a view was set up with, under TagKeys.IMAGE_TAG.
     */
    protected void setImageTag(View imageLayout, ImageLayer mapc) {
        if (imageLayout != null) {
            imageLayout.setTag(TagKeys.IMAGE_TAG, mapc);
        }
    }

    /**
     * Returns null when no layer tag is set or the tag holds another type.
     */
    protected ImageLayer getImageTag(View imageLayout) {
        if (imageLayout == null) {
            return null;
        }
        Object tag = imageLayout.getTag(TagKeys.IMAGE_TAG);
        return (tag instanceof ImageLayer ? (ImageLayer) tag : null);
    }

}
