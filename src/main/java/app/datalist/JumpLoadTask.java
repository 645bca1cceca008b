/*
 * Background load for the section list that rebuilds a window around one day, from 30 days before
 * it to 30 days after. It queries event instances for that range and drops topics, target-calendar
 * items and repeats of the same event on the same day. It also inserts one special day card per
 * day of the window, so days without events still show. On the result it scrolls the owner to the
 * day without animation and records the window edges as the keys for loading earlier and later
 * pages.
 */
package app.datalist;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.seltato.StampUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.paging2.EventListAdapter;
import app.paging2.PagingAdapter;
import app.util.TzDateTime;

class JumpLoadTask extends PagingAdapter.PageBounds {
    final SectionListAdapter owner;
    final int day;
    private int rangeStart, rangeEnd;

    @Override
    protected Set<EventItem> loadItems(Context context) {
        EventManager manager = owner.getConfig();
        TzDateTime dt = new TzDateTime();
        dt.setTimeOfDay(day);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dt.getMillis(false));
        // Calendar arithmetic keeps the 30-day shifts correct across month ends. Both edges are
        // converted back to Julian days with the day's own UTC offset.
        cal.add(Calendar.DAY_OF_MONTH, -30);
        rangeStart = TzDateTime.getJulianDayWithOffset(cal.getTimeInMillis(), dt.utcOffset);
        cal.add(Calendar.DAY_OF_MONTH, 60);
        rangeEnd = TzDateTime.getJulianDayWithOffset(cal.getTimeInMillis(), dt.utcOffset);
        int curSpan = rangeStart;
        Set<EventItem> items = new TreeSet<>(EventItem.defaultOrder);
        // For each day key (the getColor value), the row ids already kept, so an event shows only
        // once per day.
        Map<Integer, Set<Long>> dayFilter = new HashMap<>();
        EventListCache cache = manager.getQueryEngine();
        Collection<EventItem> instances = cache.getEventInstances(rangeStart, rangeEnd - rangeStart);
        if(instances != null) {
            for (EventItem item : instances) {
                if (item.isTopic()) {
                    continue;
                }
                Integer daySpan = item.getColor();
                Set<Long> exceptIds = dayFilter.get(daySpan);
                if (exceptIds != null && exceptIds.contains(item.event.rowId)) {
                    continue;
                }
                if (StampUtils.isTargetCalendar(item)) {
                    continue;
                }
                if (exceptIds == null) {
                    exceptIds = new HashSet<>();
                }
                exceptIds.add(item.event.rowId);
                dayFilter.put(daySpan, exceptIds);
                // Emits cards for every day before this item's day that is not yet covered. With
                // rangeStart 100 and an item on day 102, cards for 100 and 101 are added and
                // curSpan stops at 102, so day 102's card comes from a later item or from the
                // final loop.
                while (daySpan != null && daySpan > curSpan) {
                    EventItem card = EventItem.createSpecialTwo(curSpan);
                    // Reads the filter of the card's day before curSpan advances. A card whose row
                    // id was already kept for that day is skipped.
                    exceptIds = dayFilter.get(curSpan++);
                    if (exceptIds == null || !exceptIds.contains(card.event.rowId)) {
                        items.add(card);
                    }
                }
                // スケジュール
                items.add(item);
            }
        }
        // Adds cards from curSpan through rangeEnd inclusive, so trailing days without events
        // still get a card.
        while(rangeEnd >= curSpan) {
            EventItem card = EventItem.createSpecialTwo(curSpan++);
            items.add(card);
        }
        return items;
    }

    @Override
    protected void onResult(Set<EventItem> items) {
        super.onResult(items);
        EventListAdapter adapter = getOwner();
        if(adapter instanceof SectionListAdapter) {
            ((SectionListAdapter)adapter).scrollToDay(day, false);
        }
        if(adapter instanceof PagingAdapter) {
            ((PagingAdapter) adapter).addPrevPage(rangeStart);
            ((PagingAdapter) adapter).addNextPage(rangeEnd);
        }
    }

    JumpLoadTask(SectionListAdapter owner, Context context, PagingAdapter adapter, int day) {
        owner.super(context, adapter);
        this.owner = owner;
        this.day = day;
    }

    @Override
    protected Object getLock() {
        // Shares the SectionListAdapter lock, so tasks that lock on the same token are serialized
        // with this one.
        return SectionListAdapter.LOAD_TOKEN;
    }
}
