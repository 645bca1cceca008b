/*
 * When the layout enables the old calendar, draws the cell's lunar date as "month/day" in its
 * corner through LunarDate and CornerLabel and returns true; otherwise draws nothing and returns
 * false.
 */
package app.calendar.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;

/**
 * Draws the old (lunisolar) calendar date of the day as month/day.
 */
public class OldCalendarRenderer implements Renderer {
    @Override
    public boolean draw(Context context, Canvas canvas, DayEvents events, MonthLayout ly, RectF dateRect, int date) {
        if(! ly.isOldCalEnabled()) {
            return false;
        }
        LunarDate lunar = LunarDate.of(date);
        CornerLabel.draw(canvas, ly, dateRect, lunar.month + "/" + lunar.day, ly.colorScheme.oldcal_text_color);
        return true;
    }
}
