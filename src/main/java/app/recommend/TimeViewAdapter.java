/*
 * Backs a sectioned, endlessly scrolling list of month calendars: each row is a MonthItem holding
 * a year and month. TermItem marker rows sit at the ends of the loaded range. When the base
 * adapter reaches an end it calls loadNext or loadPrevious, and both call loadAdjacentMonths to
 * add six months in that direction. setLoadingFlags rebuilds the section arrays while skipping
 * markers; getItemAt, getHeaderId and the scroll overrides use those arrays plus sectionOffset to
 * convert between list positions and sections. The chosen day lives in selectedDate and
 * selectedItem: selectDate either scrolls to that day or calls refresh2, which rebuilds a 13-month
 * window around it. Binding reads display preferences in a background task and reconfigures a
 * row's JCalendarBody only when the month, a setting, or the item's dirty flag differs from what
 * its ViewHolder recorded.
 */
package app.recommend;

import android.content.Context;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_ui.widget.JCalendar;
import com.quatefen.sdk_ui.widget.JCalendarBody;
import com.quatefen.sdk_ui.widget.JCalendarHeader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.MonthItem;
import app.calendar.view.MonthLayout;
import agreement.ListViews;
import agreement.ParallelAsyncTask;
import app.astro.DateTimeUtil;
import app.listing.SectionAdapter;
import app.paging2.IntegerCallback;
import app.paging2.ListRefreshable;
import app.paging2.RefreshCheckable;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.TerminusAdapter;
import app.prefs.GeneralPreferences;
import app.prefs.ThemePreferences;
import app.theme.ThemeManager;
import types.ItemSize;
import types.VisibilityMode;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.LocaleUtils;
import app.util.TzDateTime;
import db.WeekDay;

/**
 * Acts as the calendar selection, emphasis and draw-cache listener for every header and body it
 * binds. Header and day taps go to calendarListener, and emphasis comes from selectedDate.
 */
public class TimeViewAdapter extends TerminusAdapter<MonthItem> implements Reloadable, Refreshable, RefreshCheckable, IntegerCallback, SectionAdapter, ScrollableSectionIndexer, JCalendar.CalendarSelectionListener, JCalendar.EmphasisListener, JCalendar.DrawCacheListener {
    /**
     * Start positions of each month section, parallel to sections. Both stay null until
     * setLoadingFlags runs, and setSections resets both to null when it gets lists of different
     * sizes.
     */
    private int[] sectionPositions = null;
    private MonthItem[] sections = null;
    /**
     * Added to every position passed to the scroll methods and subtracted in
     * getSectionForPosition; only onSectionScrolled changes it.
     */
    private int sectionOffset = 0;
    /**
     * Julian day of the chosen date; null means today, which getEmphasisValue substitutes.
     */
    private Integer selectedDate = null;
    /**
     * Month of selectedDate, kept in step by onValueChanged; refresh2 centres its window on it, or
     * on today's month when null.
     */
    private MonthItem selectedItem = null;
    /**
     * Passed to each JCalendarBody on every bind; null until setExecutor is called.
     */
    private ExecutorService executor = null;
    /**
     * Receives forwarded header and day taps; when null, the boolean callbacks return false and
     * the click callback does nothing.
     */
    private JCalendar.CalendarSelectionListener calendarListener = null;

    /**
     * Holds up to six MonthLayout entries keyed by month index, evicting the least recently used.
     */
    @Deprecated
    private final LruCache<Integer, MonthLayout> itemCache = new LruCache<Integer, MonthLayout>(6) {
        @Override
        protected void entryRemoved(boolean evicted, Integer key, MonthLayout oldValue, MonthLayout newValue) {
            // Runs on eviction and on replacement alike. In debug builds it logs the removed month
            // as an ISO date, then empties the old layout's dayMarkers, skipping a null layout or
            // null markers.
            super.entryRemoved(evicted, key, oldValue, newValue);
            if(BuildConfigReader.debug) Log.d(TimeViewAdapter.class.getSimpleName(), String.format("entryRemoved : %s", new TzDateTime(MonthItem.fromMonthIndex(key).toJulianDay()).formatIso(true)));
            if(oldValue != null && oldValue.dayMarkers != null) {
                oldValue.dayMarkers.clear();
            }
        }
    };

