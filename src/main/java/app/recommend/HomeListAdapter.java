/*
 * Builds one sectioned list from child list adapters chosen by the ModeFilter, keeps them in one
 * slot per SectionType, and relays lifecycle, toggle, day-value and adapter events to them.
 * onResume and onStop collect the enabled sections in sectionOrder, install an AdapterLoadWaiter
 * as the single forwarded ListAdapterListener, trigger each section's reload, and report the
 * waiter's results through RefreshCallback or LoadCallback. navigateToDay and navigateToTask
 * scroll to a section's start position, pausing updates under a tag and retrying every 200 ms on
 * the main thread while an earlier or later schedule section cannot load more. pendingDay, guarded
 * by a class-wide lock, decides which retry chain stays alive.
 */
package app.recommend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import app.astro.DateTimeUtil;
import app.paging2.AdapterHolder;
import app.paging2.AdapterLoadWaiter;
import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.LifecycleCallback;
import app.paging2.ListAdapterListener;
import app.paging2.PeriodLoadingAdapter;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.SelectionCallback;
import app.paging2.SpacerAdapter;
import app.paging2.ToggleCallback;
import app.paging2.ViewCallback;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.LocaleUtils;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.mode.data.ModeInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表示するセクションを構築する。
 */
public class HomeListAdapter extends AbstractEventListView implements Clearable, ToggleCallback, ListAdapterListener, LifecycleCallback, IntegerCallback {

    /**
     * Each constant's ordinal is the index of its slot in sectionAdapters, and onStart and
     * notifyDataSetChanged walk sections in this declaration order; createContents never adds a
     * FILTER adapter, and isSectionEnabled treats FILTER as disabled.
     */
    public enum SectionType {
        DUMMY_1, BEFORE_SCHEDULE, TODAY_SCHEDULE, IMPORTANT, TASK, RECOMMEND, SELECTED_RECOMMEND, RECOMMEND_SPECIFIC_LIST, AFTER_SCHEDULE, DUMMY_2, DIARY,
        FILTER,
    }

    /**
     * Receives onResume's outcome: onRefreshed with the map from the waiter's onAllLoaded, then
     * onRefreshFinished unless the wait was aborted.
     */
    public interface RefreshCallback {
        void onRefreshed(Map<ListAdapter, Boolean> loaded);
        void onRefreshFinished();
    }

    /**
     * Receives onStop's outcome: onLoaded with the map from the waiter's onAllLoaded, and
     * onLoadFinished whenever the waiter's result arrives, aborted or not.
     */
    public interface LoadCallback {
        void onLoaded(Map<ListAdapter, Boolean> loaded);
        void onLoadFinished();
    }


    private static final String logTag = HomeListAdapter.class.getSimpleName();

    /**
     * Shared by every instance; waiters, deferred resumes and the 200 ms navigation retries all
     * run on the main looper through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Order used by onResume, onStop and onToggled; DUMMY_1 and DUMMY_2 are absent, so spacer
     * adapters never receive those calls.
     */
    private final SectionType[] sectionOrder = {
            SectionType.TODAY_SCHEDULE,
            SectionType.IMPORTANT,
            SectionType.TASK,
            SectionType.RECOMMEND,
            SectionType.SELECTED_RECOMMEND,
            SectionType.RECOMMEND_SPECIFIC_LIST,
            SectionType.BEFORE_SCHEDULE,
            SectionType.AFTER_SCHEDULE,
            SectionType.DIARY,
            SectionType.FILTER,
    };

    private ModeInfo.ModeFilter modeFilter;

    /**
     * One slot per SectionType ordinal, null for each section createContents did not add for this
     * mode.
     */
    private ListAdapter[] sectionAdapters;

    /**
     * Last value from onValueChanged, null until one arrives; it is pushed to IntegerCallback
     * sections before each lifecycle or toggle dispatch rather than at the moment it changes.
     */
    private Integer currentDay = null;

    /**
     * Target of the latest navigateToDay, or null after navigateToTask; it is read and written
     * only under the HomeListAdapter.class lock, and a retry runnable stops once this no longer
     * matches its own target.
     */
    private Integer pendingDay = null;

    private LoadCallback loadCallback = null;

    private RefreshCallback refreshCallback = null;

    /**
     * The waiter currently receiving forwarded adapter events; each onResume or onStop that has
     * something to load replaces it.
     */
    private ListAdapterListener adapterListener = null;

