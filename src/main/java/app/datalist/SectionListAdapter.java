/*
 * Paging adapter for the sectioned agenda list, with one section per day value, where the day is
 * each item's getColor value. setLoading rebuilds two parallel arrays, the first position of each
 * day and that day's first item, which back the section indexer, the header views and the header
 * ids. refresh2 starts a JumpLoadTask around pendingDay or today, reload starts an
 * InitialLoadTask, and paging requests start a PageLoadTask in one direction. The pending and
 * direction flags from PagingAdapter keep these loads from overlapping. jumpToDay scrolls when the
 * day is already loaded and otherwise reloads around it.
 */
package app.datalist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;

import java.util.ArrayList;
import java.util.List;

import agendalist.AgendaViewBinder;
import agreement.ContentViewBinder;
import agreement.SectionViews;
import app.astro.DateTimeUtil;
import app.calendar.view2.EventItem;
import app.listing.SectionAdapter;
import app.paging2.EnabledCallback;
import app.paging2.IntegerCallback;
import app.paging2.PagingAdapter;
import app.paging2.RefreshCheckable;
import app.paging2.Reloadable;

/**
 * セクションリストスケジュール表示モードアダプター
 */
public class SectionListAdapter extends PagingAdapter implements Reloadable, RefreshCheckable, IntegerCallback, EnabledCallback {
    /**
     * Lock object shared by this adapter's load tasks, JumpLoadTask among them.
     */
    static final Object LOAD_TOKEN = new Object();
    /**
     * Ascending row positions where a new day begins. Stays null until sections are built.
     */
    private int[] sectionStarts = null;
    private EventItem[] sectionItems = null;
    /**
     * Day used by the next refresh2. Null means today.
     */
    private Integer pendingDay = null;
    /**
     * Read only when a header view is first inflated.
     */
    private boolean largeText = false;

    public SectionListAdapter(Context context) {
        super(context);
    }

    @Override
    public void setEnabledState(boolean state) {
        largeText = state;
    }

    private void setSections(List<Integer> positions, List<EventItem> items) {
        if(positions.size() != items.size()) {
            sectionStarts = null;
            sectionItems = null;
        } else {
            // Fills local arrays first, then assigns both fields together, so the two arrays
            // always match in length.
            int[] sectionStarts = new int[positions.size()];
            EventItem[] sectionItems = new EventItem[positions.size()];
            for(int i=0; i<positions.size(); i++) {
                sectionStarts[i] = positions.get(i);
                sectionItems[i] = items.get(i);
            }
            this.sectionStarts = sectionStarts;
            this.sectionItems = sectionItems;
        }
    }

    private void loadPageInDirection(Direction direction, Integer day) {
        // No paging while a full refresh is in flight, and only one direction loads at a time.
        if(isRefreshPending()) {
            return;
        }
        if(isDirectionSet()) {
            return;
        }
        setDirection(direction);
        new PageLoadTask(this, getContext(), this, direction, day).execute();
    }

    @Override
    public void refresh2() {
        // A refresh requested while another is running is recorded as a pending rebind instead of
        // being started.
        if(isRefreshPending()) {
            setRebindPending();
            return;
        } else {
            setRefreshPending();
            Integer day = pendingDay;
            if(day == null) {
                day = DateTimeUtil.getTodayJulianDay();
            }
            new JumpLoadTask(this, getContext(), this, day).execute();
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
            // Scaling is applied only on inflation, so a recycled header keeps the scale it was
            // created with.
            if(largeText) {
                AgendaViewBinder.scaleSections(convertView, 1.1F);
                AgendaViewBinder.scaleBody(convertView, 1.3F);
            }
        }
        EventItem item = getSectionItem(position);
        // A position before the first section yields a null item, so the binders receive a null
        // day.
        Integer day = (item != null)? item.getColor() : null;
        AgendaViewBinder.bindTitle(getContext(), painter, convertView, day);
        AgendaViewBinder.bindMoonState(painter, convertView, day);
        AgendaViewBinder.bindNote(getContext(), convertView, day);
        ContentViewBinder.scaleView(convertView);
        AgendaViewBinder.bindItem(getContext(), getConfig(), convertView, day, true, largeText);
        return convertView;
    }

