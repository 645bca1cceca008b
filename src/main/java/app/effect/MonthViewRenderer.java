/*
 * Paints one month of a calendar onto an Android Canvas: the month/year header, the weekday header
 * row, cell backgrounds (optionally a photo), grid lines, and each day's number, event rows,
 * icons, decorations and dot markers. drawBody runs drawLabel, then drawOutline, then
 * drawHighlight unless the layout is a single row. drawOutline draws nothing until
 * layout.dayMarkers has been filled by expandEventCache. Inside drawOutline, every cell's
 * background is painted first, then the grid lines, then every cell's foreground, so lines sit
 * between fills and text. Most steps write to Paint objects owned by MonthLayout and shared across
 * cells, so each step sets the colour, style and width it needs before drawing. Long steps poll
 * Thread.interrupted() and throw InterruptedException so a redraw can be cancelled part way.
 */
package app.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import app.astro.BitmapCache;
import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.astro.TextRenderer;
import app.calendar.render.CountBadgeRenderer;
import app.calendar.render.RokuyoRenderer;
import app.calendar.render.IconRenderer;
import app.calendar.render.Renderer;
import app.calendar.render.SubLabelRenderer;
import app.calendar.render.OldCalendarRenderer;
import app.calendar.render.WeekNumberRenderer;
import app.calendar.render.WeatherTextRenderer;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;
import app.calendar.view2.EventDayMap;
import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.theme.FontInfo;
import app.util.CompareUtils;
import app.util.TzDateTime;
import calendar.model.EventSource;
import calendar2.CalendarStrings;
import app.calendar.LocalizedDateNames;
import db.ImageDisplayMode;
import db.TitleDisplayMode;
import db.ViewType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Month-grid painter built on CellPainter; the overridden hooks (drawOutline, drawBadge, drawIcon,
 * drawLabel, drawHighlight, drawBackground, drawForeground, isCellVisible) are the entry points,
 * and the private helpers below serve them.
 */
public class MonthViewRenderer extends CellPainter {

    /**
     * Kept outside the renderers list; drawDay calls it only when layout.enableHighlight is set,
     * and the number of icons it reports is used to shrink and raise the event dots.
     */
    private IconRenderer iconRenderer;

	/**
	 * Ordered decoration renderers consulted by drawDecorations; the first one whose draw returns
	 * true ends the loop, so list order decides which decoration a cell shows.
	 */
	private List<Renderer> renderers;

	public MonthViewRenderer(Context context, CalendarItem style, EventListCache source) {
        super(context, style, source);

		// The add order is the priority order: count badge, weather text, rokuyo, old calendar,
		// week number, then sub label.
		this.renderers = new ArrayList<Renderer>();
		this.renderers.add(new CountBadgeRenderer());
		// Created here but not added to the renderers list, so drawDecorations never reaches it.
		this.iconRenderer = new IconRenderer(this, this);
		this.renderers.add(new WeatherTextRenderer());
		this.renderers.add(new RokuyoRenderer());
		this.renderers.add(new OldCalendarRenderer());
		this.renderers.add(new WeekNumberRenderer());
		this.renderers.add(new SubLabelRenderer());
    }

    /**
     * Draws one event as a filled rounded bar starting in this cell and stretching over the
     * following columns it lasts, then writes its title clipped to the bar's width. The row
     * position comes in as titleOffset (titleHeight times row index plus one) from drawDay.
     */
    private void drawEventCell(Canvas canvas, MonthLayout layout, CalendarLayout column, RectF event_bounds,
                               RectF bar_bounds, EventItem item, int julianDay,
                               boolean forceDraw, float titleOffset, float titleHeight) {
        // Usable width of one column after removing edgePadding on both sides; multi-day widths
        // are built from multiples of it.
        float dayColumnWidth = layout.columnWidth - layout.edgePadding * 2.0f;
        String titleText = item.title;
        // Day span source depends on showWeekNumbers. Example of the clip on the next line: 7
        // columns, no extra rows, event starting at column 5 with 4 days left gives min(4, 7 - 5)
        // = 2, so the bar stops at the last column of the row.
        int duration = layout.showWeekNumbers ? item.getMinutesAt(julianDay) : item.getPosition(julianDay);
        duration = Math.min(duration, layout.columnCount + layout.extraRows - column.column); // 範囲を超えてしまう場合は事前にクリップ

        // この日のみ描画
        if (forceDraw) {
            duration = 1;
        }

        // Bar top works out to cell top + 2dp + day text size + titleHeight × row index, and its
        // height is titleHeight; for row 0 the bar starts just under the day number.
        float barTop = layout.metrics.dpToPx(2.0f) - titleHeight;
        // In right-to-left layouts the right edge stays fixed in this cell and the left edge moves
        // left by (duration − 1) column widths; otherwise the left edge is fixed and the right
        // edge grows.
        if (layout.isRtl) {
            bar_bounds.set(event_bounds.left + layout.metrics.dpToPx(2.0f) - (duration - 1) * dayColumnWidth,
                        event_bounds.top + barTop + layout.metrics.dpToPx(layout.dayTextSize) + titleOffset,
                        event_bounds.left + layout.metrics.dpToPx(2.0f) + (dayColumnWidth - layout.metrics.dpToPx(4.0f)),
                        barTop + event_bounds.top + layout.metrics.dpToPx(layout.dayTextSize) + titleOffset + titleHeight);
        } else {
            bar_bounds.set(event_bounds.left + layout.metrics.dpToPx(2.0f),
                        event_bounds.top + barTop + layout.metrics.dpToPx(layout.dayTextSize) + titleOffset,
                        event_bounds.left + layout.metrics.dpToPx(2.0f) + (dayColumnWidth - layout.metrics.dpToPx(4.0f)) + (duration - 1) * dayColumnWidth,
                        barTop + event_bounds.top + layout.metrics.dpToPx(layout.dayTextSize) + titleOffset + titleHeight);
        }

        // With || binding looser than &&, this reads pinned || (!hidden && !locked) ? false :
        // true, so the bar is masked only when the item is not pinned and is either hidden or the
        // layout is locked.
        boolean cell_mask = item.isPinned() || !item.isHidden() && !layout.locked ? false : true;

        // The bar fill uses layout.monthPaint as left by applyCellPaint; a second pass with
        // yearPaint is drawn only for unmasked items.
        applyCellPaint(item, layout, false, cell_mask);
        canvas.drawRoundRect(bar_bounds, 3, 3, layout.monthPaint);

        if (!cell_mask) {
            canvas.drawRoundRect(bar_bounds, 3, 3, layout.yearPaint);
        }

        // イベントのタイトルを描画
        float leftEdge = event_bounds.left + layout.metrics.dpToPx(3f);
        float bottomEdge = event_bounds.top + layout.metrics.dpToPx(layout.dayTextSize);
        float width = dayColumnWidth - layout.metrics.dpToPx(5.0f) + dayColumnWidth * (duration - 1);
        // save/clip/restore keeps a long title from spilling past the bar's end; the vertical clip
        // covers the whole grid so only the horizontal limit matters.
        canvas.save();
        if (layout.isRtl) {
            canvas.clipRect(leftEdge - width,
                    layout.offsetCellY(0), leftEdge, layout.offsetCellY(layout.gridHeight));
        } else {
            canvas.clipRect(leftEdge,
                    layout.offsetCellY(0), leftEdge + width, layout.offsetCellY(layout.gridHeight));
        }
        // Masked items write their title in the cell background colour; unmasked items use the
        // event's own cell colour.
        if (cell_mask) {
            layout.weekdayPaint.setColor(layout.colorScheme.cell_back_color);
            // In right-to-left layouts the text anchor moves to the far edge of the clip area
            // instead of the near edge.
            canvas.drawText(titleText, layout.isRtl ? (leftEdge + width) : leftEdge, bottomEdge + titleOffset, layout.weekdayPaint);
        } else {
            int color = getCellColor(layout, item);
            layout.weekdayPaint.setColor(color);
            canvas.drawText(titleText, layout.isRtl ? (leftEdge + width) : leftEdge, bottomEdge + titleOffset, layout.weekdayPaint);
        }
        canvas.restore();
    }

