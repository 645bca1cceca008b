/*
 * Shows a list of event calendars followed by one trailing "add more" row. refresh2 starts a
 * LoadCalendarsTask, which runs in the background and takes up to the first five default calendar
 * items. It passes them to AppUtils.consumeInto with a consumer that applies the downloaded
 * filter. On the result, the task replaces the adapter contents and appends the shared id-less
 * addItem. Rows fall into two view types depending on whether the item id is empty: the superclass
 * draws calendar rows, and the add row uses its own layout.
 */
package app.paging2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.eventcalendar.AddEventCalendarAdapter;
import com.quatefen.open.eventcalendar.EventCalendarItem;
import com.quatefen.open.eventcalendar.EventCalendarUtil;

import agreement.AppUtils;
import agreement.Consumer;
import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import agreement.SectionViews;
import agreement.Transform;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddCalendarListAdapter extends AddEventCalendarAdapter implements Refreshable {
    /**
     * Holds the task started by the latest refresh2; onResult sets it back to null once results
     * are applied.
     */
    private LoadCalendarsTask loadTask;
    private enum ItemType {
        CALENDAR,
        ADD,
    }

    /**
     * Has no id, so itemTypeOf classifies it as ADD; the same instance is appended again at the
     * end of every load.
     */
    private final EventCalendarItem addItem = new EventCalendarItem();

    public AddCalendarListAdapter(Context context) {
        super(context);
    }

    @Override
    public void refresh2() {
        this.loadTask = new LoadCalendarsTask(this);
        this.loadTask.execute();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View result = super.getHeaderView(position, convertView, parent);
        TextView textView = SectionViews.findTextView(result);
        if(textView != null) {
            textView.setText(R.string.add_event_calendar_list_section_title);
        }
        return result;
    }

    /**
     * Items with a null or empty id, such as addItem, map to ADD (ordinal 1) and all others to
     * CALENDAR (ordinal 0); the ordinals are used directly as view types, so they must stay below
     * getViewTypeCount, which is 2.
     */
    public int itemTypeOf(EventCalendarItem item) {
        if(item == null || TextUtils.isEmpty(item.id)) {
            return ItemType.ADD.ordinal();
        } else {
            return ItemType.CALENDAR.ordinal();
        }
    }

    @Override
    public long getItemId(int position) {
        EventCalendarItem item = getItem(position);
        // Calendar rows use the String hash of their id widened to long; the id-less add row gets
        // Long.MAX_VALUE, which no int-range hash can produce, so it never collides with a
        // calendar id.
        return !TextUtils.isEmpty(item.id) ? item.id.hashCode() : Long.MAX_VALUE;
    }

    @Override
    public int getItemViewType(int position) {
        return itemTypeOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(getItemViewType(position) == ItemType.CALENDAR.ordinal()) {
            return super.getView(position, convertView, parent);
        }
        // A recycled view handed in here came from a row of the same view type, so it is already
        // the add layout and needs no rebinding.
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.item_list_add_calendar_more, parent, false);
            ContentViewBinder.scaleView(convertView);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    private static class LoadCalendarsTask extends ParallelAsyncTask<Void, Void, List<EventCalendarItem>> {
        private final Reference<AddCalendarListAdapter> adapterRef;
        private final WeakReference<Context> contextRef;
        LoadCalendarsTask(AddCalendarListAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
            this.contextRef = new WeakReference<>(adapter.getContext());
        }
        @Override
        protected List<EventCalendarItem> doInBackground(Void... params) {
            // Both references are weak so the adapter can be collected while loading; if it is
            // gone, an empty list is returned without touching the calendar utility.
            final AddCalendarListAdapter adapter = adapterRef.get();
            if(adapter == null) {
                return Collections.emptyList();
            }
            EventCalendarUtil calUtil = EventCalendarUtil.getInstance();
            List<EventCalendarItem> selected = calUtil.loadDefaultItems();
            // Copies at most the first five items into a new list, e.g. 8 loaded items give
            // positions 0 to 4, while 3 items are all kept.
            List<EventCalendarItem> result = new ArrayList<EventCalendarItem>(selected.subList(0, Math.min(selected.size(), 5)));
            final Transform transform = calUtil.createDownloadedFilter();
            AppUtils.consumeInto(result, null, new Consumer<EventCalendarItem>() {
                @Override
                public void accept(EventCalendarItem val) {
                    transform.apply(val);
                }
            });
            return result;
        }

        @Override
        protected void onResult(List<EventCalendarItem> result) {
            final AddCalendarListAdapter adapter = adapterRef.get();
            if(adapter == null) {
                return;
            }
            // Clears the reference first, marking that no load is outstanding for this adapter.
            adapter.loadTask = null;
            super.onResult(result);
            // Order matters: clear old rows, add the loaded calendars, append addItem last so the
            // add row is always at the end, then notify once.
            adapter.clear();
            adapter.addAll2(result);
            adapter.addItem(adapter.addItem);
            adapter.notifyDataSetChanged();
        }
    }
}
