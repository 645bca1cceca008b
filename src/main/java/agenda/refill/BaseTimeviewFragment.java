package agenda.refill;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.astro.DateTimeUtil;
import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarPanel;
import app.paging2.IntegerCallback;
import app.paging2.Refreshable;
import app.prefs.GeneralPreferences;
import app.recommend.CalendarSelectorAdapter;
import app.recommend.DateListAdapter;
import app.recommend.ModeFilterAdapter;
import app.recommend.SelectorListAdapter;
import app.util.CompareUtils;
import app.util.TzDateTime;

import com.quatefen.open.EventManager;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_ui.widget.JCalendar;

import db.ViewType;

import range.DateRange;

import types.Placement;

import java.util.concurrent.ExecutorService;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Base of the timeview refills (RefillTimeviewView, RefillSpecifyFragment,
 * ModeTimeviewRefillFragment): a list of events with an optional calendar and page selector.
 * The show mode and page select mode are kept in the TimeviewRefillSetting by their values; the
 * toolbar buttons follow the display settings.
 */
public abstract class BaseTimeviewFragment extends CalendarPanel implements JCalendar.CalendarSelectionListener {

	/**
	 * How the list and the calendar share the refill. The value is the step that cycling walks
	 * through (value + 1, wrapping from the maximum to the minimum); the status tells apart the
	 * states of one step (equal split or list emphasis, medium or small sub list).
	 */
	public enum ShowMode {
		TIMELIST(0, 0),
		BOTH_LIST_EMPHASIS(1, 0),
		BOTH_EQUIVALENT(1, 1),
		CALENDAR(2, 0),
		SUBLIST(3, 0),
		SUBLIST_MEDIUM(3, 1);

		private final int value;
		private final int status;

		ShowMode(int value, int status) {
			this.value = value;
			this.status = status;
		}

		public int value() {
			return value;
		}

		public int status() {
			return status;
		}

		/** The first mode of the value, or null when no mode has it. */
		public static ShowMode valueOfSelf(int value) {
			for (ShowMode mode : values()) {
				if (mode.value == value) {
					return mode;
				}
			}
			return null;
		}

		/** The mode with the value and status; a null status means the first state of the value. */
		public static ShowMode valueOfSelf(Integer value, Integer status) {
			if (value == null) {
				return null;
			}
			if (status == null) {
				return valueOfSelf(value.intValue());
			}
			for (ShowMode mode : values()) {
				if (mode.value == value && mode.status == status) {
					return mode;
				}
			}
			return null;
		}

		public static int getMinValue() {
			int min = Integer.MAX_VALUE;
			for (ShowMode mode : values()) {
				min = Math.min(min, mode.value);
			}
			return min;
		}

		public static int getMaxValue() {
			int max = Integer.MIN_VALUE;
			for (ShowMode mode : values()) {
				max = Math.max(max, mode.value);
			}
			return max;
		}
	}

	/**
	 * What the page selector beside the list shows. The refills cycle through their allowed
	 * modes by ordinal, so the declaration order is the cycling order.
	 */
	public enum PageSelectMode {
		MONTH(0),
		DAY(1),
		FILTER(2),
		NONE(3),
		CALENDAR(4);

		private final int value;

		PageSelectMode(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		/** The mode of a stored value, or null when the value is null or unknown. */
		public static PageSelectMode valueOfSelf(Integer value) {
			if (value == null) {
				return null;
			}
			for (PageSelectMode mode : values()) {
				if (mode.value == value) {
					return mode;
				}
			}
			return null;
		}
	}

	private final ExecutorService executor;
	private final EventManager eventManager;
	private Fragment hostFragment;
	private ShowMode showMode;
	private ShowMode lastShowMode;
	private PageSelectMode pageSelectMode;
	private Boolean showEventDetail;
	private boolean scrollLocked;

	/**
	 * eventManager must not be null: its query engine is handed to the superclass.
	 */
	protected BaseTimeviewFragment(ExecutorService executor, EventManager eventManager) {
		super(eventManager.getQueryEngine());
		this.executor = executor;
		this.eventManager = eventManager;
	}

	protected ExecutorService getExecutor() {
		return executor;
	}

	protected EventManager getEventManager() {
		return eventManager;
	}

	/** The fragment that shows this refill; adapters and dialogs are attached to it. */
	public void setListener(Fragment hostFragment) {
		this.hostFragment = hostFragment;
	}

	public Fragment getHostFragment() {
		return hostFragment;
	}

	/*================================================================================
	Refill
	================================================================================*/

