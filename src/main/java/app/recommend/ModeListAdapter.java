/*
 * Joins one or more app.mode.ModeListAdapter children, built from the mode's filters, into a
 * single scrolling list, and forwards the screen lifecycle, the selected value and the calendar
 * list to them. Each child is recorded in entries with its AdapterType and also registered with
 * the parent composite. onResume and onStop put the children they wake into the adapters list, and
 * each onAdapterAttached callback removes one, so that list holds the children still being
 * refreshed. updateProgress shows the placeholder's progress bar while that list is non-empty or
 * setLoading(true) is in effect, and makes the change on the main thread.
 */
package app.recommend;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.mode.data.ModeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.mode.ModeManager;
import app.astro.ViewScaler;
import agreement.AppUtils;
import app.paging2.AdapterHolder;
import app.paging2.CalendarListCallback;
import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.LifecycleCallback;
import app.paging2.ListAdapterCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.SectionedEventAdapter;
import app.paging2.SpacerAdapter;
import app.paging2.ViewCallback;
import app.util.BuildConfigReader;
import androidx.fragment.app.FragmentActivity;

/**
 * Calendar List View に表示する子アダプタを結合して連続した一覧として表示する
 */
public class ModeListAdapter extends AbstractEventListView implements Clearable, LifecycleCallback, IntegerCallback, CalendarListCallback, ListAdapterCallback {
    private static final String TAG = ModeListAdapter.class.getSimpleName();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Only entries of these types take part in onResume and onStop; onStart ignores this list.
     */
    private final AdapterType[] supportedTypes = {AdapterType.CALENDAR_SCHEDULE};
    /**
     * 子アダプタに渡す値
     */
    private Integer selectedValue = null;
    /**
     * アクティブなカレンダーのリスト
     */
    private final List<CalendarId> calendarIds = new ArrayList<>();
    /**
     * 子アダプタのリスト
     */
    private List<AdapterEntry> entries = new ArrayList<>();

    /**
     * モード設定
     */
    private ModeInfo modeInfo;
    /**
     * モードのフィルタ
     */
    private ModeInfo.ModeFilter modeFilter;

    /**
     * 更新状態の子アダプタ
     */
    private List<ListAdapter> adapters;

    /**
     * 読み込み中ならtrue
     */
    private boolean loading;

    /**
     * コンテキスト{@link Context}を指定してインスタンスを生成する
     * @param context コンテキスト{@link Context}
     */
    public ModeListAdapter(final Context context, ModeInfo modeInfo, ModeInfo.ModeFilter modeFilter) {
        super(context);
        this.modeInfo = modeInfo;
        this.modeFilter = modeFilter;
        // init builds the children at once, so modeInfo and modeFilter must be assigned first;
        // createAdapters reads modeInfo.filters, so modeInfo must not be null here.
        init();
    }

    private void addAdapter(ListAdapter adapter, AdapterType type) {
        entries.add(new AdapterEntry(adapter, type));
        addAdapter(adapter);
        // Children implementing AdapterHolder receive this composite as their adapter.
        if(adapter instanceof AdapterHolder) {
            ((AdapterHolder)adapter).setAdapter(this);
        }
    }

    private boolean isTypeSupported(AdapterType type) {
        for(AdapterType supportedType : supportedTypes) {
            // Types are compared by ordinal, which for constants of one enum is the same as
            // comparing the constants.
            if(supportedType.ordinal() == type.ordinal()) {
                return true;
            }
        }

        return false;
    }

    private boolean createAdapters() {
        final Context context = getContext();
        // Home mode is detected only from a non-null modeFilter whose filterType the HOME type
        // accepts.
        boolean isHomeApp = modeFilter != null && ModeInfo.ModeFilterType.HOME.checkValue(modeFilter.filterType);
        if(modeInfo.filters != null) {
            // In home mode exactly two children are built: the manager's bookmark filter first and
            // the given filter second, whatever modeInfo.filters holds, as long as it is not null.
            if(isHomeApp) {
                addAdapter(new app.mode.ModeListAdapter(context, modeInfo, ModeManager.getInstance(context).bookmarkFilter), AdapterType.CALENDAR_SCHEDULE);
                addAdapter(new app.mode.ModeListAdapter(context, modeInfo, modeFilter), AdapterType.CALENDAR_SCHEDULE);
            } else {
                for(ModeInfo.ModeFilter filter : modeInfo.filters) {
                    // Otherwise there is one child per filter, in list order. When modeFilter is
                    // of type FILTER, BIRTHDAY or ANNIVERSARY, only the filter that is the very
                    // same object as modeFilter gets a child; a null or other modeFilter lets
                    // every filter through. Example: filters [A, B, C] with modeFilter B of type
                    // FILTER gives one child for B, and with modeFilter null gives three.
                    if (modeFilter == null
                            || (!ModeInfo.ModeFilterType.FILTER.checkValue(modeFilter.filterType)
                            && !ModeInfo.ModeFilterType.BIRTHDAY.checkValue(modeFilter.filterType)
                            && !ModeInfo.ModeFilterType.ANNIVERSARY.checkValue(modeFilter.filterType)
                    )
                            || filter == modeFilter) {
                        addAdapter(new app.mode.ModeListAdapter(context, modeInfo, filter, isHomeApp), AdapterType.CALENDAR_SCHEDULE);
                    }
                }
            }
        }
        return true;
    }

