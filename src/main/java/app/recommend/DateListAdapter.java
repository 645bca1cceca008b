/*
 * Shows a scrolling list of days, months or years around a selected date, and extends it by 20-row
 * pages at either end while trimming it back to at most 102 rows. refresh2 rebuilds a 41-row
 * window around the selected date (or today). It then posts delayed work that scrolls to that
 * date, adds the end marker rows and resumes refreshing. loadPage adds rows ahead of or behind an
 * edge date and keeps the visible row in place. setLoadingFlags recomputes section starts and
 * titles from the current rows; the header, fast-scroll and enabled-state methods read them, all
 * shifted by sectionOffset. The unit field chooses the item type, the Calendar step field and the
 * row layout, and suspendRefresh/resumeRefresh pair tokens around the base refresh state.
 */
package app.recommend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;

import agreement.ContentViewBinder;
import agreement.ListViews;

import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.calendar.LocalizedDateNames;
import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarItem;
import app.calendar.view.MonthItem;
import app.calendar.view.YearItem;
import app.icon.RoundRectDrawable;
import app.icon.SelectorIconDrawable;
import app.listing.SectionAdapter;
import app.paging2.IntegerCallback;
import app.paging2.ListRefreshable;
import app.paging2.RefreshCheckable;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.TerminusAdapter;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;
import app.util.TzDateTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Paging, section indexing and selection share the fields below. The unit field must be the same
 * when rows are built, bound and indexed, or section titles and highlighting will not match the
 * rows.
 */
public class DateListAdapter extends TerminusAdapter<CalendarItem> implements Refreshable, Reloadable, RefreshCheckable, IntegerCallback, SectionAdapter, ScrollableSectionIndexer {
    /**
     * Adapter positions where each section begins, in ascending order and parallel to
     * sectionTitles. Null until setLoadingFlags runs, or when the two lists differed in size.
     */
    private int[] sectionStarts  = null;
    /**
     * Year*12+month for DAY rows, the year for MONTH rows; empty for YEAR.
     */
    private Integer[] sectionTitles  = null;
    /**
     * Set by onSectionScrolled; added to positions passed to scroll calls and subtracted in
     * section lookups. For example, with offset 1, adapter position 5 maps to list position 6.
     */
    private int sectionOffset  = 0;
    /**
     * Row to highlight and to centre on refresh; null means today.
     */
    private CalendarItem selectedItem;
    private DateUnit unit = DateUnit.DAY;
    /**
     * Together with savedState this lets only the first suspendRefresh caller since the last
     * resume undo the suspension.
     */
    private boolean stateSaveable = true;
    private String savedState = null;

    public enum DateUnit {
        DAY,
        MONTH,
        YEAR
    }

    public DateListAdapter(Context context) {
        super(context);
        this.selectedItem = null;
    }

    @Override
    public void onSectionScrolled(int offset) {
        this.sectionOffset = offset;
    }

    @Override
    protected void loadPrevious(CalendarItem item) {
        // The base calls loadPrevious at the tail with the last item, so later rows are added.
        loadPage(Direction.NEXT, item.toJulianDay());
    }

    @Override
    protected void loadNext(CalendarItem item) {
        // The base calls loadNext at the head with the first item, so earlier rows are added.
        loadPage(Direction.PREV, item.toJulianDay());
    }

    /**
     * Base is the Julian day of an edge row. For DAY and PREV from day J, the page is J-20..J-1
     * with a new backward marker at J-20. For NEXT it is J..J+19, the forward marker lands at
     * J+20, and row J itself is skipped because it is already present.
     */
    private void loadPage(Direction direction, Integer base) {
        List<CalendarItem> items = getItems();
        // Snapshot of the current rows so the page below can skip duplicates, matched by the
        // items' equals/hashCode.
        Set<CalendarItem> currentItems = new LinkedHashSet<CalendarItem>();
        if(items != null) {
            currentItems.addAll(items);
        }
        // First visible real row; after insertion the list scrolls back to it so the content does
        // not jump.
        CalendarItem keywordForViewPosition = null;
        ListView listView = ListViews.getWrappedList(getProgressView());
        if(listView != null) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            for(int i=first; i<=last; i++) {
                Object viewItem = listView.getItemAtPosition(i);
                // Marker rows extend CalendarDate, so they are CalendarItems too and must be
                // excluded explicitly.
                if(!(viewItem instanceof AbstractDateItem) && viewItem instanceof CalendarItem) {
                    keywordForViewPosition = (CalendarItem) viewItem;
                    break;
                }
            }
        }

