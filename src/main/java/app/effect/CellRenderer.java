/*
 * Contract for drawing one day cell of a month view: a visibility check, foreground and background
 * drawing, and a clean state that reset() restores.
 */
package app.effect;

import android.graphics.Canvas;
import app.calendar.view.CalendarLayout;
import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;

public interface CellRenderer {
    boolean isCellVisible(MonthLayout monthLayout) throws InterruptedException;
    void drawCell(Canvas canvas, MonthLayout monthLayout, CalendarLayout calendarLayout, boolean isSelect, DayEvents cell);
    void drawCellBackground(Canvas canvas, MonthLayout monthLayout, CalendarLayout calendarLayout, boolean isSelect, DayEvents cell);
    void reset();
    boolean isClean();
}
