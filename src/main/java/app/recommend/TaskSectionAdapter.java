package app.recommend;

import android.content.Context;
import android.view.LayoutInflater;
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
import app.paging2.ProgressCallback;
import app.paging2.Refreshable;
import app.paging2.ScrollableSectionIndexer;

public class TaskSectionAdapter extends MoreEventListAdapter implements Refreshable, SectionAdapter, ScrollableSectionIndexer {
    /**
     * Static lock that TaskSetLoader.getLock returns, shared by every instance.
     */
    static final Object LOADER_KEY = new Object();
    private int count = 0;
    /**
     * Read directly by TaskSetLoader.isSettingRequired; false makes it report no setting row.
     */
    boolean visible;
    Integer limit = null;
    private final boolean collapsible;

    public TaskSectionAdapter(Context context) {
        this(context, true);
    }

    public TaskSectionAdapter(Context context, int limitCount) {
        // Chains to collapsible true before setting limit, so a limited section is always
        // collapsible.
        this(context, true);
        limit = limitCount;
    }

    public TaskSectionAdapter(Context context, boolean collapsible) {
        super(context);
        visible = true;
        this.collapsible = collapsible;
    }

    @Override
    public void refresh2() {
        // Coalesces requests: during a pending load only a rebind is flagged.
        if(isRefreshPending()) {
            setRebindPending();
            return;
        }
        setRefreshPending();
        ListAdapterListener listener = (getAdapter() instanceof ListAdapterListener) ?
                (ListAdapterListener) getAdapter() :
                null;
        // With-count is always true here, whatever the collapsible flag is.
        final TaskSetLoader loader = new TaskSetLoader(
                this,
                getContext(),
                this,
                isCollapsible(),
                true,
                listener);
        loader.execute();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final View view ;
        if (convertView == null) {
            final LayoutInflater inflater = getInflater();
            view = inflater.inflate(SectionViews.getLayoutResId(), null);
        }
        else {
            view = convertView;
        }

        final TextView titleView = (TextView) view.findViewById(R.id.section_title);
        if (titleView != null) {
            titleView.setText(R.string.task);
        }
        ContentViewBinder.scaleView(view);
        return view;
    }

    @Override
    protected EventManager getConfig() {
        return EventManager.getInstance(EventManager.ManagerType.TIMEVIEW);
    }

    @Override
    protected Integer getTargetDay(EventData item) {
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

    @Override
    protected void onItemsAdded() {
    }

    @Override
    protected void onMoreClicked() {
        // A non-collapsible section ignores more-clicks and leaves the parent unnotified.
        if (!isCollapsible()) {
            return;
        }
        final BaseAdapter adapter = getAdapter();
        if (adapter instanceof ProgressCallback) {
            ((ProgressCallback)adapter).onProgressEnd();
        }
    }

    @Override
    protected void onSettingClicked() {
        final BaseAdapter adapter = getAdapter();
        if (adapter instanceof ProgressCallback) {
            ((ProgressCallback)adapter).onRefreshStart();
        }
    }

    public int getStartPosition() {
        return count;
    }

    protected boolean isCollapsible() {
        return collapsible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void onSectionScrolled(int count) {
        this.count = count;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public long getHeaderId(int position) {
        // Same id for all positions, giving the section one shared header.
        return hashCode();
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Any row counts as enabled once the adapter is non-empty; the position is not checked.
        return getCount() > 0;
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        return SectionAdapter.ItemKind.CAPTION;
    }
}
