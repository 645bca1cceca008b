/*
 * Abstract list adapter that shows event items grouped into day sections and loads them in day
 * windows on background tasks. Paging past either end goes through loadSectionAsync and a
 * ListLoadTask. Jumping to a day or refreshing goes through loadWithCallback and a MoveLoadTask
 * over a fixed window, and reload reruns the current key range with a RangeLoadTask. Each start
 * takes a new token from the subclass; the full loads also mark a refresh pending and refuse to
 * start while one is pending. setLoading rebuilds the parallel sectionStarts and sectionItems
 * arrays, and the offset from onSectionScrolled shifts every section and scroll position.
 */
package app.recommend;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import agendalist.AgendaViewBinder;
import agreement.ContentViewBinder;
import agreement.SectionViews;
import app.astro.DateTimeUtil;
import app.calendar.view2.EventItem;
import app.event.recur.EventData;
import app.listing.SectionAdapter;
import app.paging2.ListAdapterListener;
import app.paging2.PeriodLoadingAdapter;
import app.paging2.RefreshCheckable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import com.quatefen.open.EventManager;
import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.TzDateTime;

/**
 * 時系列およびセクションモードのリスト表示アダプタ
 */
public abstract class SectionedTimeAdapter extends PeriodLoadingAdapter
        implements Reloadable, RefreshCheckable, ScrollableSectionIndexer {

    /**
     * Adapter index of the first item of each section, in ascending order, matching sectionItems
     * index for index; null until setLoading runs or after a size mismatch.
     */
    private int[] sectionStarts = null;
    /**
     * First item of each section; its getColor() value is the day shown in that section's header.
     */
    private EventItem[] sectionItems = null;
    /**
     * Position shift set by onSectionScrolled; it is added in getPositionForSection,
     * setScrollPosition and scrollByOffset, and subtracted in getSectionForPosition.
     */
    private int offset = 0;

    /**
     * Time zone ID last read from AuthManager, compared in updateTimeZone.
     */
    private String zoneId = null;

    private final String logTag = getClass().getSimpleName();

    /**
     *  コンストラクタ
     */
    public SectionedTimeAdapter(Context context, LoadSide side) {
        super(context, side);
        // refreshState runs before zoneId is assigned, so an override still sees zoneId as null
        // here.
        refreshState();
        zoneId = AuthManager.getInstance().getDefaultTimeZoneId();
    }

    /**
     * アイテムに移動する
     */
    private boolean moveToItem(int displayDay, boolean smooth) {
        // Returns false without scrolling when no loaded non-placeholder item has this day key.
        int position = indexOfItem(displayDay);
        if (position < 0) {
            return false;
        }
        if (smooth) {
            // Both scroll paths add the current offset to the adapter index.
            scrollByOffset(position);
        } else {
            setScrollPosition(position);
        }
        return true;
    }

    /**
     * 非同期処理にてセクションを読み込む
     */
    private void loadSectionAsync(Direction direction, final Integer day) {
        // The period covers the missing days next to day in this direction, with 10 as the size
        // argument; null means there is nothing to load.
        Pair<Integer, Integer> period = getDiffLoadingPeriod(direction, day, 10);
        if (period == null) {
            return;
        }
        if (isRefreshPending()) {
            return;
        }
        // A direction that is already set blocks a second page load; setDirection below sets it
        // for this one.
        if (isDirectionSet()) {
            return;
        }

        setDirection(direction);
        Object loadToken = newLoadToken();
        // This adapter is passed both as the task's owner and as its paging adapter.
        new ListLoadTask(this, getContext(), this, direction, day, loadToken, period).execute();
    }

    /**
     * 所定の期間のイベントリストを所定のコールバック付きにて読み込む
     */
    private void loadWithCallback(final int from, final int to, MoveCallback callback) {
        // During a pending refresh the request is not queued: only a rebind is flagged, and the
        // callback is dropped without being called.
        if (isRefreshPending()) {
            setRebindPending();
            return;
        }

        setRefreshPending();
        // The zone and the display state are updated before the task starts.
        updateTimeZone();
        refreshState();

        // The outer adapter becomes the listener only if it implements ListAdapterListener;
        // otherwise null is passed and the task skips the notifications.
        final ListAdapterListener listener = getAdapter() instanceof ListAdapterListener ? (ListAdapterListener)getAdapter() : null;

        Object loadToken = newLoadToken();
        new MoveLoadTask(this, getContext(), this, loadToken, from, to, listener, callback).execute();
    }

    /**
     * タイムゾーンを更新する
     * @return 更新された場合はtrue、更新されていない場合はfalse
     */
    private boolean updateTimeZone() {
        String newZone = AuthManager.getInstance().getDefaultTimeZoneId();
        // Checked once without the lock and again inside it, so only one thread replaces zoneId
        // for a given change; two empty or null IDs count as equal.
        if (!CompareUtils.equalsOrBothEmpty(zoneId, newZone)) {
            synchronized (this) {
                if (!CompareUtils.equalsOrBothEmpty(zoneId, newZone)) {
                    this.zoneId = newZone;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * セクション項目としてセット
     */
    private void setSections(List<Integer> intervalList, List<EventItem> itemList) {
        // On a size mismatch both arrays are cleared, so they never get out of step with each
        // other.
        if (intervalList.size() != itemList.size()) {
            this.sectionStarts = null;
            this.sectionItems = null;
            return;
        }
        int size = intervalList.size();
        this.sectionStarts = new int[size];
        this.sectionItems = new EventItem[size];
        for (int i=0; i<size; i++) {
            this.sectionStarts[i] = intervalList.get(i);
            this.sectionItems[i] = itemList.get(i);
        }
    }

    /**
     * Loads the initial window (10 as the size argument) through loadDays, which only flags a
     * rebind if a refresh is already pending.
     */
    @Override
    public void refresh2() {
        updateTimeZone();
        refreshState();

        Pair<Integer, Integer> period = getInitLoadingPeriod(10);
        if (period == null) {
            return;
        }
        loadDays(period.first, period.second);
    }

    /**
     * アイテムインデックスの位置を特定する
     */
    public int indexOfItem(Integer rank) {
        // Linear scan from the start; returns the first non-placeholder index whose getColor()
        // equals rank, or -1. Example: keys [5, 5, 6] and rank 6 give 2.
        int size = getCount();
        Integer position = null;
        for (int i=0; i<size; i++) {
            EventItem item = getItem(i);
            if (item instanceof PlaceholderItem) {
                continue;
            }
            if (CompareUtils.objectsEqual(item.getColor(), rank)) {
                position = i;
                break;
            }
        }
        return position == null ? -1 : position;
    }

    /**
     * セクションアイテムを取得する
     */
    public EventItem getSectionItem(int pos) {
        // position -> section -> EventItem
        int section = getSectionForPosition(pos);
        // section is -1 for a position before the first section start, and that case falls through
        // to null.
        if (sectionItems == null) {
            return null;
        } else if (section >= 0 && section < sectionItems.length) {
            return sectionItems[section];
        } else {
            return null;
        }
    }

    @Override
    public View getHeaderView(int pos, View convertView, ViewGroup parent) {
        // A given convertView is reused; otherwise the header layout is inflated without being
        // attached to a parent.
        if (convertView == null) {
            convertView = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }
        EventItem section = getSectionItem(pos);
        // day is null when the position has no section, and each binder receives that null.
        Integer day = section == null ? null : section.getColor();
        AgendaViewBinder.bindTitle(getContext(), painter, convertView, day);
        AgendaViewBinder.bindMoonState(painter, convertView, day);
        AgendaViewBinder.bindNote(getContext(), convertView, day);
        ContentViewBinder.scaleView(convertView);
        AgendaViewBinder.bindItemCompact(getContext(), getConfig(), convertView, day, true);
        return convertView;
    }

    /**
     * 所定の日にジャンプする
     * @param displayDay ジャンプ先の日
     * @param smooth アニメーションさせるならtrue
     * @return すぐに移動できた場合はtrue、それ以外はfalse
     */
    public boolean moveToDay(final int displayDay, boolean smooth) {
        // Returns true only when the day is already loaded and the scroll happens at once;
        // whenever a load is started instead, the result is false.
        if (moveToItem(displayDay, smooth)) {
            return true;
        }

        Integer currentPosition = getCurrentPosition();
        // Without a current position, nothing is loaded.
        if (currentPosition == null) {
            return false;
        }

        int headJd, tailJd;

        // The window runs from 10 calendar days before displayDay to 10 after, stepped with
        // Calendar and converted back to day numbers using the time's UTC offset.
        TzDateTime t = new TzDateTime();
        t.setTimeOfDay(displayDay);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t.getMillis(false));
        c.add(Calendar.DATE, -10);
        headJd = TzDateTime.getJulianDayWithOffset(c.getTimeInMillis(), t.utcOffset);
        c.add(Calendar.DATE, 20);
        tailJd = TzDateTime.getJulianDayWithOffset(c.getTimeInMillis(), t.utcOffset);

        // In BEFORE mode the tail may not pass currentPosition, and in AFTER mode the head may not
        // fall below it; the window is then widened back to at least 10 days. Example in BEFORE
        // mode with displayDay D and currentPosition D - 5: the tail becomes D - 5, the width of 5
        // is below 10 so the head becomes D - 15, D now lies outside, and only loadDays runs.
        if (LoadSide.BEFORE.equals(getLoadOrder())) {
            if (tailJd > currentPosition) {
                tailJd = currentPosition;
            }
            if (tailJd - headJd < 10) {
                headJd = tailJd - 10;
            }
        } else {
            if (headJd < currentPosition) {
                headJd = currentPosition;
            }
            if (tailJd - headJd < 10) {
                tailJd = headJd + 10;
            }
        }

        if (BuildConfigReader.debug) {
            Log.d(logTag, "moveToDay : " + new TzDateTime(headJd) + " - " + new TzDateTime(tailJd));
        }

        // The load carries a scrolling callback only when the clipped window still holds the
        // target day.
        if (headJd <= displayDay && displayDay <= tailJd) {
            // 範囲内ならロード完了後にアイテムへ移動
            final WeakReference<SectionedTimeAdapter> ref =
                    new WeakReference<>(this);
            // The callback reaches the adapter through ref and does nothing if the reference has
            // been cleared.
            loadWithCallback(headJd, tailJd, new MoveCallback() {
                @Override
                public void onComplete() {
                    SectionedTimeAdapter listAdapter = ref.get();
                    if (listAdapter != null) {
                        listAdapter.moveToItem(displayDay, smooth);
                    }
                }
            });
        } else {
            // 範囲外なら期間の読み込みのみ行う
            loadDays(headJd, tailJd);
        }
        return false;
    }

    /**
     * In BEFORE mode, next-page loading stops once the current position equals the next key;
     * otherwise the base rule decides.
     */
    @Override
    protected boolean canLoadNext() {
        if (LoadSide.BEFORE.equals(getLoadOrder())) {
            Integer currentPosition = getCurrentPosition();
            if (currentPosition != null && currentPosition.equals(getNextKey())) {
                return false;
            }
        }
        return super.canLoadNext();
    }

    /**
     * In AFTER mode, previous-page loading stops once the current position equals the previous
     * key; otherwise the base rule decides.
     */
    @Override
    protected boolean canLoadPrev() {
        if (LoadSide.AFTER.equals(getLoadOrder())) {
            Integer currentPosition = getCurrentPosition();
            if (currentPosition != null && currentPosition.equals(getPrevKey())) {
                return false;
            }
        }
        return super.canLoadPrev();
    }

    @Override
    public void reload() {
        // Unlike loadWithCallback, a reload during a pending refresh is dropped without flagging a
        // rebind.
        if (isRefreshPending()) {
            return;
        }

        setRefreshPending();
        updateTimeZone();
        refreshState();

        Object loadToken = newLoadToken();
        new RangeLoadTask(this, getContext(), this, loadToken).execute();
    }

    /**
     * Out-of-range sections are clamped to the first or last one. Example with starts {0, 4, 9}
     * and offset 2: section 1 gives 6 and section 7 gives 11; with no sections the result is just
     * offset.
     */
    @Override
    public int getPositionForSection(int section) {
        if (sectionStarts == null || sectionStarts.length == 0) {
            return offset;
        }
        if (section >= sectionStarts.length) {
            section = sectionStarts.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionStarts[section] + offset;
    }

    /**
     * Returns the last section whose start is at or before position minus offset. With starts {0,
     * 4, 9} and offset 2, position 7 maps to 5 and gives section 1, and position 1 maps to -1 and
     * gives -1; an empty array also gives -1, and a null array gives 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (sectionStarts == null) {
            return 0;
        }
        for (int i = 0; i < sectionStarts.length; i++) {
            if (position - offset < sectionStarts[i]) {
                return i - 1;
            }
        }
        return sectionStarts.length - 1;
    }

    /**
     * Ignores both arguments and rebuilds the sections from the current items while holding this
     * adapter's lock.
     */
    @Override
    protected void setLoading(boolean loading, boolean initialLoad) {
        synchronized (this) {
            int size = getCount();
            Integer lastRank = null;
            List<Integer> intervalList = new ArrayList<Integer>();
            List<EventItem> itemList = new ArrayList<EventItem>();
            for (int i=0; i<size; i++) {
                EventItem item = getItem(i);
                if (item instanceof PlaceholderItem) {
                    continue;
                }
                Integer rank = item.getColor();
                // A section starts at each non-placeholder item whose non-null day key differs
                // from the previous section's key. Example: keys 5, 5, 6, null, 6, 7 at indices 0
                // to 5 give starts 0, 2 and 5; the null item and the second 6 join the running
                // section.
                if ((lastRank == null || !lastRank.equals(rank)) && rank != null) {
                    intervalList.add(i);
                    itemList.add(item);
                    lastRank = rank;
                }
            }
            setSections(intervalList, itemList);
        }
    }

    /**
     * All positions in a section share the section item's hashCode as their header ID; a position
     * with no section gets 0.
     */
    @Override
    public long getHeaderId(int position) {
        EventItem item = getSectionItem(position);
        return item == null ? 0 : item.hashCode();
    }

    /**
     * A position before the first section start has no section item and is therefore disabled.
     */
    @Override
    public boolean isEnabledAt(int position) {
        // セクションが存在し、非プレースホルダの場合に選択可能とする
        return sectionStarts != null
                && sectionStarts.length > 0
                && getSectionItem(position) != null
                && !(getSectionItem(position) instanceof PlaceholderItem);
    }

    /**
     * True exactly where canLoadPrev or canLoadNext refuse: in AFTER mode at the previous key and
     * in BEFORE mode at the next key; any other mode gives false.
     */
    @Override
    public boolean canLoadMore() {
        switch (getLoadOrder()) {
            case AFTER:
                Integer currentPosition = getCurrentPosition();
                return currentPosition != null && currentPosition.equals(getPrevKey());
            case BEFORE:
                currentPosition = getCurrentPosition();
                return currentPosition != null && currentPosition.equals(getNextKey());
        }
        return false;
    }

    /**
     * Loads a day window without a follow-up callback, so no scroll happens when it finishes.
     */
    private void loadDays(int from, int to) {
        loadWithCallback(from, to, null);
    }

    /**
     * セクション位置のオフセットを返します。
     *
     * @return オフセット
     */
    public int getOffset() {
        return offset;
    }

    /**
     * 新しいロードトークンを生成します。
     *
     * @return ロードトークン
     */
    protected abstract Object newLoadToken();

    /**
     * @return 処理中ならtrue
     */
    public boolean isBusy() {
        return isRefreshPending();
    }

    /**
     * 任意の日付にジャンプ
     *
     * @param day ジャンプ先の日
     *
     * @return すぐに移動できた場合はtrue、それ以外はfalse
     */
    public boolean jumpToDay(int day) {
        return moveToDay(day, true);
    }

    /**
     * @return イベントマネージャ
     */
    @Override
    protected EventManager getConfig() {
        // Shared TIMEVIEW manager; the load tasks reach it through owner.getConfig().
        return EventManager.getInstance(EventManager.ManagerType.TIMEVIEW);
    }

    @Override
    protected Integer getTargetDay(EventData event) {
        return super.getTargetDay(event);
    }

    /**
     * 現在の表示状態を最新化する。
     */
    protected abstract void refreshState();

    @Override
    protected int getNextCaptionRes() {
        return 0;
    }

    @Override
    protected int getPrevCaptionRes() {
        return 0;
    }

    @Override
    protected void setScrollPosition(int position) {
        // Positions from indexOfItem are shifted by offset before they reach the base class.
        super.setScrollPosition(position + getOffset());
    }

    @Override
    public Object[] getSections() {
        // Returns the internal array itself rather than a copy, or an empty array when there are
        // no sections.
        return sectionItems == null ? new Object[0] : (Object[]) sectionItems;
    }

    @Override
    protected void loadNextPage(int day) {
        loadSectionAsync(Direction.NEXT, day);
    }

    @Override
    public void onSectionScrolled(int position) {
        // Only replaces offset; the arrays are not rebuilt, and section lookups use the new value
        // immediately.
        offset = position;
    }

    @Override
    protected void loadPrevPage(int day) {
        loadSectionAsync(Direction.PREV, day);
    }

    @Override
    protected void scrollByOffset(int position) {
        super.scrollByOffset(position + getOffset());
    }

    @Override
    public boolean moveToToday() {
        return jumpToDay(DateTimeUtil.getTodayJulianDay());
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        // Every position reports CAPTION_AND_NOTE.
        return SectionAdapter.ItemKind.CAPTION_AND_NOTE;
    }

    /**
     * Run by MoveLoadTask.onResult after the page bounds are reset and the listener has been told
     * the adapter is attached.
     */
    interface MoveCallback {
        void onComplete();
    }
}
