/*
 * Loads the event items for a fixed day window when the list jumps to a new place, then resets the
 * paging bounds to that window. onPreExecute tells the listener that the adapter is changing.
 * loadItems builds a sorted set with the kept events and one filler per day. onResult sets the
 * previous and next page edges to startDay and endDay, tells the listener the adapter is attached,
 * and finally runs the move callback. SectionedTimeAdapter.loadWithCallback starts this task and
 * supplies the token, listener and callback.
 */
package app.recommend;

import android.content.Context;

import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.paging2.EventListAdapter;
import app.paging2.ListAdapterListener;
import app.paging2.PagingAdapter;
import com.quatefen.open.EventManager;
import com.quatefen.open.seltato.StampUtils;
import types.VisibilityMode;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 移動に伴う読み込み処理
 */
class MoveLoadTask extends EventListAdapter.ItemLoadTask {
    /**
     * Inclusive window bounds in the same day units as the items' getColor() key; onResult turns
     * them into the page edges.
     */
    final int startDay;
    final int endDay;
    final Object loadToken;
    /**
     * May be null; loadWithCallback passes the outer adapter only when it implements
     * ListAdapterListener.
     */
    final ListAdapterListener listener;
    /**
     * May be null, as it is for loadDays; moveToDay passes one that scrolls to the target day.
     */
    final SectionedTimeAdapter.MoveCallback callback;

    final SectionedTimeAdapter owner;

    /**
     *  コンストラクタ
     * @param owner 呼び出し元アダプタ
     * @param context コンテキスト
     * @param adapter アダプタ
     * @param loadToken ローディングトークン
     * @param startDay 開始日
     * @param endDay 終了日
     * @param listener 読み込み前後に呼び出されるリスナ
     * @param callback すべての処理が終わった後に呼び出すコールバック
     */
    /*Package*/ MoveLoadTask(SectionedTimeAdapter owner, Context context, PagingAdapter adapter, Object loadToken, int startDay, int endDay, ListAdapterListener listener, SectionedTimeAdapter.MoveCallback callback) {
        // owner.super binds owner as the enclosing instance of the inner superclass ItemLoadTask.
        owner.super(context, adapter);
        this.owner = owner;
        this.loadToken = loadToken;
        this.startDay = startDay;
        this.endDay = endDay;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    protected Object getLock() {
        return this.loadToken;
    }

    /**
     * Notifies the listener before loading, after the superclass step has run.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) {
            listener.onAdapterChanged(getOwner());
        }
    }

    /**
     * Returns null when the owner adapter is gone. Unlike ListLoadTask, it records each kept row
     * ID per day in its own map, so a second item with the same row ID on the same day is dropped,
     * while the same row on another day is kept.
     */
    @Override
    protected Set<EventItem> loadItems(Context context) {
        EventListAdapter adapter = getOwner();
        if (adapter == null) {
            return null;
        }
        EventManager eventManager = owner.getConfig();
        boolean isSys = adapter.isCalendarNameVisible(adapter.getCalendarNameSetting());
        VisibilityMode editorSetting  = adapter.getEditorSetting();
        int focusDay = startDay;

        Set<EventItem> events = new TreeSet<>(EventItem.defaultOrder);
        Map<Integer, Set<Long>> instanceRowIds = new HashMap<>();

        EventListCache eventListCache = eventManager.getQueryEngine();
        // The second argument is the day count endDay minus startDay.
        Collection<EventItem> instances = eventListCache.getEventInstances(startDay, endDay - startDay);
        if (instances != null) {
            for (EventItem item: instances) {
                if (item.isTopic()) {
                    continue;
                }
                if (StampUtils.isTargetCalendar(item)) {
                    continue;
                }

                Integer rank = item.getColor();
                Set<Long> rowIds = instanceRowIds.get(rank);
                if (rowIds != null && rowIds.contains(item.event.rowId)) {
                    // duplicated events
                    continue;
                }
                // The first item seen for a day creates that day's row-ID set.
                if (rowIds == null) {
                    rowIds = new HashSet<>();
                }
                rowIds.add(item.event.rowId);
                instanceRowIds.put(rank, rowIds);

                // Emits a filler for every day from focusDay up to, but not including, this item's
                // day; for example, focusDay 50 and an item on day 52 add fillers for 50 and 51.
                while (rank != null && rank > focusDay) {
                    // The -2 check reads this task's own map, so a day is skipped only when an
                    // item with row ID -2 was already recorded for it.
                    Set<Long> tmpIds = instanceRowIds.get(focusDay);
                    // 行ID -2 が登録済みの日は補完しない
                    if (tmpIds == null || !tmpIds.contains(-2L)) {
                        // 先頭に前日ダミーイベントを挿入
                        events.add(EventItem.createSpecialTwo(focusDay));
                    }
                    focusDay++;
                }

                item.event.deleted = isSys;
                item.event.dirty = adapter.isAttachVisible(item, editorSetting);
                events.add(item);
            }
        }

        // 最終期間補完
        while (endDay >= focusDay) {
            // The closing fill does not check for -2; every day from focusDay through endDay
            // inclusive gets a filler.
            events.add(EventItem.createSpecialTwo(focusDay));
            focusDay++;
        }

        return events;
    }

    /**
     * Runs after super.onResult has handled the set; the callback goes last, so the move it
     * triggers searches the adapter after the bounds and listener have been updated.
     */
    @Override
    protected void onResult(Set<EventItem> result) {
        super.onResult(result);

        EventListAdapter baseAdapter = getOwner();
        // The bounds are reset only when the owner is a PagingAdapter.
        if (baseAdapter instanceof PagingAdapter) {
            PagingAdapter adapter = (PagingAdapter) baseAdapter;
            adapter.addPrevPage(startDay);
            adapter.addNextPage(endDay);
        }

        if (listener != null) {
            listener.onAdapterAttached(getOwner());
        }

        if (callback != null) {
            callback.onComplete();
        }
    }
}
