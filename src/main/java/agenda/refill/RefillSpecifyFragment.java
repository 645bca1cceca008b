/*
 * Shows a timeview screen limited to a set of calendar ids, built from one inflated layout with
 * three sticky-header lists: a calendar list, a page selector and a secondary event list.
 * onCreateView has to run before the other methods can act on the views. It binds the views, wires
 * the toolbar buttons, the touch and scroll listeners and the adapters, then sets today as the
 * current date and applies the theme. Later base-class callbacks such as updateDate,
 * onRefreshData, refreshAll and refresh pass work to each list's adapter according to the callback
 * interfaces that adapter implements. Show and page-select modes are checked against this class's
 * allowed sets. Dragging either list switches the show mode between BOTH_LIST_EMPHASIS and
 * BOTH_EQUIVALENT.
 */
package agenda.refill;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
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

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.view.TimeviewListView;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;
import com.quatefen.sdk_ui.widget.JTextView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import app.astro.ChangeListener;
import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.astro.ViewScaler;

import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarItem;

import agreement.ContentViewBinder;

import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.LifecycleCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;

import app.calendar.view2.EventItem;

import app.settings.ToolbarAction;

import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.util.CompareUtils;
import app.util.TzDateTime;

import types.Placement;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One instance handles all of the screen's input and theme callbacks: toolbar clicks and long
 * clicks, page-selector item clicks and long clicks, date changes from the calendar adapter, and
 * theme changes through onChanged2.
 */
public class RefillSpecifyFragment extends BaseTimeviewFragment implements ChangeListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RefillListenerB, FillableController {
    private static final String TAG = RefillSpecifyFragment.class.getSimpleName();
    /**
     * The order matters. Entry 0, MONTH, is the fallback for any unsupported or missing
     * page-select mode, and switchViewMode picks entries from this array by position.
     */
    private static final PageSelectMode[] modes = new PageSelectMode[] {
            PageSelectMode.MONTH, PageSelectMode.DAY, PageSelectMode.FILTER, PageSelectMode.NONE
    };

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

    private JToolbarButton todayButton;
    private JToolbarButton tomorrowButton;
    private JToolbarButton calendarButton;
    private JToolbarButton selectorButton;
    private JToolbarButton backButton;
    /**
     * Holds the same buttons, in the same order, as the ToolbarItem array built in onCreateView.
     * The secondary list's touch listener and onChanged2 read it, and it stays null until
     * onCreateView runs.
     */
    private JToolbarButton[] toolbarButtons = null;
    /**
     * The first id sets the custom header title. The whole list goes to the secondary adapter when
     * it is created, and the list is saved and restored under "extras_specify_calendar_ids". An
     * empty list leaves the header title to resolve from a null id.
     */
    private final ArrayList<CalendarId> specifiedCalendarIds = new ArrayList<CalendarId>();

    /**
     * Null means the flag has not yet been taken from the base class. isShowEventDetail fills it
     * on first use, and a restored bundle sets it directly.
     */
    private Boolean showEventDetail = null;
    public RefillSpecifyFragment(
            final ExecutorService executor, final EventManager eventManager,
            final CalendarId... calendarIds) {
        super(executor, eventManager);
        // A null or empty varargs array leaves the list empty, so the header then resolves a null
        // calendar id.
        if(calendarIds != null && calendarIds.length > 0) {
            specifiedCalendarIds.clear();
            specifiedCalendarIds.addAll(Arrays.asList(calendarIds));
        }
    }

    @Override
    protected void setPageSelectMode(PageSelectMode mode) {
        // An unsupported mode falls back to the first entry of getPageSelectModes(), which is MONTH here.
        PageSelectMode[] validModes = getPageSelectModes();
        if(!CompareUtils.containsValue(mode, validModes)) {
            mode = validModes[0];
        }
        super.setPageSelectMode(mode);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        ArrayList<CalendarId> specifiedIds = specifiedCalendarIds;
        if(specifiedIds != null) {
            state.putParcelableArrayList("extras_specify_calendar_ids", specifiedIds);
        }
        Boolean showDetail = showEventDetail;
        if(showDetail != null) {
            state.putBoolean("extras_show_event_detail", showDetail);
        }
    }

