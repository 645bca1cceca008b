/*
 * Builds one page of day-keyed event items for a paged list, extending it forward or backward from
 * a requested day range. buildPage queries the owner's event manager for the range and drops topic
 * items, target-calendar items and rows the caller already lists for that day in freeRanges. It
 * then adds an EventItem.createSpecialTwo item for each day in the range, except days that already
 * have row ID -2 registered. After the page is added, onAppended or onPrepended reports the rank
 * of the page's last or first item back to the paging adapter.
 */
package app.recommend;

import android.content.Context;
import android.util.Pair;

import app.calendar.view2.EventItem;
import app.paging2.EventListAdapter;
import app.paging2.PagingAdapter;
import com.quatefen.open.EventManager;
import com.quatefen.open.seltato.StampUtils;
import types.VisibilityMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * リスト（セクションモード）読み込み処理
 */
class ListLoadTask extends PagingAdapter.LoadTask {
    /**
     * Token supplied by SectionedTimeAdapter.newLoadToken() when this task is started, and
     * returned from getLock().
     */
    final Object loadToken;
    /**
     * Pair of Integer days from getDiffLoadingPeriod; both ends are treated as inclusive by the
     * fill loops and serve as fallback page edges when a result is empty.
     */
    final Pair range;

    final SectionedTimeAdapter owner;

    /**
     *  コンストラクタ
     * @param owner 呼び出し元アダプタ
     * @param context コンテキスト
     * @param adapter ページングアダプタ
     * @param direction 検索方向
     * @param origin 基準となる日
     * @param loadToken ローディングトークン
     * @param range 読み込み期間（リクエスト時）
     */
    /*package*/ ListLoadTask(SectionedTimeAdapter owner, Context context, PagingAdapter adapter, PagingAdapter.Direction direction, int origin, Object loadToken, Pair range) {
        // PagingAdapter.LoadTask is an inner class, so the qualified super call makes owner the
        // enclosing instance of the superclass part.
        owner.super(context, adapter, direction, origin);
        this.owner = owner;
        this.loadToken = loadToken;
        this.range = range;
    }

    /**
     * The lock object is the load token this task was constructed with.
     */
    @Override
    protected Object getLock() {
        return this.loadToken;
    }

    /**
     * Returns null when the adapter is gone, otherwise a list in EventItem.defaultOrder. Example
     * with range (100, 103) and events on days 100 and 102: day 100's event is added as is, day
     * 102's event first triggers fillers for days 100 and 101, and the closing loop adds fillers
     * for 102 and 103, so each day in the range gets one filler unless freeRanges marks it with
     * -2.
     */
    @Override
    protected List<EventItem> buildPage(Context context, Map<Integer, Set<Long>> freeRanges, PagingAdapter.Direction direction, int origin) {
        PagingAdapter adapter = getAdapter();
        if (adapter == null) {
            return null;
        }

        EventManager eventManager = owner.getConfig();
        // Both visibility settings are read once per page and then stamped onto every kept event
        // below.
        boolean isSys = ((EventListAdapter)adapter).isCalendarNameVisible(((EventListAdapter)adapter).getCalendarNameSetting());
        VisibilityMode editorSetting  = ((EventListAdapter)adapter).getEditorSetting();
        int prevDay = (Integer)range.first;
        int focusDay = prevDay;
        int nextDay = (Integer)range.second;

        // The second argument is the day count nextDay minus prevDay, for example 3 for days 100
        // to 103.
        Collection<EventItem> instances = eventManager.getQueryEngine().getEventInstances(focusDay, nextDay - prevDay);
        // The TreeSet keeps items sorted by defaultOrder and collapses items that the comparator
        // treats as equal.
        Set<EventItem> events = new TreeSet<>(EventItem.defaultOrder);
        if (instances != null) {
            for (EventItem event : instances) {
                if (event.isTopic()) {
                    continue;
                }

                if (StampUtils.isTargetCalendar(event)) {
                    continue;
                }

                // getColor() serves as the event's day key here; it is compared with focusDay and
                // used to look up freeRanges.
                Integer rank = event.getColor();
                Set<Long> tmpIds = freeRanges.get(rank);
                // freeRanges is only read in this method, so an event is skipped only when the
                // caller already has its row ID listed under that day.
                if (tmpIds != null && tmpIds.contains(event.event.rowId)) {
                    // duplicated events
                    continue;
                }

                // 先頭に前日ダミーイベントを挿入
                while (rank != null && rank > focusDay) {
                    // focusDay only moves forward, so each day gets at most one filler; an event
                    // whose day is at or before focusDay adds none, and neither does a null day
                    // key.
                    tmpIds = freeRanges.get(focusDay);
                    // 行ID -2 が登録済みの日は補完しない
                    if (tmpIds == null || !tmpIds.contains(-2L)) {
                        events.add(EventItem.createSpecialTwo(focusDay));
                    }
                    focusDay++;
                }

                // Calendar-name visibility goes into the event's deleted field and the attachment
                // visibility for the editor setting into its dirty field.
                event.event.deleted = isSys;
                event.event.dirty = ((EventListAdapter)adapter).isAttachVisible(event, editorSetting);
                events.add(event);
            }
        }

        // 最終期間補完
        while (nextDay >= focusDay) {
            // Fills the remaining days through nextDay inclusive, again skipping days whose
            // freeRanges entry holds -2; focusDay may already be past nextDay if an event fell
            // after the range.
            Set<Long> tmpIds = freeRanges.get(focusDay);
            if (tmpIds == null || !tmpIds.contains(-2L)) {
                events.add(EventItem.createSpecialTwo(focusDay));
            }
            focusDay++;
        }
        // Copies the sorted set into a list, keeping defaultOrder.
        return new ArrayList<>(events);
    }

    /**
     * Moves the next-page boundary to the rank of the last item, or to range.second when the
     * result is null or empty.
     */
    @Override
    protected void onAppended(List<EventItem> result) {
        int to = (Integer)range.second;
        PagingAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.addNextPage((result == null || result.isEmpty()) ? to : result.get(result.size()-1).getRank());
        }
    }

    /**
     * Mirror of onAppended: the previous-page boundary becomes the first item's rank, or
     * range.first when there is no item.
     */
    @Override
    protected void onPrepended(List<EventItem> result) {
        int from = (Integer)range.first;
        PagingAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.addPrevPage((result == null || result.isEmpty()) ? from : result.get(0).getRank());
        }
    }
}