	@Override
	public ViewType getStateProvider() {
		return ViewType.TIMEVIEW;
	}

	/** The lists load their own days, so no data list pane is asked for. */
	@Override
	public boolean hasPendingUpdate() {
		return false;
	}

	@Override
	public DateRange createRenderer(Context context) {
		return null;
	}

	@Override
	public boolean isReady() {
		return getView() != null;
	}

	@Override
	public void reset() {
		refresh();
	}

	/**
	 * Reads the stored modes, then lets the subclass build its view.
	 */
	@Override
	public View inflateView(Context context, Bundle bundle) {
		TimeviewRefillSetting setting = loadSetting();
		showMode = ShowMode.valueOfSelf(setting.showModeValue, setting.showModeStatus);
		pageSelectMode = PageSelectMode.valueOfSelf(setting.pageSelectMode);
		return onCreateView(context, bundle);
	}

	/**
	 * Applies the stored modes through the subclass's setters, so each refill keeps only the
	 * modes it allows.
	 */
	@Override
	public void setupView(Context context, View view, Bundle bundle) {
		ShowMode mode = showMode;
		showMode = null;
		setShowMode(mode == null ? getAvailableModes()[0] : mode);
		PageSelectMode selectMode = pageSelectMode;
		pageSelectMode = null;
		setPageSelectMode(selectMode == null ? getPageSelectModes()[0] : selectMode);
		onRefillSettingChanged(loadSetting());
		updateHeader();
	}

	@Override
	public void onStart(Context context) {
		onRefreshData(context);
	}

	@Override
	public void onResume(Context context) {
		// The host resumes a refill once, when it shows it; its refresh (onStart) comes only on
		// later changes, so the lists are pointed at the date and loaded here first.
		onRefreshData(context);
		refreshAll(context);
		enableAdapterUpdates();
		refreshTimelineAdapter();
	}

	/** The modes live in the refill setting; subclasses add their own extras. */
	public void onSaveInstanceState(Bundle outState) {
	}

	public abstract View onCreateView(Context context, Bundle savedInstanceState);

	/** Points the adapters at the current date and reloads them. */
	public abstract void onRefreshData(Context context);

	/** Forces every adapter to reload its data. */
	public abstract void refreshAll(Context context);

	/**
	 * Moves the lists to the date (null means today). With force the calendar is moved and
	 * redrawn; otherwise only the day is selected in it.
	 */
	protected abstract void updateDate(CalendarItem date, boolean force);

	protected abstract void updateToolbarVisibility(ShowMode showMode, PageSelectMode pageSelectMode, Placement placement);

	protected abstract String getLogTag();

	protected abstract View getMainContainer();

	protected abstract View getHeaderView();

	protected abstract View getCalendarContainer();

	protected abstract View getListContainer();

	protected abstract View getSubListContainer();

	protected abstract View getSelectorContainer();

	protected abstract JStickyHeaderListView getPageSelector();

	protected void onRefillSettingChanged(TimeviewRefillSetting setting) {
	}

	public void onPauseAdapters() {
	}

	public void enableAdapterUpdates() {
	}

	public void refreshTimelineAdapter() {
	}

	/** Whether pane switches fade the panes in and out. */
	public boolean isAnimationEnabled() {
		return true;
	}

	public boolean isNavigationAllowed() {
		return true;
	}

	public boolean isCompact() {
		return false;
	}

	/*================================================================================
	Modes
	================================================================================*/

	protected ShowMode getShowMode() {
		return showMode;
	}

	/** The mode shown before the current one, or null. */
	protected ShowMode getLastShowMode() {
		return lastShowMode;
	}

	protected ShowMode[] getAvailableModes() {
		return ShowMode.values();
	}

	protected boolean canSwitchPane(ShowMode nextMode) {
		return true;
	}

	/**
	 * Switches the panes and stores the mode. A null mode or a refused switch changes nothing.
	 */
	protected void setShowMode(ShowMode mode) {
		if (mode == null || mode == showMode) {
			return;
		}
		if (showMode != null && !canSwitchPane(mode)) {
			return;
		}
		lastShowMode = showMode;
		showMode = mode;
		TimeviewRefillSetting setting = loadSetting();
		setting.showModeValue = mode.value();
		setting.showModeStatus = mode.status();
		GeneralPreferences.getInstance().saveRefillSetting(setting);
		relayoutLists();
		refreshToolbar();
	}

	protected PageSelectMode getPageSelectMode() {
		return pageSelectMode;
	}

	protected PageSelectMode[] getPageSelectModes() {
		return PageSelectMode.values();
	}

