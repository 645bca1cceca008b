/*
 * Draws a corner badge for a day: an L-shaped hairline at the cell's top-right, one circleRadius
 * wide and cellShapeSize tall, with the day's dayColor value written inside it as the count.
 */
package app.calendar.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;

/**
 * 件数バッジを表示する.
 */
public class CountBadgeRenderer implements Renderer {
    @Override
    public boolean draw(Context context, Canvas canvas, DayEvents events, MonthLayout ly, RectF bounds, int date) {
        // Nothing is drawn and false is returned when there are no events or the layout does not
        // want a mark for this value.
        if(events == null || ! ly.shouldShowMark(events.dayColor)) {
            return false;
        }
        // rangePaint and numberPaint belong to the layout, so the settings made here stay on them
        // after this call.
        Paint markPaint = ly.rangePaint;
        markPaint.setAntiAlias(true); // アンチエイリアス.
        markPaint.setStrokeWidth(ly.getHairlineWidth());
        markPaint.setColor(ly.colorScheme.line_color);
        markPaint.setAlpha(ly.maxAlpha);
        markPaint.getColor();
        // 縦線
        canvas.drawLine(bounds.right - ly.circleRadius, bounds.top,
                bounds.right - ly.circleRadius, bounds.top + ly.cellShapeSize, markPaint);
        // 横線
        canvas.drawLine(bounds.right - ly.circleRadius, bounds.top + ly.cellShapeSize,
                bounds.right, bounds.top + ly.cellShapeSize, markPaint);
        Paint countPaint = ly.numberPaint;
        countPaint.setColor(ly.colorScheme.count_text_color);
        canvas.drawText(String.valueOf(events.dayColor), bounds.right - ly.circleRadius / 2, bounds.top + ly.metrics.dpToPx(9), countPaint);
        return true;
    }
}
