/*
 * Adds separate drawing passes for outline, badge, icon, highlight and label to the cell contract;
 * all but drawHighlight may throw InterruptedException.
 */
package app.effect;

import android.graphics.Canvas;
import app.calendar.view.MonthLayout;

public interface DetailCellPainter extends CellRenderer{
    void drawOutline(Canvas canvas, MonthLayout monthLayout) throws InterruptedException;

    void drawBadge(Canvas canvas, MonthLayout monthLayout) throws InterruptedException;

    void drawIcon(Canvas canvas, MonthLayout monthLayout) throws InterruptedException;

    void drawHighlight(Canvas canvas, MonthLayout monthLayout);

    void drawLabel(Canvas canvas, MonthLayout monthLayout) throws InterruptedException;
}
