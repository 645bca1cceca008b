/*
 * Paged list of diary events grouped under one header per day. reload starts an InitialLoadTask,
 * refresh2 starts a RangeLoadTask over the keys already held, and a page request starts a
 * PageLoadTask. The refresh-pending flag and the direction set by fetchSection stop these from
 * overlapping. setLoading rebuilds two parallel arrays, the position where each day starts and
 * that day's first item, which back header views, header ids and index lookups.
 */
package app.datalist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import agreement.ContentViewBinder;
import agreement.SectionViews;

import app.astro.DateTimeUtil;
import app.calendar.view2.EventItem;
import app.listing.SectionAdapter;
import app.paging2.PagingAdapter;
import app.paging2.Reloadable;

public class SectionedDataListAdapter extends PagingAdapter implements Reloadable {

	/**
	 * Shared through getLock by every load task started for this adapter type.
	 */
	static final Object LOCK = new Object();

	/**
	 * Start position of each day in ascending order, parallel to sectionItems; null until the
	 * first index build.
	 */
	private int[] sectionPositions = null;

	private EventItem[] sectionItems = null;

	public SectionedDataListAdapter(Context context) {
		super(context);
	}

	private void fetchSection(Direction direction, Integer key) {
		if(isRefreshPending()) {
			return;
		}
		// Only one page load runs at a time, and a direction that is already set means one is in
		// flight.
		if(isDirectionSet()){
			return;
		}
		setDirection(direction);
		new PageLoadTask(this, getContext(), this, direction, key).execute();
	}

	private void setSectionIndex(List<Integer> positions, List<EventItem> items) {
		// Mismatched lists clear the index. The new arrays are filled as locals and stored only
		// once they are complete.
		if(positions.size() != items.size()) {
			sectionPositions = null;
			sectionItems = null;
			return;
		}
		int size = positions.size();
		int[] sectionPositions = new int[size];
		EventItem[] sectionItems = new EventItem[size];
		for(int i=0; i<size; i++) {
			sectionPositions[i] = positions.get(i);
			sectionItems[i] = items.get(i);
		}
		this.sectionPositions = sectionPositions;
		this.sectionItems = sectionItems;
	}

