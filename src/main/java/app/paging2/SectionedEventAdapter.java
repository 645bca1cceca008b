/*
 * Event list adapter that loads events around a day in 30-day steps and groups the loaded items
 * into sections for a section indexer. Whole-range loads go through loadRange (RangeLoadTask) or
 * reload (CurrentLoadTask), guarded by the base class's refresh-pending flag. Edge paging goes
 * through loadAdjacentPages (PageLoadTask), which is also guarded by the direction flag.
 * setLoading rebuilds the section table by scanning items for changes of getColor().
 * sectionOffset, set by onSectionScrolled, shifts every section lookup and scroll position. Each
 * task gets its own copy of the calendar id list, which onCalendarsChanged replaces.
 */
package app.paging2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;

import agendalist.AgendaViewBinder;
import agreement.ContentViewBinder;
import agreement.SectionViews;
import app.astro.DateTimeUtil;
import app.calendar.view2.EventItem;
import app.event.recur.EventData;
import app.listing.SectionAdapter;
import app.util.CompareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pagingな拡張を含むイベントリストAdapter。
 */
public class SectionedEventAdapter extends PagingAdapter implements Reloadable, RefreshCheckable, CalendarListCallback, ScrollableSectionIndexer {

    /**
     * 内部タスク共有トークン。
     */
    static final Object TASK_TAG = new Object();

    /**
     * セクション位置。nullは未取得（空データ）
     */
    private int[] sectionPositions = null;
    /**
     * セクションデータ。nullは未取得。
     */
    private EventItem[] sectionItems = null;
    /**
     * セクションのオフセット。
     */
    private int sectionOffset = 0;

    public SectionedEventAdapter(Context context) {
        super(context);
    }

    /**
     * 対象のカレンダーID。
     */
    private final List<CalendarId> calendarIds = new ArrayList<CalendarId>();

    /**
     * 指定の方向のページを読み込む。
     * @param direction 指定方向
     * @param key キー
     */
    private void loadAdjacentPages(final Direction direction, Integer key) {
        // Paging is refused while a range or reload load is pending and while an earlier page load
        // still holds a direction.
        if(isRefreshPending()) {
            // すでにローディング中
            return;
        }
        if(isDirectionSet()) {
            // 読込もしくは読込準備中。処理できない。
            return;
        }
        // ローディング開始
        setDirection(direction);

        // Copied so the task keeps the ids of this moment even if onCalendarsChanged later clears
        // and refills the field.
        final List<CalendarId> calendarIds = new ArrayList<CalendarId>(this.calendarIds);
        // The window is 30 days on the side of the requested direction: key 100 gives 70..100 for
        // PREV and 100..130 for NEXT.
        int directionEdge = Direction.PREV.equals(direction) ? key - 30 : key;
        int directionOpposite = Direction.PREV.equals(direction) ? key : key + 30;
        new PageLoadTask(this, getContext(), this, direction, key, calendarIds, directionEdge, directionOpposite).execute();
    }

    /**
     * セクション位置を設定する。
     * @param positions セクション位置
     * @param items セクションアイテム
     */
    private void setSections(List<Integer> positions, List<EventItem> items) {
        // On a size mismatch both tables become null, which the lookup methods treat as having no
        // sections.
        if(positions.size() != items.size()) {
            sectionPositions = null;
            sectionItems = null;
            return;
        } else {
            final int size = positions.size();
            sectionPositions = new int[size];
            sectionItems = new EventItem[size];
            for (int i=0; i<size; i++) {
                sectionPositions[i] = positions.get(i);
                sectionItems[i] = items.get(i);
            }
        }
    }

    /**
     * アイテムのDayIndexを探し、もしあればそこに移動して成功を返す。
     * @param dayIndex Dayインデックス。
     * @return 成功時true
     */
    private boolean tryLoadPosition(int dayIndex, boolean contain) {
        // findPosition compares the value with each item's getColor(); -1 means no loaded item
        // matches and a load is needed.
        final int position = findPosition(dayIndex);
        if(position < 0) {
            // 見つからなかった。読み込みが必要
            return false;
        }
        // 読込済みのアイテムが見つかった。スクロールする
        if(contain) {
            // Both scroll calls are overridden below to add sectionOffset before the position
            // reaches the base class.
            scrollByOffset(position);
        } else {
            setScrollPosition(position);
        }
        return true;
    }