    /**
     * Month row with a dirty flag. notifyDataSetChanged marks every one dirty and bindItemView
     * clears the flag when it rebinds, so a data change forces a rebind even when the month and
     * every display setting match the holder.
     */
    protected class RefreshableItem extends MonthItem {
        private boolean dirty = false;
        public RefreshableItem(final Calendar calendar) {
            super(calendar);
        }
        public RefreshableItem(final int year, final int month) {
            super(year, month);
        }
        public void markClean() {
            this.dirty = false;
        }
        public boolean isDirty() {
            return this.dirty;
        }
        public void markDirty() {
            this.dirty = true;
        }
    }
    /**
     * Marker row for an end of the loaded range. toJulianDay returns the stored termDay, not a day
     * derived from the month. year and month are still set from that day, so month equality and
     * positions work for markers too. The super(0, 0) placeholder is always overwritten by setDay
     * or setMillis in the subclasses' constructors.
     */
    protected abstract class TermItem extends RefreshableItem implements ListRefreshable {
        private int termDay = 0;
        private boolean termActive = true;
        public TermItem() {
            super(0, 0);
        }
        @Override
        public void attachTo(final ListRefreshable item) {
            if(!(item instanceof TermItem)) {
                throw new IllegalArgumentException("Update item must be TermItem.");
            }
            setDay(((TermItem)item).toJulianDay());
        }
        /**
         * Stores the Julian day, then recomputes year and month from it through TzDateTime so the
         * MonthItem fields agree with termDay.
         */
        public void setDay(final int termDay) {
            this.termDay = termDay;
            TzDateTime dt = new TzDateTime();
            dt.setTimeOfDay(termDay);
            this.year = dt.year;
            this.month = dt.month;
        }
        /**
         * Converts epoch millis to a Julian day using the UTC offset of a fresh TzDateTime, then
         * derives year and month as setDay does.
         */
        public void setMillis(final long dateMillis) {
            this.termDay = TzDateTime.getJulianDayWithOffset(dateMillis, new TzDateTime().utcOffset);
            TzDateTime dt = new TzDateTime();
            dt.setTimeOfDay(termDay);
            this.year = dt.year;
            this.month = dt.month;
        }
        @Override
        public void reload() {
            this.termActive = true;
        }
        @Override
        public void release() {
            this.termActive = false;
        }
        @Override
        public int toJulianDay() {
            return this.termDay;
        }
    }
    /**
     * Head-side marker; hasPending is true. The no-argument form dates it from the current time.
     */
    protected class BackwardTermItem extends TermItem {
        public BackwardTermItem(final long dateMillis) {
            super();
            setMillis(dateMillis);
        }
        public BackwardTermItem(final int termDay) {
            super();
            setDay(termDay);
        }
        public BackwardTermItem() {
            this(System.currentTimeMillis());
        }

        @Override
        public boolean hasPending() {
            return true;
        }
    }
    /**
     * Tail-side marker; hasPending is false, the opposite of BackwardTermItem. The no-argument
     * form dates it from the current time.
     */
    protected class ForwardTermItem extends TermItem {
        public ForwardTermItem(final long dateMillis) {
            super();
            setMillis(dateMillis);
        }
        public ForwardTermItem(final int termDay) {
            super();
            setDay(termDay);
        }
        public ForwardTermItem() {
            this(System.currentTimeMillis());
        }

        @Override
        public boolean hasPending() {
            return false;
        }
    }

    public TimeViewAdapter(Context context) {
        super(context);
    }

    /**
     * Records the month and each display setting last applied to a row's JCalendarBody, so
     * onResult can skip a rebind when nothing changed. It is stored on the row view under the
     * vtag_view_holder tag. cachedCellHeightType starts at 1, so a first bind that reads the
     * default height type 0 also calls requestLayout and recycleCache.
     */
    private static class ViewHolder {
        public JCalendarBody  calendarBody;
        public MonthItem      cachedItem;
        public boolean        showHoliday;
        public boolean        showOldCalendar;
        public boolean        showIslamicCalendar;
        public boolean        showWeekNumber;
        public boolean        showMoonAge;
        public boolean        showEventDetail;
        public Boolean        displayIconAndMark;
        public WeekDay        startDayOfWeek;
        public Float          textScale;
        public Integer        cachedSelectedDate;
        public boolean        cachedOutOfMonth;
        public int            cachedEventCountViewMode = 0;
        public int            cachedEventCountViewType = 0;
        public int            cachedEventColorType = 0;
        public int            cachedCellHeightType = 1;
    }