    @Override
    protected void setShowMode(ShowMode mode) {
        // Same fallback as the page-select mode: a show mode missing from getAvailableModes() is
        // replaced by that array's first entry before the base class stores it.
        ShowMode[] validModes = getAvailableModes();
        if (!CompareUtils.containsValue(mode, validModes)) {
            mode = validModes[0];
        }
        super.setShowMode(mode);
    }

    /**
     * Moves to the next page-select mode. With mode M, modeNum is M.ordinal()+1. If some allowed
     * mode has that ordinal, modeNum is used as the position in validModes; otherwise index stays
     * 0 and the cycle wraps to MONTH. A null mode gives modeNum 0, which resolves to position 0
     * either way.
     */
    protected void switchViewMode() {
        PageSelectMode[] validModes = getPageSelectModes();
        PageSelectMode mode = getPageSelectMode();
        int index = 0;
        int modeNum = mode == null ? 0 : mode.ordinal() + 1;
        for (PageSelectMode m : validModes) {
            if (m.ordinal() == modeNum) {
                index = modeNum;
                break;
            }
        }
        setPageSelectMode(validModes[index]);
    }

    @Override
    protected BaseTimeviewFragment.PageSelectMode[] getPageSelectModes() {
        return modes;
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
        return TAG;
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
        // The base toolbar is hidden. This screen uses its own buttons from the inflated layout
        // instead.
        return Placement.HIDE;
    }
    @Override
    public boolean isCompact() {
        return false;
    }

    @Override
    public View onCreateView(final Context context, final Bundle bundle) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is given, so the layout's root parameters are not applied here. The caller
        // attaches the returned view.
        final View rootView = inflater.inflate(R.layout.refill_specify_timeview, null, false);
        // Restores state only when a bundle is passed. A stored id list replaces the constructor
        // ids, even when the stored list is null, in which case the list is left empty.
        if (bundle != null) {
            if (bundle.containsKey("extras_specify_calendar_ids")) {
                final ArrayList<CalendarId> calendarIds = bundle.getParcelableArrayList("extras_specify_calendar_ids");
                specifiedCalendarIds.clear();
                if(calendarIds != null) {
                    specifiedCalendarIds.addAll(calendarIds);
                }
            }
            // With a bundle present, a missing key yields false rather than null, so the
            // base-class default is then never consulted for this flag.
            showEventDetail = bundle.containsKey("extras_show_event_detail") && bundle.getBoolean("extras_show_event_detail");
        }

        gestureContainer = (GestureDetectRelativeLayout) rootView.findViewById(R.id.gesture_container);
        selectorContainer = (LinearLayout) rootView.findViewById(R.id.selector_container);
        mainContainer = (FrameLayout) rootView.findViewById(R.id.main_container);
        customHeader = (LinearLayout) rootView.findViewById(R.id.custom_header);
        customHeaderTitle = (JTextView) rootView.findViewById(R.id.custom_header_title);
        header = (LinearLayout) rootView.findViewById(R.id.header);
        headerTitle = (JTextView) rootView.findViewById(R.id.header_title);
        calendarContainer = rootView.findViewById(R.id.calendar_container);
        listContainer = rootView.findViewById(R.id.list_container);
        subListContainer = rootView.findViewById(R.id.sub_list_container);
        calendarList = (JStickyHeaderListView) rootView.findViewById(R.id.list_calendar);
        pageSelector = (JStickyHeaderListView) rootView.findViewById(R.id.page_selector);
        todayButton = (JToolbarButton) rootView.findViewById(R.id.menu_today);
        tomorrowButton = (JToolbarButton) rootView.findViewById(R.id.menu_tomorrow);
        calendarButton = (JToolbarButton) rootView.findViewById(R.id.menu_calendar);
        selectorButton = (JToolbarButton) rootView.findViewById(R.id.menu_selector);
        backButton = (JToolbarButton) rootView.findViewById(R.id.menu_back);
        secondaryList = (TimeviewListView) rootView.findViewById(R.id.list_secondary);

        // Resolves the initial event detail flag
        isShowEventDetail();

