/*
 * Paints a button or list-cell background onto a Canvas and can lay a theme image over it. draw()
 * reads the view state, then drawCell() paints the fill, the border and an optional arrow;
 * drawImage() runs afterwards unless skipImage is set. Colors come from getBackColor,
 * getPressBackColor, getBorderColor and getPressTextColor, all read from the set getColorSet
 * resolves; the first three start with an override field. In each of the four, cellType overrides
 * buttonStyle. Images arrive asynchronously: drawImage requests a load, draws only a bitmap
 * already in memory, and the loader callbacks call invalidateSelf so a later draw finds it.
 */
package app.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.astro.CalendarColors;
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

public class ButtonDrawable extends StateDrawable implements ImageLoader.DisplayListener {
    /**
     * Created on the first draw and reused afterwards, so shader, alpha and style carry over
     * between passes; each step resets the shader after use for that reason.
     */
    protected Paint paint = null;
    /** 角の丸みを最小にする */
    protected boolean squared = false;
    /** dp→px変換 */
    protected final DimensionConverter density;
    /** Paddingを近似させるRectオブジェクト */
    protected final Rect padding;
    /** 押下中であることを示す */
    protected boolean pressed = false;
    /** 選択中であることを示す */
    protected boolean highlighted = false;
    /**
     * When true, the selected fill uses the normal back color rather than cell_back_color, and the
     * theme image is drawn with square corners.
     */
    protected boolean active = false;
    /** グラデーション描画無効フラグ */
    protected boolean solidFill = false;
    /** ボタン種別 */
    protected ButtonStyle buttonStyle = ButtonStyle.Default;
    /** セルの種別 */
    protected CellType cellType = CellType.None;
    /** 右端に矢印を表示する */
    protected boolean arrowVisible = false;
    /** 画像描画を省略する */
    protected boolean skipImage = false;

    /** オーバーライドされた枠線色 */
    protected Integer borderColorOverride = null;
    /**
     * When non-null, getBackColor returns it as is, ignoring buttonStyle and cellType.
     */
    protected Integer backColorOverride = null;
    /**
     * When non-null, getPressBackColor returns it as is, ignoring buttonStyle and cellType.
     */
    protected Integer pressBackColorOverride = null;

    /**
     * Applied after every state-based border alpha, so it also replaces the 160 used while the
     * pressed flag is set.
     */
    protected Integer borderAlpha = null;
    /**
     * Applied after the fill color is chosen, since setColor resets alpha; it therefore also
     * replaces the alpha set through withAlpha.
     */
    protected Integer fillAlpha = null;

    /**
     * Multiplies the state-dependent stroke width; e.g. the 2.5dp pressed stroke at scale 0.4
     * becomes 1dp.
     */
    protected Float strokeScale = null;

    /**
     * Optional; when null, getTheme and getColorSet fall back to ThemeManager.
     */
    private ThemeController theme;
    /**
     * Checked before any theme. The three-argument constructor copies the theme's color set into
     * it, so a later setTheme does not change colors unless this is also replaced.
     */
    private CalendarColorSet colorSetOverride;

    /**
     * Red selects the _ok color fields, Blue the _action ones and Gray the _cancel ones; Default
     * keeps the base button fields.
     */
    public enum ButtonStyle {
        Default,
        Red,
        Blue,
        Gray,
    }

    /**
     * Header, Footer and Section replace the buttonStyle color in every color getter; None and
     * Default keep it.
     */
    public enum CellType {
        None,
        Default,
        Header,
        Footer,
        Section,
    }

    /**
     * No theme and no color set are fixed here, so colors are looked up from ThemeManager at each
     * draw.
     */
    public ButtonDrawable(Context context) {
        this(null, context.getResources().getDisplayMetrics());
    }

    public ButtonDrawable(ThemeController theme, DisplayMetrics metrics) {
        this(theme, null, metrics);
    }

