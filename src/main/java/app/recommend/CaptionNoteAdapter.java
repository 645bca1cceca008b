/*
 * Provides a list section for today. refresh2 starts a CaptionNoteLoader task that fills the rows
 * with today's events plus a note item. getHeaderView binds today's title, moon state, note and
 * compact item into a section header. While a load is pending, a second refresh request only marks
 * a rebind, so two loaders never run in parallel. A parent adapter that is a ListAdapterListener
 * is handed to the loader and told when the load is attached or cancelled.
 */
package app.recommend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.EventManager;

import agendalist.AgendaViewBinder;
import agreement.ContentViewBinder;
import agreement.SectionViews;

import app.astro.DateTimeUtil;
import app.event.recur.EventData;
import app.listing.SectionAdapter;
import app.paging2.EventListAdapter;
import app.paging2.ListAdapterListener;
import app.paging2.Refreshable;
import app.paging2.ScrollableSectionIndexer;

public class CaptionNoteAdapter extends EventListAdapter implements Refreshable, SectionAdapter, ScrollableSectionIndexer {

    /**
     * Static lock that CaptionNoteLoader.getLock returns, so loaders from every instance of this
     * adapter share one key.
     */
    static final Object LOADER_KEY = new Object();
    /**
     * Row index where this section starts in the parent list. onSectionScrolled sets it and
     * getStartPosition reads it; it is 0 until the parent first reports it.
     */
    private int count = 0;


    public CaptionNoteAdapter(Context context) {
        super(context);
    }

    @Override
    public void refresh2() {
        // Coalesces requests: a refresh that arrives during a load only flags a rebind instead of
        // starting another loader.
        if (isRefreshPending()) {
            setRebindPending();
            return;
        }
        setRefreshPending();
        // Stays null when the parent is not a ListAdapterListener; the loader then skips its
        // attach and cancel callbacks.
        ListAdapterListener listener = (getAdapter() instanceof ListAdapterListener) ?
                (ListAdapterListener) getAdapter() :
                null;
        new CaptionNoteLoader(this, getContext(), this, listener).execute();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            final LayoutInflater inflater = getInflater();
            view = inflater.inflate(SectionViews.getLayoutResId(), null);
        }
        else {
            view = convertView;
        }

        // Every binding uses today's Julian day, whatever header position is asked for.
        final int julianDay = DateTimeUtil.getTodayJulianDay();

        // タイトル
        AgendaViewBinder.bindTitle(getContext(), painter, view, julianDay);

        // 月齢
        AgendaViewBinder.bindMoonState(painter, view, julianDay);

        // メモ
        AgendaViewBinder.bindNote(getContext(), view, julianDay);

        ContentViewBinder.scaleView(view);

        AgendaViewBinder.bindItemCompact(getContext(), getConfig(), view, julianDay, true);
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

    public int getStartPosition() {
        return count;
    }

    @Override
    public void onSectionScrolled(int count) {
        this.count = count;
    }

    @Override
    public long getHeaderId(int position) {
        // The same id for every position gives the whole adapter one header; separate instances
        // get different ids.
        return hashCode();
    }

    @Override
    public boolean isEnabledAt(int position) {
        // The position is ignored; any row counts as enabled once the adapter has at least one
        // row.
        return getCount() > 0;
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        return SectionAdapter.ItemKind.CAPTION_AND_NOTE;
    }
}