	@Override
	public void reload(){
		// A reload requested during a load is remembered as pending rather than dropped. refresh2()
		// below drops it instead.
		if(isRefreshPending()) {
			setRebindPending();
			return;
		}
		setRefreshPending();
		new InitialLoadTask(this, getContext(), this).execute();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getInflater().inflate(
					SectionViews.getLayoutResId(), null, false);
		}
		final EventItem item = getSectionItem(position);
		// The section item's getColor value is formatted as a Julian day for the title and the
		// relative label.
		final Integer alphaColor = (item==null? null: item.getColor());
		{
			TextView view = (TextView) convertView.findViewById(R.id.section_title);
			if(view != null) {
				view.setText(alphaColor== null? "": DateTimeUtil.formatJulianDay(convertView.getContext(), alphaColor));
			}
		}
		{
			TextView view = (TextView) convertView.findViewById(R.id.section_note);
			if(view != null) {
				view.setText(alphaColor== null? "": DateTimeUtil.getRelativeDayLabel(getContext(), alphaColor));
			}
		}
		ContentViewBinder.scaleView(convertView);
		if(alphaColor!=null) {
			final int colorValue = (int)alphaColor;
			final WeakReference<View> viewRef = new WeakReference<View>(convertView);
			// The tag records which day this view shows, so the callback below can tell whether
			// the view has since been reused.
			convertView.setTag(R.id.vtag_item, colorValue);
			// 表示カレンダーチェック
			boolean isVisible = getConfig().isCalendarVisible(colorValue,
			new Runnable() {
				@Override
				public void run() {
					final View refView = viewRef.get();
					final Object tag = refView == null ? null : refView.getTag(R.id.vtag_item);
					// Recolours only if the view still exists and is still tagged with the same
					// day; otherwise the late result is dropped.
					if(tag != null && tag instanceof Integer && tag.equals(colorValue)) {
						boolean isVisible2 = getConfig().isCalendarVisible(colorValue, null);
						SectionViews.applySectionColors(refView, colorValue, isVisible2);
					}
				}
			});
			SectionViews.applySectionColors(convertView, colorValue, isVisible);
		} else {
			convertView.setTag(R.id.vtag_item, null);
		}
		return convertView;
	}

	@Override
	public void refresh2() {
		// Unlike reload, a call made during a load is simply ignored.
		if(isRefreshPending()) {
			return;
		}
		setRefreshPending();
		new RangeLoadTask(this, getContext(), this).execute();
	}

	@Override
	public int getPositionForSection(int section) {
		int count = sectionPositions==null? 0: sectionPositions.length;
		if(count==0) {
			return 0;
		}
		// Out-of-range sections are clamped. With 3 sections, 5 maps to section 2 and -1 to
		// section 0.
		if(section >= count) {
			section = count - 1;
		} else if(section < 0) {
			section = 0;
		}
		return sectionPositions[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		if(sectionPositions == null) {
			return 0;
		}
		int sections = sectionPositions.length;
		// Returns the last section starting at or before position. For example, starts 0, 2, 5
		// with position 3 give 1, and a position before the first start gives -1.
		for(int i=0; i<sections; i++) {
			if(position < sectionPositions[i]) {
				return i - 1;
			}
		}
		return sections - 1;
	}

	@Override
	protected void setLoading(boolean prev, boolean next) {
		int count = getCount();
		List<Integer> sectionPositions = new ArrayList<Integer>();
		List<EventItem> sectionItems = new ArrayList<EventItem>();
		Integer last = null;
		// Example: days 10, 10, 9, null, 9, 8 give starts at 0, 2 and 5. A null day starts no
		// section and leaves last unchanged, so the following 9 stays in the earlier 9 section.
		for(int i=0; i<count; i++) {
			EventItem item = getItem(i);
			if(item instanceof PlaceholderItem) {
				continue;
			}
			Integer current = item.getColor();
			if(last == null || !last.equals(current)) {
				if(current != null) {
					sectionPositions.add(Integer.valueOf(i));
					sectionItems.add(item);
					last = current;
				}
			}
		}
		setSectionIndex(sectionPositions, sectionItems);
	}

	@Override
	public long getHeaderId(int position) {
		EventItem item = getSectionItem(position);
		// Positions with no section return 0, so they share one header id.
		return item == null ? 0 : item.hashCode();
	}

	public EventItem getSectionItem(int position) {
		int s = getSectionForPosition(position);
		if(sectionItems == null) {
			return null;
		} else if(s < 0 || s >= sectionItems.length) {
			return null;
		}
		return sectionItems[s];
	}

	@Override
	protected EventManager getConfig() {
		return EventManager.getInstance(EventManager.ManagerType.DATALIST);
	}

	@Override
	protected int getPrevCaptionRes(){ return R.string.datalists__view_before_diaries; }

	@Override
	protected int getNextCaptionRes(){ return R.string.datalists__view_after_diaries; }

	@Override
	public Object[] getSections() {
		return sectionItems == null? new Object[0]: sectionItems;
	}

	@Override
	protected void loadNextPage(int end) {
		fetchSection(Direction.NEXT, end);
	}

	@Override
	protected void loadPrevPage(int start) {
		fetchSection(Direction.PREV, start);
	}

	@Override
	public boolean isEnabledAt(int position) {
		// Position 0 is never enabled, and no row is enabled before the index exists.
		return position > 0 && sectionPositions != null && sectionPositions.length > 0;
	}

	@Override
	public SectionAdapter.ItemKind getItemKind(int position) {
		return SectionAdapter.ItemKind.CAPTION_AND_NOTE;
	}
}
