/*
 * Each row is built by one of the static factories, which picks the Kind and the CalendarId.
 * Calendar and tag rows take their calendar type from the caller, holiday and Google rows fix it,
 * and the five built-in calendars use shared ids from CalendarId with a localized name read
 * through the Context. After construction only name, nameResId, checked and color can change;
 * kind, owner and calendarId are final.
 */
package app.list.item;

import android.content.Context;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;

import db.CalendarType;

/**
 * One row of a calendar set list: a calendar, one of its tags, a holiday or anniversary calendar,
 * or a Google calendar. owner is the calendar whose set the row belongs to; checked and color are
 * the row's state in that set.
 */
public class CalendarListItem {

    /**
     * ALL marks an ordinary calendar row, but ActionItem also builds its header and add-new rows
     * with ALL, so kind alone does not tell them apart.
     */
    public enum Kind {
        ALL,
        TAG,
        HOLIDAY,
        ROKUYO,
        OLDCAL,
        ISLAMICCAL,
        WEEKNUM,
        MOONAGE,
        GOOGLE,
    }

    public final Kind kind;
    public final CalendarId owner;
    public final CalendarId calendarId;
    public String name;
    /** A header's title as a string resource; null when the name is used. */
    public Integer nameResId;
    public boolean checked;
    public int color;

    /**
     * Protected so that subclasses such as ActionItem can build rows with no name, no colour and
     * checked false.
     */
    protected CalendarListItem(Kind kind, CalendarId owner, CalendarId calendarId, String name, boolean checked, int color) {
        this.kind = kind;
        this.owner = owner;
        this.calendarId = calendarId;
        this.name = name;
        this.checked = checked;
        this.color = color;
    }

    /**
     * The calendarType and calendarId together form the row's CalendarId; the context is not read
     * here.
     */
    public static CalendarListItem createCalendar(Context context, CalendarId owner, Long calendarId, String calendarType, String name, boolean checked, int color) {
        return new CalendarListItem(Kind.ALL, owner, new CalendarId(calendarType, calendarId), name, checked, color);
    }

    /** A tag row keeps its calendar's id; name is the tag. */
    public static CalendarListItem createTag(Context context, CalendarId owner, Long calendarId, String calendarType, String tag, boolean checked, int color) {
        // Since a tag row shares its calendar's id, two rows can hold equal calendarId values, and
        // only kind and name separate them.
        return new CalendarListItem(Kind.TAG, owner, new CalendarId(calendarType, calendarId), tag, checked, color);
    }

    public static CalendarListItem createHoliday(Context context, CalendarId owner, Long calendarId, String name, boolean checked, int color) {
        return new CalendarListItem(Kind.HOLIDAY, owner, new CalendarId(CalendarType.NATIONAL_HOLIDAY, calendarId), name, checked, color);
    }

    public static CalendarListItem createGoogle(Context context, CalendarId owner, Long calendarId, String name, boolean checked, int color) {
        return new CalendarListItem(Kind.GOOGLE, owner, new CalendarId(CalendarType.GOOGLE_CALENDARS, calendarId), name, checked, color);
    }

    /**
     * This and the next four factories read their name from string resources, so the context must
     * not be null.
     */
    public static CalendarListItem createRokuyo(Context context, CalendarId owner, boolean checked, int color) {
        return new CalendarListItem(Kind.ROKUYO, owner, CalendarId.rokuyoCalendarId, context.getString(R.string.calendar_rokuyo), checked, color);
    }

    public static CalendarListItem createOldCal(Context context, CalendarId owner, boolean checked, int color) {
        return new CalendarListItem(Kind.OLDCAL, owner, CalendarId.oldCalendarId, context.getString(R.string.calendar_oldcal), checked, color);
    }

    public static CalendarListItem createIslamicCal(Context context, CalendarId owner, boolean checked, int color) {
        return new CalendarListItem(Kind.ISLAMICCAL, owner, CalendarId.islamicCalendarId, context.getString(R.string.calendar_islamiccal), checked, color);
    }

    public static CalendarListItem createWeekNum(Context context, CalendarId owner, boolean checked, int color) {
        return new CalendarListItem(Kind.WEEKNUM, owner, CalendarId.weekNumCalendarId, context.getString(R.string.calendar_weeknum), checked, color);
    }

    public static CalendarListItem createMoonAge(Context context, CalendarId owner, boolean checked, int color) {
        return new CalendarListItem(Kind.MOONAGE, owner, CalendarId.moonAgeCalendarId, context.getString(R.string.calendar_moonage), checked, color);
    }
}