    /**
     * False between pauseUpdates and the matching resumeUpdates; pauseTag holds the tag that
     * paused, so only that tag resumes, or any tag when it is null.
     */
    private boolean updatesEnabled = true;

    private String pauseTag = null;

    private Long cachedTimestamp = null;

    public HomeListAdapter(Context context, ModeInfo.ModeFilter modeFilter) {
        super(context);
        this.modeFilter = modeFilter;
        // Sized for every SectionType before initContents runs, so addSection can store into any
        // ordinal.
        this.sectionAdapters = new ListAdapter[SectionType.values().length];
        this.initContents();
    }

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    /**
     * Stores the adapter in its type's slot and passes it to addAdapter, so the call order in
     * createContents is the order sections are added; adding the same type twice replaces the
     * slot, leaving only the later adapter reachable for lifecycle calls.
     */
    private void addSection(final ListAdapter adapter, final SectionType sectionType) {
        sectionAdapters[sectionType.ordinal()] = adapter;
        addAdapter(sectionAdapters[sectionType.ordinal()]);
        if(adapter instanceof AdapterHolder) {
            ((AdapterHolder)adapter).setAdapter(this);
        }
    }

    /**
     * ModeFilter の種類に応じてセクションを追加する
     */
    private boolean createContents() {

        final Context context = this.getContext();

        // HOME and SCHEDULE share the timeline frame: a spacer, the earlier schedule and today's
        // section here, then the later schedule and a second spacer below, with the HOME-only
        // sections added in between.
        if (ModeInfo.ModeFilterType.HOME.checkValue(modeFilter)
                || ModeInfo.ModeFilterType.SCHEDULE.checkValue(modeFilter)) {

            addSection(new SpacerAdapter(context), SectionType.DUMMY_1);
            addSection(new BeforeScheduleAdapter(context), SectionType.BEFORE_SCHEDULE);
            addSection(new CaptionNoteAdapter(context), SectionType.TODAY_SCHEDULE);

        }
        if (ModeInfo.ModeFilterType.HOME.checkValue(modeFilter)) {

            addSection(new ImportantAdapter(context), SectionType.IMPORTANT);

            addSection(new TaskSectionAdapter(context), SectionType.TASK);

            // RECOMMEND is added only when this CompareUtils check passes; isSectionEnabled
            // repeats the check together with the Japan locale test.
            if(CompareUtils.containsValue("std", new String[]{"std"})) {
                addSection(new RecommendListAdapter(context), SectionType.RECOMMEND);
            }

            CompareUtils.containsValue("std", new String[]{"std"});
            CompareUtils.containsValue("std", new String[]{"std"});
        }
        if (ModeInfo.ModeFilterType.HOME.checkValue(modeFilter)
                || ModeInfo.ModeFilterType.SCHEDULE.checkValue(modeFilter)) {
            addSection(new AfterScheduleAdapter(context), SectionType.AFTER_SCHEDULE);
            addSection(new SpacerAdapter(context), SectionType.DUMMY_2);
        }
        // TASK and DIARY modes each build one section with no spacers or schedules, so
        // navigateToDay finds no TODAY_SCHEDULE or schedule adapter and returns false.
        if (ModeInfo.ModeFilterType.TASK.checkValue(modeFilter)) {
            addSection(new TaskSectionAdapter(context, 200), SectionType.TASK);
        }
        if (ModeInfo.ModeFilterType.DIARY.checkValue(modeFilter)) {
            addSection(new DiaryAdapter(context, 200), SectionType.DIARY);
        }

        return true;
    }

