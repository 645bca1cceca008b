/*
 * Reloads rows for the span a SectionedDataListAdapter already holds, keeping only diary items
 * outside a target calendar. It then reports the same keys back, so the paging bounds stay put.
 */
package app.datalist;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.seltato.StampUtils;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.paging2.EventListAdapter;
import app.paging2.PagingAdapter;

class RangeLoadTask extends PagingAdapter.PageBounds {

	/** owner. */
	final SectionedDataListAdapter owner;

	@Override
	protected Set<EventItem> loadItems(Context context) {
		// load events range
		EventManager manager = owner.getConfig();
		// The prev key is the later day and the next key the earlier one, as InitialLoadTask
		// records them. For example, keys 530 and 500 query 30 days from 500.
		int end = getPrevKey();
		int start = getNextKey();
		EventListCache queryEngine = manager.getQueryEngine();
		Collection<EventItem> cursor = queryEngine.getEventInstances(start, end - start);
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
		if(adapter instanceof PagingAdapter) {
			PagingAdapter pagingAdapter = ((PagingAdapter)adapter);
			pagingAdapter.addPrevPage(getPrevKey());
			// The keys are re-added unchanged, and a null result from the query engine is passed
			// straight to super.onResult.
			pagingAdapter.addNextPage(getNextKey());
		}
	}

	RangeLoadTask(SectionedDataListAdapter owner, Context context, PagingAdapter adapter) {
		owner.super(context, adapter);
		this.owner = owner;
	}

	@Override
	protected Object getLock() {
		return SectionedDataListAdapter.LOCK;
	}
}
