/*
 * Backs a date-sectioned, paged list of events. refresh2 loads a window around today, reload
 * re-queries the span between the current prev and next keys, and loadNextPage and loadPrevPage
 * add 30-day pages through PagingLoader. Every load goes through getConfig's query engine and the
 * same item filter. setLoading then rebuilds sectionStarts and sectionItems by scanning items for
 * changes in the getColor value, and the header and section lookups read only those arrays. The
 * refresh-pending and direction flags from PagingAdapter decide whether a new load may start.
 */
package app.datalist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.seltato.StampUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import agreement.ContentViewBinder;
import agreement.SectionViews;
import app.astro.DateTimeUtil;
import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.listing.SectionAdapter;
import app.paging2.EventListAdapter;
import app.paging2.PagingAdapter;
import app.paging2.Reloadable;
import app.util.TzDateTime;

public class DatalistAdapter extends PagingAdapter implements Reloadable {
    /**
     * getLock in all three loader classes below returns this one object, so they all report the
     * same lock.
     */
    static final Object LOADER_TAG = new Object();

    /**
     * sectionStarts[i] is the list position where section i begins, in ascending order.
     * sectionItems is the parallel array of the items that opened each section; both stay null
     * until setLoading runs.
     */
    private int[] sectionStarts = null;
    private EventItem[] sectionItems = null;

    public DatalistAdapter(Context context) {
        super(context);
    }

    /** 表示範囲をロード */
    private void loadPage(Direction dt, Integer key) {
        // Page loads are dropped, not queued, while a full refresh or reload is pending.
        if(isRefreshPending()) {
            // ロード中
            return;
        }
        // A direction that is already set means a page load is in flight, so a second request in
        // either direction returns here.
        if(isDirectionSet()) {
            return;
        }
        // The direction is set before the loader starts, so calls made before it finishes are
        // rejected by the check above.
        setDirection(dt);

        PagingLoader loader = new PagingLoader(getContext(), this, dt, key);
        loader.execute();
    }

    /**
     * 日付セクションのindexを保存
     * @param listPositions リストポジション
     * @param sections セクション
     */
    private void setSections(List<Integer> listPositions, List<EventItem> sections) {
        // On a length mismatch both arrays are cleared, so the section lookups fall back to 0 or
        // null and never index out of step.
        if (listPositions.size() != sections.size()) {
            sectionStarts = null;
            sectionItems = null;
        } else {
            int size = listPositions.size();
            sectionStarts = new int[size];
            sectionItems = new EventItem[size];
            for (int i=0; i<size; i++) {
                sectionStarts[i] = listPositions.get(i);
                sectionItems[i] = sections.get(i);
            }
        }
    }

    @Override
    public void refresh2() {
        // While a load is running, this call only asks for one more refresh after it.
        if(isRefreshPending()) {
            setRebindPending();
        } else {
            // The pending flag is set before the loader starts, so reload and loadPage return
            // early until the base class clears it.
            setRefreshPending();
            InitialLoader loader = new InitialLoader(getContext(), this);
            loader.execute();
        }
    }