        final DateUnit unit = this.unit;
        final int diffField = getCalendarField();
        TzDateTime cursor = new TzDateTime();
        cursor.setTimeOfDay(base);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cursor.getMillis(false));
        // Moving back 20 steps first makes the generated page end just before base.
        if(Direction.PREV.equals(direction)) {
            cal.add(diffField, -20);
        }
        AbstractDateItem newPrev = new BackwardItem(unit, TzDateTime.getJulianDayWithOffset(cal.getTimeInMillis(), cursor.utcOffset));
        List<CalendarItem> appendItems = new ArrayList<CalendarItem>();
        for (int i = 0; i < 20; ++i) {
            CalendarItem item = createItemFromCalendar(cal);
            // Overlapping dates, such as the base row itself on NEXT, are dropped rather than
            // duplicated.
            if(!currentItems.contains(item)) {
                appendItems.add(item);
            }
            // Each pass advances one day, month or year, so after the loop cal is one step past
            // the last generated row.
            cal.add(diffField, 1);
        }

        AbstractDateItem newNext = new ForwardItem(unit, TzDateTime.getJulianDayWithOffset(cal.getTimeInMillis(), cursor.utcOffset));

        boolean prev = Direction.PREV.equals(direction);
        if(prev) {
            addAllAt(0, appendItems);
        }
        else {
            addAll2(appendItems);
        }
        // Rows are removed from the end opposite the insertion. Index count-2 or 1 is used so that
        // positions 0 and count-1 are never removed by this loop.
        if(getCount() > 102) {
            // 項目数がオーバーしたら前後のButtonを修正
            do {
                // 項目数が収まるまで削除
                removeItem(prev ? getCount()-2 : 1);
            } while(getCount() > 102);
            // The far end lost rows, so a fresh marker is placed at the date of the row now next
            // to that end. Further paging there then continues from the remaining rows.
            if(prev) {
                appendTerminus(new ForwardItem(unit, getItem(getCount()-2).toJulianDay()));
            }
            else {
                prependTerminus(new BackwardItem(unit, getItem(1).toJulianDay()));
            }
            // Recomputes the section index (see setLoadingFlags) after the trim changed positions.
            setLoadingFlags(prev, !prev);
        }

        // The scan starts at the end where rows were inserted. With no anchor, any real row
        // matches, so the first real row from that end is taken.
        Integer keywordPosition = null;
        // 表示中の項目もしくは端の項目にスクロールする
        final int count = getCount();
        int first = 0;
        if(!prev) {
            first = count-1;
        }
        for(int i=first; prev ? i<count : i>=0; i+=prev ? 1 : -1) {
            CalendarItem item = getItem(i);
            if(!(item instanceof AbstractDateItem) && (keywordForViewPosition == null || keywordForViewPosition.equals(item))) {
                keywordPosition = i;
                break;
            }
        }
        // Only reached when no real row exists; falls back to the slot beside the end marker.
        if(keywordPosition == null) {
            keywordPosition = prev ? 1 : getCount()-2;
        }

        // The new end marker is added only at the end that was extended.
        if (Direction.PREV.equals(direction)) {
            prependTerminus(newPrev);
        } else if (Direction.NEXT.equals(direction)) {
            appendTerminus(newNext);
        }
        notifyDataSetChanged();

        if (keywordPosition != null) {
            scrollToPosition(keywordPosition);
        }
    }

    /**
     * Builds the item for a Julian day in the current unit; bindItemView compares it by equals
     * with rows built from Calendar, so both factories must agree for highlighting.
     */
    private CalendarItem createItem(int julianDay) {
        switch (this.unit) {
            case DAY:
                return new CalendarDate(new TzDateTime(julianDay));
            case MONTH:
                return new MonthItem(new TzDateTime(julianDay));
            case YEAR:
                return new YearItem(new TzDateTime(julianDay));
            default:
                throw new RuntimeException(String.format("Unknown item unit. [%s]", this.unit));
        }
    }

    /**
     * Same mapping as createItem but from a Calendar, used while stepping through pages.
     */
    private CalendarItem createItemFromCalendar(Calendar cal) {
        switch (this.unit) {
            case DAY:
                return new CalendarDate(cal);
            case MONTH:
                return new MonthItem(cal);
            case YEAR:
                return new YearItem(cal);
            default:
                throw new RuntimeException(String.format("Unknown item unit. [%s]", this.unit));
        }
    }

    /**
     * Copies the parallel lists into arrays; if their sizes differ, both arrays become null so
     * every lookup reports no sections.
     */
    private void storeSectionIndex(List<Integer> sectionStarts, List<Integer> sectionTitles) {
        if(sectionStarts.size() != sectionTitles.size()) {
            this.sectionStarts = null;
            this.sectionTitles = null;
        }
        else {
            final int size = sectionStarts.size();
            this.sectionStarts = new int[size];
            this.sectionTitles = new Integer[size];
            for(int i=0; i<size; i++) {
                this.sectionStarts[i] = sectionStarts.get(i);
                this.sectionTitles[i] = sectionTitles.get(i);
            }
        }
    }

    /**
     * Adapter positions are shifted by sectionOffset before reaching the list.
     */
    @Override
    protected void scrollToPosition(int position) {
        super.scrollToPosition(position + getSectionOffset());
    }

    @Override
    protected void smoothScrollTo(int position) {
        super.smoothScrollTo(position + getSectionOffset());
    }

    /**
     * Holiday days use the holiday title color; when selected they use the title color over a
     * rounded backdrop of the holiday color at alpha 192 of 255. Other days are recolored only
     * when the color set reports that weekday's cell color changed; otherwise their text color is
     * left as it is.
     */
    private static void applyTitleColor(View borderView, TextView titleView, View focusView, int date, boolean important, boolean selected) {
        final ThemeManager themeManager = ThemeManager.getInstance();
        final CalendarColors calendarColors = themeManager.getController().getPalette();
        final CalendarColorSet colorSet = calendarColors.getColorSet();
        if(important) {
            if(selected) {
                titleView.setTextColor(colorSet.title_color);
                if(focusView != null) {
                    focusView.setBackgroundDrawable(new RoundRectDrawable(Integer.valueOf(CalendarColors.withAlpha(colorSet.holiday_title_color, 192))));
                }
            } else {
                titleView.setTextColor(colorSet.holiday_title_color);
            }
        } else {
            TzDateTime target = new TzDateTime();
            target.setTimeOfDay(date);
            int weekday = target.weekday+1;
            // Weekday-1 here equals target.weekday, the same index passed to dayNumberColorAt.
            if(calendarColors.getColorSet().isCellColorChanged(weekday-1)) {
                if(selected) {
                    titleView.setTextColor(colorSet.title_color);
                    if(focusView != null) {
                        focusView.setBackgroundDrawable(new RoundRectDrawable(Integer.valueOf(CalendarColors.withAlpha(colorSet.dayNumberColorAt(target.weekday), 192))));
                    }
                } else {
                    titleView.setTextColor(colorSet.dayNumberColorAt(target.weekday));
                }
            }
        }
    }

    /**
     * Cached on each row under vtag_view_holder so that findViewById runs once per row view.
     */
    private static class ViewHolder {
        public View weekdayView;
        public View focusView;
        public TextView dateView;
        public TextView weekNameView;
        public View dummyView;
    }

    /**
     * End marker whose date is where the next page starts; loadPage places it before the first
     * row.
     */
    protected class BackwardItem extends AbstractDateItem {
        public BackwardItem(DateUnit unit) {
            super(unit);
        }

        public BackwardItem(DateUnit unit, int date) {
            super(unit);
            setDate(date);
        }

        @Override
        public boolean hasPending() {
            return true;
        }
    }

    /**
     * End marker placed after the last row by loadPage and refresh2.
     */
    protected class ForwardItem extends AbstractDateItem {
        public ForwardItem(DateUnit unit) {
            super(unit);
        }

        public ForwardItem(DateUnit unit, int date) {
            super(unit);
            setDate(date);
        }

        @Override
        public boolean hasPending() {
            return false;
        }
    }

    /**
     * Base for the end markers; built with a zero date, so toJulianDay returns today until setDate
     * is called.
     */
    protected abstract class AbstractDateItem extends CalendarDate implements ListRefreshable {
        private final DateUnit itemUnit;
        private Integer cachedDate = null;
        private boolean active = true;

        public AbstractDateItem(DateUnit unit) {
            super(0, 0, 0);
            this.itemUnit = unit;
        }

        @Override
        public void reload() {
            this.active = true;
        }

        @Override
        public void release() {
            this.active = false;
        }

        /**
         * Copies the date from another marker; any other ListRefreshable is rejected.
         */
        @Override
        public void attachTo(ListRefreshable update) {
            if (update instanceof AbstractDateItem) {
                this.setDate(((AbstractDateItem) update).toJulianDay());
            } else {
                throw new IllegalArgumentException("Update item must be TermItem.");
            }
        }

        /**
         * Normalises the date for the unit: DAY keeps it, MONTH moves to the 1st of that month (17
         * March becomes 1 March), YEAR moves to 1 February of that year. The year, month and day
         * fields are then refreshed from the result.
         */
        public void setDate(int date) {
            switch (this.itemUnit) {
                case DAY:
                    this.cachedDate = date;
                    break;
                case MONTH: {
                    Calendar cal = Calendar.getInstance();
                    TzDateTime tdt = new TzDateTime(date);
                    cal.setTimeInMillis(tdt.getMillis(false));
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    this.cachedDate = DateTimeUtil.getJulianDayOfCalendar(cal);
                    break; }
                case YEAR: {
                    Calendar cal = Calendar.getInstance();
                    TzDateTime tdt = new TzDateTime(date);
                    cal.setTimeInMillis(tdt.getMillis(false));
                    cal.set(Calendar.MONTH, Calendar.FEBRUARY);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    this.cachedDate = DateTimeUtil.getJulianDayOfCalendar(cal);
                    break; }
                default:
                    throw new RuntimeException(String.format("Unknown item unit. [%s]", this.itemUnit));
            }

            TzDateTime tdt = new TzDateTime();
            tdt.setTimeOfDay(cachedDate);
            this.year = tdt.year;
            this.month = tdt.month;
            this.day = tdt.day;
        }

        @Override
        public int toJulianDay() {
            // A marker with no date yet reports today.
            return this.cachedDate != null ? this.cachedDate : DateTimeUtil.getTodayJulianDay();
        }
    }

    /**
     * DAY titles decode year*12+month: title 24243 gives 24243 % 12 = 3 and 24243 / 12 = 2020,
     * passed as the month and year arguments. MONTH shows the year number, and YEAR always shows
     * an empty title.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = this.getInflater().inflate(R.layout.item_timeview_date_section, null, false);
        }
        final Integer title = getSectionTitle(position);
        final DateUnit unit = this.unit;
        TextView titleView = (TextView) convertView.findViewById(R.id.section_title);
        if(titleView != null) {
            // Also blanks the header when the position has no section.
            if(title != null && !DateUnit.YEAR.equals(unit)) {
                if(DateUnit.MONTH.equals(unit)) {
                    titleView.setText(Integer.toString(title));
                }
                else {
                    if(!DateUnit.DAY.equals(unit)) {
                        throw new RuntimeException(String.format("Unknown item unit. [%s]", unit));
                    }
                    Context context = this.getContext();
                    // セクション値は 年*12+月
                    TzDateTime dt = new TzDateTime();
                    dt.setDate(1, title % 12, title / 12);
                    titleView.setText(DateTimeUtil.getMonthName(context, dt));
                }
            }
            else {
                titleView.setText("");
            }
        }
        // Scaling is applied to both recycled and new header views.
        ContentViewBinder.scaleView(convertView);
        return convertView;
    }

    @Override
    public Object[] getSections() {
        // An empty array is returned instead of null while no index exists.
        return this.sectionTitles != null ? this.sectionTitles : new Object[0];
    }

    /**
     * Clamps the section into range and adds the offset. With starts {1,31,62} and offset 1,
     * section 7 clamps to 2 and gives 63; with no index, the offset alone is returned.
     */
    @Override
    public int getPositionForSection(int section) {
        if(this.sectionStarts == null || this.sectionStarts.length == 0) {
            return this.sectionOffset;
        }
        else {
            if(section >= this.sectionStarts.length) {
                section = this.sectionStarts.length - 1;
            }
            else if(section < 0) {
                section = 0;
            }
            return this.sectionStarts[section] + this.sectionOffset;
        }

    }

    /**
     * Returns the last section whose start is at or before position-offset, by linear scan. With
     * starts {1,31,62} and offset 0, position 40 gives 1 and position 0 gives -1. An empty index
     * also yields -1.
     */
    @Override
    public int getSectionForPosition(int position) {
        if(this.sectionStarts == null) {
            return 0;
        }
        for(int i=0; i<this.sectionStarts.length; i++) {
            if(position - this.sectionOffset < this.sectionStarts[i]) {
                return i-1;
            }
        }
        return this.sectionStarts.length - 1;
    }

    public int getSectionOffset() {
        return this.sectionOffset;
    }

    /**
     * Null for positions before the first section, past the last one, or when there is no index.
     */
    public Integer getSectionTitle(int position) {
        int sect = getSectionForPosition(position);
        if(this.sectionTitles == null) {
            return null;
        }
        else if(sect < 0 || sect >= this.sectionTitles.length) {
            return null;
        }
        return this.sectionTitles[sect];
    }

    /**
     * Rows with the same title share a header id; positions without a section all map to 0.
     */
    @Override
    public long getHeaderId(int position) {
        final Integer section = getSectionTitle(position);
        return section != null ? section.longValue() : 0;
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        return SectionAdapter.ItemKind.CUSTOM;
    }

    /**
     * False for YEAR, for position 0 and until a non-empty section index exists.
     */
    @Override
    public boolean isEnabledAt(int position) {
        if(DateUnit.YEAR.equals(this.unit)) {
            return false;
        }
        return position > 0 && this.sectionStarts != null && this.sectionStarts.length > 0;
    }

    /**
     * Inflated without a parent; bindItemView fills it in.
     */
    @Override
    protected View newItemView(Context context, int position, CalendarItem item, ViewGroup parent) {
        return this.getInflater().inflate(R.layout.item_timeview_date, null, false);
    }

    /**
     * The holder is rebuilt if the tag is missing or lacks a required view. Text and visibility
     * are then set per unit, the selection backdrop is applied, and for DAY the holiday coloring
     * is applied, possibly again later through a callback.
     */
    @Override
    protected void bindItemView(View view, Context context, int position, CalendarItem item) {
        ViewHolder holder = null;
        if(view.getTag(R.id.vtag_view_holder) instanceof ViewHolder) {
            holder = (ViewHolder) view.getTag(R.id.vtag_view_holder);
        }

        if(holder == null || holder.weekdayView == null || holder.dateView == null || holder.weekNameView == null) {
            holder = new ViewHolder();
            holder.weekdayView = view.findViewById(R.id.weekday);
            holder.dateView = (TextView) view.findViewById(R.id.date);
            holder.focusView = view.findViewById(R.id.focus);
            holder.weekNameView = (TextView) view.findViewById(R.id.weekName);
            holder.dummyView = view.findViewById(R.id.dummy);
            view.setTag(R.id.vtag_view_holder, holder);
        }
        switch(this.unit) {
            case DAY:
                if(holder.weekdayView != null) {
                    holder.weekdayView.setBackgroundResource(R.drawable.transparent_rectangle);
                    holder.weekdayView.setVisibility(View.VISIBLE);
                }
                if(holder.dateView != null) {
                    holder.dateView.setText(String.valueOf(item.getDay()));
                    holder.dateView.setTextSize(15);
                }
                if(holder.weekNameView != null) {
                    DateTimeUtil dtu = DateTimeUtil.getInstance();
                    LocalizedDateNames dateNames = dtu.getLocaleStrings(context);
                    TzDateTime tzDateTime = new TzDateTime(item.toJulianDay());

                    String weekday = dateNames.weekdayLabels[tzDateTime.weekday];
                    holder.weekNameView.setText(weekday);
                    holder.weekNameView.setVisibility(View.VISIBLE);
                }
                if(holder.dummyView != null) {
                    holder.dummyView.setVisibility(View.VISIBLE);
                }
                break;
            case MONTH:
                if(holder.weekdayView != null) {
                    holder.weekdayView.setVisibility(View.GONE);
                }
                if(holder.dateView != null) {
                    holder.dateView.setTextSize(15);

                    TzDateTime dt = new TzDateTime();
                    dt.setDate(1, item.getMonth(), item.getYear());
                    holder.dateView.setText(DateTimeUtil.getMonthName(context, dt));
                }
                if(holder.weekNameView != null) {
                    holder.weekNameView.setVisibility(View.GONE);
                }
                if(holder.dummyView != null) {
                    holder.dummyView.setVisibility(View.GONE);
                }
                break;
            case YEAR:
                if(holder.weekdayView != null) {
                    holder.weekdayView.setVisibility(View.GONE);
                }
                if(holder.dateView != null) {
                    holder.dateView.setTextSize(15);
                    holder.dateView.setText(Integer.toString(item.getYear()));
                }
                if(holder.weekNameView != null) {
                    holder.weekNameView.setVisibility(View.GONE);
                }
                if(holder.dummyView != null) {
                    holder.dummyView.setVisibility(View.GONE);
                }
                break;
            default:
                throw new RuntimeException(String.format("Unknown item unit. [%s]", this.unit));
        }

        // 選択している項目
        CalendarItem selected = this.selectedItem != null ? this.selectedItem : this.createItem(DateTimeUtil.getTodayJulianDay());
        final boolean isSelectedItem = selected.equals(item);
        if (holder.focusView != null) {
            if (!isSelectedItem) {
                holder.focusView.setBackgroundResource(R.drawable.transparent_rectangle);
            } else {
                holder.focusView.setBackgroundDrawable(new RoundRectDrawable());
            }
        }

        ContentViewBinder.scaleView(view);
        // Each bind installs a new selector drawable, replacing whatever a recycled view had.
        view.setBackgroundDrawable(new SelectorIconDrawable(this.getContext()));
        switch(this.unit) {
            case DAY:
                if(holder.dateView != null) {
                    holder.dateView.setTypeface(ThemeManager.getInstance().getAltTypeface());
                    holder.dateView.setTextSize(15);
                }
                if(holder.weekdayView != null && holder.dateView != null) {
                    // A weak reference keeps the pending callback from holding the row. The
                    // vtag_item tag records which day the row shows, so a callback for a row since
                    // rebound to another day does nothing.
                    final WeakReference<View> selfRef = new WeakReference<View>(view);
                    final Integer julianDay = item.toJulianDay();
                    view.setTag(R.id.vtag_item, julianDay);
                    // The returned flag colors the row now; the Runnable, when run, repeats the
                    // coloring with a fresh query whose callback is null.
                    final boolean holiday = EventManager.getDefault().isCalendarVisible(julianDay, new Runnable() {
                        @Override
                        public void run() {
                            final View self = selfRef.get();
                            if (self != null && julianDay.equals(self.getTag(R.id.vtag_item))) {
                                ViewHolder holder = null;
                                if (self.getTag(R.id.vtag_view_holder) instanceof ViewHolder) {
                                    holder = (ViewHolder) self.getTag(R.id.vtag_view_holder);
                                }
                                if (holder != null && holder.weekdayView != null && holder.dateView != null) {
                                    applyTitleColor(holder.weekdayView, holder.dateView, holder.focusView, julianDay, EventManager.getDefault().isCalendarVisible(julianDay, null), isSelectedItem);
                                    if (holder.weekNameView != null) {
                                        holder.weekNameView.setTextColor(CalendarColors.withAlpha(holder.dateView.getCurrentTextColor(), 128));
                                    }
                                }
                            }
                        }
                    });
                    applyTitleColor(holder.weekdayView, holder.dateView, holder.focusView, julianDay, holiday, isSelectedItem);
                    if(holder.weekNameView != null) {
                        // The week name follows the date color at alpha 128 of 255, so it must be
                        // set after applyTitleColor.
                        holder.weekNameView.setTextColor(CalendarColors.withAlpha(holder.dateView.getCurrentTextColor(), 128));
                    }
                }
                break;
            case MONTH:
                if(holder.dateView != null) {
                    holder.dateView.setTextSize(15);
                }
                break;
            case YEAR:
                if(holder.dateView != null) {
                    holder.dateView.setTextSize(15);
                }
                break;
            default:
                throw new RuntimeException(String.format("Unknown item unit. [%s]", this.unit));
        }

    }

    /**
     * A null day clears the selection, which makes today the highlighted and centred row.
     */
    @Override
    public void onValueChanged(Integer julianDay) {
        this.selectedItem = julianDay != null ? this.createItem(julianDay) : null;
    }

    public boolean selectDate(int julianDay, boolean smoothScroll) {
        return moveToItem(this.createItem(julianDay), smoothScroll);
    }

    /**
     * When the item cannot be selected in the current rows, this selects the day, rebuilds the
     * window around it and returns false.
     */
    public boolean tryScrollTo(int julianDay, boolean smoothScroll) {
        if(selectItem(this.createItem(julianDay), smoothScroll)) {
            return true;
        }
        this.onValueChanged(julianDay);
        refresh2();
        return false;
    }

    /**
     * For DAY and selected day J, the rows are J-20..J+20 (41 rows); the backward marker is at
     * J-20 and the forward marker at J+20, the same date as the last row. The markers are added
     * only after a delayed scroll succeeds. resumeRefresh("refresh") then takes effect only if no
     * other token suspended refreshing.
     */
    @Override
    public void refresh2() {
        final DateUnit unit = this.unit;
        final CalendarItem selected = this.selectedItem;
        final CalendarItem today = selected != null ? selected : this.createItem(DateTimeUtil.getTodayJulianDay());
        final int diffField = getCalendarField();
        final int currentDate = today.toJulianDay();
        TzDateTime cursor = new TzDateTime();
        cursor.setTimeOfDay(currentDate);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cursor.getMillis(false));
        cal.add(diffField, -20);
        final AbstractDateItem newPrev = new BackwardItem(unit, TzDateTime.getJulianDayWithOffset(cal.getTimeInMillis(), cursor.utcOffset));
        List<CalendarItem> items = new ArrayList<CalendarItem>();
        for (int i = 0; i < 40; ++i) {
            CalendarItem item = createItemFromCalendar(cal);
            items.add(item);
            cal.add(diffField, 1);
        }
        items.add(createItemFromCalendar(cal));
        final AbstractDateItem newNext = new ForwardItem(unit, TzDateTime.getJulianDayWithOffset(cal.getTimeInMillis(), cursor.utcOffset));
        this.clear();
        this.addAll2(items);
        this.notifyDataSetChanged();
        
        // A weak reference lets a discarded adapter be collected while the 200 ms callback is
        // pending.
        final WeakReference<DateListAdapter> ref = new WeakReference<DateListAdapter>(this);
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DateListAdapter adapter = ref.get();
                if(adapter != null) {
                    if (adapter.tryScrollTo(currentDate, false)) {
                        adapter.prependTerminus(newPrev);
                        adapter.appendTerminus(newNext);
                        adapter.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                DateListAdapter adapter = ref.get();
                                if(adapter != null) {
                                    adapter.resumeRefresh("refresh");
                                }
                            }
                        });
                    }
                }
            }
        }, 200);
    }

    /**
     * Always returns true; on failure the window is rebuilt around today.
     */
    @Override
    public boolean moveToToday() {
        if(!this.tryScrollTo(DateTimeUtil.getTodayJulianDay(), true)) {
            this.onValueChanged(DateTimeUtil.getTodayJulianDay());
            refresh2();
        }
        return true;
    }

    /**
     * A selection already in the rows only needs a redraw. Otherwise it tries moving to the
     * selection, and falls back to a full rebuild.
     */
    @Override
    public void reload() {
        CalendarItem selected = this.selectedItem != null ? this.selectedItem : this.createItem(DateTimeUtil.getTodayJulianDay());
        if(containsItem(selected)) {
            notifyDataSetChanged();
        }
        else if(moveToItem(selected, true)) {
            notifyDataSetChanged();
        }
        else {
            refresh2();
        }
    }

    /**
     * Maps the unit to the Calendar field stepped by one per row.
     */
    private int getCalendarField() {
        int diffField;
        switch(this.unit) {
            case DAY:
                diffField = Calendar.DAY_OF_MONTH;
                break;
            case MONTH:
                diffField = Calendar.MONTH;
                break;
            case YEAR:
                diffField = Calendar.YEAR;
                break;
            default:
                throw new RuntimeException(String.format("Unknown item unit. [%s]", this.unit));
        }
        return diffField;
    }

    /**
     * These markers are deliberately the opposite kind to their method names, matching the
     * reversed loadPrevious/loadNext directions.
     */
    @Override
    protected ListRefreshable newPreviousItem() {
        return new ForwardItem(this.unit);
    }

    @Override
    protected ListRefreshable newNextItem() {
        return new BackwardItem(this.unit);
    }

    /**
     * The rows are rebuilt only when the unit really changed and attachImmediately is true;
     * otherwise existing rows stay until the next refresh. The selection is re-created in the new
     * unit from its Julian day.
     */
    public void setUnit(DateUnit unit, boolean attachImmediately) {
        final boolean changed = !unit.equals(this.unit);
        this.unit = unit;
        if(changed && attachImmediately) {
            CalendarItem selected = this.selectedItem;
            this.onValueChanged(selected == null ? null : selected.toJulianDay());
            refresh2();
        }
    }

    /**
     * Maps the old selection callbacks onto the token "default".
     */
    @Override
    @Deprecated
    public void onSelectionStart() {
        resumeRefresh("default");
    }

    @Override
    @Deprecated
    public void onSelectionEnd() {
        suspendRefresh("default");
    }

    /**
     * super.onSelectionEnd runs on every call, but only the first token since the last resume is
     * recorded. Later tokens cannot overwrite it, so only that first caller can resume.
     */
    public synchronized void suspendRefresh(String token) {
        // Suspends the base state on every call, even when the token is not recorded.
        super.onSelectionEnd();
        if(this.stateSaveable) {
            this.savedState = token;
            this.stateSaveable = false;
        }
    }

    /**
     * A non-matching token is ignored: after suspendRefresh("default"), resumeRefresh("refresh")
     * returns without effect and resumeRefresh("default") resumes. With nothing recorded, any
     * token resumes.
     */
    public synchronized void resumeRefresh(String token) {
        if(this.savedState != null) {
            if(!this.savedState.equals(token)) {
                return;
            }
        }
        super.onSelectionStart();
        this.stateSaveable = true;
        this.savedState = null;
    }

    /**
     * Rebuilds the section index from the current rows, skipping markers, and ignores both flags.
     * For DAY rows 31 Jan at position 1 and 1 Feb at position 2, two sections start at 1 and 2.
     */
    @Override
    protected void setLoadingFlags(boolean prev, boolean next) {
        // セクションを計算する
        final int count = getCount();
        List<Integer> sectionStarts = new ArrayList<Integer>();
        List<Integer> sectionTitles = new ArrayList<Integer>();
        final DateUnit unit = this.unit;
        switch(this.unit) {
            case DAY: {
                Integer lastTitle = null;
                for(int i=0; i<count; i++) {
                    Object obj = getItem(i);
                    if(!(obj instanceof AbstractDateItem)) {
                        CalendarItem item = (CalendarItem) obj;
                        if(lastTitle == null || !lastTitle.equals(item.getYear()*12+item.getMonth())) {
                            lastTitle = item.getYear()*12+item.getMonth();
                            sectionStarts.add(i);
                            sectionTitles.add(item.getYear()*12+item.getMonth());
                        }
                    }
                }
                break; }
            case MONTH: {
                Integer lastTitle = null;
                for(int i=0; i<count; i++) {
                    Object obj = getItem(i);
                    if(!(obj instanceof AbstractDateItem)) {
                        CalendarItem item = (CalendarItem) obj;
                        if(lastTitle == null || !lastTitle.equals(item.getYear())) {
                            lastTitle = item.getYear();
                            sectionStarts.add(i);
                            sectionTitles.add(item.getYear());
                        }
                    }
                }
                break; }
            // YEAR stores empty arrays, so getSectionForPosition gives -1 and every section title
            // is null.
            case YEAR:
                break;
            default:
                throw new RuntimeException(String.format("Unknown item unit. [%s]", unit));
        }
        storeSectionIndex(sectionStarts, sectionTitles);
    }

    /**
     * Defers to the base behaviour.
     */
    @Override
    public boolean isAutoLoadEnabled() {
        return super.isAutoLoadEnabled();
    }
}
