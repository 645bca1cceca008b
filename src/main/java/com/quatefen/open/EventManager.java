/*
 * Keeps one lazily created manager per display type, each holding the calendar event pipeline
 * configured through Config.apply(). apply() must run before reset(), getQueryEngine() or
 * setVisibilityFlag(); those throw an IllegalArgumentException otherwise. When caching is on, the
 * query source is wrapped in CacheEventLoader, so EventListCache reads through a day-range cache
 * before the real source. Change notifications from EventListCache go to RunnableQueue, which
 * reruns the tracked callbacks. Renderer plugins are registered by name and handed out as
 * immutable PluginSet snapshots.
 */
package com.quatefen.open;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import app.calendar.query.CalendarSetHelper;
import app.calendar.view2.DayEvents;
import app.calendar.view2.EventListCache;
import app.event.recur.EventData;
import app.event.recur.EventTimeRange;
import app.gcal.ExtendedPropertyQueries;
import app.prefs.GeneralPreferences;
import calendar.model.EventSource;
import calendar2.CellRenderer;
import calendar2.RendererRegistry;
import app.util.BuildConfigReader;
import app.util.DateTimeUtils;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import query.EventQuery;
import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

public final class EventManager {
	/**
	 * カレンダーの表示データ種別
	 */
	public enum ManagerType {
		DEFAULT,
		DATALIST,
		TIMEVIEW,
		WIDGET,
	}

	/**
	 * Holds at most one manager per ManagerType. Entries are never removed, so a manager lives for
	 * the whole process.
	 */
	private static final Map<ManagerType, EventManager> instances = new HashMap<ManagerType, EventManager>();
	/**
	 * Double-checked creation: the unsynchronized get covers the common case, and the second get
	 * under the class lock stops two threads from both creating an instance for the same type.
	 */
	public static EventManager getInstance(ManagerType type) {
		EventManager instance = instances.get(type);
		if(instance == null) {
			synchronized(EventManager.class) {
				instance = instances.get(type);
				if(instance == null) {
					instance = new EventManager();
					instances.put(type, instance);
				}
			}
		}
		return instance;
	}
	/**
	 * Creates any missing instances as a side effect, so the list always has one manager for each
	 * ManagerType in enum order.
	 */
	public static List<EventManager> getAllInstances() {
		List<EventManager> list = new ArrayList<EventManager>();
		for(ManagerType type : ManagerType.values()) {
			list.add(getInstance(type));
		}
		return list;
	}

	/**
	 * The source as passed to configure(), before any CacheEventLoader wrapping; dataSource may
	 * point at the wrapper instead.
	 */
	private EventQuery baseDataSource;
	private EventQuery dataSource;
	private EventQuery.Listener dataSourceListener;
	private CacheEventLoader cacheLoader;
	private EventListCache queryEngine;
	/**
	 * Visible calendar subsets for the main calendar, loaded lazily by getEvents() and dropped by
	 * reset().
	 */
	private Map<CalendarFilter, Set<CalendarInfo>> eventsByCalendar;
	/** イベントロック */
	private final Object eventsLock = new Object();
	/** キャッシュ */
	@Deprecated
	private Map<Long, Pair<EventIcon, EventMark>> iconCache;
	/** アイコンロック */
	@Deprecated
	private final Object iconLock = new Object();
	/** キャッシュ利用フラグ */
	private boolean cacheEnabled;
	/** キャッシュサイズ */
	private int cacheSize;
	/** プラグインレジストラ */
	private final PluginRegistry pluginRegistry = new PluginRegistry();
	/** 実行キュー */
	private RunnableQueue runnableQueue;
	/** 表示カレンダーキャッシュ */
	private final SparseArray<Boolean> visibilityCache = new SparseArray<Boolean>();
	/** コンフィグフラグ */
	private boolean configured = false;

	private EventManager() {
	}

