/*
 * Shows task-kind events as a pageable list grouped into day sections. refresh2 and reload each
 * start a full load: InitialTaskLoader loads 15 days either side of today, and RangeTaskLoader
 * reloads the current day range. loadNext and loadPrev run PagedTaskLoader, which widens that
 * range by 30 days on one side. Every loader sends the same query (task kind, all calendars,
 * optional completed flag) to EventDataDao and then writes its day bounds back to the adapter.
 * onSectionScrolled rebuilds the parallel section arrays that the indexer and header methods read,
 * and each loader returns the static loadKey from getLock.
 */
package app.datalist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import agreement.ContentViewBinder;
import agreement.SectionViews;

import app.astro.DateTimeUtil;

import com.quatefen.agenda.R;
import com.quatefen.open.EventLoader;
import com.quatefen.open.EventManager;
import com.quatefen.sdk_db.event.EventDataDao;

import app.event.recur.EventData;
import app.event.recur.EventTimeRange;

import app.icon.SelectorIconDrawable;

import app.listing.SectionAdapter;

import calendar.model.EventKind;

import app.paging2.EventCursorListAdapter;
import app.paging2.ItemActionCallback;
import app.paging2.PagingCursorAdapter;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;

import app.dao.provider.DaoManager;

import query.EventQuery;

import app.util.TzDateTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * リストを管理する
 */
public class DataListAdapter extends PagingCursorAdapter implements Reloadable, ScrollableSectionIndexer {
    /**
     * Adapter positions where each section starts, in ascending order and parallel to sections;
     * null until onSectionScrolled has run, or after setSections was given lists of different
     * lengths.
     */
    private int[] sectionPositions = null;
    private EventData[] sections = null;
    /**
     * Null means no completed-state condition is added to the query; each loader copies the value
     * when it is created, so a change only affects loads started later.
     */
    private Boolean completedFilter = null;

    public DataListAdapter(Context context) {
        super(context);
    }

    /**
     * Does nothing while a rebind is pending or isNavigating reports true. The first and last day
     * are captured here, so the loader works with the range as it was when the page was requested.
     */
    private void loadPage(Direction direction, Integer adjacentDay) {
        if (isRebindPending()) return;
        if (isNavigating()) return;

        // タスクを取得する
        setDirection(direction);
        final int firstDay = getFirstDay(), lastDay = getLastDay();
        // adjacentDay must be non-null, because the loader constructor takes an int and unboxing
        // null throws NullPointerException.
        new PagedTaskLoader(getContext(), this, direction, adjacentDay, firstDay, lastDay, completedFilter).execute();
    }

    /**
     * Copies the two parallel lists into arrays; if their sizes differ, both arrays are cleared
     * and the indexer methods fall back to their no-section answers.
     */
    private void setSections(List<Integer> positions, List<EventData> sections) {
        if (positions.size() != sections.size()) {
            this.sectionPositions = null;
            this.sections = null;
            return;
        }

        final int size = positions.size();
        this.sectionPositions = new int[size];
        this.sections = new EventData[size];

        for (int i = 0; i < size; i++) {
            sectionPositions[i] = positions.get(i);
            this.sections[i] = sections.get(i);
        }
    }

    @Override
    public void refresh2() {
        // If a rebind is already pending, a refresh is only flagged as pending, so a second
        // initial load is not started on top of the first.
        if (isRebindPending()) {
            setRefreshPending();
            return;
        }

        // タスクを取得する
        setRebindPending();
        new InitialTaskLoader(getContext(), this, completedFilter).execute();
    }

