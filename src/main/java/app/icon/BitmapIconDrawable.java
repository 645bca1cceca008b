/*
 * Draws one bitmap icon, taken from a file or a drawable resource, scaled into the drawable's
 * bounds and optionally tinted by multiplying it with a color. The setters choose the source and
 * the tint rules, then call invalidateSelf. draw calls drawIcon, which reuses lazily built drawing
 * objects and gets the image through loadBitmap and the shared MemoryBitmapCache. drawIcon picks
 * the tint from pressed and selected state, then a named color, a fallback color and finally the
 * theme's toolbar text color. The color set and the theme source each fall back from explicit
 * values to the global ThemeManager.
 */
package app.icon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.astro.DimensionConverter;
import app.cache.ImageSource.FileImageItem;
import app.cache.ImageSource;
import app.cache.ImageSource.ResourceImageKey;
import app.cache.MemoryBitmapCache;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 通常画像およびリソースドローワブル
 */
public class BitmapIconDrawable extends StateDrawable implements ChangeListener {
    /** 表示寸法の換算 */
    private final DimensionConverter renderScale;
    /** 紐づく画像リソース */
    private final WeakReference<Resources> resources;
    /** テーマソース */
    private ThemeController themeSource;
    /** カラーセット（テーマソースより優先） */
    private CalendarColorSet colorScheme;
    /** カラー(カラーリソース列挙名) */
    private String colorName;
    /** primaryカラー(通常カラーを上書き※primary UI) */
    private Integer primaryColor;
    /** secondaryカラー(通常カラーを上書き※secondary UI) */
    private Integer secondaryColor;
    /** デフォルトカラー(カラーが解決できない場合) */
    private Integer fallbackColor;
    /** 描画パディング */
    private Rect padding;
    /** 非表示フラグ */
    private boolean hidden;
    /** 描画スタイル */
    private Paint paint = null;
    /** 描画マトリクス */
    private Matrix matrix = null;
    /** 描画バウンド */
    private Rect bounds = null;
    /** 画像リソースID */
    private Integer resourceId = null;
    /** 画像ファイル */
    private File file = null;
    /** 画像着色するかどうか */
    private boolean tinted = false;
    /** 着色用カラーフィルタ */
    private ColorFilter tintFilter = null;

    /**
     * Passes no theme source and no color set, so colors are resolved from ThemeManager each time
     * the icon is drawn.
     */
    public BitmapIconDrawable(Context context) {
        this(
                context.getResources(),
                null,
                null,
                context.getResources().getDisplayMetrics());
    }

    public BitmapIconDrawable(Resources resources, ThemeController themeSource, CalendarColorSet colorScheme, DisplayMetrics displayMetrics) {
        // Held weakly so the drawable does not keep Resources alive; once it is collected,
        // resource images are no longer decoded and loadBitmap skips that source.
        this.resources = new WeakReference<Resources>(resources);
        this.themeSource = themeSource;
        // An explicit color set wins; otherwise the theme source's current theme is captured here,
        // and resolveColorScheme falls back further at draw time if this is still null.
        this.colorScheme = colorScheme != null ? colorScheme : (themeSource != null ? themeSource.getTheme() : null);
        this.renderScale = new DimensionConverter(displayMetrics);
        // Zero padding, copied out by getPadding.
        this.padding = new Rect(0, 0, 0, 0);
    }

    /**
     * Resets both image sources so each setter starts from a known state; only setSource fills in
     * both afterwards.
     */
    private void clearSource() {
        this.resourceId = null;
        this.file = null;
    }