    @Override
    public View getHeaderView(int sectionIndex, View view, ViewGroup parent) {
        if(view == null) {
            // Inflates a layout only when no recycled view is passed in.
            view = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }
        EventItem sectionItem = getSectionItem(sectionIndex);
        // The getColor value is used as the section's julian day; with no section item, title and
        // note are set to empty strings.
        Integer jd = sectionItem == null ? null : sectionItem.getColor();
        TextView title = (TextView)view.findViewById(R.id.section_title);
        if(title != null) {
            title.setText(jd == null ? "" : DateTimeUtil.formatJulianDay(view.getContext(), jd));
        }
        TextView note = (TextView)view.findViewById(R.id.section_note);
        if(note != null) {
            note.setText(jd == null ? "" : DateTimeUtil.getRelativeDayLabel(getContext(), jd));
        }
        ContentViewBinder.scaleView(view);

        final Integer finalJd = jd;
        if(finalJd !=  null) {
            // The weak reference lets the callback run without keeping the view alive.
            final WeakReference<View> viewRef = new WeakReference<>(view);
            // The tag records which day this view shows, so a later callback can tell whether the
            // view has since been rebound.
            view.setTag(R.id.vtag_item, jd);

            // Colors are applied now with the current visibility. If the Runnable runs later, it
            // re-reads visibility and repaints only when the view still exists and its tag still
            // equals this day, so a view recycled for another section is left alone.
            SectionViews.applySectionColors(view, finalJd, getConfig().isCalendarVisible(finalJd, new Runnable() {
                @Override
                public void run() {
                    View v = viewRef.get();
                    Object tag = v == null ? null : v.getTag(R.id.vtag_item);
                    if(tag instanceof Integer && tag.equals(finalJd)) {
                        boolean newVisible = getConfig().isCalendarVisible(finalJd, null);
                        SectionViews.applySectionColors(v, finalJd, newVisible);
                    }
                }
            }));
        } else {
            // Clears the tag so a callback from an earlier binding of this view no longer matches.
            view.setTag(R.id.vtag_item, null);
        }
        return view;
    }

