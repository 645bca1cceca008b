/*
 * An abstract list adapter that keeps event rows between a PrevItem placeholder at index 0 and a
 * NextItem placeholder at the last index, and loads further pages in either direction. When a
 * loading placeholder is bound in getView and no direction is set, a load is posted to the main
 * thread through the abstract loadPrevPage or loadNextPage. The inner LoadTask snapshots the items
 * and a visible anchor on the main thread, builds the page in the background under a subclass
 * lock, then inserts it, trims the far end, restores the scroll position and resets direction. The
 * active flag, set by the selection callbacks, and the direction field are the shared state that
 * gate every load.
 */
package app.paging2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import agreement.ContentViewBinder;
import agreement.ListViews;
import agreement.ParallelAsyncTask;
import agreement.SectionViews;
import app.astro.DateTimeUtil;
import app.calendar.view2.EventItem;
import app.event.recur.EventData;
import app.icon.SelectorIconDrawable;
import app.listing.SectionAdapter;
import app.util.TzDateTime;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Many index computations here (1, count - 1, count - 2) rely on index 0 holding a PrevItem and
 * the last index holding a NextItem, as clear() and the page helpers set up.
 */
public abstract class PagingAdapter extends EventListAdapter implements Refreshable, ViewCallback, SectionAdapter, SelectionCallback {

    // メインスレッドへの処理の切り出し用ハンドラ
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 当インスタンスのアクティブ状態
    private boolean active = true;

    // 読み込み中のページングの向き
    private Direction direction = Direction.NONE;

    // ページ読み込みAsyncTaskの共通処理
    public abstract class LoadTask extends ParallelAsyncTask<Void, Void, List<EventItem>> {
        /**
         * Copy of the adapter items taken on the main thread in onPreExecute, so doInBackground
         * reads a stable list instead of the live adapter.
         */
        private final List<EventItem> items = new ArrayList<>();
        /**
         * Visible range recorded before the load; both stay null when no wrapped ListView is
         * found, and the fallback scroll correction is then skipped.
         */
        private Integer firstVisible = null;
        private Integer lastVisible = null;
        /**
         * First visible row that is an EventItem but not a placeholder; onResult looks up its new
         * index so the list can be kept on the same row after insertion.
         */
        private EventItem anchorItem = null;

        /**
         * Weak references keep the task from holding the context and adapter alive; each phase
         * checks for null and stops quietly.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<PagingAdapter> adapterRef;
        /**
         * Direction of this task, separate from the adapter's field; PREV inserts at the front and
         * trims the back, anything else inserts at the back and trims the front.
         */
        private final Direction direction;
        /**
         * Passed unchanged to buildPage.
         */
        private final Integer key;