    @Override
    public void reload() {
        if(isRefreshPending()) {
            return;
        }
        setRefreshPending();
        new InitialLoadTask(this, getContext(), this).execute();
    }

    @Override
    protected void setLoading(boolean loading, boolean clear) {
        int iCount = getCount();
        List<Integer> newSections = new ArrayList<>();
        List<EventItem> newItems = new ArrayList<>();
        Integer lastDay = null;
        // Placeholder rows are skipped. A section starts at each non-null day that differs from
        // the last one seen, so days 5, 5, 6 give starts at 0 and 2.
        for(int icount=iCount, i=0; i<icount; i++) {
            EventItem item = getItem(i);
            if(item instanceof PlaceholderItem) {
                continue;
            }
            Integer day = item.getColor();
            if((lastDay == null || !lastDay.equals(day)) && day != null) {
                newSections.add(i);
                newItems.add(item);
                lastDay = day;
            }
        }
        setSections(newSections, newItems);
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped: with starts {0,4,9}, section 5 returns 9 and section
        // -1 returns 0.
        if(sectionStarts == null || sectionStarts.length == 0) {
            return 0;
        } else if(section >= sectionStarts.length) {
            section = sectionStarts.length - 1;
        } else if(section < 0) {
            section = 0;
        }
        return sectionStarts[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        if(sectionStarts == null) {
            return 0;
        }
        // Linear scan. With starts {0,4,9}, position 5 stops at index 2 and returns section 1. A
        // position before the first start returns -1, and so does an empty array.
        for(int i=0; i<sectionStarts.length; i++) {
            if(position < sectionStarts[i]) {
                return i-1;
            }
        }
        return sectionStarts.length - 1;
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Position 0 is never enabled, even when sections exist.
        if(position > 0 && sectionStarts != null && sectionStarts.length > 0) {
            return true;
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        // Returns the backing array itself.
        return (sectionItems == null)? new Object[0] : sectionItems;
    }

    @Override
    public boolean moveToToday() {
        return jumpToDay(DateTimeUtil.getTodayJulianDay());
    }

    @Override
    public long getHeaderId(int position) {
        EventItem item = getSectionItem(position);
        return item == null? 0 : item.hashCode();
    }

    public EventItem getSectionItem(int position) {
        int index = getSectionForPosition(position);
        // Also covers the -1 that getSectionForPosition can return.
        if(sectionItems == null || index < 0 || index >= sectionItems.length) {
            return null;
        }
        return sectionItems[index];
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
    public void onValueChanged(Integer iValue) {
        pendingDay = iValue;
    }

    public boolean jumpToDay(int day) {
        // Always returns true. When the day is not loaded, it becomes pendingDay and a
        // JumpLoadTask reloads around it; pendingDay stays set for later refreshes.
        if(!scrollToDay(day, true)) {
            onValueChanged(day);
            refresh2();
        }
        return true;
    }

    public boolean scrollToDay(int day, boolean animate) {
        int iCount = getCount();
        Integer newPos = null, lastDay = null;
        for (int icount = iCount, i = 0; i < icount; i++) {
            EventItem item = getItem(i);
            if (item instanceof PlaceholderItem) {
                continue;
            }
            Integer newDay = item.getColor();
            // Only the first row of each day is compared, so a match is the day's section start.
            if ((lastDay == null || !lastDay.equals(newDay)) && newDay != null) {
                if(newDay.equals(day)) {
                    newPos = i;
                    break;
                }
                lastDay = newDay;
            }
        }
        if(newPos != null) {
            if(animate) {
                // Animated jumps scroll by offset. Non-animated ones, used after a JumpLoadTask
                // result, set the position directly.
                scrollByOffset(newPos);
            } else {
                setScrollPosition(newPos);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void loadNextPage(int lastKey) {
        loadPageInDirection(Direction.NEXT, Integer.valueOf(lastKey));
    }

    @Override
    protected void loadPrevPage(int firstKey) {
        loadPageInDirection(Direction.PREV, Integer.valueOf(firstKey));
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        // Every row reports CAPTION_AND_NOTE.
        return SectionAdapter.ItemKind.CAPTION_AND_NOTE;
    }
}