    public boolean loadAroundDate(int dayIndex, boolean contain) {
        // Returns true only when the day was already loaded and scrolled to; false means a 60-day
        // range load was requested instead.
        if(tryLoadPosition(dayIndex, contain)) {
            return true;
        }
        // 指定の日付に移動。±30日ずつロード
        // Julian day numbers are consecutive, so from is 30 days before the day and to 30 days
        // after, a 60-day range.
        final int from = dayIndex - 30;
        final int to = dayIndex + 30;

        loadRange(from, to);
        return false;
    }
    @Override
    public void refresh2() {
        // Reloads the currently recorded previous and next keys as one range.
        loadRange(getPrevKey(), getNextKey());
    }

    @Override
    public void onCalendarsChanged(List<CalendarId> ids) {
        // A null list just clears the ids; the change applies from the next load, since running
        // tasks hold copies.
        this.calendarIds.clear();
        if(ids != null) {
            this.calendarIds.addAll(ids);
        }
    }

    public void loadRange(int from, int to) {
        // A range request made during a load is not started itself; it only asks for a refresh
        // after that load.
        if(isRefreshPending()) {
            // すでにローディング中
            setRebindPending();
            return;
        }

        // Set before the task is created, so a loadRange or reload arriving meanwhile sees it.
        setRefreshPending();

        final List<CalendarId> calendarIds = new ArrayList<CalendarId>(this.calendarIds);
        ListAdapterListener listener = null;
        // The listener is the wrapping adapter, used only when it implements ListAdapterListener.
        if(getAdapter() instanceof ListAdapterListener) {
            listener = (ListAdapterListener) getAdapter();
        }
        new RangeLoadTask(this, getContext(), this, calendarIds, from, to, listener).execute();
    }

    @Override
    public View getHeaderView(int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            itemView = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }
        // The header shows the first item of the section that contains this position; color is
        // null when no section applies, and the binders receive it unchanged.
        EventItem item = getItemAt(position);
        final Integer color = (item != null ? item.getColor() : null);

        // 1. タイトル設定
        AgendaViewBinder.bindTitle(getContext(), painter, itemView, color);

        // 2. 月齢設定
        AgendaViewBinder.bindMoonState(painter, itemView, color);

        // 3. メモ設定
        AgendaViewBinder.bindNote(getContext(), itemView, color);

        // キャプション用のフォント拡大
        ContentViewBinder.scaleView(itemView);
        // 一覧用コンパクト表示

        AgendaViewBinder.bindItemCompact(getContext(), getConfig(), itemView, color, true);