        public LoadTask(Context context, PagingAdapter adapter, Direction direction, int key) {
            this.contextRef = new WeakReference<>(context);
            this.adapterRef = new WeakReference<>(adapter);
            this.direction = direction;
            this.key = key;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            PagingAdapter ad = getAdapter();
            if (ad != null) {
                ad.resetDirection();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PagingAdapter ad = getAdapter();
            if (ad != null) {
                // アダプタの現在のデータ
                this.items.clear();
                this.items.addAll(ad.getItems());
                final ListView listView = ListViews.getWrappedList(ad.getListView());

                if (listView != null) {
                    // 現在表示しているアイテムの位置を取得
                    this.firstVisible = listView.getFirstVisiblePosition();
                    this.lastVisible = listView.getLastVisiblePosition();

                    // スクロール位置のアンカーを設定
                    for (int i = firstVisible; i <= lastVisible; i++) {
                        Object item = listView.getItemAtPosition(i);
                        if (!(item instanceof PlaceholderItem) && item instanceof EventItem) {
                            anchorItem = (EventItem) item;
                            break;
                        }
                    }
                }
            }
        }

        @Override
        protected List<EventItem> doInBackground(Void... params) {
            synchronized (getLock()) {
                final Context context = getContext();
                if (context == null) {
                    return null;
                }

                // アダプタの現在のデータの色と集合を保存
                Map<Integer, Set<Long>> baseRowIdsMap = new HashMap<>();
                for (EventItem item : items) {
                    if (!(item instanceof PlaceholderItem) && item != null && item.event != null && item.event.beginDay != null) {
                        Integer color = item.getColor();
                        Set<Long> baseRowIds = baseRowIdsMap.get(color);
                        if (baseRowIds == null) {
                            baseRowIds = new HashSet<>();
                        }
                        baseRowIds.add(item.event.rowId);
                        baseRowIdsMap.put(color, baseRowIds);
                    }
                }

                // 次のページを読み込み
                List<EventItem> tmpItems = buildPage(context, baseRowIdsMap, direction, key);

                // 大きすぎるページは既存アイテムから遠い側で切り捨て
                if (tmpItems != null) {
                    final boolean goingPrev = Direction.PREV.equals(direction);
                    int idx;
                    // Trims from the end farthest from the existing rows: PREV removes index 0,
                    // otherwise the last index. The page is left with at most 189 items; for
                    // example, a 200-item page loses 11.
                    while (tmpItems.size() >= 190) {
                        idx = goingPrev ? 0 : tmpItems.size() - 1;
                        tmpItems.remove(idx);
                    }
                }
                return tmpItems;
            }
        }

        @Override
        protected void onResult(List<EventItem> newPage) {
            super.onResult(newPage);

            final PagingAdapter adapter = getAdapter();
            if (adapter == null) {
                return;
            }

            final ListView listView;
            // アイテム追加の方向
            final boolean goingPrev = Direction.PREV.equals(direction);
            Integer newAnchor = null;

            // アイテムを追加してモデルを更新
            if (newPage != null) {
                // addAllAt maps location 0 to index 1, just after PrevItem; addAll2 inserts before
                // NextItem. Both also call setLoading for the side that received items.
                if (goingPrev) {
                    adapter.addAllAt(0, newPage);
                } else {
                    adapter.addAll2(newPage);
                }

                // The cap counts both placeholders. Going prev, count - 2 is the last event row
                // before NextItem; otherwise index 1 is the first event row after PrevItem. For
                // example, 250 rows after an append lose index 1 forty-eight times, leaving 202.
                final int maxItemCount = 202;
                if (adapter.getCount() > maxItemCount) {
                    // 追加方向と逆側のアイテムを最大アイテム数に収まるまで削除
                    do {
                        final int idx = goingPrev ? adapter.getCount() - 2 : 1;
                        adapter.removeItem(idx);
                    } while (adapter.getCount() > maxItemCount);
                    // 終端のアイテムをPlaceholderに戻す
                    if (goingPrev) {
                        // The trimmed side gets a fresh loading placeholder whose day code is the
                        // rank of the event row now next to it, so scrolling back reloads what was
                        // dropped.
                        adapter.addNextPage(adapter.getItem(adapter.getCount() - 2).getRank());
                    } else {
                        adapter.addPrevPage(adapter.getItem(1).getRank());
                    }
                    // ロード待ち状態の更新
                    adapter.setLoading(goingPrev, !goingPrev);
                }
            }

            // アンカーアイテムの新しい位置を取得
            for (int i = goingPrev ? 0 : adapter.getCount() - 1; goingPrev ? i < adapter.getCount() : i >= 0; i += goingPrev ? 1 : -1) {
                EventItem item = adapter.getItem(i);
                if (!(item instanceof PlaceholderItem)) {
                    if (anchorItem != null && anchorItem.equals(item)) {
                        newAnchor = i;
                        break;
                    }
                }
            }

            // コールバック
            if (PagingAdapter.Direction.PREV.equals(direction)) {
                onPrepended(newPage);
            } else if (PagingAdapter.Direction.NEXT.equals(direction)) {
                onAppended(newPage);
            }

            // リスト更新を通知して、スクロール位置を復元
            adapter.notifyDataSetChanged();
            // With a located anchor the list is positioned on its new index. Otherwise it starts
            // at the first visible position (prev) or the last (next) and steps one row for each
            // placeholder met until an event row; for example, going prev with a PrevItem at the
            // first visible position 0 and an event at 1 gives position 1.
            if (anchorItem != null && newAnchor != null) {
                adapter.setScrollPosition(newAnchor);
            } else {
                listView = ListViews.getWrappedList(adapter.getListView());
                if (listView != null && firstVisible != null && lastVisible != null) {
                    int basePos = goingPrev ? firstVisible : lastVisible;
                    int newPos = basePos;
                    for (int i = basePos; goingPrev ? i <= lastVisible : i >= firstVisible; i += goingPrev ? 1 : -1) {
                        Object item = listView.getItemAtPosition(i);
                        if (item instanceof PlaceholderItem) {
                            // 読み込み中アイテムは位置補正
                            newPos += goingPrev ? 1 : -1;
                        } else if (item instanceof EventItem) {
                            break;
                        }
                    }
                    if (newPos != basePos) {
                        adapter.setScrollPosition(newPos);
                    }
                }
            }

            // リストの向きを初期化
            adapter.resetDirection();
        }

        /**
         * Null once the adapter has been garbage collected.
         */
        protected PagingAdapter getAdapter() {
            return adapterRef.get();
        }

        /**
         * Null once the context has been garbage collected, which makes doInBackground return
         * null.
         */
        protected Context getContext() {
            return contextRef.get();
        }

        /**
         * Runs on a background thread while holding getLock(); baseRowIdsMap describes the rows
         * already present, and a null result adds nothing.
         */
        protected abstract List<EventItem> buildPage(Context context, Map<Integer, Set<Long>> baseRowIdsMap, PagingAdapter.Direction direction, int key);
        protected abstract void onPrepended(List<EventItem> prepended);
        protected abstract void onAppended(List<EventItem> appended);
        /**
         * Object synchronized on for the whole of doInBackground.
         */
        protected abstract Object getLock();
    }

