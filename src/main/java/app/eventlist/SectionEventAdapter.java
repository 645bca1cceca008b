/*
 * Lists one search section: events whose text matches SectionInfo.query, taken from local event
 * instances and, when logged in, from Google calendar instances, merged into one list, newest
 * first. refresh2 starts an EventLoadTask unless a load is already pending, in which case it only
 * flags a rebind. The task's loadItems can restrict the search to the calendars named by the
 * comma-separated sync ids in SectionInfo.subtitle, searches a window of ten years on each side of
 * today, and cuts the list at limit. The count cut off is reported through getMoreCount. The
 * section header shows SectionInfo.title.
 */
package app.eventlist;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.EventLoader;
import com.quatefen.open.EventManager;
import com.quatefen.open.GoogleEventLoader;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventDataDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import agreement.ContentViewBinder;
import agreement.SectionViews;
import app.astro.DateTimeUtil;
import app.calendar.query.CalendarQuery;
import app.calendar.view2.EventItem;
import app.dao.provider.DaoManager;
import app.event.recur.EventData;
import app.listing.SectionAdapter;
import app.paging2.ListAdapterCallback;
import app.paging2.ListAdapterListener;
import app.paging2.MoreEventListAdapter;
import app.paging2.Refreshable;
import app.paging2.ScrollableSectionIndexer;
import calendar.model.EventKind;
import calendarfilter.CalendarFilter;
import calendarsync.CalendarEventUtils;
import query.EventQuery;
import types.CountLimit;

public class SectionEventAdapter extends MoreEventListAdapter implements Refreshable, SectionAdapter, ScrollableSectionIndexer {

	public static class SectionInfo {
		public String title;
		public String subtitle;
		public boolean showAll;
		public String query;
	}

	/**
	 * A single static object returned by every task's getLock, so all instances share the same
	 * lock.
	 */
	static final Object SENTINEL = new Object();

	/**
	 * Both loadItems and getHeaderView dereference this, so it must be set before a load or a
	 * header bind; the two-argument boolean constructor leaves it null.
	 */
	SectionInfo section;

	/**
	 * Maximum number of items shown; 0 makes loadItems return an empty set at once.
	 */
	int limit = 100;
	private final boolean enabled;

	public SectionEventAdapter(Context context, boolean enabled) {
		super(context);
		this.enabled = enabled;
	}

	public SectionEventAdapter(Context context, SectionInfo section) {
		this(context, false);
		this.section = section;
	}
	@Override
	public void refresh2() {
		// While a load is pending, a second call only requests a rebind instead of starting
		// another task.
		if (isRefreshPending()) {
			setRebindPending();
		} else {
			setRefreshPending();

			// 必要に応じてリスナを選出する
			ListAdapterListener listener = null;
			// A listener is used only when the wrapping adapter implements ListAdapterListener.
			if (getAdapter() instanceof ListAdapterListener) {
				listener = (ListAdapterListener)getAdapter();
			}

			EventLoadTask task
				= new EventLoadTask(this, getContext(), this, isEnabled(), true, listener);
			task.execute();
		}
	}


	class EventLoadTask extends MoreEventListAdapter.MoreItemLoadTask {
		final SectionEventAdapter adapter;
		final ListAdapterListener listener;
		private boolean limitReached = false;
		private int sourceCount = 0;
		private int hiddenCount = 0;

