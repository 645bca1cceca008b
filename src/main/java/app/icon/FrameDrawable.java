/*
 * Fills the drawing area with a frame: the whole area is painted in the theme's line color, then
 * an area 1dp smaller is painted over it, leaving a 1dp border. The inner fill blends the title
 * and back colors with weights 1 and 9. Colors and the dp converter are fetched from ThemeManager
 * on every draw, so a theme change shows on the next redraw. The area drawn is the canvas clip
 * bounds, not getBounds().
 */
package app.icon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;
import app.theme.ThemeManager;

import com.quatefen.sdk_common.market.content.ColorSet;

public class FrameDrawable extends Drawable {

    private Paint paint = null;
    private Matrix matrix = null;
    private Rect bounds = null;

    /**
     * Draws this drawable with the specified canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        Paint paint = ensurePaint();
        Matrix matrix = ensureMatrix();
        Rect dim = ensureBounds();
        // The clip bounds are written into the reused Rect, so the frame fills whatever region the
        // canvas is clipped to.
        canvas.getClipBounds(dim);

        DimensionConverter dimens = ThemeManager.getInstance().getLayout();

        // draw frame
        ColorSet theme = ThemeManager.getInstance().getPalette().getTheme();
        // setColor below replaces the paint's alpha, so the drawable's own alpha is saved here
        // first.
        int alpha = paint.getAlpha();
        paint.setColor(theme.line_color);
        // The color's alpha is scaled by the drawable's alpha. For example, color alpha 200 with
        // drawable alpha 128 gives 200 * 128 / 255 = 100.
        paint.setAlpha(Color.alpha(theme.line_color) * alpha / 255);
        // The full rect is painted first; the inner fill then covers all of it except the 1dp
        // ring.
        canvas.drawRect(dim, paint);

        // Shrinks the rect by 1dp on every side; at density 3 that is 3px each.
        dim.inset(Math.round(dimens.dpToPx(1)), Math.round(dimens.dpToPx(1)));
        int fill = CalendarColors.blendWeighted(theme.title_color, theme.back_color, 1, 9);
        paint.setColor(fill);
        paint.setAlpha(Color.alpha(fill) * alpha / 255);
        canvas.drawRect(dim, paint);
        // Restores the saved alpha so that setAlpha's comparison and the next draw start from the
        // drawable's alpha, not the fill color's.
        paint.setAlpha(alpha);
        return;
    }

    @Override
    public void setAlpha(int alpha) {
        Paint paint = ensurePaint();
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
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
