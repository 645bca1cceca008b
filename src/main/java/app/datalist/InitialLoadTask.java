/*
 * Builds the first rows for one of two adapters and then records paging keys on the owning
 * PagingAdapter. The constructor that is called sets exactly one of owner and sectionOwner. That
 * choice decides the item filter, the sort order, the keys reported in onResult and the lock
 * object. Items from a target calendar are dropped in both paths.
 */
package app.datalist;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.seltato.StampUtils;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.astro.DateTimeUtil;
import app.calendar.query.EventPersistence;
import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.paging2.EventListAdapter;
import app.paging2.PagingAdapter;

import app.util.TzDateTime;

/**
 * First load covers the 30 days up to the day of the latest diary event. Without one, it covers
 * the 30 days up to today.
 * For a SectionListAdapter owner it fills the range between the current prev and next keys the
 * same way JumpLoadTask does, without scrolling afterwards.
 */
class InitialLoadTask extends PagingAdapter.PageBounds {

	/** owner, or null when the owner is a SectionListAdapter. */
	final SectionedDataListAdapter owner;

	/** owner, or null when the owner is a SectionedDataListAdapter. */
	final SectionListAdapter sectionOwner;

	/**
	 * First day of the queried range, set in loadItems and reported in onResult as the next key.
	 */
	private int start;

	private int end;

	@Override
	protected Set<EventItem> loadItems(Context context) {
		if (sectionOwner != null) {
			return loadSectionItems(context);
		}
		QuatefenContract.Event event = EventPersistence.getLatestDiaryEvent(context);
		TzDateTime tmp = new TzDateTime();
		tmp.setNow();
		int defaultBase;
		// Uses the latest diary event's day. beginOffset is divided by 1000 before use, and tmp's
		// current utcOffset is used when beginOffset is null.
		if(event!=null && event.begin != null) {
			long dtStartMillis = event.begin;
			defaultBase = TzDateTime.getJulianDayWithOffset(dtStartMillis,
					event.beginOffset!=null? event.beginOffset / 1000: tmp.utcOffset);
		} else {
			defaultBase = DateTimeUtil.getTodayJulianDay();
		}
		// load events range
		EventManager manager = owner.getConfig();
		this.end = defaultBase;
		// Example: a defaultBase of 2460100 queries from day 2460070 for a span of 30.
		this.start = defaultBase - 30;
		EventListCache queryEngine = manager.getQueryEngine();
		Collection<EventItem> cursor = queryEngine.getEventInstances(start, this.end - this.start);
		if(cursor != null) {
			Set<EventItem> itemSet = new TreeSet<EventItem>(EventItem.reverseBaseOrder);
			for(EventItem item : cursor) {
				if(item.isDiary() && !StampUtils.isTargetCalendar(item)) {
					itemSet.add(item);
				}
			}
			return itemSet;
		}
		return null;
	}

	@Override
	protected void onResult(Set<EventItem> result) {
		super.onResult(result);
		EventListAdapter adapter = getOwner();
		// A section owner re-reports the keys it already holds. The other owner records end as the
		// prev key and start as the next key.
		if(adapter instanceof PagingAdapter && sectionOwner != null) {
			((PagingAdapter) adapter).addPrevPage(getPrevKey());
			((PagingAdapter) adapter).addNextPage(getNextKey());
		} else if(adapter instanceof PagingAdapter) {
			PagingAdapter pagingAdapter = ((PagingAdapter)adapter);
			pagingAdapter.addPrevPage(end);
			pagingAdapter.addNextPage(start);
		}
	}

	InitialLoadTask(SectionedDataListAdapter owner, Context context, PagingAdapter adapter) {
		owner.super(context, adapter);
		this.owner = owner;
		this.sectionOwner = null;
	}

	InitialLoadTask(SectionListAdapter owner, Context context, PagingAdapter adapter) {
		owner.super(context, adapter);
		this.owner = null;
		this.sectionOwner = owner;
	}

	@Override
	protected Object getLock() {
		return sectionOwner != null ? SectionListAdapter.LOAD_TOKEN : SectionedDataListAdapter.LOCK;
	}

	private Set<EventItem> loadSectionItems(Context context) {
		// In this path the prev key is the earlier day and the next key the later one.
		int rangeStart = getPrevKey();
		int rangeEnd = getNextKey();
		int curSpan = rangeStart;
		EventManager manager = sectionOwner.getConfig();
		Set<EventItem> items = new TreeSet<>(EventItem.defaultOrder);
		// Maps each day number to the row ids already taken in this load, so a row id repeated on
		// one day is added once.
		Map<Integer, Set<Long>> dayFilter = new HashMap<>();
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
				if (StampUtils.isTargetCalendar(item)) {
					continue;
				}
				if (exceptIds == null) {
					exceptIds = new HashSet<>();
				}
				exceptIds.add(item.event.rowId);
				dayFilter.put(daySpan, exceptIds);
				// Adds a day card for each day from curSpan up to the day before this item,
				// skipping any card whose row id is already recorded for that day. The card for
				// the item's own day waits for a later item or the closing loop, and the TreeSet
				// makes insertion order irrelevant.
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
		// Adds cards for the remaining days through rangeEnd inclusive, without the row-id check.
		// For example, keys 100 and 130 with no instances give 31 cards.
		while(rangeEnd >= curSpan) {
			EventItem card = EventItem.createSpecialTwo(curSpan++);
			items.add(card);
		}
		return items;
	}

}
