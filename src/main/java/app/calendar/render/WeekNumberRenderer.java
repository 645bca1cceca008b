package app.calendar.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;
import app.util.TzDateTime;

import java.util.Calendar;

/**
 * Draws the week number in the cell of the first day of each week.
 */
public class WeekNumberRenderer implements Renderer {

    /**
     * Week of the year of a julian day, with weeks starting on firstDayOfWeek
     * (Calendar.DAY_OF_WEEK numbering).
     */
    public static int weekOfYear(int julianDay, int firstDayOfWeek) {
        TzDateTime tzd = new TzDateTime(julianDay);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setFirstDayOfWeek(firstDayOfWeek);
        cal.set(tzd.year, tzd.month, tzd.day);
        return cal.get(Calendar.WEEK_OF_YEAR);
    }

    @Override
    public boolean draw(Context context, Canvas canvas, DayEvents events, MonthLayout ly, RectF dateRect, int date) {
        if(! ly.isWeekNumberEnabled()) {
            return false;
        }
        // Only the first day of the week (weekday index firstDayOfWeek - 1) carries the number.
        if(ly.getDayOfWeekIndex(date) != ly.firstDayOfWeek - 1) {
            return false;
        }
        CornerLabel.draw(canvas, ly, dateRect, "W" + weekOfYear(date, ly.firstDayOfWeek), ly.colorScheme.week_number_text_color);
        return true;
    }
}
