/*
 * Shows the events of one mode as a single time list, with a filter selector beside it, a
 * sticky-header calendar list and a small toolbar. onCreateView inflates the layout, wires the
 * listeners and installs a ModeListAdapter for the mode's first filter. Choosing a filter in the
 * selector rebuilds that adapter, and date changes flow from updateDate to all three lists. The
 * show mode and the page select mode are kept inside single-entry arrays through paired getters
 * and setters. The lazily cached detail flag and the mode info survive recreation through the
 * saved-state bundle.
 */
package agenda.refill;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agreement.ContentViewBinder;
import app.analytics.FlurryTracker;
import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.astro.DateTimeUtil;
import app.astro.ViewScaler;
import calendar.model.EventKind;
import calendar.model.EventSource;
import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarItem;
import db.CalendarSystem;
import app.calendar.view2.EventItem;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import app.mode.ModeManager;
import api.model.EventCounter;
import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.LifecycleCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.calendar.query.CalendarQuery;
import app.recommend.CompositeAdapter;
import app.recommend.ModeFilterAdapter;
import app.recommend.ModeListAdapter;
import app.recommend.SelectorListAdapter;
import app.settings.ToolbarAction;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import types.Placement;
import app.util.AppUtils;
import app.util.CompareUtils;
import app.util.TzDateTime;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.MainActivity;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.events.ViewTag;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.mode.data.ModeInfo.ModeFilter;
import com.quatefen.open.mode.data.ModeInfo.ModeFilterType;
import com.quatefen.open.view.TimeviewListView;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;
import com.quatefen.sdk_ui.widget.JTextView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * モード別の予定タイムビューを表すリフィル.
 *
 */
