/*
 * Caches per-Julian-day event lists built from an EventQuery and loads missing ranges either on
 * the caller's thread or on a single background thread. Callers go through requestDay, directly or
 * via ensureDay, getDay, getDayIfLoaded, isRangeReady and peekDay, which merges the requested span
 * into a shared pending range guarded by lock. loadEventList snapshots that range, builds
 * DayEvents outside the lock, then merges them into dayCache and shrinks or clears the pending
 * range. The loading flag lets an in-flight asynchronous load absorb later requests, and the
 * change listener runs when a notifying load finishes.
 */
package app.calendar.view2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.astro.DateTimeUtil;
import app.event.recur.EventData;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.DateTimeUtils;
import app.util.SharedApplication;
import app.util.TzDateTime;
import query.EventQuery;

/**
 * 日ごとのイベントリストのキャッシュ
 */
public class EventListCache {
    private final boolean disabled = false;

    private EventQuery eventSource;

    /**
     * 対象イベントがロード中か
     */
    private boolean loading = false;

    /**
     * ロック対象
     */
    private final Object lock = new Object();

    /**
     * 対象イベントロード開始日(julian)
     */
    private int pendingStartDay = 0;

    /**
     * 対象イベントロード終了日(julian)
     */
    private int pendingEndDay = 0;

    /**
     * ロード対象になったイベントはあるか
     */
    private boolean hasPendingRange = false;
    /**
     * Maps a Julian day to its event list. An entry flagged pending by addEventsToMap holds only
     * the events that reached it from a neighbouring range; every lookup here skips it, and a
     * later load may overwrite it.
     */
    private final ConcurrentHashMap<Integer, DayEvents> dayCache = new ConcurrentHashMap<Integer, DayEvents>();

    /**
     * ロード完了時に呼び出すリスナー
     */
    private Runnable changeListener = null;