	/**
	 * Throws IllegalArgumentException until configure() has run; re-reading the flag under the
	 * lock makes sure a configure() in progress on another thread is seen.
	 */
	private void checkConfigured() {
		if(!configured) {
			synchronized(this) {
				if(!configured) {
					throw new IllegalArgumentException("Not configured");
				}
			}
		}
	}

	/**
	 * Returns null when no main calendar is set in preferences; getEvents() turns that into an
	 * empty map.
	 */
	private Map<CalendarFilter, Set<CalendarInfo>> loadEvents(Context context) {
		final CalendarId target = GeneralPreferences.getInstance().getMainCalendarId();
		if(target == null) {
			if(BuildConfigReader.debug) Log.d("EventManager", "Active calendar is indefinite.");
			return null;
		}
		return CalendarSetHelper.queryVisibleSubSets(context, target.type.value(), target.number);
	}

	/**
	 * The event and icon maps are cleared before checkConfigured(), so on an unconfigured manager
	 * they are still dropped before the exception. When caching is on, dataSource is the
	 * CacheEventLoader, so getTask() is called on the wrapper.
	 */
	public void reset() {
		synchronized(eventsLock) {
			eventsByCalendar = null;
		}
		synchronized(iconLock) {
			iconCache = null;
		}
		synchronized(this) {
			checkConfigured();
			if(cacheEnabled) {
				cacheLoader.reset();
			}
			if(queryEngine != null) {
				queryEngine.clearCache();
			}
			visibilityCache.clear();
			dataSource.getTask().reset();
		}
	}

	/**
	 * Moves the listener from the old source to the new one, then wraps the new source in a
	 * CacheEventLoader when caching is enabled. It also builds a new EventListCache and
	 * RunnableQueue, so runnables tracked before a reconfigure stop being notified.
	 */
	protected synchronized void configure(Config config) {
		this.cacheEnabled = config.enabled;
		this.cacheSize = config.cacheSize;
		if(this.dataSource != null) {
			this.dataSource.removeListener(this.dataSourceListener);
		}
		this.dataSource = config.dataSource;
		this.baseDataSource = dataSource;
		if(this.dataSource != null && this.dataSourceListener != null) {
			this.dataSource.addListener(this.dataSourceListener);
		}
		if(cacheEnabled) {
			// キャッシュ利用
			this.cacheLoader = new CacheEventLoader(dataSource);
			this.dataSource = cacheLoader;
		}
		queryEngine = new EventListCache(dataSource);
		runnableQueue = new RunnableQueue();
		queryEngine.setChangeListener(runnableQueue);
		configured = true;
	}

	public EventListCache getQueryEngine() {
		checkConfigured();
		return queryEngine;
	}

