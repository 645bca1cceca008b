package app.datalist;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.seltato.StampUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.calendar.view2.EventItem;
import app.paging2.EventListAdapter;
import app.paging2.PagingAdapter;

/**
 * Fills the range between the current prev and next keys the same way JumpLoadTask does, without
 * scrolling afterwards.
 */
class InitialLoadTask extends PagingAdapter.PageBounds {
    final SectionListAdapter owner;

    @Override
    protected Set<EventItem> loadItems(Context context) {
        int rangeStart = getPrevKey();
        int rangeEnd = getNextKey();
        int curSpan = rangeStart;
        EventManager manager = owner.getConfig();
        Set<EventItem> items = new TreeSet<>(EventItem.defaultOrder);
        Map<Integer, Set<Long>> dayFilter = new HashMap<>();
        // The second argument is the span length, rangeEnd - rangeStart, not an end day.
        Collection<EventItem> instances = manager.getQueryEngine().getEventInstances(rangeStart, rangeEnd - rangeStart);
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
                if (StampUtils.isExcluded(item)) {
                    continue;
                }
                if (exceptIds == null) {
                    exceptIds = new HashSet<>();
                }
                exceptIds.add(item.event.rowId);
                dayFilter.put(daySpan, exceptIds);
                // Emits a card for each skipped day before the event, unless that day already
                // holds the card's rowId.
                while (daySpan != null && daySpan > curSpan) {
                    EventItem card = EventItem.createSpecialTwo(curSpan);
                    exceptIds = dayFilter.get(curSpan++);
                    if (exceptIds == null || !exceptIds.contains(card.event.rowId)) {
                        items.add(card);
                    }
                }
                // スケジュール
                items.add(item);
            }
        }
        // Cards continue through rangeEnd inclusive, so every day in range appears even when no
        // events come back.
        while(rangeEnd >= curSpan) {
            EventItem card = EventItem.createSpecialTwo(curSpan++);
            items.add(card);
        }
        return items;
    }

    @Override
    protected void deliverItems(Set<EventItem> items) {
        // Items are delivered before the prev and next keys are recorded.
        super.deliverItems(items);
        EventListAdapter adapter = getAdapter();
        if(adapter instanceof PagingAdapter) {
            ((PagingAdapter) adapter).addPrevPage(getPrevKey());
            ((PagingAdapter) adapter).addNextPage(getNextKey());
        }
    }

    InitialLoadTask(SectionListAdapter owner, Context context, PagingAdapter adapter) {
        owner.super(context, adapter);
        this.owner = owner;
    }

    @Override
    protected Object getLock() {
        return SectionListAdapter.LOAD_TOKEN;
    }
}
