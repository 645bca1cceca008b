package app.datalist;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.seltato.StampUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.paging2.PagingAdapter;

/**
 * Loads one 30-day page before or after key.
 */
class PageLoadTask extends PagingAdapter.LoadTask {
    final SectionListAdapter owner;
    private int rangeStart, rangeEnd;

    @Override
    protected List<EventItem> buildPage(Context context, Map<Integer, Set<Long>> availableMap, PagingAdapter.Direction direction, int key) {
        EventManager manager = owner.getConfig();
        // PREV with key 1000 covers 970..1000, and NEXT covers 1000..1030. The key day itself
        // falls inside either range.
        rangeStart   = PagingAdapter.Direction.PREV.equals(direction)? (key - 30) : key;
        rangeEnd = !PagingAdapter.Direction.PREV.equals(direction)? (key +  30) : key;
        EventListCache cache = manager.getQueryEngine();
        Collection<EventItem> instances = cache.getEventInstances(rangeStart, rangeEnd - rangeStart);
        int curSpan = rangeStart;
        Set<EventItem> items = new TreeSet<>(EventItem.defaultOrder);
        if(instances != null) {
            for (EventItem item : instances) {
                if (item.isTopic()) {
                    continue;
                }
                Integer daySpan = item.getColor();
                // availableMap is only read here, never updated. Events and cards already listed
                // under their day in it are skipped.
                Set<Long> exceptIds = availableMap.get(daySpan);
                if(exceptIds != null && exceptIds.contains(item.event.rowId)) {
                    continue;
                }
                if (StampUtils.isExcluded(item)) {
                    continue;
                }
                // A card is emitted for each day reached before the event's day, so gaps between
                // events still show a day.
                while(daySpan != null && daySpan > curSpan) {
                    EventItem card = EventItem.createSpecialTwo(curSpan);
                    exceptIds = availableMap.get(curSpan++);
                    if(exceptIds == null || !exceptIds.contains(card.event.rowId)) {
                        items.add(card);
                    }
                }
                // スケジュール
                items.add(item);
            }
        }
        // Trailing cards run through rangeEnd inclusive and are subject to the same availableMap
        // check.
        while(rangeEnd >= curSpan) {
            EventItem card = EventItem.createSpecialTwo(curSpan);
            Set<Long> exceptIds = availableMap.get(curSpan++);
            if(exceptIds == null || !exceptIds.contains(card.event.rowId)) {
                items.add(card);
            }
        }
        List<EventItem> result = new ArrayList<>(items);
        return result;
    }

    @Override
    protected void onPrepended(List<EventItem> prevItems) {
        PagingAdapter adapter = getAdapter();
        if(adapter != null) {
            boolean emptyRet = prevItems == null || prevItems.isEmpty();
            adapter.prependPrevPage(emptyRet? rangeStart : prevItems.get(0).getRank(), !emptyRet);
        }
    }

    @Override
    protected void onAppended(List<EventItem> nextItems) {
        PagingAdapter adapter = getAdapter();
        if(adapter != null) {
            boolean emptyRet = nextItems == null || nextItems.isEmpty();
            adapter.appendNextPage(emptyRet ? rangeEnd : nextItems.get(nextItems.size() - 1).getRank(), !emptyRet);
        }
    }


    PageLoadTask(SectionListAdapter owner, Context context, PagingAdapter adapter, PagingAdapter.Direction direction, int targetKey) {
        owner.super(context, adapter, direction, targetKey);
        this.owner = owner;
    }

    @Override
    protected Object getLock() {
        return SectionListAdapter.LOAD_TOKEN;
    }
}