        // buttons[i] is configured from items[i], so both arrays must keep the same length and
        // order. The last two items are pinned.
        final JToolbarButton[] buttons = new JToolbarButton[]{todayButton, tomorrowButton, calendarButton, selectorButton, backButton};
        final ToolbarItem[] items = new ToolbarItem[]{
                new ToolbarItem(ToolbarAction.TODAY, R.string.toolbar_today, R.drawable.ic_goto_today),
                new ToolbarItem(ToolbarAction.TOMORROW, R.string.toolbar_tomorrow, R.drawable.ic_goto_today),
                new ToolbarItem(ToolbarAction.CALENDAR, R.string.toolbar_calendar, R.drawable.ic_toolbar_month),
                new ToolbarItem(ToolbarAction.HAMBURGER, R.string.toolbar_select, R.drawable.ic_toolbar_sidelist).setPinned(true),
                new ToolbarItem(ToolbarAction.BACK, R.string.toolbar_back, R.drawable.ic_toolbar_back).setPinned(true)
        };
        toolbarButtons = buttons;
        float baseSize = (float)11.5;

        ViewScaler scaler = new ContentViewBinder();

        // For each non-null button, the loop sets this fragment as its click listener, attaches
        // the ToolbarItem and sets a text size. The size is the 11.5 base scaled by
        // ContentViewBinder, in dip units.
        for (int i = 0; i < buttons.length; i++) {
            final JToolbarButton button = buttons[i];
            if (button != null) {
                button.setOnClickListener(this);
                if(items[i].visible) {
                    button.setButtonBackground(true);
                }
                button.setToolbarInfo(items[i]);
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(baseSize));
                // Buttons that are pinned but not visible get 4dp of padding and the header text
                // color on their icon. onChanged2 later reapplies the same color to the same
                // buttons when the theme changes.
                if (!button.getToolbarInfo().visible && button.getToolbarInfo().pinned) {
                    button.setPadding(Integer.valueOf((int) ThemeManager.getInstance().getLayout().dpToPx(4.0F)));
                    button.setIconColor(ThemeManager.getInstance().getPalette().getCalendarHeaderTextColor());
                }
            }
        }
        if(header != null) {
            header.setOnClickListener(this);
        }
        // Long clicks are registered on three buttons, but onLongClick acts only on the calendar
        // button. The other two fall through and return false.
        if(calendarButton != null) {
            calendarButton.setOnLongClickListener(this);
        }
        if(selectorButton != null) {
            selectorButton.setOnLongClickListener(this);
        }
        if(todayButton != null) {
            todayButton.setOnLongClickListener(this);
        }
        if(calendarList != null) {
            // The calendar list adapter receives the shared executor when one exists. It also
            // reports date changes back to this fragment, which is registered as its date-change
            // listener.
            final app.recommend.CompositeAdapter adapter = new app.recommend.CompositeAdapter(context);
            adapter.onViewReady(calendarList);
            final ExecutorService executor = getExecutor();
            if(executor != null) {
                adapter.setExecutor(executor);
            }
            adapter.setOnDateChangeListener(this);
            calendarList.setAdapter(adapter);
            // Every scroll lets the adapter load more rows if it needs to. Load checking is
            // switched on only once the user starts a touch scroll.
            calendarList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(final AbsListView v, final int startedPosition, final int last, final int total) {
                    ((app.recommend.CompositeAdapter)calendarList.getAdapter()).getCalendarAdapter().autoLoadIfNeeded();
                }
                @Override
                public void onScrollStateChanged(final AbsListView v, final int state) {
                    if(state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        ((app.recommend.CompositeAdapter) calendarList.getAdapter()).getCalendarAdapter().setLoadCheckEnabled(true);
                    }
                }
            });
            calendarList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    // While scrolling is locked, every touch is consumed, so the list cannot move.
                    if(isScrollLocked()) {
                        return true;
                    }
                    // The first drag while the secondary list is emphasized moves to the split
                    // BOTH_EQUIVALENT mode. That event is consumed, so the list does not scroll on
                    // it.
                    if(event.getAction() == MotionEvent.ACTION_MOVE) {
                        final ShowMode pageMode = getShowMode();
                        if(ShowMode.BOTH_LIST_EMPHASIS.equals(pageMode)) {
                            setShowMode(ShowMode.BOTH_EQUIVALENT);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        if(pageSelector != null) {
            pageSelector.setOnItemClickListener(this);
            pageSelector.setOnItemLongClickListener(this);
            // Scroll handling mirrors the calendar list, but it acts only when the adapter is a
            // SelectorListAdapter. Any other adapter type is ignored.
            pageSelector.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(final AbsListView v, final int startedPosition, final int last, final int total) {
                    final Adapter calendarAdapter = pageSelector.getAdapter();
                    if(calendarAdapter != null && calendarAdapter instanceof app.recommend.SelectorListAdapter) {
                        ((app.recommend.SelectorListAdapter) calendarAdapter).getSelectorAdapter().autoLoadIfNeeded();
                    }
                }
                @Override
                public void onScrollStateChanged(final AbsListView v, final int state) {
                    if(state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        final Adapter calendarAdapter = pageSelector.getAdapter();
                        if (calendarAdapter != null && calendarAdapter instanceof app.recommend.SelectorListAdapter) {
                            ((app.recommend.SelectorListAdapter) calendarAdapter).getSelectorAdapter().setLoadCheckEnabled(true);
                        }
                    }
                }
            });
        }
        // The secondary adapter gets the host fragment and the specified calendar ids once, here.
        // Later changes to specifiedCalendarIds are not passed on to it.
        if(secondaryList != null) {
            final app.recommend.CombinedListAdapter adapter = new app.recommend.CombinedListAdapter(context);
            adapter.setFragment(getHostFragment());
            adapter.onViewReady(secondaryList);
            adapter.onCalendarsChanged(specifiedCalendarIds);
            secondaryList.setAdapter(adapter);
            secondaryList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    // This is the reverse of the calendar list's drag rule. A drag in
                    // BOTH_EQUIVALENT restores the last show mode, or BOTH_LIST_EMPHASIS if none
                    // was recorded.
                    if(event.getAction() == MotionEvent.ACTION_MOVE) {
                        final ShowMode pageMode = getShowMode();
                        if (ShowMode.BOTH_EQUIVALENT.equals(pageMode)) {
                            Rect pos = new Rect();
                            final JToolbarButton[] buttons = toolbarButtons;
                            if (buttons != null) {
                                // Leave touches on toolbar buttons to the buttons
                                for (final Button btn : buttons) {
                                    if(btn != null) {
                                        // A button counts only when part of it is visible on
                                        // screen. The raw touch coordinates are rounded to compare
                                        // them with its global rectangle.
                                        if (btn.getGlobalVisibleRect(pos)) {
                                            if (pos.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                            final ShowMode lastShowMode = getLastShowMode();
                            setShowMode(lastShowMode == null ? ShowMode.BOTH_LIST_EMPHASIS : lastShowMode);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // The screen opens on today. The theme is then applied through the same path used for
        // later theme changes.
        setCurrentDate(new CalendarDate(new TzDateTime(DateTimeUtil.getTodayJulianDay())));
        onChanged2(ThemeManager.getInstance().getController());
        return rootView;
    }

    @Override
    public void refresh() {
        // Clears the data of each list whose adapter implements Clearable. Adapters without it are
        // left as they are.
        StickyListHeadersListView listView = calendarList;
        if(listView != null) {
            final StickyListHeadersAdapter adapter = listView.getAdapter();
            if(adapter instanceof Clearable) {
                ((Clearable)adapter).clear();
            }
        }
        listView = pageSelector;
        if(listView != null) {
            final StickyListHeadersAdapter adapter = listView.getAdapter();
            if(adapter instanceof Clearable) {
                ((Clearable)adapter).clear();
            }
        }
        listView = secondaryList;
        if(listView != null) {
            final StickyListHeadersAdapter adapter = listView.getAdapter();
            if(adapter instanceof Clearable) {
                ((Clearable)adapter).clear();
            }
        }
    }

    @Override
    public void updateHeader() {
        super.updateHeader();
        if(customHeaderTitle != null) {
            // Titles the custom header with the first specified calendar, then hides the standard
            // header. onRefreshData repeats both steps, so the header stays hidden after a
            // refresh.
            final CalendarId calendarId = specifiedCalendarIds.isEmpty() ? null : specifiedCalendarIds.get(0);
            customHeaderTitle.setText(ViewCalendar.resolveDisplayName(customHeaderTitle.getContext(), calendarId));
        }
        if(header != null) {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * Cycles the show mode by numeric value. For current value v it tries v+1, wrapping to the
     * minimum after the maximum. A mode that is not available, or a null current mode (which tries
     * value 0), falls back to the first available mode.
     */
    @Override
    public void refresh(final Object... params) {
        ShowMode currentMode = getShowMode();
        int next = currentMode == null ? 0 : currentMode.value() + 1;
        if(next > ShowMode.getMaxValue()) {
            next = ShowMode.getMinValue();
        }
        ShowMode nextMode = ShowMode.valueOfSelf(next);
        ShowMode[] modes = getAvailableModes();
        if(!CompareUtils.containsValue(nextMode, modes)) {
            nextMode = null;
        }
        if(nextMode == null) {
            nextMode = modes[0];
        }
        setShowMode(nextMode);
    }

    @Override
    protected PageSelectMode getPageSelectMode() {
        // Returns null rather than a mode this screen does not offer, so callers such as
        // switchViewMode and onItemClick treat it as no mode.
        PageSelectMode mode = super.getPageSelectMode();
        if(!CompareUtils.containsValue(mode, getPageSelectModes())) {
            mode = null;
        }
        return mode;
    }

    @Override
    public void refreshAll(final Context context) {

        // For the calendar list and the page selector, a full reload is preferred over refresh2
        // when an adapter supports both.
        StickyListHeadersListView listView = calendarList;
        if(listView != null) {
            final StickyListHeadersAdapter adapter = listView.getAdapter();
            if (adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        listView = pageSelector;
        if(listView != null) {
            final StickyListHeadersAdapter adapter = listView.getAdapter();
            if (adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        final View secondList = secondaryList;
        // The secondary list is refreshed only while visible. A lifecycle-aware adapter is resumed
        // instead of reloaded.
        if(secondList != null && secondList.getVisibility() == View.VISIBLE) {
            final StickyListHeadersAdapter adapter = secondaryList.getAdapter();
            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onResume();
            } else if(adapter instanceof Reloadable) {
                ((Reloadable)adapter).reload();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        // Runs the theme pass again. onChanged2 returns early if the design data has not changed.
        onChanged2(ThemeManager.getInstance().getController());
    }

    @Override
    protected ShowMode getShowMode() {
        // Like getPageSelectMode, this hides any base-class mode outside getAvailableModes() by
        // returning null.
        ShowMode mode = super.getShowMode();
        ShowMode[] modes = getAvailableModes();
        if(!CompareUtils.containsValue(mode, modes)) {
            mode = null;
        }
        return mode;
    }

    @Override
    public void onRefreshData(Context context) {
        // The date pushed to every adapter is the selected item's Julian day, or today's when
        // nothing is selected.
        final CalendarItem selectedTmpItem = getSelectedItem();
        final int currentJulianDay = selectedTmpItem == null ? DateTimeUtil.getTodayJulianDay() : selectedTmpItem.toJulianDay();

        if(customHeaderTitle != null) {
            final CalendarId calendarId = specifiedCalendarIds.isEmpty() ? null : specifiedCalendarIds.get(0);
            customHeaderTitle.setText(ViewCalendar.resolveDisplayName(customHeaderTitle.getContext(), calendarId));
        }
        if(header != null) {
            header.setVisibility(View.GONE);
        }

        StickyListHeadersListView listView = calendarList;
        if(listView != null) {
            final StickyListHeadersAdapter adapter = listView.getAdapter();
            // These two checks are independent. An adapter implementing both interfaces first
            // receives the day and then refreshes.
            if(adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(currentJulianDay);
            }
            if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        listView = pageSelector;
        if(listView != null) {
            final StickyListHeadersAdapter adapter = listView.getAdapter();
            if(adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(currentJulianDay);
            }
            if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        final View secondList = secondaryList;
        if(secondList != null && secondList.getVisibility() == View.VISIBLE) {
            final StickyListHeadersAdapter adapter = secondaryList.getAdapter();
            if(adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(currentJulianDay);
            }
            // A lifecycle-aware adapter is started and stopped, which reloads it, rather than refreshed.
            if(adapter instanceof LifecycleCallback) {
                final LifecycleCallback callback = (LifecycleCallback)adapter;
                callback.onStart();
                callback.onStop();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        onChanged2(ThemeManager.getInstance().getController());
    }

    @Override
    public void onClick(final View view) {
        // A null view maps to -1, which matches no case, so the click is ignored.
        switch(view == null ? -1 : view.getId()) {
            case R.id.menu_today:
                // Today and Tomorrow first collapse the split view to list emphasis, then move to
                // the date. Today passes null as the date.
                final ShowMode pageMode = getShowMode();
                if(ShowMode.BOTH_EQUIVALENT.equals(pageMode)) {
                    setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
                }
                moveToDate(null, true, false);
                break;
            case R.id.menu_tomorrow:
                final ShowMode pageMode1 = getShowMode();
                if(ShowMode.BOTH_EQUIVALENT.equals(pageMode1)) {
                    setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
                }
                // Tomorrow is built as today's Julian day plus one. For example, if today is day
                // 100, it moves to day 101.
                final CalendarDate nextDate = new CalendarDate(new TzDateTime(DateTimeUtil.getTodayJulianDay() + 1));
                moveToDate(nextDate, true, false);
                break;
            case R.id.menu_calendar:
                // The calendar button does not open a calendar here. Through onCalendarClick it
                // cycles the show mode via refresh(params).
                onCalendarClick();
                break;
            case R.id.menu_back:
                // Back pops the host activity's support fragment back stack.
                getHostFragment().getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.menu_selector:
                switchViewMode();
                break;
        }
    }
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Only CalendarItem rows react. In MONTH mode a tap also switches to the split view before
        // the date is selected.
        final Object item = parent.getItemAtPosition(position);
        if(item instanceof CalendarItem) {
            final PageSelectMode viewMode = getPageSelectMode();
            if(viewMode != null) {
                switch (viewMode) {
                    case MONTH:
                        setShowMode(ShowMode.BOTH_EQUIVALENT);
                        break;
                    default:
                        break;
                }
            }

            CalendarItem selectedTmpItem = (CalendarItem) item;
            selectDate(selectedTmpItem);
        }
    }
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object item = parent.getItemAtPosition(position);
        if(!(item instanceof CalendarItem)) {
            final boolean isCalendar = item instanceof ViewCalendar;
        }
        // Long clicks on the page selector are never consumed, so the list's default handling
        // still runs.
        return false;
    }

    @Override
    public boolean onLongClick(final View view) {
        switch(view == null ? -1 : view.getId()) {
            case R.id.menu_calendar:
                // The new value is the inverse of the flag as it stands before this handler
                // changes anything. The calendar adapter is notified, and then the flag is stored.
                final boolean enableEventDetail = !isShowEventDetail();
                final StickyListHeadersListView listView = calendarList;
                if(listView != null) {
                    final StickyListHeadersAdapter adapter = listView.getAdapter();
                    if(adapter instanceof app.recommend.CompositeAdapter) {
                        ((app.recommend.CompositeAdapter)adapter).notifyDataSetChanged();
                    }
                }
                setShowEventDetail(enableEventDetail);
                return true;
        }
        return false;
    }
    @Override
    protected boolean isShowEventDetail() {
        // The base-class value is read once and cached. After that, only setShowEventDetail or a
        // restored bundle changes the result.
        if(showEventDetail == null) {
            showEventDetail = super.isShowEventDetail();
        }
        return showEventDetail;
    }

    @Override
    public void onChanged2(final ThemeController controller) {
        // Caching is tied to the root view. When getView() returns null, no hash is stored and
        // nothing is scaled, but colors are still applied to the fields already bound.
        final View rootView = getView();
        if(rootView != null) {
            // Skip when the design has not changed since the last apply
            final Object cachedHash = rootView.getTag(R.id.vtag_design_hash);
            final byte[] newHash = controller.getRawData();
            // MessageDigest.isEqual compares the two byte arrays by content. The first call has no
            // cached tag and always proceeds.
            if (cachedHash instanceof byte[] && MessageDigest.isEqual((byte[]) cachedHash, newHash)) {
                return;
            }
            // The new data is stored before the theme is applied, so the next call with equal data
            // returns early.
            rootView.setTag(R.id.vtag_design_hash, newHash);
        }
        if(rootView != null) {
            ContentViewBinder.scaleView(rootView);
        }

        // Only the header title and the pinned but invisible toolbar buttons take palette colors
        // here.
        final CalendarColors palette = controller.getPalette();

        if(headerTitle != null) {
            headerTitle.setTextColor(palette.getCalendarHeaderTextColor());
        }

        if(toolbarButtons != null) {
            for(final JToolbarButton button : toolbarButtons) {
                if(button != null) {
                    if(!button.getToolbarInfo().visible && button.getToolbarInfo().pinned) {
                        button.setIconColor(palette.getCalendarHeaderTextColor());
                        button.onChanged2(controller);
                    }
                }
            }
        }
    }

    @Override
    public void fill(final Object... params) {
        // Toggles event detail in the same way as a long click on the calendar button.
        final boolean enableEventDetail = !isShowEventDetail();
        final StickyListHeadersListView listView = calendarList;
        if(listView != null) {
            final StickyListHeadersAdapter adapter = listView.getAdapter();
            if(adapter instanceof app.recommend.CompositeAdapter) {
                ((app.recommend.CompositeAdapter)adapter).notifyDataSetChanged();
            }
        }
        setShowEventDetail(enableEventDetail);
    }

    @Override
    protected void onRefillSettingChanged(final TimeviewRefillSetting settings) {

    }

    @Override
    protected void updateToolbarVisibility(final ShowMode showMode, final PageSelectMode pageSelectMode, final Placement sideListPlacement) {
        // The calendar button is always hidden on this screen. The today and tomorrow buttons
        // follow the base-class visibility checks.
        final Button calendarButton = this.calendarButton;
        if(calendarButton != null) {
            calendarButton.setVisibility(View.GONE);
        }
        if(todayButton != null) {
            if(!isTodayVisible()) {
                todayButton.setVisibility(View.GONE);
            } else {
                todayButton.setVisibility(View.VISIBLE);
            }
        }
        if(tomorrowButton != null) {
            if(!isTomorrowButtonEnabled()) {
                tomorrowButton.setVisibility(View.GONE);
            } else {
                tomorrowButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void updateDate(final CalendarItem item, final boolean force) {
        // A null item means today. The chosen Julian day drives the header title and all three
        // lists.
        final int currentJulianDay = item == null ? DateTimeUtil.getTodayJulianDay() : item.toJulianDay();
        if(headerTitle != null) {
            headerTitle.setText(DateTimeUtil.formatJulianDay(headerTitle.getContext(), currentJulianDay));
        }
        StickyListHeadersListView listView = pageSelector;
        if (listView != null) {
            final StickyListHeadersAdapter adapter = listView.getAdapter();
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(currentJulianDay);
            }
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
            // Selection within the current filter is tried first. If that returns false, a plain
            // selection of the same day is used.
            if (adapter instanceof app.recommend.SelectorListAdapter) {
                if (!((app.recommend.SelectorListAdapter) adapter).selectItemFiltered(currentJulianDay, true)) {
                    ((app.recommend.SelectorListAdapter) adapter).selectItem(currentJulianDay, true);
                }
            }
        }

        final View secondList = secondaryList;
        if(secondList != null && secondList.getVisibility() == View.VISIBLE) {
            final Adapter adapter = secondaryList.getAdapter();
            if(adapter instanceof app.recommend.CombinedListAdapter) {
                final int first = secondaryList.getFirstVisiblePosition();
                // The range check avoids asking the adapter for a position it does not hold, such
                // as any position when its count is 0. Rows that are not EventItem give -1.
                final Object firstItem = first >= 0 && first < adapter.getCount() ? adapter.getItem(first) : null;
                final int firstDay = firstItem instanceof EventItem ? ((EventItem)firstItem).getRank() : -1;
                // Scroll smoothly only when the target day is close to the visible one
                ((app.recommend.CombinedListAdapter) adapter).selectScheduleItem(
                        currentJulianDay,
                        Math.abs(firstDay - currentJulianDay) < 10);
            }
        }
        listView = calendarList;
        if (listView != null) {
            // A forced update pushes the day and redraws the whole calendar list. Otherwise the
            // adapter only selects the day, with the second argument passed as true.
            if(force) {
                final StickyListHeadersAdapter adapter = listView.getAdapter();
                if (adapter instanceof IntegerCallback) {
                    ((IntegerCallback) adapter).onValueChanged(currentJulianDay);
                }
                if (adapter instanceof BaseAdapter) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
            } else {
                final StickyListHeadersAdapter adapter = listView.getAdapter();
                if (adapter instanceof app.recommend.CompositeAdapter) {
                    ((app.recommend.CompositeAdapter) adapter).selectCalendarDay(currentJulianDay, true);
                }
            }
        }
    }

    @Override
    protected void setShowEventDetail(final boolean show) {
        showEventDetail = show;
    }

    /**
     * The params are passed straight to refresh, which ignores them and only cycles the show mode.
     */
    public void onCalendarClick(Object... params) {
        refresh(params);
    }
}
