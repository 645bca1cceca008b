/*
 * Draws a checkbox-like item icon for the current view state. It first tries a bitmap from the
 * active theme's icon set, and if that fails it paints a rounded square cell from the color set,
 * with a checkmark when checked. Bitmaps are read only from the memory cache. A miss starts an
 * asynchronous load through ImageLoader, and this drawable, as the listener, invalidates itself
 * when loading completes or is duplicated, so a later draw finds the image. A color set or
 * controller given at construction is used first. Otherwise getColorSet and getSettings fall back
 * to the theme manager. paint and matrix are created on the first draw and reused after that.
 */
package app.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.astro.DimensionConverter;
import app.astro.ImageLoader;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.cache.MemoryBitmapCache;
import app.theme.CalendarColorSet;
import app.theme.CalendarSource;
import app.theme.ImageLayer;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;
import app.tiles.StateImages;
import app.util.BuildConfigReader;

import java.io.File;

public class ItemIconDrawable extends StateDrawable implements ImageLoader.DisplayListener {

    /**
     * May stay null; getColorSet then resolves a theme at each call.
     */
    private CalendarColorSet colorSet;
    /**
     * When null, getSettings uses the theme manager's controller.
     */
    private ThemeController settings;

    protected Paint paint;
    protected Matrix matrix;
    protected final DimensionConverter dimens;

    public ItemIconDrawable(Context context) {
        this(null, context.getResources().getDisplayMetrics());
    }

    public ItemIconDrawable(ThemeController settings, DisplayMetrics metrics) {
        this(settings, null, metrics);
    }

    /**
     * If no color set is given, the controller's theme at construction time is stored. When that
     * is also null, the field stays null and is resolved later.
     */
    public ItemIconDrawable(ThemeController settings, CalendarColorSet colorSet, DisplayMetrics metrics) {
        super();
        this.settings = settings;
        this.colorSet = colorSet != null ? colorSet :
                settings != null ? settings.getTheme() : null;
        this.dimens = new DimensionConverter(metrics);
    }

    public void setColorSet(CalendarColorSet colorSet) {
        this.colorSet = colorSet;
    }

    public void setSettings(ThemeController settings) {
        this.settings = settings;
    }

