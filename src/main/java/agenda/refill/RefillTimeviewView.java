/*
 * Builds and runs a timeline screen with five lists and a fixed set of toolbar buttons: a calendar
 * list, a page/date selector, a main timeline, a secondary list and a sub list, on top of an
 * inherited show mode and current date. onCreateView inflates the layout, gives each list its
 * adapter and touch handling, pairs buttons with toolbar items by array index, sets the date to
 * today and applies the theme. Later calls such as refresh, refreshAll, onRefreshData and
 * updateDate pass each request on to the list adapters that implement the matching paging
 * interface. Clicks on buttons and selector rows become analytics events plus show-mode changes,
 * date moves, dialogs or action requests sent to the host fragment. The timeline adapter starts
 * with its updates paused under "TimeviewRefill"; they resume only after the idle handler in
 * onLoadFinished has moved it to today.
 */
package agenda.refill;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.AgendaFragment;
import com.quatefen.open.EventManager;
import com.quatefen.open.FragmentCallback;
import com.quatefen.open.MainFragment;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.seltato.EventLoader;
import com.quatefen.open.seltato.StampUtils;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.open.view.TimeviewListView;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_sync.data.SyncCalendarId;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;
import com.quatefen.sdk_ui.widget.JTextView;

import db.ContentProviderType;
import db.ViewType;

import app.dialog.TimeviewSettingFragment;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.astro.ChangeListener;
import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import app.astro.ViewScaler;

import agreement.ContentViewBinder;

import app.analytics.FlurryTracker;
import app.analytics.ViewMode;

import app.calendar.query.CalendarQuery;
import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarItem;
import app.calendar.view2.EventItem;

import app.mode.CalendarSettingFragment;
import app.mode.ModeManager;

import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.LifecycleCallback;
import app.paging2.RefreshCheckable;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ToggleCallback;

import app.recommend.CombinedListAdapter;
import app.recommend.CompositeAdapter;
import app.recommend.ContentView;
import app.recommend.HomeListAdapter;
import app.recommend.ModeFilterAdapter;
import app.recommend.SelectorListAdapter;
import app.paging2.SpacerAdapter;

import app.settings.ToolbarAction;

import app.theme.ThemeController;
import app.theme.ThemeManager;

import api.model.Calendar2;

import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.TzDateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import app.action.ActionRequest;

import types.Placement;
import androidx.fragment.app.FragmentActivity;

/**
 * Acts as the listener for its own buttons, list rows, date changes, theme changes and the
 * timeline adapter's load callback, so most input from the screen comes back into this one object.
 */
public class RefillTimeviewView extends BaseTimeviewFragment implements ChangeListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RefillListenerB, FillableController, HomeListAdapter.LoadCallback {

    /**
     * Each view reference is filled from the inflated layout in onCreateView and is null before
     * that, or if the layout lacks the id; most methods below check for null before touching one.
     */
    private GestureDetectRelativeLayout gestureContainer;
    private LinearLayout selectorContainer;
    private FrameLayout mainContainer;
    private LinearLayout headerContainer;
    private JTextView headerTitle;
    private View calendarContainer;
    private View listContainer;
    private View subListContainer;
    private JStickyHeaderListView calendarList;
    private JStickyHeaderListView pageSelectorList;
    private TimeviewListView timeviewList;
    private TimeviewListView secondaryList;
    private TimeviewListView subList;
    private JToolbarButton menuAddNew1;
    private JToolbarButton menuAddNew2;
    private JToolbarButton menuToday;
    private JToolbarButton menuTomorrow;
    private JToolbarButton menuTodo;
    private JToolbarButton menuCalendar;
    private JToolbarButton menuSetting;
    private JToolbarButton menuHamburger1;
    private JToolbarButton menuHamburger2;
    private JToolbarButton menuSelector;
    private JToolbarButton menuSync;
    private JToolbarButton menuFillEvent;
    private JToolbarButton menuSeltato;
    private JToolbarButton menuAdd;

    /**
     * This stays null until onCreateView; the touch listeners check for null before use.
     */
    private JToolbarButton[] toolbarButtons = null;

    /**
     * The executor reaches the base class, and onCreateView reads it back through getExecutor() to
     * hand it to the calendar list adapter when it is not null.
     */
    public RefillTimeviewView(ExecutorService executor, EventManager eventManager) {
        super(executor, eventManager);
    }

    /**
     * Counts INVISIBLE as visible, so this really tests "not null and not GONE"; lists hidden only
     * until their first date update still receive refresh and date calls.
     */
    private boolean isViewVisible(View view) {
        return view != null && (view.getVisibility() == View.VISIBLE || view.getVisibility() == View.INVISIBLE);
    }