		EventLoadTask(SectionEventAdapter adapter, Context context, MoreEventListAdapter eventListAdapter, boolean moreEnabled, boolean moreItemsAdded, ListAdapterListener listener) {
			super(context, eventListAdapter, moreEnabled, moreItemsAdded);
			this.adapter = adapter;
			this.listener = listener;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// The listener is told about the change even on cancel, so it does not wait on a
			// result that never comes.
			if (listener != null) {
				listener.onAdapterChanged(getAdapter());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Only listeners that also implement ListAdapterCallback get the ready signal.
			if (listener instanceof ListAdapterCallback) {
				((ListAdapterCallback)listener).onAdapterReady(getAdapter());
			}
		}

		@Override
		protected Set<EventItem> loadItems(Context context) {
			adapter.getConfig();

			Set<EventItem> items = new LinkedHashSet<EventItem>();
			int limit = adapter.limit;
			if(limit == 0) {
				return items;
			}

			//条件判定
			List<CalendarFilter> filters = new ArrayList<CalendarFilter>();
			String subtitle = adapter.section.subtitle;
			CalendarFilter[] f = null;
			if (subtitle != null) {
				// E.g. a subtitle of "a,b" gives two filters, one per calendar found by sync id.
				for (String syncid : subtitle.split(",")) {
					QuatefenContract.Calendar c = CalendarQuery.getCalendarBySyncId(getHostContext(), syncid);
					filters.add(new CalendarFilter(c.type, c.rowId));
				}
				f = new CalendarFilter[filters.size()];
				filters.toArray(f);
			}
			Calendar month = Calendar.getInstance();
			month.add(Calendar.MONTH, 1);

			String query = adapter.section.query;
			if (TextUtils.isEmpty(query)) {
				return items;
			}

			// Julian days spanning today ±3650 days; with showAll the start moves to today, e.g.
			// [J, J+3650].
			int from = DateTimeUtil.getTodayJulianDay() - 365 * 10;
			int to = DateTimeUtil.getTodayJulianDay() + 365 * 10;
			if (adapter.section.showAll) {
				from = DateTimeUtil.getTodayJulianDay();
			}

			// ローカルイベントの取得
			EventDataDao eventDao = (EventDataDao)DaoManager.getDao(EventData.class);
			// Both sources go into one set ordered by reverseBaseOrder; items that compare equal
			// under it are kept once.
			Set<EventItem> temp = new TreeSet<EventItem>(EventItem.reverseBaseOrder);
			{
				// 共通イベントクエリ生成
				EventLoader eventLoader = new EventLoader(context);
				EventQuery.QueryBuilder<?> qb = eventLoader.newQueryBuilder();
				qb.setKinds(EventKind.SCHEDULE.value(), EventKind.TASK.value(), EventKind.DIARY.value(), EventKind.EVENT.value());
				//表示対象カレンダー選択
				if (f != null) {
					qb.setAllCalendars(false);
					qb.setCalendars(f);
				} else {
					qb.setAllCalendars(true);
				}
				//検索値の設定
				if (query != null) qb.setKeywords(query);
				EventQuery.QueryResult queryResult = qb.build(context);

				// Newest instances come first, so the id check below keeps the latest instance of
				// each repeating event.
				String order = "expand_begin DESC, expand_end DESC";
				Collection<EventData> eventItems = eventDao.queryTypedContext(context,
					eventDao.eventInstanceWhenByDayUri(from, to),
					queryResult.selection, queryResult.selectionArgs, order)
					.readAll(true);
				// In order not to duplicate ...
				Set<Object> rowIds = new HashSet<Object>();
				for (EventData e : eventItems) {
					if (rowIds.contains(e.id)) continue;
					rowIds.add(e.id);
					temp.add(new EventItem(e));
				}
			}

			// Google カレンダーイベントの取得
			if (CalendarEventUtils.isLoggedIn()) {
				GoogleEventLoader loader = new GoogleEventLoader(context);
				EventQuery.QueryBuilder<?> qb = loader.newQueryBuilder();
				//表示対象カレンダー選択
				if (f != null) {
					qb.setAllCalendars(false);
					qb.setCalendars(f);
				} else {
					qb.setAllCalendars(true);
				}
				//検索値の設定
				if (query != null) qb.setKeywords(query);
				EventQuery.QueryResult queryResult = qb.build(context);

				// Instances in the same Julian-day window, ordered by begin, end and title; the id
				// check then keeps the earliest instance of each event.
				Cursor cursor = context.getContentResolver().query(CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon()
					.appendPath(String.valueOf(from))
					.appendPath(String.valueOf(to)).build(), GoogleEventLoader.PROJECTION,
					queryResult.selection, queryResult.selectionArgs, CalendarContract.Instances.BEGIN+", "+CalendarContract.Instances.END+", "+CalendarContract.Instances.TITLE);
				List<Object> sources = new ArrayList<Object>();
				try {
					Collection<EventData> eventItems = loader.parseEvents(cursor);

					// In order not to duplicate ...
					Set<Object> rowIds = new HashSet<Object>();
					for (EventData e : eventItems) {
						if (rowIds.contains(e.id)) continue;
						rowIds.add(e.id);
						temp.add(new EventItem(e));
					}
				} finally {
					// Closed in finally, so the cursor is released even if parsing throws.
					if (cursor != null) cursor.close();
				}
			}
			
			items.clear();
			// With more enabled and a finite limit, the list stops at limit and limitReached is
			// set; e.g. limit 100 with 130 matches keeps 100 items.
			if(isMoreEnabled() && !CountLimit.ALL.equals(limit)) {
				for (EventItem item : temp) {
					if (items.size() >= adapter.limit) {
						limitReached = true;
						break;
					}
					items.add(item);
				}
			} else {
				items.addAll(temp);
			}

			// Counted after the merge, so entries removed as duplicates count neither as shown nor
			// as hidden.
			sourceCount = temp.size();
			// In the 130-match example this is 30, which getMoreCount reports.
			hiddenCount = sourceCount - items.size();

			return items;
		}

		@Override
		protected void onResult(Set<EventItem> items) {
			super.onResult(items);

			// The listener is told the adapter holds new data only after the base class has
			// handled the items.
			if (listener != null) {
				listener.onAdapterAttached(getAdapter());
			}
		}
		@Override
		protected Object getLock() {
			return SENTINEL;
		}

		@Override
		public EventKind getSettingType() {
			return EventKind.EVENT;
		}

		@Override
		public int getMoreCount() {
			return hiddenCount;
		}

		@Override
		public boolean isSettingRequired() {
			return false;
		}

		@Override
		public boolean isNonEmpty() {
			// True only when the limit cut the list short.
			return limitReached;
		}


	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
	    // A recycled header view is reused; only the title is rebound.
	    if(convertView == null){
	        convertView = getInflater().inflate(SectionViews.getLayoutResId(), null);
	    }
	    TextView titleView = (TextView)convertView.findViewById(R.id.section_title);
	    if(titleView != null) {
	    	titleView.setText(section.title);
	    }
		ContentViewBinder.scaleView(convertView);
	    return convertView;
	}

	@Override
	public void onSectionScrolled(int firstVisibleItem) {
	}

	public SectionInfo getSection() {
		return section;
	}
	protected boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public long getHeaderId(int position) {
		// All positions share one header id per adapter instance, so the whole section sits under
		// a single header.
		return hashCode();
	}

	@Override
	public boolean isEnabledAt(int position) {
		// Every position is enabled as soon as the adapter has any item.
		return getCount() > 0;
	}

	@Override
	public ItemKind getItemKind(int position) {
		return ItemKind.CAPTION;
	}

	@Override
	protected Integer getTargetDay(EventData e) {
		return null;
	}

	@Override
	protected boolean showsDate() {
		return true;
	}
	@Override
	protected EventManager getConfig() {
		// Settings come from the TIMEVIEW manager instance; loadItems calls this before querying.
		return EventManager.getInstance(EventManager.ManagerType.TIMEVIEW);
	}


	@Override
	protected boolean showsMonth() {
		return true;
	}
	@Override
	protected void onItemsAdded() {
	}

	@Override
	protected void onMoreClicked() {
		isEnabled();
	}

	@Override
	protected void onSettingClicked() {
	}
}
