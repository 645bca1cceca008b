/*
 * Draws three horizontal rounded bars, evenly spaced and centered in the largest square that fits
 * in the bounds. The bars use the toolbar text color, or the toolbar back color while pressed. A
 * dot is drawn near the right end of the top bar only when showDot is true; it starts false.
 */
package app.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.astro.CalendarColors;

public class TripleBarDrawable extends ButtonDrawable {
    private boolean showDot = false;

    public TripleBarDrawable(Context context) {
        super(context);
    }

    /**
     * Draws this drawable with the specified canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        RectF rect = new RectF(r);

        // Trims the longer side equally from both ends to get a centered square. For example,
        // 120x80 bounds give s = 20 and an 80x80 square.
        if (rect.height() < rect.width()) {
            float s = (rect.width() - rect.height()) / 2;
            rect.left += s;
            rect.right -= s;
        } else {
            float s = (rect.height() - rect.width()) / 2;
            rect.top += s;
            rect.bottom -= s;
        }

        float rad = Dimens.dpToPx(1.5f);
        float dw = rect.width() * 0.08f;
        float dh = rect.height() * 0.09f;
        float dm = rect.height() * 0.17f;
        // For a 100px square: dh is 9 and dm is 17, so the bars start 19.5, 45.5 and 71.5 below its top.
        float begin = rect.top + (rect.height() - dh * 3 - dm * 2) / 2;
        rect.top = begin;
        rect.left += dw;
        rect.right -= dw;
        rect.bottom = begin + dh;

        // 点を描く
        float cy = begin + dh / 2;
        // The dot's center sits on the top bar's midline, a little in from its right end.
        float cx = rect.right - (dh / 1.5f);

        final CalendarColors color = getTheme().getPalette();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (isPressed()) {
            paint.setColor(color.getToolbarBackColor());
        } else {
            paint.setColor(color.getToolbarTextColor());
        }

        // Each pass moves the rect down by one bar height plus one gap to draw the next bar.
        for (int i =0; i < 3; i++) {
            canvas.drawRoundRect(rect, rad, rad, paint);
            rect.top += dh + dm;
            rect.bottom += dh + dm;
        }

        if (showDot) {
            canvas.drawCircle(cx, cy, dh * 0.9f, paint);
        }
    }
}