    /**
     * Padding is 4dp horizontal and 7dp vertical, truncated to whole pixels; at density 1.5 that
     * gives 6 and 10, since 7 × 1.5 = 10.5.
     */
    public ButtonDrawable(ThemeController theme, CalendarColorSet colorSet, DisplayMetrics metrics) {
        this.theme = theme;
        if (colorSet == null && theme != null) {
            colorSet = theme.getTheme();
        }
        this.colorSetOverride = colorSet;
        this.density = new DimensionConverter(metrics);
        this.padding = new Rect(
                (int) density.dpToPx(4),
                (int) density.dpToPx(7),
                (int) density.dpToPx(4),
                (int) density.dpToPx(7));
    }

    @Override
    public void draw(Canvas canvas) {
        final Paint paint;
        if(this.paint != null) {
            paint = this.paint;
        } else {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG
                    | Paint.ANTI_ALIAS_FLAG
                    | Paint.DITHER_FLAG);
            this.paint = paint;
        }

        final Rect rect = getBounds();
        final float inset = density.dpToPx(1);
        final float border = density.dpToPx(1);
        final float radius = density.dpToPx(3);

        // 状態の取得
        final boolean pressed = isPressed();
        // The local pressed shadows the field: the local comes from the view state, while
        // this.pressed is the flag from setPressed, and drawCell checks both separately.
        final boolean focused = isFocused();
        final boolean selected = isSelected();
        final boolean enabled = isEnabled();

        drawCell(canvas, paint, rect, border, inset, radius, pressed, focused, selected, enabled);

