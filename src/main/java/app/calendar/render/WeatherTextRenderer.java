/*
 * Draws a moon-phase glyph in a day cell, with its size and position set by layout mode: bottom
 * centre when enlarged, top right otherwise.
 */
package app.calendar.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import app.astro.MoonPhase;
import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;

/**
 * 月齢表示を行う.
 */
public class WeatherTextRenderer implements Renderer {
    @Override
    public boolean draw(Context context, Canvas canvas, DayEvents events, MonthLayout ly, RectF dateRect, int date) {
        // Draws from the day's fontScale when present, otherwise from the date only when
        // displayMoonAge is set.
        if((events == null || events.fontScale == null) && ! ly.displayMoonAge) {
            // 何も表示しない.
            return false;
        }
        float w;
        float x;
        float y;
        if(ly.enlargeSelected) {
            // Enlarged mode sizes the glyph at a tenth of the cell width and raises it by half
            // that above a 2dp bottom margin; e.g. a 100px cell gives w 10, with y 5px above that
            // margin.
            w = ly.cellWidth * 0.1f;
            x = dateRect.left + dateRect.width() / 2;
            y = dateRect.bottom - ly.metrics.dpToPx(2) - 0.5f * w;
        } else {
            // Otherwise w is 40% of circleRadius, and x is inset from the right edge by w plus
            // 2dp; e.g. a radius of 20 gives w 8.
            w = ly.circleRadius * 0.8f / 2;
            x = dateRect.right - w - ly.metrics.dpToPx(2);
            y = dateRect.top + ly.metrics.dpToPx(8);
        }

        if(events != null && events.fontScale != null) {
            MoonPhase.drawMoonPhase(canvas, ly.metrics, ly.colorScheme, w, x, y, events.fontScale);
            return true;
        } else if(ly.displayMoonAge) {
            // 日付から算出して描画する.
            MoonPhase.drawMoonPhaseAt(canvas, ly.metrics, ly.colorScheme, w, x, y, date);
            return true;
        }
        return false;
    }
}
