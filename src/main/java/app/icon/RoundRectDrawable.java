/*
 * Fills the canvas clip area with a rounded rectangle of 2dp corner radius. The color is the
 * constructor override when one is given. Otherwise it is the theme's action button back color at
 * alpha 128, or the today mark color at alpha 128 when the theme has no action color. The
 * drawable's alpha is kept in its own field, not in the paint, and scales the chosen color's alpha
 * on each draw. Theme colors and the dp converter come from ThemeManager at draw time.
 */
package app.icon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;
import app.theme.ThemeManager;

import com.quatefen.sdk_common.market.content.ColorSet;

public class RoundRectDrawable extends Drawable {

    private Paint paint = null;
    private Matrix matrix = null;
    private Rect bounds = null;
    private Integer colorOverride = null;
    /**
     * 255 leaves the chosen color's alpha unchanged.
     */
    private int alpha = 255;

    public RoundRectDrawable() {
        this(null);
    }

    public RoundRectDrawable(Integer colorOverride) {
        // A null override makes draw() use the theme colors.
        this.colorOverride = colorOverride;
    }

    /**
     * Draws this drawable with the specified canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        Paint paint = ensurePaint();
        Matrix matrix = ensureMatrix();
        Rect dim = ensureBounds();
        canvas.getClipBounds(dim);

        DimensionConverter dimens = ThemeManager.getInstance().getLayout();

        // draw frame
        ColorSet theme = ThemeManager.getInstance().getPalette().getTheme();
        if (colorOverride != null) {
            // setColor replaces the paint's alpha, so the value from setAlpha is applied after it at
            // each draw.
            paint.setColor(colorOverride);
        } else {
            // The action color may be null; the today mark color is used in that case.
            if (theme.button_back_color_action != null) {
                paint.setColor(CalendarColors.withAlpha(theme.button_back_color_action, 128));
            } else {
                paint.setColor(CalendarColors.withAlpha(theme.today_mark_color, 128));
            }
        }
        // Integer math. For example, a theme color at alpha 128 with drawable alpha 128 gives
        // 16384 / 255 = 64.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        // The corner radius is 2dp, read from the current layout converter at each draw.
        canvas.drawRoundRect(new RectF(dim), dimens.dpToPx(2), dimens.dpToPx(2), paint);
        return;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the field changes; the new value is applied to the paint at the next draw.
        if (alpha != this.alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ensurePaint().setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    // --------------------------------------------------------------
    // Private APIs
    // --------------------------------------------------------------

    private Rect ensureBounds() {
        if (bounds == null) {
            bounds = new Rect();
        }
        return bounds;
    }

    private Matrix ensureMatrix() {
        if (matrix == null) {
            matrix = new Matrix();
        }
        return matrix;
    }

    private Paint ensurePaint() {
        if (paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        }
        return paint;
    }
}