    /**
     * Builds a section header: the caption shows the formatted begin day, the note shows a
     * relative-day label, and both have fallbacks when there is no section.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // アイテムViewを設定
        View view = convertView;
        if (view == null) {
            view = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }

        // セクション日付
        EventTimeRange sectionItem = getSectionItem(position);
        {
            TextView captionView = (TextView) view.findViewById(R.id.section_title);
            if (captionView != null) {
                // A missing section or missing begin millis shows the fixed placeholder string
                // instead of a date.
                if (sectionItem == null || sectionItem.beginMillis == null) {
                    captionView.setText(R.string.specified_time);
                } else {
                    captionView.setText(DateTimeUtil.formatJulianDay(view.getContext(), sectionItem.beginDay));
                }
            }
            TextView labelView = (TextView) view.findViewById(R.id.section_note);
            if (sectionItem == null || sectionItem.beginDay == null) {
                labelView.setText("");
            } else {
                labelView.setText(DateTimeUtil.getRelativeDayLabel(getContext(), sectionItem.beginDay));
            }
            ContentViewBinder.scaleView(view);
        }

        // セクションを視覚的に分離
        if (sectionItem != null && sectionItem.beginDay != null) {
            final int julianDay = sectionItem.beginDay;
            final WeakReference<View> viewRef = new WeakReference<>(view);
            view.setTag(R.id.vtag_item, julianDay);
            SectionViews.applySectionColors(view, julianDay, getConfig().isCalendarVisible(julianDay, new Runnable() {
                @Override
                public void run() {
                    View rebindView = viewRef.get();
                    Object rebindTag = rebindView == null ? null : rebindView.getTag(R.id.vtag_item);
                    if (rebindTag instanceof Integer && rebindTag.equals(julianDay)) {
                        boolean visible = getConfig().isCalendarVisible(julianDay, null);
                        SectionViews.applySectionColors(rebindView, julianDay, visible);
                    }
                }
            }));
        } else {
            // Clearing the tag makes any callback still pending from an earlier binding fail its
            // instanceof Integer check and skip the repaint.
            view.setTag(R.id.vtag_item, null);
        }
        return view;
    }

    /**
     * Returns null when the position lies before the first section start (getSectionForPosition
     * gives -1), when no sections exist, or when the index is out of range.
     */
    public EventData getSectionItem(int position) {
        int section = getSectionForPosition(position);
        if (sections == null) {
            return null;
        }
        if (section < 0 || section >= sections.length) {
            return null;
        }
        return sections[section];
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Acts on whatever tag super.bindView left on the view: a Bundle marks a section row and
        // is left as is, and an EventData marks a task row, which gets this adapter as click
        // listener and a new selector background on every bind.
        super.bindView(view, context, cursor);
        // アイテム表示をバインド

        // セクション
        final Object tagItem = view.getTag(R.id.vtag_item);
        if (tagItem instanceof Bundle) {
            // セクションビューは何もしない
            return;
        }

        // タスク
        if (tagItem instanceof EventData) {
            view.setOnClickListener(null);
            view.setOnClickListener(this);
            Drawable d = new SelectorIconDrawable(getContext());
            view.setBackgroundDrawable(d);
            return;
        }
    }