public class ModeTimeviewRefillFragment extends BaseTimeviewFragment implements ChangeListener, View.OnClickListener,
        View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RefillListenerB, FillableController {

    /**
     * Simple class name, returned by getLogTag for logging.
     */
    private static final String className = ModeTimeviewRefillFragment.class.getSimpleName();

    /**
     * The only page select mode this refill allows. getPageSelectModes returns this shared array
     * itself, so callers must not write into it.
     */
    private final static PageSelectMode[] filterTypes = new PageSelectMode[] {PageSelectMode.FILTER};

    private GestureDetectRelativeLayout gestureContainer;
    private LinearLayout selectorContainer;
    private FrameLayout mainContainer;
    private LinearLayout customHeader;
    private JTextView customHeaderTitle;
    private LinearLayout header;
    private JTextView headerTitle;
    private View calendarContainer;
    private View listContainer;
    private View subListContainer;
    private JStickyHeaderListView calendarList;
    private JStickyHeaderListView pageSelector;
    private TimeviewListView secondaryList;
    private JToolbarButton menuToday;
    private JToolbarButton menuTomorrow;
    private JToolbarButton menuCalendar;
    private JToolbarButton menuSelector;
    private JToolbarButton menuAdd;
    private JToolbarButton menuBack;
    /**
     * Set in onCreateView in the same order as the ToolbarItem array there. It is read both by the
     * touch listener for hit testing and by onChanged2 for recoloring.
     */
    private JToolbarButton[] toolbarButtons = null;
    /**
     * Null means not resolved yet. isShowEventDetail fills it from the base class on first use,
     * and onSaveInstanceState writes it out only once it is non-null.
     */
    private Boolean showEventDetail = null;

    /**
     * Copied into every ModeListAdapter through setLoading, both when one is created and when
     * setEmphasized is called later.
     */
    private boolean emphasized;
    /**
     * The mode whose filters and events this refill shows. onCreateView may replace it with the
     * copy saved under "extras_mode_info".
     */
    private ModeInfo modeInfo;

    /**
     * コンストラクタ.
     *
     * @param service 汎用タスクスレッド
     */
    public ModeTimeviewRefillFragment(ExecutorService service, EventManager eventManager, ModeInfo modeInfo) {
        super(service, eventManager);
        // Kept for onCreateView, which uses its filters to build the first list adapter; it is
        // restored from saved state there when present.
        this.modeInfo = modeInfo;
    }

    /**
     * Derives the current filter from the secondary list's adapter instead of storing it, so it
     * stays in step with onItemClick. It returns null before the view exists or when the adapter
     * is not a ModeListAdapter.
     */
    private ModeFilter getSelectedFilter() {
        StickyListHeadersAdapter adapter = null;
        if (secondaryList != null) {
            adapter = secondaryList.getAdapter();
            if (adapter instanceof ModeListAdapter) {
                return ((ModeListAdapter) adapter).getModeFilter();
            }
        }
        return null;
    }

    /**
     * Opens the event editor prefilled for the selected filter. It stops silently if the mode has
     * no ids, if the first id does not resolve to a calendar, or if no filter is selected.
     */
    private void openAddEvent() {
        Context context = getHostFragment().getContext();
        List<Long> calendarIds = ModeManager.getInstance(context).getEventIdsOf(modeInfo);
        if (calendarIds == null || calendarIds.size() == 0) {
            return;
        }
        // Only the first id in the list is used as the target calendar.
        QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(context, calendarIds.get(0));

        if (calendar == null) {
            return;
        }

        ModeFilter modeFilter = getSelectedFilter();
        if (modeFilter == null) {
            return;
        }

        ArrayList<ViewTag> tags = null;
        String recurrenceRule = null;
        String eventColor = null;
        Long countUpBase = null;
        // Outside the home filter, the new event carries the filter's tag under a fresh random
        // content id.
        if (modeFilter.isNotHome()) {
            tags = new ArrayList<>();
            ViewTag tag = new ViewTag();
            tag.tag = modeFilter.tag;
            tag.contentId = AppUtils.randomToken();
            tags.add(tag);
        }
        if (modeFilter.isBirthdayOrAnniversaryFilter()) {
            recurrenceRule = modeFilter.getRecurrenceRule();
        }
        // Birthday and anniversary filters prefill the counter color and its base from the
        // filter's default counter state.
        if (modeFilter.isBirthdayOrAnniversary()) {
            EventCounter eventCounter = modeFilter.createDefaultState();
            eventColor = eventCounter.colorId;
            countUpBase = eventCounter.downSinceAgo;
        }

        EventKind kind = EventKind.SCHEDULE;

        Fragment fragment = getHostFragment();
        FragmentActivity activity = fragment.getActivity();
        CalendarId calendarId = new CalendarId(calendar);

        // The editor is launched only when the host activity is MainActivity; under any other host
        // the method returns without doing anything.
        if(activity instanceof MainActivity) {
            Intent intent = new Intent(activity, EventEditActivity.class);
            final TzDateTime now = new TzDateTime();
            now.setNow();

            ViewEvent e = new ViewEvent();
            e.calendarId = calendarId.number;

            e.kind = kind.value();
            // kind is fixed to SCHEDULE above, so this branch always runs and the start day
            // becomes today's Julian day in the local UTC offset.
            if (!EventKind.TASK.equals(kind)) {
                e.beginDay = TzDateTime.getJulianDayWithOffset(now.getMillis(false), now.utcOffset);
            }
            e.eventStatus = CalendarSystem.GREGORIAN.value();

            //イベントの生成元種別
            e.type = EventSource.QUATEFEN_EVENTS.value();
            e.beginTz = TzDateTime.getSystemZoneId();
            e.tags = tags;
            e.rrule = recurrenceRule;
            e.counterColor = eventColor;
            e.counterAgo = countUpBase;

            intent.putExtra("calendar_id", calendarId);
            intent.putExtra("arg_event_base", e);
            intent.putExtra("arg_event_kind", kind.value());
            intent.putExtra("mode_info", modeInfo);
            intent.putExtra("mode_filter", modeFilter);

            // The result comes back to the host fragment under request code 4, not to this refill.
            fragment.startActivityForResult(intent, 4);
        }
    }

    /*================================================================================
    ビューフラッグメント処理
    ================================================================================*/

    /**
     * ペインの切替可否を返す.
     *
     * @param nextMode 次のモード
     * @return 切替可否
     */
    @Override
    protected boolean canSwitchPane(ShowMode nextMode) {
        // Pane switching is refused until the main container has been laid out. Before the first
        // layout pass its height is 0.
        View mainContainer = getMainContainer();
        if (mainContainer != null && mainContainer.getHeight() > 0) {
            return super.canSwitchPane(nextMode);
        }
        return false;
    }

    @Override
    protected void setPageSelectMode(PageSelectMode selectMode) {
        // Any mode outside getPageSelectModes is replaced by the first allowed one, here FILTER.
        PageSelectMode[] modes = getPageSelectModes();
        if (!CompareUtils.containsValue(selectMode, modes)) {
            selectMode = modes[0];
        }
        super.setPageSelectMode(selectMode);
    }

    /**
     * 状態を保存
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreateView.
        super.onSaveInstanceState(outState);
        if(modeInfo != null) {
            outState.putParcelable("extras_mode_info", modeInfo);
        }
        if (showEventDetail != null) {
            outState.putBoolean("extras_show_event_detail", showEventDetail);
        }
    }

    /**
     * リストモードを設定する.
     *
     * @param listMode リストモード
     */
    @Override
    protected void setShowMode(ShowMode listMode) {
        // Coerces the requested mode to an available one. Because the only available mode is
        // TIMELIST, every call ends up setting TIMELIST.
        ShowMode[] modes = getAvailableModes();
        if (!CompareUtils.containsValue(listMode, modes)) {
            listMode = modes[0];
        }
        super.setShowMode(listMode);
    }

    /**
     * Stores the flag for later adapters and pushes it to the current ModeListAdapter at once.
     */
    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;

        StickyListHeadersAdapter adapter = null;
        if (secondaryList != null) {
            adapter = secondaryList.getAdapter();
            if (adapter instanceof ModeListAdapter) {
                ((ModeListAdapter) adapter).setLoading(emphasized);
            }
        }
    }

    /**
     * Advances to the entry whose ordinal is one past the current mode's, and falls back to index
     * 0 when none matches. getPageSelectMode yields only FILTER or null, and the array holds only
     * FILTER, so this always selects FILTER.
     */
    protected void cycleFilterType() {
        PageSelectMode[] array = getPageSelectModes();
        PageSelectMode mode = getPageSelectMode();
        int order = mode == null ? 0 : mode.ordinal()+1;
        int o = 0;
        for (PageSelectMode a : array) {
            if (a.ordinal() == order) {
                o = order;
                break;
            }
        }
        setPageSelectMode(array[o]);
    }

    /*================================================================================
    ビューフラッグメント処理
    ================================================================================*/

    /**
     * ビューを生成する.
     *
     * @param context コンテキスト
     * @param savedInstanceState 保存された状態
     * @return ビュー
     */
    @Override
    public View onCreateView(Context context, Bundle savedInstanceState) {
        // The saved state is read before the views are bound, so the restored modeInfo is the one
        // used for the first adapter below.
        View view = LayoutInflater.from(context).inflate(R.layout.refill_specify_timeview, null, false);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("extras_mode_info")) {
                modeInfo = savedInstanceState.getParcelable("extras_mode_info");
            }

            // When a bundle exists but has no detail flag, the flag is forced to false rather than
            // left for the base class to decide.
            showEventDetail = false;
            if (savedInstanceState.containsKey("extras_show_event_detail")) {
                showEventDetail = savedInstanceState.getBoolean("extras_show_event_detail");
            }
        }

        gestureContainer = (GestureDetectRelativeLayout) view.findViewById(R.id.gesture_container);
        selectorContainer = (LinearLayout) view.findViewById(R.id.selector_container);
        mainContainer = (FrameLayout) view.findViewById(R.id.main_container);
        customHeader = (LinearLayout) view.findViewById(R.id.custom_header);
        customHeaderTitle = (JTextView) view.findViewById(R.id.custom_header_title);
        header = (LinearLayout) view.findViewById(R.id.header);
        headerTitle = (JTextView) view.findViewById(R.id.header_title);
        calendarContainer = view.findViewById(R.id.calendar_container);
        listContainer = view.findViewById(R.id.list_container);
        subListContainer = view.findViewById(R.id.sub_list_container);
        calendarList = (JStickyHeaderListView) view.findViewById(R.id.list_calendar);
        pageSelector = (JStickyHeaderListView) view.findViewById(R.id.page_selector);
        menuToday = (JToolbarButton) view.findViewById(R.id.menu_today);
        menuTomorrow = (JToolbarButton) view.findViewById(R.id.menu_tomorrow);
        menuCalendar = (JToolbarButton) view.findViewById(R.id.menu_calendar);
        menuSelector = (JToolbarButton) view.findViewById(R.id.menu_selector);
        menuBack = (JToolbarButton) view.findViewById(R.id.menu_back);
        menuAdd = (JToolbarButton) view.findViewById(R.id.menu_add);
        secondaryList = (TimeviewListView) view.findViewById(R.id.list_secondary);

        //カレンダー詳細表示フラグを初期化する。
        isShowEventDetail();

        // The buttons and infos arrays are matched by index. i is incremented even for missing
        // buttons, which keeps the two arrays aligned.
        final JToolbarButton[] buttons = new JToolbarButton[] {menuToday, menuTomorrow, menuCalendar, menuSelector,menuBack, menuAdd};
        ToolbarItem[] infos = new ToolbarItem[] {
                new ToolbarItem(ToolbarAction.TODAY, R.string.toolbar_today, R.drawable.ic_goto_today),
                new ToolbarItem(ToolbarAction.TOMORROW, R.string.toolbar_tomorrow, R.drawable.ic_goto_today),
                new ToolbarItem(ToolbarAction.CALENDAR, R.string.toolbar_calendar, R.drawable.ic_toolbar_month),
                new ToolbarItem(ToolbarAction.HAMBURGER, R.string.toolbar_select, R.drawable.ic_toolbar_sidelist).setPinned(true),
                new ToolbarItem(ToolbarAction.BACK, R.string.toolbar_back, R.drawable.ic_toolbar_back).setPinned(true),
                new ToolbarItem(ToolbarAction.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_add)};
        this.toolbarButtons = buttons;
        ViewScaler binder = new ContentViewBinder();
        int i = 0;
        for (JToolbarButton button : buttons) {
            if (button != null) {
                button.setOnClickListener(this);
                if (infos[i].visible) {
                    button.setButtonBackground(true);
                }
                button.setToolbarInfo(infos[i]);
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, binder.scaleSize(11.5f));
                // Pinned items that are not marked visible get 4dp padding and the header text
                // color. onChanged2 reapplies that color to the same subset when the theme
                // changes.
                if (!button.getToolbarInfo().visible && button.getToolbarInfo().pinned) {
                    button.setPadding(Integer.valueOf((int)ThemeManager.getInstance().getLayout().dpToPx(4f)));
                    button.setIconColor(ThemeManager.getInstance().getPalette().getCalendarHeaderTextColor());
                }
            }
            i++;
        }

        if (header != null) {
            header.setOnClickListener(this);
        }
        if (menuCalendar != null) {
            menuCalendar.setOnLongClickListener(this);
        }
        if (menuSelector != null) {
            menuSelector.setOnLongClickListener(this);
        }
        if (menuToday != null) {
            menuToday.setOnLongClickListener(this);
        }
        if (menuAdd != null) {
            // The add button starts hidden. updateToolbarVisibility shows it only once a filter is
            // selected.
            menuAdd.setVisibility(View.GONE);
        }
        if (pageSelector != null) {
            pageSelector.setOnItemClickListener(this);
            pageSelector.setOnItemLongClickListener(this);
            pageSelector.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // A touch-driven scroll turns on the selector adapter's load checking, and
                    // every scroll callback then asks it to auto-load if needed.
                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                        StickyListHeadersAdapter adapter = pageSelector.getAdapter();
                        if (adapter instanceof SelectorListAdapter) {
                            ((SelectorListAdapter) adapter).getSelectorAdapter().setLoadCheckEnabled(true);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    StickyListHeadersAdapter adapter = pageSelector.getAdapter();
                    if (adapter instanceof SelectorListAdapter) {
                        ((SelectorListAdapter) adapter).getSelectorAdapter().autoLoadIfNeeded();
                    }
                }
            });
        }
        if (secondaryList != null) {
            ModeFilter modeFilter = null;
            // The list starts on the mode's first filter. If the mode has no filters it starts
            // with a null filter, and the add button then stays hidden.
            if(modeInfo != null && modeInfo.filters != null && modeInfo.filters.size() > 0) {
                modeFilter = modeInfo.filters.get(0);
            }
            ModeListAdapter adapter = new ModeListAdapter(context, modeInfo, modeFilter);
            adapter.setFragment(getHostFragment());
            adapter.onViewReady(secondaryList);
            adapter.setLoading(emphasized);
            secondaryList.setAdapter(adapter);
            // A placeholder empty view is used only when the adapter reports it is refreshable.
            // Otherwise the empty view is cleared.
            if (adapter.isRefreshable()) {
                secondaryList.setEmptyView(adapter.getPlaceholderView());
            } else {
                secondaryList.setEmptyView(null);
            }
            secondaryList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Drag moves outside the time list modes are taken over to leave the
                        // current layout. Moves that start over a visible toolbar button are left
                        // to that button, and the last show mode is restored with a fallback when
                        // it is null. Returning true consumes the event, so the list does not
                        // scroll.
                        case  MotionEvent.ACTION_MOVE:
                            ShowMode layoutMode = getShowMode();
                            if (ShowMode.TIMELIST.equals(layoutMode) || ShowMode.BOTH_LIST_EMPHASIS.equals(layoutMode)) {
                                return false;
                            }
                            Rect rect = new Rect();
                            if (toolbarButtons != null) {
                                int x = Math.round(event.getRawX());
                                int y = Math.round(event.getRawY());
                                for (Button button : toolbarButtons) {
                                    if (button != null && button.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
                                        return false;
                                    }
                                }
                            }
                            ShowMode calendarMode = getLastShowMode();
                            if (ShowMode.BOTH_LIST_EMPHASIS.equals(layoutMode)) {
                                setShowMode(calendarMode == null ? ShowMode.BOTH_LIST_EMPHASIS : calendarMode);
                            } else {
                                setShowMode(calendarMode == null ? ShowMode.TIMELIST : calendarMode);
                            }
                            return true;
                    }
                    return false;
                }
            });
        }

        // Starts on today, then applies the current theme through onChanged2.
        setCurrentDate(new CalendarDate(new TzDateTime(DateTimeUtil.getTodayJulianDay())));
        onChanged2(ThemeManager.getInstance().getController());

        FlurryTracker.getInstance().sendEventWithKeyValues("refill_view", new String[][] {{"refill", "ModeTimeviewRefill"}});
        FlurryTracker.getInstance().sendEventWithKeyValues("mode_view", new String[][] {{"mode", modeInfo.name}});
        return view;
    }

    @Override
    public void refresh() {
        if (calendarList != null) {
            StickyListHeadersAdapter adapter = calendarList.getAdapter();
            if (adapter instanceof Clearable) {
                ((Clearable)adapter).clear();
            }
        }
        if (pageSelector != null) {
            StickyListHeadersAdapter adapter = pageSelector.getAdapter();
            if (adapter instanceof Clearable) {
                ((Clearable)adapter).clear();
            }
        }
        if (secondaryList != null) {
            secondaryList.setEmptyView(null);
            StickyListHeadersAdapter adapter = secondaryList.getAdapter();
            if (adapter instanceof Clearable) {
                ((Clearable)adapter).clear();
            }
        }
    }

    @Override
    public void updateHeader() {
        // The date header is always hidden here. The custom title shows modeInfo.headerTitle and
        // is gone when that title is empty.
        super.updateHeader();
        if (customHeaderTitle != null) {
            if (TextUtils.isEmpty(modeInfo.headerTitle)) {
                customHeaderTitle.setVisibility(View.GONE);
            } else {
                customHeaderTitle.setVisibility(View.VISIBLE);
            }
            customHeaderTitle.setText(modeInfo.headerTitle);
        }
        if (header != null) {
            header.setVisibility(View.GONE);
        }

    }

    @Override
    public void refresh(Object... params) {
        // Steps to the next show mode value and wraps to the minimum past the maximum. For
        // example, if the maximum value is 3, then 3 + 1 = 4 wraps to the minimum. A null mode
        // starts from value 0. Any result outside the available modes falls back to the first one,
        // so with only TIMELIST available the outcome is always TIMELIST.
        ShowMode mode = getShowMode();
        int value = mode == null ? 0 : mode.value()+1;
        mode = ShowMode.valueOfSelf(value > ShowMode.getMaxValue() ? ShowMode.getMinValue() : value);

        ShowMode newMode = null;
        ShowMode[] filters = getAvailableModes();
        if (CompareUtils.containsValue(mode, filters)) {
            newMode = mode;
        }
        if (newMode == null) {
            newMode = filters[0];
        }

        setShowMode(newMode);
    }

    /**
     * フィルタタイプを取得する.
     *
     * @return フィルタタイプ
     */
    @Override
    protected PageSelectMode getPageSelectMode() {
        // Values outside the allowed array are reported as null, so callers only ever see FILTER
        // or null.
        PageSelectMode mode = super.getPageSelectMode();
        if (!CompareUtils.containsValue(mode, getPageSelectModes())) {
            return null;
        }
        return mode;
    }

    /**
     * データアダプタを強制リロードする.
     * @param context 呼び出し元アプリケーションコンテキスト
     */
    @Override
    public void refreshAll(Context context) {
        // For each list, a Reloadable adapter is reloaded in preference to a plain refresh. The
        // secondary list is handled only while visible, and a LifecycleCallback adapter takes
        // priority there with onResume.
        if (calendarList != null) {
            StickyListHeadersAdapter adapter = calendarList.getAdapter();
            if (adapter instanceof Reloadable) {
                ((Reloadable)adapter).reload();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if (pageSelector != null) {
            StickyListHeadersAdapter adapter = pageSelector.getAdapter();
            if (adapter instanceof Reloadable) {
                ((Reloadable)adapter).reload();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if (secondaryList != null && secondaryList.getVisibility() == View.VISIBLE) {
            StickyListHeadersAdapter adapter = secondaryList.getAdapter();
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onResume();
            } else if (adapter instanceof Reloadable) {
                ((Reloadable)adapter).reload();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        onChanged2(ThemeManager.getInstance().getController());
    }

    /**
     * リストモードを取得する.
     *
     * @return リストモード
     */
    @Override
    protected ShowMode getShowMode() {
        // As with getPageSelectMode, any mode outside getAvailableModes is reported as null.
        ShowMode mode = super.getShowMode();
        if (!CompareUtils.containsValue(mode, getAvailableModes())) {
            return null;
        }
        return mode;
    }

    /**
     * データアダプタをリフレッシュする.
     * @param context 呼び出し元アプリケーションコンテキスト
     */
    @Override
    public void onRefreshData(Context context) {
        CalendarItem date = getCurrentDate();
        // With no current date it falls back to today's Julian day. Each list receives that day
        // before it refreshes.
        int julianDay = date == null ? DateTimeUtil.getTodayJulianDay() : date.toJulianDay();

        if (customHeaderTitle != null) {
            if (TextUtils.isEmpty(modeInfo.headerTitle)) {
                customHeaderTitle.setVisibility(View.GONE);
            } else {
                customHeaderTitle.setVisibility(View.VISIBLE);
            }
            customHeaderTitle.setText(modeInfo.headerTitle);
        }

        if (header != null) {
            header.setVisibility(View.GONE);
        }
        if (calendarList != null) {
            StickyListHeadersAdapter adapter = calendarList.getAdapter();
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(julianDay);
            }

            if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if (pageSelector != null) {
            StickyListHeadersAdapter adapter = pageSelector.getAdapter();
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(julianDay);
            }
            if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if (secondaryList != null && secondaryList.getVisibility() == View.VISIBLE) {
            StickyListHeadersAdapter adapter = secondaryList.getAdapter();
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(julianDay);
            }
            // Lifecycle-aware adapters get onStart followed directly by onStop instead of
            // refresh2. The same pair is used in onItemClick after a new adapter is installed.
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback)adapter).onStart();
                ((LifecycleCallback)adapter).onStop();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        onChanged2(ThemeManager.getInstance().getController());
    }

    /*================================================================================
    クリックイベントリスナ
    ================================================================================*/

    /**
     * クリックイベントを受信する.
     *
     * @param view ビュー
     */
    @Override
    public void onClick(View view) {
        // A null view maps to -1 and falls through to the default case.
        int viewId = view == null ? -1 : view.getId();
        switch (viewId) {
            case R.id.menu_today:
                ShowMode switchMode = getShowMode();
                // The equivalent split layout is switched to the list-emphasis layout before
                // jumping to a date.
                if (ShowMode.BOTH_EQUIVALENT.equals(switchMode)) {
                    switchMode = ShowMode.BOTH_LIST_EMPHASIS;
                    setShowMode(switchMode);
                }
                moveToDate(null, true, false);
                break;
            case R.id.menu_tomorrow:
                switchMode = getShowMode();
                if (ShowMode.BOTH_EQUIVALENT.equals(switchMode)) {
                    switchMode = ShowMode.BOTH_LIST_EMPHASIS;
                    setShowMode(switchMode);
                }
                // Tomorrow is today's Julian day plus one; for example, day 2460000 becomes
                // 2460001.
                moveToDate(new CalendarDate(new TzDateTime(DateTimeUtil.getTodayJulianDay() + 1)), true, false);
                break;
            case R.id.menu_selector:
                // With a single allowed page select mode this keeps FILTER selected.
                cycleFilterType();
                break;
            case R.id.menu_calendar:
                toggleCalendar();
                break;
            case R.id.menu_back:
                Fragment fragment = this.getHostFragment();
                FragmentActivity activity = fragment.getActivity();
                // Leaves the refill by popping the host activity's fragment back stack.
                activity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.menu_add:
                openAddEvent();
                break;
            default:
                break;
        }
    }

    /**
     * アイテムクリックイベントを受信する.
     *
     * @param parent 呼び出し元レイアウト
     * @param view ビュー
     * @param position アイテムインデックス
     * @param id アイテムID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Calendar rows change the selected date, and in MONTH select mode they also switch the
        // layout first. Filter rows switch the list to that filter.
        Object obj = parent.getItemAtPosition(position);
        if (obj instanceof CalendarItem) {
            PageSelectMode selectMode = getPageSelectMode();
            if (selectMode != null) {
                switch (selectMode) {
                    case MONTH:
                        setShowMode(ShowMode.BOTH_EQUIVALENT);
                        break;
                    default:
                        break;
                }
            }
            selectDate((CalendarItem) obj);
        } else if (obj instanceof ModeFilter) {
            ModeFilter modeFilter = (ModeFilter) obj;
            // Entries of type END_SPACE are ignored and leave the selection unchanged.
            if (modeFilter != null && ModeFilterType.END_SPACE.checkValue(modeFilter)) {
                return;
            }

            if (pageSelector != null) {
                StickyListHeadersAdapter adapter = pageSelector.getAdapter();
                if (adapter instanceof ModeFilterAdapter) {
                    ((ModeFilterAdapter) adapter).setSelectedFilter(modeFilter);
                }
                if (adapter instanceof Refreshable) {
                    ((Refreshable) adapter).refresh2();
                }
            }
            // A fresh ModeListAdapter is built for the chosen filter with the same setup steps as
            // in onCreateView. That only happens while the list is visible, but onFilterChanged
            // below runs either way.
            if (secondaryList != null && secondaryList.getVisibility() == View.VISIBLE) {
                ModeListAdapter adapter = new ModeListAdapter(secondaryList.getContext(), modeInfo, modeFilter);
                adapter.setFragment(getHostFragment());
                adapter.onViewReady(secondaryList);
                adapter.setLoading(emphasized);
                secondaryList.setAdapter(adapter);
                if (adapter.isRefreshable()) {
                    secondaryList.setEmptyView(adapter.getPlaceholderView());
                } else {
                    secondaryList.setEmptyView(null);
                }
                adapter.onStart();
                adapter.onStop();

                // The toolbar is refreshed after the new adapter is set, because add-button
                // visibility depends on getSelectedFilter reading that adapter.
                refreshToolbar();
            }

            onFilterChanged();
        }
    }

    /**
     * アイテム長押しクリックイベントを受信する.
     *
     * @param parent 呼び出し元レイアウト
     * @param view ビュー
     * @param position アイテムインデックス
     * @param id アイテムID
     * @return trueの場合以降のイベント処理は行わない
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Object obj = parent.getItemAtPosition(position);
        if (obj instanceof CalendarItem) {
        } else if (obj instanceof ViewCalendar) {
        }

        return false;
    }

    /**
     * 長押しクリックイベントを受信する.
     *
     * @param view ビュー
     * @return trueの場合チェインした長押しリスナを呼ばない
     */
    @Override
    public boolean onLongClick(View view) {
        // Only the calendar button handles a long press; the other views return false so the
        // normal click handling still applies.
        int viewId = view == null ? -1 : view.getId();
        boolean showEventDetail;
        StickyListHeadersAdapter adapter;
        switch (viewId) {
            case R.id.menu_calendar:
                // The detail flag is inverted, the calendar adapter is notified, and the new value
                // is stored afterwards. fill follows the same steps.
                showEventDetail = !isShowEventDetail();
                if (calendarList != null) {
                    adapter = calendarList.getAdapter();
                    if (adapter instanceof CompositeAdapter) {
                        ((CompositeAdapter) adapter).notifyDataSetChanged();
                    }
                }
                setShowEventDetail(showEventDetail);
                return true;
        }
        return false;
    }

    @Override
    protected boolean isShowEventDetail() {
        // Resolved lazily from the base class on the first call, then served from the field until
        // setShowEventDetail or restore changes it.
        if (showEventDetail == null) {
            showEventDetail = super.isShowEventDetail();
        }
        return showEventDetail;
    }

    /**
     * デザインが変更されたときに呼び出すメソッド.
     */
    @Override
    public void onChanged2(ThemeController controller) {
        // Skips restyling when the theme's raw data equals the bytes cached in the view tag, and
        // otherwise stores the new bytes before restyling. With no view yet, nothing is cached and
        // the header and buttons are still recolored.
        View v = getView();
        if (v != null) {
            // 自身のデザインが変更されていた場合は更新
            Object tag = v.getTag(R.id.vtag_design_hash);
            byte[] hash = controller.getRawData();
            if (!(tag instanceof byte[]) || !MessageDigest.isEqual((byte[]) tag, hash)) {
                v.setTag(R.id.vtag_design_hash, hash);
            } else {
                return;
            }
        }
        if (v != null) {
            ContentViewBinder.scaleView(v);
        }
        CalendarColors colors = controller.getPalette();
        if (this.headerTitle != null) {
            this.headerTitle.setTextColor(colors.getCalendarHeaderTextColor());
        }
        if (this.toolbarButtons != null) {
            for (JToolbarButton button : this.toolbarButtons) {
                if (button != null && !button.getToolbarInfo().visible && button.getToolbarInfo().pinned) {
                    button.setIconColor(colors.getCalendarHeaderTextColor());
                    button.onChanged2(controller);
                }
            }
        }
    }

    @Override
    public void fill(Object... params) {
        // Toggles event detail exactly as a long press on the calendar button does.
        boolean showEventDetail = !isShowEventDetail();
        StickyListHeadersAdapter adapter;
        if (calendarList != null) {
            adapter = calendarList.getAdapter();
            if (adapter instanceof CompositeAdapter) {
                ((CompositeAdapter) adapter).notifyDataSetChanged();
            }
        }
        setShowEventDetail(showEventDetail);
    }

    @Override
    protected void updateDate(CalendarItem date, boolean calendarVisible) {
        // A null date falls back to today's Julian day. The header title shows that day formatted.
        int julianDay = date == null ? DateTimeUtil.getTodayJulianDay() : date.toJulianDay();

        if (headerTitle != null) {
            headerTitle.setText(DateTimeUtil.formatJulianDay(headerTitle.getContext(), julianDay));
        }

        if (pageSelector != null) {
            StickyListHeadersAdapter adapter = pageSelector.getAdapter();
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(julianDay);
            }

            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            }

            // The selector first tries selectItemFiltered and uses selectItem only when that
            // returns false.
            if (adapter instanceof SelectorListAdapter) {
                SelectorListAdapter selectorAdapter = (SelectorListAdapter) adapter;
                if (!selectorAdapter.selectItemFiltered(julianDay, true)) {
                    selectorAdapter.selectItem(julianDay, true);
                }
            }
        }

        if (secondaryList != null && secondaryList.getVisibility() == View.VISIBLE) {
            Adapter adapter = secondaryList.getAdapter();
            if (adapter instanceof ModeListAdapter) {
                // The rank of the first visible EventItem is treated as a day and compared with
                // the target day. For example, 2460003 against 2460000 gives 3, so the second
                // argument is true. With no EventItem, baseDay stays -1, the difference is large,
                // and the argument is false.
                int first = secondaryList.getFirstVisiblePosition();
                Object selectedItem = null;
                if (first >= 0 && first < adapter.getCount()) {
                    selectedItem = adapter.getItem(first);
                }
                int baseDay = -1;
                if (selectedItem instanceof EventItem) {
                    baseDay = ((EventItem) selectedItem).getRank();
                }
                int diffDay = Math.abs(baseDay - julianDay);
                ((ModeListAdapter) adapter).selectItem(julianDay, diffDay < 10);
            }
        }

        // With the calendar visible its adapter gets the new day and a data change notice;
        // otherwise only the day inside the composite adapter is selected.
        if (calendarList != null) {
            if (calendarVisible) {
                StickyListHeadersAdapter adapter = calendarList.getAdapter();
                if (adapter instanceof IntegerCallback) {
                    ((IntegerCallback) adapter).onValueChanged(julianDay);
                }
                if (adapter instanceof BaseAdapter) {
                    ((BaseAdapter)adapter).notifyDataSetChanged();
                }
            }
            else {
                StickyListHeadersAdapter adapter = calendarList.getAdapter();
                if (adapter instanceof CompositeAdapter) {
                    ((CompositeAdapter)adapter).selectCalendarDay(julianDay, true);
                }
            }
        }
    }

    /**
     * ツールバーの表示状態を変更する.
     *
     * @param listMode リストモード
     * @param filterMode フィルタモード
     * @param hideMode 非表示モード
     */
    @Override
    protected void updateToolbarVisibility(ShowMode listMode, PageSelectMode filterMode, Placement hideMode) {
        // Today, tomorrow and calendar buttons are always hidden whatever modes are passed. The
        // add button depends only on whether a filter is selected.
        if (menuCalendar != null) {
            menuCalendar.setVisibility(View.GONE);
        }
        if (menuToday != null) {
            menuToday.setVisibility(View.GONE);
        }
        if (menuTomorrow != null) {
            menuTomorrow.setVisibility(View.GONE);
        }
        if (menuAdd != null) {

            if (getSelectedFilter() == null) {
                menuAdd.setVisibility(View.GONE);
            } else {
                menuAdd.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * リフィル設定変更イベント.
     */
    @Override
    protected void onRefillSettingChanged(TimeviewRefillSetting setting) {
    }

    @Override
    protected ModeInfo getModeInfo() {
        return modeInfo;
    }

    @Override
    protected PageSelectMode[] getPageSelectModes() {
        return filterTypes;
    }

    @Override
    protected ShowMode[] getAvailableModes() {
        // A new single-entry array is returned on each call; TIMELIST is the only layout this
        // refill supports.
        return new ShowMode[] {ShowMode.TIMELIST};
    }

    @Override
    protected View getCalendarContainer() {
        return calendarContainer;
    }

    @Override
    protected View getHeaderView() {
        return header;
    }

    @Override
    protected View getListContainer() {
        return listContainer;
    }

    @Override
    protected String getLogTag() {
        return className;
    }

    @Override
    protected View getMainContainer() {
        return mainContainer;
    }

    @Override
    protected JStickyHeaderListView getPageSelector() {
        return pageSelector;
    }

    @Override
    protected View getSelectorContainer() {
        return selectorContainer;
    }

    @Override
    protected View getSubListContainer() {
        return subListContainer;
    }

    @Override
    protected Placement getToolbarPlacement() {
        // The refill asks the base class to hide the toolbar placement.
        return Placement.HIDE;
    }

    @Override
    protected void setShowEventDetail(boolean showEventDetail) {
        this.showEventDetail = showEventDetail;
    }

    public void toggleCalendar(Object... params) {
        // Delegates to refresh, which resolves to TIMELIST because that is the only available
        // mode.
        refresh(params);
    }

    @Override
    public boolean isNavigationAllowed() {
        // This refill always reports that navigation is not allowed.
        return false;
    }
}
