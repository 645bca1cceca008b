package app.calendar.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.calendar.view.MonthLayout;

/**
 * Draws a short label in a day cell the way SubLabelRenderer does: at 135% of the layout's
 * secondary text size, centred at the bottom when the selected day is enlarged, otherwise at the
 * top right.
 */
final class CornerLabel {
    private CornerLabel() {
    }

    static void draw(Canvas canvas, MonthLayout ly, RectF dateRect, String label, int color) {
        Paint paint = ly.secondaryPaint;
        paint.setColor(color);
        float textSize = paint.getTextSize();
        Paint.Align align = paint.getTextAlign();
        paint.setTextSize(textSize * 1.35f);
        if(ly.enlargeSelected) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, dateRect.left + dateRect.width() / 2, dateRect.bottom - ly.metrics.dpToPx(2), paint);
        } else {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label, dateRect.right - ly.metrics.dpToPx(2), dateRect.top + paint.getTextSize() + ly.metrics.dpToPx(1), paint);
        }
        paint.setTextSize(textSize);
        paint.setTextAlign(align);
    }
}
