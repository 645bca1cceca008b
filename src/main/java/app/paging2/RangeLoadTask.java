/*
 * Loads events for an explicit from..to window requested through SectionedEventAdapter.loadRange
 * and records that window as the adapter's page bounds. loadItems applies the calendar filter and
 * composite query, skips topic items and removes repeated rowIds per color. It returns a set
 * sorted by EventItem.defaultOrder. When a listener was supplied, it hears onAdapterChanged before
 * the load starts and onAdapterAttached after the result reaches the base class.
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

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 範囲読込タスク。
 */
class RangeLoadTask extends PagingAdapter.PageBounds {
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
    /**
     * アダプターリスナー。
     */
    final ListAdapterListener listener;

    RangeLoadTask(SectionedEventAdapter owner, Context context, PagingAdapter adapter, List<CalendarId> calendarIds, int from, int to, ListAdapterListener listener) {
        // PageBounds is an inner class of PagingAdapter, so owner is the enclosing instance for
        // the superclass constructor.
        owner.super(context, adapter);
        this.owner = owner;
        this.calendarIds = calendarIds;
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    @Override
    protected Set<EventItem> loadItems(Context context) {
        final EventListAdapter adapter = getOwner();
        // Returns null with no query made when the owner is gone or no calendar id was given.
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

        final Set<EventItem> items = new TreeSet<EventItem>(EventItem.defaultOrder);
        final Map<Integer, Set<Long>> positions = new HashMap<Integer, Set<Long>>();

        // 2. イベントクエリの実行
        final EventListCache listCache = new EventListCache(query);
        // Asks for the span to - from from the start; a loadAroundDate call for day 1000 gives 970
        // and 1030, a span of 60.
        Collection<EventItem> eventItems = listCache.getEventInstances(from, to - from);
        if (eventItems != null) {
            for (EventItem eventItem : eventItems) {
                if (eventItem.isTopic()) {
                    continue;
                }
                // 重複チェック
                Set<Long> eventIds = positions.get(eventItem.getColor());
                if (eventIds != null && eventIds.contains(eventItem.event.rowId)) {
                    continue;
                }
                if (eventIds == null) {
                    eventIds = new HashSet<Long>();
                }
                eventIds.add(eventItem.event.rowId);
                positions.put(eventItem.getColor(), eventIds);

                // カレンダー名表示設定
                eventItem.event.deleted = showCalendarName;
                // エディタ起動可否設定
                eventItem.event.dirty = adapter.isAttachVisible(eventItem, editorMode);

                // リストに追加
                items.add(eventItem);
            }
        }
        return items;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // ローディング処理開始のコールバック
        if (listener != null) {
            listener.onAdapterChanged(getOwner());
        }
    }

    @Override
    protected void onResult(Set<EventItem> items) {
        // The base class receives the items first; the bounds are recorded afterwards.
        super.onResult(items);
        // 読み込んだ開始日/終了日を保持
        final EventListAdapter adapter = getOwner();
        if (adapter instanceof PagingAdapter) {
            // ページングに対応していればページとして記録
            ((PagingAdapter) adapter).addPrevPage(from);
            ((PagingAdapter) adapter).addNextPage(to);
        }
        // 完了処理のコールバック
        if (listener != null) {
            listener.onAdapterAttached(getOwner());
        }
    }

    @Override
    protected Object getLock() {
        // Shared token, the same one the current and page load tasks return.
        return SectionedEventAdapter.TASK_TAG;
    }
}
