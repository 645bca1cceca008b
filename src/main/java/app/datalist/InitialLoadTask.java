package app.datalist;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.seltato.StampUtils;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.Collection;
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
 */
class InitialLoadTask extends PagingAdapter.PageBounds {

	/** owner. */
	final SectionedDataListAdapter owner;

	private int start;

	private int end;

	@Override
	protected Set<EventItem> loadItems(Context context) {
		QuatefenContract.Event event = EventPersistence.getLatestDiaryEvent(context);
		TzDateTime tmp = new TzDateTime();
		tmp.setNow();
		int defaultBase;
		if(event!=null && event.startTime != null) {
			long dtStartMillis = event.startTime;
			// event.priority divided by 1000 is used as the offset. When priority is null, the
			// current offset from tmp is used.
			defaultBase = TzDateTime.getJulianDayWithOffset(dtStartMillis,
					event.priority!=null? event.priority / 1000: tmp.utcOffset);
		} else {
			defaultBase = DateTimeUtil.getTodayJulianDay();
		}
		// load events range
		EventManager manager = owner.getDataSource();
		this.end = defaultBase;
		// Example: a base of 2460000 gives start 2459970 and a query length of 30.
		this.start = defaultBase - 30;
		EventListCache queryEngine = manager.getQueryEngine();
		Collection<EventItem> cursor = queryEngine.getEventInstances(start, this.end - this.start);
		if(cursor != null) {
			// Sorted by reverseBaseOrder. Items the comparator considers equal are kept once.
			Set<EventItem> itemSet = new TreeSet<EventItem>(EventItem.reverseBaseOrder);
			for(EventItem item : cursor) {
				if(item.isDiary() && !StampUtils.isTargetCalendar(item)) {
					itemSet.add(item);
				}
			}
			return itemSet;
		}
		// A null query result is passed on as null.
		return null;
	}

	@Override
	protected void deliverResult(Set<EventItem> result) {
		super.deliverResult(result);
		EventListAdapter adapter = getAdapter();
		if(adapter instanceof PagingAdapter) {
			PagingAdapter pagingAdapter = ((PagingAdapter)adapter);
			// The prev key is end and the next key is start. PageLoadTask continues PREV pages
			// upward from end and NEXT pages downward from start.
			pagingAdapter.addPrevPage(end);
			pagingAdapter.addNextPage(start);
		}
	}

	InitialLoadTask(SectionedDataListAdapter owner, Context context, PagingAdapter adapter) {
		owner.super(context, adapter);
		this.owner = owner;
	}

	@Override
	protected Object getLockObject() {
		return SectionedDataListAdapter.LOCK;
	}
}