    @Override
    public void reload() {
        // Unlike refresh2, a reload requested during a pending rebind is dropped rather than
        // queued.
        if (isRebindPending()) {
            return;
        }

        // タスクを取得する
        setRebindPending();
        new RangeTaskLoader(getContext(), this, completedFilter).execute();
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamps out-of-range indexes. With three sections, section 5 maps to index 2 and -1 maps
        // to 0; with no sections the answer is 0.
        if (sectionPositions == null || sectionPositions.length == 0) {
            return 0;
        }
        if (section >= sectionPositions.length) {
            section = sectionPositions.length - 1;
        }
        if (section < 0) {
            section = 0;
        }
        return sectionPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionPositions == null) {
            return 0;
        }
        for (int i = 0; i < sectionPositions.length; i++) {
            if (position < sectionPositions[i]) {
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }

    @Override
    public void onSectionScrolled(int firstVisiblePosition) {
        // Walks every item except terminus cursors and reads each row into one reusable EventData.
        // A new section starts whenever the begin day differs from the last recorded one, and rows
        // with a null begin day neither start a section nor reset prev. Starts are stored offset
        // by firstVisiblePosition. Example: begin days 10, 10, 11 at positions 0, 1, 2 with offset
        // 0 give positions {0,2}.
        final int count = getCount();
        List<Integer> positions = new ArrayList<Integer>();
        List<EventData> sections = new ArrayList<EventData>();

        EventData section = new EventData();
        Integer prev = null;
        for (int pos = 0; pos < count; pos++) {
            Cursor cursor = getItem(pos);
            if (PagingCursorAdapter.TerminusCursor.isTerminus(cursor)) {
                continue;
            }

            EventDataDao.eventRowHandler.readRow(cursor, section);
            if (prev == null || !prev.equals(section.beginDay)) {
                Integer beginDay = section.beginDay;
                if (beginDay != null) {
                    positions.add(pos + firstVisiblePosition);
                    sections.add(section);
                    // A fresh object is needed because the one just stored in sections would
                    // otherwise be overwritten by the next readRow.
                    section = new EventData();
                    prev = beginDay;
                }
            }
        }
        setSections(positions, sections);
    }

    @Override
    public void onClick(View view) {
        // アイテムをクリックする

        final Object modelItem = view.getTag(R.id.vtag_item);
        // Only views tagged with an EventData react; the item's sort key, source and begin/end
        // millis are forwarded, together with the item, to getAdapter() when it implements
        // ItemActionCallback.
        EventData item = null;
        if (modelItem instanceof EventData) {
            item = (EventData) modelItem;
        }
        if (item != null) {
            final BaseAdapter adapter = getAdapter();
            if (adapter instanceof ItemActionCallback) {
                ((ItemActionCallback) adapter).onItemAdded(item.sortKey, item.source, item.beginMillis, item.endMillis, item);
            }
        }
    }

    @Override
    public long getHeaderId(int position) {
        EventData item = getSectionItem(position);
        // Every row in a section resolves to the same EventData object, so they share its hash as
        // header id; rows with no section get 0.
        return item == null ? 0 : item.hashCode();
    }

    /**
     * Shared object that all three loader classes return from getLock.
     */
    static final Object loadKey = new Object();

    /**
     * rangeStart and rangeEnd are set in loadCursor and read in onResult, so onResult relies on
     * loadCursor having run first.
     */
    class InitialTaskLoader extends PagingRange {
        final Boolean completedFilter;
        private int rangeStart, rangeEnd;

        InitialTaskLoader(Context context, PagingCursorAdapter adapter, Boolean completedFilter) {
            super(context, adapter);
            this.completedFilter = completedFilter;
        }

        @Override
        protected Cursor loadCursor(Context context) {
            // 前後15日のデータを取得する
            TzDateTime tz = new TzDateTime();
            // Both window ends are julian days computed with the UTC offset at this moment: the
            // calendar moves back 15 days, then forward 30, giving today -15 through today +15.
            tz.setNow();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.DATE, -15);
            rangeStart = TzDateTime.getJulianDayWithOffset(c.getTimeInMillis(), tz.utcOffset);
            c.add(Calendar.DATE, 30);
            rangeEnd = TzDateTime.getJulianDayWithOffset(c.getTimeInMillis(), tz.utcOffset);

            // タスクを取得する
            EventQuery.QueryBuilder<?> qb = new EventLoader(context).newQueryBuilder();
            // The same filter is used by all loaders: only task kinds, across all calendars, with
            // the completed condition only when a filter is set.
            qb.setKinds(EventKind.TASK.value());
            if (completedFilter != null) {
                qb.setCompleted(completedFilter);
            }
            qb.setAllCalendars(true);
            EventQuery.QueryResult query = qb.build(context);
            EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
            Uri uri = dao.eventInstanceWhenByDayUri(rangeStart, rangeEnd);
            // Rows are ordered by expanded begin, begin, title, then id, which keeps rows of the
            // same begin day together for onSectionScrolled.
            return dao.queryTypedContext(context, uri, query.selection, query.selectionArgs,
                    "expand_begin,begin,events.title,events._id");
        }

        @Override
        protected void onResult(Cursor cursor) {
            super.onResult(cursor);
            final EventCursorListAdapter adapter = getOwner();
            if (adapter instanceof PagingCursorAdapter) {
                PagingCursorAdapter pagingAdapter = (PagingCursorAdapter) adapter;
                // Records the loaded window as the adapter's first and last day, so later pages
                // and reloads extend from it.
                pagingAdapter.updateFirstItem(rangeStart, false);
                pagingAdapter.updateLastItem(rangeEnd, false);
            }
        }

        @Override
        protected Object getLock() {
            return loadKey;
        }
    }

    /**
     * Re-queries the day range reported by getFirstDay and getLastDay, and writes those same
     * bounds back once the result arrives.
     */
    class RangeTaskLoader extends PagingRange {
        final Boolean completedFilter;

        RangeTaskLoader(Context context, PagingCursorAdapter adapter, Boolean completedFilter) {
            super(context, adapter);
            this.completedFilter = completedFilter;
        }