    /**
     * Does nothing for a null or GONE view, so only VISIBLE and INVISIBLE views are toggled
     * between those two states, with a 300 ms fade when animated.
     */
    private void setVisibilityAnimated(final View view, final boolean visible, final boolean animated) {
        // 表示制御
        if(isViewVisible(view)) {
            // 表示する
            if(visible) {
                if(animated) {
                    // The fade is posted to the current thread's looper instead of being run
                    // inline, so it starts on a later pass of the message loop, after the calls
                    // now running have finished.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ContentViewBinder.fadeIn(view, 300L);
                        }
                    });
                } else {
                    // Visibility is changed only when it differs, so repeated calls with the same
                    // target leave the view as it is.
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

            // 表示しない
            } else {
                if(animated) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ContentViewBinder.fadeOut(view, 300L);
                        }
                    });
                } else {
                    if (view.getVisibility() != View.INVISIBLE) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void refreshTimelineAdapter() {
        // Resumes the timeline's recommendations only while the list is not GONE and its adapter
        // is a HomeListAdapter; it is the counterpart of onPauseRecommend in onPauseAdapters.
        if(isViewVisible(timeviewList)) {
            StickyListHeadersAdapter adapter = timeviewList.getAdapter();
            if(adapter instanceof HomeListAdapter) {
                ((HomeListAdapter) adapter).onResumeRecommend();
            }
        }
    }

    /**
     * Loads the spots, as the spot page does, and shows the hidden spot button once they arrive
     * (set up as the loaded button is). A failed load leaves it hidden.
     */
    private void loadSpots(Context context, final JToolbarButton spotButton, final float textSize) {
        // The fetch uses the application context, and on success it marks the cache as loaded, so
        // a later onCreateView takes the branch that shows the button at once instead of fetching
        // again.
        EventLoader.getInstance().fetchAll(context.getApplicationContext(), new EventLoader.FetchCallback() {
            @Override
            public void onSuccess(Context context, EventLoader.FetchResult result) {
                StampUtils.setCache(result);
                StampUtils.setLoaded(true);
                // Posting to the button runs the listener, background, text size and visibility
                // changes on the thread that owns the view, whatever thread the fetch callback
                // arrives on.
                spotButton.post(new Runnable() {
                    @Override
                    public void run() {
                        FlurryTracker.getInstance().sendEvent("seltato_button_disp");
                        spotButton.setOnClickListener(RefillTimeviewView.this);
                        spotButton.setButtonBackground(true);
                        spotButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                        spotButton.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onError(Context context, int resultCode, String message) {
            }
        });
    }

    /**
     * Does nothing unless the host fragment is a MainFragment; the params are not read.
     */
    public void switchToSeltato(Object... params) {
        Fragment fragment = getHostFragment();
        if(fragment != null && fragment instanceof MainFragment) {
            // Any pending stamp request is cleared before the host is asked to switch to the
            // seltato main view.
            StampUtils.setStampRequest(null);
            ((MainFragment) fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.SELTATO_MAIN));
        }
    }

    @Override
    public View onCreateView(Context context, Bundle params) {
        // （本体）
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent and without attaching, so the layout's root parameters are not
        // resolved here and the caller decides where the returned view goes.
        View r = inflater.inflate(R.layout.refill_timeview, null, false);

        // レイアウト
        this.gestureContainer = (GestureDetectRelativeLayout) r.findViewById(R.id.gesture_container);
        this.selectorContainer = (LinearLayout) r.findViewById(R.id.selector_container);
        this.mainContainer = (FrameLayout) r.findViewById(R.id.main_container);
        this.headerContainer = (LinearLayout) r.findViewById(R.id.header);
        this.headerTitle = (JTextView) r.findViewById(R.id.header_title);
        this.calendarContainer = r.findViewById(R.id.calendar_container);
        this.listContainer = r.findViewById(R.id.list_container);
        this.subListContainer = r.findViewById(R.id.sub_list_container);

        // カレンダー
        this.calendarList = (JStickyHeaderListView) r.findViewById(R.id.list_calendar);
        // ページセレクター
        this.pageSelectorList = (JStickyHeaderListView) r.findViewById(R.id.page_selector);

        // ボタン
        this.menuAddNew1 = (JToolbarButton) r.findViewById(R.id.menu_add_new1);
        this.menuAddNew2 = (JToolbarButton) r.findViewById(R.id.menu_add_new2);
        this.menuToday = (JToolbarButton) r.findViewById(R.id.menu_today);
        this.menuTomorrow = (JToolbarButton) r.findViewById(R.id.menu_tomorrow);
        this.menuTodo = (JToolbarButton) r.findViewById(R.id.menu_todo);
        this.menuSetting = (JToolbarButton) r.findViewById(R.id.menu_setting);
        this.menuAdd = (JToolbarButton) r.findViewById(R.id.menu_add);
        this.menuSync = (JToolbarButton) r.findViewById(R.id.menu_sync);
        this.menuCalendar = (JToolbarButton) r.findViewById(R.id.menu_calendar);
        this.menuFillEvent = (JToolbarButton) r.findViewById(R.id.menu_fill_event);
        this.menuSelector = (JToolbarButton) r.findViewById(R.id.menu_selector);
        this.menuHamburger1 = (JToolbarButton) r.findViewById(R.id.menu_hamburger1);
        this.menuHamburger2 = (JToolbarButton) r.findViewById(R.id.menu_hamburger2);
        this.menuSeltato = (JToolbarButton) r.findViewById(R.id.menu_seltato);

        // タイムビューリスト
        this.timeviewList = (TimeviewListView) r.findViewById(R.id.list_timeview);
        // タイムビューリスト2
        this.secondaryList = (TimeviewListView) r.findViewById(R.id.list_secondary);
        // 補足リスト
        this.subList = (TimeviewListView) r.findViewById(R.id.sub_list);

        // This flag only picks the fill-event button's first icon; updateHeader and fill later
        // recompute the same icon from isShowEventDetail.
        boolean isTodoMode = isShowEventDetail();
        // The order must match toolbarItems below one for one, because the loop pairs them by
        // index: for example index 6 is menuFillEvent with the EVENT item and index 12 is
        // menuSeltato with the SELTATO item.
        this.toolbarButtons = new JToolbarButton[]{
                this.menuAddNew1,
                this.menuAddNew2,
                this.menuToday,
                this.menuTomorrow,
                this.menuTodo,
                this.menuCalendar,
                this.menuFillEvent,
                this.menuSetting,
                this.menuSync,
                this.menuSelector,
                this.menuHamburger1,
                this.menuHamburger2,
                this.menuSeltato,
                this.menuAdd
        };
        // Fourteen items, one per button. The add item at index 0, the sync item at 8 and the
        // PREFERENCES item at 10 are marked not visible and pinned, which is what gets them the
        // smaller padding and header-coloured icons in the loop.
        ToolbarItem[] toolbarItems = new ToolbarItem[]{
                new ToolbarItem(ToolbarAction.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_add).setVisible(false).setPinned(true),
                new ToolbarItem(ToolbarAction.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_new),
                new ToolbarItem(ToolbarAction.TODAY, R.string.toolbar_today, R.drawable.ic_goto_today),
                new ToolbarItem(ToolbarAction.TOMORROW, R.string.toolbar_tomorrow, R.drawable.ic_goto_today),
                new ToolbarItem(ToolbarAction.TODO, R.string.toolbar_todo, R.drawable.ic_toolbar_todo),
                new ToolbarItem(ToolbarAction.CALENDAR, R.string.toolbar_calendar, R.drawable.ic_toolbar_month),
                new ToolbarItem(ToolbarAction.EVENT, R.string.toolbar_event, (isTodoMode ? R.drawable.ic_toolbar_todo : R.drawable.ic_toolbar_box)),
                new ToolbarItem(ToolbarAction.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings),
                new ToolbarItem(ToolbarAction.SYNC, R.string.toolbar_sync, R.drawable.ic_toolbar_sync).setVisible(false).setPinned(true),
                new ToolbarItem(ToolbarAction.HAMBURGER, R.string.toolbar_select, R.drawable.ic_toolbar_sidelist).setPinned(true),
                new ToolbarItem(ToolbarAction.PREFERENCES, R.string.toolbar_select, R.drawable.ic_toolbar_menu).setVisible(false).setPinned(true),
                new ToolbarItem(ToolbarAction.PREFERENCES, R.string.toolbar_select, R.drawable.ic_toolbar_menu).setPinned(true),
                new ToolbarItem(ToolbarAction.SELTATO, R.string.toolbar_seltato, R.drawable.seltato_symbol).setVisible(true),
                new ToolbarItem(ToolbarAction.ADD_FILTER, R.string.toolbar_create, R.drawable.ic_toolbar_search).setPinned(true)
        };
        // One scaler supplies the 11.5 dip text size, scaled, used both for the buttons set up
        // here and for the seltato button when loadSpots shows it later.
        ViewScaler scaler = new ContentViewBinder();
        // The loop runs over toolbarItems.length and indexes toolbarButtons with the same i, so
        // the two arrays must keep the same length; a null button (id absent from the layout) just
        // skips its item.
        for (int i=0; i < toolbarItems.length; i++) {
            if(this.toolbarButtons[i] != null) {
                // The seltato entry is found by its icon resource. When stamps are not loaded, the
                // button still gets its toolbar info but is hidden until the spots, loaded here,
                // arrive. Setting the info matters because onChanged2 reads getToolbarInfo()
                // from every non-null button without a null check.
                if(toolbarItems[i].labelResId == R.drawable.seltato_symbol) {
                    if(!StampUtils.isLoaded()) {
                        this.toolbarButtons[i].setToolbarInfo(toolbarItems[i]);
                        this.toolbarButtons[i].setVisibility(View.GONE);
                        // The continue skips the listener, background and text-size setup for the
                        // hidden seltato button; loadSpots applies the same setup once the spots
                        // arrive.
                        loadSpots(context, this.toolbarButtons[i], scaler.scaleSize(11.5f));
                        continue;
                    } else {
                        FlurryTracker.getInstance().sendEvent("seltato_button_disp");
                    }
                }
                this.toolbarButtons[i].setOnClickListener(this);
                // Only items with their visible flag set get the button background; the flag is
                // read again after setToolbarInfo for the padding and colour decision.
                if(toolbarItems[i].visible) {
                    this.toolbarButtons[i].setButtonBackground(true);
                }
                this.toolbarButtons[i].setToolbarInfo(toolbarItems[i]);
                this.toolbarButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
                ToolbarItem item = this.toolbarButtons[i].getToolbarInfo();
                // Items that are pinned but not visible get 4 dp padding and the calendar header
                // text colour, the same colour onChanged2 later applies to exactly these buttons
                // when the theme changes.
                if(item != null && !item.visible && item.pinned) {
                    this.toolbarButtons[i].setPadding((int) ThemeManager.getInstance().getLayout().dpToPx(4f));
                    this.toolbarButtons[i].setIconColor(ThemeManager.getInstance().getPalette().getCalendarHeaderTextColor());
                }
            }
        }

        // ヘッダー
        if(this.headerContainer != null) {
            // onClick has no case for the header's id, so a tap on the header makes it handle the
            // click (setting a listener makes it clickable) and then falls through the switch with
            // no action.
            this.headerContainer.setOnClickListener(this);
        }
        if(this.menuHamburger1 != null) {
            this.menuHamburger1.setOnClickListener(this);
        }
        if(this.menuHamburger2 != null) {
            this.menuHamburger2.setOnClickListener(this);
        }

        // カレンダー
        if(this.menuCalendar != null) {
            // Only the calendar, selector and today buttons get long-click handling; onLongClick
            // returns true for each, so a long press does not also fire the normal click.
            this.menuCalendar.setOnLongClickListener(this);
        }

        // イベント埋め
        if(this.menuFillEvent != null) {
            this.menuFillEvent.setOnClickListener(this);
        }

        // 日付セレクター
        if(this.menuSelector != null) {
            this.menuSelector.setOnLongClickListener(this);
        }

        // 今日へ移動
        if(this.menuToday != null) {
            this.menuToday.setOnLongClickListener(this);
        }

        // カレンダーリスト
        if (this.calendarList != null) {
            // デフォルト非表示
            this.calendarList.setVisibility(View.INVISIBLE);

            // アダプタ
            CompositeAdapter calendarListAdapter = new CompositeAdapter(context);
            // The adapter is attached to its list before setAdapter, in the same order used for
            // every list adapter in this method.
            calendarListAdapter.onViewReady(this.calendarList);
            ExecutorService service = getExecutor();
            if (service != null) {
                calendarListAdapter.setExecutor(service);
            }
            calendarListAdapter.setOnDateChangeListener(this);
            this.calendarList.setAdapter(calendarListAdapter);

            // Every scroll lets the calendar adapter load more if needed; load checking is
            // switched on only when the user starts a touch scroll, and nothing here switches it
            // off again.
            this.calendarList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The unchecked cast depends on the CompositeAdapter set just above staying
                    // the calendar list's adapter.
                    CompositeAdapter adapter = (CompositeAdapter) RefillTimeviewView.this.calendarList.getAdapter();
                    adapter.getCalendarAdapter().autoLoadIfNeeded();
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        CompositeAdapter adapter = (CompositeAdapter) RefillTimeviewView.this.calendarList.getAdapter();
                        adapter.getCalendarAdapter().setLoadCheckEnabled(true);
                    }
                }
            });
            this.calendarList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While the scroll lock is on, every touch is consumed, so the calendar list
                    // cannot be scrolled or tapped.
                    if(isScrollLocked()) {
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        ShowMode mode = getShowMode();
                        // The first drag on the calendar in BOTH_LIST_EMPHASIS only switches to
                        // BOTH_EQUIVALENT and consumes the event; scrolling works from the next
                        // drag onward.
                        if (ShowMode.BOTH_LIST_EMPHASIS.equals(mode)) {
                            setShowMode(ShowMode.BOTH_EQUIVALENT);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // ページセレクター
        if (this.pageSelectorList != null) {
            // Rows of the selector list reach onItemClick and onItemLongClick, which handle both
            // calendar dates and mode filters.
            this.pageSelectorList.setOnItemClickListener(this);
            this.pageSelectorList.setOnItemLongClickListener(this);
            this.pageSelectorList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The selector list's adapter is not set in this method, so its type is
                    // checked on every scroll before asking it to load more.
                    StickyListHeadersAdapter adapter = pageSelectorList.getAdapter();
                    if (adapter instanceof SelectorListAdapter) {
                        ((SelectorListAdapter) adapter).getSelectorAdapter().autoLoadIfNeeded();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        StickyListHeadersAdapter adapter = pageSelectorList.getAdapter();
                        if (adapter instanceof SelectorListAdapter) {
                            ((SelectorListAdapter) adapter).getSelectorAdapter().setLoadCheckEnabled(true);
                        }
                    }
                }
            });
        }

        // タイムビューの初期化
        if (this.timeviewList != null) {
            // デフォルト非表示
            this.timeviewList.setVisibility(View.INVISIBLE);

            // アダプタ
            HomeListAdapter timelineListAdapter;
            // The first timeline adapter is built with the mode manager's current homeFilter;
            // onItemClick later builds a replacement with the filter the user picked.
            timelineListAdapter = new HomeListAdapter(context, ModeManager.getInstance(context).homeFilter);
            timelineListAdapter.setFragment(getHostFragment());
            timelineListAdapter.onViewReady(this.timeviewList);
            // Registering this object is what makes the adapter call onLoadFinished, which is
            // where the paused updates are eventually resumed.
            timelineListAdapter.setLoadCallback(this);
            // Updates stay paused from creation until the idle handler in onLoadFinished has
            // moved the list to today. The tag must match the one used there.
            timelineListAdapter.pauseUpdates("TimeviewRefill");
            this.timeviewList.setAdapter(timelineListAdapter);

            this.timeviewList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A drag on the timeline when the mode is neither TIMELIST nor
                    // BOTH_LIST_EMPHASIS switches modes instead of scrolling, unless it lies over
                    // a toolbar button.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        ShowMode mode = getShowMode();
                        if (!ShowMode.TIMELIST.equals(mode) && !ShowMode.BOTH_LIST_EMPHASIS.equals(mode)) {
                            // ボタンタッチの場合はスルー
                            Rect tmp = new Rect();
                            // Each non-null button's on-screen rectangle is tested against the raw
                            // screen coordinates of the touch; a hit returns false so the event
                            // goes on to normal handling instead of switching modes.
                            if (toolbarButtons != null) {
                                for (int i = 0; i < toolbarButtons.length; i++) {
                                    Button bt = toolbarButtons[i];
                                    if (bt != null) {
                                        if (bt.getGlobalVisibleRect(tmp)) {
                                            if (tmp.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                            // リストタッチの場合は対象
                            ShowMode next = getLastShowMode();
                            if (ShowMode.BOTH_LIST_EMPHASIS.equals(mode)) {
                                setShowMode(next != null ? next : ShowMode.BOTH_LIST_EMPHASIS);
                            } else {
                                // The last show mode recorded by the base class is restored; only
                                // when none is recorded does the drag fall back to TIMELIST.
                                setShowMode(next != null ? next : ShowMode.TIMELIST);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        if (this.secondaryList != null) {
            // アダプタ
            CombinedListAdapter timelineListAdapter;
            // Unlike the timeline, this adapter has no load callback and no paused updates, so
            // nothing waits on it in onLoadFinished.
            timelineListAdapter = new CombinedListAdapter(context);
            timelineListAdapter.setFragment(getHostFragment());
            timelineListAdapter.onViewReady(this.secondaryList);
            this.secondaryList.setAdapter(timelineListAdapter);

            this.secondaryList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        ShowMode mode = getShowMode();
                        if (!ShowMode.TIMELIST.equals(mode) && !ShowMode.BOTH_LIST_EMPHASIS.equals(mode)) {
                            // ボタンタッチの場合はスルー
                            Rect tmp = new Rect();
                            if (toolbarButtons != null) {
                                for (int i = 0; i < toolbarButtons.length; i++) {
                                    Button bt = toolbarButtons[i];
                                    if (bt != null) {
                                        if (bt.getGlobalVisibleRect(tmp)) {
                                            if (tmp.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                            // リストタッチの場合は対象
                            ShowMode next = getLastShowMode();
                            if (ShowMode.BOTH_LIST_EMPHASIS.equals(mode)) {
                                setShowMode(next != null ? next : ShowMode.BOTH_LIST_EMPHASIS);
                            } else {
                                setShowMode(next != null ? next : ShowMode.TIMELIST);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        if (this.subList != null) {
            // アダプタ
            ContentView spacerAdapter = new SpacerAdapter(context);
            spacerAdapter.onViewReady(this.subList);
            this.subList.setAdapter(spacerAdapter);

            this.subList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        ShowMode mode = getShowMode();
                        // The sub list reacts to drags outside the two sublist modes, with the
                        // same toolbar-button pass-through as the other lists.
                        if (!ShowMode.SUBLIST.equals(mode) && !ShowMode.SUBLIST_MEDIUM.equals(mode)) {
                            // ボタンタッチの場合はスルー
                            Rect tmp = new Rect();
                            if (toolbarButtons != null) {
                                for (int i = 0; i < toolbarButtons.length; i++) {
                                    Button bt = toolbarButtons[i];
                                    if (bt != null) {
                                        if (bt.getGlobalVisibleRect(tmp)) {
                                            if (tmp.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                            // リストタッチの場合は対象
                            ShowMode next = getLastShowMode();
                            // Without a recorded last mode the drag falls back to SUBLIST_MEDIUM.
                            setShowMode(next != null ? next : ShowMode.SUBLIST_MEDIUM);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // 日付情報の変更
        setCurrentDate(new CalendarDate(new TzDateTime(DateTimeUtil.getTodayJulianDay())));

        // 表示初期化（テーマ変更）
        onChanged2(ThemeManager.getInstance().getController());

        return r;
    }

    @Override
    protected ShowMode[] getAvailableModes() {
        // Besides returning modes, this hides the calendar button when the current filter is
        // neither HOME nor SCHEDULE; updateToolbarVisibility uses the same filter test to show it
        // again.
        Context context = getHostFragment().getContext();
        ModeManager modeManager = ModeManager.getInstance(context);
        if(!modeManager.isCurrentFilterType(ModeInfo.ModeFilterType.HOME) && !modeManager.isCurrentFilterType(ModeInfo.ModeFilterType.SCHEDULE)) {
            // menuCalendar is used without a null check, so this path expects onCreateView to have
            // found the button.
            this.menuCalendar.setVisibility(View.GONE);
            // ホーム系以外ではタイムリストのみ
            return new ShowMode[] {
                    ShowMode.TIMELIST
            };
        }
        return super.getAvailableModes();
    }

    @Override
    public void refresh() {
        // Clears the calendar, selector, timeline and secondary adapters that implement Clearable;
        // the sub list is left as is.
        if(this.calendarList != null) {
            StickyListHeadersAdapter adapter = this.calendarList.getAdapter();
            if (adapter instanceof Clearable) {
                ((Clearable) adapter).clear();
            }
        }
        if(this.pageSelectorList != null) {
            StickyListHeadersAdapter adapter = this.pageSelectorList.getAdapter();
            if (adapter instanceof Clearable) {
                ((Clearable) adapter).clear();
            }
        }
        if(this.timeviewList != null) {
            StickyListHeadersAdapter adapter = this.timeviewList.getAdapter();
            if (adapter instanceof Clearable) {
                ((Clearable) adapter).clear();
            }
        }
        if(this.secondaryList != null) {
            StickyListHeadersAdapter adapter = this.secondaryList.getAdapter();
            if (adapter instanceof Clearable) {
                ((Clearable) adapter).clear();
            }
        }
    }

    @Override
    public void onPauseAdapters() {
        super.onPauseAdapters();
        if(isViewVisible(this.timeviewList)) {
            StickyListHeadersAdapter adapter = this.timeviewList.getAdapter();
            if(adapter instanceof HomeListAdapter) {
                ((HomeListAdapter) adapter).onPauseRecommend();
            }
            if (adapter instanceof ToggleCallback) {
                ((ToggleCallback) adapter).onToggled(false);
            }
        }
    }

    @Override
    public void updateHeader() {
        super.updateHeader();
        Placement placement = getToolbarPlacement();

        if(this.headerContainer != null) {
            this.headerContainer.setVisibility(Placement.TOP.equals(placement) ? View.VISIBLE : View.GONE);
        }

        if(this.menuFillEvent != null) {
            ToolbarItem toolbarItem = this.menuFillEvent.getToolbarInfo();
            // This relies on onCreateView having set toolbar info on this button, since the info is
            // not null-checked here.
            toolbarItem.labelResId = (isShowEventDetail() ? R.drawable.ic_toolbar_todo : R.drawable.ic_toolbar_box);
            this.menuFillEvent.setToolbarInfo(toolbarItem);
        }
    }

    @Override
    public void refresh(Object... params) {
        // Cycles to the next show mode by value. If no mode is set, next starts at 0.
        ShowMode mode = getShowMode();
        int next = 0;
        if(mode != null) {
            next = mode.value() + 1;
        }
        // Wraps past the top: if the maximum value were 4 and the current mode had value 4, next
        // would be 5, which exceeds the maximum, so the minimum value is used instead.
        ShowMode show = ShowMode.valueOfSelf(next > ShowMode.getMaxValue() ? ShowMode.getMinValue() : next);
        ShowMode[] available = getAvailableModes();
        if(!CompareUtils.containsValue(show, available)) {
            show = null;
        }
        // A result outside the available modes falls back to the first available one; outside HOME
        // and SCHEDULE filters that list is only TIMELIST, so every cycle lands there. The array
        // must not be empty.
        setShowMode(show != null ? show : available[0]);
    }

    @Override
    public void refreshAll(Context context) {
        // For each list one interface is used, in order of preference: LifecycleCallback.onResume,
        // then Reloadable.reload, then Refreshable.refresh2. The calendar and selector lists are
        // handled even when hidden.
        if(this.calendarList != null) {
            StickyListHeadersAdapter adapter = this.calendarList.getAdapter();
            if (adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if(this.pageSelectorList != null) {
            StickyListHeadersAdapter adapter = this.pageSelectorList.getAdapter();
            if (adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        // The timeline, secondary and sub lists are refreshed only when not GONE.
        if(isViewVisible(this.timeviewList)) {
            StickyListHeadersAdapter adapter = this.timeviewList.getAdapter();
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onResume();
            } else if (adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if(isViewVisible(this.secondaryList)) {
            StickyListHeadersAdapter adapter = this.secondaryList.getAdapter();
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onResume();
            } else if (adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if(isViewVisible(this.subList)) {
            StickyListHeadersAdapter adapter = this.subList.getAdapter();
            if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }

        // 倍率更新
        onChanged2(ThemeManager.getInstance().getController());
    }

    @Override
    public void onRefreshData(Context context) {
        CalendarItem calendarTime;
        int refId;
        // The reference day is the current date's Julian day, or today when no date is set; each
        // adapter that takes an integer receives it before refreshing.
        calendarTime = getCurrentDate();
        if(calendarTime == null) {
            refId = DateTimeUtil.getTodayJulianDay();
        } else {
            refId = calendarTime.toJulianDay();
        }

        if(this.headerContainer != null) {
            Placement placement = getToolbarPlacement();
            this.headerContainer.setVisibility(Placement.TOP.equals(placement) ? View.VISIBLE : View.GONE);
        }
        if(this.calendarList != null) {
            StickyListHeadersAdapter adapter = this.calendarList.getAdapter();
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(refId);
            }
            if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if(this.pageSelectorList != null) {
            StickyListHeadersAdapter adapter = this.pageSelectorList.getAdapter();
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(refId);
            }
            if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if(isViewVisible(this.timeviewList)) {
            StickyListHeadersAdapter adapter = this.timeviewList.getAdapter();
            if(adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(refId);
            }
            // onStart followed at once by onStop is the same pair onItemClick uses to make a new
            // timeline adapter load; adapters without the lifecycle fall back to refresh2.
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onStart();
                ((LifecycleCallback) adapter).onStop();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if(isViewVisible(this.secondaryList)) {
            StickyListHeadersAdapter adapter = this.secondaryList.getAdapter();
            if(adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(refId);
            }
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onStart();
                ((LifecycleCallback) adapter).onStop();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        if(isViewVisible(this.subList)) {
            StickyListHeadersAdapter adapter = this.subList.getAdapter();
            if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }

        // 倍率更新
        onChanged2(ThemeManager.getInstance().getController());
    }

    /**
     * The per-adapter load map is not used here; the timeline's finished load arrives through
     * onLoadFinished instead.
     */
    @Override
    public void onLoaded(Map<ListAdapter, Boolean> amap) {
    }

    /**
     * Passing the array straight on selects the varargs refresh overload, which cycles the show
     * mode; the no-argument refresh() clears adapters instead.
     */
    public void onCycleRequested(Object... params) {
        refresh(params);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the call does nothing.
        int vId = v == null ? -1 : v.getId();
        switch (vId) {
            case R.id.menu_setting:
            case R.id.menu_hamburger1:
            case R.id.menu_hamburger2: {
                FlurryTracker.getInstance().sendEvent("button_header_sidemenu");
                // The settings button sends one extra analytics event on top of the side-menu
                // event it shares with both hamburger buttons.
                if(vId == R.id.menu_setting) {
                    FlurryTracker.getInstance().sendEvent("button_setting");
                }
                Fragment fragment = getHostFragment();
                if (fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener) fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU));
                }
                break;
            }
            case R.id.menu_fill_event: {
                FlurryTracker.getInstance().sendEvent("button_fill_event");
                fill();
                break;
            }
            case R.id.menu_add_new1:
            case R.id.menu_add_new2: {
                FlurryTracker.getInstance().sendEvent("button_add");
                Fragment fragment = getHostFragment();
                if (fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener) fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.CHOICE_NEW_EVENT));
                }
                break;
            }
            case R.id.menu_calendar: {
                FlurryTracker.getInstance().sendEvent("button_calendar");
                // A tap on the calendar button cycles the show mode through refresh(Object...).
                onCycleRequested();
                break;
            }
            case R.id.menu_selector: {
                FlurryTracker.getInstance().sendEvent("button_date_selector");
                Fragment fragment = getHostFragment();
                if (fragment != null) {
                    // The date-selector dialog is created against the host fragment with this
                    // button's id and shown in that fragment's activity.
                    TimeviewSettingFragment frag = TimeviewSettingFragment.newInstance(fragment, R.id.menu_selector);
                    DialogHelper.showDialog(fragment.getActivity(), frag);
                    FlurryTracker.getInstance().sendEvent("button_leftsidelist");
                }
                break;
            }
            case R.id.menu_seltato: {
                FlurryTracker.getInstance().sendEvent("seltato_button_click");
                switchToSeltato();
                break;
            }
            case R.id.menu_sync: {
                FlurryTracker.getInstance().sendEvent("button_sync");
                // 同期：マニュアル同期キック
                Fragment fragment = getHostFragment();
                if (fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener) fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.START_MANUAL_SYNC));
                }
                break;
            }
            case R.id.menu_today: {
                FlurryTracker.getInstance().sendEvent("button_today");
                ShowMode mode = getShowMode();
                if(ShowMode.BOTH_EQUIVALENT.equals(mode)) {
                    setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
                }
                moveToDate(null, true, false);
                break;
            }
            case R.id.menu_tomorrow: {
                FlurryTracker.getInstance().sendEvent("button_tomorrow");
                ShowMode mode = getShowMode();
                if(ShowMode.BOTH_EQUIVALENT.equals(mode)) {
                    setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
                }
                // Tomorrow is today's Julian day plus one, wrapped in a CalendarDate.
                moveToDate(new CalendarDate(new TzDateTime(DateTimeUtil.getTodayJulianDay()+1)), true, false);
                break;
            }
            case R.id.menu_todo: {
                FlurryTracker.getInstance().sendEvent("button_todo");
                ShowMode mode = getShowMode();
                if(ShowMode.BOTH_EQUIVALENT.equals(mode)) {
                    setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
                }
                if(this.timeviewList != null){
                    Adapter adapter = this.timeviewList.getAdapter();
                    if (adapter instanceof HomeListAdapter) {
                        int firstPos = this.timeviewList.getFirstVisiblePosition();
                        // The first visible row's rank is compared with today's Julian day: with
                        // rank 2460000 and today 2460005 the gap is 5, under 10, so navigateToTask
                        // gets true; with no EventItem first the rank is -1 and the flag is false.
                        Object item = firstPos >= 0 && firstPos < adapter.getCount() ? adapter.getItem(firstPos) : null;
                        int firstDate = item instanceof EventItem ? ((EventItem) item).getRank() : -1;
                        ((HomeListAdapter) adapter).navigateToTask(Math.abs(firstDate - DateTimeUtil.getTodayJulianDay()) < 10);
                    }
                }
                break;
            }
            case R.id.menu_add: {
                FlurryTracker.getInstance().sendEvent("button_mode_add");
                Fragment fragment = getHostFragment();
                if (fragment != null) {
                    CalendarSettingFragment frag = CalendarSettingFragment.newInstance(fragment, R.id.menu_add);
                    DialogHelper.showDialog(fragment.getActivity(), frag);
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selector rows are either calendar dates or mode filters; any other item type is ignored.
        Object item = parent.getItemAtPosition(position);
        if(item instanceof CalendarItem) {
            CalendarItem calendarItem = (CalendarItem) item;
            PageSelectMode pageSelectMode = getPageSelectMode();
            ViewMode viewMode = null;
            if(pageSelectMode != null) {
                // The page select mode only chooses the analytics view mode, except MONTH, which
                // also switches to BOTH_EQUIVALENT before the date is selected.
                switch (pageSelectMode) {
                    case MONTH:
                    {
                        viewMode = ViewMode.MONTH;
                        setShowMode(ShowMode.BOTH_EQUIVALENT);
                        break;
                    }
                    case DAY:
                    {
                        viewMode = ViewMode.DAY;
                        break;
                    }
                    case CALENDAR:
                    {
                        viewMode = ViewMode.CALENDAR;
                        break;
                    }
                    case FILTER:
                    {
                        viewMode = ViewMode.FILTER;
                        break;
                    }
                    case NONE:
                    {
                        viewMode = ViewMode.HIDE;
                        break;
                    }
                }
            }
            // With no page select mode the value sent is null.
            FlurryTracker.getInstance().sendEventWithKeyValues("click_date_selector",
                    new String[][]{ {
                            "dateSelector",
                            viewMode != null ? viewMode.value() : null
                    } });
            selectDate(calendarItem);
        } else if(item instanceof ModeInfo.ModeFilter) {
            final ModeInfo.ModeFilter filter = (ModeInfo.ModeFilter) item;
            if(filter != null) {
                // Analytics failures are swallowed so that a missing title or mode name cannot
                // stop the filter from being applied.
                try {
                    String filterTitle = filter.title;
                    String modeName = "";
                    ModeInfo modeInfo = filter.modeInfo;
                    if(modeInfo != null) {
                        modeName = modeInfo.name;
                    }
                    FlurryTracker.getInstance().sendEventWithKeyValues(
                            "mode_button_click",
                            new String[] { "mode", modeName },
                            new String[] { "filter", (modeName + "_" + filterTitle) });
                } catch (Exception e) {}
                // Three outcomes: a MODE filter opens a mode screen from a background task and
                // returns; MODE_ADD shows the settings dialog and returns; any other filter
                // becomes the current filter and the code below rebuilds the selector and
                // timeline.
                if(ModeInfo.ModeFilterType.MODE.checkValue(filter.filterType)) {
                    // 直接モードを開く
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            FragmentActivity host = getHostFragment().getActivity();
                            if (host != null) {

                                try {
                                    // Stays null when the named calendar cannot be found, and then no fragment opens.
                                    CalendarId[] ids = null;
                                    // 必要であればカレンダーを取得
                                    if (!TextUtils.isEmpty(filter.calendarId)) {
                                        // The filter's calendar is looked up by its sync id in the
                                        // local store first.
                                        QuatefenContract.Calendar calendar = CalendarQuery.getCalendarBySyncId(getHostFragment().getContext(), filter.calendarId);
                                        if (calendar == null) {
                                            try {
                                                // ストレイカレンダー登録
                                                Long strayId = CalendarQuery.createStrayCalendar(getHostFragment().getContext(), ContentProviderType.LOCAL_PRESET, filter.calendarId);
                                                if (strayId != null) {
                                                    // カレンダーを取得
                                                    Calendar2 stray = QuatefenSyncLauncher.downloadStrayCalendar(getHostFragment().getContext(), strayId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                                                    if (stray != null) {
                                                        ArrayList<SyncCalendarId> calendarIds = new ArrayList<>();
                                                        calendarIds.addAll(Arrays.asList(SyncCalendarId.ofName(stray.id)));

                                                        // カレンダーを同期
                                                        QuatefenSyncLauncher.syncCalendars(getHostFragment().getContext(), calendarIds);
                                                    }
                                                }
                                                // A second lookup picks up the calendar if the
                                                // creation and sync stored it; if it is still null,
                                                // ids stays null and no screen opens.
                                                calendar = CalendarQuery.getCalendarBySyncId(getHostFragment().getContext(), filter.calendarId);
                                            } catch (Exception e) {
                                                if(BuildConfigReader.debug) {
                                                    Log.e("TimeviewRefill", "Failed to save. (Weather Calendar)", e);
                                                }
                                            }
                                        }

                                        if (calendar != null) {
                                            // 単一カレンダーのみ
                                            CalendarId calendarId = new CalendarId(calendar);
                                            List<CalendarId> calendarIds = new ArrayList<>();
                                            calendarIds.add(calendarId);
                                            ids = calendarIds.toArray(new CalendarId[calendarIds.size()]);
                                        }
                                    } else {
                                        // A filter with no calendar id opens the mode with an
                                        // empty id array.
                                        ids = new CalendarId[0];
                                    }

                                    if (ids != null) {
                                        // The activity is cast to FragmentCallback; if it is not
                                        // one, the cast throws, the outer catch takes it, and the
                                        // error is logged only in debug builds.
                                        final FragmentCallback callback = (FragmentCallback) host;
                                        final CalendarId[] selectedIds = ids;
                                        // Fragment changes happen on the UI thread, so the
                                        // selected fragment is handed over through runOnUiThread.
                                        host.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFragmentSelected(AgendaFragment.newInstanceWithMode(filter.modeInfo, selectedIds));
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    if(BuildConfigReader.debug) {
                                        Log.e("TimeviewRefill", "Failed to save. (Weather Calendar)", e);
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void xpos) {
                            super.onPostExecute(xpos);
                        }
                    }.execute();
                    return;

                    // モード追加
                } else if(ModeInfo.ModeFilterType.MODE_ADD.checkValue(filter.filterType)) {
                    Fragment fragment = getHostFragment();
                    if (fragment != null) {
                        CalendarSettingFragment frag = CalendarSettingFragment.newInstance(fragment, R.id.menu_add);
                        DialogHelper.showDialog(fragment.getActivity(), frag);
                    }
                    return;
                } else {
                    // Only this branch reaches the selector and timeline updates below.
                    ModeManager.getInstance(getHostFragment().getContext()).setCurrentFilter(filter);
                }
            }
            // The selector is told the chosen filter so it can mark it, then refreshed if it
            // supports refresh2.
            if(this.pageSelectorList != null) {
                StickyListHeadersAdapter adapter = this.pageSelectorList.getAdapter();
                if(adapter instanceof ModeFilterAdapter) {
                    ModeFilterAdapter modeFilterAdapter = (ModeFilterAdapter) adapter;
                    modeFilterAdapter.setSelectedFilter(filter);
                }
                if (adapter instanceof Refreshable) {
                    ((Refreshable) adapter).refresh2();
                }
            }
            if(isViewVisible(this.timeviewList)) {
                // A filter change replaces the timeline adapter with a new one set up exactly as
                // in onCreateView, including the paused updates. The onStart/onStop pair triggers
                // its load, and the lists are then laid out again.
                HomeListAdapter timelineListAdapter = new HomeListAdapter(this.timeviewList.getContext(), filter);
                timelineListAdapter.setFragment(getHostFragment());
                timelineListAdapter.onViewReady(this.timeviewList);
                timelineListAdapter.setLoadCallback(this);
                // Nothing in this method resumes these updates; resumeUpdates with this tag is
                // called only from the idle handler in onLoadFinished.
                timelineListAdapter.pauseUpdates("TimeviewRefill");
                this.timeviewList.setAdapter(timelineListAdapter);
                timelineListAdapter.onStart();
                timelineListAdapter.onStop();
                relayoutLists();
            }
            // Toolbar visibility is recomputed after any date or filter pick, since the calendar
            // and today buttons depend on the current filter type.
            refreshToolbar();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if(!(item instanceof CalendarItem)) {
            boolean isCalendar = item instanceof ViewCalendar;
        }
        // Always returns false, so a long press on any selector row is not consumed.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // A null view maps to -1 and returns false.
        int vId = v == null ? -1 : v.getId();
        switch (vId) {
            case R.id.menu_today: {
                FlurryTracker.getInstance().sendEvent("button_today_long");
                Fragment fragment = getHostFragment();
                if (fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener) fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.CHOICE_NEW_EVENT));
                }
                // A long press on the today button asks the host for new-event choices, the same
                // request as the add buttons.
                return true;
            }
            case R.id.menu_selector: {
                FlurryTracker.getInstance().sendEvent("button_date_selector_long");
                Fragment fragment = getHostFragment();
                if (fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener) fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU));
                }
                return true;
            }
            case R.id.menu_calendar: {
                // Toggles event detail the same way fill() does, after notifying the calendar
                // adapter, but does not change the fill-event button's icon.
                boolean visible = !isShowEventDetail();
                if(this.calendarList != null) {
                    StickyListHeadersAdapter adapter = this.calendarList.getAdapter();
                    if (adapter instanceof CompositeAdapter) {
                        ((CompositeAdapter) adapter).notifyDataSetChanged();
                    }
                }
                setShowEventDetail(visible);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onChanged2(ThemeController controller) {
        // Restyles only when the theme data differs from the copy stored on the root view's tag;
        // the new bytes are stored before restyling, so the next call with equal data returns
        // early.
        View view = getView();
        if(view != null) {
            // テーマに変更があれば再作成
            Object lastHash = view.getTag(R.id.vtag_design_hash);
            byte[] nowHash = controller.getRawData();
            // The byte arrays are compared by content, so a new array with the same bytes counts
            // as unchanged.
            if(lastHash instanceof byte[] && MessageDigest.isEqual((byte[])lastHash, nowHash)) {
                return;
            } else {
                view.setTag(R.id.vtag_design_hash, nowHash);
            }
        }
        // Scaling the whole view here means refreshAll and onRefreshData rescale only after a
        // theme change.
        if(view != null) {
            // 倍率を変更
            ContentViewBinder.scaleView(view);
        }
        // パレット
        CalendarColors colors = controller.getPalette();
        // テキスト色
        if(this.headerTitle != null) {
            this.headerTitle.setTextColor(colors.getCalendarHeaderTextColor());
        }
        // アイコン色
        if (this.toolbarButtons != null) {
            for (JToolbarButton btn : this.toolbarButtons) {
                if (btn != null) {
                    // Only pinned items marked not visible get the header text colour. This
                    // matches the icon colour set in onCreateView.
                    if (!btn.getToolbarInfo().visible && btn.getToolbarInfo().pinned) {
                        btn.setIconColor(colors.getCalendarHeaderTextColor());
                        btn.onChanged2(controller);
                    }
                }
            }
        }
    }

    @Override
    public boolean isAnimationEnabled() {
        // Always false for this screen.
        return false;
    }

    @Override
    public void fill(Object... params) {
        // The new state is the opposite of the current one, and the calendar adapter is notified
        // before it is applied.
        boolean visible = !isShowEventDetail();
        if(this.calendarList != null) {
            StickyListHeadersAdapter adapter = this.calendarList.getAdapter();
            if (adapter instanceof CompositeAdapter) {
                ((CompositeAdapter) adapter).notifyDataSetChanged();
            }
        }
        setShowEventDetail(visible);

        // ToDoツールバーボタンの変更
        if (this.menuFillEvent != null) {
            ToolbarItem toolbarItem = this.menuFillEvent.getToolbarInfo();
            if (toolbarItem != null) {
                toolbarItem.labelResId = (visible ? R.drawable.ic_toolbar_todo : R.drawable.ic_toolbar_box);
                this.menuFillEvent.setToolbarInfo(toolbarItem);
            }
        }
    }

    @Override
    protected void updateDate(CalendarItem date, boolean force) {
        // A null date means today; every list below is driven by this one Julian day value.
        int dateValue;
        if(date == null) {
            dateValue = DateTimeUtil.getTodayJulianDay();
        } else {
            dateValue = date.toJulianDay();
        }

        if(this.headerTitle != null) {
            this.headerTitle.setText(DateTimeUtil.formatJulianDay(this.headerTitle.getContext(), dateValue));
        }
        if(this.pageSelectorList != null) {
            StickyListHeadersAdapter adapter = this.pageSelectorList.getAdapter();
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(dateValue);
            }
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
            if (adapter instanceof SelectorListAdapter) {
                SelectorListAdapter selectorListAdapter = (SelectorListAdapter) adapter;
                // The selector first tries to select the day among filtered items and falls back
                // to an unfiltered select when that returns false.
                if (!selectorListAdapter.selectItemFiltered(dateValue, true)) {
                    selectorListAdapter.selectItem(dateValue, true);
                }
            }
        }

        if(isViewVisible(this.timeviewList)) {
            Adapter adapter = this.timeviewList.getAdapter();
            if (adapter instanceof HomeListAdapter) {
                int firstPos = this.timeviewList.getFirstVisiblePosition();
                Object item = firstPos >= 0 && firstPos < adapter.getCount() ? adapter.getItem(firstPos) : null;
                int firstDate = item instanceof EventItem ? ((EventItem) item).getRank() : -1;
                ((HomeListAdapter) adapter).navigateToDay(dateValue, Math.abs(firstDate - dateValue) < 10);
            }
        }

        if(isViewVisible(this.secondaryList)) {
            Adapter adapter = this.secondaryList.getAdapter();
            if (adapter instanceof CombinedListAdapter) {
                int firstPos = this.secondaryList.getFirstVisiblePosition();
                Object item = firstPos >= 0 && firstPos < adapter.getCount() ? adapter.getItem(firstPos) : null;
                int firstDate = item instanceof EventItem ? ((EventItem) item).getRank() : -1;
                ((CombinedListAdapter) adapter).selectScheduleItem(dateValue, Math.abs(firstDate - dateValue) < 10);
            }
        }

        if(this.calendarList != null) {
            // A forced update resets the calendar adapter's value and redraws it; otherwise the
            // adapter only selects the day.
            if(force) {
                StickyListHeadersAdapter adapter = this.calendarList.getAdapter();
                if (adapter instanceof IntegerCallback) {
                    ((IntegerCallback) adapter).onValueChanged(dateValue);
                }
                if (adapter instanceof BaseAdapter) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
            } else {
                StickyListHeadersAdapter adapter = this.calendarList.getAdapter();
                if (adapter instanceof CompositeAdapter) {
                    ((CompositeAdapter) adapter).selectCalendarDay(dateValue, true);
                }
            }
        }

        // This is where the timeline and calendar lists first leave the INVISIBLE state set in
        // onCreateView. GONE lists stay GONE, because setVisibilityAnimated ignores them.
        setVisibilityAnimated(this.timeviewList, true, false);
        setVisibilityAnimated(this.calendarList, true, false);
    }

    @Override
    public void enableAdapterUpdates() {
        // Switches timeline updates back on; onPauseAdapters is the matching call that switches
        // them off.
        if(isViewVisible(this.timeviewList)) {
            StickyListHeadersAdapter adapter = this.timeviewList.getAdapter();
            if (adapter instanceof ToggleCallback) {
                ((ToggleCallback) adapter).onToggled(true);
            }
        }
    }

    @Override
    protected View getCalendarContainer() {
        return this.calendarContainer;
    }

    @Override
    protected View getHeaderView() {
        return this.headerContainer;
    }

    @Override
    protected JStickyHeaderListView getPageSelector() {
        return this.pageSelectorList;
    }

    @Override
    protected View getListContainer() {
        return this.listContainer;
    }

    @Override
    protected View getSubListContainer() {
        return this.subListContainer;
    }

    @Override
    protected View getMainContainer() {
        return this.mainContainer;
    }

    @Override
    protected View getSelectorContainer() {
        return this.selectorContainer;
    }

    @Override
    protected String getLogTag() {
        // The same string is written as a literal for the pause and resume tag and in the log
        // calls, so changing it here does not change those.
        return "TimeviewRefill";
    }

    @Override
    protected void updateToolbarVisibility(ShowMode mode, PageSelectMode pageMode, Placement placement) {
        // The calendar and today buttons show only when today is visible and the current filter is
        // HOME or SCHEDULE.
        if(this.menuCalendar != null) {
            Context context = getHostFragment().getContext();
            ModeManager modeManager = ModeManager.getInstance(context);
            if (isTodayVisible() && (modeManager.isCurrentFilterType(ModeInfo.ModeFilterType.HOME) || modeManager.isCurrentFilterType(ModeInfo.ModeFilterType.SCHEDULE))) {
                this.menuCalendar.setVisibility(View.VISIBLE);
            } else {
                this.menuCalendar.setVisibility(View.GONE);
            }
        }
        if(this.menuFillEvent != null) {
            // The fill-event button shows only in CALENDAR mode.
            this.menuFillEvent.setVisibility(ShowMode.CALENDAR.equals(mode) ? View.VISIBLE : View.GONE);
        }
        if(this.menuAddNew2 != null) {
            if(!isAddButtonEnabled()) {
                this.menuAddNew2.setVisibility(View.GONE);
            } else {
                // The second add button is hidden when adding is disabled or when the toolbar sits
                // at the bottom.
                this.menuAddNew2.setVisibility(Placement.BOTTOM.equals(placement) ? View.GONE : View.VISIBLE);
            }
        }
        if(this.menuToday != null) {
            Context context = getHostFragment().getContext();
            ModeManager modeManager = ModeManager.getInstance(context);
            if (isTodayVisible() && (modeManager.isCurrentFilterType(ModeInfo.ModeFilterType.HOME) || modeManager.isCurrentFilterType(ModeInfo.ModeFilterType.SCHEDULE))) {
                this.menuToday.setVisibility(View.VISIBLE);
            } else {
                this.menuToday.setVisibility(View.GONE);
            }
        }
        if(this.menuTomorrow != null) {
            if(!isTomorrowButtonEnabled()) {
                this.menuTomorrow.setVisibility(View.GONE);
            } else {
                this.menuTomorrow.setVisibility(View.VISIBLE);
            }
        }
        if(this.menuTodo != null) {
            if(!isTodoButtonEnabled()) {
                this.menuTodo.setVisibility(View.GONE);
            } else {
                this.menuTodo.setVisibility(View.VISIBLE);
            }
        }
        if(this.menuHamburger2 != null) {
            // The second hamburger shows only when the toolbar placement is HIDE, which keeps the
            // side menu reachable without the toolbar.
            this.menuHamburger2.setVisibility(Placement.HIDE.equals(placement) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoadFinished() {
        // Called by the timeline adapter through the load callback set in onCreateView and
        // onItemClick; it adds idle handlers to the calling thread's queue, so it must run on a
        // looper thread.
        if(this.timeviewList != null) {
            StickyListHeadersAdapter adapter = this.timeviewList.getAdapter();
            if (adapter instanceof HomeListAdapter) {
                // Weak references let a replaced or discarded adapter be collected while its
                // handler is still queued.
                final WeakReference<HomeListAdapter> homeRef = new WeakReference<HomeListAdapter>((HomeListAdapter) adapter);
                // The handler runs at each idle moment and keeps itself registered (returns true)
                // until navigateToToday reports a refresh. Only then does it resume the updates
                // paused under "TimeviewRefill" in onCreateView or onItemClick. The resume tag must
                // match the pause tag.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        HomeListAdapter refadapter = homeRef.get();
                        if (refadapter != null) {
                            boolean refreshing = refadapter.navigateToToday(false);
                            if (refreshing) {
                                refadapter.resumeUpdates("TimeviewRefill");
                            }
                            // 移動できるまでアイドル時に再試行
                            return !refreshing;
                        }
                        // Once the adapter has been collected, the handler unregisters without
                        // resuming anything.
                        return false;
                    }
                });
            }
        }
        if(this.pageSelectorList != null) {
            StickyListHeadersAdapter adapter = this.pageSelectorList.getAdapter();
            if (adapter instanceof RefreshCheckable) {
                // Applies only to selector adapters that implement RefreshCheckable; others get no
                // idle handler.
                final WeakReference<RefreshCheckable> refreshRef = new WeakReference<RefreshCheckable>((RefreshCheckable) adapter);
                // This is a one-shot handler: it asks the selector adapter once, at the first idle
                // moment, to move to today, discards the answer, and unregisters.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        RefreshCheckable refadapter = refreshRef.get();
                        if (refadapter != null) {
                            refadapter.moveToToday();
                        }
                        return false;
                    }
                });
            }
        }
    }
}
