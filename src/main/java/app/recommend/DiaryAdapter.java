/*
 * Supplies the diary section of a paged event list: a caption header, display flags for the shared
 * list code, and a refresh that runs a DiaryLoader in the background. refresh2 uses the base
 * class's pending flags so that only one load runs at a time. A refresh that arrives during a load
 * only marks a rebind. The enclosing adapter from getAdapter receives load callbacks when it
 * implements ListAdapterListener, and more and setting taps when it implements CheckCallback.
 * DiaryLoader, in the same package, reads the limit and enabled fields directly.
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
import app.paging2.CheckCallback;
import app.paging2.ListAdapterListener;
import app.paging2.MoreEventListAdapter;
import app.paging2.Refreshable;
import app.paging2.ScrollableSectionIndexer;

/**
 * 日記エントリを表示するリスト {@link BaseAdapter} 。
 */
public class DiaryAdapter extends MoreEventListAdapter implements Refreshable, SectionAdapter, ScrollableSectionIndexer {
    /**
     * Returned by DiaryLoader.getLock; being static, every diary loader shares this one object.
     */
    static final Object LOADER_KEY = new Object();
    /**
     * Maximum rows to show; it stays null unless the int constructor is used, and DiaryLoader
     * unboxes it into an int when loading.
     */
    Integer limit = null;
    /**
     * When false, DiaryLoader.isSettingRequired returns false without reading preferences.
     */
    boolean enabled = true;
    /**
     * Passed to each loader as its visible flag; when false, onMoreClicked does nothing.
     */
    private final boolean visible;
    /**
     * Holds the last position reported by onSectionScrolled.
     */
    private int positionOffset = 0;
    @Override
    public boolean onLongClick(View v) {return false;}

    public DiaryAdapter(Context context, boolean visible) {
        super(context);
        this.visible = visible;
    }

    /**
     * @param limit   最大表示件数
     */
    public DiaryAdapter(Context context, int limit) {
        // Chains to the boolean constructor with visible true, then sets the limit.
        this(context, true);
        this.limit = limit;
    }

    @Override
    public void refresh2() {
        // 読み込み中なら再読み込みを予約する
        if(this.isRefreshPending()) {
            // A load is already running, so only a rebind is recorded and no second loader starts.
            this.setRebindPending();
            return;
        }
        // Marked before the loader is created, so refresh2 calls made while it runs take the
        // branch above.
        this.setRefreshPending();
        // Null when the enclosing adapter is not a ListAdapterListener; the loader then skips its
        // attach and change callbacks.
        ListAdapterListener l = (this.getAdapter() instanceof ListAdapterListener) ? (ListAdapterListener) this.getAdapter() : null;
        // forceReload is always true here, so every refresh asks the loader to reload.
        DiaryLoader loader = new DiaryLoader(this, this.getContext(), this, this.isVisible(), true, l);
        loader.execute();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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
            // Inflates without a parent only when no view is recycled; a recycled view keeps its
            // layout and only its title and scale are reset.
            picker = this.getInflater().inflate(SectionViews.getLayoutResId(), null);
        }
        TextView titleView = (TextView) picker.findViewById(R.id.section_title);
        if(titleView != null) {
            titleView.setText(R.string.diary);
        }
        // Runs on recycled views too, so every returned header gets the same scaling.
        ContentViewBinder.scaleView(picker);
        return picker;
    }

    @Override
    protected void onMoreClicked() {
        // A hidden section ignores the more tap; a visible one tells a CheckCallback parent that
        // the check has ended.
        if(!this.isVisible()) {
            return;
        }
        BaseAdapter l = this.getAdapter();
        if(l instanceof CheckCallback) {
            ((CheckCallback)l).onCheckEnd();
        }
    }

    @Override
    protected void onSettingClicked() {
        BaseAdapter l = this.getAdapter();
        // The setting tap starts the check on the enclosing adapter when it implements
        // CheckCallback.
        if(l instanceof CheckCallback) {
            ((CheckCallback)l).onCheckStart();
        }
    }

    @Override
    protected void onItemsAdded() {

    }

    @Override
    public void onSectionScrolled(int position) {
        this.positionOffset = position;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position returns this adapter's own hash code, so all rows fall under one header.
        return hashCode();
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Any position counts as enabled while the adapter holds at least one item; the position
        // itself is not checked.
        return this.getCount() > 0;
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int section) {
        return SectionAdapter.ItemKind.CAPTION;
    }
}