    /**
     * イベントリストキャッシュ更新用Executor
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1, createThreadFactory(4));

    public EventListCache(EventQuery eventSource) {
        this.eventSource = eventSource;
    }

    /**
     * ThreadFactory作成
     *
     * @param priority Thread優先度
     * @return ThreadFactory
     */
    protected ThreadFactory createThreadFactory(final int priority) {
        // Each thread of the single-thread executor gets this priority and the handler installed
        // by AppUtils.installHandler.
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final Thread thread = new Thread(r);
                thread.setPriority(priority);
                AppUtils.installHandler(thread);
                return thread;
            }
        };
    }

    /**
     * イベントの追加
     *
     * @param startDay   開始日(julian)
     * @param daysToLoad 開始日からロードする日数
     * @param events     日ごとのイベントを格納するマップ
     */
    private void addEventsToMap(final int startDay, final int daysToLoad,
                                final Map<Integer, DayEvents> events) {
        // The range is inclusive at both ends, so daysToLoad 5 from startDay 100 gives endDay 105,
        // which is six days.
        final int endDay = startDay + daysToLoad;
        for (EventData evd : eventSource.getEventsInRange(startDay, endDay)) {
            // One EventItem is shared by every day the event spans.
            EventItem item = new EventItem(evd);
            final int eventBegin = evd.beginDay;
            final int eventEnd = evd.endDay;
            for (int day = eventBegin; day <= eventEnd; day++) {
                DayEvents list = events.get(day);
                if (list == null) {
                    list = new DayEvents(day);
                    // A day outside the queried range may lack events that were not part of this
                    // query, so it is flagged pending; e.g. loading 100..105, an event spanning
                    // 98..101 creates days 98 and 99 as pending and adds to days 100 and 101.
                    if (day < startDay || day > endDay) {
                        list.pending = true;
                    }
                    events.put(day, list);
                }
                list.addEvent(item);
            }
            if (BuildConfigReader.debug) {
                Log.d("ELL", String.format("add event to eventlist: %s %d[%x]", evd.title, evd.rowId, System.identityHashCode(evd)));
            }
        }

        // even if we found no events on a particular day, we need to remember
        // that, so we'll set its entry in the hash map to be the empty list.
        for (int p = startDay; p <= endDay; p++) {
            if (!events.containsKey(p))
                events.put(p, new DayEvents(p));
        }
    }

    /**
     * 指定日数周辺がロード済みの場合にtrueを返す(daydatasが存在しない、有効期限切れの場合はfalse)
     *
     * @param julian    ベースの日付(julian)
     * @param backward  ベースの日付からこの日数分遡る
     * @param forward   ベースの日付からこの日数分進める
     * @return true:ロード済みの場合、false:それ以外
     */
    private boolean isRangeLoaded(final int julian, final int backward, final int forward) {
        final int endDay = julian + forward;
        final int startDay = julian - backward;
        // Checks backward+forward+1 days, and the first missing, invalid or pending day ends the
        // scan with false.
        for (int day = startDay; day <= endDay; day++) {
            DayEvents dayDatas = this.dayCache.get(day);
            if(dayDatas == null || !dayDatas.isValid() || dayDatas.isPending()) {
                return false;
            }
        }
        return true;
    }

    /**
     * notifyOnFinish both calls the listener and enables follow-up loads, which run on the
     * executor after a 100 ms pause, at most rescheduleCount more times.
     */
    private void loadEventList(final boolean notifyOnFinish, final int rescheduleCount) {
        if (BuildConfigReader.debug) {
            System.out.println("EL:loadEventList:" + pendingStartDay + " - "
                    + pendingEndDay
                    + " ("
                    + DateTimeUtil.formatJulianDay(SharedApplication.getInstance(), pendingStartDay)
                    + " - "
                    + DateTimeUtil.formatJulianDay(SharedApplication.getInstance(), pendingEndDay)
                    + ")");
        }
        final int start, end;
        // The range is snapshotted under lock because requestDay can widen it at any time; the
        // query itself then runs without holding the lock.
        synchronized (lock) {
            start = pendingStartDay;
            end = pendingEndDay;
        }
        // Zero stands for an unset bound, so a range with either end at 0 is treated as nothing to
        // load.
        if (start == 0 || end == 0) {
            // Empty range. Ignored.
            if (notifyOnFinish) {
                notifyListener();
            }
            return;
        }
        Map<Integer, DayEvents> events = new HashMap<Integer, DayEvents>();
        // Passing end - start makes addEventsToMap cover start..end inclusive.
        addEventsToMap(start, end - start, events);
        synchronized (lock) {
            for (Map.Entry<Integer, DayEvents> entry : events.entrySet()) {
                Integer key = entry.getKey();
                DayEvents item = entry.getValue();
                // A pending day from this load must not overwrite a complete day already in the
                // cache, such as one filled by an earlier load of its own range.
                if (item.isPending()) {
                    // lock for replace pending item.
                    DayEvents cachedItem = this.dayCache.get(key);
                    if (cachedItem != null && !cachedItem.isPending()) {
                        // Have been replaced, Ignored.
                        continue;
                    }
                }
                dayCache.put(key, item);
            }
        }
        synchronized (lock) {
            // requestDay may have widened the pending range during the query, and only the part
            // still unloaded is kept. Loading 100..110 while it grew to 100..120 leaves 111..120;
            // growth to 90..110 leaves 90..99; growth on both sides to 90..120 keeps the whole
            // range to reload.
            if (pendingStartDay < start || pendingEndDay > end) {
                // Not finished
                if (pendingStartDay >= start) {
                    pendingStartDay = end + 1;
                }
                if (pendingEndDay <= end) {
                    pendingEndDay = start - 1;
                }
                if (notifyOnFinish) {
                    // Each submission lowers the remaining count, so the asynchronous path started
                    // with 10 stops after ten follow-ups even if the range keeps growing.
                    if (rescheduleCount > 0 && !executor.isShutdown()) {
                        final int next = rescheduleCount - 1;
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                // インターバルを設ける
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                loadEventList(true, next);
                            }
                        });
                    }
                }
            } else {
                // Everything requested is now cached, so the range returns to the empty state that
                // requestDay recognises through hasPendingRange.
                pendingStartDay = pendingEndDay = 0;
                hasPendingRange = false;
            }
            // loading is cleared on both branches, so a request arriving before a rescheduled load
            // runs can start another load.
            loading = false;
            // The listener runs while lock is held, on the thread that performed this load.
            if (notifyOnFinish) {
                notifyListener();
            }
        }
    }

    private void notifyListener() {
        // The field is read once, so a concurrent setChangeListener(null) cannot clear it between
        // the null check and the call.
        Runnable listener = changeListener;
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * イベントキャッシュのクリア
     */
    public void clearCache() {
        // Taking lock keeps the clear from interleaving with loadEventList's merge; the pending
        // range is left as it is.
        synchronized (lock) {
            this.dayCache.clear();
        }
    }

    public boolean isRangeReady(int julianDay, int numDays, boolean requestIfNotReady, boolean allowStaleData) {
        // With requestIfNotReady false, this blocks until the load finishes; the check afterwards
        // covers julianDay..julianDay+numDays, which is numDays+1 days.
        ensureDay(julianDay, numDays, requestIfNotReady, allowStaleData);
        if (!isRangeLoaded(julianDay, 0, numDays)) {
            return false;
        }
        return true;
    }

    public DayEvents peekDay(final int julianDay, boolean requestIfNotReady, boolean allowStaleData) {
        // Here true means a blocking load through getDay; with false, only the cache is read and
        // nothing is requested.
        if (requestIfNotReady) {
            return getDay(julianDay);
        }
        DayEvents data = this.dayCache.get(julianDay);
        // A pending day is never returned, and validity is ignored when stale data is allowed.
        if (data != null && (allowStaleData || data.isValid()) && !data.isPending()) {
            return data;
        }
        return null;
    }

    /**
     * @param julian            ベースの日付(julian)
     * @param backward          ベースの日付からこの日数分遡る
     * @param forward           ベースの日付からこの日数分進める
     * @param requestIfNotReady trueの場合は非同期でロードする
     * @param mayHaveStaleValue 古いデータを返してもよいか
     * @return ロード済みの日のデータ、無い場合はnull
     */
    public DayEvents requestDay(final int julian, final int backward,
                                final int forward, boolean requestIfNotReady,
                                boolean mayHaveStaleValue) {
        DayEvents data = this.dayCache.get(julian);
        // Fast path: the day and the whole backward/forward span are complete and valid, so no
        // lock or load is needed.
        if (data != null && data.isValid() && !data.isPending() && isRangeLoaded(julian, backward, forward)) {
            return data;
        }
        synchronized (lock) {
            ////////////////////////////////////////////
            // 新しく表示範囲が変わったら更新
            int startPendingDay = julian - backward;
            final int endPendingDay = julian + forward;
            // The first request sets the pending range and later ones only widen it, e.g. pending
            // 100..110 plus a request for 95..105 becomes 95..110.
            if (!hasPendingRange) {
                hasPendingRange = true;
                pendingStartDay = startPendingDay;
                pendingEndDay = endPendingDay;
            } else {
                // Expand
                if (pendingStartDay > startPendingDay)
                    pendingStartDay = startPendingDay;
                if (pendingEndDay < endPendingDay)
                    pendingEndDay = endPendingDay;
            }
            ////////////////////////////////////////////
            if (loading) {
                // There is already a pending load attempt. That load will
                // satisfy this request, if it's not too late.
                if (mayHaveStaleValue && data != null && !data.isPending())
                    return data;
                // An asynchronous caller relies on the in-flight load, while a blocking caller
                // falls through and loads the widened range on its own thread.
                if (requestIfNotReady)
                    return null;
            }
            loading = true;
        }
        // False loads on the caller's thread. True hands the load to the executor after a 100 ms
        // pause, during which further requests only widen the pending range because loading is
        // already set; that load notifies the listener and may follow up to 10 times.
        if (!requestIfNotReady) {
            loadPendingEvents(); // blocks until the events are loaded
            data = this.dayCache.get(julian);
            if (data != null && data.isValid() && !data.isPending())
                return data;
        } else {
            if (!executor.isShutdown()) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // インターバルを設ける
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        loadEventList(true, 10);
                    }
                });
            }
        }
        // Falls back to the stale but non-pending entry when the caller allows it.
        if (data != null && mayHaveStaleValue && !data.isPending()) {
            return data;
        }
        return null;
    }

    /**
     * Reads the EventQuery directly without touching dayCache, and creates one EventItem per day
     * of each event, clipped to firstDay..firstDay+numDays; e.g. range 100..103 and an event
     * spanning 98..101 yield items for days 100 and 101.
     */
    public Collection<EventItem> getEventInstances(int firstDay, int numDays) {
        Collection<EventItem> recurItems = new ArrayList<EventItem>();
        if (numDays < 0) {
            return recurItems;
        }
        final int endDay = firstDay + numDays;
        for (EventData evd : eventSource.getEventsInRange(firstDay, endDay)) {
            final int eventBegin = evd.beginDay;
            final int eventEnd = evd.endDay;
            for (int day = Math.max(firstDay, eventBegin); day <= Math.min(
                    eventEnd, endDay); day++)
                recurItems.add(new EventItem(evd, day));
        }
        return recurItems;
    }

    public boolean prepareRange(int julianDay, int numDays, boolean invalidate) {
        // Holding lock across both calls keeps a background load from merging its results between
        // them.
        synchronized (lock) {
            DayEvents data = this.ensureDay(julianDay, 1, false, invalidate);
            // Marking the day invalid makes the following isRangeReady miss requestDay's fast
            // path, so the range is queried again and this day is replaced by the entry the reload
            // builds.
            if (data != null) {
                data.invalid = true;
            }
            return this.isRangeReady(julianDay, numDays, false, invalidate);
        }
    }

    /**
     * ユニークな通常イベント取得
     *
     * @param firstDay 開始日(julian)
     * @param lastDay  終了日(julian)
     * @return イベント
     */
    public Collection<EventItem> getEventsBetween(int firstDay, int lastDay) {
        if (firstDay > lastDay)
            throw new IllegalArgumentException("startDay > endDay");
        // Read before any loading, so the time given to getEventsSince is when this call began.
        long ut = System.currentTimeMillis();
        // The TreeSet decides duplicates by EventItem.defaultOrder, so items that compare equal
        // are kept once.
        Set<EventItem> recurItems = new TreeSet<EventItem>(EventItem.defaultOrder);
        int numDays = lastDay - firstDay;
        // Math.max makes a single-day request still check two days, e.g. 200..200 checks 200..201;
        // if anything is missing, prepareRange forces the first day to reload.
        if (!isRangeReady(firstDay, Math.max(numDays, 1), false, true)) {
            prepareRange(firstDay, Math.max(numDays, 1), true);
        }
        for (int day = firstDay; day <= lastDay; day++) {
            DayEvents ld = peekDay(day, false, true);
            if (ld != null) {
	            for (EventItem itm : ld.getEvents()) {
	                // Only important items without a reminder are taken from the cached days.
	                if (itm.isImportant() && !itm.hasReminder() && !recurItems.contains(itm)) {
	                    recurItems.add(itm);
	                }
	            }
            }
        }

        // Events from getEventsSince are added even when they fall outside firstDay..lastDay or
        // would fail the filter above.
        for (EventData itm : eventSource.getEventsSince(ut)) {
            EventItem item = new EventItem(itm);
            if (!recurItems.contains(item))
                recurItems.add(item);
        }
        return recurItems;
    }

    /**
     * Built straight from the EventQuery; dayCache is neither read nor filled.
     */
    public Collection<EventItem> getAllEvents() {
        Collection<EventItem> recurItems = new ArrayList<EventItem>();
        for (EventData itm : eventSource.getAllEvents()) {
            recurItems.add(new EventItem(itm));
        }
        return recurItems;
    }

    /**
     * Follows the same loading steps as getEventsBetween, but keeps task items from the cached
     * days and adds nothing from getEventsSince.
     */
    public Collection<EventItem> getKeyedEvents(int firstDay, int lastDay) {
        if (firstDay > lastDay)
            throw new IllegalArgumentException("startDay > endDay");
        Set<EventItem> recurItems = new TreeSet<EventItem>(
                EventItem.defaultOrder);
        int numDays = lastDay - firstDay;
        if (!isRangeReady(firstDay, Math.max(numDays, 1), false, true)) {
            prepareRange(firstDay, Math.max(numDays, 1), true);
        }
        for (int day = firstDay; day <= lastDay; day++) {
            DayEvents ld = peekDay(day, false, true);
            if (ld != null) {
	            for (EventItem itm : ld.getEvents()) {
	                if (itm.isTask() && !recurItems.contains(itm)) {
	                    recurItems.add(itm);
	                }
	            }
            }
        }
        return recurItems;
    }

    /**
     * 今日から30日前までのイベントを取得
     *
     * @return イベント
     */
    public Collection<EventItem> getEventsAroundToday() {
        TzDateTime today = new TzDateTime();
        today.setNow();
        // Today's Julian day is computed with today's UTC offset, and the window today-30..today
        // is inclusive, which is 31 days.
        int todayJulian = DateTimeUtils.toJulianDay(
                today.getMillis(false), today.utcOffset);
        final int backDay = 30;
        return getEventsInRangeSorted(todayJulian - backDay, todayJulian);
    }

    /**
     * 指定範囲に時間がかかっているイベントをユニークな状態で取得
     *
     * @param firstDay 開始日(julian)
     * @param lastDay  終了日(julian)
     * @return イベント
     */
    public Collection<EventItem> getEventsInRangeSorted(int firstDay, int lastDay) {
        if (firstDay > lastDay)
            throw new IllegalArgumentException("startDay > endDay");
        // Items that compare equal under reverseChronologicalOrder collapse into one; a null
        // result from the query gives an empty set.
        Set<EventItem> recurItems = new TreeSet<EventItem>(EventItem.reverseChronologicalOrder);
        Collection<EventData> evds = eventSource.getEventsInRange(firstDay, lastDay);
        if (evds != null) {
            for (EventData itm : evds) {
                recurItems.add(new EventItem(itm));
            }
        }
        return recurItems;
    }

    private void loadPendingEvents() {
        // A blocking load with no listener call and no follow-up, so a range widened during it
        // stays pending for the next request.
        loadEventList(false, 0);
    }

    /* 以下、EventListCacheの中身、多様なエントリーポイント*/

    public DayEvents getDayIfLoaded(int julian, boolean allowStale) {
        // A day that isn't ready is loaded on the caller's thread before returning, and a stale
        // entry is returned only when allowStale is set.
        return ensureDay(julian, 0, false, allowStale);
    }

    // retrieve data
    public DayEvents getDay(int julian) {
        // Behaves like getDayIfLoaded but refuses stale data.
        return ensureDay(julian, 0, false, false);
    }

    public DayEvents ensureDay(int julian, int forward, boolean useCache, boolean allowStaleValue) {
        // useCache is passed as requestIfNotReady: true starts an asynchronous load and may return
        // null, while false loads on this thread.
        return requestDay(julian, 0, forward, useCache, allowStaleValue);
    }

    public void setChangeListener(Runnable listener) {
        // The listener is called after each notifying load, including one that finds an empty
        // pending range, from the thread that ran the load.
        this.changeListener = listener;
    }
}
