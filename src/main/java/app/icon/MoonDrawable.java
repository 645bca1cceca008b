package app.icon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.astro.MoonPhase;
import app.theme.ThemeManager;

/**
 * The moon's phase on a julian day, drawn with the current theme's colours and centred in the
 * bounds; its diameter is the shorter side of the bounds.
 */
public class MoonDrawable extends Drawable {

    private final int julianDay;

    public MoonDrawable(int julianDay) {
        this.julianDay = julianDay;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height());
        ThemeManager themes = ThemeManager.getInstance();
        MoonPhase.drawMoonPhaseAt(canvas, themes.getLayout(), themes.getTheme(), radius,
                bounds.exactCenterX(), bounds.exactCenterY(), julianDay);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
