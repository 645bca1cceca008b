/*
 * Reloads the event items for the day range the paging adapter already covers, from its previous
 * key to its next key, and then writes that same range back as the page bounds. loadItems follows
 * the same filter, duplicate and per-day filler rules as MoveLoadTask. SectionedTimeAdapter.reload
 * starts this task after marking a refresh pending.
 */
package app.recommend;

import android.content.Context;

import app.calendar.view2.EventItem;
import app.paging2.EventListAdapter;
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
 * 範囲読み込み処理
 */
class RangeLoadTask extends PagingAdapter.PageBounds {
    /**
     * Token from SectionedTimeAdapter.newLoadToken(), used as this task's lock.
     */
    final Object loadToken;

    final SectionedTimeAdapter owner;

    /**
     *  コンストラクタ
     * @param owner 呼び出し元アダプタ
     * @param context コンテキスト
     * @param adapter アダプタ
     * @param loadToken ローディングトークン
     */
    /*package*/ RangeLoadTask(SectionedTimeAdapter owner, Context context, PagingAdapter adapter, Object loadToken) {
        // owner.super binds owner as the enclosing instance of the inner superclass PageBounds.
        owner.super(context, adapter);
        this.owner = owner;
        this.loadToken = loadToken;
    }

    @Override
    protected Object getLock() {
        return this.loadToken;
    }

    /**
     * Returns null when the owner adapter is gone, otherwise a set sorted by
     * EventItem.defaultOrder.
     */
    @Override
    protected Set<EventItem> loadItems(Context context) {
        // イベント取得
        EventListAdapter adapter = getOwner();
        if (adapter == null) {
            return null;
        }

        final EventManager eventManager = owner.getConfig();
        boolean isSys = adapter.isCalendarNameVisible(adapter.getCalendarNameSetting());
        VisibilityMode editorSetting  = adapter.getEditorSetting();
        // The range comes from the adapter's current keys when the task runs, with both ends
        // inclusive.
        int prevDay = getPrevKey();
        int focusDay = prevDay;
        int nextDay = getNextKey();

        // The second argument is the day count nextDay minus prevDay.
        Collection<EventItem> instances = eventManager.getQueryEngine().getEventInstances(focusDay, nextDay - prevDay);
        Set<EventItem> events = new TreeSet<>(EventItem.defaultOrder);
        Map<Integer, Set<Long>> instanceRowIds = new HashMap<>();
        if (instances != null) {
            for (EventItem item : instances) {
                if (item.isTopic()) {
                    continue;
                }
                if (StampUtils.isTargetCalendar(item)) {
                    continue;
                }

                // A null day key is tracked in the map under null like any other key and adds no
                // fillers.
                Integer rank = item.getColor();
                // Items are deduplicated per day by row ID; the same row on a different day is
                // kept.
                Set<Long> rowIds = instanceRowIds.get(rank);
                if (rowIds != null && rowIds.contains(item.event.rowId)) {
                    // duplicated events
                    continue;
                }
                if (rowIds == null) {
                    rowIds = new HashSet<>();
                }
                rowIds.add(item.event.rowId);
                instanceRowIds.put(rank, rowIds);

                // 先頭に前日ダミーイベントを挿入
                while (rank != null && rank > focusDay) {
                    Set<Long> tmpIds = instanceRowIds.get(focusDay);
                    // 行ID -2 が登録済みの日は補完しない
                    if (tmpIds == null || !tmpIds.contains(-2L)) {
                        events.add(EventItem.createSpecialTwo(focusDay));
                    }
                    focusDay++;
                }

                // Calendar-name visibility goes into deleted and the attachment visibility into
                // dirty on each kept event.
                item.event.deleted = isSys;
                item.event.dirty = adapter.isAttachVisible(item, editorSetting);
                events.add(item);
            }
        }

        // 最終期間補完
        while (nextDay >= focusDay) {
            // Unlike the leading fill, this loop ignores -2 and adds a filler for every day up to
            // nextDay inclusive.
            events.add(EventItem.createSpecialTwo(focusDay));
            focusDay++;
        }
        return events;
    }

    /**
     * Writes the same keys back as the previous and next page bounds after the superclass has
     * handled the result; an owner that is not a PagingAdapter gets no reset.
     */
    @Override
    protected void onResult(Set<EventItem> result) {
        super.onResult(result);
        EventListAdapter baseAdapter = getOwner();
        if (baseAdapter instanceof PagingAdapter) {
            PagingAdapter adapter = (PagingAdapter)baseAdapter;
            adapter.addPrevPage(getPrevKey());
            adapter.addNextPage(getNextKey());
        }
    }
}