    public PagingAdapter(Context context) {
        super(context);
    }

    /**
     * Reads both boundary day codes from the adapter once, in the constructor, so later reads by
     * the task do not see changes made to the adapter after that.
     */
    public abstract class PageBounds extends EventListAdapter.ItemLoadTask {
        private final int prevKey;
        private final int nextKey;

        public PageBounds(Context context, PagingAdapter adapter) {
            super(context, adapter);
            this.prevKey = adapter.getPrevKey();
            this.nextKey = adapter.getNextKey();
        }

        protected int getNextKey() {
            return nextKey;
        }

        protected int getPrevKey() {
            return prevKey;
        }
    }

    @Override
    public View getHeaderView(int position, View recycle, ViewGroup parent) {
        if (recycle == null) {
            recycle = getInflater().inflate(SectionViews.getLayoutResId(), null);
        }
        ContentViewBinder.scaleView(recycle);

        return recycle;
    }
    
    // 終端日時の取得
    protected int getNextKey() {
        // Day code of the trailing NextItem, or today's Julian day when the list is empty or ends
        // with something else.
        if (getCount() > 0 && getItem(getCount() - 1) instanceof NextItem) {
            return ((NextItem) getItem(getCount() - 1)).getDayCode();
        }
        return DateTimeUtil.getTodayJulianDay();
    }
    
    // 開始日時の取得
    protected int getPrevKey() {
        // Day code of the leading PrevItem, or today's Julian day when the list is empty or starts
        // with something else.
        if (getCount() > 0 && getItem(0) instanceof PrevItem) {
            return ((PrevItem) getItem(0)).getDayCode();
        }
        return DateTimeUtil.getTodayJulianDay();
    }