	/**
	 * Loads the icon and mark map only once. If either calendar permission is missing, an empty
	 * map is cached, and icons stay empty until reset() clears it even if permissions are granted
	 * later.
	 */
	@Deprecated
	public Pair<EventIcon, EventMark> getEventIcon(Context context, Long eventId) {
		Map<Long, Pair<EventIcon, EventMark>> icons = iconCache;
		if(icons == null) {
			synchronized(iconLock) {
				icons = iconCache;
				if(icons == null) {
					// 初回
					if(ContextCompat.checkSelfPermission(context, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
						icons = ExtendedPropertyQueries.getIconMarks(context);
						iconCache = icons;
					}
					// Also covers getIconMarks returning null, so the cached map is never null
					// after this block.
					if(icons == null) {
						icons = new HashMap<Long, Pair<EventIcon, EventMark>>();
						iconCache = icons;
					}
				}
			}
		}
		// A null eventId skips the lookup and returns null.
		return eventId == null ? null : icons.get(eventId);
	}

	/**
	 * If loading yields null, a new empty map is returned but the field stays null, so the next
	 * call tries loading again.
	 */
	public Map<CalendarFilter, Set<CalendarInfo>> getEvents(Context context) {
		Map<CalendarFilter, Set<CalendarInfo>> eventsByCalendar;
		eventsByCalendar = this.eventsByCalendar;
		if(eventsByCalendar == null) {
			synchronized(eventsLock) {
				eventsByCalendar = this.eventsByCalendar;
				if(eventsByCalendar == null) {
					eventsByCalendar = loadEvents(context);
					this.eventsByCalendar = eventsByCalendar;
					if(eventsByCalendar == null) {
						return new HashMap<CalendarFilter, Set<CalendarInfo>>();
					}
				}
			}
		}
		return eventsByCalendar;
	}

	/**
	 * Caches each date's DayEvents.hasHoliday flag. With a runnable, the runnable is tracked as
	 * pending so it reruns once when the query engine reports a change, and requestDay is used.
	 * Without one, only getDay is used. A null result returns false and is not cached, so a later
	 * call queries again.
	 */
	public boolean isCalendarVisible(int date, Runnable runnable) {
		Boolean hasHoliday = visibilityCache.get(date);
		if(hasHoliday == null) {
			DayEvents dayEvents = null;
			if(runnable != null) {
				trackRunnable(runnable, true);
				dayEvents = queryEngine.requestDay(date, 5, 5, true, true);
			} else {
				dayEvents = queryEngine.getDay(date);
			}
			if(dayEvents != null) {
				hasHoliday = dayEvents.hasHoliday;
				visibilityCache.put(date, hasHoliday);
			} else {
				hasHoliday = false;
			}
		}
		return hasHoliday;
	}

	/**
	 * The flag goes to the task of dataSource, which is the cache wrapper when caching is on.
	 */
	public void setVisibilityFlag(boolean visibility) {
		checkConfigured();
		dataSource.getTask().setAllCalendars(visibility);
	}

	public Config newConfig() {
		return new Config();
	}

	public class Config {
		private boolean enabled;
		private EventQuery dataSource;
		/**
		 * -1 leaves CacheEventLoader without any size trimming, because trimming only runs when
		 * cacheSize >= 0; no setter here changes it.
		 */
		private int cacheSize = -1;
		public Config setCacheEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}
		public Config setDataSource(EventQuery dataSource) {
			this.dataSource = dataSource;
			return this;
		}
		/**
		 * Applies the settings to the manager that created this Config, replacing any earlier
		 * configuration.
		 */
		public void apply() {
			EventManager.this.configure(this);
		}
	}

	/**
	 * Installed as the EventListCache change listener. Every tracked runnable runs on each change.
	 * Pending ones run once and are then dropped, while non-pending ones stay registered.
	 */
	private class RunnableQueue implements Runnable {
		private final List<Runnable> allRunnables = new ArrayList<Runnable>();
		private final List<Runnable> pendingRunnables = new ArrayList<Runnable>();
		/**
		 * A runnable is added to the full list at most once. The flag then adds it to or removes
		 * it from the pending list, so calling with false later turns a one-shot runnable into a
		 * persistent one.
		 */
		public void track(Runnable runnable, boolean pending) {
			if(!allRunnables.contains(runnable)) {
				synchronized(allRunnables) {
					if(!allRunnables.contains(runnable)) {
						allRunnables.add(runnable);
					}
				}
			}
			synchronized(pendingRunnables) {
				if(pending) {
					if(!pendingRunnables.contains(runnable)) {
						pendingRunnables.add(runnable);
					}
				} else {
					if(pendingRunnables.contains(runnable)) {
						pendingRunnables.remove(runnable);
					}
				}
			}
		}
		@Override
		public void run() {
			// Runs from a copy so runnables can call track() during the loop without changing the
			// list being iterated.
			List<Runnable> allRunnables = new ArrayList<Runnable>();
			synchronized(this.allRunnables) {
				allRunnables.addAll(this.allRunnables);
			}
			for(Runnable runnable : allRunnables) {
				runnable.run();
				synchronized(pendingRunnables) {
					// Example: with A tracked as pending and B not, one run() executes both and
					// leaves only B registered.
					if(pendingRunnables.remove(runnable)) {
						synchronized(this.allRunnables) {
							this.allRunnables.remove(runnable);
						}
					}
				}
			}
		}
	}

