/*
 * Loads one more page of rows when the list is paged, then reports the new boundary key to the
 * PagingAdapter. The constructor that is called sets exactly one of owner and sectionOwner. That
 * choice decides the range arithmetic, the filter, the id used for exclusion and the lock. After
 * buildPage, onAppended or onPrepended passes the outer rank of the new rows, or the range edge
 * when none came back, plus whether any rows arrived.
 */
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
 * For a SectionListAdapter owner it loads one 30-day page before or after key, with a day card
 * for each day.
 */
class PageLoadTask extends PagingAdapter.LoadTask {

	/** owner, or null when the owner is a SectionListAdapter. */
	final SectionedDataListAdapter owner;

	/** owner, or null when the owner is a SectionedDataListAdapter. */
	final SectionListAdapter sectionOwner;

	private int start;

	private int end;

	/**
	 * Range used by the section path, kept for onAppended and onPrepended when a page comes back
	 * empty.
	 */
	private int rangeStart, rangeEnd;

	@Override
	protected List<EventItem> buildPage(Context context, Map<Integer, Set<Long>> exceptIds, PagingAdapter.Direction direction, int base) {
		if (sectionOwner != null) {
			return buildSectionPage(context, exceptIds, direction, base);
		}
		// load events range
		EventManager manager = owner.getConfig();
		// PREV queries from base to base+30, and NEXT from base-30 to base. For example, base 500
		// with PREV gives start 500 and end 530, a span of 30.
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
					// exceptIds maps a day number to ids the adapter already holds, so rows
					// repeated across pages are dropped. This path compares event.id.
					Set<Long> exceptEventIds = exceptIds.get(item.getColor());
					if(exceptEventIds != null) {
						if(exceptEventIds.contains(item.event.id)) {
							skip = true;
						}
					}
					if(!skip) {
						sorted.add(item);
					}
				}
			}
			return new ArrayList<EventItem>(sorted);
		}
		return null;
	}

	@Override
	protected void onAppended(List<EventItem> appendedItems) {
		PagingAdapter adapter = getAdapter();
		if(adapter != null && sectionOwner != null) {
			boolean emptyRet = appendedItems == null || appendedItems.isEmpty();
			// An empty page passes rangeEnd and false; otherwise it passes the last row's rank and
			// true.
			adapter.appendNextPage(emptyRet ? rangeEnd : appendedItems.get(appendedItems.size() - 1).getRank(), !emptyRet);
		} else if(adapter != null) {
			boolean appendedEmpty = appendedItems == null || appendedItems.isEmpty();
			adapter.appendNextPage(appendedEmpty ? start: appendedItems.get(appendedItems.size() - 1).getRank(), !appendedEmpty);
		}
	}

	@Override
	protected void onPrepended(List<EventItem> appendedItems) {
		PagingAdapter adapter = getAdapter();
		if(adapter != null && sectionOwner != null) {
			boolean emptyRet = appendedItems == null || appendedItems.isEmpty();
			// Mirrors onAppended, using the first row, or rangeStart for an empty section page and
			// end for the other owner.
			adapter.prependPrevPage(emptyRet ? rangeStart : appendedItems.get(0).getRank(), !emptyRet);
		} else if(adapter != null) {
			boolean appendedEmpty = (appendedItems == null) || appendedItems.isEmpty();
			adapter.prependPrevPage(appendedEmpty ? end: appendedItems.get(0).getRank(), !appendedEmpty);
		}
	}


	PageLoadTask(SectionedDataListAdapter owner, Context context, PagingAdapter adapter, PagingAdapter.Direction direction, int offsetRank) {
		owner.super(context, adapter, direction, offsetRank);
		this.owner = owner;
		this.sectionOwner = null;
	}

	PageLoadTask(SectionListAdapter owner, Context context, PagingAdapter adapter, PagingAdapter.Direction direction, int targetKey) {
		owner.super(context, adapter, direction, targetKey);
		this.owner = null;
		this.sectionOwner = owner;
	}

	@Override
	protected Object getLock() {
		return sectionOwner != null ? SectionListAdapter.LOAD_TOKEN : SectionedDataListAdapter.LOCK;
	}

	private List<EventItem> buildSectionPage(Context context, Map<Integer, Set<Long>> availableMap, PagingAdapter.Direction direction, int key) {
		EventManager manager = sectionOwner.getConfig();
		// The directions are the opposite of the other path: PREV covers key-30 to key, and NEXT
		// covers key to key+30. For example, key 100 with NEXT gives 100 to 130.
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
				// Skips a row whose rowId the adapter already holds for that day.
				Set<Long> exceptIds = availableMap.get(daySpan);
				if(exceptIds != null && exceptIds.contains(item.event.rowId)) {
					continue;
				}
				if (StampUtils.isTargetCalendar(item)) {
					continue;
				}
				// Adds a day card for each day from curSpan up to the day before this item, unless
				// that card's rowId is already held. The card for the item's own day comes later,
				// and the TreeSet makes insertion order irrelevant.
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
		// Finishes the cards through rangeEnd inclusive, with the same held-row check, so a 30-day
		// page spans 31 day numbers.
		while(rangeEnd >= curSpan) {
			EventItem card = EventItem.createSpecialTwo(curSpan);
			Set<Long> exceptIds = availableMap.get(curSpan++);
			if(exceptIds == null || !exceptIds.contains(card.event.rowId)) {
				items.add(card);
			}
		}
		return new ArrayList<>(items);
	}

}
