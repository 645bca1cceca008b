/*
 * Loads one page of events beside the loaded range, in the direction given to the base LoadTask,
 * over the fixed from..to window chosen by SectionedEventAdapter. buildPage filters by the given
 * calendars and queries the composite provider. It skips topic items and items already listed in
 * scrollPositions under the same color key, and returns the rest as a list in
 * EventItem.defaultOrder. onPrepended and onAppended then record the new edge of the loaded range
 * on the adapter, using the window edge when the page came back empty.
 */
package app.paging2;

import android.content.Context;

import com.quatefen.open.CompositeEventProvider;
import com.quatefen.open.EventLoader;
import com.quatefen.open.GoogleEventLoader;
import com.quatefen.open.define.CalendarId;

import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import query.EventQuery;
import calendarfilter.CalendarFilter;
import types.VisibilityMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 指定の方向のページをロードするタスク。
 */
class PageLoadTask extends PagingAdapter.LoadTask {
    final SectionedEventAdapter owner;
    /**
     * 対象のカレンダーID群。複数のカレンダーを含み得る。
     */
    final List<CalendarId> calendarIds;
    /**
     * 開始日付Julian。
     */
    final int from;
    /**
     * 終端日付Julian。
     */
    final int to;

    PageLoadTask(SectionedEventAdapter owner, Context context, PagingAdapter adapter, PagingAdapter.Direction direction, int key, List<CalendarId> calendarIds, int from, int to) {
        // LoadTask is an inner class of PagingAdapter, so owner is the enclosing instance for the
        // superclass constructor.
        owner.super(context, adapter, direction, key);
        this.owner = owner;
        this.calendarIds = calendarIds;
        this.from = from;
        this.to = to;
    }

    @Override
    protected List<EventItem> buildPage(Context context, Map<Integer, Set<Long>> scrollPositions, PagingAdapter.Direction direction, int rank) {
        final EventListAdapter adapter = getAdapter();
        // Returns null when getAdapter() yields nothing or no calendar id is set.
        if(adapter == null) {
            return null;
        }
        if(calendarIds.isEmpty()) {
            // カレンダーが設定されていない
            return null;
        }
        // 1. イベントクエリの準備

        CalendarFilter[] calendars = new CalendarFilter[calendarIds.size()];
        for(int i=0; i< calendarIds.size(); i++) {
            calendars[i] = calendarIds.get(i).toKeyPair();
        }
        final EventQuery query = new CompositeEventProvider(context, new EventLoader(context), new GoogleEventLoader(context));
        query.getTask()
                .setAllCalendars(false)
                .setCalendars(calendars);

        // カレンダー名表示設定読み込み
        final boolean showCalendarName = adapter.isCalendarNameVisible(adapter.getCalendarNameSetting());
        // エディタ起動設定読み込み
        final VisibilityMode editorMode = adapter.getEditorSetting();

        // 2. イベントクエリの実行
        final EventListCache listCache = new EventListCache(query);
        // For the windows built in SectionedEventAdapter.loadAdjacentPages the span to - from is
        // 30.
        Collection<EventItem> eventItems = listCache.getEventInstances(from, to - from);
        final Set<EventItem> items = new TreeSet<EventItem>(EventItem.defaultOrder);
        if (eventItems != null) {
            for (EventItem eventItem : eventItems) {
                if (eventItem.isTopic()) {
                    continue;
                }
                // 重複チェック
                Set<Long> eventIds = scrollPositions.get(eventItem.getColor());
                if (eventIds != null && eventIds.contains(eventItem.event.rowId)) {
                    continue;
                }
                // カレンダー名表示設定
                eventItem.event.deleted = showCalendarName;
                // エディタ起動可否設定
                eventItem.event.dirty = adapter.isAttachVisible(eventItem, editorMode);
                // リストに追加
                items.add(eventItem);
            }
        }
        // Copied into a list so the prepend and append callbacks can take the first and last item
        // by index.
        return new ArrayList<EventItem>(items);
    }

    @Override
    protected void onPrepended(List<EventItem> items) {
        // ページとして記録
        PagingAdapter adapter = getAdapter();
        if (adapter != null) {
            final boolean removed = (items == null || items.isEmpty());
            // On an empty page the window start becomes the previous edge and the flag is false;
            // otherwise the first item's rank is used with true. Window 70..100 with no events
            // records 70 and false.
            adapter.prependPrevPage(removed ? from : items.get(0).getRank(), !removed);
        }
    }

    @Override
    protected void onAppended(List<EventItem> items) {
        // ページとして記録
        PagingAdapter adapter = getAdapter();
        if (adapter != null) {
            final boolean removed = (items == null || items.isEmpty());
            // Mirror of onPrepended for the forward edge: the last item's rank, or the window end
            // when the page is empty.
            adapter.appendNextPage(removed ? to : items.get(items.size() - 1).getRank(), !removed);
        }
    }

    @Override
    protected Object getLock() {
        // Same shared token as the range and current load tasks.
        return SectionedEventAdapter.TASK_TAG;
    }
}