	/**
	 * Shorthand for the DEFAULT manager.
	 */
	public static EventManager getDefault() {
		return getInstance(ManagerType.DEFAULT);
	}

	private PluginRegistry getPluginRegistry() {
		return pluginRegistry;
	}

	/**
	 * Fails with a NullPointerException before configure(), since runnableQueue is created there.
	 */
	public void trackRunnable(Runnable runnable, boolean pending) {
		runnableQueue.track(runnable, pending);
	}

	public RendererRegistry getPluginSet() {
		return getPluginRegistry().snapshot();
	}

	/**
	 * Returns the renderer that was previously registered under the same name, or null.
	 */
	public CellRenderer registerPlugin(String name, CellRenderer renderer) {
		return pluginRegistry.register(name, renderer);
	}

	/**
	 * The LinkedHashMap keeps registration order, which snapshots and getRenderers() keep as well.
	 */
	class PluginRegistry {
		private Map<String, CellRenderer> plugins = new LinkedHashMap<String, CellRenderer>();
		public synchronized RendererRegistry snapshot() {
			return new PluginSet(plugins);
		}
		public synchronized CellRenderer register(String name, CellRenderer renderer) {
			return plugins.put(name, renderer);
		}
	}

	/**
	 * An immutable view of the plugins at snapshot time; later register() calls do not change it.
	 */
	private class PluginSet implements RendererRegistry {
		private final Map<String, CellRenderer> plugins;
		private final int totalCount;
		/**
		 * Example: two renderers reporting 2 and 3 view types give size() == 5, the total of view
		 * types rather than the renderer count.
		 */
		PluginSet(Map<String, CellRenderer> plugins) {
			// 返却値をあらかじめ計算しておく
			this.plugins = new LinkedHashMap<String, CellRenderer>(plugins);
			int count = 0;
			for(CellRenderer plugin : this.plugins.values()) {
				count += plugin.getViewTypeCount();
			}
			this.totalCount = count;
		}
		@Override
		public void invalidate() {
			for(CellRenderer plugin : plugins.values()) {
				plugin.clear();
			}
		}
		/**
		 * Unknown source ids fall back to the renderer for EventSource.EVENTS, and it throws if
		 * that is missing too. When the EVENTS id itself is asked for and absent, it returns null
		 * instead.
		 */
		@Override
		public CellRenderer findRenderer(String sourceId) {
			CellRenderer renderer = plugins.get(sourceId);
			if(renderer == null && !EventSource.EVENTS.value().equals(sourceId)) {
				renderer = findRenderer(EventSource.EVENTS.value());
				if(renderer == null) {
					throw new IllegalStateException("Failed to resolve event plugin: " + sourceId);
				}
			}
			return renderer;
		}
		@Override
		public List<CellRenderer> getRenderers() {
			return new ArrayList<CellRenderer>(plugins.values());
		}
		@Override
		public int size() {
			return totalCount;
		}
	}

