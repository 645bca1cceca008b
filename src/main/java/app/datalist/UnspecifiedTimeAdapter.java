/*
 * Cursor-backed list of tasks without a time, shown under a single header. refresh2 starts an
 * UnspecifiedTimeLoadTask with the current ascending value, which the load task uses as its
 * completed filter; a refresh that arrives while one runs is only flagged. Each bound row carries
 * its EventData as a tag, and a click passes that data to the base adapter's ItemActionCallback.
 */
package app.datalist;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;

import agreement.ContentViewBinder;
import agreement.SectionViews;
import app.dao.TypedCursor;
import app.event.recur.EventData;
import app.icon.SelectorIconDrawable;
import app.listing.SectionAdapter;
import app.paging2.EventCursorListAdapter;
import app.paging2.ItemActionCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;

public class UnspecifiedTimeAdapter extends EventCursorListAdapter implements Refreshable, Reloadable, SectionAdapter, ScrollableSectionIndexer {
    static final Object LOAD_TOKEN = new Object();

    /**
     * Null leaves the load unfiltered.
     */
    private Boolean ascending = null;

    public UnspecifiedTimeAdapter(Context context) {
        super(context);
    }

    @Override
    public void refresh2() {
        // Here the rebind flag marks a load in flight, and a second request only sets the refresh
        // flag.
        if(isRebindPending()) {
            setRefreshPending();
            return;
        } else {
            setRebindPending();
            new UnspecifiedTimeLoadTask(this, getContext(), this, ascending).execute();
        }
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        Object ref = null;
        if(cursor instanceof TypedCursor) {
            ref = ((TypedCursor<?>)cursor).readEntity();
        }
        // Rows whose cursor entity is not EventData return before they get a listener or a
        // selector background.
        if(ref instanceof EventData) {
            view.setTag(R.id.vtag_item, ref);
            view.setOnClickListener(null);
            view.setOnClickListener(this);
        } else {
            return;
        }
        view.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }
        TextView txtView = (TextView)convertView.findViewById(R.id.section_title);
        if(txtView != null) {
            txtView.setText(R.string.unspecified_time);
        }
        ContentViewBinder.scaleView(convertView);
        return convertView;
    }

    @Override
    public void reload() {
        // Does nothing while a load is in flight.
        if(isRebindPending()) {
            return;
        } else {
            this.refresh2();
        }
    }

    @Override
    public void onClick(View v) {
        Object ref = v.getTag(R.id.vtag_item);
        // A view without an EventData tag does nothing on click.
        EventData data = ref instanceof EventData? (EventData)ref : null;
        if(data != null) {
            BaseAdapter adapter = getAdapter();
            if(adapter instanceof ItemActionCallback) {
                ((ItemActionCallback)adapter).onItemAdded(data.id, data.source, data.beginMillis, data.endMillis, data);
            }
        }
    }

    public void setAscending(Boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public void onSectionScrolled(int position) {
        return;
    }

    @Override
    protected EventManager getConfig() {
        return EventManager.getInstance(EventManager.ManagerType.DATALIST);
    }

    @Override
    public long getHeaderId(int position) {
        // Uses the adapter's own hash, so every row shares one header id and therefore one header.
        return hashCode();
    }

    @Override
    public ItemKind getItemKind(int position) {
        return SectionAdapter.ItemKind.CAPTION;
    }

    @Override
    public boolean isEnabledAt(int position) {
        return true;
    }
}