    /**
     * Adds six months next to baseDay, skipping months already listed, trims the list to 20 rows,
     * replaces the marker at the end it grew, and scrolls back to the month that was first
     * visible. For example, PREV with baseDay in July 2024 starts at January 2024, inserts January
     * to June at position 0, and dates the new backward marker in January. NEXT starts at
     * baseDay's own month, which is skipped if it is already present.
     */
    private void loadAdjacentMonths(final Direction direction, final Integer baseDay) {
        final List<MonthItem> currentItems = getItems();
        // A set of the current items lets each candidate month be checked by MonthItem equality
        // without scanning the list each time.
        final Set<MonthItem> visibleItems = new LinkedHashSet<>();
        if(currentItems != null) {
            visibleItems.addAll(currentItems);
        }
        // Finds the first visible month row to keep as the scroll anchor; marker rows are passed
        // over by the empty branch.
        ListView listView = ListViews.getWrappedList(getProgressView());
        CalendarItem currentItem = null;
        if(listView != null) {
            Integer firstVisible = listView.getFirstVisiblePosition();
            Integer lastVisible = listView.getLastVisiblePosition();
            for(int i = firstVisible ; i <= lastVisible ; i++) {
                Object item = listView.getItemAtPosition(i);
                if(item instanceof TermItem) {
                } else if(item instanceof CalendarItem) {
                    currentItem = (CalendarItem)item;
                    break;
                }
            }
        }
        // Converts baseDay to a java.util.Calendar so months can be stepped with Calendar.add.
        final TzDateTime dt = new TzDateTime();
        dt.setTimeOfDay(baseDay);
        final Calendar retCal = Calendar.getInstance();
        retCal.setTimeInMillis(dt.getMillis(false));
        // For PREV the window begins six months earlier, so the six generated months end just
        // before baseDay's month.
        if(Direction.PREV.equals(direction)) {
            retCal.add(Calendar.MONTH, -6);
        }
        // Read before the loop advances retCal, so the backward marker carries the first generated
        // month's day.
        final TermItem backwardItem = new BackwardTermItem(TzDateTime.getJulianDayWithOffset(retCal.getTimeInMillis(), dt.utcOffset));
        final List<MonthItem> addList = new ArrayList<>();
        // Generates six consecutive months; each one found in visibleItems is left out of addList.
        for(int i = 0 ; i < 6 ; i++) {
            final MonthItem item = new RefreshableItem(retCal);
            if(!visibleItems.contains(item)) {
                addList.add(item);
            }
            retCal.add(Calendar.MONTH, 1);
        }
        // After the loop retCal is one month past the last generated month, so the forward marker
        // is dated there.
        final TermItem forwardItem = new ForwardTermItem(TzDateTime.getJulianDayWithOffset(retCal.getTimeInMillis(), dt.utcOffset));

        final boolean isPrev = Direction.PREV.equals(direction);
        if(isPrev) {
            addAllAt(0, addList);
        } else {
            addAll2(addList);
        }

        // Keep the list bounded: drop items from the far end and put a terminus back there
        if(this.getCount() > 20) {
            do {
                // PREV added rows at the head, so rows go from count-2 at the tail; NEXT removes
                // at index 1. The first and last rows are kept in both cases.
                removeItem(isPrev ? getCount() - 2 : 1);
            } while(this.getCount() > 20);
            // The trimmed end gets a fresh marker dated from the month beside it. setLoadingFlags
            // then rebuilds the section arrays; this class ignores its two flags.
            if(isPrev) {
                appendTerminus(new ForwardTermItem(getItem(getCount() - 2).toJulianDay()));
            } else {
                prependTerminus(new BackwardTermItem(getItem(1).toJulianDay()));
            }
            setLoadingFlags(isPrev, !isPrev);
        }

        // Scans from the end that grew, head for PREV and tail for NEXT, for the anchor month's
        // new index. With no anchor it takes the first month row found, and if nothing matches it
        // falls back to 1 or count-2.
        Integer latest = null;
        final int count = getCount();
        for(int i = isPrev ? 0 : count - 1 ; isPrev ? i < count : i >= 0 ; i += isPrev ? 1 : -1) {
            final CalendarItem item = getItem(i);
            if(item instanceof TermItem) {
                continue;
            }
            if (currentItem == null || currentItem.equals(item)) {
                latest = i;
                break;
            }
        }
        if(latest == null) {
            latest = isPrev ? 1 : getCount() - 2;
        }
        // The new marker for the grown end is added only after the anchor index is computed.
        if(Direction.PREV.equals(direction)) {
            prependTerminus(backwardItem);
        } else if(Direction.NEXT.equals(direction)) {
            appendTerminus(forwardItem);
        }
        notifyDataSetChanged();
        if(latest != null) {
            scrollToPosition(latest);
        }
    }

