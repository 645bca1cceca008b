/*
 * Draws an open-topped bracket: a horizontal line near the bottom of the bounds, with two short
 * arms rising at its ends, stroked in the title color of the resolved color set. draw() copies the
 * current bounds into a cached Rect, reads the pressed, focused, selected and enabled flags
 * through the StateDrawable helpers, and passes them to drawBracket. The color set comes from the
 * first of these that gives one: the explicit set, the theme source's theme, then the ThemeManager
 * singleton. The Paint, Matrix and Rect are created on first use and reused on every draw, and
 * setAlpha and setColorFilter change that same Paint.
 */
package app.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;

/**
 * Draws an open-topped bracket 4dp tall along the bottom of the drawable's bounds.
 */
public class BracketDrawable extends StateDrawable {

    @SuppressWarnings("unused")
    private static final String TAG = BracketDrawable.class.getSimpleName();

    /**
     * Built once from the display metrics given to the constructor; converts the stroke widths and
     * the 4dp arm height to pixels.
     */
    private final DimensionConverter dp;
    private ThemeController themeSource;
    /**
     * When no explicit set is given, the constructor copies the theme's current set here. A set
     * stored this way still wins over themeSource in resolveColors, so a later setThemeSource does
     * not change the colors.
     */
    private CalendarColorSet colorOverride;
    private Paint paint = null;
    private Matrix matrix = null;
    private Rect bounds = null;
    private Rect tempBounds = null;

    /**
     * Passes a null theme, so colorOverride starts null and colors fall back to ThemeManager until
     * setColors or setThemeSource is called.
     */
    public BracketDrawable(Context context) {
        this(null, context.getResources().getDisplayMetrics());
    }

    public BracketDrawable(ThemeController theme, DisplayMetrics metrics) {
        this(theme, null, metrics);
    }

    public BracketDrawable(ThemeController theme, CalendarColorSet color, DisplayMetrics metrics) {
        this.themeSource = theme;
        // The theme is read once here, so later changes to the theme's set are not seen through
        // this field.
        this.colorOverride = color != null ? color :
                theme != null ? theme.getTheme() : null;
        this.dp = new DimensionConverter(metrics);
    }

    /**
     * Sets colors of this source.
     *
     * @param color theme colors
     */
    public void setColors(CalendarColorSet color) {
        this.colorOverride = color;
    }

    /**
     * Sets theme of this source.
     *
     * @param theme theme provider
     */
    public void setThemeSource(ThemeController theme) {
        this.themeSource = theme;
    }

    /**
     * Draws marked bracket.
     */
    private void drawBracket(Canvas canvas, Paint paint, Rect dim, boolean isPressedState, boolean isFocusedState, boolean isSelectedState, boolean isEnabledState) {
        CalendarColorSet color = resolveColors();
        CalendarColors themeColor = new CalendarColors(resolveThemeSource(), color);
        // Any of pressed, focused or selected doubles the stroke. At density 2 that is 1.6dp →
        // 3.2px against 0.8dp → 1.6px.
        float stroke = (isPressedState || isFocusedState || isSelectedState) ? dp.dpToPx(1.6f) : dp.dpToPx(0.8f);
        paint.setStrokeWidth(stroke);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color.title_color);

        // The stroke is centred on the path, so each edge is pulled in by the stroke width to keep
        // the line inside the bounds. Example at density 2 with a 1.6dp stroke and bounds 0..100
        // by 0..50: left = round(3.2) = 3, right = round(96.8) = 97, bottom = round(46.8) = 47,
        // top = round(47 - 8) = 39.
        int left = Math.round(dim.left + stroke);
        int right = Math.round(dim.right - stroke);
        int bottom = Math.round(dim.bottom - stroke);
        // Measured up from the already rounded bottom, so the arms stay 4dp tall whatever the
        // bounds height.
        int top = Math.round(bottom - dp.dpToPx(4));

        // The path runs from the top of the left arm, down, across and up the right arm, and it is
        // never closed, so no top edge is drawn.
        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(left, bottom);
        path.lineTo(right, bottom);
        path.lineTo(right, top);
        canvas.drawPath(path, paint);

    }

    /**
     * Draws this drawable with the specified canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        Paint paint = getPaint();
        Matrix matrix = getMatrix();
        Rect dim = getBoundsRect();

        // The cached rect is overwritten with the drawable's bounds on every draw.
        copyBounds(dim);
        int[] readableState = getState();
        boolean isFocusedState = isFocusedState(readableState);
        boolean isEnabledState = isEnabledState(readableState);
        boolean isPressedState = isPressedState(readableState);
        boolean isSelectedState = isSelectedState(readableState);
        drawBracket(canvas, paint, dim, isPressedState, isFocusedState, isSelectedState, isEnabledState);

        return;
    }

    @Override
    public void setAlpha(int alpha) {
        Paint paint = getPaint();
        // Skips the redraw when the alpha is unchanged.
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        getPaint().setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The strokes cover only part of the bounds and are anti-aliased, so the pixels around
        // them stay see-through.
        return PixelFormat.TRANSLUCENT;
    }

    // --------------------------------------------------------------
    // Private APIs
    // --------------------------------------------------------------

    protected CalendarColorSet resolveColors() {
        // If an override is stored, it is returned even when a theme source is set. ThemeManager
        // is consulted only when both earlier sources give null.
        CalendarColorSet colors = null;
        if (colorOverride != null) {
            colors = colorOverride;
        } else if (themeSource != null) {
            colors = themeSource.getTheme();
        }
        if (colors == null) {
            colors = ThemeManager.getInstance().getTheme();
        }
        return colors;
    }

    /**
     * Uses the explicit theme source if one is set, otherwise the ThemeManager's controller.
     */
    protected ThemeController resolveThemeSource() {
        ThemeController theme = null;
        if (themeSource != null) {
            theme = themeSource;
        }
        if (theme == null) {
            theme = ThemeManager.getInstance().getController();
        }
        return theme;
    }

    /**
     * One Rect is kept and reused, so draw() allocates no new bounds object per frame.
     */
    protected Rect getBoundsRect() {
        if (bounds == null) {
            bounds = new Rect();
        }
        return bounds;
    }

    protected Matrix getMatrix() {
        if (matrix == null) {
            matrix = new Matrix();
        }
        return matrix;
    }

    /**
     * Created with filtering, anti-alias and dither flags. Because this one Paint is shared, alpha
     * and the color filter persist between draws.
     */
    protected Paint getPaint() {
        if (paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        }
        return paint;
    }
}
