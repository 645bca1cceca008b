/*
 * Supplies the important-events section of a paged event list, with an ImportantLoader as its
 * background load. refresh2 uses the base class's pending flags, so a refresh that arrives during
 * a load only schedules a rebind and no second loader starts. More and setting taps go to the
 * enclosing adapter when it implements RefreshCallback. Load results reach that adapter through
 * ListAdapterListener when it implements that interface.
 */
package app.recommend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;

import agreement.ContentViewBinder;
import agreement.SectionViews;

import app.event.recur.EventData;
import app.listing.SectionAdapter;
import app.paging2.ListAdapterListener;
import app.paging2.MoreEventListAdapter;
import app.paging2.RefreshCallback;
import app.paging2.Refreshable;
import app.paging2.ScrollableSectionIndexer;

/**
 * 重要な予定を表示するリスト {@link BaseAdapter} 。
 */
public class ImportantAdapter extends MoreEventListAdapter implements Refreshable, SectionAdapter, ScrollableSectionIndexer {
    /**
     * Returned by ImportantLoader.getLock, so every important-section loader shares this one
     * object.
     */
    static final Object loaderKey = new Object();
    private final boolean visible;
    @Override
    public boolean onLongClick(View v) {return false;}

    public ImportantAdapter(Context context, boolean visible) {
        super(context);
        this.visible = visible;
    }

    public ImportantAdapter(Context context) {
        // Defaults the section to visible.
        this(context, true);
    }

    @Override
    public void refresh2() {
        // 読み込み中なら再読み込みを予約する
        if(this.isRefreshPending()) {
            // A load is in progress, so only a rebind is recorded.
            this.setRebindPending();
            return;
        }
        // Set before the loader starts, so refresh2 calls made during the load take the branch
        // above.
        this.setRefreshPending();
        // Null when the enclosing adapter is not a ListAdapterListener, and the loader then skips
        // its callbacks.
        ListAdapterListener l = (this.getAdapter() instanceof ListAdapterListener) ? (ListAdapterListener) this.getAdapter() : null;
        ImportantLoader loader = new ImportantLoader(this, this.getContext(), this, this.isVisible(), true, l);
        loader.execute();
    }

    @Override
    protected EventManager getConfig() {
        return EventManager.getInstance(EventManager.ManagerType.TIMEVIEW);
    }

    @Override
    protected Integer getTargetDay(EventData entry) {
        return null;
    }

    @Override
    protected boolean showsDate() {
        return true;
    }
    @Override
    protected boolean showsMonth() {
        return true;
    }


    protected boolean isVisible() {
        return this.visible;
    }

    @Override
    public View getHeaderView(int section, View picker, ViewGroup parent) {
        if(picker == null) {
            // Inflates without a parent only when there is no recycled view to reuse.
            picker = this.getInflater().inflate(SectionViews.getLayoutResId(), null);
        }
        TextView titleView = (TextView) picker.findViewById(R.id.section_title);
        if(titleView != null) {
            titleView.setText(R.string.important);
        }
        // Scales recycled views as well as new ones.
        ContentViewBinder.scaleView(picker);
        return picker;
    }

    /**
     * Scroll positions are not tracked in this section.
     */
    @Override
    public void onSectionScrolled(int position) {
    }

    @Override
    protected void onItemsAdded() {

    }

    @Override
    protected void onMoreClicked() {
        // A hidden section ignores the more tap; a visible one ends the refresh on a
        // RefreshCallback parent.
        if(!this.isVisible()) {
            return;
        }
        BaseAdapter l = this.getAdapter();
        if(l instanceof RefreshCallback) {
            ((RefreshCallback)l).onRefreshEnd();
        }
    }

    @Override
    protected void onSettingClicked() {
        // The setting tap starts a refresh on the enclosing adapter when it implements
        // RefreshCallback.
        BaseAdapter l = this.getAdapter();
        if(l instanceof RefreshCallback) {
            ((RefreshCallback)l).onRefreshStart();
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Every position returns this adapter's hash code, so all rows share one header.
        return hashCode();
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Any position is enabled once the adapter has at least one item.
        return this.getCount() > 0;
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int section) {
        return SectionAdapter.ItemKind.CAPTION;
    }
}
