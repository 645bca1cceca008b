/*
 * Provides a cursor-backed task section. refresh2 starts a TaskCursorLoader, and getHeaderView
 * shows a header titled with the task string. The withCount flag is fixed at construction; it goes
 * to the loader and also decides whether more-clicks do anything. More-clicks and settings-clicks
 * go to the parent adapter when it is a ProgressCallback, as onProgressEnd and onRefreshStart
 * respectively. Refresh coalescing and the section start position work as in the other section
 * adapters here.
 */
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
import app.paging2.MoreCursorAdapter;
import app.paging2.ProgressCallback;
import app.paging2.Refreshable;
import app.paging2.ScrollableSectionIndexer;

public class TaskCursorAdapter extends MoreCursorAdapter implements Refreshable, SectionAdapter, ScrollableSectionIndexer {
    /**
     * Static lock that TaskCursorLoader.getLock returns, shared by every instance's loads.
     */
    static final Object LOADER_KEY = new Object();
    private int count = 0;
    /**
     * Passed to each loader as its with-count flag and also used by onMoreClicked.
     */
    private final boolean withCount;

    public TaskCursorAdapter(Context context, boolean withCount) {
        super(context);
        this.withCount = withCount;
    }

    @Override
    public void refresh2() {
        // A refresh during a pending load only flags a rebind, so loads never overlap.
        if (isRefreshPending()) {
            setRebindPending();
            return;
        }
        setRefreshPending();
        // Null when the parent is not a ListAdapterListener; the loader then sends no callbacks.
        ListAdapterListener listener = (getAdapter() instanceof ListAdapterListener) ?
                (ListAdapterListener) getAdapter() :
                null;
        final TaskCursorLoader loader = new TaskCursorLoader(
                this,
                getContext(),
                this,
                isWithCount(),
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
        // The lookup is null-checked, so a section layout without section_title still works, just
        // without a title.
        if (titleView != null) {
            titleView.setText(R.string.task);
        }
        ContentViewBinder.scaleView(view);
        return view;
    }

    @Override
    protected void onMoreClicked() {
        // Without the count, a more-click is ignored and the parent is never notified.
        if (!isWithCount()) {
            return;
        }
        final BaseAdapter adapter = getAdapter();
        if (adapter instanceof ProgressCallback) {
            ((ProgressCallback)adapter).onProgressEnd();
        }
    }

    @Override
    protected void onMoreSettingsClicked() {
        final BaseAdapter adapter = getAdapter();
        if (adapter instanceof ProgressCallback) {
            ((ProgressCallback)adapter).onRefreshStart();
        }
    }

    public int getStartPosition() {
        return count;
    }

    protected boolean isWithCount() {
        return withCount;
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
    protected EventManager getConfig() {
        return EventManager.getInstance(EventManager.ManagerType.TIMEVIEW);
    }

    @Override
    public long getHeaderId(int position) {
        // One header id for every position, so the whole adapter sits under one header.
        return hashCode();
    }

    @Override
    protected Integer getTargetDay(EventData item) {
        return null;
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Ignores the position: rows are enabled only while the adapter holds any rows.
        return getCount() > 0;
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        return SectionAdapter.ItemKind.CAPTION;
    }

    @Override
    protected boolean showsDate() {
        // Rows always show their date and month, as in TaskSectionAdapter.
        return true;
    }

    @Override
    protected boolean showsMonth() {
        return true;
    }
}