    /**
     * One extra view type for placeholders; getItemViewType gives them the last index, which lies
     * past every type counted by the base class.
     */
    @Override
    public int getViewTypeCount() {
        // Placeholderの分だけ増やす
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof PlaceholderItem) {
            // Placeholderには専用のViewTypeを設定します
            return getViewTypeCount() - 1;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public View getView(final int position, View recycle, ViewGroup parent) {
        EventItem item = getItem(position);

        View newView;
        if (!(item instanceof PlaceholderItem)) {
            newView = super.getView(position, recycle, parent);
        } else {
            PlaceholderItem placeholderItem = (PlaceholderItem) item;
            newView = recycle;
            if (newView == null) {
                final LayoutInflater inflater = getInflater();
                newView = inflater.inflate(getItemLayoutId(), null, false);
            }
            // Both lookups are guarded by null checks before the visibility changes.
            ProgressBar progress = (ProgressBar) newView.findViewById(R.id.progress);
            TextView caption = (JTextView) newView.findViewById(R.id.caption);

            // 前後へ進めないときは表示しない
            if (placeholderItem instanceof PrevItem ? !canLoadPrev() : !canLoadNext()) {
                // 終端到達状態の表示
                if (progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }
                if (caption != null) {
                    caption.setVisibility(View.VISIBLE);
                    caption.setText("");
                }

                // 高さを0に
                ViewGroup.LayoutParams lp = newView.getLayoutParams();
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                // Height 0 hides the end row while keeping it in the adapter, so the index rules
                // around the placeholders still hold.
                lp.height = 0;
                newView.setLayoutParams(lp);

            } else if (isActive() && placeholderItem.isLoading()) {
                // 読み込み中のスピナーを表示

                // Progressを表示、captionは非表示
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
                if (caption != null) {
                    caption.setVisibility(View.INVISIBLE);
                }

                // アイテムの高さを設定
                ViewGroup.LayoutParams lp = newView.getLayoutParams();
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                // A recycled view may have been collapsed to 0 earlier, so the height is restored.
                if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    newView.setLayoutParams(lp);
                }

                // クリックアクションを解除
                newView.setOnClickListener(null);

                // 次のページの追読み込み
                if (!isDirectionSet()) {
                    // 読み込み中は別方向の読み込みを開始しない

                    if (placeholderItem instanceof PrevItem) {
                        // The runnable holds the adapter weakly and checks again when it runs,
                        // since the state may have changed since binding; it uses the current
                        // getPrevKey rather than this placeholder's day code.
                        final WeakReference<PagingAdapter> ref = new WeakReference<PagingAdapter>(this);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PagingAdapter ad = ref.get();
                                if (ad != null && ad.isActive() && ad.canLoadPrev()) {
                                    ad.loadPrevPage(ad.getPrevKey());
                                }
                            }
                        });
                    } else if (placeholderItem instanceof NextItem) {
                        final WeakReference<PagingAdapter> ref = new WeakReference<PagingAdapter>(this);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PagingAdapter ad = ref.get();
                                if (ad != null && ad.isActive() && ad.canLoadNext()) {
                                    ad.loadNextPage(ad.getNextKey());
                                }
                            }
                        });
                    } else {
                        // Only PrevItem and NextItem are handled; any other placeholder subclass
                        // throws here.
                        throw new IllegalArgumentException(String.format("Unimplemented class. [%s]", placeholderItem.getClass().getSimpleName()));
                    }
                }

            } else {
                // 方向表示

                final int msgId;
                // A resource id of 0 or less collapses the row instead of showing a caption.
                if (placeholderItem instanceof PrevItem) {
                    msgId = getPrevCaptionRes();
                } else {
                    msgId = getNextCaptionRes();
                }

                // msgIdに従って表示・非表示
                if (progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }
                if (caption != null) {
                    caption.setVisibility(View.VISIBLE);
                }

                if (msgId <= 0) {
                    // 該当アイテムを非表示
                    caption.setText("");
                    ViewGroup.LayoutParams lp = newView.getLayoutParams();
                    if (lp == null) {
                        lp = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    }
                    lp.height = 0;
                    newView.setLayoutParams(lp);

                } else {
                    // The caption string gets the placeholder's day code formatted as a date.
                    caption.setText(getContext().getString(msgId, DateTimeUtil.formatJulianDay(getContext(), placeholderItem.getDayCode())));
                    ViewGroup.LayoutParams lp = newView.getLayoutParams();
                    if (lp == null) {
                        lp = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    }
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    newView.setLayoutParams(lp);
                }

                // クリックで読み込み
                final WeakReference<PagingAdapter> ref = new WeakReference<PagingAdapter>(this);
                // Reads the placeholder from the view tag at click time rather than capturing it,
                // so a recycled view acts on the item it was bound to last; the load then uses
                // that placeholder's own day code.
                newView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object vTag = v.getTag(R.id.vtag_item);
                        if (vTag instanceof PrevItem) {
                            PagingAdapter ad = ref.get();
                            if (ad != null && ad.isActive() && ad.canLoadPrev()) {
                                ad.loadPrevPage(((PrevItem) vTag).getDayCode());
                            }
                        } else if (vTag instanceof NextItem) {
                            PagingAdapter ad = ref.get();
                            if (ad != null && ad.isActive() && ad.canLoadNext()) {
                                ad.loadNextPage(((NextItem) vTag).getDayCode());
                            }
                        }
                    }
                });
            }

            ContentViewBinder.scaleView(newView);
            newView.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
            // This tag is what the click listener reads.
            newView.setTag(R.id.vtag_item, placeholderItem);
        }

        return newView;
    }

    /**
     * Subclasses may override; the progress and caption views are looked up by id in whatever
     * layout is returned.
     */
    protected int getItemLayoutId() {
        return R.layout.item_list_terminus;
    }

    protected abstract int getPrevCaptionRes();
    protected abstract int getNextCaptionRes();
    /**
     * Called by addAllAt with the side that received items and by LoadTask after trimming, with
     * the trimmed side marked loading.
     */
    protected abstract void setLoading(boolean prev, boolean next);

    @Override
    public boolean isEnabledAt(int position) {
        // Returns false for every position.
        return false;
    }

    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CAPTION;
    }

    @Override
    public long getHeaderId(int position) {
        // The same id is returned for every position.
        return hashCode();
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void onSelectionStart() {
        active = true;
    }

    @Override
    public void onSelectionEnd() {
        active = false;
    }

    /**
     * Returning false marks an end: that placeholder collapses to zero height and all load paths
     * skip that side.
     */
    protected boolean canLoadPrev() {
        return true;
    }

    protected boolean canLoadNext() {
        return true;
    }

    // ページングの方向
    public enum Direction {
        NONE,
        PREV,
        NEXT,
    }

    /**
     * EventItem backed by an empty EventData; dayCode starts at 0 and loading starts true.
     */
    public class PlaceholderItem extends EventItem {

        private int dayCode = 0;
        private boolean loading = true;

        public PlaceholderItem() {
            super(new EventData());
        }

        /**
         * Converts millis to a Julian day using the UTC offset of a newly created TzDateTime.
         */
        public void initFromMillis(long millis) {
            TzDateTime tzd = new TzDateTime();
            dayCode = TzDateTime.getJulianDayWithOffset(millis, tzd.utcOffset);
        }
        
        public void stopLoading() {
            loading = false;
        }
        
        public void startLoading() {
            loading = true;
        }

        public int getDayCode() {
            return this.dayCode;
        }

        public boolean isLoading() {
            return this.loading;
        }

        public void setDayCode(int dayCode) {
            this.dayCode = dayCode;
        }
    }
    
    protected class PrevItem extends PlaceholderItem {
        public PrevItem() {
            // Defaults to the current time.
            this(System.currentTimeMillis());
        }
        
        public PrevItem(long millis) {
            initFromMillis(millis);
        }
    }

    protected class NextItem extends PlaceholderItem {
        public NextItem() {
            // Defaults to the current time.
            this(System.currentTimeMillis());
        }

        public NextItem(long millis) {
            initFromMillis(millis);
        }
    }

    /**
     * Any value other than NONE stops getView from posting further loads until resetDirection.
     */
    protected void setDirection(Direction direction) {
        this.direction = direction;
    }

    protected void resetDirection() {
        this.direction = Direction.NONE;
    }

    protected boolean isDirectionSet() {
        return !Direction.NONE.equals(direction);
    }

    protected EventItem removeItem(int position) {
        // These wrappers call the base class directly, so they bypass this class's overrides;
        // insertItems does not go through the placeholder remapping in addAllAt.
        return super.removeAt(position);
    }

    protected boolean insertItems(int position, Collection<? extends EventItem> collection) {
        return super.addAllAt(position, collection);
    }

    protected boolean appendItem(EventItem item) {
        return super.addItem(item);
    }

    protected void insertItemAt(int position, EventItem value) {
        super.insertItem(position, value);
    }

    protected void clearItems() {
        super.clear();
    }

    /**
     * 終端カーソル付きの空リストに更新します。
     */
    @Override
    public void clear() {
        // Leaves exactly [PrevItem, NextItem], both loading and dated today, so binding them
        // starts the first loads.
        clearItems();
        appendItem(new PrevItem());
        appendItem(new NextItem());
    }

    @Override
    public boolean addAll2(Collection<? extends EventItem> collection) {
        // Location getCount() is remapped by addAllAt to just before NextItem.
        return addAllAt(getCount(), collection);
    }

    @Override
    public boolean addAllAt(int location, Collection<? extends EventItem> collection) {
        boolean result = false;
        boolean prevTo = false;
        boolean nextTo = false;
        try {
            int count = getCount();

            // Prependが行われる場合
            if (location == 0 || location == 1) {
                prevTo = true;
                result = insertItems(1, collection);

                // Appendが行われる場合
            } else if (location == count || location == count - 1) {
                nextTo = true;
                result = insertItems(count - 1, collection);
            } else {
                // 中間へのインサート
                result = insertItems(location, collection);
            }
        } finally {
            // 追加した側に応じて読み込み状態を更新
            setLoading(prevTo, nextTo);
        }

        return result;
    }

    public void addNextPage(int dayCode) {
        // Same as appendNextPage with loading set to true.
        appendNextPage(dayCode, true);
    }

    public void addPrevPage(int dayCode) {
        // Same as prependPrevPage with loading set to true.
        prependPrevPage(dayCode, true);
    }

    public void appendNextPage(int dayCode, boolean loading) {
        // Removes every trailing NextItem so that exactly one is left at the end after the append.
        while (getCount() > 0 && getItem(getCount() - 1) instanceof NextItem) {
            removeItem(getCount() - 1);
        }
        PlaceholderItem item = new NextItem();
        item.setDayCode(dayCode);
        if (loading) {
            item.startLoading();
        } else {
            item.stopLoading();
        }
        appendItem(item);
    }

    public void prependPrevPage(int dayCode, boolean loading) {
        // Removes every leading PrevItem so that exactly one is left at index 0 after the insert.
        while (getCount() > 0 && getItem(0) instanceof PrevItem) {
            removeItem(0);
        }
        PlaceholderItem item = new PrevItem();
        item.setDayCode(dayCode);
        if (loading) {
            item.startLoading();
        } else {
            item.stopLoading();
        }
        insertItemAt(0, item);
    }

    /**
     * Null until onViewReady has been called.
     */
    public final View getListView() {
        return listView;
    }

    protected void setScrollPosition(final int position) {
        // スクロールの位置補正
        try {
            final View view = getListView();
            ListViews.setSelection(view, position);
        } catch (Exception e) { }
    }

    /**
     * Smoothly scrolls to the given adapter position; exceptions are swallowed.
     */
    protected void scrollByOffset(final int position) {
        // スクロール位置の調整
        try {
            final View view = getListView();
            ListViews.smoothScrollToPosition(view, position);
        } catch (Exception e) { }
    }

    /**
     * Called from the posted runnable with getPrevKey() and from a click with the clicked
     * placeholder's day code, in both cases only while active and canLoadPrev holds.
     */
    abstract protected void loadPrevPage(int dayCode);
    /**
     * Called from the posted runnable with getNextKey() and from a click with the clicked
     * placeholder's day code, in both cases only while active and canLoadNext holds.
     */
    abstract protected void loadNextPage(int dayCode);

    /**
     * Set by onViewReady and read by the scroll helpers and LoadTask.
     */
    private View listView = null;

    @Override
    public void onViewReady(View view) {
        this.listView = view;
    }

}