        @Override
        protected Cursor loadCursor(Context context) {
            // タスクを取得する
            EventQuery.QueryBuilder<?> qb = new EventLoader(context).newQueryBuilder();
            qb.setKinds(EventKind.TASK.value());
            if (completedFilter != null) {
                qb.setCompleted(completedFilter);
            }
            qb.setAllCalendars(true);
            EventQuery.QueryResult query = qb.build(context);
            EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
            Uri uri = dao.eventInstanceWhenByDayUri(getFirstDay(), getLastDay());
            return dao.queryTypedContext(context, uri, query.selection, query.selectionArgs,
                    "expand_begin,begin,events.title,events._id");
        }

        @Override
        protected void onResult(Cursor cursor) {
            super.onResult(cursor);
            final EventCursorListAdapter adapter = getOwner();
            if (adapter instanceof PagingCursorAdapter) {
                PagingCursorAdapter pagingAdapter = (PagingCursorAdapter) adapter;
                pagingAdapter.updateFirstItem(getFirstDay(), false);
                pagingAdapter.updateLastItem(getLastDay(), false);
            }
        }

        @Override
        protected Object getLock() {
            return loadKey;
        }
    }

    class PagedTaskLoader extends LoadTask {
        final Boolean completedFilter;
        final int firstDay, lastDay;
        private int startIndex, endIndex;

        PagedTaskLoader(Context context, PagingCursorAdapter adapter, Direction direction, int adjacentDay, int firstDay, int lastDay, Boolean completedFilter) {
            super(context, adapter, direction, adjacentDay);
            this.firstDay = firstDay;
            this.lastDay = lastDay;
            this.completedFilter = completedFilter;
        }

        @Override
        protected Cursor loadCursor(Context context, Direction direction, int adjacentDay) {
            // PREV covers adjacentDay-30 through lastDay; NEXT covers firstDay through
            // adjacentDay+30. Example: range 100..130, PREV with adjacentDay 100 queries 70..130,
            // and NEXT with 130 queries 100..160, so each page re-reads the whole widened range.
            startIndex = Direction.PREV.equals(direction) ? adjacentDay - 30 : firstDay;
            endIndex = Direction.PREV.equals(direction) ? lastDay : adjacentDay + 30;

            // 30日分のデータを追加で取得する
            EventQuery.QueryBuilder<?> qb = new EventLoader(context).newQueryBuilder();
            qb.setKinds(EventKind.TASK.value());
            if (completedFilter != null) {
                qb.setCompleted(completedFilter);
            }
            qb.setAllCalendars(true);
            EventQuery.QueryResult query = qb.build(context);
            EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
            Uri uri = dao.eventInstanceWhenByDayUri(startIndex, endIndex);
            return dao.queryTypedContext(context, uri, query.selection, query.selectionArgs,
                    "expand_begin,begin,events.title,events._id");
        }

        @Override
        protected void onNextLoaded(Cursor cursor) {
            final PagingCursorAdapter adapter = getAdapter();
            if (adapter != null) {
                // Only the edge that moved is updated: endIndex after a NEXT load, startIndex
                // after a PREV load; nothing is updated if the adapter is gone.
                adapter.updateLastItem(endIndex, false);
            }
        }

        @Override
        protected void onPrevLoaded(Cursor cursor) {
            final PagingCursorAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.updateFirstItem(startIndex, false);
            }
        }

        @Override
        protected Object getLock() {
            return loadKey;
        }
    }

    @Override
    protected EventManager getConfig() {
        return EventManager.getInstance(EventManager.ManagerType.DATALIST);
    }

    @Override
    public boolean isEnabledAt(int position) {
        return true;
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        return SectionAdapter.ItemKind.CAPTION_AND_NOTE;
    }

    @Override
    public Object[] getSections() {
        // Returns the live sections array without copying, or an empty array when no sections
        // exist.
        return sections == null ? new Object[0] : sections;
    }

    @Override
    protected int getPrevMessageRes() {
        return R.string.datalists__view_before_tasks;
    }

    @Override
    protected int getNextMessageRes() {
        return R.string.datalists__view_after_tasks;
    }

    @Override
    protected void loadNext(int adjacentDay) {
        loadPage(Direction.NEXT, adjacentDay);
    }

    @Override
    protected void loadPrev(int adjacentDay) {
        loadPage(Direction.PREV, adjacentDay);
    }

    /**
     * Does not start a reload; the new value takes effect when the next loader is created.
     */
    public void setCompletedFilter(Boolean completedFilter) {
        this.completedFilter = completedFilter;
    }
}