        // The cell is always painted first, so the image tiles over the fill and border.
        if (skipImage) {
            return;
        }
        drawImage(canvas, paint, rect, border, inset, radius, pressed, focused, selected, enabled);
    }

    /**
     * Fill and border both use the full bounds; _inset only shortens the gradient height ch.
     */
    private void drawCell(Canvas canvas, Paint paint, Rect rect, float border, float inset, float radius, boolean pressed, boolean focused, boolean selected, boolean enabled) {
        final int height = rect.height();
        // 画像・背景の描画

        final float focusedInset = 0;

        // Example: height 48px with a 1.5px inset gives ch = 45, so the gradient runs over the top
        // 22.5px and then clamps to its end color.
        float _inset = pressed || focused ? focusedInset : inset;
        // This sets 1 rather than 0, so the drawRect branch further down is reached only when the
        // 3dp radius itself is 0.
        if(squared) radius = 1f;
        float ch = height - _inset * 2;
        final RectF rectf = new RectF(rect);

        final CalendarColorSet colorSet = getColorSet();

        final CalendarColors colors = new CalendarColors(getTheme(), colorSet);
        final Integer back_color = getBackColor();
        final Integer press_back_color = getPressBackColor();
        final Integer border_color = getBorderColor();
        final Integer press_text_color = getPressTextColor();

        // When a getter returns null, the color set supplies the value: back_color for the
        // background, cell_back_color_selected when pressed, and title_color for both the border
        // and the pressed text.
        int buttonBackColor = back_color != null ? back_color : colorSet.back_color;
        int buttonPressBackColor = press_back_color != null ? press_back_color : colorSet.cell_back_color_selected;
        int buttonBorderColor = border_color != null ? border_color : colorSet.title_color;
        int buttonPressTextColor = press_text_color != null ? press_text_color : colorSet.title_color;

        // Per-channel 19:1 blend toward day_number_color_base with integer division; a back red of
        // 200 and a base red of 0 give 3800 / 20 = 190.
        final int mid_color = Color.rgb(
                (Color.red(buttonBackColor) * 19 + Color.red(colorSet.day_number_color_base)) / 20,
                (Color.green(buttonBackColor) * 19 + Color.green(colorSet.day_number_color_base)) / 20,
                (Color.blue(buttonBackColor) * 19 + Color.blue(colorSet.day_number_color_base)) / 20);
        // With solidFill both gradient ends are the back color, so the default state shows a flat
        // fill.
        int temp_color = !solidFill ? mid_color : buttonBackColor;
        // Two thirds back color and one third pressed color; 255 and 0 in a channel give 510 / 3 =
        // 170.
        final int focused_mid_color = Color.rgb(
                (Color.red(buttonBackColor) * 2 + Color.red(buttonPressBackColor)) / 3,
                (Color.green(buttonBackColor) * 2 + Color.green(buttonPressBackColor)) / 3,
                (Color.blue(buttonBackColor) * 2 + Color.blue(buttonPressBackColor)) / 3);
        LinearGradient gradient = null;
        // Pressed or focused wins over selected, selected over highlighted; only the remaining
        // default state builds a gradient.
        if(pressed || focused) {
            temp_color = buttonPressBackColor;
        } else if(selected) {
            temp_color = (!active && !this.pressed && highlighted) ? colorSet.cell_back_color : buttonBackColor;
        } else if(highlighted) {
            temp_color = CalendarColors.withAlpha(back_color != null ? back_color : colorSet.header_back_color, 16);
        } else {
            // In both branches the end lying closer to day_number_color_base goes at the top. If
            // the back color is darker than the base, the lighter mid color is on top; otherwise
            // the back color is on top and fades toward the darker mid color.
            if(isDarker(buttonBackColor, colorSet.day_number_color_base)) {
                gradient = new LinearGradient(0, 0, 0, ch * 0.5f, new int[] {temp_color, buttonBackColor}, null, Shader.TileMode.CLAMP);
            } else {
                gradient = new LinearGradient(0, 0, 0, ch * 0.5f, new int[] {buttonBackColor, temp_color}, null, Shader.TileMode.CLAMP);
            }
        }

        // A disabled cell gets no shader, so its fill is the flat color chosen below.
        if(enabled && gradient != null) {
            paint.setShader(gradient);
        }

        // The same width is used for the fill pass and the border. FILL_AND_STROKE therefore
        // widens the filled shape by half the stroke on each side.
        float strokeWidth;
        if(pressed || focused) {
            strokeWidth = density.dpToPx(2.5f);
        } else if(selected) {
            strokeWidth = density.dpToPx(2.0f);
        } else {
            if (this.pressed) {
                strokeWidth = density.dpToPx(1.3f);
            } else {
                strokeWidth = density.dpToPx(0.8f);
            }
        }
        Float strokeScale = this.strokeScale;
        if (strokeScale != null) {
            strokeWidth *= strokeScale;
        }
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // This chooses the paint color apart from temp_color, and in another order: selected is
        // checked before pressed here.
        if(selected) {
            if (highlighted) {
                paint.setColor(colorSet.cell_back_color);
            } else if (press_back_color != null) {
                paint.setColor(press_back_color);
            } else {
                paint.setColor(buttonBackColor);
            }
        } else if(pressed) {
            paint.setColor(buttonPressBackColor);
        } else if(focused) {
            paint.setColor(focused_mid_color);
        } else {
            if (highlighted) {
                if (back_color != null) {
                    paint.setColor(CalendarColors.withAlpha(temp_color, 16));
                } else {
                    paint.setColor(CalendarColors.withAlpha(colorSet.header_back_color, 16));
                }
            } else if (!enabled) {
                paint.setColor(temp_color);
            } else {
                paint.setColor(buttonBackColor);
            }
        }
        // The setPressed flag overrides every earlier choice: the shader is dropped and the fill
        // becomes the border color with alpha 16.
        if (this.pressed) {
            paint.setShader(null);
            paint.setColor(CalendarColors.withAlpha(buttonBorderColor, 24));
        }
        if (fillAlpha != null) {
            paint.setAlpha(fillAlpha);
        }
        canvas.drawRoundRect(rectf, radius, radius, paint);
        // Cleared so the border stroke below uses a flat color instead of the gradient.
        paint.setShader(null);

        // ボーダーの描画
        paint.setStyle(Paint.Style.STROKE);

        // Border alpha is 200 when enabled and 100 when disabled. Pressed or selected cells take
        // their RGB from the pressed text color.
        if(enabled) {
            if(pressed || selected) {
                paint.setColor(Color.argb(200, Color.red(buttonPressTextColor), Color.green(buttonPressTextColor), Color.blue(buttonPressTextColor)));
            } else {
                paint.setColor(Color.argb(200, Color.red(buttonBorderColor), Color.green(buttonBorderColor), Color.blue(buttonBorderColor)));
            }
        } else {
            paint.setColor(Color.argb(100, Color.red(buttonBorderColor), Color.green(buttonBorderColor), Color.blue(buttonBorderColor)));
        }
        if (this.pressed) {
            paint.setAlpha(160);
        }
        if (borderAlpha != null) {
            paint.setAlpha(borderAlpha);
        }
        if(radius == 0) {
            canvas.drawRect(rectf, paint);
        } else {
            canvas.drawRoundRect(rectf, radius, radius, paint);
        }
        // The arrow area is the extra right padding from getPadding. With p = 4dp, padding.right
        // is p + 2p + 10dp = 22dp. A separator is drawn p in from its left edge, and the remaining
        // 18dp centers the 10dp arrow with 4dp on each side.
        if (arrowVisible) {
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            if (enabled) {
                borderPaint.setColor(Color.argb(100, Color.red(buttonBorderColor), Color.green(buttonBorderColor), Color.blue(buttonBorderColor)));
            } else {
                borderPaint.setColor(Color.argb(50, Color.red(buttonBorderColor), Color.green(buttonBorderColor), Color.blue(buttonBorderColor)));
            }
            Rect padding = new Rect();
            getPadding(padding);
            RectF arrowRect = new RectF();
            arrowRect.left = rect.right - padding.right;
            arrowRect.top = rect.top;
            arrowRect.right = rect.right;
            arrowRect.bottom = rect.bottom;
            // Width is 1 raw pixel, not converted from dp.
            borderPaint.setStrokeWidth(1);
            // The separator stops 1dp short of the top and bottom edges.
            canvas.drawLine(arrowRect.left + this.padding.right, arrowRect.top + density.dpToPx(1), arrowRect.left + this.padding.right, arrowRect.bottom - density.dpToPx(1), borderPaint);

            arrowRect.left += this.padding.right;
            float arrowWidth = density.dpToPx(10);
            borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Downward triangle with a top edge arrowWidth long and height arrowWidth × √3/2, so
            // it is equilateral. It starts at the top of a centered arrowWidth square and leaves
            // its bottom 13% empty; at density 2 it is 20px wide and about 17.3px tall.
            Path arrow = new Path();
            arrow.moveTo(
                    arrowRect.left + (arrowRect.width() - arrowWidth) / 2,
                    arrowRect.top + (arrowRect.height() - arrowWidth) / 2
            );
            arrow.lineTo(
                    arrowRect.left + (arrowRect.width() - arrowWidth) / 2 + arrowWidth,
                    arrowRect.top + (arrowRect.height() - arrowWidth) / 2
            );
            arrow.lineTo(
                    arrowRect.left + (arrowRect.width() - arrowWidth) / 2 + arrowWidth / 2,
                    arrowRect.top + (arrowRect.height() - arrowWidth) / 2 + (float) (arrowWidth * 0.86602540378)
            );
            arrow.lineTo(
                    arrowRect.left + (arrowRect.width() - arrowWidth) / 2,
                    arrowRect.top + (arrowRect.height() - arrowWidth) / 2
            );
            canvas.drawPath(arrow, borderPaint);
        }
    }

    /**
     * Does nothing unless the theme has an active source. A disabled state picks the hover layer
     * and pressed picks the focused layer; either falls back to the normal layer when missing.
     */
    private void drawImage(Canvas canvas, Paint paint, Rect rect, float border, float inset, float radius, boolean pressed, boolean focused, boolean selected, boolean enabled) {
        final ThemeController theme = getTheme();
        if (theme.hasActiveSource()) {
            /** 状態に応じて変化するアイコン画像 */
            // 画像の描画
            final StateImages icons = theme.getAltIcons();
            ImageLayer layer = null;

            if (!enabled) {
                if (icons != null) {
                    layer = icons.getHover();
                }
            } else if (pressed) {
                if (icons != null) {
                    layer = icons.getFocused();
                }
            }
            if (layer == null) {
                if (icons != null) {
                    layer = icons.getNormal();
                }
            }
            File file = (layer != null ? layer.getFile() : null);
            // The layer's file must exist on disk; otherwise nothing is drawn and no load is
            // requested.
            if (layer != null && file != null && file.exists()) {
                float imageInset = density.dpToPx(1);
                // 透過処理
                if(layer.hasTransparency()) {
                    // This alpha remains on the shared paint; the next drawCell's setColor
                    // replaces it.
                    paint.setAlpha(layer.getAlpha());
                }

                final ImageSource imageSource = ImageSource.LOCAL_FILE;
                final ImageSource.FileImageItem imageItem = new ImageSource.FileImageItem(layer.getFile(), 0, 0);
                // loadImage only starts a load; loadBitmap reads the memory cache. On the first
                // draw the bitmap is usually absent and the image appears after onLoadingComplete
                // forces a redraw.
                loadImage(this, imageSource, imageItem, Bitmap.Config.ARGB_8888);
                Bitmap bmpNormal = loadBitmap(imageSource, imageItem);
                if (bmpNormal != null && !bmpNormal.isRecycled()) {
                    // The bitmap is not scaled to the bounds; REPEAT tiles it from the canvas
                    // origin across the drawn shape.
                    final BitmapShader shader = new BitmapShader(bmpNormal, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.save();
                    try {
                        // Corners are square when highlighted or active, otherwise rounded with a
                        // 2dp radius (twice the 1dp inset).
                        if (highlighted || active) {
                            canvas.drawRect(rect.left + imageInset, rect.top + imageInset, rect.right - imageInset, rect.bottom - imageInset, paint);
                        } else {
                            final RectF rectf = new RectF(rect.left + imageInset, rect.top + imageInset, rect.right - imageInset, rect.bottom - imageInset);
                            canvas.drawRoundRect(rectf, imageInset * 2, imageInset * 2, paint);
                        }
                    } finally {
                        // Done in finally so the canvas and the shared paint's shader are reset
                        // even if drawing throws.
                        canvas.restore();
                        paint.setShader(null);
                    }
                }
            }

        }
    }

    /**
     * No override field here. With a Default style and a None or Default cell the color stays
     * null, then falls back to button_text_color_press and then title_color.
     */
    protected Integer getPressTextColor() {
        Integer color = null;
        final ColorSet colorSet = getColorSet();
        switch(buttonStyle) {
            case Red:
                color = colorSet.button_text_color_press_ok;
                break;
            case Blue:
                color = colorSet.button_text_color_press_action;
                break;
            case Gray:
                color = colorSet.button_text_color_press_cancel;
                break;
        }
        // Footer reuses header_text_color, the same as Header.
        switch(cellType) {
            case Header:
                color = colorSet.header_text_color;
                break;

            case Footer:
                color = colorSet.header_text_color;
                break;
            case Section:
                color = colorSet.section_text_color;
                break;
        }
        if(color == null) {
            color = colorSet.button_text_color_press;
            if(color == null) {
                color = colorSet.title_color;
            }
        }
        return color;
    }

    /**
     * Starts from button_back_color_press. A Red, Blue or Gray style replaces it even when that
     * field is null, and the cell type can replace it again; a null result makes drawCell use
     * cell_back_color_selected.
     */
    protected Integer getPressBackColor() {
        if (pressBackColorOverride != null) {
            return pressBackColorOverride;
        }
        ColorSet colorSet = getColorSet();
        Integer color = colorSet.button_back_color_press;
        switch(buttonStyle) {
            case Red:
                color = colorSet.button_back_color_press_ok;
                break;
            case Blue:
                color = colorSet.button_back_color_press_action;
                break;
            case Gray:
                color = colorSet.button_back_color_press_cancel;
                break;
        }
        switch(cellType) {
            case Header:
                color = colorSet.header_back_color;
                break;

            case Footer:
                color = colorSet.footer_back_color;
                break;
            case Section:
                color = colorSet.section_back_color;
                break;
        }
        return color;
    }

    /**
     * Returns a bitmap only from the memory cache. If it is absent but a file cache exists, a
     * reload starts with this drawable as listener and null is returned; the bitmap shows up after
     * a later redraw.
     */
    protected Bitmap loadBitmap(ImageSource groupKey, ImageSource.ImageItem itemId) {
        Bitmap loadedBitmap = MemoryBitmapCache.getInstance().peekBitmap(groupKey, itemId);
        if (loadedBitmap != null && !loadedBitmap.isRecycled()) {
            return loadedBitmap;
        }
        final Bitmap.Config config = Bitmap.Config.ARGB_8888;
        if (FileBitmapCache.getInstance().hasFileCache(groupKey, itemId)) {
            ImageLoader.getInstance().reloadAsync(groupKey, itemId, config, this);
        }
        return null;
    }

    /**
     * Compares the summed channel differences; (50,50,50) against (60,40,50) gives -10 + 10 + 0 =
     * 0, and a tie counts as darker.
     */
    protected boolean isDarker(int color, int title_color) {
        return ((Color.red(color) - Color.red(title_color) + Color.green(color) - Color.green(title_color) + Color.blue(color) - Color.blue(title_color)) <= 0);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(this.padding.left,
                this.padding.top,
                this.padding.right + (arrowVisible ? this.padding.right * 2 + (int) density.dpToPx(10) : 0),
                this.padding.bottom);
        return true;
    }

    /**
     * Starts a load only when the active source is an available ThemeStyleSource. It returns early
     * when a file cache exists, since loadBitmap reloads from that cache.
     */
    protected void loadImage(Drawable drawable, ImageSource groupKey, ImageSource.ImageItem itemId, Bitmap.Config config) {
        if (drawable == null) {
            return;
        }
        final CalendarSource source = getTheme().getActiveSource();
        if (source instanceof ThemeStyleSource && source.isAvailable()) {
            if (FileBitmapCache.getInstance().hasFileCache(groupKey, itemId)) {
                if (BuildConfigReader.debug) {
                    Log.v(getClass().getSimpleName(), String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", groupKey, itemId));
                }
                return;
            }
            int textSize = ThemeManager.getInstance().getFontSize();
            ThemeManager.getInstance().getVariant();
            ((ThemeStyleSource) source).getTargetPixels();
            // The theme font size, converted by the source, is the size the file image is scaled
            // to.
            float textSizeResized = ((ThemeStyleSource) source).toRelativeSize(textSize);

            // Resource keys load by id and file items load by URI at that scaled size; any other
            // item type starts nothing.
            if (itemId instanceof ImageSource.ResourceImageKey) {
                ImageLoader.getInstance().loadResource(((ImageSource.ResourceImageKey)itemId).getResourceId(), config, true, this);
            } else if (itemId instanceof ImageSource.FileImageItem) {
                ImageLoader.getInstance().loadUriScaled(((ImageSource.FileImageItem)itemId).getUri(), textSizeResized, config, true, this);
            }
        }
    }

    @Override
    public void onLoadingStarted(ImageSource groupKey, ImageSource.ImageItem itemId) {
    }

    @Override
    public void onLoadingFailed(ImageSource groupKey, ImageSource.ImageItem itemId) {
    }

    @Override
    public void onLoadingComplete(ImageSource groupKey, ImageSource.ImageItem itemId) {
        // The host redraws, and drawImage then finds the bitmap in the memory cache.
        invalidateSelf();
    }

    @Override
    public void onLoadingCancelled(ImageSource groupKey, ImageSource.ImageItem itemId) {
    }

    @Override
    public void onLoadingDuplicated(ImageSource groupKey, ImageSource.ImageItem itemId) {
        // A duplicate request also redraws, since the bitmap may already be loaded by the earlier
        // request.
        invalidateSelf();
    }

    /**
     * For Header, Footer and Section the border takes a text color, not a back color.
     */
    protected Integer getBorderColor() {
        if (borderColorOverride != null) {
            return borderColorOverride;
        }
        ColorSet colorSet = getColorSet();
        Integer color = colorSet.button_border_color;
        switch(buttonStyle) {
            case Red:
                color = colorSet.button_border_color_ok;
                break;
            case Blue:
                color = colorSet.button_border_color_action;
                break;
            case Gray:
                color = colorSet.button_border_color_cancel;
                break;
        }
        switch(cellType) {
            case Header:
                color = colorSet.header_text_color;
                break;

            case Footer:
                color = colorSet.header_text_color;
                break;
            case Section:
                color = colorSet.section_text_color;
                break;
        }
        return color;
    }

    /**
     * Order: explicit color set, then the theme controller's, then ThemeManager's.
     */
    protected CalendarColorSet getColorSet() {
        if (colorSetOverride != null) {
            return colorSetOverride;
        }
        ThemeController theme = this.theme;
        if (theme != null) {
            CalendarColorSet colorSet = theme.getTheme();
            if (colorSet != null)
                return colorSet;
        }
        return ThemeManager.getInstance().getTheme();
    }

    protected ThemeController getTheme() {
        if (theme != null) {
            return theme;
        }
        return ThemeManager.getInstance().getController();
    }

    /**
     * Same order as getPressBackColor: override, base field, style variant, then cell type, which
     * can override the style.
     */
    protected Integer getBackColor() {
        if (backColorOverride != null) {
            return backColorOverride;
        }
        final ColorSet colorSet = getColorSet();
        Integer color = colorSet.button_back_color;
        switch(buttonStyle) {
            case Red:
                color = colorSet.button_back_color_ok;
                break;
            case Blue:
                color = colorSet.button_back_color_action;
                break;
            case Gray:
                color = colorSet.button_back_color_cancel;
                break;
        }
        switch(cellType) {
            case Header:
                color = colorSet.header_back_color;
                break;

            case Footer:
                color = colorSet.footer_back_color;
                break;
            case Section:
                color = colorSet.section_back_color;
                break;
        }
        return color;
    }

    /**
     * None of the setters call invalidateSelf; the caller must request a redraw after changing
     * them.
     */
    public void setBorderColorOverride(Integer overrideColor) {
        this.borderColorOverride = overrideColor;
    }

    public void setStrokeScale(Float strokeScale) {
        this.strokeScale = strokeScale;
    }

    public void setColorSetOverride(CalendarColorSet colorSetOverride) {
        this.colorSetOverride = colorSetOverride;
    }

    public void setButtonStyle(ButtonStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public void setTheme(ThemeController theme) {
        this.theme = theme;
    }

    public void setFillAlpha(Integer fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    public void setBackColorOverride(Integer backColor) {
        this.backColorOverride = backColor;
    }

    /**
     * Sets the field flag, not the view's pressed state; drawCell uses it for the faint fill,
     * thicker default stroke and 160 border alpha.
     */
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void setSkipImage(boolean skipImage) {
        this.skipImage = skipImage;
    }

    public void setSquared(boolean square) {
        this.squared = square;
    }

    public void setArrowVisible(boolean arrowVisible) {
        this.arrowVisible = arrowVisible;
    }

    public void setBorderAlpha(Integer borderAlpha) {
        this.borderAlpha = borderAlpha;
    }

    /**
     * Changes the fill of default and selected cells, and drawImage then uses square corners.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setCellType(CellType cellType) {
        this.cellType = cellType;
    }
}