    /**
     * 日付セルを描画します。
     */
    private void drawDay(Canvas canvas, MonthLayout layout, CalendarLayout column,
                             RectF event_bounds, RectF bar_bounds, boolean forceDraw, boolean singleCell, DayEvents dayEvents) {
        // Julian day of this grid cell; a TzDateTime is built from it to read the day-of-month and
        // to test selection.
        int julianDay = layout.julianOfCell(column);
        TzDateTime t = new TzDateTime();
        t.setTimeOfDay(julianDay);
        // When showWeekNumbers is set, any cell that layout.isSelectedDate rejects is skipped
        // before anything, background included, is drawn.
        if (layout.showWeekNumbers && !layout.isSelectedDate(t)) {
            return;
        }
        // Height of one event row; row n is drawn titleHeight × (n + 1) below the day-number
        // baseline.
        float titleHeight = layout.getLineHeight();
        // event_bounds and bar_bounds are scratch rectangles owned by the caller and reused for
        // every cell, so each step resets them before use.
        layout.getCellRect(event_bounds, column);

        // 指定日のデータを取得する
        DayEvents e = (dayEvents == null) ? loadDayData(julianDay, layout) : dayEvents;

        // 日付のデザインを適用
        layout.dayStyler.paintCell(layout, e, julianDay, forceDraw, singleCell);

        // 日付セルの背景描画
        if (!singleCell) {
            // In the normal grid pass only today's cell gets a mark here; the single-cell pass
            // from drawAllDays instead paints the selected-day background, which also outlines
            // today.
            if (julianDay == DateTimeUtil.getTodayJulianDay()) {
                // 今日アイコン
                drawTodayMark(canvas, layout, event_bounds, bar_bounds);
            }
        } else {
            // drawDayBackground receives bar_bounds in its event_bounds slot and overwrites it
            // with the inset rectangle.
            drawDayBackground(canvas, layout, event_bounds, bar_bounds, julianDay, e);
        }

        // 日付の描画
        drawDayNumber(canvas, layout, event_bounds, bar_bounds, julianDay, t.day, e);

        // Null when there is no data for this day, which skips the event rows and leaves mark at
        // 0.
        List<EventItem> events = e != null ? e.getEvents() : null;

        // イベントを描画
        int mark = 0;
        // Event rows are only laid out when marks are enabled; otherwise mark stays 0 and only
        // icons, decorations and dots follow.
        if (layout.enableMarks && events != null) {
            // Per-day flags are cleared and layout.findNamedIndex sees every event's display name
            // before any row is assigned in the loop below.
            layout.clearDayFlags();
            for (EventItem item : events) {
                layout.findNamedIndex(item.getDisplayName());
            }
            // Each item is processed inside its own try, so an IndexOutOfBoundsException on one
            // item is printed and the remaining items are still drawn.
            for (int i=0; i<events.size(); i++) {
                try {
                    EventItem item = events.get(i);
                    // System entries are skipped before mark is incremented, so they take no row.
                    if (item.isSystemEntry()) {
                        continue;
                    }

                    int color = getCellColor(layout, item);

                    // Untitled special entries, diary entries and weather entries never get a row
                    // and do not advance mark.
                    if (item.isUntitledSpecial() || item.isDiary() || EventSource.QUATEFEN_WEATHER.equals(EventSource.valueOfSelf(item.event.type))) {
                        continue;
                    }

                    String title = item.title;
                    // Items with a null or empty title are skipped here, also without taking a
                    // row.
                    if (TextUtils.isEmpty(title)) {
                        continue;
                    }
                    layout.weekdayPaint.setColor(color);

                    // Holiday events reuse the current mark as their row and do not advance it;
                    // other events ask the layout for the row stored under their display name,
                    // with mark passed as the candidate, so an event spanning several days can
                    // keep one row.
                    int index = item.isHolidayEvent() ? mark : layout.getOrAssignIndex(item.computeDisplayName(), mark);
                    // Rows at or past maxDaysPerCell are not drawn, but the item still advances
                    // mark below, so mark counts every eligible non-holiday event, drawn or not.
                    boolean visible = index < layout.maxDaysPerCell;
                    // Example: titleHeight 12 and index 2 gives top = 36, the third line below the
                    // day number.
                    float top = titleHeight * (index + 1);

                    // Holiday events are shown as a thin bar at the bottom of the cell rather than
                    // a titled row.
                    if (item.isHolidayEvent()) {
                        // A spanning bar is started here when this is the first column of a row,
                        // the draw is forced, the item reports itself visible at this day, or
                        // week-number mode is on and this is the 1st; otherwise an earlier cell's
                        // bar already covers this day.
                        if ((column.column == 0) || (forceDraw) || (item.isVisibleAt(julianDay)) || ((layout.showWeekNumbers && t.day == 1))) {
                            if (visible) {
                                drawMultiDayBar(canvas, layout, column, event_bounds, bar_bounds,
                                        item, julianDay, forceDraw, top, titleHeight);
                            }
                        }
                    } else if (!item.isVisibleOn(layout.weekOffset)) {
                        if (visible) {
                            // タイトルを表示
                            float originX = (event_bounds.left + layout.metrics.dpToPx(3f));
                            float originY = (event_bounds.top + layout.metrics.dpToPx(layout.dayTextSize));
                            float width = event_bounds.width() - layout.metrics.dpToPx(5.0f);
                            canvas.save();
                            // The clip is limited to this cell's width minus 5dp, so the title
                            // cannot run into the next day.
                            canvas.clipRect(originX,
                                    layout.offsetCellY(0), originX + width, layout.offsetCellY(layout.gridHeight));
                            canvas.drawText(title, layout.isRtl ? (originX + width) : originX, originY + top, layout.weekdayPaint);
                            canvas.restore();
                        }
                    } else {
                        // Same start rule as for holiday bars: the bar is drawn only where it
                        // begins within the visible row.
                        if ((column.column == 0) || (forceDraw) || (item.isVisibleAt(julianDay) || (layout.showWeekNumbers && t.day == 1))) {
                            // 行場所を記録
                            if (!forceDraw) {
                                layout.putNameIndex(item.computeDisplayName(), index);
                            }
                            if (visible) {
                                drawEventCell(canvas, layout, column, event_bounds, bar_bounds,
                                        item, julianDay, forceDraw, top, titleHeight);
                            }
                        }
                    }

                    // Only non-holiday items that got this far advance mark; items that hit the
                    // caught exception before this line do not.
                    if (!item.isHolidayEvent()) {
                        mark++;
                    }
                } catch (IndexOutOfBoundsException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // The count of eligible non-holiday events is stored in e.dayColor for later use by
        // whatever reads that field.
        if (e != null) {
            e.dayColor = mark;
        }

        // Stays 0 unless highlighting is on; a value of exactly 1 changes the dot position and
        // size further down.
        int iconCount = 0;
		if (layout.enableHighlight) {
    		iconCount = this.iconRenderer.drawIcons(this.context, canvas, e, layout, event_bounds, julianDay);
		}

		// Decorations are drawn after icons so they layer on top.
		drawDecorations(canvas, layout, event_bounds, bar_bounds, e, julianDay);

        // layout.shouldShowMark decides from the event count whether the corner triangle is shown.
        if (layout.shouldShowMark(mark)) {
            // 三角印
            drawTriangleMarker(canvas, layout, column);
        }

        // ドット描画
        if (layout.enlargeSelected && e != null) {
            // First pass only counts the events that will get a dot, using the same filter as the
            // drawing loop below, so spacing is known before any dot is drawn.
            List<EventItem> allEvents = e.getEvents();
            int count = 0;
            if (allEvents != null) {
                for (EventItem it : allEvents) {
                    if (EventSource.QUATEFEN_WEATHER.equals(EventSource.valueOfSelf(it.event.type)) || it.isDone() || (layout.enableHighlight && it.isAllDay())) {
                        continue;
                    }
                    count++;
                }
            }
            // monthPaint is shared, so anti-aliasing is switched on here even if a previous cell
            // turned it off.
            layout.monthPaint.setAntiAlias(true);
            if (count > 0) {
                // Default spacing: dots start 20% into the column and share 60% of its width.
                // Example with columnWidth 70 and 4 dots: left 14, step 10.5, centres at 19.25,
                // 29.75, 40.25 and 50.75, symmetric about 35.
                float left = event_bounds.left + layout.columnWidth * 0.20f;
                float top = event_bounds.top + layout.cellHeight * 0.80f;
                // radius here is used as the dot diameter, since drawCircle below receives radius
                // / 2.
                float radius = layout.columnWidth / 13.5f;
                float paddingLeft = 0.60f * layout.columnWidth / count;
                // With exactly one icon the dots move up 3% of the cell height and shrink from
                // columnWidth/13.5 to columnWidth/17.5.
                if (iconCount == 1) {
                    top -= layout.cellHeight * 0.03f;
                    radius = layout.columnWidth / 17.5f;
                }
                // Any secondary label option lifts the dots by 0.8 of the dot size to clear that
                // label.
                if (layout.displayRokuyo || layout.displayWeekNumber || layout.displayOldCal || layout.displayIslamicCal || layout.displayMoonAge || layout.enableHighlight) {
                    top -= 0.80f * radius;
                }
                // This 20% lift matches the one applied to the day number in drawDayNumber and to
                // the decoration box in drawDecorations, so all three stay aligned.
                if (e.fontScale != null || layout.displayMoonAge || layout.enableHighlight) {
                    top -= event_bounds.height() * 0.20f;
                }
                // Two dots: start at 30% and step 0.4 × width / 2; with width 70 the centres land
                // at 28 and 42, centred on 35.
                if (count == 2) {
                    left = event_bounds.left + 0.30f * layout.columnWidth;
                    paddingLeft = layout.columnWidth * 0.4f / count;
                }
                else if (count == 3) {
                    left = event_bounds.left + 0.25f * layout.columnWidth;
                    paddingLeft = layout.columnWidth * 0.5f / count;
                }
                // Dots are slightly more transparent when highlighting is on.
                final int alpha = layout.enableHighlight ? 160 : 184;
                canvas.save();
                try {
                    // The clip keeps dots inside the cell however large the radius gets.
                    canvas.clipRect(event_bounds);
                    // count is reused as the dot's position index during drawing.
                    count = 0;
                    for (EventItem it : allEvents) {
                        if (EventSource.QUATEFEN_WEATHER.equals(EventSource.valueOfSelf(it.event.type))) {
                            continue;
                        }
                        if(it.isDone()) continue;

                        if (layout.enableHighlight && it.isAllDay()) {
                            continue;
                        }
                        layout.monthPaint.setColor(CalendarColors.withAlpha(getCellColor(layout, it), alpha));
                        canvas.drawCircle(count * paddingLeft + left + paddingLeft / 2.0f, top, radius / 2.0f, layout.monthPaint);
                        count++;
                    }
                }finally {
                    canvas.restore();
                }
            }
        }
    }

    /**
     * 選択された日の背景を描画します。
     */
    private void drawDayBackground(Canvas canvas, MonthLayout layout, RectF bounding_box, RectF event_bounds,
                                   int julianDay, DayEvents e) {
        // Fill alpha used for the two fallback colours; holiday and changed-weekday colours use
        // 192 instead.
        final int alpha = 128;
        // bordersPaint is shared across steps, so it is reset before use.
        Paint paint = layout.bordersPaint;
        paint.reset();

        TzDateTime t = new TzDateTime();
        t.setTimeOfDay(julianDay);
        // column is weekday + 1 and only column − 1 is read, so the index passed to
        // isCellColorChanged equals t.weekday.
        int column = t.weekday + 1;
        // Colour precedence: holiday red, then a changed weekday colour, then the action button
        // colour, then the today mark colour.
        if (e != null && e.hasHoliday) {
            paint.setColor(CalendarColors.withAlpha(layout.colorScheme.week_header_text_color_red, 192));
        }
        else if (layout.colorScheme.isCellColorChanged(column - 1)) {
            paint.setColor(CalendarColors.withAlpha(layout.colorScheme.dayNumberColorAt(t.weekday), 192));
        } else {
            Integer c = layout.colorScheme.button_back_color_action;
            if (c != null) {
                paint.setColor(CalendarColors.withAlpha(c, alpha));
            } else {
                paint.setColor(CalendarColors.withAlpha(layout.colorScheme.today_mark_color, alpha));
            }
        }

        // Example: a 60px-tall cell is inset 6px on each side (3.6px when enlarged with
        // highlighting), then 1dp more below.
        float inset = bounding_box.height() * 0.10f;
        if (layout.enlargeSelected && layout.enableHighlight) {
            inset = bounding_box.height() * 0.06f;
        }
        // This writes into the caller's bar_bounds, which arrives here named event_bounds.
        event_bounds.set(bounding_box.left + inset, bounding_box.top + inset, bounding_box.right - inset, bounding_box.bottom - inset);
        event_bounds.inset(layout.metrics.dpToPx(1f), layout.metrics.dpToPx(1f));
        canvas.drawRoundRect(event_bounds, layout.metrics.dpToPx(2f), layout.metrics.dpToPx(2f), paint);
        // Today's selected cell also gets an outline in the same colour at 75% of the fill alpha,
        // e.g. 128 becomes 96 and 192 becomes 144.
        if (julianDay == DateTimeUtil.getTodayJulianDay()) {
            // These style changes stay on bordersPaint; later users call reset before drawing.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(bounding_box.width() / 30f);
            paint.setAntiAlias(true);
            paint.setAlpha((int)(paint.getAlpha() * 0.75));
            canvas.drawRoundRect(event_bounds, layout.metrics.dpToPx(2f), layout.metrics.dpToPx(2f), paint);
        }
    }

    /**
     * 月ラベルを描画します。
     */
    private void drawWeekLabel(MonthLayout layout, TextRenderer textPainter, float titleHeight, int month) {
        // Draws the month number (month + 1) at 70% of titleHeight, then the month unit string at
        // 40% raised 1.5dp, then restores the size and baseline and advances 4dp. Example:
        // titleHeight 40 gives a 28px number and a 16px unit.
        String footerText = context.getString(CalendarStrings.monthUnit);
        float originalTitleHeight = titleHeight;
        textPainter.setTextSize(titleHeight * 0.70f);
        textPainter.advanceX(0.0f);
        textPainter.applyPrimaryTypeface();
        textPainter.drawString(String.valueOf(month + 1));
        // titleHeight is reused as the small-text size; the original value was saved above so it
        // can be restored afterwards.
        titleHeight *= 0.4f;
        textPainter.setTextSize(titleHeight);
        textPainter.advanceX(layout.metrics.dpToPx(2));
        textPainter.advanceY(-layout.metrics.dpToPx(1.5f));
        textPainter.applySecondaryTypeface();
        textPainter.drawString(footerText);
        textPainter.setTextSize(originalTitleHeight);
        // Net vertical movement over this method is zero: up 1.5dp before the unit and down 1.5dp
        // here.
        textPainter.advanceY(layout.metrics.dpToPx(1.5f));
        textPainter.advanceX(layout.metrics.dpToPx(4));
    }

    /**
     * Draws the year at 55% of titleHeight followed by the year unit at 40%, leaving the text size
     * restored and the cursor advanced for the next label.
     */
    private void drawWeekNumberLabel(MonthLayout layout, TextRenderer textPainter, float titleHeight, int year) {
        String weekNumberText = context.getString(CalendarStrings.yearUnit);
        float originalTitleHeight = titleHeight;
        // The vertical moves here and below (−1dp, −0.5dp, +1.5dp) add up to zero, so the baseline
        // ends where it started.
        textPainter.advanceY(-layout.metrics.dpToPx(1f));
        textPainter.applyPrimaryTypeface();
        textPainter.setTextSize(titleHeight * 0.55f);
        textPainter.drawString(String.valueOf(year));
        titleHeight *= 0.4f;
        textPainter.setTextSize(titleHeight);
        textPainter.advanceX(layout.metrics.dpToPx(2));
        textPainter.advanceY(-layout.metrics.dpToPx(0.5f));
        textPainter.applySecondaryTypeface();
        textPainter.drawString(weekNumberText);
        textPainter.setTextSize(originalTitleHeight);
        textPainter.advanceX(layout.metrics.dpToPx(4));
        textPainter.advanceY(layout.metrics.dpToPx(1.5f));
    }

    /**
     * ヘッダの情報を描画し、ヘッダ要素の終端を返却します。
     */
    private float  drawDayHeader(Canvas canvas, MonthLayout layout, int year, int month, float shift, boolean isVisible) {
        // Uses the layout's label font when one is set, otherwise a default TextRenderer; the
        // returned cursor X is where the last header string ended.
        FontInfo labelFormat = layout.labelFormat;
        TextRenderer textPainter;
        if (labelFormat == null) {
            textPainter = new TextRenderer(canvas);
        } else {
            textPainter = new TextRenderer(canvas, labelFormat, labelFormat.getTextTypeface(context));
        }
        if (isVisible) {
            textPainter.setColor(layout.dateRange.getCalendarHeaderTextColor());
        }
        // With isVisible false nothing is painted but the cursor still advances, which lets
        // drawHeaderText measure the header's width first.
        textPainter.setVisible(isVisible);
        // Start position is 4dp above the bottom of the top padding and 5dp in from the left, plus
        // any right-to-left shift.
        float ypos = layout.getTopPadding() - layout.metrics.dpToPx(4) * 1.0f + 0;
        textPainter.setPosition(layout.offsetX(layout.metrics.dpToPx(5)) + shift, layout.offsetY(ypos));
        // CJK layouts without a week bar show year+unit then month+unit; all other layouts show a
        // month name and the year.
        if (layout.isCjkLanguage()
                && !layout.hasWeekBar) {
            float titleHeight = layout.cellInnerHeight;
            drawWeekNumberLabel(layout, textPainter, titleHeight, year);
            textPainter.advanceX(layout.metrics.dpToPx(1.0f));
            drawWeekLabel(layout, textPainter, titleHeight, month);
        } else {
            textPainter.advanceY(layout.metrics.dpToPx(-5));
            textPainter.advanceX(layout.metrics.dpToPx(3));

            float titleHeight = layout.cellInnerHeight * 0.63f;

            TzDateTime monthTime = new TzDateTime();
            monthTime.setDate(1, month, year);
            // The narrow month name is used only for CJK with a week bar; every other case uses
            // the short name.
            String monthName = (layout.isCjkLanguage() && layout.hasWeekBar ?
                    DateTimeUtil.getMonthNarrowName(context, monthTime)
                    :DateTimeUtil.getMonthShortName(context, monthTime));

            // Right-to-left puts the year first, then the month name, both at 42.5% of the top
            // padding.
            if (layout.isRtl) {
                titleHeight = layout.getTopPadding() * 0.425f;
                textPainter.setTextSize(titleHeight);
                textPainter.drawString(String.valueOf(year));
                textPainter.setTextSize(titleHeight);
                textPainter.advanceX(layout.metrics.dpToPx(4));
                textPainter.advanceX(layout.metrics.dpToPx(8));
                textPainter.advanceY(layout.metrics.dpToPx(-0.5f));
                textPainter.setTextSize(titleHeight);
                textPainter.advanceY(-layout.getTopPadding() * 0.05f);
                textPainter.drawString(monthName);
                textPainter.advanceX(layout.metrics.dpToPx(4));
            } else {
                textPainter.setTextSize(titleHeight);
                // Moves the cursor's y back to zero so the next step can position the baseline
                // from the top of the header.
                textPainter.advanceY(-textPainter.getCursorY());
                Paint.FontMetrics fm = textPainter.getFontMetrics();
                // Centres the text vertically in the top padding. Example: padding 60, ascent −20,
                // descent 5 gives a baseline of (60 + 15) / 2 = 37.5, whose glyph centre is 37.5 −
                // 7.5 = 30.
                textPainter.advanceY((layout.getTopPadding() - (fm.ascent + fm.descent)) / 2.0f);
                textPainter.drawString(monthName);
                textPainter.advanceX(layout.metrics.dpToPx(8));
                textPainter.advanceY(layout.metrics.dpToPx(-0.5f));
                // The year is drawn smaller than the month name, at 42.5% of the top padding.
                titleHeight = layout.getTopPadding() * 0.425f;
                textPainter.setTextSize(titleHeight);
                textPainter.drawString(String.valueOf(year));
                textPainter.setTextSize(titleHeight);
                textPainter.advanceX(layout.metrics.dpToPx(4));
            }
        }
        return textPainter.getCursorX();
    }

    /**
     * ヘッダ部にテキストを描画します。
     */
    private void drawHeaderText(Canvas canvas, MonthLayout layout, int year, int month) {
        // For right-to-left layouts a hidden first pass measures where the header ends, and the
        // visible pass is shifted so it ends at viewWidth. Example: viewWidth 1080 and measured
        // end 400 give a shift of 680.
        float shift = 0f;
        if (layout.isRightToLeft()) {
            // 右端基準点を取得
            float endH = drawDayHeader(canvas, layout, year, month, 0f, false);
            shift = layout.viewWidth - endH;
        }
        drawDayHeader(canvas, layout, year, month, shift, true);
    }

    private DayEvents loadDayData(int julianDay, MonthLayout layout) {
        // Preloaded per-day data in layout.dayMarkers wins; the source is asked only when no
        // preloaded entry exists for this day.
        DayEvents e = (layout.dayMarkers == null) ? null : layout.dayMarkers.get(julianDay);
        if (e != null) {
            return e; // 事前読み込み済みのデータあり
        }

        // Without an event source there is nothing further to look up, so the day is treated as
        // having no data.
        if (source == null) {
            return null;
        }

        // 指定日のイベントリストを取得
        return source.getDayIfLoaded(julianDay, layout.loadOption);
    }

    /**
     * 月フレームを描画します。
     */
    public void drawBody(Canvas canvas, MonthLayout layout) throws InterruptedException {
        // Interrupt checks between phases let a cancelled redraw stop before the next expensive
        // step.
        if (Thread.interrupted()) {
            throw new InterruptedException("drawBody 1");
        }

        this.drawLabel(canvas, layout);
        if (Thread.interrupted()) {
            throw new InterruptedException("drawBody 2");
        }

        this.drawOutline(canvas, layout);

        // The border outline is skipped for single-row layouts here; drawHighlight itself also
        // handles that case when called directly.
        if(!layout.singleRow)
            this.drawHighlight(canvas, layout);
    }

    /**
     * 日付を描画します。
     */
    protected void drawDayNumber(Canvas canvas, MonthLayout layout, RectF event_bounds, RectF bar_bounds,
                                 int julianDay, int day, DayEvents e) {
        // Positions and paints the day number; in enlarged mode it is centred and sized from the
        // cell width, otherwise it sits near the top-left corner.
        final float scaleRatio = layout.scaleRatio;
        float dayLeft = event_bounds.left + layout.metrics.dpToPx(1.5f) * scaleRatio;
        // Default baseline is 75% of titleOffset below the cell top, plus 2dp when enlarged;
        // titleOffset is added again at the drawText call.
        float dayTop = event_bounds.top + layout.titleOffset * 0.75f + (layout.enlargeSelected ? layout.metrics.dpToPx(2f) : 0f);

        // titlePaint and bordersPaint are shared layout paints, so size and alignment set here
        // persist for later users.
        Paint dayTextPainter = layout.titlePaint;
        Paint dayBarPainter = layout.bordersPaint;

        if (layout.enlargeSelected) {
            // Example: cellWidth 100 gives a 40px centred number whose baseline is 40px plus a
            // quarter of the cell height below the top.
            float fontSize = (layout.cellWidth) * 0.4f;
            dayTextPainter.setTextSize(fontSize);
            dayTextPainter.setTextAlign(Paint.Align.CENTER);
            dayLeft = event_bounds.left + event_bounds.width() / 2.0f;
            dayTop = event_bounds.top + fontSize;
            dayTop += (event_bounds.height() / 4.0f);
            // Because && binds tighter than ||, this lifts the number by 20% of the cell height
            // when the day has a fontScale, or moon age is shown, or highlighting is on.
            if (e != null && e.fontScale != null
                    || layout.displayMoonAge || layout.enableHighlight) {
                dayTop -= event_bounds.height() * 0.20f;
            }
        }

        // 日記マーク
        if (layout.enableMarks && layout.displayStyle.equals(TitleDisplayMode.DEFAULT)) {
            // Diary detection needs day data, so it is loaded here if the caller passed none.
            if (e == null) {
                e = loadDayData(julianDay, layout);
            }
            if (e != null && e.hasDiary) {
                dayBarPainter.reset();
                dayBarPainter.setAntiAlias(true);
                int color = layout.applyMinAlpha(layout.colorScheme.diary_mark_color, 180);
                dayBarPainter.setColor(color);
                // The diary mark is sized from the width of "99", so it covers any one- or
                // two-digit day number.
                bar_bounds.set(
                        event_bounds.left + layout.metrics.dpToPx(2f),
                        event_bounds.top + layout.titleOffset * 0.5f + layout.metrics.dpToPx(2f),
                        event_bounds.left + layout.metrics.dpToPx(4f) + dayTextPainter.measureText("99"),
                        event_bounds.top + layout.titleOffset * 0.9f - layout.metrics.dpToPx(1f));
                canvas.drawRoundRect(bar_bounds, layout.metrics.dpToPx(2f), layout.metrics.dpToPx(2f), dayBarPainter);
            }
        }

        // 日付を描画
        canvas.drawText(String.valueOf(day), dayLeft, dayTop + layout.titleOffset, dayTextPainter);
    }

    /**
     * Draws only the cell or cells whose julian day equals selectedDay, as single cells without
     * forced drawing; a null selectedDay draws nothing.
     */
    public void drawAllDays(Canvas canvas, MonthLayout bundle, Integer selectedDay) {
        if (selectedDay == null) {
            return;
        }
        // One CalendarLayout and two rectangles are reused for every cell checked.
        CalendarLayout c = new CalendarLayout(0, 0);
        RectF event_bounds = new RectF();
        RectF bar_bounds = new RectF();
        for (c.row = 0; c.row < bundle.rowCount; c.row++) {
            for (c.column = 0; c.column < bundle.columnCount + bundle.extraRows; c.column++) {
                // objectsEqual compares the boxed selectedDay with the cell's julian day.
                if (CompareUtils.objectsEqual(selectedDay, bundle.julianOfCell(c))) {
                    drawDay(canvas, bundle, c, event_bounds, bar_bounds, false, true, null);
                }
            }
        }
    }

    /**
     * 月フレームのグリッド線を描画します。
     */
    public void drawGridLines(Canvas canvas, MonthLayout layout) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("drawGridLines 1");
        }

        // Inner lines use the layout's hairline width; the top and bottom edges use the calendar
        // border width from dateRange.
        float strokeWidth = layout.getHairlineWidth();
        float inputCalendarStroke = layout.dateRange.getBorderWidth();

        Paint lineBuilder = layout.rangePaint;
        lineBuilder.setAntiAlias(true);
        // When the inner-padding weekday header is shown, vertical lines start below it instead of
        // at the top padding.
        boolean weekHeader = layout.useInnerPadding;
        if (layout.showGridLines) {
            // 縦線
            lineBuilder.setStrokeWidth(strokeWidth);
            lineBuilder.setColor(layout.colorScheme.line_color);
            lineBuilder.setAlpha(layout.maxAlpha);
            int row = 0;
            // There are one more vertical lines than columns; with labels on, the two outer lines
            // are skipped because the rounded outline at the end replaces them.
            for (int i=0; i<layout.columnCount + layout.extraRows + 1; i++) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("drawGridLines 2");
                }
                if (!layout.showLabels || i != 0 && i != (layout.columnCount + layout.extraRows)) {
                    // x is rounded and clamped to gridWidth − 1 so the last line stays on the
                    // grid. Example: columnWidth 100, 7 columns, gridWidth 700 gives 699 for the
                    // last line.
                    float x = Math.round(Math.min(layout.columnWidth * i, layout.gridWidth - 1));
                    float top = layout.getTopPadding();
                    if (weekHeader) {
                        top += layout.getBottomPadding();
                    }
                    canvas.drawLine(layout.offsetCellX(x), layout.offsetCellY(top),
                            layout.offsetCellX(x), layout.offsetCellY(layout.getTopPadding() + layout.getBottomPadding() + (layout.cellHeight * layout.rowCount)),
                            lineBuilder);
                }
            }
            if (Thread.interrupted()) {
                throw new InterruptedException("drawGridLines 3");
            }

            // 横線
            if (!layout.showLabels && !layout.usePaddingTop && !weekHeader && !layout.singleRow) {
                canvas.drawLine(layout.offsetCellX(0), layout.offsetCellY(layout.getTopPadding()),
                        layout.offsetCellX(layout.columnWidth * (layout.columnCount + layout.extraRows)), layout.offsetCellY(layout.getTopPadding()),
                        lineBuilder);
            }

            if (Thread.interrupted()) {
                throw new InterruptedException("drawGridLines 4");
            }

            // rowCount becomes the effective bottom row used for the bottom border; row starts at
            // 0 from its declaration above.
            int rowCount = layout.rowCount;
            // When cells are not selectable, trailing rows whose first cell fails isSelectedCell
            // are dropped. Example: 6 rows with an unused last row gives rowCount 5, so the bottom
            // border goes under row 5.
            if (!layout.selectable) {
                while (rowCount >= 0 && !layout.isSelectedCell(0, rowCount - 1)) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException("drawGridLines 5");
                    }
                    rowCount--;
                }
            }

            for (; row <= layout.rowCount; row++) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("drawGridLines 6");
                }

                // With labels on, the loop stops at the effective bottom because the rounded
                // outline draws that edge.
                if (layout.showLabels && row == rowCount) {
                    break;
                }

                // Inner rows get the hairline colour and width; row 0 and the effective bottom row
                // use the calendar border colour.
                if (row != 0 && row != rowCount) {
                    lineBuilder.setColor(layout.colorScheme.line_color);
                    lineBuilder.setAlpha(layout.maxAlpha);
                    lineBuilder.setStrokeWidth(strokeWidth);
                } else {
                    // The top edge is skipped when no border colour is set or the layout is a
                    // single row.
                    if (row == 0 && (!layout.dateRange.hasCalendarBorderColor() || layout.singleRow)) {
                        continue;
                    }
                    lineBuilder.setAntiAlias(true);
                    lineBuilder.setColor(layout.dateRange.getCalendarBorderColor());
                    // The bottom edge is drawn at half the border width.
                    if (row == rowCount) {
                        lineBuilder.setStrokeWidth(inputCalendarStroke / 2.0f);
                    } else {
                        lineBuilder.setStrokeWidth(inputCalendarStroke);
                    }
                }
                // Example: top padding 50, bottom padding 30, cellHeight 100, row 6 as the bottom,
                // border width 4 gives 80 + 600 − 2 − 1 = 677.
                float y = layout.getTopPadding() + layout.getBottomPadding() + layout.cellHeight * row;
                if ((row == 0) || (row == rowCount)) {
                    y -= (inputCalendarStroke / 2.0f);
                }
                if (rowCount == row) {
                    y -= 1f;
                }
                // Because && binds tighter than ||, the bottom edge is left out when the layout is
                // enlarged or a single row; every other row is drawn.
                if (!layout.enlargeSelected && !layout.singleRow || row != rowCount) {
                    canvas.drawLine(layout.offsetCellX(0), layout.offsetCellY(y),
                            layout.offsetCellX(layout.columnWidth * (layout.columnCount + layout.extraRows)), layout.offsetCellY(y),
                            lineBuilder);
                }
            }
        }

        if (Thread.interrupted()) {
            throw new InterruptedException("drawGridLines 7");
        }

        // With labels on and no spacing, the whole grid gets a rounded outline in cellPaint
        // instead of square outer lines.
        if (layout.showLabels && !layout.hasSpacing) {
            canvas.drawRoundRect(new RectF(layout.offsetCellX(0), layout.offsetCellY(layout.getTopPadding()),
                    layout.offsetCellX(layout.columnWidth * (layout.columnCount + layout.extraRows)), layout.offsetCellY(layout.getTopPadding() + layout.getBottomPadding() + (layout.cellHeight * layout.rowCount))),
                    3f, 3f, layout.cellPaint);
        }
    }

    /**
     * セル下部にイベントのバーを描画します。
     */
    public void drawMultiDayBar(Canvas canvas, MonthLayout layout, CalendarLayout column,
                                RectF bounding_box, RectF bar_bounds, EventItem item, int julianDay, boolean limitJulianDay, float yOffset, float amount) {
        // Draws a 2.5dp-high bar along the bottom of the cell for an event spanning several days;
        // span and right-to-left handling follow the same rules as drawEventCell.
        float dayColumnWidth = layout.columnWidth - layout.edgePadding * 2.0f;
        int duration = 0;
        if (layout.showWeekNumbers) {
            duration = item.getMinutesAt(julianDay);
        } else {
            duration = item.getPosition(julianDay);
        }
        duration = Math.min(duration, layout.columnCount + layout.extraRows - column.column); // 範囲を超えてしまう場合は事前にクリップ

        // limitJulianDay confines the bar to this one cell.
        if (limitJulianDay) {
            duration = 1;
        }
        float tilthOffset = layout.metrics.dpToPx(2.5f);
        applyDefaultPaint(item, layout);
        // The colour set by applyDefaultPaint on monthPaint is copied into headerTextPaint at alpha
        // 192 for the bar fill.
        Paint bgPainter = layout.headerTextPaint;
        int color = layout.monthPaint.getColor();
        bgPainter.setAntiAlias(true);
        bgPainter.setColor(color);
        bgPainter.setAlpha(192);
        // The bar is first placed at the cell top; the lines after the time trimming move it to
        // the bottom.
        if (layout.isRtl) {
            bar_bounds.set(bounding_box.left + layout.metrics.dpToPx(2.0f) - (duration - 1) * dayColumnWidth,
                        bounding_box.top,
                        bounding_box.left + layout.metrics.dpToPx(2.0f) + (dayColumnWidth - layout.metrics.dpToPx(4.0f)),
                        bounding_box.top + tilthOffset);
        } else {
            bar_bounds.set(bounding_box.left + layout.metrics.dpToPx(2.0f),
                        bounding_box.top,
                        bounding_box.left + layout.metrics.dpToPx(2.0f) + (dayColumnWidth - layout.metrics.dpToPx(4.0f)) + (duration - 1) * dayColumnWidth,
                        bounding_box.top + tilthOffset);
        }

        float left = 0f;
        float right = 0f;
        // Repeating events that span days are not trimmed; for others the bar ends are shortened
        // by a fraction of the day based on the item's end and start times.
        if (!(item.isRepeating() && item.isSpanning())) {
            if (item.isVisibleAt(julianDay) && item.hasEndTime()) {
                // Example: inner width 96px and getEndTime() 720 minutes moves the left edge in by
                // 96 × 720 / 1440 = 48px.
                left = (dayColumnWidth - layout.metrics.dpToPx(2.0f) * 2) * (item.getEndTime() / 1440.0f);
            }
            // The right edge is trimmed only if the bar's last covered day is still inside the
            // item, using the minutes after getStartTime().
            if (item.isInDay(julianDay + duration - 1) && item.hasStartTime()) {
                right = (dayColumnWidth - layout.metrics.dpToPx(2.0f) * 2) * ((1440 - item.getStartTime()) / 1440.0f);
            }
        }
        bar_bounds.left += left;
        bar_bounds.right -= right;

        // Shifts the bar down to sit 2dp above the cell bottom: cellHeight − 2.5dp − 2dp below the
        // cell top.
        bar_bounds.top += layout.cellHeight - tilthOffset - layout.metrics.dpToPx(2f);
        bar_bounds.bottom += layout.cellHeight - tilthOffset - layout.metrics.dpToPx(2f);

        canvas.drawRoundRect(bar_bounds, layout.metrics.dpToPx(2.0f), layout.metrics.dpToPx(2.0f), bgPainter);
    }

    /**
     * セルの右下に三角形のマーカーを描画します。
     */
    protected void drawTriangleMarker(Canvas canvas, MonthLayout layout, CalendarLayout cellColumn) {
        // Builds a right-angled triangle in the cell's bottom-right corner whose legs are 16% of
        // the inner width and height, each reduced by 1dp.
        float right = layout.metrics.dpToPx(1f);
        float xLeft = layout.getCellWidthInner() - right;
        float xTop = layout.getCellHeightInner() - right;
        float xRight = layout.getCellX(cellColumn);
        float xBottom = layout.getCellY(cellColumn);

        // bordersPaint is shared, so it is reset before the fill and its style and width are
        // changed again for the outline.
        Paint paint = layout.bordersPaint;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        Path path = null;
        {
            // 塗りつぶし
            paint.setColor(layout.colorScheme.bar_event_border_color != null ?
                        layout.colorScheme.bar_event_border_color :
                            layout.colorScheme.title_color);
            path = new Path();
            // The corner point is cell origin plus inner size; the other two points move 16% up
            // and 16% left from it.
            path.moveTo(xRight + xLeft, xBottom + xTop);
            path.lineTo(xRight + xLeft, xBottom + xTop - (xTop * 0.16f));
            path.lineTo(xRight + xLeft - (xLeft * 0.16f), xBottom + xTop);
            path.close();
            canvas.drawPath(path, paint);
            // アウトライン
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(layout.colorScheme.cell_back_color);
            paint.setStrokeWidth(layout.metrics.dpToPx(0.7f));
            canvas.drawPath(path, paint);
        }
    }

    /**
	 * 描画が終了する直前にデコレーションを設定するための処理です。
	 */
	protected void drawDecorations(Canvas canvas, MonthLayout layout,
			RectF cell_bounds, RectF bounding_box,
			DayEvents dayData, int julianDay) {
        // 座標をセルに設定
        bounding_box.set(cell_bounds);

        // Same lift condition and 20% amount as the dots and day number, so decorations move with
        // them.
        if (layout.enlargeSelected && (dayData != null && dayData.fontScale != null || layout.displayMoonAge || layout.enableHighlight)) {
            bounding_box.offset(0f, -cell_bounds.height() * 0.2f);
        }

		// Only one decoration is drawn per cell: the loop ends at the first renderer reporting
		// true, unless that renderer is an IconRenderer.
		for (Renderer renderer : renderers) {
			if (renderer.draw(context, canvas, dayData, layout, bounding_box, julianDay) && (renderer instanceof IconRenderer == false)) {
				// アイコン以外の描画は1つのみ
				break;
			}
		}
    }

    /**
     * 本日のマークを描画します。
     */
    protected void drawTodayMark(Canvas canvas, MonthLayout layout, RectF bounding_box, RectF bar_bounds) {
        // Enlarged mode draws a translucent rounded fill plus an outline using the same inset as
        // drawDayBackground; other modes draw a solid band across the cell top.
        if (layout.enlargeSelected) {
            Paint w = layout.bordersPaint;
            w.reset();
            int color = layout.applyMinAlpha(layout.colorScheme.today_mark_color, 180);
            w.setColor(color);
            int alpha = w.getAlpha();
            w.setAntiAlias(true);
            // Fill uses a quarter of the colour's alpha and the outline three quarters; alpha 200
            // gives 50 and 150.
            w.setAlpha((int)(alpha * 0.25));
            float inset = bounding_box.height() * 0.10f;
            if (layout.enlargeSelected && layout.enableHighlight) {
                inset = bounding_box.height() * 0.06f;
            }
            bar_bounds.set(bounding_box.left + inset, bounding_box.top + inset, bounding_box.right - inset, bounding_box.bottom - inset);
            bar_bounds.inset(layout.metrics.dpToPx(1f), layout.metrics.dpToPx(1f));
            canvas.drawRoundRect(bar_bounds, layout.metrics.dpToPx(2f), layout.metrics.dpToPx(2f), w);
            w.setStyle(Paint.Style.STROKE);
            w.setStrokeWidth(bounding_box.width() / 30f);
            w.setAntiAlias(true);
            w.setAlpha((int)(alpha * 0.75));
            canvas.drawRoundRect(bar_bounds, layout.metrics.dpToPx(2f), layout.metrics.dpToPx(2f), w);
        } else {
            Paint w = layout.bordersPaint;
            w.reset();
            w.setColor(layout.applyMinAlpha(layout.colorScheme.today_mark_color, 180));
            // The band runs across the full cell width and is 90% of titleOffset tall.
            bar_bounds.set(bounding_box.left, bounding_box.top, bounding_box.right, bounding_box.top + layout.titleOffset * 0.9f + (layout.enlargeSelected ? layout.metrics.dpToPx(1f) : 0f));
            canvas.drawRect(bar_bounds, w);
        }
    }

	/**
	 * イベントキャッシュをメモリ上に展開します。
	 * @return 展開済みの場合は{@code true}
	 */
    public boolean expandEventCache(MonthLayout layout, boolean force) throws InterruptedException {
		// Wraps the event source in layout.dayMarkers when the 42 consecutive days from the first
		// cell are available. With force set, only an existing or already-ready range counts;
		// without it the range is prepared first.
		if (Thread.interrupted()) {
			throw new InterruptedException("expandEventCacheToMemory 1");
		}
        if (source == null) {
            return false;
        }

        // Both isRangeReady and prepareRange are asked for 42 consecutive days starting at the
        // first cell's julian day.
        final int cellCount = 42;
        final int firstJulianDay = layout.julianOfCell(new CalendarLayout(0, 0));
        // An already expanded cache is reused without asking the source again.
        if (isEventCacheInMemory(layout)) {
            return true;
        }
        if (source.isRangeReady(firstJulianDay, cellCount, force, layout.loadOption)) {
            layout.dayMarkers = new EventDayMap(source);
            return true;
        }
		if (Thread.interrupted()) {
			throw new InterruptedException("expandEventCacheToMemory 2");
		}

		// A forced call never triggers preparation; it just reports that the range is not ready.
		if (force) {
			return false;
		}
		// If preparation fails, dayMarkers stays null and drawOutline will keep skipping the day
		// cells.
		if (!source.prepareRange(firstJulianDay, cellCount, layout.loadOption)) {
			return false;
		}
		layout.dayMarkers = new EventDayMap(source);
		return true;
    }

	/**
	 * イベントキャッシュがメモリ上に展開済みかどうかを判定します。
	 * @return メモリ上に展開済みの場合は{@code true}
	 */
    public boolean isEventCacheInMemory(MonthLayout layout) throws InterruptedException {
        // Only checks that layout.dayMarkers is non-null; it does not verify which days it covers.
        if (Thread.interrupted()) {
            throw new InterruptedException("isExpandEventCacheToMemory 1");
        }
        return layout.dayMarkers != null;
    }

    @Override
    public void drawOutline(Canvas canvas, MonthLayout layout) throws InterruptedException {
        // Day cells are drawn only when showDays is set; without an expanded cache the painter is
        // marked dirty and nothing is drawn.
        if(!layout.showDays) return;
        if (Thread.interrupted()) {
            throw new InterruptedException("drawMonthlyDays 1");
        }

        if (!this.isEventCacheInMemory(layout)) {
            this.markDirty();
            return;
        }

        // One CalendarLayout and two scratch rectangles are reused for every cell in both passes.
        CalendarLayout c = new CalendarLayout(0, 0);
        RectF event_bounds = new RectF();
        RectF bar_bounds = new RectF();
        final int firstJulianDay = layout.julianOfCell(c);
        Map<Integer, DayEvents> dayMarkers = layout.dayMarkers;
        for (int row=0 ; row<layout.rowCount; ++row) {
            for (int col=0 ; col<layout.columnCount + layout.extraRows ; ++col) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("drawMonthlyDays 2");
                }
                if (dayMarkers != null) {
                    // 各日付セルの背景描画
                    c.set(col, row);
                    // Day data is looked up by firstJulianDay + row × 7 + col; example: row 2, col
                    // 3 gives firstJulianDay + 17. The layout's isTodaySelected flag is passed as
                    // the selected state for every cell.
                    drawBackground(canvas, layout, c, event_bounds, bar_bounds, layout.isTodaySelected(), dayMarkers.get((row * 7) + col + firstJulianDay));
                }
            }
        }
        if (Thread.interrupted()) {
            throw new InterruptedException("drawMonthlyDays 3");
        }
        // Grid lines are drawn after all backgrounds and before any foreground, except in enlarged
        // mode, which has no grid.
        if (!layout.enlargeSelected) {
            drawGridLines(canvas, layout);
        }

        // 日付とイベントの描画
        for (int row=0 ; row<layout.rowCount ; row++) {
            for (int col=0 ; col<layout.columnCount + layout.extraRows ; col++) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("drawMonthlyDays 4");
                }
                if (dayMarkers != null) {
                    c.set(col, row);
                    // Foregrounds are drawn unforced, so multi-day bars appear only where they
                    // begin.
                    drawForeground(canvas, layout, c, event_bounds, bar_bounds, false, dayMarkers.get((row * 7) + col + firstJulianDay));
                }
            }
        }
    }

    @Override
    public void drawBadge(Canvas canvas, MonthLayout layout) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("drawBackground 1");
        }
        if (layout.singleRow && !layout.enlargeSelected) {
            return;
        }
        Paint w = new Paint();

        w.setColor(layout.colorScheme.back_color);
        w.setAlpha(layout.dayAlpha);

        // When a border colour is set the fill starts below the weekday header as well as the top
        // padding.
        float endY = layout.dateRange.hasCalendarBorderColor() ?
                    layout.getTopPadding() + layout.getBottomPadding() :
                        layout.getTopPadding();
        canvas.drawRect(new RectF(
                (layout.offsetCellX(0) + layout.edgePadding), layout.offsetCellY(endY) - layout.edgePadding,
                (layout.offsetCellX(layout.viewWidth) - layout.edgePadding), layout.offsetCellY(layout.viewHeight) - layout.edgePadding),
                w);
    }

    /**
     * ヘッダを描画します。
     */
    @Override
    public void drawIcon(Canvas canvas, MonthLayout layout) throws InterruptedException {
        // Paints the header background and, when a style is attached, the month/year text; only
        // runs when top padding is in use.
        if (Thread.interrupted()) {
            throw new InterruptedException("drawHeader 1");
        }

        if (!layout.usePaddingTop) {
            return;
        }

        Paint w = new Paint();
        // 背景色
        w.setColor(layout.dateRange.getCalendarHeaderBackColor(
                ViewType.MONTHLY, style == null ? null : style.getYear(), style == null ? null: style.getMonth(), style == null ? null: style.getTag()
                ));
        w.setAlpha(layout.dayAlpha);

        float endY = layout.dateRange.hasCalendarBorderColor() ?
                    layout.getTopPadding() + layout.getBottomPadding() :
                        layout.getTopPadding();

        canvas.drawRect(new RectF(
                layout.offsetCellX(0) + layout.edgePadding, layout.offsetCellY(0),
                layout.offsetCellX(layout.viewWidth) - layout.edgePadding, layout.offsetCellY(endY) - layout.edgePadding),
                w);
        if (Thread.interrupted()) {
            throw new InterruptedException("drawHeader 2");
        }

        // Without a style there is no year or month to show, so only the background is drawn.
        if(style == null) return;

        drawHeaderText(canvas, layout, style.getYear(), style.getMonth());
    }

    /**
     * 曜日ヘッダを描画します。
     */
    @Override
    public void drawLabel(Canvas canvas, MonthLayout layout) throws InterruptedException {

        // The weekday header row is drawn only when inner padding is in use.
        if (!layout.useInnerPadding) {
			return;
		}

        Paint w = new Paint();
        RectF r = new RectF();
		LocalizedDateNames ds = DateTimeUtil.getInstance().getLocaleStrings(context);
        Paint stroke = layout.rangePaint;
        // Weekday backgrounds are filled only when no calendar border colour is set.
        boolean noBorder = !layout.dateRange.hasCalendarBorderColor();

        for(int i= 0;i< layout.columnCount + layout.extraRows;i++) {
            // 背景
            final int res = layout.isRtl ?
                            layout.columnCount + layout.extraRows - 1 - i :
                                i;
            if (Thread.interrupted()) {
				throw new InterruptedException("drawWeekHeader 1");
			}
            int did = layout.getDayOfWeekIndex(layout.firstJulianDay + i);
            float rx = layout.columnWidth * res;

			w.setColor(layout.applyOverrideAlpha(layout.colorScheme.weekHeaderBackColorAt(did)));
			w.setAlpha(layout.dayAlpha);

            String text;
            // Full weekday names are used when there is no footer; otherwise the short names.
            if (!layout.hasFooter) {
                text = ds.weekdayLabels[did];
            }else{
                text = ds.shortWeekdayLabels[did];
            }
            // The right edge is rounded and extends one pixel into the next column, so
            // neighbouring backgrounds overlap rather than leave a seam.
            r.set((layout.offsetCellX(rx) + layout.edgePadding), layout.offsetCellY(layout.getTopPadding()),
                        (layout.offsetCellX(Math.round((layout.columnWidth + rx + 1))) - layout.edgePadding),
                        layout.offsetCellY(layout.getTopPadding() + layout.getBottomPadding()) - layout.edgePadding);
            // rangePaint is shared with drawGridLines, so its style and colour are set here for
            // the weekday outline.
            stroke.setStyle(Paint.Style.STROKE);
			stroke.setColor(layout.colorScheme.dayNumberColorAt(did));
            if (layout.hasSpacing) {
                w.setAntiAlias(true);
            } else {
                w.setAntiAlias(false);
            }
            if (noBorder) {
                // Right-aligned layouts use rounded backgrounds; the outline is added only with
                // hasRegularFont.
                if (layout.isRightAligned) {
                    canvas.drawRoundRect(r, layout.extraPadding, layout.extraPadding, w);
                    if (layout.hasRegularFont) {
                        canvas.drawRoundRect(r, layout.extraPadding, layout.extraPadding, stroke);
                    }
                }else{
                    canvas.drawRect(r, w);
                    if (layout.hasRegularFont) {
                        canvas.drawRect(r, stroke);
                    }
                }
            }

            // 前景
            Paint textPaint = layout.headerPaint;
            textPaint.setTextSize(layout.bottomPadding);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Centres the label vertically in the bottomPadding band, then adds half the skew
            // offset. Example: band 40, ascent −24, descent 6 gives 20 + 9 = 29.
            float y = ((layout.getBottomPadding() / 2f) - ((fm.ascent + fm.descent) / 2f)) + TextOffsets.getSkewOffset(context, textPaint, layout.isCjkLanguage()) / 2f;
            // With a border colour the label moves up 2dp.
            if (layout.dateRange.hasCalendarBorderColor()) {
                y = y - layout.metrics.dpToPx(2);
            }
			textPaint.setColor(layout.colorScheme.weekHeaderTextColorAt(did));
            // The label is centred horizontally in its column using its measured width.
            float textWidth = textPaint.measureText(text);
            canvas.drawText(text,
                    layout.offsetCellX(rx + layout.columnWidth / 2f - textWidth / 2f),
                    layout.offsetCellY(layout.getTopPadding()) + y, textPaint);
        }
	}

    /**
     * 月の表示領域の枠線を描画します。
     */
    @Override
    public void drawHighlight(Canvas canvas, MonthLayout layout) {
        // Enlarged multi-row layouts get no outline; single-row layouts get a rounded outline, and
        // other layouts only a line under the weekday header.
        if (layout.enlargeSelected && !layout.singleRow) {
            return;
        }
        Paint w = layout.cellPaint;
        {
            w.setAntiAlias(true);
            w.setColor(layout.dateRange.getCalendarBorderColor());
            // Border strokes are 0.7dp when a border colour is set, otherwise 0.6dp.
            if (layout.dateRange.hasCalendarBorderColor()) {
                w.setStrokeWidth(layout.metrics.dpToPx(0.70f));
            } else {
                w.setStrokeWidth(layout.metrics.dpToPx(0.60f));
            }
        }

        if (layout.singleRow) {
	        // The single-row outline is drawn at alpha 96 and pulled up by the stroke width at
	        // both ends.
	        w.setAlpha(96);
            float offsetCellY = 0;
            if(layout.dateRange.hasCalendarBorderColor()) {
                offsetCellY += layout.getBottomPadding();
            }
	        float pad = 1.0f;
	    	canvas.drawRoundRect(new RectF(
	                layout.offsetCellX(0), layout.offsetCellY(layout.getTopPadding() + offsetCellY - w.getStrokeWidth()),
	                layout.offsetCellX(layout.columnWidth * (layout.columnCount + layout.extraRows)), layout.offsetCellY(layout.viewHeight - w.getStrokeWidth())),
	                layout.metrics.dpToPx(pad), layout.metrics.dpToPx(pad), w);
        }else{
        	// 曜日ヘッダの下ライン
            if (layout.dateRange.hasCalendarBorderColor()) {
            	canvas.drawLine(
                        layout.offsetCellX(0), layout.offsetCellY(layout.getTopPadding() + layout.getBottomPadding() - w.getStrokeWidth()),
                        layout.offsetCellX(layout.columnWidth * (layout.columnCount + layout.extraRows)), layout.offsetCellY(layout.getTopPadding() + layout.getBottomPadding() - w.getStrokeWidth()),
                        w);
            }
        }
    }

    /**
     * セルの背景を描画します。
     */
    @Override
    protected void drawBackground(Canvas canvas, MonthLayout layout, CalendarLayout column, RectF event_bounds, RectF bar_bounds, boolean selected, DayEvents dayData) {
        // Enlarged layouts paint a background only for selected cells.
        if (layout.enlargeSelected && !selected) {
            return;
        }
        int julianDay = layout.julianOfCell(column);

        DayEvents e = (dayData == null) ? loadDayData(julianDay, layout) : dayData;
        // With skipEmptyDays, unselected days without events are left unpainted.
        if (layout.skipEmptyDays && !selected) {
            if (e == null || e.getEventCount() == 0) {
                return;
            }
        }

        layout.getCellRect(event_bounds, column);

        // 画像を描画
        boolean handled = false;
        // A photo is drawn when ranges are enabled, the decor style is DEFAULT and the day has
        // markText, which is parsed as a Uri.
        if (layout.enableRange && layout.decorStyle.equals(ImageDisplayMode.DEFAULT) && e != null && !TextUtils.isEmpty(e.markText)) {
            bar_bounds.set(event_bounds);
            if (selected) {
                bar_bounds.inset(1f, 1f);
            }
            // The bitmap is requested at twice the cell size in RGB_565.
            int photoWidth = Math.round(event_bounds.width() * 2f);
            int photoHeight = Math.round(event_bounds.height() * 2f);
            Bitmap bit = BitmapCache.getInstance().loadUriBitmap(Uri.parse(e.markText), photoWidth, photoHeight, Bitmap.Config.RGB_565, true, this);
            if (bit != null && !bit.isRecycled()) {
                // The scale fits the bitmap's shorter side to the cell's shorter side, so the
                // image covers the cell and is centred, with the overflow clipped. Example: cell
                // 100×80, bitmap 400×300 gives scale 0.267, a 107×80 image, and an x offset of
                // round(−3.5) = −3.
                float scale = Math.min(event_bounds.width(), event_bounds.height()) / Math.min(bit.getWidth(), bit.getHeight());
                int scaledWidth = Math.round(bit.getWidth() * scale);
                int scaledHeight = Math.round(bit.getHeight() * scale);
                canvas.save();
                try {
                    canvas.clipRect(bar_bounds);
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(bar_bounds.left + Math.round((bar_bounds.width() - scaledWidth) / 2f),
                            Math.round(bar_bounds.top + (bar_bounds.height() - scaledHeight) / 2f));
                    canvas.drawBitmap(bit, matrix, layout.cellPaint);
                } finally {
                    canvas.restore();
                }
                // When a photo was drawn, the plain background fill below is skipped.
                handled = true;
            }
        }

        // 日付のデザインを適用
        layout.dayStyler.paintCell(layout, e, julianDay, selected, false);
        layout.updateStrokePaint();

        if (layout.hasSpacing) {
            layout.backgroundPaint.setAntiAlias(true);
        } else {
            layout.backgroundPaint.setAntiAlias(false);
        }
        // Selected cells get a 2dp outline, others 1dp.
        if (selected) {
            layout.strokePaint.setStrokeWidth(layout.metrics.dpToPx(2f));
        }else{
            layout.strokePaint.setStrokeWidth(layout.metrics.dpToPx(1f));
        }

        if (!handled) {
            // 画像を描画しなかった場合は背景色で塗る
            if (layout.isRightAligned) {
                canvas.drawRoundRect(event_bounds, layout.extraPadding, layout.extraPadding, layout.backgroundPaint);
            } else {
                canvas.drawRect(event_bounds, layout.backgroundPaint);
            }
        }

        // Selected cells have their outline grown by 1px on each side.
        bar_bounds.set(event_bounds);
        if (selected) {
            bar_bounds.inset(-1f, -1f);
        }
        // Enlarged layouts draw no cell outlines. Right-aligned cells are outlined only with
        // hasRegularFont; square cells are also outlined whenever selected.
        if (!layout.enlargeSelected) {
            if (layout.isRightAligned) {
                if(layout.hasRegularFont) {
                    canvas.drawRoundRect(bar_bounds, layout.extraPadding, layout.extraPadding, layout.strokePaint);
                }
            }else{
                if(layout.hasRegularFont || selected) {
                    canvas.drawRect(bar_bounds, layout.strokePaint);
                }
            }
        }
    }

    @Override
    public boolean isCellVisible(MonthLayout layout) throws InterruptedException {
        return this.expandEventCache(layout, true);
    }

    @Override
    protected void drawForeground(Canvas canvas, MonthLayout layout, CalendarLayout column, RectF event_bounds, RectF bar_bounds, boolean selected, DayEvents dayData) {
        drawDay(canvas, layout, column, event_bounds, bar_bounds, selected, false, dayData);
    }
}
