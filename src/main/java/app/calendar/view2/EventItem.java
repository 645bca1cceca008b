/*
 * Wraps an EventData for the calendar views with a display title, a calendar id, a sort rank and a
 * placeholder flag. Many yes/no queries delegate to EventDisplayUtils or EventKind on the wrapped
 * event, and several of them read helpers or fields that differ from the method name. Four
 * comparators order items: defaultOrder by calendar id, rank, days and minutes, ending in
 * EventTimeRange.instanceOrder; reverseBaseOrder by negated instanceOrder; and chronologicalOrder
 * with its negation. The factories make placeholder items for a day, with negative ids telling
 * their variants apart. The constructor fills a missing title with a localized "no_title" string
 * cached in static fields shared by every instance.
 */
package app.calendar.view2;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

import app.astro.EventDisplayUtils;
import app.event.recur.EventData;
import app.event.recur.EventTimeRange;
import app.util.LegacyTimeFormat;
import app.util.SharedApplication;
import app.util.TzDateTime;
import calendar.model.EventKind;
import calendar.model.EventSource;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

public class EventItem {
    public enum Priority {
        Normal,
        Important,
        ToDo;
    }

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * デフォルトの比較順序
     */
    public static final Comparator<EventItem> defaultOrder  = new DefaultComparator();
    /**
     * 命令順の逆順
     */
    public static final Comparator<EventItem> reverseBaseOrder  = new ReversedComparator();
    /**
     * 閲覧ならびの比較順序
     */
    public static final Comparator<EventItem> chronologicalOrder = new Comparator<EventItem>() {
        // Reversed natural order with nulls last, so newer values come first. For example, 2000
        // sorts before 1000, and null sorts after both.
        private final Ordering<Long> ordering = Ordering.natural().reverse().nullsLast();
        // The ids may be null (externalId is read from no column; the app's own calendars have no
        // sync id), and pass as the last.
        private final Ordering<String> ids = Ordering.<String>natural().nullsLast();

        @Override
        public int compare(EventItem lhs, EventItem rhs) {
            // The keys are the sync modification time (newest first), the calendar sync id, the
            // external id, beginMillis (latest first) and syncId. Ids sort ascending with nulls
            // last.
            int result = ComparisonChain.start()
                    .compare(lhs.event.calendarSyncLastModified, rhs.event.calendarSyncLastModified, ordering)
                    .compare(lhs.event.calendarSyncId, rhs.event.calendarSyncId, ids)
                    .compare(lhs.event.externalId, rhs.event.externalId, ids)
                    .compare(lhs.event.beginMillis, rhs.event.beginMillis, ordering)
                    .compare(lhs.event.syncId, rhs.event.syncId, ids)
                    .result();
            if(result == 0) {
                // Items that tie on every sync key fall back to the day-grid order.
                result = defaultOrder.compare(lhs, rhs);
            }
            return result;
        }
    };
    /**
     * 閲覧ならびの逆順
     */
    public static final Comparator<EventItem> reverseChronologicalOrder = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem lhs, EventItem rhs) {
            // Negates every key, including the defaultOrder fallback.
            return chronologicalOrder.compare(lhs, rhs) * -1;
        }
    };

    public Integer calendarId;
    public EventData event;
    public Priority priority = Priority.Normal;
    /**
     * MAX_VALUE puts unranked items after ranked ones, such as weather at rank 1, within the same
     * calendar id.
     */
    public int sortRank = Integer.MAX_VALUE;
    private String displayName;
    /**
     * Set by the first getDisplayName call and never cleared, so later changes to the event do not
     * refresh it.
     */
    private String cachedDisplayName;
    public String title;
    public boolean placeholder = false;

    private static String noTitleText;
    private static Locale cachedLocale;

    public static EventItem createBlank(int dayOfYear) {
        EventData e = new EventData();
        EventItem result = new EventItem(e);
        // The day goes into calendarId, which defaultOrder compares first and getColor returns.
        result.calendarId = dayOfYear;
        result.placeholder = true;
        e.beginDay = dayOfYear;
        e.endDay = dayOfYear;
        TzDateTime d = new TzDateTime();
        d.setTimeOfDay(dayOfYear);
        e.beginMillis = d.getMillis(false);
        // Begin and end are the same instant, at the time of day set from dayOfYear.
        e.endMillis = d.getMillis(false);
        e.geolLat = "";
        // -1 marks a blank item. createSpecialTwo and createSpecialThree use -2 and -3 to tell
        // their variants apart. The sort key follows the row id, as for loaded events, since
        // EventTimeRange.instanceOrder compares it.
        e.sortKey = e.rowId = e.id = -1L;
        // Overrides the localized no-title text that the constructor set, because the blank
        // event's title is empty.
        result.title = "";
        // event.title holds an EventSource value. The constructor compares it with QUATEFEN_WEATHER.
        e.type = EventSource.EVENTS.value();
        e.kind = "";
        return result;
    }

    public static EventItem createSpecialTwo(int dayOfYear) {
        EventItem self = createBlank(dayOfYear);
        // sortKey stays equal to the id, just as createBlank keeps them equal.
        self.event.sortKey = self.event.rowId = (self.event.id = -2L);
        return self;
    }

    public static EventItem createSpecialThree(int dayOfYear) {
        EventItem self = createBlank(dayOfYear);
        // Same as createSpecialTwo, with -3 as the marker.
        self.event.sortKey = self.event.rowId = (self.event.id = -3L);
        return self;
    }

    public EventItem(EventData event) {
        super();
        this.event = event;
        if (TextUtils.isEmpty(event.title)) {
            // The text is looked up again only when the default locale changes. If the resource is
            // missing (id 0), cachedLocale stays unset and the previous text, null at first, is
            // used.
            if (cachedLocale == null || !cachedLocale.equals(Locale.getDefault())) {
                Context appContext = SharedApplication.getInstance();
                // Resolved by name at run time, so a missing string gives id 0 rather than an
                // error.
                int id = appContext.getResources().getIdentifier("no_title", "string", appContext.getPackageName());
                if (id > 0) {
                    noTitleText = appContext.getString(id);
                    cachedLocale = Locale.getDefault();
                }
            }
            title = noTitleText;
        } else {
            title = event.title;
        }

        // WEATHER
        if (EventSource.QUATEFEN_WEATHER.value().equals(event.type)) {
            // Only weather events get a rank, which sorts them ahead of other items in the same
            // calendar.
            sortRank = 1;
        }
    }

    public EventItem(EventData event, int calendarId) {
        // Runs the title and rank setup first, then records the calendar id.
        this(event);
        this.calendarId = Integer.valueOf(calendarId);
    }

    private static class DefaultComparator implements Comparator<EventItem> {
        @Override
        public int compare(EventItem lhs, EventItem rhs) {
            // A missing event or calendar id counts as -1, which sorts before any non-negative id.
            // Each missing day or minute below is treated the same way.
            int a = lhs.event != null && lhs.calendarId != null ? lhs.calendarId : -1;
            int b = rhs.event != null && rhs.calendarId != null ? rhs.calendarId : -1;

            int lhsBegin = -1;
            if (lhs.event != null && lhs.event.beginDay != null) {
                lhsBegin = lhs.event.beginDay.intValue();
            }

            int rhsBegin = -1;
            if (rhs.event != null && rhs.event.beginDay != null) {
                rhsBegin = rhs.event.beginDay.intValue();
            }

            int lhsBeginTime = -1;
            if (lhs.event != null && lhs.event.beginMinute != null) {
                lhsBeginTime = lhs.event.beginMinute.intValue();
            }

            int rhsBeginTime = -1;
            if (rhs.event != null && rhs.event.beginMinute != null) {
                rhsBeginTime = rhs.event.beginMinute.intValue();
            }

            int lhsEnd = -1;
            if (lhs.event != null && lhs.event.endDay != null) {
                lhsEnd = lhs.event.endDay.intValue();
            }

            int rhsEnd = -1;
            if (rhs.event != null && rhs.event.endDay != null) {
                rhsEnd = rhs.event.endDay.intValue();
            }

            int lhsEndTime = -1;
            if (lhs.event != null && lhs.event.endMinute != null) {
                lhsEndTime = lhs.event.endMinute.intValue();
            }

            int rhsEndTime = -1;
            if (rhs.event != null && rhs.event.endMinute != null) {
                rhsEndTime = rhs.event.endMinute.intValue();
            }

            // compareFalseFirst puts real events before placeholders that share a calendar id,
            // rank and begin day.
            int result = ComparisonChain.start()
                    .compare(a, b)
                    .compare(lhs.sortRank, rhs.sortRank)
                    .compare(lhsBegin, rhsBegin)
                    .compareFalseFirst(lhs.placeholder, rhs.placeholder)
                    .compare(lhsBeginTime, rhsBeginTime)
                    .compare(lhsEnd, rhsEnd)
                    .compare(lhsEndTime, rhsEndTime)
                    .result();
            if(result == 0) {
                // Only a full tie reaches the instance order, which compares the events' keys,
                // such as sortKey.
                result = EventTimeRange.instanceOrder.compare(lhs.event, rhs.event);
            }
            return result;
        }
    }

    private static class ReversedComparator implements Comparator<EventItem> {
        @Override
        public int compare(EventItem lhs, EventItem rhs) {
            // Uses only the negated instance order, ignoring calendar, rank and day keys.
            return EventTimeRange.instanceOrder.compare(lhs.event, rhs.event) * -1;
        }
    }

    public int getPosition(int day) {
        return EventDisplayUtils.getDayIndexInSpan(this.event, day);
    }

    public String getDisplayName() {
        if(cachedDisplayName == null) {
            cachedDisplayName = computeDisplayName();
        }
        return cachedDisplayName;
    }

    public String computeDisplayName() {
        return displayName != null ? displayName : EventDisplayUtils.getEventKey(this.event);
    }

    public boolean hasEndTime() {
        // Tests startOffset (begin minute), the same field that getEndTime() returns.
        return this.event.startOffset != null;
    }

    public boolean hasStartTime() {
        // Tests endOffset, the same field that getStartTime returns, so the pair stays consistent.
        return this.event.endOffset != null;
    }

    public boolean isSpanning() {
        return EventDisplayUtils.isAllDay(this.event);
    }

    public boolean isVisibleAt(int day) {
        return EventDisplayUtils.startsOnDay(this.event, day);
    }

    public boolean isPinned() {
        return EventDisplayUtils.isBarStyle(this.event);
    }

    public boolean isTask() {
        return EventKind.TASK.equals(EventKind.valueOfSelf(this.event.kind));
    }

    public boolean isTopic() {
        return EventKind.TOPIC.equals(EventKind.valueOfSelf(this.event.kind));
    }

    public boolean isDone() {
        // Reads the event's holiday flag. DayEvents uses it to set hasHoliday.
        return this.event.holiday != null && this.event.holiday.booleanValue();
    }

    public boolean isComplete() {
        return this.event.complete != null && this.event.complete.booleanValue();
    }

    public boolean hasReminder() {
        // True whenever hasReminders is set, whatever Boolean it holds.
        return this.event.hasReminders != null;
    }

    public boolean isScheduleOrEvent() {
        return EventKind.SCHEDULE.equals(EventKind.valueOfSelf(this.event.kind)) || EventKind.EVENT.equals(EventKind.valueOfSelf(this.event.kind));
    }

    public boolean isAllDay() {
        return EventDisplayUtils.hasIconOrMark(this.event);
    }

    public boolean isRecurring() {
        return EventDisplayUtils.hasNoTitle(this.event);
    }

    public boolean isVisibleOn(int day) {
        return EventDisplayUtils.isMultiDayBar(this.event, day);
    }

    public boolean isImportant() {
        return this.event.important;
    }

    public boolean isHolidayEvent() {
        return EventDisplayUtils.isLineStyle(this.event);
    }

    public boolean isSystemEntry() {
        return EventDisplayUtils.hasNoTitleOrIcon(this.event);
    }

    public boolean isBirthday() {
        return EventDisplayUtils.isImageVisible(this.event);
    }

    public boolean isDisplayTarget() {
        return EventDisplayUtils.isDisplayTarget(this.event);
    }

    public boolean isDiary() {
        return EventKind.DIARY.equals(EventKind.valueOfSelf(this.event.kind));
    }

    public boolean matchesFlag(int day) {
        return EventDisplayUtils.isImageDay(this.event, day);
    }

    public boolean isUntitledSpecial() {
        // True for system entries and for hasNoTitle events. An empty title also counts when the
        // event has an icon or mark or a visible image.
        return (isSystemEntry() || isRecurring()) || (TextUtils.isEmpty(this.event.title) && (isAllDay() || isBirthday()));
    }

    public int getMinutesAt(int day) {
        return EventDisplayUtils.getRemainingDaysInMonth(this.event, day);
    }

    public Integer getEndTime() {
        return this.event.startOffset;
    }

    public Integer getDayInZone(String targetZone) {
        // Fills endOffset from the end time (repeatUntil) on first use and stores it in the event. A
        // happens only when both zones are set and differ.
        if(this.event.endOffset == null && this.event.repeatUntil != null) {
            // Stores the derived minutes into the event, so later getStartTime calls see them too.
            this.event.endOffset = LegacyTimeFormat.minutesOfDay(this.event.repeatUntil);
        }
        if(TextUtils.isEmpty(this.event.endTimeZone)) {
            // Without an event zone, the stored minutes are returned unconverted.
            return this.event.endOffset;
        } else if(this.event.endOffset != null && !targetZone.equals(this.event.endTimeZone)) {
            // Converts the repeatUntil instant into the target zone and takes its minutes of day
            // there.
            Time time = new Time(targetZone);
            time.set(this.event.repeatUntil);
            return Integer.valueOf(LegacyTimeFormat.minutesOfDayFromTime(time));
        }
        // Returned when the zones match, or when no minutes are known.
        return this.event.endOffset;
    }

    public Integer getStartTime() {
        return this.event.endOffset;
    }

    public int getRank() {
        return EventDisplayUtils.getSortPosition(this.event);
    }

    public Integer getLocalDay() {
        // Passes the event's own zone, so the conversion branch never runs. Only the lazy fill of
        // endOffset takes effect.
        return getDayInZone(this.event.endTimeZone);
    }

    public boolean isHidden() {
        return EventDisplayUtils.isFilledBar(this.event);
    }

    public EventIconItem getIconAndMark() {
        // Copies only the non-null icon and mark into a new item. It returns null when no display
        // info exists, and DayEvents skips that case.
        EventDisplayUtils.DisplayInfo s = EventDisplayUtils.getDisplayInfo(this.event);
        if (s != null) {
            EventIconItem result = new EventIconItem();
            if (s.icon != null) {
                result.icon = s.icon;
            }
            if (s.mark != null) {
                result.mark = s.mark;
            }
            return result;
        }
        return null;
    }

    /**
     * Whether the event has a recurrence rule.
     */
    public boolean isRepeating() {
        // Null and empty rules both count as not repeating.
        return !TextUtils.isEmpty(this.event.recurrenceRule);
    }

    public boolean isInDay(int day) {
        return EventDisplayUtils.endsOnDay(this.event, day);
    }

    public Integer getColor() {
        // Prefers the calendar id, then the begin day, then null. For blank items both hold the
        // same day.
        if (calendarId != null) {
            return calendarId;
        } else if (event != null && event.beginDay != null) {
            return event.beginDay;
        }
        return null;
    }
}