        return itemView;
    }

    @Override
    public void reload() {
        // Unlike loadRange, a reload requested while a load is pending is dropped without setting
        // the rebind flag.
        if(isRefreshPending()) {
            // すでにローディング中
            return;
        }

        setRefreshPending();

        final List<CalendarId> calendarIds = new ArrayList<CalendarId>(this.calendarIds);
        ListAdapterListener listener = null;
        if(getAdapter() instanceof ListAdapterListener) {
            listener = (ListAdapterListener) getAdapter();
        }
        new CurrentLoadTask(this, getContext(), this, calendarIds, listener).execute();
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped. With starts [0,3,4] and offset 2, section 5 gives
        // 4+2=6 and section -1 gives 0+2=2; with no sections the offset alone is returned.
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
        // Returns the index of the last section starting at or before position - offset. With
        // [0,3,4] and offset 0, position 2 gives 0, 3 gives 1 and 10 gives 2. A position before
        // the first start, or an empty table, gives -1.
        for(int i=0; i<sectionPositions.length; i++) {
            if((position - sectionOffset) < sectionPositions[i]) {
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }

    @Override
    protected void setLoading(boolean loading, boolean refresh) {
        // Rebuilds the section table on each call. Placeholders are skipped and null colors start
        // nothing. A new section starts wherever a color differs from the last non-null one, so
        // colors 3,3,null,4,3 give starts 0,3,4.
        final int count = getCount();
        final List<Integer> positions = new ArrayList<Integer>();
        final List<EventItem> items = new ArrayList<EventItem>();
        Integer prevColor = null;
        for(int i=0; i<count; i++) {
            EventItem item = getItem(i);
            if(item instanceof PlaceholderItem) {
                continue;
            }
            Integer color = item.getColor();
            if((prevColor == null || !prevColor.equals(color)) && color != null) {
                positions.add(i);
                items.add(item);
                prevColor = color;
            }
        }
        // セクションを設定
        setSections(positions, items);
    }

    @Override
    public long getHeaderId(int position) {
        EventItem item = getItemAt(position);
        return item != null ? item.hashCode() : 0;
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Nothing is enabled until a section table exists; placeholders and positions outside any
        // section are disabled too.
        if(!(sectionPositions != null && sectionPositions.length > 0)) {
            return false;
        }
        EventItem item = getItemAt(position);
        if(item == null || (item instanceof PlaceholderItem)) {
            return false;
        }
        return true;
    }

    public int findPosition(final Integer color) {
        final int count = getCount();
        Integer position = null;
        for(int i=0; i<count; i++) {
            EventItem item = getItem(i);
            if(item instanceof PlaceholderItem) {
                continue;
            }
            if(CompareUtils.objectsEqual(item.getColor(), color)) {
                position = i;
                break;
            }
        }
        return position == null ? -1 : position;
    }

    public EventItem getItemAt(int position) {
        final int section = getSectionForPosition(position);
        // Null when no table exists or the position lies before the first section, which gives
        // section -1.
        if(sectionItems == null) {
            return null;
        } else if(section >= 0 && section < sectionItems.length) {
            return sectionItems[section];
        }
        return null;
    }

    public boolean loadAround(int dayIndex) {
        // contain is true, so a day that is already loaded is reached through scrollByOffset.
        return loadAroundDate(dayIndex, true);
    }

    @Override
    protected EventManager getConfig() {
        return EventManager.getDefault();
    }

    @Override
    protected Integer getTargetDay(EventData event) {
        return null;
    }

    @Override
    public boolean moveToToday() {
        // Today's Julian day is the dayIndex, so the list either scrolls to today or loads 30 days
        // either side of it.
        return loadAround(DateTimeUtil.getTodayJulianDay());
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        return SectionAdapter.ItemKind.CAPTION_AND_NOTE;
    }

    @Override
    protected int getNextCaptionRes() {
        return R.string.timeviews__view_after_dates;
    }

    @Override
    protected int getPrevCaptionRes() {
        return R.string.timeviews__view_before_dates;
    }

    @Override
    protected boolean canLoadNext() {
        return super.canLoadNext();
    }

    @Override
    protected boolean canLoadPrev() {
        return super.canLoadPrev();
    }

    @Override
    protected void setScrollPosition(int position) {
        // The section offset is added before the base class scrolls, so item 5 with offset 2
        // scrolls to 7.
        super.setScrollPosition(position + getOffset());
    }

    @Override
    public Object[] getSections() {
        // Returns an empty array, never null, when no table exists.
        return sectionItems != null ? sectionItems : new Object[]{};
    }

    @Override
    protected void loadNextPage(int rank) {
        loadAdjacentPages(Direction.NEXT, rank);
    }

    @Override
    public void onSectionScrolled(int offset) {
        // The stored offset shifts getPositionForSection, getSectionForPosition and both scroll
        // methods.
        this.sectionOffset = offset;
    }

    @Override
    protected void loadPrevPage(int rank) {
        loadAdjacentPages(Direction.PREV, rank);
    }

    @Override
    protected void scrollByOffset(int position) {
        super.scrollByOffset(position + getOffset());
    }

    public int getOffset() {
        return sectionOffset;
    }
}