    /**
     * Returns the bitmap paired with whether it should be tinted, or null when neither source
     * gives a usable bitmap. The file is tried first and its tint follows the tinted field; the
     * resource is the fallback and is always tinted. Each source checks MemoryBitmapCache before
     * decoding.
     */
    private Pair<Bitmap, Boolean> loadBitmap() {
        // ファイルを優先し、取得できない場合はリソースを使う
        if(file != null) {
            final MemoryBitmapCache memoryCache = MemoryBitmapCache.getInstance();
            // A recycled cached bitmap counts as a miss and is decoded again.
            Bitmap inner = memoryCache.peekBitmap(ImageSource.LOCAL_FILE, new FileImageItem(Uri.fromFile(file)));
            if(inner == null || inner.isRecycled()) {
                try {
                    // An OutOfMemoryError is swallowed, so the icon is simply not drawn instead of
                    // crashing the draw pass.
                    inner = BitmapFactory.decodeFile(file.getAbsolutePath());
                } catch(OutOfMemoryError e) {
                    // メモリ不足時は読み込みを諦める
                } finally {
                    // Only a decoded bitmap is stored, under the same key that was looked up, so
                    // the next draw finds it in memory.
                    if(inner != null) {
                        MemoryBitmapCache.getInstance().putBitmap(ImageSource.LOCAL_FILE, new FileImageItem(Uri.fromFile(file)), inner);
                    }
                }
            }
            // If the file gave nothing usable, control falls through to the resource, when one is
            // set.
            if(inner != null && !inner.isRecycled()) {
                return new Pair<Bitmap, Boolean>(inner, this.tinted);
            }
        }
        if(resourceId != null) {
            final MemoryBitmapCache memoryCache = MemoryBitmapCache.getInstance();
            Bitmap inner = memoryCache.peekBitmap(ImageSource.QUATEFEN_RES, new ResourceImageKey(resourceId));
            if(inner == null || inner.isRecycled()) {
                try {
                    final Resources resources = this.resources == null ? null : this.resources.get();
                    if(resources != null) {
                        inner = BitmapFactory.decodeResource(resources, resourceId);
                    }
                } catch(OutOfMemoryError e) {
                    // メモリ不足時は読み込みを諦める
                } finally {
                    if(inner != null) {
                        MemoryBitmapCache.getInstance().putBitmap(ImageSource.QUATEFEN_RES, new ResourceImageKey(resourceId), inner);
                    }
                }
            }
            if(inner != null && !inner.isRecycled()) {
                // Resource icons ignore the tinted field and are always tinted.
                return new Pair<Bitmap, Boolean>(inner, true);
            }
        }
        return null;
    }

    /**
     * アイコンファイルを設定します。<br/>
     *
     * @param file ファイル
     * @param tinted アイコン着色の可否
     * @param fallbackColor フォールバック色
     */
    public void setFile(File file, boolean tinted, Integer fallbackColor) {
        // The previous resource is dropped, so the file is the only source; colorName is left as
        // it was and still takes part in tint resolution.
        this.clearSource();
        this.file = file;
        this.tinted = tinted;
        this.fallbackColor = fallbackColor;
        invalidateSelf();
    }

    /**
     * アイコンリソースを設定します。<br/>
     *
     * @param resourceId リソースID
     * @param fallbackColor フォールバック色
     */
    public void setResource(int resourceId, Integer fallbackColor) {
        this.clearSource();
        this.resourceId = resourceId;
        // Forced on for resources, in line with loadBitmap, which tints resource images regardless
        // of this field.
        this.tinted = true;
        this.fallbackColor = fallbackColor;
        invalidateSelf();
    }

    /**
     * アイコンリソースを設定します。<br/>
     *
     * @param resourceId リソースID
     * @param name アイコン色のカラーリソース列挙名
     */
    public void setResourceName(int resourceId, String name) {
        this.clearSource();
        this.resourceId = resourceId;
        this.tinted = true;
        // The name is looked up in the color set while drawing; fallbackColor keeps whatever value
        // was set earlier.
        this.colorName = name;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // A hidden drawable keeps its source and colors, so it draws again once the flag is
        // cleared and it is redrawn.
        if(hidden) {
            return;
        }
        this.drawIcon(canvas);
    }