    /**
     * Copies the parallel lists into arrays. On a size mismatch it clears both, so getItemAt
     * returns null and getPositionForSection returns only sectionOffset.
     */
    private void setSections(final List<Integer> sections, final List<MonthItem> items) {
        if(sections.size() != items.size()) {
            this.sectionPositions = null;
            this.sections = null;
        } else {
            final int count = sections.size();
            this.sectionPositions = new int[count];
            this.sections         = new MonthItem[count];
            for(int i = 0 ; i < count ; i++) {
                this.sectionPositions[i] = sections.get(i);
                this.sections[i] = items.get(i);
            }
        }
    }

    /**
     * Rounds the theme variant minus the timeview_date_width dimension, which is in pixels. The
     * result caps header and body heights and sets the cell-area width in scrollToDay.
     */
    private int getDateColumnWidth(final Context context) {
        return Math.round(ThemeManager.getInstance().getVariant() - context.getResources().getDimension(R.dimen.timeview_date_width));
    }

    /**
     * Returns false when the day's month is not loaded. Otherwise it lays out a throwaway
     * MonthLayout at the list's width to find the day's row and scrolls the month up by that many
     * cell heights. For example, an inner cell height of 120 and row 3 give offset -360. A width
     * of 0 leaves the offset at 0, which shows the month's top.
     */
    private boolean scrollToDay(final int day, boolean smoothScroll) {
        final MonthItem target = new MonthItem(new TzDateTime(day));
        final int index = indexOf(target);
        if(index >= 0) {
            View progress = getProgressView();
            final int width = progress == null ? 0 : progress.getWidth();
            int scrollValue = 0;
            if(width > 0) {
                MonthLayout layout = new MonthLayout();
                layout.init(getContext(), width, width, 0, -1, width - getDateColumnWidth(getContext()));
                layout.setMonthWithWeekStart(target.getYear(), target.getMonth(), WeekDay.valueOfSelf(ThemePreferences.getInstance().getIntDefault("start_day_of_week", LocaleUtils.getWeekStart(getContext()).value())));
                final CalendarLayout cell = layout.findCell(day);
                if (cell != null) {
                    scrollValue += Math.round(layout.getCellHeightInner() * cell.row);
                }
            }
            if(smoothScroll) {
                // Both paths go through overrides that add sectionOffset to the index.
                scrollToOffsetSafe(index, 0 - scrollValue);
            } else {
                scrollToOffset(index, 0 - scrollValue);
            }
            return true;
        }
        return false;
    }

