/*
 * Chooses colours for calendar events and day cells from the colour set held by the CalendarColors
 * base class. Title colours start from a default, or from the event's own ARGB digits or named
 * colour. They are then overridden in turn by the important, complete and holiday states, so the
 * last matching state wins. getEventColor returns null when the event has no colour of its own.
 * paintCell picks a background and a day-number colour for one cell and writes them into the
 * layout's two paints.
 */
package app.calendar.view2;

import android.graphics.Color;
import android.text.TextUtils;

import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.astro.EventDisplayUtils;
import app.calendar.view.MonthLayout;
import app.event.recur.EventData;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;

import java.util.Date;

/**
 * 予定色解決クラス
 */
public class DayColorResolver extends CalendarColors {
    public DayColorResolver(ThemeController theme) {
        super(theme);
    }

    public DayColorResolver(ThemeController theme, CalendarColorSet defaultColorSet) {
        super(theme, defaultColorSet);
    }

    public int resolveItemTitleColor(EventItem eventItem, int defaultColor, boolean selected) {
        return resolveTitleColor(eventItem.event, defaultColor, selected);
    }

    public int resolveEventTitleColor(EventData eventData, boolean selected) {
        // The default passed on is the calendar colour derived from settingColor, which the
        // event's own colour or state can still replace.
        return resolveTitleColor(eventData, resolveTitleColor(eventData), selected);
    }

    public int resolveItemTitleColorDefault(EventItem eventItem, boolean selected) {
        // Uses the item's calendar colour as the starting default.
        return resolveItemTitleColor(eventItem, getTitleColor(eventItem), selected);
    }

    /**
     * The colour of the event's calendar: its colour number (1 to 20) in the shown calendar set,
     * as the calendar list shows it; the default title colour when the calendar has none (0).
     */
    public int resolveTitleColor(EventData eventData) {
        return getTitleColorByIndex(eventData.settingColor);
    }

    /** The colour of the item's calendar (see resolveTitleColor). */
    public int getTitleColor(EventItem eventItem) {
        return resolveTitleColor(eventItem.event);
    }

    /**
     * The event's own colour: its ARGB digits, else its named colour of the set, else its calendar's
     * colour (see resolveTitleColor). Null when it has none of these (or names the plain title
     * colour), so the caller applies the style's bar colours.
     */
    public Integer getEventColor(EventItem eventItem, boolean selected) {
        EventData eventData = eventItem.event;
        if (!TextUtils.isEmpty(eventData.colorArgb)) {
            // colorArgb holds hex digits without the '#'. For example, "FF3366" becomes an opaque
            // colour. Text that parseColor cannot read makes it throw IllegalArgumentException.
            return Color.parseColor("#" + eventData.colorArgb);
        }
        // The name "title_color" is skipped here, so it falls through to the calendar colour
        // check.
        if (!TextUtils.isEmpty(eventData.colorId) && !"title_color".equals(eventData.colorId)) {
            return getColorSet().getColorByName(eventData.colorId);
        }
        // Numbers outside 1 to 20, or a null number, give null so that the caller uses the style's
        // bar colours.
        if (eventData.settingColor != null && eventData.settingColor >= 1 && eventData.settingColor <= 20) {
            return resolveTitleColor(eventData);
        }
        return null;
    }

    public int resolveTitleColor(EventData eventData, int defaultColor, boolean selected) {
        CalendarColorSet colorSet = getColorSet();
        Integer color = defaultColor;

        if ((!TextUtils.isEmpty(eventData.colorArgb)) || (!TextUtils.isEmpty(eventData.colorId))) {
            if (!TextUtils.isEmpty(eventData.colorArgb)) {
                // ARGB digits take precedence over a named colour when both are set.
                color = Color.parseColor("#" + eventData.colorArgb);
            } else if (!TextUtils.isEmpty(eventData.colorId) && !"title_color".equals(eventData.colorId)) {
                // The name "title_color" leaves the passed default in place.
                color = colorSet.getColorByName(eventData.colorId);
            }
        }

        // 重要マーク：なんらかの色を付けたい
        if (eventData.important) {
            // The three state checks run in this order, each replacing the previous colour. A
            // holiday that is also complete and important ends up with the holiday colour.
            color = colorSet.important_text_color;
        }

        // 完了：文字色を変える
        if (eventData.complete != null && eventData.complete) {
            color = colorSet.complete_text_color;
        }

        if (EventDisplayUtils.isHoliday(eventData)) {
            color = colorSet.holiday_title_color;
        }

        // Falls back to the set's title colour only when a name lookup has left the colour null.
        return color != null ? (color.intValue()) : (colorSet.title_color.intValue());
    }

    public void paintCell(MonthLayout layout, DayEvents events, Integer day, boolean selected, boolean today) {
        final Integer month = layout.month;
        final int numRows = layout.rowCount;
        final int alpha = layout.dayAlpha;
        final CalendarColorSet colorSet = getColorSet();

        Date date = DateTimeUtil.julianDayToDate(day);
        // Date.getDay gives 0 for Sunday through 6 for Saturday, and it indexes the per-weekday
        // colours. date.getMonth below is 0-based.
        final int dayOfWeek = date.getDay();

        int cell_back_color;

        // Priority is selected, then holiday, then a day of another month (only when the layout
        // has more than one row), then the plain weekday background.
        if (selected) {
            cell_back_color = withAlpha(colorSet.cell_back_color_selected, alpha);
        } else if (events != null && events.hasHoliday) {
            cell_back_color = withAlpha(colorSet.cell_back_color_red, alpha);
        } else if (month != null && month != date.getMonth() && numRows != 1) {
            // 他の月の部分：背景はGrayっぽく
            int cell_back_color_outer = withAlpha(colorSet.cellBackColorAt(dayOfWeek), alpha);
            // The other-month background mixes the base cell colour with the title colour using
            // weights 16 and 1. Unlike the other branches, it does not apply the layout's alpha.
            cell_back_color = blendWeighted(colorSet.cell_back_color, colorSet.title_color, 16, 1);
        } else {
            cell_back_color = withAlpha(colorSet.cellBackColorAt(dayOfWeek), alpha);
        }

        if (selected) {
            layout.titlePaint.setStrokeWidth(2);
        } else {
            layout.titlePaint.setStrokeWidth(1);
        }

        final int cell_day_text_color;
        // Today's number always uses the base colour, whatever its month or holiday state.
        if (today) {
            cell_day_text_color = colorSet.day_number_color_base.intValue();
        } else if (month != null && month != date.getMonth() && numRows != 1) {
            // 他の月の部分
            if (events != null && events.hasHoliday) {
                // Other-month numbers are blended with this cell's background using weights 7 and
                // 3, which mutes them against the grey background.
                cell_day_text_color = blendWeighted(cell_back_color, colorSet.holiday_title_color, 7, 3);
            } else {
                cell_day_text_color = blendWeighted(cell_back_color, colorSet.dayNumberColorAt(dayOfWeek), 7, 3);
            }
        } else {
            if (events != null && events.hasHoliday) {
                cell_day_text_color = colorSet.holiday_title_color;
            } else {
                cell_day_text_color = colorSet.dayNumberColorAt(dayOfWeek);
            }
        }

        // Only the paints are changed. Drawing the cell is left to the caller.
        layout.backgroundPaint.setColor(cell_back_color);
        layout.titlePaint.setColor(cell_day_text_color);
    }
}