	protected void setPageSelectMode(PageSelectMode mode) {
		if (mode == null || mode == pageSelectMode) {
			return;
		}
		pageSelectMode = mode;
		TimeviewRefillSetting setting = loadSetting();
		setting.pageSelectMode = mode.value();
		GeneralPreferences.getInstance().saveRefillSetting(setting);
		JStickyHeaderListView selector = getPageSelector();
		if (selector != null) {
			StickyListHeadersAdapter adapter = createPageSelectorAdapter(selector, mode);
			selector.setAdapter(adapter);
			// Loaded at once, so a mode switched from the toolbar shows without waiting for a restart.
			CalendarItem date = getCurrentDate();
			if (adapter instanceof IntegerCallback) {
				((IntegerCallback) adapter).onValueChanged(date == null ? DateTimeUtil.getTodayJulianDay() : date.toJulianDay());
			}
			if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh2();
			}
		}
		relayoutLists();
		refreshToolbar();
	}

	/**
	 * The page selector's adapter for the mode: days or months (SelectorListAdapter), the filters
	 * of getModeInfo() (ModeFilterAdapter), the calendars (CalendarSelectorAdapter); none for NONE.
	 * The subclasses' onRefreshData reloads it at the current date as the other lists.
	 */
	private StickyListHeadersAdapter createPageSelectorAdapter(JStickyHeaderListView selector, PageSelectMode mode) {
		Context context = selector.getContext();
		switch (mode) {
			case MONTH:
			case DAY:
				SelectorListAdapter dates = new SelectorListAdapter(context);
				dates.setFilter(PageSelectMode.MONTH.equals(mode) ? DateListAdapter.DateUnit.MONTH : DateListAdapter.DateUnit.DAY, false);
				dates.onViewReady(selector);
				return dates;
			case FILTER:
				ModeFilterAdapter filters = new ModeFilterAdapter(context, getModeInfo());
				filters.setFragment(hostFragment);
				return filters;
			case CALENDAR:
				CalendarSelectorAdapter calendars = new CalendarSelectorAdapter(context);
				calendars.setFragment(hostFragment);
				return calendars;
			default:
				return null;
		}
	}

	/** The mode whose filters the FILTER selector lists; null lists the home filters and modes. */
	protected ModeInfo getModeInfo() {
		return null;
	}

	private static TimeviewRefillSetting loadSetting() {
		TimeviewRefillSetting setting = new TimeviewRefillSetting();
		GeneralPreferences.getInstance().loadRefillSetting(setting);
		return setting;
	}

	/*================================================================================
	Layout
	================================================================================*/

