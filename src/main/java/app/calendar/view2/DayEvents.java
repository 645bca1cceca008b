/*
 * Collects the events of one day, keyed by that day, in the sorted set inherited from
 * ExpiringCache, ordered by EventItem.defaultOrder. Each addEvent call first updates per-day
 * summaries: the icon list, the first mark text, the holiday and diary flags, and four hour
 * bounds. It then inserts the item into the set. The bounds are whole hours derived from minute
 * values. 2160 (36 hours) and -1 serve as "no value" sentinels that leave a bound unchanged.
 */
package app.calendar.view2;

import android.util.Log;

import app.astro.EventDisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DayEvents extends ExpiringCache<Integer, EventItem> {
    public List<EventIconItem> icons = new ArrayList<>();
    public String markText;
    public String label = null;
    public Integer dayColor;
    public Float fontScale;


    public boolean hasHoliday;
    public boolean hasDiary;

    public Integer earliestStartHour;
    public Integer latestEndHour;
    public Integer latestStartHour;
    public Integer earliestEndHour;

    public DayEvents(int day) {
        super(day);
    }

    /**
     * Minutes turn into hours by floor for the start side and ceil for the end side. For example,
     * 570 gives 9, and 1050 gives ceil(17.5) = 18.
     */
    private void updateHours(int minDay, int maxDay, int minHour, int maxHour) {
        // The sentinel 2160 leaves earliestStartHour unchanged.
        if (minDay < 36 * 60) {
            earliestStartHour = earliestStartHour == null ? minDay / 60 : Math.min(earliestStartHour, minDay / 60);
        }

        // A value of -1 leaves latestEndHour unchanged.
        if (maxDay >= 0) {
            int end = (int) Math.ceil(maxDay / 60.0);
            latestEndHour = latestEndHour == null ? end : Math.max(latestEndHour, end);
        }

        // Diary items pass 2160 and -1 for the last two values, so they never move latestStartHour
        // or earliestEndHour.
        if (minHour < 36 * 60) {
            latestStartHour = latestStartHour == null ? minHour / 60 : Math.min(latestStartHour, minHour / 60);
        }

        if (maxHour >= 0) {
            int end = (int) Math.ceil(maxHour / 60.0);
            earliestEndHour = earliestEndHour == null ? end : Math.max(earliestEndHour, end);
        }
    }

    private void collect(EventItem item) {
        // Icons come only from items for which isAllDay (hasIconOrMark) holds and that are not
        // system entries. Null icons are skipped.
        if ((item.isAllDay()) && (!item.isSystemEntry())) {
            EventIconItem icon = item.getIconAndMark();
            if (icon != null) {
                icons.add(icon);
            }
        }

        // The first qualifying item sets markText, and later items cannot replace it.
        if (markText == null && !item.isAllDay()) {
            if (EventDisplayUtils.hasDisplayImage(item.event)) {
                if (item.matchesFlag(getDay())) {
                    EventDisplayUtils.DisplayInfo info = EventDisplayUtils.getDisplayInfo(item.event);
                    markText = info.imageUrl;
                }
            }
        }

        if (!item.isSystemEntry()) {
            // isDone reads the event's holiday flag, so a done item marks the whole day as a
            // holiday.
            if (item.isDone()) {
                hasHoliday = true;
            } else if (!hasDiary && item.isDiary()) {
                hasDiary = true;
            }
        }
    }

    public void addEvent(EventItem item) {
        collect(item);

        // The first value comes from getEndTime and is capped at 2160. Without a value it stays at
        // the sentinel.
        int eventEndHour = 36 * 60;
        if ((item.hasEndTime()) && (item.getEndTime().intValue() < eventEndHour)) {
            eventEndHour = item.getEndTime().intValue();
        }

        int eventStartHour = -1;
        // The second value comes from getStartTime. Negative or missing values stay -1.
        if ((item.hasStartTime()) && (item.getStartTime().intValue() > -1)) {
            eventStartHour = item.getStartTime().intValue();
        }

        // 日記以外の予定だけで時間帯の範囲を求める
        // Diary entries are kept out of the ranges used for latestStartHour and earliestEndHour.
        int minHour = item.isDiary() ? 36 * 60 : eventEndHour;
        int maxHour = item.isDiary() ? -1 : eventStartHour;

        updateHours(eventEndHour, eventStartHour, minHour, maxHour);

        // The TreeSet treats an item that its comparator rates equal to an existing one as a
        // duplicate and refuses it. Because collect and updateHours have already run, that item
        // still counts in the summaries.
        final boolean result = getItems().add(item);
        if(!result) {
            Log.v("EL", String.format("failed to add event: %s %d[%x]", (item.event.title), item.event.rowId, System.identityHashCode(item.event)));
        }
    }

    public List<EventItem> getEvents() {
        // Returns a fresh read-only copy, so callers can iterate it while events are being added.
        return Collections.unmodifiableList(new ArrayList<EventItem>(getItems()));
    }

    public int getEventCount() {
        List<EventItem> events = getEvents();
        // Builds a full copy on every call just to count the items.
        return events == null ? 0 : events.size();
    }

    public int getDay() {
        return key;
    }

    @Override
    protected Comparator<EventItem> createComparator() {
        // The base class calls this from its field initializer before this class's fields exist,
        // so it may return only a static value such as defaultOrder.
        return EventItem.defaultOrder;
    }
}
