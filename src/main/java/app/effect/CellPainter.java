/*
 * Base for calendar cell painters: drawCell and drawCellBackground pass fresh rectangles to the
 * subclass's drawForeground and drawBackground, and log and drop any interruption instead of
 * passing it on. A single dirty flag marks cached output as stale. Reset icon or mark loads,
 * detected source changes and markDirty set it, reset clears it, and isClean reports the inverse.
 * applyCellPaint writes fill and border colours into the month layout's shared monthPaint and
 * yearPaint, so drawing must follow before another call overwrites them.
 */
package app.effect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;

import app.astro.ImageLoader;
import app.cache.ImageSource;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;
import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.icon.EventIconDrawable;
import app.util.BuildConfigReader;

/**
 * Cell用Painter基底クラス
 */
public abstract class CellPainter implements DetailCellPainter, ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener, EventIconDrawable.IconListener {
    protected Context context;
    protected final CalendarItem style;
    protected final EventListCache source;

    /**
     * False means clean; once set, only reset() clears it, so drawing alone never makes a painter
     * clean again.
     */
    private boolean dirty = false;

    public CellPainter(Context context, CalendarItem style, EventListCache source) {
        this.context = context;
        this.style = style;
        this.source = source;
    }

    @Override
    public void drawCell(Canvas canvas, MonthLayout monthLayout, CalendarLayout calendarLayout, boolean isSelect, DayEvents cell) {
        try {
            // New empty rectangles on each call let subclasses fill baseRect and cellRect without
            // carrying values from one cell to the next.
            drawForeground(canvas, monthLayout, calendarLayout, new RectF(), new RectF(), isSelect, cell);
        } catch (InterruptedException e) {
            // An interrupted draw leaves the cell partly painted and is logged only in debug
            // builds; the caller is not told.
            if (BuildConfigReader.DEBUG) Log.v(getClass().getSimpleName(), "Failed to drawCell.", e);
        }
    }

    @Override
    public void drawCellBackground(Canvas canvas, MonthLayout monthLayout, CalendarLayout calendarLayout, boolean isSelect, DayEvents cell) {
        try {
            drawBackground(canvas, monthLayout, calendarLayout, new RectF(), new RectF(), isSelect, cell);
        } catch (InterruptedException e) {
            if (BuildConfigReader.DEBUG) Log.v(getClass().getSimpleName(), "Failed to drawCellBackground.", e);
        }
    }

    /**
     * 必要に応じてフォアグラウンドのイベントを描画
     */
    protected abstract void drawForeground(Canvas canvas, MonthLayout monthLayout, CalendarLayout calendarLayout, RectF baseRect, RectF cellRect, boolean isSelect, DayEvents cell) throws InterruptedException;

    /**
     * 必要に応じてバックグラウンドの日付やイベントを描画
     */
    protected abstract void drawBackground(Canvas canvas, MonthLayout monthLayout, CalendarLayout calendarLayout, RectF baseRect, RectF cellRect, boolean isSelect, DayEvents cell) throws InterruptedException;

    /**
     * セルの色を取得
     */
    /**
     * The event's own colour, else its calendar's, else the style's bar border colour (as for
     * events without a colour).
     */
    protected int getCellColor(MonthLayout monthLayout, EventItem item) {
        Integer eventColor = monthLayout.dayStyler.getEventColor(item, false);
        return eventColor != null ? eventColor : monthLayout.colorScheme.bar_event_border_color;
    }

    @Override
    public void reset(){
        dirty = false;
    }

    @Override
    public void onIconLoaded(EventIcon icon, boolean isReset) {
        // Only a reset load marks the painter dirty; a plain icon load leaves the flag as it is.
        if (isReset) {
            dirty = true;
        }
    }

    /**
     * Loading lifecycle callbacks leave the dirty flag unchanged; only reset loads, detected
     * changes and markDirty set it.
     */
    @Override
    public void onLoadingStarted(ImageSource source, ImageSource.ImageItem imageItem) {
    }

    @Override
    public void onLoadingFinished(ImageSource source, ImageSource.ImageItem imageItem) {
    }

    @Override
    public void onLoadingFailed(ImageSource source, ImageSource.ImageItem imageItem) {

    }

    @Override
    public void onLoadingComplete(ImageSource source, ImageSource.ImageItem imageItem) {

    }

    @Override
    public void onLoadingDuplicated(ImageSource source, ImageSource.ImageItem imageItem) {
    }

    @Override
    public void onMarkLoaded(EventMark mark, boolean isReset) {
        if (isReset) {
            dirty = true;
        }
    }

    @Override
    public void onLoadingCancelled(ImageSource source, ImageSource.ImageItem imageItem) {

    }

    @Override
    public void onLoadingAborted(ImageSource source, ImageSource.ImageItem imageItem) {

    }

    @Override
    public void onDetectedChange(ImageSource source, ImageSource.ImageItem imageItem) {
        dirty = true;
    }

    @Override
    public boolean isClean() {
        return !dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * ペイントを適用する
     */
    protected void applyCellPaint(EventItem cell, MonthLayout monthLayout, boolean showFill, boolean showBorder) {
        int cellColor;
        int borderColor;
        int cellAlpha, borderAlpha;
        // Done or important items use the event colour, or the bar border fallback, for both
        // paints, with a faint fill (alpha 24) and a semi-opaque border (alpha 160).
        if (cell.isDone() || cell.isImportant()) {
            cellColor = getCellColor(monthLayout, cell);
            borderColor = cellColor;
            cellAlpha = 24;
            borderAlpha = 160;
        } else {
            Integer eventColor = monthLayout.dayStyler.getEventColor(cell, false);
            // Without an event colour the style's bar colours apply: fill alpha 160, and a border
            // that is fully opaque when showFill is set, else alpha 160.
            if(eventColor == null) {
                //スタイルに沿ったバーの色を設定
                borderColor = monthLayout.colorScheme.bar_event_border_color;
                borderAlpha = showFill ? 255 : 160;
                cellColor = monthLayout.colorScheme.bar_event_fill_color;
                // 線の色 (算出のみで未使用)
                int lineColor = monthLayout.colorScheme.line_event_color != null ? monthLayout.colorScheme.line_event_color : monthLayout.colorScheme.title_color;
                cellAlpha = 160;
            } else {
                // A present event colour gives the same paints as the done or important branch,
                // since getCellColor returns that colour unchanged.
                cellColor = eventColor;
                borderColor = eventColor;
                cellAlpha = 24;
                borderAlpha = 160;
            }
        }

        // Both paints belong to the month layout and are shared, so these values hold only until
        // the next apply call.
        Paint dayPaint = monthLayout.monthPaint;
        Paint boxPaint = monthLayout.yearPaint;
        dayPaint.setColor(cellColor);
        dayPaint.setAlpha(cellAlpha);
        boxPaint.setColor(borderColor);
        boxPaint.setAlpha(borderAlpha);

        // セルが選択されている場合は背景色を設定
        if (showFill) {
            dayPaint.setColor(monthLayout.colorScheme.cell_back_color_selected);
            dayPaint.setAlpha(160);
        }

        // セル背景を枠線の色にする
        if (showBorder) {
            int alpha = cell.isComplete() ? 128 : 255;
            dayPaint.setColor(monthLayout.yearPaint.getColor());
            dayPaint.setAlpha(alpha);
        }
    }
    /**
     * Passes no selection fill and turns on showBorder, so the final fill is the border colour.
     */
    protected void applyDefaultPaint(EventItem cell, MonthLayout monthLayout) {
        applyCellPaint(cell, monthLayout, false, true);
    }
}
