/*
 * List adapter for one mode filter's events under a single section header that shows the filter's
 * title. refresh2 runs a ModeEventLoader, which reads mode, filter, eventLimit and store from this
 * adapter. The static loaderKey gives all such loaders one shared lock. The mode constructors fix
 * the event limit, while the two-argument constructor leaves mode and filter null.
 */
package app.mode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import agreement.ContentViewBinder;
import agreement.SectionViews;

import app.listing.SectionAdapter;
import app.paging2.ListAdapterListener;
import app.paging2.MoreEventListAdapter;
import app.paging2.RefreshCallback;
import app.paging2.Refreshable;
import app.paging2.ScrollableSectionIndexer;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.mode.data.ModeInfo;

import app.event.recur.EventData;

public class ModeListAdapter extends MoreEventListAdapter implements Refreshable, SectionAdapter, ScrollableSectionIndexer {
    static final Object loaderKey = new Object();
    final ModeManager store;

    ModeInfo mode;
    ModeInfo.ModeFilter filter;
    int eventLimit = 100;
    private final boolean enabled;

    public ModeListAdapter(Context context, boolean enabled) {
        super(context);
        this.enabled = enabled;
        store = ModeManager.getInstance(context);
    }

    public ModeListAdapter(Context context, ModeInfo mode, ModeInfo.ModeFilter filter) {
        this(context, mode, filter, false);
    }

    public ModeListAdapter(Context context, ModeInfo mode, ModeInfo.ModeFilter filter, boolean limitEnabled) {
        this(context, false);
        this.filter = filter;
        this.mode = mode;
        // The filter's homeLimit is used only when limitEnabled is true and the filter has one.
        // Anything else, and any value of 0 or below, falls back to 100, so this constructor
        // leaves the limit positive.
        eventLimit = limitEnabled && filter != null && filter.homeLimit != null ? filter.homeLimit.intValue() : -1;
        if (eventLimit <= 0) {
            eventLimit = 100;
        }
    }

    public ModeInfo.ModeFilter getFilter() {
        return filter;
    }

    protected boolean isEnabled() {
        return enabled;
    }

    @Override
    public void refresh2() {
        // A refresh requested while one is pending only marks a rebind and does not start a second
        // loader.
        if (isRefreshPending()) {
            setRebindPending();
            return;
        } else {
            setRefreshPending();
        }
        ListAdapterListener listener = null;
        // The wrapping adapter gets the loader's ready, attached and changed callbacks only if it
        // implements ListAdapterListener.
        if (getAdapter() instanceof ListAdapterListener) {
            listener = (ListAdapterListener)getAdapter();
        }
        ModeEventLoader task = new ModeEventLoader(this, getContext(), this, isEnabled(), true, listener);
        task.execute();
    }

    @Override
    public View getHeaderView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = getInflater().inflate(SectionViews.getLayoutResId(), null);
        }
        TextView textView = v.findViewById(R.id.section_title);
        if (textView != null) {
            // Reads filter.title, so this adapter needs a filter from one of the mode
            // constructors.
            textView.setText(filter.title);
        }
        ContentViewBinder.scaleView(v);
        return v;
    }

    @Override
    protected EventManager getConfig() {
        return EventManager.getInstance(EventManager.ManagerType.TIMEVIEW);
    }

    @Override
    protected Integer getTargetDay(EventData eventData) {
        return null;
    }

    @Override
    protected boolean showsMonth() {
        return true;
    }

    @Override
    protected boolean showsDate() {
        return true;
    }

    @Override
    protected void onMoreClicked() {
        isEnabled();
    }

    @Override
    protected void onItemsAdded() {

    }

    @Override
    protected void onSettingClicked() {
        BaseAdapter adapter = getAdapter();
        if (adapter != null && adapter instanceof RefreshCallback) {
            ((RefreshCallback)adapter).onRefreshStart();
        }
    }

    @Override
    public void onSectionScrolled(int sectionPosition) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the instance hash code, so all rows of one adapter share one section
        // and each adapter forms its own.
        return hashCode();
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Every position is enabled as soon as the adapter holds any item.
        return getCount() > 0;
    }

    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CAPTION;
    }

}