    /**
     * If the selected month (today's when nothing is selected) lies between the first and last
     * items, it only redraws and reselects 200 ms later. Otherwise it replaces the list with 13
     * months running from six before to six after. For example, July 2024 yields January 2024
     * through January 2025, with markers dated in January 2024 and January 2025.
     */
    @Override
    public void refresh2() {
        MonthItem today = this.selectedItem == null ? new MonthItem(new TzDateTime(DateTimeUtil.getTodayJulianDay())) : this.selectedItem;
        final MonthItem first = getFirstItem();
        final MonthItem last = getLastItem();
        if (first != null && last != null && first.getPosition() <= today.getPosition() && today.getPosition() <= last.getPosition()) {
            notifyDataSetChanged();
            // A weak reference keeps the delayed runnable from holding the adapter in memory.
            final WeakReference<TimeViewAdapter> adapterRef = new WeakReference<>(this);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    TimeViewAdapter adapter = adapterRef.get();
                    if(adapter != null) {
                        adapter.selectDate(adapter.getEmphasisValue(), false);
                    }
                }
            };
            // The delayed selectDate runs on the main handler with the same day, so it succeeds
            // only if scrollToDay can find the day's month then.
            getMainHandler().postDelayed(runnable, 200L);
            return;
        }
        final TzDateTime dt = new TzDateTime();
        dt.setTimeOfDay(today.toJulianDay());
        final Calendar retCal = Calendar.getInstance();
        retCal.setTimeInMillis(dt.getMillis(false));
        retCal.add(Calendar.MONTH, -6);
        final TermItem backwardItem = new BackwardTermItem(TzDateTime.getJulianDayWithOffset(retCal.getTimeInMillis(), dt.utcOffset));
        final List<MonthItem> addList = new ArrayList<>();
        // Twelve months from six back, then one more below, so the selected month is the seventh
        // of 13.
        for(int i = 0 ; i < 12 ; i++) {
            final MonthItem item = new RefreshableItem(retCal);
            addList.add(item);
            retCal.add(Calendar.MONTH, 1);
        }
        final MonthItem item = new RefreshableItem(retCal);
        addList.add(item);
        final TermItem forwardItem = new ForwardTermItem(TzDateTime.getJulianDayWithOffset(retCal.getTimeInMillis(), dt.utcOffset));

        // The markers are not added yet. The runnable adds them and calls onSelectionStart only
        // when selectDate succeeds; on false, selectDate has already started another refresh2.
        clear();
        addAll2(addList);
        notifyDataSetChanged();
        final WeakReference<TimeViewAdapter> adapterRef = new WeakReference<>(this);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TimeViewAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    if (!adapter.selectDate(adapter.getEmphasisValue(), false)) {
                        return;
                    }
                    adapter.prependTerminus(backwardItem);
                    adapter.appendTerminus(forwardItem);
                    adapter.onSelectionStart();
                }
            }
        };
        getMainHandler().postDelayed(runnable, 200L);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.item_timeview_calendar_header, null, false);
        }
        final MonthItem item = getItemAt(position);
        final Boolean showEventDetail = GeneralPreferences.getInstance().getBooleanDefault("show_event_detail_on_calendar", false);
        final JCalendarHeader calendar = (JCalendarHeader) convertView.findViewById(R.id.calendar);
        if(calendar != null && item != null) {
            calendar.setOnCalendarSelectedListener(this);
            calendar.setYearMonth(item.getYear(), item.getMonth());
            calendar.setMaxHeight(getDateColumnWidth(convertView.getContext()));
            calendar.setDisplayEventDetail(showEventDetail);
            if(LocaleUtils.isWideLocale(getContext())) {
                final Map<CalendarFilter, Set<CalendarInfo>> events = EventManager.getDefault().getEvents(getContext());
                final Set<CalendarInfo> islamicDisplays = events.get(CalendarId.islamicCalendarId.toKeyPair());
                calendar.setDisplayIslamicCal(islamicDisplays != null && islamicDisplays.size() > 0 && LocaleUtils.isWideLocale(getContext()));
            }
            calendar.setStartDayOfWeek(WeekDay.valueOfSelf(ThemePreferences.getInstance().getIntDefault("start_day_of_week", LocaleUtils.getWeekStart(getContext()).value())));
        }
        return convertView;
    }

    @Override
    public boolean onMonthHeaderTap(final int year, final int month) {
        final JCalendar.CalendarSelectionListener listener = this.calendarListener;
        if(listener != null) {
            return listener.onMonthHeaderTap(year, month);
        }
        return false;
    }

    @Override
    protected void setLoadingFlags(final boolean prev, final boolean next) {
        int count = getCount();
        List<Integer> sections = new ArrayList<>();
        List<MonthItem> sectionItems = new ArrayList<>();
        MonthItem last = null;
        for(int i = 0 ; i < count ; i++) {
            final MonthItem item = getItem(i);
            if(item instanceof TermItem) {
                continue;
            }
            if(last == null || !CompareUtils.objectsEqual(last, item)) {
                sections.add(i);
                sectionItems.add(item);
                last = item;
            }
        }
        setSections(sections, sectionItems);
    }

    @Override
    public Integer getEmphasisValue() {
        return selectedDate == null ? DateTimeUtil.getTodayJulianDay() : selectedDate;
    }

    @Override
    public int getPositionForSection(int section) {
        if(sectionPositions == null || sectionPositions.length == 0) {
            return sectionOffset;
        }
        if(section >= sectionPositions.length) {
            section = sectionPositions.length - 1;
        } else if(section < 0) {
            section = 0;
        }
        return sectionPositions[section] + sectionOffset;
    }

    @Override
    public int getSectionForPosition(int position) {
        if(sectionPositions == null) {
            return 0;
        }
        for(int i = 0 ; i < sectionPositions.length ; i++ ) {
            if(position - sectionOffset < sectionPositions[i]){
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sections == null ? new Object[0] : sections;
    }

    @Override
    public void onValueChanged(final Integer newValue) {
        this.selectedDate = newValue;
        this.selectedItem = (newValue == null) ? null : new MonthItem(new TzDateTime(newValue));
    }

    @Override
    public void notifyDataSetChanged() {
        List<MonthItem> items = getItems();
        if(items != null && !items.isEmpty()) {
            for (Object item : items) {
                if(item instanceof RefreshableItem) {
                    ((RefreshableItem)item).markDirty();
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int position) {
        MonthItem item = getItemAt(position);
        return item == null ? 0L : item.hashCode();
    }

    @Override
    protected View newItemView(Context context, int position, MonthItem item, ViewGroup parent) {
        return getInflater().inflate(R.layout.item_timeview_calendar_body, null, false);
    }

    @Override
    protected void bindItemView(final View convertView, final Context context, final int position, final MonthItem item) {
        ViewHolder holder = convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder ? (ViewHolder)convertView.getTag(R.id.vtag_view_holder) : null;
        if(holder == null || holder.calendarBody == null) {
            holder = new ViewHolder();
            holder.calendarBody = (JCalendarBody) convertView.findViewById(R.id.calendar);
            holder.calendarBody.setOnCalendarSelectedListener(this);
            holder.calendarBody.setEmphasisListener(this);
            holder.calendarBody.setDrawCacheListener(this);
            holder.calendarBody.setEventListLoader(EventManager.getDefault().getQueryEngine());
            holder.calendarBody.setMaxHeight(getDateColumnWidth(context));
            holder.calendarBody.disableAutoHeight();
            holder.cachedSelectedDate = this.selectedDate;
            convertView.setTag(R.id.vtag_view_holder, holder);
        }
        // Set on every bind so a later setExecutor reaches views that already exist.
        holder.calendarBody.setExecutorService(this.executor);
        // Weak references keep the task from holding the context or row view.
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        final WeakReference<View> viewRef = new WeakReference<>(convertView);
        new ParallelAsyncTask<Void, Void, Void>() {
            // Defaults used when doInBackground returns early because the context is gone;
            // onResult still compares and binds with them.
            Boolean displayRokuyo = false;
            Boolean displayOldCal = false;
            Boolean displayIslamicCal = false;
            Boolean displayWeekNumber = false;
            Boolean displayMoonAge = false;
            Boolean displayEventDetail = false;
            Boolean displayIconAndMark = null;
            Boolean displayOutOfMonth = true;
            WeekDay startDayOfWeek = null;
            Float textScale = null;
            int eventCountViewMode = 0;
            int eventCountViewType = 0;
            int eventColorType = 0;
            int cellHeightType = 0;
            @Override
            protected Void doInBackground(Void... params) {
                Context context = contextRef.get();
                if(context == null) {
                    return null;
                }
                final Map<CalendarFilter, Set<CalendarInfo>> events = EventManager.getDefault().getEvents(context);
                // Each overlay is shown only when its calendar has at least one entry in the event
                // map. Rokuyo, old-calendar and Islamic overlays also need a matching locale.
                final Set<CalendarInfo> rokuyoDisplays = events.get(CalendarId.rokuyoCalendarId.toKeyPair());
                displayRokuyo = rokuyoDisplays != null && rokuyoDisplays.size() > 0 && LocaleUtils.isJapaneseOrKoreanLocale();
                final Set<CalendarInfo> oldCalDisplays = events.get(CalendarId.oldCalendarId.toKeyPair());
                displayOldCal = oldCalDisplays != null && oldCalDisplays.size() > 0 && LocaleUtils.isCjkOrEnglishLocale();
                final Set<CalendarInfo> islamicDisplays = events.get(CalendarId.islamicCalendarId.toKeyPair());
                displayIslamicCal = islamicDisplays != null && islamicDisplays.size() > 0 && LocaleUtils.isWideLocale(TimeViewAdapter.this.getContext());
                final Set<CalendarInfo> weekNumDisplays = events.get(CalendarId.weekNumCalendarId.toKeyPair());
                displayWeekNumber = weekNumDisplays != null && weekNumDisplays.size() > 0;
                final Set<CalendarInfo> moonAgeDisplays = events.get(CalendarId.moonAgeCalendarId.toKeyPair());
                displayMoonAge = moonAgeDisplays != null && moonAgeDisplays.size() > 0;
                displayEventDetail = GeneralPreferences.getInstance().getBooleanDefault("show_event_detail_on_calendar", false);
                // An unknown or missing setting (default -1) is treated as AUTO, which follows
                // displayEventDetail.
                final VisibilityMode mode = VisibilityMode.valueOfSelf(GeneralPreferences.getInstance().getIntDefault("display_setting_calendar_attach_icon", -1));
                switch (mode == null ? VisibilityMode.AUTO : mode) {
                    case HIDE:
                        displayIconAndMark = false;
                        break;
                    case SHOW:
                        displayIconAndMark = true;
                        break;
                    case AUTO:
                        displayIconAndMark = displayEventDetail;
                        break;
                    default:
                        break;
                }
                startDayOfWeek = WeekDay.valueOfSelf(ThemePreferences.getInstance().getIntDefault("start_day_of_week", LocaleUtils.getWeekStart(context).value()));
                textScale = ItemSize.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_text_size")).getScale();
                eventCountViewMode = GeneralPreferences.getInstance().getIntDefault("display_setting_event_count_view_mode", 1);
                eventCountViewType = GeneralPreferences.getInstance().getIntDefault("display_setting_event_count_view_type", 0);
                eventColorType = GeneralPreferences.getInstance().getIntDefault("display_setting_event_color_type", 0);
                cellHeightType = GeneralPreferences.getInstance().getIntDefault("display_setting_calendar_cell_height", 0);
                displayOutOfMonth = GeneralPreferences.getInstance().getBooleanDefault("display_setting_calendar_out_of_month", true);
                return null;
            }

            @Override
            protected void onResult(Void aVoid) {
                super.onResult(aVoid);
                // The holder is re-read from the view tag; if the view was collected or carries no
                // holder, nothing is bound.
                final View view = viewRef.get();
                final ViewHolder holder = view == null ? null : (view.getTag(R.id.vtag_view_holder) instanceof ViewHolder ? (ViewHolder)view.getTag(R.id.vtag_view_holder) : null);
                if(holder == null) {
                    return;
                }
                // Skip rebinding when nothing changed since the last bind and the item is not dirty
                if(item.equals(holder.cachedItem)
                        && displayRokuyo.equals(holder.showHoliday)
                        && displayOldCal.equals(holder.showOldCalendar)
                        && displayIslamicCal.equals(holder.showIslamicCalendar)
                        && displayWeekNumber.equals(holder.showWeekNumber)
                        && displayMoonAge.equals(holder.showMoonAge)
                        && displayEventDetail.equals(holder.showEventDetail)
                        && CompareUtils.objectsEqual(displayIconAndMark, holder.displayIconAndMark)
                        && CompareUtils.objectsEqual(startDayOfWeek, holder.startDayOfWeek)
                        && CompareUtils.objectsEqual(textScale, holder.textScale)
                        && eventCountViewMode == holder.cachedEventCountViewMode
                        && eventCountViewType == holder.cachedEventCountViewType
                        && eventColorType == holder.cachedEventColorType
                        && cellHeightType == holder.cachedCellHeightType
                        && displayOutOfMonth == holder.cachedOutOfMonth
                        && !(item instanceof RefreshableItem && ((RefreshableItem) item).isDirty())) {
                    return;
                } else if(item instanceof RefreshableItem) {
                    ((RefreshableItem) item).markClean();
                }
                // Applies every setting to the body, even those that did not change.
                holder.calendarBody.setYearMonth(item.getYear(), item.month);
                holder.calendarBody.setDisplayRokuyo(displayRokuyo);
                holder.calendarBody.setDisplayOldCal(displayOldCal);
                holder.calendarBody.setDisplayIslamicCal(displayIslamicCal);
                holder.calendarBody.setDisplayWeekNumber(displayWeekNumber);
                holder.calendarBody.setDisplayMoonAge(displayMoonAge);
                holder.calendarBody.setDisplayEventDetail(displayEventDetail);
                holder.calendarBody.setDisplayIconAndMark(displayIconAndMark);
                holder.calendarBody.setStartDayOfWeek(startDayOfWeek);
                holder.calendarBody.setTextScale(textScale);
                holder.calendarBody.setEventCountViewMode(eventCountViewMode);
                holder.calendarBody.setEventCountViewType(eventCountViewType);
                holder.calendarBody.setEventColorType(eventColorType);
                holder.calendarBody.setCalendarCellSizeType(cellHeightType);
                holder.calendarBody.setDisplayOutOfMonth(displayOutOfMonth);
                if(cellHeightType != holder.cachedCellHeightType) {
                    // изменение высоты. Полная перерисовка
                    holder.calendarBody.requestLayout();
                    holder.calendarBody.recycleCache();
                }
                // Records everything just applied so the next bind's comparison can skip work.
                holder.cachedItem = item;
                holder.showHoliday = displayRokuyo;
                holder.showOldCalendar = displayOldCal;
                holder.showIslamicCalendar = displayIslamicCal;
                holder.showWeekNumber = displayWeekNumber;
                holder.showMoonAge = displayMoonAge;
                holder.showEventDetail = displayEventDetail;
                holder.displayIconAndMark = displayIconAndMark;
                holder.startDayOfWeek = startDayOfWeek;
                holder.textScale = textScale;
                holder.cachedSelectedDate = TimeViewAdapter.this.selectedDate;
                holder.cachedEventCountViewMode = eventCountViewMode;
                holder.cachedEventCountViewType = eventCountViewType;
                holder.cachedEventColorType = eventColorType;
                holder.cachedCellHeightType = cellHeightType;
                holder.cachedOutOfMonth = displayOutOfMonth;
            }
        }.execute();
    }

    @Override
    public boolean isEnabledAt(int position) {
        return sectionPositions != null && sectionPositions.length > 0 && getItemAt(position) != null && !(getItemAt(position) instanceof TermItem);
    }

    @Override
    public void onMonthHeaderClick(final int year, final int month) {
        final JCalendar.CalendarSelectionListener listener = this.calendarListener;
        if(listener != null) {
            listener.onMonthHeaderClick(year, month);
        }
    }

    @Override
    public boolean onDayCellClick(final int tappedYear, final int tappedMonth, final int tappedDay) {
        final JCalendar.CalendarSelectionListener listener = this.calendarListener;
        if(listener != null) {
            return listener.onDayCellClick(tappedYear, tappedMonth, tappedDay);
        }
        return false;
    }

    /**
     * Returns true only when day is already selected and its month is loaded and scrolled to.
     * Otherwise it records day, calls refresh2 and returns false. A new day therefore always
     * returns false at first, and refresh2's delayed call repeats the selection.
     */
    public boolean selectDate(final int day, final boolean smoothScroll) {
        if(this.selectedDate == null || this.selectedDate.intValue() != day || !scrollToDay(day, smoothScroll)) {
            onValueChanged(day);
            refresh2();
            return false;
        }
        return true;
    }

    /**
     * Maps a list position to its section's month; null before sections exist or when the position
     * is before the first section.
     */
    public MonthItem getItemAt(final int position) {
        final int section = getSectionForPosition(position);
        if(this.sections == null || section < 0 || section >= sections.length) {
            return null;
        }
        return sections[section];
    }

    /**
     * Affects only binds that happen after the call.
     */
    public void setExecutor(final ExecutorService executor) {
        this.executor = executor;
    }
    @Override
    protected void scrollToPosition(final int position) {
        super.scrollToPosition(position + getSectionOffset());
    }

    @Override
    protected void scrollToOffset(final int position, final int offset) {
        super.scrollToOffset(position + getSectionOffset(), offset);
    }

    @Override
    protected void loadNext(final MonthItem item) {
        // The base calls loadNext at the head with the first item, so earlier months are added.
        loadAdjacentMonths(Direction.PREV, item.toJulianDay());
    }

    @Override
    protected void loadPrevious(final MonthItem item) {
        // The base calls loadPrevious at the tail with the last item, so later months are added.
        loadAdjacentMonths(Direction.NEXT, item.toJulianDay());
    }

    @Override
    protected ListRefreshable newPreviousItem() {
        return new ForwardTermItem();
    }

    @Override
    protected ListRefreshable newNextItem() {
        return new BackwardTermItem();
    }
    @Override
    public void reload() {
        notifyDataSetChanged();
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setCalendarListener(final JCalendar.CalendarSelectionListener listener) {
        this.calendarListener = listener;
    }

    @Override
    protected void smoothScrollTo(int index) {
        super.smoothScrollTo(index + getSectionOffset());
    }

    @Override
    public void onSectionScrolled(int sectionOffset) {
        this.sectionOffset = sectionOffset;
    }

    @Override
    protected void scrollToOffsetSafe(int index, int offset) {
        super.scrollToOffsetSafe(index + getSectionOffset(), offset);
    }

    @Override
    public boolean moveToToday() {
        return selectDateAndScroll(DateTimeUtil.getTodayJulianDay());
    }

    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CUSTOM;
    }

    public int getSectionOffset() {
        return sectionOffset;
    }

    /**
     * Uses smooth scrolling; returns false when a refresh was started instead.
     */
    public boolean selectDateAndScroll(int day) {
        return selectDate(day, true);
    }
}
