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
 * Loads one 30-day page next to the current range in the requested direction.
 */
class PageLoadTask extends PagingAdapter.LoadTask {

	/** owner. */
	final SectionedDataListAdapter owner;

	private int start;

	private int end;

	@Override
	protected List<EventItem> loadItems(Context context, Map<Integer, Set<Long>> exceptIds, PagingAdapter.Direction direction, int base) {
		// load events range
		EventManager manager = owner.getDataSource();
		// PREV covers base to base+30. NEXT covers base-30 to base. Example: base 100 gives
		// 100..130 for PREV and 70..100 for NEXT.
		this.end = (PagingAdapter.Direction.PREV.equals(direction)? base+30: base);
		this.start = (!PagingAdapter.Direction.PREV.equals(direction)? base-30: base);
		EventListCache queryEngine = manager.getQueryEngine();
		Collection<EventItem> cursor = queryEngine.getEventInstances(start, this.end - this.start);
		if(cursor != null) {
			Set<EventItem> sorted = new TreeSet<EventItem>(EventItem.reverseBaseOrder);
			for(EventItem item : cursor) {
				if(item.isDiary() && !StampUtils.isTargetCalendar(item)) {
					// check except
					boolean skip = false;
					// exceptIds maps a getColor() key to event ids. A matching item is left out of
					// this page.
					Set<Long> exceptEventIds = exceptIds.get(item.getColor());
					if(exceptEventIds != null) {
						if(exceptEventIds.contains(item.event.eventId)) {
							skip = true;
						}
					}
					if(!skip) {
						sorted.add(item);
					}
				}
			}
			// The returned list keeps reverseBaseOrder.
			return new ArrayList<EventItem>(sorted);
		}
		return null;
	}

	@Override
	protected void onAppended(List<EventItem> appendedItems) {
		PagingAdapter adapter = getAdapter();
		if(adapter != null) {
			boolean appendedEmpty = appendedItems == null || appendedItems.isEmpty();
			// The next boundary is the rank of the last appended item. It falls back to start when
			// nothing came back, and the flag is then false.
			adapter.appendNextPage(appendedEmpty ? start: appendedItems.get(appendedItems.size() - 1).getRank(), !appendedEmpty);
		}
	}

	@Override
	protected void applyNextBoundary(List<EventItem> appendedItems) {
		PagingAdapter adapter = getAdapter();
		if(adapter != null) {
			boolean appendedEmpty = (appendedItems == null) || appendedItems.isEmpty();
			// The prev boundary is the rank of the first item, or end when the page is empty.
			adapter.prependPrevPage(appendedEmpty ? end: appendedItems.get(0).getRank(), !appendedEmpty);
		}
	}


	PageLoadTask(SectionedDataListAdapter owner, Context context, PagingAdapter adapter, PagingAdapter.Direction direction, int offsetRank) {
		owner.super(context, adapter, direction, offsetRank);
		this.owner = owner;
	}

	@Override
	protected Object getLockObject() {
		return SectionedDataListAdapter.LOCK;
	}
}