    /**
     * Maps an adapter to its section by class, so the enabled checks in onResume, onStop and
     * onToggled use the section of the adapter's class rather than the slot it sits in; spacers
     * are told apart by identity against the DUMMY_1 and DUMMY_2 slots.
     */
    private SectionType sectionOf(ListAdapter innerAdapter) {
        if(innerAdapter instanceof BeforeScheduleAdapter) {
            return SectionType.BEFORE_SCHEDULE;
        }
        if(innerAdapter instanceof CaptionNoteAdapter) {
            return SectionType.TODAY_SCHEDULE;
        }
        if(innerAdapter instanceof ImportantAdapter) {
            return SectionType.IMPORTANT;
        }
        if(innerAdapter instanceof TaskSectionAdapter) {
            return SectionType.TASK;
        }
        if(innerAdapter instanceof TaskCursorAdapter) {
            return SectionType.TASK;
        }
        if(innerAdapter instanceof DiaryAdapter) {
            return SectionType.DIARY;
        }
        if (innerAdapter instanceof RecommendListAdapter) {
            return SectionType.RECOMMEND;
        }
        if (innerAdapter instanceof RecommendAdapter) {
            return SectionType.RECOMMEND;
        }
        if(innerAdapter instanceof AfterScheduleAdapter) {
            return SectionType.AFTER_SCHEDULE;
        }
        if(innerAdapter instanceof SpacerAdapter) {
            if(innerAdapter.equals(sectionAdapters[SectionType.DUMMY_1.ordinal()])) {
                return SectionType.DUMMY_1;
            }
            if(innerAdapter.equals(sectionAdapters[SectionType.DUMMY_2.ordinal()])) {
                return SectionType.DUMMY_2;
            }
        }

        // Any adapter class not listed above, including a spacer outside both dummy slots, throws
        // here; a new section class must be mapped here, or onResume, onStop and onToggled fail on
        // it.
        throw new RuntimeException(String.format("Unknown list item. (%s)", innerAdapter.getClass().getName()));
    }

    private void initContents() {
        if(!this.createContents()) {
            if (BuildConfigReader.debug) {
                Log.d(this.getClass().getSimpleName(), "Failed to create contents.");
            }
        }
    }

    /**
     * Null and FILTER give false; the three recommend types also need the CompareUtils check and
     * LocaleUtils.isJapan on the application instance, both re-evaluated on every call.
     */
    private boolean isSectionEnabled(final SectionType type) {
        if(type == null) {
            return false;
        }

        switch(type) {
            case BEFORE_SCHEDULE:
            case TODAY_SCHEDULE:
            case IMPORTANT:
            case TASK:
            case DIARY:
                return true;
            case RECOMMEND:
                return CompareUtils.containsValue("std", new String[]{"std"}) && LocaleUtils.isJapan(QuatefenApplication.getInstance());
            case SELECTED_RECOMMEND:
                return CompareUtils.containsValue("std", new String[]{"std"}) && LocaleUtils.isJapan(QuatefenApplication.getInstance());
            case RECOMMEND_SPECIFIC_LIST:
                return CompareUtils.containsValue("std", new String[]{"std"}) && LocaleUtils.isJapan(QuatefenApplication.getInstance());
            case AFTER_SCHEDULE:
            case DUMMY_1:
            case DUMMY_2:
                return true;
            default:
        }

        return false;
    }

    private void dispatchLoaded(Map<ListAdapter, Boolean> loaded) {
        // Reads the field once, so a callback swapped or cleared between the null check and the
        // call cannot cause a NullPointerException; the other three dispatch methods do the same.
        LoadCallback loadCallback = this.loadCallback;
        if(loadCallback != null) {
            loadCallback.onLoaded(loaded);
        }
    }

    private void dispatchLoadFinished() {
        LoadCallback loadCallback = this.loadCallback;
        if(loadCallback != null) {
            loadCallback.onLoadFinished();
        }
    }

    private void dispatchRefreshed(Map<ListAdapter, Boolean> loaded) {
        RefreshCallback refreshCallback = this.refreshCallback;
        if(refreshCallback != null) {
            refreshCallback.onRefreshed(loaded);
        }
    }

    private void dispatchRefreshFinished() {
        RefreshCallback refreshCallback = this.refreshCallback;
        if(refreshCallback != null) {
            refreshCallback.onRefreshFinished();
        }
    }

    @Override
    public void clear() {
        // Swaps in a null cursor, which closes the old one, then clears the section; a
        // CursorAdapter that is also Clearable gets both, and a RecommendListAdapter gets onReset
        // only when it is not Clearable.
        for (int i = 0; i < sectionAdapters.length; i++) {
            if(sectionAdapters[i] instanceof CursorAdapter){
                ((CursorAdapter) sectionAdapters[i]).changeCursor(null);
            }
            if(sectionAdapters[i] instanceof Clearable){
                ((Clearable) sectionAdapters[i]).clear();
            } else if(sectionAdapters[i] instanceof RecommendListAdapter){
                ((RecommendListAdapter) sectionAdapters[i]).onReset();
            }
        }
    }

