/*
 * Fills its bounds with one color, looked up by key in a color set, with the alpha byte optionally
 * forced and then scaled by the drawable's alpha level. The color is resolved at construction and
 * again on every draw, so a changed theme shows on the next draw. A color set passed in is used
 * before the theme manager's current theme. setAlpha recomputes the shown color from the last
 * resolved color, and getOpacity reads that color's alpha byte.
 */
package app.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.theme.CalendarColorSet;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;

public class ColorFillDrawable extends ColorDrawable {

    private Reference<Context> contextRef;
    private String colorKey;

    /**
     * When non-null, only its low 8 bits replace the looked-up color's alpha byte.
     */
    private Long alphaOverride;
    private int resolvedColor;
    private int displayColor;
    private int alphaLevel = 0xFF;

    private CalendarColorSet colorSet;

    private Paint paint = new Paint();
    private Rect bounds = null;

    public ColorFillDrawable(Context context, String colorKey, Long alphaOverride, CalendarColorSet colorSet) {
        super();
        this.contextRef = new WeakReference<Context>(context);
        this.colorKey = colorKey;
        this.alphaOverride = alphaOverride;
        this.colorSet = colorSet;
        resolveColor();
    }

    /**
     * Returns false only when no color set is available. If the lookup fails, the previous
     * resolvedColor is kept (0 before the first success) and the result is still true.
     */
    private boolean resolveColor() {
        CalendarColorSet colorSet = getColorSet();
        if(colorSet == null) {
            return false;
        }
        try {
            Integer color = colorSet.getColorByName(colorKey);
            if(color == null) {
                throw new IllegalArgumentException("Specified color is null.");
            }
            if(this.alphaOverride == null) {
                this.resolvedColor = color;
            } else {
                // Example: color 0xFF112233 with override 0x80 becomes 0x80112233.
                color = (color & 0x00FFFFFF);
                color |= (int) ((this.alphaOverride << 24) & 0xFF000000L);
                this.resolvedColor = color;
            }
        } catch(Exception e) {
            if (BuildConfigReader.debug) {
                Log.e(getClass().getSimpleName(), String.format("Undefined color? [%s]", this.colorKey), e);
            }
        }
        this.displayColor = applyAlphaLevel(this.resolvedColor);
        return true;
    }

    private int applyAlphaLevel(int color) {
        // Maps alpha 0..255 to 0..256 so that 255 leaves the byte unchanged: with alpha 255 the
        // scale is 256, and (a * 256) >> 8 = a. With alpha 128 the scale is 129, so an opaque
        // color gets alpha (255 * 129) >> 8 = 128.
        int scaledAlpha = this.alphaLevel + (this.alphaLevel >> 7);
        // Keeps RGB and replaces the alpha byte with the scaled base alpha.
        return ((color << 8) >>> 8) | ((((color >>> 24) * scaledAlpha) >> 8) << 24);
    }

    protected CalendarColorSet getColorSet() {
        CalendarColorSet colorSet = this.colorSet;
        return colorSet != null ? colorSet : ThemeManager.getInstance().getTheme();
    }

    @Override
    public void draw(Canvas canvas) {
        if(this.bounds == null) {
            this.bounds = new Rect();
        }
        copyBounds(this.bounds);
        // With empty bounds, the canvas clip area is filled instead.
        if (this.bounds.width() <= 0 || this.bounds.height() <= 0) {
            canvas.getClipBounds(this.bounds);
        }
        // resolveColor runs here so each draw picks up the current theme color.
        if (this.bounds.width() > 0 && this.bounds.height() > 0 && resolveColor()) {
            paint.setColor(this.displayColor);
            canvas.drawRect(this.bounds, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alphaLevel = alpha;
        int newColor = applyAlphaLevel(this.resolvedColor);
        // Invalidates only when the shown color really changes.
        if(this.displayColor != newColor) {
            this.displayColor = newColor;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Example: alpha byte 0x80 gives TRANSLUCENT.
        int alpha = displayColor >>> 24;
        if(alpha == 0x00) {
            return PixelFormat.TRANSPARENT;
        }
        else if(alpha == 0xFF) {
            return PixelFormat.OPAQUE;
        }
        return PixelFormat.TRANSLUCENT;
    }

}