    private AdapterEntry findEntry(AdapterType type) {
        // Returns the first entry of that type, or null; in home mode the first CALENDAR_SCHEDULE
        // entry is the bookmark child.
        for(AdapterEntry entry : entries) {
            if(entry.type.ordinal() == type.ordinal()) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Any adapter other than an app.mode.ModeListAdapter, or a SpacerAdapter registered as a DUMMY entry,
     * throws here. onResume and onStop therefore fail if another adapter class is added to
     * entries.
     */
    private AdapterType typeOf(ListAdapter adapter) {
        if (adapter instanceof app.mode.ModeListAdapter) return AdapterType.CALENDAR_SCHEDULE;
        if (adapter instanceof SpacerAdapter) {
            AdapterEntry entry = this.findEntry(AdapterType.DUMMY_1);
            if(entry != null && adapter.equals(entry.adapter)) {
                return AdapterType.DUMMY_1;
            }

            entry = this.findEntry(AdapterType.DUMMY_2);
            if(entry != null && adapter.equals(entry.adapter)) {
                return AdapterType.DUMMY_2;
            }
        }
        throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
    }

    private void init() {
        // The pending list is synchronized because updateProgress reads its size and may be
        // entered from any thread.
        this.adapters = Collections.synchronizedList(new ArrayList<ListAdapter>());
        if(!createAdapters() && BuildConfigReader.DEBUG) {
            Log.d(getClass().getSimpleName(), "Failed to create contents.");
        }
    }

    private void scheduleProgressUpdate() {
        // Posting to the main looper reruns updateProgress where it passes the thread check and
        // may touch the view.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                });
    }

    /**
     * Update the progress bar.
     */
    private void updateProgress() {
        // View visibility may only change on the main thread, so calls from elsewhere re-post and
        // return at once, and the update happens later.
        if (!AppUtils.isMainThread()) {
            scheduleProgressUpdate();
            return;
        }

        View v = getPlaceholderView();
        // The bar is hidden only when no child is pending and loading is false. For example, one
        // pending child with loading false keeps it visible. The placeholder view must contain a
        // loading_progress view.
        if(this.adapters.size() <= 0 && ! loading) {
            v.findViewById(R.id.loading_progress).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCalendarsChanged(List<CalendarId> calendarIds) {
        // The ids are copied into this adapter's own list, and null leaves it empty. Children see
        // the new list only at the next onStart, onResume or onStop.
        this.calendarIds.clear();
        if(calendarIds != null) {
            this.calendarIds.addAll(calendarIds);
        }
    }

    /**
     * イベント詳細画面のためのIntentを生成し返す。
     * @param listAdapter 選択したイベントのアダプタ
     * @param position 選択したイベントのポジション
     * @param eventId 選択したイベントのID
     * @param itemId アダプタのitemId
     * @return イベント詳細画面のためのIntent
     */
    @Override
    protected Intent createEventDetailIntent(ListAdapter listAdapter, long position, String eventId, Long itemId, FragmentActivity fragment) {
        Intent intent = super.createEventDetailIntent(listAdapter, position, eventId, itemId, fragment);
        // Extras are added only when modeInfo is set, and the filter only when the tapped item
        // belongs to an app.mode.ModeListAdapter.
        if(modeInfo != null) {
            intent.putExtra("mode_info", modeInfo);
            if(listAdapter instanceof app.mode.ModeListAdapter) {
                intent.putExtra("mode_filter", ((app.mode.ModeListAdapter)listAdapter).getFilter());
            }
        }
        return intent;
    }

    @Override
    protected View createPlaceholderView(LayoutInflater inflater, ViewGroup parent) {
        // updateProgress searches this view for loading_progress.
        View layout = inflater.inflate(R.layout.item_list_empty, parent, false);
        ViewScaler.scaleView(layout);
        return layout;
    }

    /**
     * {@link Clearable}の実装メソッド
     */
    @Override
    public void clear() {
        // The pending list is emptied, not dropped: the refill clears this adapter when its screen
        // pauses and resumes the same instance when the screen comes back.
        if(adapters != null) {
            adapters.clear();
        }
        removePlaceholderView();
        // Each child with a cursor has it replaced by null, which also closes the old cursor, and
        // Clearable children are cleared as well.
        for(AdapterEntry entry : this.entries) {
            ListAdapter adapter = entry.adapter;
            if (adapter instanceof CursorAdapter) {
                (((CursorAdapter) adapter)).changeCursor(null);
            }
            if (adapter instanceof Clearable) {
                (((Clearable) adapter)).clear();
            }
        }
    }

    /**
     * {@link ViewCallback}の実装メソッド
     * @param view View
     */
    @Override
    public void onViewReady(View view) {
        // The parent is told first, then every child implementing ViewCallback gets the same view.
        super.onViewReady(view);
        for(AdapterEntry entry : this.entries) {
            ListAdapter adapter = entry.adapter;
            if(adapter instanceof ViewCallback) {
                (((ViewCallback)adapter)).onViewReady(view);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        // Unlike onResume and onStop, every non-null entry is handled here, and enabling uses the
        // stored entry.type, so typeOf is never called. Each child gets the value and the
        // calendars before its own onStart.
        for(AdapterEntry entry : this.entries) {
            ListAdapter adapter = entry.adapter;
            if(adapter == null)
                continue;

            setAdapterEnabled(adapter, isTypeActive(entry.type));
            if(adapter instanceof IntegerCallback) {
                (((IntegerCallback)adapter)).onValueChanged(selectedValue);
            }
            if(adapter instanceof CalendarListCallback) {
                (((CalendarListCallback)adapter)).onCalendarsChanged(calendarIds);
            }
            if(adapter instanceof LifecycleCallback) {
                (((LifecycleCallback)adapter)).onStart();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        List<ListAdapter> targets = new ArrayList<ListAdapter>();
        for(AdapterEntry entry : this.entries) {
            ListAdapter adapter = entry.adapter;
            // The conditions short-circuit, so typeOf runs only for supported, non-null children.
            if (!isTypeSupported(entry.type)
                    || adapter == null
                    || !isTypeActive(typeOf(adapter))) {
                continue;
            }

            if(adapter instanceof IntegerCallback) {
                (((IntegerCallback)adapter)).onValueChanged(selectedValue);
            }
            if(adapter instanceof CalendarListCallback) {
                (((CalendarListCallback)adapter)).onCalendarsChanged(calendarIds);
            }
            // A child gets at most one wake-up call: LifecycleCallback takes precedence over
            // Reloadable, which takes precedence over Refreshable. A child implementing none of
            // them receives the value and calendars but is not tracked.
            if(adapter instanceof LifecycleCallback) {
                targets.add(adapter);
            } else if(adapter instanceof Reloadable) {
                targets.add(adapter);
            } else if(adapter instanceof Refreshable) {
                targets.add(adapter);
            }
        }
        // When there is nothing to wake, the pending list is emptied so no earlier child still
        // counts as pending.
        if(targets.isEmpty()) {
            adapters.clear();
        } else {
            // Children are marked pending before they are called, so an onAdapterAttached that
            // arrives during the call can already remove them.
            adapters.addAll(targets);
            for (ListAdapter adapter : targets) {
                if (adapter instanceof LifecycleCallback) {
                    (((LifecycleCallback) adapter)).onResume();
                } else if (adapter instanceof Reloadable) {
                    (((Reloadable) adapter)).reload();
                } else if (adapter instanceof Refreshable) {
                    (((Refreshable) adapter)).refresh2();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        List<ListAdapter> targets = new ArrayList<ListAdapter>();
        for(AdapterEntry entry : this.entries) {
            ListAdapter adapter = entry.adapter;
            // The selection is the same as in onResume, but Reloadable children are not woken
            // here, and Refreshable ones are refreshed rather than stopped.
            if(!isTypeSupported(entry.type)
                    || adapter == null
                    || !isTypeActive(typeOf(adapter))) {
                continue;
            }
            if(adapter instanceof IntegerCallback) {
                (((IntegerCallback)adapter)).onValueChanged(selectedValue);
            }
            if(adapter instanceof CalendarListCallback) {
                (((CalendarListCallback)adapter)).onCalendarsChanged(calendarIds);
            }
            if(adapter instanceof LifecycleCallback) {
                targets.add(adapter);
            } else if(adapter instanceof Refreshable) {
                targets.add(adapter);
            }
        }
        if(targets.isEmpty()) {
            adapters.clear();
        } else {
            adapters.addAll(targets);
            for (ListAdapter adapter : targets) {
                if (adapter instanceof LifecycleCallback) {
                    (((LifecycleCallback) adapter)).onStop();
                } else if (adapter instanceof Refreshable) {
                    (((Refreshable) adapter)).refresh2();
                }
            }
        }
    }

    /**
     * The adapter callbacks below touch progress only while this returns true, and here it always
     * does.
     */
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public void onAdapterAttached(ListAdapter listAdapter) {
        if(isRefreshable()) {
            // remove returns true only when the child was pending, so only a finishing pending
            // child triggers an update. Example: with pending [A, B], A attaching leaves [B] and
            // the bar stays; B attaching empties the list and hides the bar unless loading.
            if (adapters != null && adapters.remove(listAdapter)) {
                updateProgress();
            }
        }
    }

    @Override
    public void onAdapterReady(ListAdapter listAdapter) {
        if(isRefreshable()) {
            updateProgress();
        }
    }

    @Override
    public void onAdapterDetached() {
    }

    @Override
    public void onAdapterChanged(ListAdapter listAdapter) {
        if(isRefreshable()) {
            updateProgress();
        }
    }

    /**
     * モードのフィルタを返す
     * @return モードのフィルタ
     */
    public ModeInfo.ModeFilter getModeFilter() { return modeFilter; }

    /**
     * スケジュールのアダプタに指定位置への移動を依頼する。
     * @param position アイテムのポジション
     * @return 成功すればtrue 対象のアダプタがなければfalse
     */
    public boolean selectItem(final int position, boolean smoothScroll) {
        // Only the first CALENDAR_SCHEDULE entry is asked, which in home mode is the bookmark
        // child. It must be a SectionedEventAdapter, or false is returned.
        AdapterEntry entry = this.findEntry(AdapterType.CALENDAR_SCHEDULE);
        if(entry == null) {
            return false;
        }

        ListAdapter adapter = entry.adapter;
        if (adapter instanceof SectionedEventAdapter) {
            return ((SectionedEventAdapter) adapter).loadAroundDate(position, smoothScroll);
        }

        return false;
    }

    public void setLoading(boolean loading) {
        // The flag is stored before updateProgress so the visibility check sees it.
        this.loading = loading;
        updateProgress();
    }

    /** {@inheritDoc} */
    @Override
    public void notifyDataSetChanged() {
        // Each child learns where its rows start in the combined list before the parent notifies.
        // Example: children with 3 and 5 rows get offsets 0 and 3. Null entries are skipped and
        // add nothing to the offset.
        int offset = 0;
        for(AdapterEntry entry : entries) {
            ListAdapter adapter = entry.adapter;
            if(adapter == null)
                continue;
            if (adapter instanceof ScrollableSectionIndexer) {
                ScrollableSectionIndexer indexer = (ScrollableSectionIndexer) adapter;
                indexer.onSectionScrolled(offset);
            }
            offset += adapter.getCount();
        }
        super.notifyDataSetChanged();
    }

    /** {@inheritDoc} */
    @Override
    public void onValueChanged(Integer value) {
        // The value is only stored; children receive it at the next onStart, onResume or onStop.
        this.selectedValue = value;
    }

    private boolean isTypeActive(AdapterType type) {
        // Every type is active, so the activity check lets all children through; only null counts
        // as inactive.
        if(type == null) {
            return false;
        }

        switch (type) {
            case CALENDAR_SCHEDULE:
            case DUMMY_1:
            case DUMMY_2:
                return true;
        }
        return false;
    }

    public enum AdapterType {
        DUMMY_1, CALENDAR_SCHEDULE, DUMMY_2
    }

    /**
     * Pairs a child with the type it was added under; entries holds one of these per child.
     */
    public class AdapterEntry {
        public ListAdapter adapter;
        public AdapterType type;

        public AdapterEntry(ListAdapter adapter, AdapterType type) {
            this.adapter = adapter;
            this.type = type;
        }
    }
}
