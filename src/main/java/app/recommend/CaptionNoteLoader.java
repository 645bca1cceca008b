/*
 * Runs in the background for CaptionNoteAdapter. loadItems takes today's events from the TIMEVIEW
 * manager's cache, skips those that StampUtils.isTargetCalendar matches, sets two display flags on
 * each event from the owner's settings, and adds a special note item for today. After the
 * superclass handles the result, the listener is told the owner is attached; on cancellation it is
 * told the owner changed.
 */
package app.recommend;

import android.content.Context;

import java.util.Set;
import java.util.TreeSet;

import app.astro.DateTimeUtil;
import app.calendar.view2.DayEvents;
import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.event.recur.EventData;
import app.paging2.EventListAdapter;
import app.paging2.ListAdapterListener;
import com.quatefen.open.seltato.StampUtils;
import types.VisibilityMode;

class CaptionNoteLoader extends EventListAdapter.ItemLoadTask {
    final ListAdapterListener listener;
    final CaptionNoteAdapter adapter;
    CaptionNoteLoader(CaptionNoteAdapter adapter, Context context, EventListAdapter owner, ListAdapterListener listener) {
        // ItemLoadTask is an inner class of EventListAdapter, so the super call is qualified with
        // the adapter instance.
        adapter.super(context, owner);
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(listener != null) {
            listener.onAdapterChanged(getOwner());
        }
    }

    @Override
    protected Set<EventItem> loadItems(Context context) {
        final EventListAdapter owner = getOwner();
        // Without an owner there is nothing to bind to, so the task yields null and no note item.
        if (owner == null) {
            return null;
        }

        final EventListCache queryEngine = adapter.getConfig().getQueryEngine();

        final boolean calendarNameVisible = owner.isCalendarNameVisible(owner.getCalendarNameSetting());
        final VisibilityMode editorSetting = owner.getEditorSetting();
        // The TreeSet sorts by EventItem.defaultOrder, and items that compare equal under it are
        // kept only once.
        final Set<EventItem> results = new TreeSet<EventItem>(EventItem.defaultOrder);
        DayEvents events = queryEngine.getDayIfLoaded(DateTimeUtil.getTodayJulianDay(), false);
        // If today is not in the cache, events is null and the result holds only the note item.
        if (null != events) {
            for(EventItem item : events.getEvents()) {
                if(StampUtils.isTargetCalendar(item)) {
                    continue;
                }
                final EventData event = item.event;
                // カレンダ名表示非表示
                event.deleted = calendarNameVisible;
                // アイコン表示非表示
                event.dirty = owner.isAttachVisible(item, editorSetting);
                results.add(item);
            }
        }
        // メモ
        EventItem noteItem = EventItem.createSpecialTwo(DateTimeUtil.getTodayJulianDay());
        // The note item is added unconditionally; its position in the result comes from
        // defaultOrder, not from being added last.
        results.add(noteItem);
        return results;
    }

    @Override
    protected void onResult(Set<EventItem> items) {
        super.onResult(items);
        if(listener != null) {
            listener.onAdapterAttached(getOwner());
        }
    }

    @Override
    protected Object getLock() {
        // Uses the adapter's static key, so this loader shares its lock with all
        // CaptionNoteAdapter loads.
        return CaptionNoteAdapter.LOADER_KEY;
    }
}