	/**
	 * Remembers one contiguous millisecond range already fetched (loadedRange) and the events in
	 * it, sorted in cacheMap. A request that overlaps one edge of that range fetches only the
	 * missing part from the delegate.
	 */
	class CacheEventLoader extends ForwardingSource {
		private Range<Long> loadedRange = null;
		/**
		 * Ordering: begin day, then all-day events before timed ones, then begin and end time,
		 * source, sort key, and event type, with the range bounds (type null) first.
		 */
		private final NavigableMap<EventTimeRange, EventData> cacheMap = Maps.newTreeMap(new Comparator<EventTimeRange>() {
			@Override
			public int compare(EventTimeRange lhs, EventTimeRange rhs) {
				return ComparisonChain.start().
					compare(lhs.beginDay, rhs.beginDay).
					compareFalseFirst(!lhs.allDay, !rhs.allDay).
					compare(lhs.beginMillis, rhs.beginMillis). // 開始時刻が時系列順に
					compare(lhs.endMillis, rhs.endMillis). // 開始時刻が同じなら終了時刻が時系列順に
					compare(lhs.source, rhs.source).
					compare(lhs.sortKey, rhs.sortKey).
					compare(typeOf(lhs), typeOf(rhs), Ordering.natural().nullsFirst()).
					result();
			}
		});
		/** The event type of a cached event; null for the range bounds, which sort first. */
		private String typeOf(EventTimeRange range) {
			return range instanceof EventData ? ((EventData) range).type : null;
		}
		/** Delegate constructor */
		public CacheEventLoader(EventQuery delegate) {
			super(delegate);
		}
		/**
		 * Both subMap bounds are inclusive, so events equal to either bound key are included.
		 */
		private Collection<EventData> findCaches(long minDay, long maxDay, boolean inclusive, long rawOffset) {
			if(BuildConfigReader.debug) Log.d("CacheEventLoader", String.format("findCaches(%d, %d, %s, %d)", minDay, maxDay, inclusive, rawOffset));
			NavigableMap<EventTimeRange, EventData> range = cacheMap.subMap(
					EventTimeRange.ofMin(minDay, inclusive, rawOffset),
					true,
					EventTimeRange.ofMax(maxDay, inclusive, rawOffset),
					true);
			return range.values();
		}
		/**
		 * mode -1 means the new data was prepended, so entries are dropped from the end. mode 1
		 * drops from the start. mode 0 does not trim.
		 */
		private void trimCache(int mode) {
			if(mode < 0) {
				// 左岸型
				while(cacheMap.size() > cacheSize) {
					cacheMap.remove(cacheMap.lastKey());
				}
			} else if(mode > 0) {
				// 右岸型
				while(cacheMap.size() > cacheSize) {
					cacheMap.remove(cacheMap.firstKey());
				}
			}
		}
		/**
		 * start and end are inclusive Julian days; start > end is rejected.
		 */
		@Override
		public synchronized Collection<EventData> getEventsInRange(int start, int end) {
			if(start > end) throw new IllegalArgumentException();
			// リクエストされたJulianDay
			final long rawOffset = DateTimeUtils.getRawOffset();
			final long mStart = DateTimeUtils.julianToMillis(start, rawOffset);
			// Last millisecond of the end day: the start of day end+1 minus 1.
			final long mEnd = DateTimeUtils.julianToMillis(end + 1, rawOffset) - 1;
			Collection<EventData> loaded = null; // デリゲートからの返却
			Collection<EventData> result = new ArrayList<EventData>();
			int mode = 0; // 0 : 全部なければ、 -1 : 最小値がかけている/左岸型、1 : 最大値が欠けている/右岸型
			// Example for the branches below: loaded days 100–110 and a request for 105–115 takes
			// days 105–110 from the cache, fetches 111–115 from the delegate, and extends
			// loadedRange to cover 100–115.
			if(loadedRange == null) {
				// 未ロード
				loaded = super.getEventsInRange(start, end);
				result.addAll(loaded);
			} else {
				// Only when the whole request lies inside loadedRange is the delegate not called
				// at all.
				if(loadedRange.containsRange(Range.of(mStart, mEnd))) {
					// 全部ロード済み
					result.addAll(findCaches(start, end, true, rawOffset));
				} else {
					// Only the start lies inside, so the cache covers from start to the loaded
					// upper day and the delegate is asked for the days after it.
					if(loadedRange.contains(mStart)) {
						// 最大値のみ欠けている
						mode = 1;
						Collection<EventData> cache = findCaches(start, DateTimeUtils.toJulianDay(loadedRange.getUpper(), rawOffset), true, rawOffset);
						loaded = super.getEventsInRange(DateTimeUtils.toJulianDay(loadedRange.getUpper() + 1, rawOffset), end);
						result.addAll(cache);
						result.addAll(loaded);
					} else if(loadedRange.contains(mEnd)) {
						// 最小値のみ欠けている
						mode = -1;
						// Mirror case: the delegate fetches the days before the loaded lower
						// bound, and they are added to the result ahead of the cached part so the
						// output keeps date order.
						Collection<EventData> cache = findCaches(DateTimeUtils.toJulianDay(loadedRange.getLower(), rawOffset), end, true, rawOffset);
						loaded = super.getEventsInRange(start, DateTimeUtils.toJulianDay(loadedRange.getLower() - 1, rawOffset));
						result.addAll(loaded);
						result.addAll(cache);
					} else {
						// loadedRangeの範囲外
						loaded = super.getEventsInRange(start, end);
						result.addAll(loaded);
					}
				}
			}
			// Only freshly fetched events go into the map. An event equal under the comparator
			// replaces the existing entry.
			if(loaded != null) {
				// cacheに記録
				for(EventData e : loaded) {
					cacheMap.put(e, e);
				}
				// キャッシュサイズをコントロールする
				if(cacheSize >= 0 && cacheMap.size() > cacheSize) {
					trimCache(mode);
				}
			}
			// loadedRangeを更新
			if(mode == 0) {
				if(loadedRange == null) {
					loadedRange = Range.of(mStart, mEnd);
				} else {
					loadedRange = Range.of(mStart, mEnd);
				}
			} else if(mode < 0) {
				// The range grows by the newly fetched side. In mode 0 it is replaced by the
				// request, and the old cached entries stay in the map.
				loadedRange = loadedRange.expand(mStart, loadedRange.getUpper());
			} else if(mode > 0) {
				loadedRange = loadedRange.expand(loadedRange.getLower(), mEnd);
			}
			// The caller gets a read-only view of a fresh list, so it cannot change the cache.
			return Collections.unmodifiableCollection(result);
		}
		/**
		 * Clears both map and range, so the next request goes fully to the delegate.
		 */
		public synchronized void reset() {
			cacheMap.clear();
			loadedRange = null;
		}
	}

