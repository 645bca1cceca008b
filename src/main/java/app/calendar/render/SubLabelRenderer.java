/*
 * Draws the day's Islamic-calendar day number in a cell, bottom-centre in the enlarged layout and
 * top-right otherwise.
 */
package app.calendar.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;

/**
 * Draws the Islamic calendar day (see DateLabelFormatter).
 */
public class SubLabelRenderer implements Renderer {
    @Override
    public boolean draw(Context context, Canvas canvas, DayEvents events, MonthLayout ly, RectF dateRect, int date) {
        // Returns false and draws nothing when the layout has this calendar turned off.
        if(! ly.isIslamicCalEnabled(context)) {
            return false;
        }

        Paint paint = ly.secondaryPaint;
        paint.setColor(ly.colorScheme.oldcal_text_color);
        String subLabel = DateLabelFormatter.formatLabel(context, date);
        if(TextUtils.isEmpty(subLabel)) {
            return false;
        }
        float textSize = paint.getTextSize();
        // The paint is shared, so its text size is saved beforehand and restored at the end; e.g.
        // 20px text is drawn at 27px and then set back to 20px.
        paint.setTextSize(textSize * 1.35f);
        if(ly.enlargeSelected) {
            // 中央下表示
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(subLabel, dateRect.left + dateRect.width() / 2, dateRect.bottom - ly.metrics.dpToPx(2), paint);
        } else {
            // 右上表示
            canvas.drawText(subLabel, dateRect.right - ly.metrics.dpToPx(2), dateRect.top + paint.getTextSize() + ly.metrics.dpToPx(1), paint);
        }
        paint.setTextSize(textSize);
        return true;
    }
}