    @Override
    public void reload() {
        if(isRefreshPending()) {
            return;
        }
        setRefreshPending();
        RangeLoader loader = new RangeLoader(getContext(), this);
        loader.execute();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if(sectionStarts == null || sectionStarts.length == 0) {
            return 0;
        }
        // Out-of-range indexes are clamped. With starts {0,5,9}, index 7 becomes 2 and returns 9;
        // index -3 returns 0.
        if(sectionIndex >= sectionStarts.length) {
            sectionIndex = sectionStarts.length - 1;
        } else if(sectionIndex < 0) {
            sectionIndex = 0;
        }
        return sectionStarts[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        if(sectionStarts == null) {
            return 0;
        }
        // Finds the first start greater than the position; the section before it is the answer.
        // With starts {0,5,9}, position 3 gives 0 and position 9 gives 2. A position before the
        // first start, such as 0 when it is a placeholder and the starts are {1,…}, gives -1.
        for(int i=0; i<sectionStarts.length; i++) {
            if(position < sectionStarts[i]) {
                return i - 1;
            }
        }
        return sectionStarts.length-1;
    }

    @Override
    protected void setLoading(boolean loading, boolean fadeEffect) {
        // Both parameters are ignored; every call rebuilds the section arrays from the current
        // items.
        int count = getCount();
        List<Integer> listPositions = new ArrayList<>();
        List<EventItem> sections = new ArrayList<>();
        Integer jd = null;
        for(int i=0; i<count; i++) {
            EventItem item = getItem(i);
            // Placeholders are skipped, so they never open a section.
            if (item instanceof PlaceholderItem) {
                continue;
            }
            Integer iJd = item.getColor();
            // A section opens where the value differs from the last recorded one. Null values
            // neither open a section nor reset jd. For example, values 10,10,null,11 at positions
            // 0–3 give starts {0,3}.
            if ((jd == null || !jd.equals(iJd)) && iJd != null) {
                listPositions.add(i);
                sections.add(item);
                jd = iJd;
            }
        }
        setSections(listPositions, sections);
    }

    @Override
    public long getHeaderId(int position) {
        EventItem sectionItem = getSectionItem(position);
        // Positions in the same section share the section item's hash as header id; positions with
        // no section get 0.
        return sectionItem == null ? 0 : sectionItem.hashCode();
    }

    public EventItem getSectionItem(int position) {
        int sectionIndex = getSectionForPosition(position);
        // The range check also covers the -1 that getSectionForPosition returns before the first
        // section.
        if(sectionItems == null ||  sectionIndex < 0 || sectionIndex >= sectionItems.length) {
            return null;
        }
        return sectionItems[sectionIndex];
    }

    @Override
    protected EventManager getConfig() {
        return EventManager.getInstance(EventManager.ManagerType.DATALIST);
    }

    @Override
    protected int getNextCaptionRes() {
        return R.string.datalists__view_after_schedules;
    }

    @Override
    protected int getPrevCaptionRes() {
        return R.string.datalists__view_before_schedules;
    }

    @Override
    public Object[] getSections() {
        // Returns an empty array instead of null when no sections are built.
        return sectionItems != null ? sectionItems : new Object[0];
    }

    @Override
    protected void loadNextPage(int key) {
        loadPage(Direction.NEXT, key);
    }

    @Override
    protected void loadPrevPage(int key) {
        loadPage(Direction.PREV, key);
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Position 0 is never enabled, and nothing is enabled until at least one section exists.
        return position > 0 && sectionStarts != null && sectionStarts.length > 0;
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        return SectionAdapter.ItemKind.CAPTION_AND_NOTE;
    }

    class InitialLoader extends PageBounds {
        /**
         * The window edges are kept so onResult can pass them to the adapter after loading.
         */
        private int rangeStart;
        private int rangeEnd;

        InitialLoader(Context context, PagingAdapter adapter) {
            super(context, adapter);
        }

        @Override
        protected Set<EventItem> loadItems(Context context) {
            EventManager manager = getConfig();
            TzDateTime now = new TzDateTime();
            now.setNow();

            // The window runs from 15 days before now to 15 days after, converted with the current
            // UTC offset. For today's day N it queries start N-15 with a count of normally 30.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.DATE, -15);
            rangeStart = TzDateTime.getJulianDayWithOffset(cal.getTimeInMillis(), now.utcOffset);
            cal.add(Calendar.DATE, 30);
            rangeEnd = TzDateTime.getJulianDayWithOffset(cal.getTimeInMillis(), now.utcOffset);

            EventListCache queryEngine = manager.getQueryEngine();
            Collection<EventItem> items = queryEngine.getEventInstances(rangeStart, rangeEnd - rangeStart);
            if (items != null) {
                // A TreeSet with defaultOrder keeps the result sorted and drops items that compare
                // equal.
                Set<EventItem> disticts = new TreeSet<EventItem>(EventItem.defaultOrder);
                // Maps each getColor value to the event ids already kept for it, so an event
                // appears at most once per day value.
                Map<Integer, Set<Long>> processedIds = new HashMap<>();
                for(EventItem item : items) {
                    // Skips items that are not schedules or events, and items that
                    // StampUtils.isTargetCalendar accepts.
                    if(!item.isScheduleOrEvent() || StampUtils.isTargetCalendar(item)) {
                        continue;
                    }
                    Set<Long> processedId = processedIds.get(item.getColor());
                    if(processedId == null || !processedId.contains(item.event.id)) {
                        if(processedId == null) {
                            processedId = new HashSet<Long>();
                        }
                        processedId.add(item.event.id);
                        processedIds.put(item.getColor(), processedId);
                        disticts.add(item);
                    }
                }

                return disticts;
            }

            return null;
        }

        @Override
        protected void onResult(Set<EventItem> resultSet) {
            super.onResult(resultSet);
            EventListAdapter listAdapter = getOwner();
            if(listAdapter instanceof PagingAdapter) {
                PagingAdapter adapter = (PagingAdapter) listAdapter;
                // After the base handles the result, the window edges are passed as the prev and
                // next page bounds.
                adapter.addPrevPage(rangeStart);
                adapter.addNextPage(rangeEnd);
            }
        }

        @Override
        protected Object getLock() {
            return LOADER_TAG;
        }
    }

    class RangeLoader extends PageBounds {
        RangeLoader(Context context, PagingAdapter adapter) {
            super(context, adapter);
        }

        @Override
        protected Set<EventItem> loadItems(Context context) {
            EventManager manager = getConfig();
            // Re-queries the whole span currently bounded by the adapter's prev and next keys,
            // with the same filtering as the initial load.
            int rangeStart = getPrevKey();
            int rangeEnd = getNextKey();
            EventListCache queryEngine = manager.getQueryEngine();
            Collection<EventItem> items = queryEngine.getEventInstances(rangeStart, rangeEnd - rangeStart);
            if (items != null) {
                Set<EventItem> disticts = new TreeSet<EventItem>(EventItem.defaultOrder);
                Map<Integer, Set<Long>> processedIds = new HashMap<>();
                for(EventItem item : items) {
                    if(!item.isScheduleOrEvent() || StampUtils.isTargetCalendar(item)) {
                        continue;
                    }
                    Set<Long> processedId = processedIds.get(item.getColor());
                    if(processedId == null || !processedId.contains(item.event.id)) {
                        if(processedId == null) {
                            processedId = new HashSet<Long>();
                        }
                        processedId.add(item.event.id);
                        processedIds.put(item.getColor(), processedId);
                        disticts.add(item);
                    }
                }
                return disticts;
            }

            return null;
        }

        @Override
        protected void onResult(Set<EventItem> resultSet) {
            super.onResult(resultSet);
            EventListAdapter listAdapter = getOwner();
            if(listAdapter instanceof PagingAdapter) {
                PagingAdapter adapter = (PagingAdapter) listAdapter;
                // The same keys are handed back, so the bounds stay unchanged after a reload.
                adapter.addPrevPage(getPrevKey());
                adapter.addNextPage(getNextKey());
            }
        }

        @Override
        protected Object getLock() {
            return LOADER_TAG;
        }
    }

    /**
     * ページ追加ロードタスク
     */
    class PagingLoader extends LoadTask {
        /**
         * Kept for onAppended and onPrepended, which use them as the new bound when the page comes
         * back empty.
         */
        private int rangeStart;
        private int rangeEnd;

        PagingLoader(Context context, PagingAdapter adapter, Direction dt, int key) {
            super(context, adapter, dt, key);
        }

        @Override
        protected List<EventItem> buildPage(Context context, Map<Integer, Set<Long>> processedIds, Direction dt, int keyJd) {
            EventManager manager = getConfig();
            // 取得範囲のJD
            this.rangeStart = Direction.PREV.equals(dt) ? keyJd - 30 : keyJd ;
            this.rangeEnd = !Direction.PREV.equals(dt) ? keyJd + 30 : keyJd;
            // イベント取得
            EventListCache queryEngine = manager.getQueryEngine();
            Collection<EventItem> items = queryEngine.getEventInstances(rangeStart, rangeEnd - rangeStart);
            if (items != null) {
                Set<EventItem> disticts = new TreeSet<>(EventItem.defaultOrder);
                for(EventItem item : items) {
                    if(!item.isScheduleOrEvent() || StampUtils.isTargetCalendar(item)) {
                        continue;
                    }
                    // processedIds comes from the caller and is only read here: items whose event
                    // id is already recorded under the same day value are dropped.
                    Set<Long> processedId = processedIds.get(item.getColor());
                    if(processedId == null || !processedId.contains(item.event.id)) {
                        disticts.add(item);
                    }
                }
                // Returned as a list in defaultOrder, so onAppended and onPrepended can read the
                // first and last items as the page edges.
                return new ArrayList<>(disticts);
            }
            return null;
        }

        @Override
        protected void onAppended(List<EventItem> items) {
            PagingAdapter wrappedAdapter = getAdapter();
            if (wrappedAdapter != null) {
                // An empty page moves the next bound to rangeEnd and passes false; otherwise the
                // last item's getRank and true are passed. With key 100 and no items, the call is
                // appendNextPage(130, false).
                boolean empty = items == null || items.isEmpty();
                wrappedAdapter.appendNextPage(
                        empty ? this.rangeEnd : items.get(items.size() - 1).getRank()
                        , !empty);
            }
        }

        @Override
        protected void onPrepended(List<EventItem> items) {
            PagingAdapter wrappedAdapter = getAdapter();
            if (wrappedAdapter != null) {
                boolean empty = items == null || items.isEmpty();
                // Mirrors onAppended: an empty page passes rangeStart, otherwise the first item's
                // getRank.
                wrappedAdapter.prependPrevPage(
                        empty ? this.rangeStart : items.get(0).getRank()
                        , !empty);
            }
        }

        @Override
        protected Object getLock() {
            return LOADER_TAG;
        }
    }
}