	/**
	 * Lays the panes out for the show mode inside the main container: the calendar on top, the
	 * list below it (the whole height in TIMELIST, half in BOTH_EQUIVALENT, two thirds in
	 * BOTH_LIST_EMPHASIS), and the sub list under the calendar (a quarter in SUBLIST, a third in
	 * SUBLIST_MEDIUM). The selector shows unless the page select mode is NONE. Touches on the
	 * lists are locked until the new layout has been drawn.
	 */
	protected void relayoutLists() {
		View main = getMainContainer();
		ShowMode mode = showMode;
		if (main == null || mode == null) {
			return;
		}
		int height = main.getHeight();
		View calendar = getCalendarContainer();
		View list = getListContainer();
		View subList = getSubListContainer();
		int listHeight;
		int subListHeight = 0;
		switch (mode) {
			case TIMELIST:
				listHeight = height;
				break;
			case BOTH_EQUIVALENT:
				listHeight = height / 2;
				break;
			case BOTH_LIST_EMPHASIS:
				listHeight = height * 2 / 3;
				break;
			case SUBLIST:
				listHeight = 0;
				subListHeight = height / 4;
				break;
			case SUBLIST_MEDIUM:
				listHeight = 0;
				subListHeight = height / 3;
				break;
			default:
				listHeight = 0;
				break;
		}
		boolean calendarVisible = !ShowMode.TIMELIST.equals(mode);
		boolean subListVisible = ShowMode.SUBLIST.equals(mode) || ShowMode.SUBLIST_MEDIUM.equals(mode);
		boolean listVisible = !ShowMode.CALENDAR.equals(mode) && !subListVisible;
		boolean animated = isAnimationEnabled() && height > 0;
		scrollLocked = true;
		showPane(calendar, calendarVisible, height - listHeight - subListHeight, 0, animated);
		showPane(list, listVisible, listHeight, height - listHeight, animated);
		showPane(subList, subListVisible, subListHeight, height - subListHeight, animated);
		View selector = getSelectorContainer();
		if (selector != null) {
			selector.setVisibility(pageSelectMode == null || PageSelectMode.NONE.equals(pageSelectMode) ? View.GONE : View.VISIBLE);
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				scrollLocked = false;
			}
		});
	}

	/**
	 * Shows or hides one pane. A height of 0 (main container not laid out yet) keeps the
	 * pane's own size.
	 */
	private static void showPane(View pane, boolean visible, int height, int top, boolean animated) {
		if (pane == null) {
			return;
		}
		ViewGroup.LayoutParams params = pane.getLayoutParams();
		if (visible && params != null && height > 0) {
			params.height = height;
			if (params instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) params).topMargin = top;
			}
			pane.setLayoutParams(params);
		}
		int visibility = visible ? View.VISIBLE : View.GONE;
		if (pane.getVisibility() != visibility) {
			if (animated && visible) {
				pane.setAlpha(0f);
				pane.setVisibility(visibility);
				pane.animate().alpha(1f).setDuration(300L);
			} else {
				pane.setVisibility(visibility);
			}
		}
	}

	/** True while a pane switch is being laid out; the lists consume touches meanwhile. */
	protected boolean isScrollLocked() {
		return scrollLocked;
	}

	/** The header shows only when the toolbar sits at the top. */
	public void updateHeader() {
		View header = getHeaderView();
		if (header != null) {
			header.setVisibility(Placement.TOP.equals(getToolbarPlacement()) ? View.VISIBLE : View.GONE);
		}
	}

	protected void refreshToolbar() {
		updateToolbarVisibility(showMode, pageSelectMode, getToolbarPlacement());
	}

	/** Called after the selected filter changed. */
	protected void onFilterChanged() {
		refreshToolbar();
		updateHeader();
	}

	/** Where the display settings put the toolbar (a null setting means the bottom). */
	protected Placement getToolbarPlacement() {
		Placement placement = Placement.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_toolbar_position"));
		return placement == null ? Placement.BOTTOM : placement;
	}

	protected boolean isTodayVisible() {
		return GeneralPreferences.getInstance().getBooleanDefault("display_setting_show_today", true);
	}

	protected boolean isTomorrowButtonEnabled() {
		return GeneralPreferences.getInstance().getBooleanDefault("display_setting_show_tomorrow", false);
	}

	protected boolean isAddButtonEnabled() {
		return GeneralPreferences.getInstance().getBooleanDefault("display_setting_show_anew", false);
	}

	protected boolean isTodoButtonEnabled() {
		return GeneralPreferences.getInstance().getBooleanDefault("display_setting_show_todo", false);
	}

	/*================================================================================
	Event detail
	================================================================================*/

	/** Whether the calendar shows event details; read once from the settings, false by default. */
	protected boolean isShowEventDetail() {
		Boolean show = showEventDetail;
		if (show == null) {
			show = GeneralPreferences.getInstance().getBooleanDefault("show_event_detail_on_calendar", false);
			showEventDetail = show;
		}
		return show;
	}

	protected void setShowEventDetail(boolean showEventDetail) {
		this.showEventDetail = showEventDetail;
		GeneralPreferences.getInstance().putBooleanDefault("show_event_detail_on_calendar", showEventDetail);
	}

	/*================================================================================
	Dates
	================================================================================*/

	public CalendarItem getCurrentDate() {
		return getSelectedItem();
	}

	/** Sets the date and moves the whole calendar to it. */
	protected void setCurrentDate(CalendarItem date) {
		containsItem(date);
		updateDate(date, true);
	}

	/** A day picked in the calendar: only selected, the calendar page stays. */
	protected void selectDate(CalendarItem date) {
		containsItem(date);
		updateDate(date, false);
	}

	/**
	 * Moves to the date, today when null. force redraws the calendar too; the lists scroll
	 * smoothly when the date is near (their adapters decide), so smooth is kept for callers.
	 */
	protected void moveToDate(CalendarItem date, boolean smooth, boolean force) {
		CalendarItem target = date == null ? new CalendarDate(new TzDateTime(DateTimeUtil.getTodayJulianDay())) : date;
		containsItem(target);
		updateDate(target, force);
	}

	/** A day tapped in the calendar list is selected. */
	@Override
	public boolean onDayCellClick(int year, int month, int day) {
		selectDate(new CalendarDate(year, month, day));
		return true;
	}

	@Override
	public void onMonthHeaderClick(int year, int month) {
	}

	@Override
	public boolean onMonthHeaderTap(int year, int month) {
		return false;
	}
}
