/*
 * Reloads the events between the adapter's current previous and next keys on a task that uses the
 * same lock as the other load tasks of SectionedEventAdapter. loadItems builds a calendar filter
 * from the copied ids and queries the composite provider through an EventListCache. It drops topic
 * items and repeats, and returns the rest sorted by EventItem.defaultOrder. onPreExecute tells the
 * listener the adapter is changing. onResult records those same keys again as the page bounds,
 * then tells the listener the adapter is attached.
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
 * Loads the range between getPrevKey and getNextKey, with the same filtering as the range
 * task.
 */
class CurrentLoadTask extends PagingAdapter.PageBounds {
    final SectionedEventAdapter owner;
    /**
     * 対象のカレンダーID群。複数のカレンダーを含み得る。
     */
    final List<CalendarId> calendarIds;
    /**
     * アダプターリスナー。
     */
    final ListAdapterListener listener;

    CurrentLoadTask(SectionedEventAdapter owner, Context context, PagingAdapter adapter, List<CalendarId> calendarIds, ListAdapterListener listener) {
        // PageBounds is an inner class of PagingAdapter, so owner is supplied as the enclosing
        // instance of the superclass constructor.
        owner.super(context, adapter);
        this.owner = owner;
        this.calendarIds = calendarIds;
        this.listener = listener;
    }

    @Override
    protected Set<EventItem> loadItems(Context context) {
        final EventListAdapter adapter = getOwner();
        // Returns null with no query made when getOwner() yields null or no calendar id was given.
        if(adapter == null) {
            return null;
        }
        if(calendarIds.isEmpty()) {
            // カレンダーが設定されていない
            return null;
        }
        // 1. イベントクエリの準備

        CalendarFilter[] calendars = new CalendarFilter[calendarIds.size()];
        for(int i=0; i<calendarIds.size(); i++) {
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

        // Both keys are read when the load runs, and onResult reads them again to record the
        // bounds, so a change in between is recorded as the new keys.
        final int from = getPrevKey();
        final int to = getNextKey();
        // The TreeSet keeps results in defaultOrder; items that compare equal under that
        // comparator keep only the first one added.
        final Set<EventItem> items = new TreeSet<EventItem>(EventItem.defaultOrder);
        final Map<Integer, Set<Long>> positions = new HashMap<Integer, Set<Long>>();

        // 2. イベントクエリの実行
        final EventListCache listCache = new EventListCache(query);
        // The second argument is the span to - from; keys 2460000 and 2460060 ask for 60 from the
        // start.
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
        super.onResult(items);
        // 読み込んだ開始日/終了日を保持
        final EventListAdapter adapter = getOwner();
        // getOwner() is typed as EventListAdapter, so the keys are recorded only when it is also a
        // PagingAdapter.
        if (adapter instanceof PagingAdapter) {
            // ページングに対応していればページとして記録
            ((PagingAdapter) adapter).addPrevPage(getPrevKey());
            ((PagingAdapter) adapter).addNextPage(getNextKey());
        }
        // 完了処理のコールバック
        if (listener != null) {
            listener.onAdapterAttached(getOwner());
        }
    }

    @Override
    protected Object getLock() {
        // CurrentLoadTask, RangeLoadTask and PageLoadTask all return this one token, so whatever
        // the base class guards with it is shared by all three.
        return SectionedEventAdapter.TASK_TAG;
    }
}
