package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import agreement.DefaultCalendarHelper;
import app.astro.DateTimeUtil;
import app.calendar.query.EventPersistence;
import app.util.AuthManager;
import calendar.model.EventKind;
import calendar.model.EventSource;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.share.InvitationListActivity;

import app.action.ActionRequest;
import app.calendar.view.CalendarItem;
import app.prefs.GeneralPreferences;
import app.util.PrefUtils;
import app.walkthrough.WalkthroughFragment;
import app.settings.ToolbarAction;
import com.quatefen.agenda.R;
import com.quatefen.open.view.sidemenu.SidemenuView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_ui.view.SelectionHost;
import db.ViewType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		// The kind shown last lives on in the app's singletons; later tests start on the time view.
		GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
	}

	/** Saves an event (or task) as the new-event editor does (minutes null for an all-day event). */
	static void saveEvent(EventKind kind, String title, int day, Integer begin, Integer end, String rrule) {
		saveEvent(kind, title, day, begin, end, rrule, null);
	}

	/** The same with the event's own colour (a decoration), as the editor's colour choice sets it. */
	static void saveEvent(EventKind kind, String title, int day, Integer begin, Integer end, String rrule, ViewEvent.Decoration decoration) {
		ViewEvent event = new ViewEvent();
		event.decoration = decoration;
		event.calendarId = DefaultCalendarHelper.findWritableCalendar(RuntimeEnvironment.getApplication(), kind).number;
		event.kind = kind.value();
		event.type = EventSource.QUATEFEN_EVENTS.value();
		event.calendarScale = "gregorian";
		event.title = title;
		event.beginTz = event.endTz = AuthManager.getInstance().getDefaultTimeZoneId();
		event.beginDay = day;
		event.beginMin = begin;
		event.endDay = end == null ? null : day;
		event.endMin = end;
		event.rrule = rrule;
		EventPersistence.saveEvent(RuntimeEnvironment.getApplication(), null, event.toEvent(), event.toTags(), event.toContents(), event.toReminders());
	}

	public static void drawFrames(View root, int frames) throws InterruptedException {
		for (int i = 0; i < frames; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
		}
	}

	/** Finds the row text shown under the title in the list's visible rows. */
	static String timeUnder(ViewGroup list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			android.widget.TextView shown = row.findViewById(R.id.title);
			if (shown != null && title.contentEquals(shown.getText())) {
				return ((android.widget.TextView) row.findViewById(R.id.topLineText)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void savedEventsShowInTheDayListAndTheMonth() throws Exception {
		// A fresh install that starts in the time view.
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
		int today = DateTimeUtil.getTodayJulianDay();
		saveEvent(EventKind.SCHEDULE, "Party", today + 5, null, null, null);
		saveEvent(EventKind.SCHEDULE, "Gym", today, 17 * 60 + 30, 18 * 60 + 15, "FREQ=WEEKLY");
		firstRunDone();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		View root = activity.getWindow().getDecorView();
		drawFrames(root, 5);

		// The time view's day list: today's Gym with its times.
		ViewGroup days = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) root.findViewById(R.id.list_timeview)).getWrappedList();
		// The list loads off the main thread: frames are drawn until it shows (a busy machine takes longer).
		for (int i = 0; i < 50 && timeUnder(days, "Gym") == null; i++) {
			drawFrames(root, 1);
		}
		String gym = timeUnder(days, "Gym");
		assertTrue(gym, gym.matches("0?5:30 ?[pP][mM] - 0?6:15 ?[pP][mM]|17:30 - 18:15"));
		// The calendar button shows the calendar pane, which holds the months around today.
		root.findViewById(R.id.menu_calendar).performClick();
		drawFrames(root, 3);
		assertTrue(((app.recommend.CompositeAdapter) ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) root.findViewById(R.id.list_calendar)).getAdapter()).getCalendarAdapter().getCount() > 12);

		// The month view loads both events onto their days as it draws.
		MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		drawFrames(root, 5);
		assertEquals("Gym", EventManager.getDefault().getQueryEngine().getDay(today + 7).getEvents().get(0).event.title);
		assertEquals("Party", EventManager.getDefault().getQueryEngine().getDay(today + 5).getEvents().get(0).event.title);
	}

	@Test
	public void leavingTheAppFromTheMonthViewDropsTheDrawsStillToRetry() throws Exception {
		firstRunDone();
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainFragment main = (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		// The first frames' draws find the month's events not yet loaded and ask to be retried.
		drawFrames(controller.get().getWindow().getDecorView(), 2);
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	public void theMonthViewsDayListShowsTheLastMonthsEvents() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		int today = DateTimeUtil.getTodayJulianDay();
		saveEvent(EventKind.SCHEDULE, "Dentist", today - 3, 9 * 60, 10 * 60, null);
		saveEvent(EventKind.SCHEDULE, "Haircut", today - 5, 9 * 60, 10 * 60, null);
		firstRunDone();
		FragmentActivity activity = launch();
		((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container))
				.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		drawFrames(activity.getWindow().getDecorView(), 5);
		// The list under the month sorts the last 30 days' events, which carry no sync ids.
		se.emilsjolander.stickylistheaders.StickyListHeadersListView list = activity.findViewById(R.id.datalist_view);
		String shown = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			shown += row instanceof agendalist.EventListItem ? ((agendalist.EventListItem) row).item.event.title + "|" : "";
		}
		assertTrue(shown, shown.contains("Dentist|") && shown.contains("Haircut|"));
	}

	@Test
	public void timeViewsTaskSectionCountsTheTasksItLeavesOut() throws Exception {
		for (int i = 1; i <= 4; i++) {
			saveEvent(EventKind.TASK, "Task " + i, DateTimeUtil.getTodayJulianDay(), null, null, null);
		}
		firstRunDone();
		View root = launch().getWindow().getDecorView();
		drawFrames(root, 5);
		// The section shows 3 tasks (the default count); its more row, as the list's adapter
		// makes it, counts the fourth.
		se.emilsjolander.stickylistheaders.StickyListHeadersListView list = root.findViewById(R.id.list_timeview);
		StringBuilder more = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.widget.TextView text = list.getAdapter().getView(i, null, list.getWrappedList()).findViewById(R.id.more);
			if (text != null) {
				more.append(text.getText()).append('|');
			}
		}
		assertEquals("View 1 more|", more.toString());
	}

	/** Starts the launcher activity as the host does. */
	public static FragmentActivity launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (FragmentActivity) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** What the first run leaves: the terms agreed to and the walkthrough done. */
	public static void firstRunDone() {
		PrefUtils.putIntPref(RuntimeEnvironment.getApplication(), "com.quatefen.open.agreement_version", 6);
		GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", true);
	}

	@Test
	public void firstRunRunsToItsEndAndASecondStartGoesStraightToTheMainScreen() throws Exception {
		GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", false);
		FragmentActivity activity = launch();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WalkthroughFragment);
		// The first page's picture is loaded as it is drawn and takes its height from the image's proportions.
		drawFrames(activity.getWindow().getDecorView(), 5);
		View image = activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
				.getFragments().stream().filter(page -> page instanceof app.walkthrough.IntroPageFragment).findFirst().get().getView().findViewById(R.id.image);
		android.graphics.Bitmap loaded = app.cache.FileBitmapCache.getInstance().peekBitmap(app.cache.ImageSource.QUATEFEN_RES,
				new app.cache.ImageSource.ResourceImageKey(R.drawable.walkthrough_introduction));
		assertEquals(Math.round(image.getWidth() * loaded.getHeight() / (float) loaded.getWidth()), image.getHeight());
		// The first page's Next asks for the terms; agreeing moves on to the design page.
		activity.findViewById(R.id.next).performClick();
		Intent terms = shadowOf(activity).getNextStartedActivity();
		assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
		assertTrue(terms.getBooleanExtra("extra_startup", false));
		shadowOf(activity).receiveResult(terms, 2, null);
		ShadowLooper.idleMainLooper();
		androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(WalkthroughFragment.Page.DESIGN.ordinal(), pager.getCurrentItem());
		// Design, account and spot pages go on with Next; the gender page with a choice.
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.next).performClick();
			ShadowLooper.idleMainLooper();
		}
		activity.findViewById(R.id.gender_none).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(WalkthroughFragment.Page.FINISH.ordinal(), pager.getCurrentItem());
		activity.findViewById(R.id.finish).performClick();
		com.quatefen.open.sync.ScreenSteps.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
		assertEquals(6, PrefUtils.getIntPref(activity, "com.quatefen.open.agreement_version", 0));

		// A second start shows the main screen and asks for nothing.
		FragmentActivity second = launch();
		assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void theWalkthroughsDesignPageListsNoEtcColourSet() throws Exception {
		GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", false);
		FragmentActivity activity = launch();
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.next).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 2, null);
		ShadowLooper.idleMainLooper();
		android.widget.ListView colours = activity.findViewById(R.id.color_list);
		assertTrue(colours.getCount() > 1);
		for (int i = 0; i < colours.getCount(); i++) {
			// Chosen here, "Etc" (no colours of its own) would be stored as the colour set.
			assertEquals(false, ((app.theme.ColorSetEntry) colours.getItemAtPosition(i)).isModified());
		}
	}

	@Test
	public void theWalkthroughsSpotPageShowsItsWeatherButtonForATap() throws Exception {
		GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", false);
		FragmentActivity activity = launch();
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.next).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 2, null);
		for (int i = 0; i < 2; i++) {
			activity.findViewById(R.id.next).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertEquals(WalkthroughFragment.Page.SPOT.ordinal(), ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		View root = activity.getWindow().getDecorView();
		drawFrames(root, 5);
		MainScreenJoinsTest.tap(root, activity.findViewById(R.id.weather));
		ShadowLooper.idleMainLooper();
		assertEquals(com.quatefen.open.init.WeatherSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void aLaterStartAsksForNewerTermsWhereNeededAndCloses() throws Exception {
		// Agreed to version 5 before the current terms (6), which Japan must agree to again.
		firstRunDone();
		PrefUtils.putIntPref(RuntimeEnvironment.getApplication(), "com.quatefen.open.agreement_version", 5);
		FragmentActivity activity = launch();
		Intent terms = shadowOf(activity).getNextStartedActivity();
		assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
		shadowOf(activity).receiveResult(terms, 3, null);
		assertTrue(activity.isFinishing());
	}

	/** The invitation notice's start opens the invitation list once; a turn of the main screen opens no second one. */
	@Test
	public void aNoticesActionIsHandledOnceWhenTheMainScreenTurns() throws Exception {
		firstRunDone();
		Intent notice = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("com.quatefen.open.action.CALENDAR_INVITATION");
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, notice).setup();
		assertEquals(InvitationListActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		controller.recreate();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void launcherShowsThisMonthAndOpensSideMenu() throws Exception {
		firstRunDone();
		FragmentActivity activity = launch();
		MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

		// The month refill, as the time view's and the side menu's SWITCH_REFILL items ask for it.
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		View calendar = root.findViewById(R.id.refill_view);
		calendar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
		CalendarItem shown = ((SelectionHost) calendar).getRefill().getSelectedItem();
		Calendar now = Calendar.getInstance();
		assertEquals(ViewType.MONTHLY, main.getViewType());
		assertEquals(now.get(Calendar.YEAR), shown.getYear());
		assertEquals(now.get(Calendar.MONTH), shown.getMonth());

		// The main toolbar's calendar button opens the side menu, which lists the calendars with
		// their check state; it closes and opens again as often as asked.
		ViewGroup toolbar = root.findViewById(R.id.toolbar);
		SidemenuView sidemenu = root.findViewById(R.id.sidemenu);
		for (int round = 0; round < 3; round++) {
			for (int i = 0; i < toolbar.getChildCount(); i++) {
				JToolbarButton button = (JToolbarButton) toolbar.getChildAt(i);
				if (ToolbarAction.CALENDAR == ToolbarAction.valueOfSelf(button.getToolbarInfo().itemKey)) {
					button.performClick();
				}
			}
			// The drawer slides in frame by frame as the screen is drawn.
			drawFrames(root, 8);
			assertTrue(sidemenu.hasVisibleMenu());
			assertEquals(View.VISIBLE, root.findViewById(R.id.left_menu_footer).getVisibility());
			android.widget.CheckBox check = null;
			ViewGroup rows = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) root.findViewById(R.id.left_menu_list)).getWrappedList();
			for (int i = 0; i < rows.getChildCount(); i++) {
				android.widget.TextView name = rows.getChildAt(i).findViewById(R.id.name);
				if (name != null && name.getText().toString().startsWith("My calendar")) {
					check = rows.getChildAt(i).findViewById(R.id.check);
				}
			}
			assertTrue(check.isChecked());
			// The check box's own drawing gets the checked state through the state list and inset.
			int[] drawn = ((android.graphics.drawable.DrawableWrapper) check.getButtonDrawable().getCurrent()).getDrawable().getState();
			assertTrue(java.util.Arrays.toString(drawn), com.google.common.primitives.Ints.contains(drawn, android.R.attr.state_checked));
			sidemenu.closeEnabledMenus();
			drawFrames(root, 8);
			assertTrue(!sidemenu.hasVisibleMenu());
		}
	}

	@Test
	public void theTimeViewsSideMenuBringsTheMonthlyButtonThatATapTurnsToTheMonthView() throws Exception {
		firstRunDone();
		FragmentActivity activity = launch();
		MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		View root = activity.getWindow().getDecorView();
		drawFrames(root, 3);
		assertEquals(ViewType.TIMEVIEW, main.getViewType());
		// The time view's settings button opens the side menu, which puts up the time view's toolbar.
		root.findViewById(R.id.menu_setting).performClick();
		drawFrames(root, 8);
		View monthly = null;
		ViewGroup toolbar = root.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (ToolbarAction.SWITCH_REFILL == ToolbarAction.valueOfSelf(((JToolbarButton) toolbar.getChildAt(i)).getToolbarInfo().itemKey)) {
				monthly = toolbar.getChildAt(i);
			}
		}
		// A tap where the button is drawn reaches it beside the open menu.
		MainScreenJoinsTest.tap(root, monthly);
		drawFrames(root, 3);
		assertEquals(ViewType.MONTHLY, main.getViewType());
	}
}