	/**
	 * An immutable range with both bounds inclusive.
	 */
	static class Range<T extends Comparable<? super T>> {
		private final T lower;
		private final T upper;
		/** Constructor */
		private Range(T lower, T upper) {
			this.lower = lower;
			this.upper = upper;
		}
		public boolean containsRange(Range<T> range) {
			boolean lower = range.lower.compareTo(this.lower) >= 0;
			boolean upper = range.upper.compareTo(this.upper) <= 0;
			return lower && upper;
		}
		public boolean contains(T value) {
			boolean lower = value.compareTo(this.lower) >= 0;
			boolean upper = value.compareTo(this.upper) <= 0;
			return lower && upper;
		}
		/**
		 * 範囲を拡張した新しいRangeを返す
		 */
		public Range<T> expand(T newLower, T newUpper) {
			// Returns this when the new bounds lie inside; otherwise it widens only the sides that
			// extend past. For example, [10,20] expanded with (5,18) becomes [5,20].
			int mLower = newLower.compareTo(lower);
			int mUpper = newUpper.compareTo(upper);
			if(mLower >= 0 && mUpper <= 0) {
				// 元のRangeの範囲内におさまる場合は何もしない
				return this;
			}
			return of(mLower >= 0 ? lower : newLower, mUpper <= 0 ? upper : newUpper);
		}
		@Override
		public boolean equals(Object o) {
			if(o == null) {
				return false;
			}
			if(!(o instanceof Range<?>)) {
				return false;
			}
			@SuppressWarnings("unchecked")
			Range<T> s = (Range<T>) o;
			// Equality uses compareTo on both bounds, so bounds that compare as equal count as
			// equal even if equals() on them differs.
			return lower.compareTo(s.lower) == 0 && this.upper.compareTo(s.upper) == 0;
		}
		@Override
		public String toString() {
			return MoreObjects.toStringHelper("Range").add("L", lower).add("U", upper).toString();
		}

		static <V extends Comparable<? super V>> Range<V> of(V l, V u) {
			return new Range<V>(l, u);
		}
		public T getLower() {
			return lower;
		}
		public T getUpper() {
			return upper;
		}
	}

}