    @Override
    public void setAlpha(int value) {
        // paint is created on the first drawIcon call, so alpha set before the first draw is
        // ignored; an unchanged value skips the invalidate.
        if(paint != null && value != this.paint.getAlpha()) {
            paint.setAlpha(value);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter value) {
        if(paint != null) {
            // A filter set here is replaced by the tint filter on the next tinted draw.
            paint.setColorFilter(value);
            invalidateSelf();
        }
    }

    @Override
    public void onChanged2(ThemeController controller) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Copies the values rather than handing out the Rect, so callers cannot change this
        // drawable's padding.
        padding.set(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
        return true;
    }

    public void drawIcon(Canvas canvas) {
        final boolean pressed = isPressed();
        final boolean selected = isSelected();
        // Paint, matrix and rectangle are created once and reused to avoid allocating while
        // drawing; the matrix is reset every time.
        final Paint paint = this.paint != null ? this.paint : (this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        final Matrix matrix = this.matrix != null ? this.matrix : (this.matrix = new Matrix());
        final Rect bounds = this.bounds != null ? this.bounds : (this.bounds = new Rect());
        matrix.reset();
        final Pair<Bitmap, Boolean> entry = loadBitmap();
        final Bitmap bitmap = entry == null ? null : entry.first;
        final boolean tinted = entry == null ? false : entry.second;
        if(bitmap != null && !bitmap.isRecycled()) {
            final CalendarColorSet colorSet = resolveColorScheme();
            final CalendarColors colors = new CalendarColors(resolveThemeSource(), colorSet);
            final Rect targetBounds = getBounds();
            // Fits the bitmap's longer side into the bounds' shorter side. Example: bounds 48×32
            // and bitmap 96×64 give scale 32/96 ≈ 0.333, a drawn width of 32 and left = (48 − 32)
            // / 2 = 8.
            float scale = (float)Math.min(targetBounds.width(), targetBounds.height()) / (float)Math.max(bitmap.getWidth(), bitmap.getHeight());
            final int left = (int)((targetBounds.width() - (int)(bitmap.getWidth() * scale)) / 2f);
            // The icon is centered horizontally but aligned to the top edge of the bounds.
            final int top = 0;
            matrix.postScale(scale, scale);
            matrix.postTranslate(targetBounds.left + left, targetBounds.top + top);

            if(tinted) {
                Integer color = null;
                // Pressed is checked after selected, so when both hold and primaryColor is set,
                // primaryColor wins.
                if(selected) {
                    // フォーカスカラー
                    color = secondaryColor != null ? secondaryColor : color;
                }
                if(pressed) {
                    // 押下カラー
                    color = primaryColor != null ? primaryColor : color;
                }
                // リソース列挙名からカラー値を解決
                if(color == null && !TextUtils.isEmpty(colorName)) {
                    // The named color is used only when the state colors gave nothing.
                    color = colorSet.getColorByName(colorName);
                }
                // フォールバックカラー
                color = (color == null) && (fallbackColor != null) ? fallbackColor : color;

                // Last resort, e.g. a tinted file icon with no state color, name or fallback,
                // takes the theme's toolbar text color.
                color = color != null ? color : colors.getToolbarTextColor();
                // MULTIPLY colors the image while keeping its alpha and shading; the filter is
                // stored so later draws can tell it apart from one set through setColorFilter.
                paint.setColorFilter(tintFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            } else if(tintFilter != null && paint.getColorFilter() == tintFilter) {
                // Removes only the tint this class installed, so an untinted image drawn after a
                // tinted one shows its own colors, while a filter from setColorFilter stays.
                paint.setColorFilter(null);
            }
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    /**
     * 表示に適用するカラーセットを返します。
     *
     * @return カラーセット
     */
    protected CalendarColorSet resolveColorScheme() {
        // カラースキーム明示
        if(colorScheme != null) {
            return colorScheme;
        }
        // テーマ指定から
        if(themeSource != null) {
            // Reached only when no color set was given or captured at construction, so changes to
            // the controller's theme show on the next draw.
            final CalendarColorSet colorSet = themeSource.getTheme();
            if(colorSet != null) {
                return colorSet;
            }
        }
        // デフォルトのテーマカラーを返す
        return ThemeManager.getInstance().getTheme();
    }

    /**
     * 表示に適用するテーマソースを返します。
     *
     * @return テーマソース
     */
    protected ThemeController resolveThemeSource() {
        // テーマソース明示
        if(themeSource != null) {
            return themeSource;
        }
        // デフォルトのテーマソースを返す
        return ThemeManager.getInstance().getController();
    }

    /**
     * Sets both sources at once; loadBitmap tries the file first and uses the resource only if the
     * file gives nothing, and tinted applies only to the file.
     */
    public void setSource(int resourceId, File file, boolean tinted, Integer fallbackColor) {
        this.clearSource();
        this.resourceId = resourceId;
        this.file = file;
        this.tinted = tinted;
        this.fallbackColor = fallbackColor;
        invalidateSelf();
    }

    /**
     * Read only while the drawable is pressed; no invalidate is requested here, so the color shows
     * at the next draw.
     */
    public void setPrimaryColor(Integer primaryColor) {
        this.primaryColor = primaryColor;
    }

    /**
     * Read only while selected, and overridden by primaryColor when the drawable is also pressed.
     */
    public void setSecondaryColor(Integer secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    /**
     * 非表示フラグを設定します。
     * 非表示にすると、描画が行われません。
     *
     * @param hidden 非表示にする場合、true
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