    @Override
    public void onViewReady(final View view) {
        // Super runs first, then every ViewCallback section receives the same view, in slot order.
        super.onViewReady(view);

        for (ListAdapter adapter : sectionAdapters) {
            if(adapter instanceof ViewCallback) {
                ((ViewCallback) adapter).onViewReady(view);
            }
        }
    }

    @Override
    public void onStart() {
        // Walks every slot in ordinal order, not sectionOrder, so spacers are included and the
        // slot's own type decides enabling without going through sectionOf; currentDay may still
        // be null here.
        for(final SectionType type : SectionType.values()) {
            final ListAdapter adapter = sectionAdapters[type.ordinal()];
            if(adapter == null) {
                continue;
            }
            setAdapterEnabled(adapter, isSectionEnabled(type));

            if(adapter instanceof IntegerCallback) {
                ((IntegerCallback)adapter).onValueChanged(currentDay);
            }

            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback)adapter).onStart();
            }
        }
    }

    @Override
    public void onResume() {
        // Only enabled sections with a reload hook are listed, and each is triggered below by
        // exactly one hook, in the priority LifecycleCallback, then Reloadable, then Refreshable.
        List<ListAdapter> reloadList = new ArrayList<>();
        for (SectionType section : sectionOrder) {
            ListAdapter adapter = sectionAdapters[section.ordinal()];
            if(adapter == null || !isSectionEnabled(sectionOf(adapter))) {
                continue;
            }

            if(adapter instanceof IntegerCallback) {
                ((IntegerCallback)adapter).onValueChanged(currentDay);
            }

            if(adapter instanceof LifecycleCallback) {
                reloadList.add(adapter);
            } else if(adapter instanceof Reloadable) {
                reloadList.add(adapter);
            } else if(adapter instanceof Refreshable) {
                reloadList.add(adapter);
            }
        }

        // With nothing to reload, no waiter is installed, so the previous listener stays and no
        // RefreshCallback call is made.
        if(reloadList.isEmpty()) {
            return;
        }

        // Held weakly so the waiter and main-thread callbacks do not keep this adapter alive; each
        // callback does nothing once it has been collected.
        final WeakReference<HomeListAdapter> adapterRef = new WeakReference<HomeListAdapter>(this);
        final AdapterLoadWaiter waiter = new AdapterLoadWaiter(mainHandler, reloadList) {
            @Override
            protected void onFinished(boolean abort) {
                super.onFinished(abort);
                HomeListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    // clearAdapterListener clears the field only while this waiter is still the
                    // current listener, so a newer waiter installed by a later onResume or onStop
                    // stays in place.
                    adapter.clearAdapterListener(this);
                }
            }

            @Override
            protected void onAllLoaded(Map<ListAdapter, Boolean> loaded) {
                super.onAllLoaded(loaded);
                HomeListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.dispatchRefreshed(loaded);
                }
            }
        };

        // The waiter is installed and its result callback registered before any reload is
        // triggered, so events forwarded through onAdapterAttached, onAdapterChanged and
        // onAdapterDetached during the reload calls below already reach it; the previous waiter
        // gets onAdapterDetached first.
        replaceAdapterListener(waiter);
        waiter.awaitThenCallback(new AdapterLoadWaiter.ResultCallback() {
            @Override
            public void onResult(boolean abort) {
                // An aborted wait skips onRefreshFinished, unlike onStop, which reports
                // onLoadFinished either way.
                if(abort) {
                    return;
                }

                HomeListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.dispatchRefreshFinished();
                }
            }
        });

        for (ListAdapter adapter : reloadList) {
            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback)adapter).onResume();
            } else if(adapter instanceof Reloadable) {
                ((Reloadable)adapter).reload();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable)adapter).refresh2();
            }
        }
    }

    /**
     * Double-checked: the unlocked test skips the lock when already paused, and the locked test
     * stops two callers from both pausing. The first tag wins, e.g. pauseUpdates("moveToDay") then
     * pauseUpdates("moveToTodo") leaves pauseTag at "moveToDay".
     */
    public void pauseUpdates(String tag) {
        if(!updatesEnabled) {
            return;
        }

        synchronized (this) {
            if(!updatesEnabled) {
                return;
            }
            // SelectionCallback sections are told selection ended; resumeUpdates sends them the
            // matching onSelectionStart.
            for (ListAdapter adapter : sectionAdapters) {
                if(adapter != null && adapter instanceof SelectionCallback) {
                    ((SelectionCallback)adapter).onSelectionEnd();
                }
            }
            this.pauseTag = tag;
            this.updatesEnabled = false;
        }
    }

    /**
     * The outgoing listener gets onAdapterDetached before it is replaced, so forwarded adapter
     * events go to at most one waiter at a time.
     */
    private synchronized void replaceAdapterListener(ListAdapterListener adapterListener) {
        ListAdapterListener listener = this.adapterListener;
        if(listener != null) {
            listener.onAdapterDetached();
        }
        this.adapterListener = adapterListener;
    }

    /**
     * Compares against the current listener, so a finished waiter can only remove itself.
     */
    private synchronized void clearAdapterListener(ListAdapterListener adapterListener) {
        ListAdapterListener listener = this.adapterListener;
        if(listener != null && listener.equals(adapterListener)) {
            this.adapterListener = null;
        }
    }

    @Override
    public void onAdapterAttached(ListAdapter adapter) {
        // Reads the field once, so a concurrent replace or clear cannot null it between check and
        // call; all three forwarding methods do nothing while no waiter is installed.
        ListAdapterListener listener = adapterListener;
        if(listener != null) {
            listener.onAdapterAttached(adapter);
        }
    }

    @Override
    public void onAdapterDetached() {
        ListAdapterListener listener = adapterListener;
        if(listener != null) {
            listener.onAdapterDetached();
        }
    }

    @Override
    public void onAdapterChanged(ListAdapter adapter) {
        ListAdapterListener listener = adapterListener;
        if(listener != null) {
            listener.onAdapterChanged(adapter);
        }
    }

    public void resumeUpdates(String tag) {
        if(updatesEnabled) {
            return;
        }

        synchronized (this) {
            if(updatesEnabled) {
                return;
            }

            String pauseTag = this.pauseTag;
            // A non-matching tag leaves updates paused: after pauseUpdates("moveToDay"),
            // resumeUpdates("moveToTodo") returns without any change, while a null pauseTag
            // accepts any tag.
            if(pauseTag != null && !pauseTag.equals(tag)) {
                return;
            }

            for (ListAdapter adapter : sectionAdapters) {
                if(adapter != null && adapter instanceof SelectionCallback) {
                    ((SelectionCallback)adapter).onSelectionStart();
                }
            }
            this.updatesEnabled = true;
            this.pauseTag = null;
        }
    }

    @Override
    public void onStop() {
        // Same collection as onResume, but without the Reloadable branch, so a section that is
        // only Reloadable is not triggered on stop.
        List<ListAdapter> loadInfoList = new ArrayList<>();
        for (SectionType section : sectionOrder) {
            ListAdapter adapter = sectionAdapters[section.ordinal()];
            if(adapter == null || !isSectionEnabled(sectionOf(adapter))) {
                continue;
            }

            if(adapter instanceof IntegerCallback) {
                ((IntegerCallback)adapter).onValueChanged(currentDay);
            }

            if(adapter instanceof LifecycleCallback) {
                loadInfoList.add(adapter);
            } else if(adapter instanceof Refreshable) {
                loadInfoList.add(adapter);
            }
        }

        if(loadInfoList.isEmpty()) {
            return;
        }

        final WeakReference<HomeListAdapter> adapterRef = new WeakReference<HomeListAdapter>(this);
        AdapterLoadWaiter waiter = new AdapterLoadWaiter(mainHandler, loadInfoList) {
            @Override
            protected void onFinished(boolean abort) {
                super.onFinished(abort);
                HomeListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.clearAdapterListener(this);
                }
            }

            @Override
            protected void onAllLoaded(Map<ListAdapter, Boolean> loaded) {
                super.onAllLoaded(loaded);
                HomeListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.dispatchLoaded(loaded);
                }
            }
        };

        replaceAdapterListener(waiter);
        // Reports onLoadFinished even when the wait was aborted.
        waiter.awaitThenCallback(new AdapterLoadWaiter.ResultCallback() {
            @Override
            public void onResult(boolean abort) {
                HomeListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.dispatchLoadFinished();
                }
            }
        });

        // LifecycleCallback sections get onStop and the others refresh2, the same split
        // navigateToDay uses to make a schedule section load more.
        for (ListAdapter adapter : loadInfoList) {
            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback)adapter).onStop();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable)adapter).refresh2();
            }
        }
    }

    @Override
    public void onToggled(boolean end) {
        // Pushes currentDay to the enabled IntegerCallback sections first, then toggles the
        // ToggleCallback ones in sectionOrder, so each toggled section already sees the current
        // day.
        List<ListAdapter> adapterList = new ArrayList<ListAdapter>();
        for(SectionType section : sectionOrder) {
            ListAdapter adapter = sectionAdapters[section.ordinal()];
            if(adapter == null || !isSectionEnabled(sectionOf(adapter))) {
                continue;
            }

            if(adapter instanceof IntegerCallback) {
                ((IntegerCallback)adapter).onValueChanged(currentDay);
            }

            if(adapter instanceof ToggleCallback) {
                adapterList.add(adapter);
            }
        }

        if(adapterList.isEmpty()) {
            return;
        }

        for(ListAdapter adapter : adapterList) {
            if(adapter instanceof ToggleCallback) {
                ((ToggleCallback)adapter).onToggled(end);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // index is the running total of getCount over non-null slots in ordinal order, handed to
        // each ScrollableSectionIndexer before super notifies; e.g. DUMMY_1 with 1 item and
        // BEFORE_SCHEDULE with 10 give TODAY_SCHEDULE an index of 11.
        int index = 0;

        for(ListAdapter adapter : sectionAdapters) {
            if(adapter == null) {
                continue;
            }
            if(adapter instanceof ScrollableSectionIndexer) {
                ((ScrollableSectionIndexer)adapter).onSectionScrolled(index);
            }

            index += adapter.getCount();
        }

        super.notifyDataSetChanged();
    }


    @Override
    public void onValueChanged(Integer newValue) {
        // Only stored; sections see it at the next onStart, onResume, onStop or onToggled.
        this.currentDay = newValue;
    }

    /**
     * Returns true once the scroll is applied or the target schedule section accepts moveToDay,
     * and false when it cannot scroll yet; for today a false result may be followed by a retry 200
     * ms later. Setting pendingDay first makes an older retry, whether for another day or for the
     * task section, stop at its check.
     */
    public boolean navigateToDay(final int julianDay, final boolean smoothScroll) {
        final int TODAY = DateTimeUtil.getTodayJulianDay();

        // This is a class-wide lock, shared by all instances, and it guards pendingDay.
        // Setting pendingDay stops any pending task retry chain, so its pause is lifted here.
        synchronized (HomeListAdapter.class) {
            pendingDay = julianDay;
        }
        // Lifts a pause left by navigateToTask; a "moveToDay" pause from an earlier call stays,
        // since the tags differ.
        resumeUpdates("moveToTodo");

        if(julianDay == TODAY) {
            CaptionNoteAdapter todayAdapter = null;

            ListAdapter adapter = sectionAdapters[SectionType.TODAY_SCHEDULE.ordinal()];
            if(adapter instanceof CaptionNoteAdapter) {
                todayAdapter = (CaptionNoteAdapter)adapter;
            }

            // Null when the section is absent, as in TASK or DIARY modes, or has no start
            // position; then nothing scrolls and nothing is paused.
            Integer todayPos= todayAdapter != null ? todayAdapter.getStartPosition(): null;
            if(todayPos == null) {
                return false;
            }

            // 当日セクションへスクロールするため、アダプタ読み込み・更新を一時停止
            pauseUpdates("moveToDay");

            // Lists the earlier and later schedule sections that cannot load more and have a
            // trigger hook; today's position is applied only once this list is empty.
            List<SectionedTimeAdapter> loadInfoList = new ArrayList<SectionedTimeAdapter>();

            SectionType[] sections = {
                    SectionType.BEFORE_SCHEDULE,
                    SectionType.AFTER_SCHEDULE,
            };
            for(SectionType section : sections) {
                ListAdapter secAdapter = sectionAdapters[section.ordinal()];
                if (secAdapter instanceof SectionedTimeAdapter) {
                    SectionedTimeAdapter schedAdapter = (SectionedTimeAdapter)secAdapter;
                    if (!schedAdapter.canLoadMore()) {
                        if(secAdapter instanceof LifecycleCallback) {
                            loadInfoList.add(schedAdapter);
                        } else if(secAdapter instanceof Refreshable) {
                            loadInfoList.add(schedAdapter);
                        }
                    }
                }
            }

            // 終了
            if(loadInfoList.isEmpty()) {
                // Smooth scrolling clears the display option at today's position and a jump
                // applies it; the pause is lifted in a posted task, so it runs after the work
                // already queued on the main thread.
                if(smoothScroll) {
                    clearDisplayOption(todayPos);
                } else {
                    applyDisplayOption(todayPos);
                }
                final WeakReference<HomeListAdapter> adapterRef = new WeakReference<HomeListAdapter>(this);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        HomeListAdapter adapter = adapterRef.get();
                        if (adapter != null) {
                            adapter.resumeUpdates("moveToDay");
                        }
                    }
                });
                return true;
            }

            // Busy sections are left to finish loading; the others that still cannot load more are
            // triggered through onStop or refresh2.
            for(SectionedTimeAdapter secAdapter : loadInfoList) {
                if(secAdapter.isBusy()) {
                    continue;
                }
                if(!secAdapter.canLoadMore()) {
                    if(secAdapter instanceof LifecycleCallback) {
                        ((LifecycleCallback) secAdapter).onStop();
                    } else {
                        secAdapter.refresh2();
                    }
                }
            }
            final WeakReference<HomeListAdapter> adapterRef = new WeakReference<HomeListAdapter>(this);
            // Retries the whole navigation after 200 ms only while pendingDay still equals this
            // day, so a later navigateToDay for another day or a navigateToTask ends the chain.
            // Each retry re-enters with updates still paused under "moveToDay", so its
            // pauseUpdates call changes nothing.
            final Runnable proc = new Runnable() {
                @Override
                public void run() {
                    HomeListAdapter adapter = adapterRef.get();
                    if (adapter != null) {
                        synchronized (HomeListAdapter.class) {
                            Integer pendingDay = adapter.getPendingDay();
                            if (!(pendingDay != null && pendingDay.equals(julianDay))) {
                                return;
                            }
                        }
                        adapter.navigateToDay(julianDay, smoothScroll);
                    }
                }
            };
            mainHandler.postDelayed(proc, 200);
            return false;
        }

        SectionType section;
        // Other days go to one schedule section, e.g. TODAY - 3 targets BEFORE_SCHEDULE and TODAY
        // + 3 targets AFTER_SCHEDULE; this path neither pauses updates nor retries.
        if(julianDay < TODAY) {
            section = SectionType.BEFORE_SCHEDULE;
        } else {
            section = SectionType.AFTER_SCHEDULE;
        }

        SectionType[] sections = {
                SectionType.BEFORE_SCHEDULE,
                SectionType.AFTER_SCHEDULE,
        };
        // The opposite schedule section, if it is a PeriodLoadingAdapter that cannot load more, is
        // triggered to load before the target section moves.
        for(SectionType sec : sections) {
            if(sec.equals(section)) {
                continue;
            }
            ListAdapter secAdapter = sectionAdapters[sec.ordinal()];
            if (!(secAdapter instanceof PeriodLoadingAdapter)) {
                continue;
            }
            PeriodLoadingAdapter schedAdapter = (PeriodLoadingAdapter)secAdapter;
            if (!schedAdapter.canLoadMore()) {
                if(secAdapter instanceof LifecycleCallback) {
                    ((LifecycleCallback) secAdapter).onStop();
                } else if(secAdapter instanceof Refreshable) {
                    ((Refreshable) secAdapter).refresh2();
                }
            }
        }

        // The result is the target section's moveToDay result; an empty slot or one that is not a
        // SectionedTimeAdapter gives false.
        ListAdapter secAdapter = sectionAdapters[section.ordinal()];
        if (!(secAdapter instanceof SectionedTimeAdapter)) {
            return false;
        }
        SectionedTimeAdapter schedAdapter = (SectionedTimeAdapter)secAdapter;
        if (schedAdapter.moveToDay(julianDay, smoothScroll)) {
            return true;
        }
        return false;
    }

    /**
     * Read by the retry runnables inside the class lock.
     */
    protected Integer getPendingDay() {
        return pendingDay;
    }

    /**
     * Goes through the today branch of navigateToDay, with its pause and 200 ms retries.
     */
    public boolean navigateToToday(boolean smoothScroll) {
        return navigateToDay(DateTimeUtil.getTodayJulianDay(), smoothScroll);
    }

    /**
     * Follows the today branch of navigateToDay for the TASK section's start position, under the
     * "moveToTodo" tag; its own retries continue only while pendingDay stays null, and a
     * "moveToTodo" pause from an earlier call is left in place.
     */
    public boolean navigateToTask(boolean smoothScroll) {
        Integer todoPos = null;

        // Clearing pendingDay stops any pending day retry chain, so its pause is lifted here.
        synchronized (HomeListAdapter.class) {
            pendingDay = null;
        }
        resumeUpdates("moveToDay");

        ListAdapter adapter = sectionAdapters[SectionType.TASK.ordinal()];
        if(adapter instanceof TaskCursorAdapter) {
            todoPos = ((TaskCursorAdapter)adapter).getStartPosition();
        } else if (adapter instanceof TaskSectionAdapter) {
            todoPos = ((TaskSectionAdapter)adapter).getStartPosition();
        }

        // An empty TASK slot or a null start position returns false before anything is paused.
        if(todoPos == null) {
            return false;
        }

        // todoセクションへスクロールするため、アダプタ読み込み・更新を一時停止
        pauseUpdates("moveToTodo");

        List<SectionedTimeAdapter> loadInfoList = new ArrayList<SectionedTimeAdapter>();

        SectionType[] sections = {
                SectionType.BEFORE_SCHEDULE,
                SectionType.AFTER_SCHEDULE,
        };
        for(SectionType section : sections) {
            ListAdapter secAdapter = sectionAdapters[section.ordinal()];
            if (secAdapter instanceof SectionedTimeAdapter) {
                SectionedTimeAdapter schedAdapter = (SectionedTimeAdapter)secAdapter;
                if (!schedAdapter.canLoadMore()) {
                    if(secAdapter instanceof LifecycleCallback) {
                        loadInfoList.add(schedAdapter);
                    } else if(secAdapter instanceof Refreshable) {
                        loadInfoList.add(schedAdapter);
                    }
                }
            }
        }

        // 終了
        if(loadInfoList.isEmpty()) {
            if(smoothScroll) {
                clearDisplayOption(todoPos);
            } else {
                applyDisplayOption(todoPos);
            }

            final WeakReference<HomeListAdapter> adapterRef = new WeakReference<HomeListAdapter>(this);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    HomeListAdapter adapter = adapterRef.get();
                    if (adapter != null) {
                        adapter.resumeUpdates("moveToTodo");
                    }
                }
            });
            return true;
        }

        for(SectionedTimeAdapter secAdapter : loadInfoList) {
            if(secAdapter.isBusy()) {
                continue;
            }
            if(!secAdapter.canLoadMore()) {
                if(secAdapter instanceof LifecycleCallback) {
                    ((LifecycleCallback) secAdapter).onStop();
                } else {
                    secAdapter.refresh2();
                }
            }
        }

        final WeakReference<HomeListAdapter> adapterRef = new WeakReference<HomeListAdapter>(this);
        // Retries after 200 ms unless navigateToDay has since set pendingDay; each retry finds
        // updates already paused under "moveToTodo", so its pauseUpdates call changes nothing.
        final Runnable proc = new Runnable() {
            @Override
            public void run() {
                HomeListAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    synchronized (HomeListAdapter.class) {
                        if(adapter.getPendingDay() != null) {
                            return;
                        }
                    }
                    adapter.navigateToTask(smoothScroll);
                }
            }
        };
        mainHandler.postDelayed(proc, 200);
        return false;
    }

    /**
     * 最初に見つかったレコメンドListAdapterに通知する
     */
    public void onResumeRecommend() {
        // createContents puts a RecommendListAdapter only in the RECOMMEND slot, so that section,
        // when present, is the one notified.
        if (this.sectionAdapters != null) {
            for (int i = 0; i < sectionAdapters.length; i++) {
                if(sectionAdapters[i] != null && sectionAdapters[i] instanceof RecommendListAdapter){
                    ((RecommendListAdapter) sectionAdapters[i]).onShown();
                }else{
                    continue;
                }
                break;
            }
        }

    }

    /**
     * 最初に見つかったレコメンドListAdapterに通知する
     */
    public void onPauseRecommend() {
        // onReset is the same call clear() makes for a RecommendListAdapter that is not Clearable.
        if (this.sectionAdapters != null) {
            for (int i = 0; i < sectionAdapters.length; i++) {
                if(sectionAdapters[i] != null && sectionAdapters[i] instanceof RecommendListAdapter){
                    ((RecommendListAdapter) sectionAdapters[i]).onReset();
                }else{
                    continue;
                }
                break;
            }
        }

    }

}