    /**
     * Loads only when the active source is an available ThemeStyleSource and no file cache exists
     * for the key; with a file cache, loadBitmap asks for the reload instead. Resource keys load
     * without a target size, and file items load scaled to a pixel size derived from the theme's
     * font size. The listener is always this drawable, whatever drawable is passed.
     */
    protected void loadImage(Drawable drawable, ImageSource groupKey, ImageSource.ImageItem itemId, Bitmap.Config config) {
        if(drawable == null) {
            return;
        }
        CalendarSource source = getSettings().getActiveSource();
        if(source instanceof ThemeStyleSource && source.isAvailable()) {
            if(FileBitmapCache.getInstance().hasFileCache(groupKey, itemId)) {
                if (BuildConfigReader.debug) {
                    Log.v(getClass().getSimpleName(), String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", groupKey, itemId));
                }
                return;
            }
            final int fontSize = ThemeManager.getInstance().getFontSize();
            ThemeManager.getInstance().getVariant();
            ThemeStyleSource styleSource = (ThemeStyleSource)source;
            styleSource.getTargetPixels();
            // The font size is converted into the style source's relative pixel size, used as the
            // scaling target for file images.
            final float pixel = styleSource.toRelativeSize(fontSize);
            if(itemId instanceof ImageSource.ResourceImageKey) {
                ImageSource.ResourceImageKey item = (ImageSource.ResourceImageKey)itemId;
                // res
                ImageLoader.getInstance().loadResource(item.getResourceId(), config, true, this);
            } else if(itemId instanceof ImageSource.FileImageItem) {
                ImageSource.FileImageItem item = (ImageSource.FileImageItem)itemId;
                // file
                ImageLoader.getInstance().loadUriScaled(item.getUri(), pixel, config, true, this);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = this.paint;
        if(paint == null) {
            this.paint = paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        }
        Matrix matrix = this.matrix;
        if(matrix == null) {
            this.matrix = matrix = new Matrix();
        }

        // The four flags below pick both the bitmap and the painted look.
        int[] states = getState();
        boolean pressed = isPressedState(states);
        boolean focused = isFocusedState(states);
        boolean checked = isCheckedState(states);
        boolean enabled = isEnabledState(states);

        Rect bounds = getBounds();
        // The painted cell is the fallback whenever no bitmap is ready.
        if(!drawFileImage(canvas, paint, matrix, bounds, pressed, focused, checked, enabled)) {
            drawCell(canvas, paint, bounds, pressed, focused, checked, enabled);
        }
    }

    /**
     * Draws a square cell centered in the bounds: a filled rounded rectangle, an outline in the
     * title color over it, then a checkmark.
     */
    protected void drawCell(Canvas canvas, Paint paint, Rect bounds, boolean pressed, boolean focused, boolean checked, boolean enabled) {
        ColorSet c = getColorSet();
        Integer back_color = c.back_color;
        float w = bounds.width();
        float h = bounds.height();

        float left = bounds.left;
        float top = bounds.top;
        float spaceX = 0, spaceY = 0;
        float wLen = w - spaceX, hLen = h - spaceY;
        float x = 0.0f, y = 0.0f;
        // center a square inside the bounds
        if(wLen > hLen) {
            // Example: bounds 100x60 give x = 20 and a 60x60 square starting 20px from the left.
            x += (wLen - hLen) / 2.0f;
            wLen = hLen;
        } else if(wLen < hLen) {
            y += (hLen - wLen) / 2.0f;
            hLen = wLen;
        }
        x += spaceX;
        y += spaceY;
        float outerRadius = dimens.dpToPx(2f);
        // A pressed cell shrinks by 1dp on each side, so it looks pushed in.
        float spaceBuffer = pressed ? dimens.dpToPx(1.0f) : 0;
        RectF innerButton = new RectF(left + x + spaceBuffer, top + y + spaceBuffer, left + wLen + x - spaceBuffer, top + hLen + y - spaceBuffer);

        int fillColor = back_color != null ?
                back_color : c.back_color;
        int fillColorDk = back_color != null ? Color.rgb(
                (Color.red(fillColor) * 2 + Color.red(c.cell_back_color_selected)) / 3,
                (Color.green(fillColor) * 2 + Color.green(c.cell_back_color_selected)) / 3,
                (Color.blue(fillColor) * 2 + Color.blue(c.cell_back_color_selected)) / 3) :
                c.back_color;

        // The outline is 2.5dp when pressed or focused, 1.8dp when checked, and 1dp otherwise.
        if(pressed || focused) {
            paint.setStrokeWidth(dimens.dpToPx(2.5f));
        } else if(checked) {
            paint.setStrokeWidth(dimens.dpToPx(1.8f));
        } else {
            paint.setStrokeWidth(dimens.dpToPx(1.0f));
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        int textColor = c.title_color;
        int backColor = pressed ? c.cell_back_color_selected : fillColor;
        int backColorInnerAlpha = 200;
        // The fill alpha is 200 when checked, pressed or focused, and (int)(200 * 0.8) = 160
        // otherwise.
        int backColorOuterAlpha = checked || pressed || focused ? 200 : (int)(backColorInnerAlpha* 0.8);
        // The border alpha is 200 when enabled and 100 when disabled.
        int borderColorAlpha = enabled ? backColorInnerAlpha : 100;
        // A disabled cell is filled with the text color at 15% of the fill alpha, for example
        // (int)(160 * 0.15) = 24 when idle.
        if(!enabled) {
            // &#28961;&#21177;
            paint.setColor(Color.argb((int)(backColorOuterAlpha * 0.15), Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        } else {
            // A pressed cell uses the selected-cell color; otherwise the fill color is used.
            paint.setColor(Color.argb(backColorOuterAlpha, Color.red(backColor), Color.green(backColor), Color.blue(backColor)));
        }
        canvas.drawRoundRect(innerButton, outerRadius, outerRadius, paint);

        // The same paint is reused for the outline, so style and color are reset before the second
        // drawRoundRect.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // The outline alpha is the border alpha when active and three quarters of it otherwise:
        // 200 or 150 when enabled, 100 or 75 when disabled.
        paint.setColor(Color.argb(checked || pressed || focused ? borderColorAlpha : (int)(borderColorAlpha * 0.75), Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        canvas.drawRoundRect(innerButton, outerRadius, outerRadius, paint);

        // The checkmark takes the outline's final color.
        drawCheckmark(canvas, innerButton, checked, paint.getColor());
    }

    /**
     * A new Paint is built for each call, so the shared paint's state is not changed. Only a
     * checked state draws anything.
     */
    protected void drawCheckmark(Canvas canvas, RectF innerButton, boolean stateChecked, int checkColor) {
        // &#12481;&#12455;&#12483;&#12463;&#12510;&#12540;&#12463;
        Paint p = new Paint();
        p.setColor(checkColor);
        p.setAntiAlias(true);
        if (stateChecked) {
            p.setStyle(Paint.Style.FILL);
            // All path points are multiples of a quarter of the cell height. Example: height 40
            // gives checkSize 10, a start point at (left + 7, top + 20) and the right tip at (left
            // + 33, top + 10).
            float checkSize = innerButton.height() / 4;
            p.setStrokeWidth(dimens.dpToPx(1f));
            Path path = new Path();
            path.moveTo(innerButton.left + checkSize * 0.7f, innerButton.top + checkSize * 2f);
            path.lineTo(innerButton.left + checkSize * 0.7f + checkSize / 8f, innerButton.top + checkSize * 2f - checkSize/4f);
            path.lineTo(innerButton.left + checkSize * 2f - checkSize / 10f, innerButton.top + checkSize * 3f - checkSize / 2f);
            path.lineTo(innerButton.left + checkSize * 3.3f - checkSize / 6f, innerButton.top + checkSize * 1f - checkSize/4f);
            path.lineTo(innerButton.left + checkSize * 3.3f, innerButton.top + checkSize * 1f);
            path.lineTo(innerButton.left + checkSize * 2f, innerButton.top + checkSize * 3f + checkSize / 3f);
            path.close();
            p.setDither(true);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Rounds the path's corners with a 2dp radius, so the filled tick has soft points.
            p.setPathEffect(new CornerPathEffect(dimens.dpToPx(2.0f)));
            p.setAntiAlias(true);
            canvas.drawPath(path, p);
        } else {
            p.setAlpha((int) (0.25f*p.getAlpha()));
            p.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Returns true only after a cached, unrecycled bitmap has been drawn. It returns false when
     * there is no active source, no matching image, no file on disk, or no bitmap in memory yet.
     */
    protected boolean drawFileImage(Canvas canvas, Paint paint, Matrix matrix, Rect bounds, boolean pressed, boolean focused, boolean checked, boolean enabled) {
        ThemeController settings = getSettings();
        if(!settings.hasActiveSource()) {
            return false;
        }

        ImageLayer drawImage = null;
        StateImages images = settings.getIconSet();
        // The state decides the image: disabled and pressed uses the pressed image, disabled uses
        // hover, checked and pressed uses checked, checked uses active, and pressed uses focused.
        if(!enabled && pressed) {
            drawImage = images != null ? images.getPressed() : null;
        } else if(!enabled) {
            drawImage = images != null ? images.getHover() : null;
        } else if(checked && pressed) {
            drawImage = images != null ? images.getChecked() : null;
        } else if(checked) {
            drawImage = images != null ? images.getActive() : null;
        } else if(pressed) {
            drawImage = images != null ? images.getFocused() : null;
        }

        // Any state whose image is missing falls back to the normal image.
        if(drawImage == null) {
            drawImage = images == null ? null : images.getNormal();
        }
        File file = drawImage != null ? drawImage.getFile() : null;
        if(drawImage != null && file != null && file.exists()) {
            ImageSource source = ImageSource.LOCAL_FILE;
            ImageSource.FileImageItem item = new ImageSource.FileImageItem(drawImage.getFile(), 0, 0);
            // The load request comes first, so that a cache miss below is filled later and
            // onLoadingComplete triggers a redraw.
            loadImage(this, source, item, Bitmap.Config.ARGB_8888);
            Bitmap image = loadBitmap(source, item);
            if(image == null || image.isRecycled()) {
                return false;
            }

            float w = bounds.width();
            float h = bounds.height();

            float left = bounds.left;
            float top = bounds.top;
            float x = 0.0f, y = 0.0f;
            // center a square inside the bounds
            if(w > h) {
                x += (w - h) / 2.0f;
                w = h;
            } else if(w < h) {
                y += (h - w) / 2.0f;
                h = w;
            }
            x += 0;
            y += 0;

            // Fits the image's longer side to the square. Example: a 60px square and a 120x80
            // image give scale 0.5, so the image is drawn 60x40.
            float scale = Math.min(w, h) / Math.max(image.getWidth(), image.getHeight());
            // Disabled icons are drawn at half opacity through the shared paint.
            paint.setAlpha(enabled ? 0xFF : 0x80);
            matrix.reset();
            matrix.postScale(scale, scale);
            // The scaled image is placed at the top-left corner of the centered square.
            matrix.postTranslate(left + x, top + y);
            canvas.drawBitmap(image, matrix, paint);
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void setAlpha(int alpha) {
    }

    /** {@inheritDoc} */
    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    /** {@inheritDoc} */
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /** {@inheritDoc} */
    @Override
    public int getIntrinsicWidth() {
        // A 35dp square is the default size when the host sets no bounds.
        return (int)dimens.dpToPx(35);
    }

    /** {@inheritDoc} */
    @Override
    public int getIntrinsicHeight() {
        return (int)dimens.dpToPx(35);
    }

    /**
     * Returns only a live bitmap from the memory cache. On a miss it returns null, and it asks for
     * an asynchronous reload only when a file cache exists for the key.
     */
    protected Bitmap loadBitmap(ImageSource source, ImageSource.ImageItem itemId) {
        Bitmap image = MemoryBitmapCache.getInstance().peekBitmap(source, itemId);
        if(image == null || image.isRecycled()) {
            if(FileBitmapCache.getInstance().hasFileCache(source, itemId)) {
                ImageLoader.getInstance().reloadAsync(source, itemId, Bitmap.Config.ARGB_8888, this);
            }
            return null;
        }
        return image;
    }

    /**
     * The order is: the field, then the controller's theme, then the theme manager's current
     * theme.
     */
    protected CalendarColorSet getColorSet() {
        CalendarColorSet colorSet = this.colorSet;
        if(colorSet != null) {
            return colorSet;
        }
        ThemeController settings = this.settings;
        CalendarColorSet c = settings != null ? settings.getTheme() : null;
        return c != null ? c : ThemeManager.getInstance().getTheme();
    }

    protected ThemeController getSettings() {
        return this.settings != null ? this.settings : ThemeManager.getInstance().getController();
    }

    @Override
    public void onLoadingStarted(ImageSource imageUri, ImageSource.ImageItem imageKey) {
        // nop
    }

    @Override
    public void onLoadingFailed(ImageSource imageUri, ImageSource.ImageItem imageKey) {
        // nop
    }

    /**
     * A duplicate request means a load is already done or in progress, so a redraw lets the next
     * draw pick up the cached bitmap.
     */
    @Override
    public void onLoadingDuplicated(ImageSource imageUri, ImageSource.ImageItem imageKey) {
        invalidateSelf();
    }

    @Override
    public void onLoadingComplete(ImageSource imageUri, ImageSource.ImageItem imageKey) {
        // Redraws so that drawFileImage now finds the bitmap in the memory cache.
        invalidateSelf();
    }

    @Override
    public void onLoadingCancelled(ImageSource imageUri, ImageSource.ImageItem imageKey) {
        // nop
    }
}
