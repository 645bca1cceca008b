/*
 * Exercises the main screen's links under Robolectric: side menu rows and footer buttons, toolbar
 * buttons, settings rows and their dialogs, and the screens they start, checking what each leaves
 * on the time view, the month or the side lists. Most tests call start(), which marks the first
 * run done, launches the launcher activity into the shared activity field and settles it. shown,
 * dayList, settle and comesBack all read that field, so a test must set it before using them. The
 * app's singletons keep their values between tests, which is why tearDown resets them.
 * DeviceCalendars serves the platform's CalendarContract authority from an in-memory SQLite
 * database for the tests that read device calendars.
 */
package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.action.ActionRequest;
import app.calendar.query.CalendarSetHelper;
import app.calendar.view.CalendarLayout;
import app.calendar.view.CalendarRenderer;
import app.dialog.ColorSelectDialog;
import app.dialog.SettingsFragment;
import app.list.item.CalendarListItem;
import app.dialog.StartWeekDialog;
import app.prefs.GeneralPreferences;
import app.settings.ToolbarAction;
import app.theme.ColorSetEntry;
import com.quatefen.agenda.R;
import com.quatefen.open.calendars.CalendarDetailActivity;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.eventcalendar.AddEventCalendarActivity;
import com.quatefen.open.google.calendar.dao.GcalCalendarDao;
import com.quatefen.open.kobe.KobeSearchActivity;
import com.quatefen.open.qrcode.QRCodeReaderActivity;
import com.quatefen.open.view.datalist.DataListView;
import com.quatefen.open.view.sidemenu.MenuPosition;
import com.quatefen.open.view.sidemenu.SideListView;
import com.quatefen.open.view.sidemenu.SidemenuView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_ui.view.CalendarView2;
import command.CommandEvent;
import com.quatefen.sdk_db.QuatefenContract;
import app.dao.provider.DaoManager;
import db.SharingStatus;
import items.ShareEntry;
import db.ViewType;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** The main screen's joins: side menu rows and buttons, settings rows, the way back to the time view. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJoinsTest {

	/**
	 * The activity under test, set by start() or directly by tests that build their own
	 * controller; every instance helper reads it, so it must be set before they run.
	 */
	private FragmentActivity activity;

	/**
	 * Runs after each test because the view kind, the Google and main calendar ids, the colour set
	 * and the week start all outlive the activity in app-wide singletons; without this, a later
	 * test would start on the month or in pink.
	 */
	@After
	public void tearDown() {
		// The kind, calendars and colour set chosen live on in the app's singletons.
		GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
		// Cleared so a calendar chosen from the Google list in one test is not picked up by the
		// next.
		GeneralPreferences.getInstance().setGoogleCalendarId(null);
		GeneralPreferences.getInstance().setMainCalendarId(null);
		QuatefenApplication.getInstance().setColorSet(null);
		// Sunday is put back because a week-start test picks another day, and later month layouts
		// depend on the first column.
		app.prefs.ThemePreferences.getInstance().putIntDefault("start_day_of_week", db.WeekDay.SUNDAY.value());
	}

	/**
	 * Order matters: firstRunDone must come before launch, or the launcher shows the walkthrough
	 * instead of MainFragment and the cast below fails.
	 */
	private MainFragment start() throws Exception {
		MainActivityTest.firstRunDone();
		activity = MainActivityTest.launch();
		// The fragment's views are only measured once settle has run, so callers can look up rows
		// and toolbar buttons straight away.
		settle();
		return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Runs the posted work and lays the screen out, as frames do. */
	private View settle() throws Exception {
		// Twenty rounds give about 400 ms of real time for background loaders plus 1 s of looper
		// time; each round measures and lays out at 480x800 but never draws, unlike
		// MainActivityTest.drawFrames.
		View root = activity.getWindow().getDecorView();
		for (int i = 0; i < 20; i++) {
			// The short sleep lets work running on other threads post its results before the
			// looper is idled.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		return root;
	}

	/**
	 * Depth-first search for the toolbar button whose item key equals the action's value; returns
	 * the first match, or null when the bar holds none.
	 */
	static JToolbarButton button(View bar, ToolbarAction action) {
		for (int i = 0; i < ((ViewGroup) bar).getChildCount(); i++) {
			View child = ((ViewGroup) bar).getChildAt(i);
			// Plain groups are searched into, but a JToolbarButton is tested itself and never
			// descended into, even if it is a ViewGroup.
			if (child instanceof ViewGroup && !(child instanceof JToolbarButton)) {
				JToolbarButton found = button(child, action);
				if (found != null) return found;
			} else if (child instanceof JToolbarButton && action.value().equals(((JToolbarButton) child).getToolbarInfo().itemKey)) {
				return (JToolbarButton) child;
			}
		}
		return null;
	}

	/**
	 * Only the activity's top-level fragments are checked, not child fragments; dialogs shown by
	 * the main screen are found here because they are added to this manager. Returns null when
	 * none of the type is present.
	 */
	private <T extends Fragment> T shown(Class<T> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) return type.cast(fragment);
		}
		return null;
	}

	@Test
	public void calendarMenuRowsOpenCloudSettingsAndTheGoogleCalendarList() throws Exception {
		// SHOW_SIDEMENU with MenuPosition.CALENDAR opens the left menu listing the calendars,
		// without a tap on any button.
		start().onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		// The sticky-header list wraps a plain AdapterView; item clicks and positions are taken
		// from the wrapped list.
		AdapterView<?> rows = ((SideListView) settle().findViewById(R.id.left_menu_list)).getWrappedList();
		// The last two rows: cloud setting, then "add Google calendar".
		rows.performItemClick(null, rows.getCount() - 2, 0);
		// performItemClick is given a null view, so the menu's handler has to act on the position
		// alone.
		assertEquals(CloudSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// With the calendar permission the Google row opens its list at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		rows.performItemClick(null, rows.getCount() - 1, 0);
		assertEquals(GoogleCalendarListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The titles shown in the time view's day list. */
	private String dayList() {
		// Only rows currently laid out as children are read, so an event scrolled out of view
		// would not appear; rows with no title view add nothing.
		StringBuilder shown = new StringBuilder();
		ViewGroup days = ((StickyListHeadersListView) activity.findViewById(R.id.list_timeview)).getWrappedList();
		for (int i = 0; i < days.getChildCount(); i++) {
			android.widget.TextView title = days.getChildAt(i).findViewById(R.id.title);
			shown.append(title == null ? "" : title.getText() + "\n");
		}
		return shown.toString();
	}

	@Test
	public void aCalendarRowHidesAndShowsItsCalendarTakesAColourAndOpensItsDetail() throws Exception {
		// freshInstall empties the stored events so Dentist is the only event today.
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		MainActivityTest.saveEvent(calendar.model.EventKind.SCHEDULE, "Dentist", app.astro.DateTimeUtil.getTodayJulianDay(), 9 * 60, 10 * 60, null);
		start().onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		AdapterView<?> rows = ((SideListView) settle().findViewById(R.id.left_menu_list)).getWrappedList();
		View row = null;
		CalendarListItem item = null;
		int at = 0;
		// Stops at the first CalendarListItem of kind ALL; at keeps its position so the same item
		// can be reread after the colour change.
		for (int i = 0; i < rows.getCount() && item == null; i++) {
			if (rows.getItemAtPosition(i) instanceof CalendarListItem && CalendarListItem.Kind.ALL.equals(((CalendarListItem) rows.getItemAtPosition(i)).kind)) {
				item = (CalendarListItem) rows.getItemAtPosition(i);
				// The view is built fresh from the adapter rather than taken from the screen, so
				// its clicks reach the adapter's listeners directly.
				row = rows.getAdapter().getView(at = i, null, rows);
			}
		}
		// Kept from before the recolouring so the check below can tell the row's colour really
		// changed.
		int colour = item.color;
		// The calendar set's row id, together with the item's calendar id, names the sub-set whose
		// visible and colour-order fields are checked below.
		long set = CalendarSetHelper.getCalendarSet(activity, item.owner).rowId;
		// A tap lands on the row inside the list's header wrapper: the event leaves the day list and comes back.
		assertTrue(dayList().contains("Dentist"));
		((WrapperView) row).getItem().performClick();
		// Each click toggles the calendar's visibility; settle reloads the day list, so the first
		// click removes Dentist and the second brings it back.
		settle();
		assertFalse(dayList().contains("Dentist"));
		((WrapperView) row).getItem().performClick();
		settle();
		assertTrue(dayList().contains("Dentist"));
		assertTrue(CalendarSetHelper.getCalendarSubSet(activity, set, item.calendarId).visible);

		// The colour button offers the title colours; the third becomes the calendar's.
		row.findViewById(R.id.color).performClick();
		settle();
		((AdapterView<?>) shown(ColorSelectDialog.class).getView().findViewById(R.id.list)).performItemClick(null, 3, 0);
		assertEquals(Integer.valueOf(3), CalendarSetHelper.getCalendarSubSet(activity, set, item.calendarId).subSetOrder);
		// The open menu's row takes it.
		settle();
		// Rereading the item at the same position shows the open menu's adapter was refreshed, not
		// only the stored sub-set.
		assertNotEquals(colour, ((CalendarListItem) rows.getItemAtPosition(at)).color);

		// The same detached row also carries the detail button, whose intent carries the
		// calendar's number under "id".
		row.findViewById(R.id.detail).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(CalendarDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals((long) item.calendarId.number, detail.getLongExtra("id", -1));
	}

	/**
	 * A calendar recoloured from its side menu row: the month's cell draws its event's title in the
	 * calendar's colour (not the style's grey), and an event with a colour of its own in that one.
	 */
	@Test
	public void aRecolouredCalendarsEventsAreDrawnInItsColourInTheMonthCell() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		int today = app.astro.DateTimeUtil.getTodayJulianDay();
		MainActivityTest.saveEvent(calendar.model.EventKind.SCHEDULE, "Dentist", today, 9 * 60, 10 * 60, null);
		// Gym gets its own decoration colour so the test can tell the event's colour apart from
		// its calendar's.
		com.quatefen.open.events.ViewEvent.Decoration own = new com.quatefen.open.events.ViewEvent.Decoration();
		own.colorArgb = 0xff00ff00;
		MainActivityTest.saveEvent(calendar.model.EventKind.SCHEDULE, "Gym", today, 11 * 60, 12 * 60, null, own);
		MainFragment main = start();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		AdapterView<?> rows = ((SideListView) settle().findViewById(R.id.left_menu_list)).getWrappedList();
		// The first calendar row's colour button; the third title colour becomes the calendar's.
		for (int i = 0; shown(ColorSelectDialog.class) == null; i++) {
			if (rows.getItemAtPosition(i) instanceof CalendarListItem && CalendarListItem.Kind.ALL.equals(((CalendarListItem) rows.getItemAtPosition(i)).kind)) {
				rows.getAdapter().getView(i, null, rows).findViewById(R.id.color).performClick();
				settle();
			}
		}
		((AdapterView<?>) shown(ColorSelectDialog.class).getView().findViewById(R.id.list)).performItemClick(null, 3, 0);
		// The month is switched to only after the colour is stored, so its first draw already uses
		// the new colour.
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		View root = activity.getWindow().getDecorView();
		// Today's cell, chosen once the month's page is made, is drawn straight onto the screen: the titles' colours as drawn.
		CalendarView2 month = find(root, CalendarView2.class);
		java.util.Map<String, Integer> drawn = new java.util.HashMap<>();
		// This Canvas records, for each text drawn, the colour of the paint it was last drawn
		// with; the drawn bitmap itself is never read.
		android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, android.graphics.Paint paint) {
				drawn.put(text, paint.getColor());
			}
		};
		// Up to 200 frames: each one draws the screen, looks for the selected month's page and,
		// once the page exists, selects today's cell so its titles are drawn onto the recording
		// canvas.
		for (int i = 0; i < 200 && !drawn.containsKey("Dentist"); i++) {
			MainActivityTest.drawFrames(root, 1);
			app.calendar.view.MonthLayout page = ((CalendarRenderer) month.getRefill()).getPage(month.getRefill().getSelectedItem());
			if (page != null) month.updateSelection(page.findCell(today), true, true);
			root.draw(screen);
		}
		// title_color_03 is the theme colour matching list position 3 chosen above; Gym keeps its
		// own ARGB value in place of the calendar's.
		assertEquals(app.theme.ThemeManager.getInstance().getTheme().title_color_03, drawn.get("Dentist"));
		assertEquals(Integer.valueOf(0xff00ff00), drawn.get("Gym"));
	}

	/** A calendar deleted in its detail, opened from its side menu row, leaves the menu on return. */
	@Test
	public void aCalendarDeletedInItsDetailLeavesTheSideMenu() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		// The calendar created here is listed in the menu under the name "Choir (Agenda)", which
		// the loop below matches.
		com.quatefen.open.sync.ScreenSteps.calendar("Choir");
		MainActivityTest.firstRunDone();
		// The test keeps its own controller because comesBack needs it to stop and restart the
		// main screen.
		org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		AdapterView<?> rows = ((SideListView) settle().findViewById(R.id.left_menu_list)).getWrappedList();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemAtPosition(i) instanceof CalendarListItem && "Choir (Agenda)".equals(((CalendarListItem) rows.getItemAtPosition(i)).name)) {
				rows.getAdapter().getView(i, null, rows).findViewById(R.id.detail).performClick();
			}
		}
		// The detail is started for a result; the result code it finishes with is what tells the
		// main screen about the deletion.
		Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The detail activity is built separately from the intent the row started, since
		// Robolectric does not launch it.
		FragmentActivity detail = Robolectric.buildActivity(CalendarDetailActivity.class, opened).setup().get();
		com.quatefen.open.sync.ScreenSteps.waitFor(() -> detail.findViewById(R.id.delete).isShown());
		detail.findViewById(R.id.delete).performClick();
		ShadowLooper.idleMainLooper();
		// Yes on the confirmation (the themed frame's button).
		((androidx.fragment.app.DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
				.findViewById(android.R.id.custom).findViewById(android.R.id.button1).performClick();
		com.quatefen.open.sync.ScreenSteps.waitFor(detail::isFinishing);
		// The detail's own result code is passed back, so the main screen sees exactly what the
		// deleted calendar's screen answered.
		comesBack(screen, opened, shadowOf(detail).getResultCode());
		// The list is looked up again after the return, in case the menu rebuilt its rows.
		rows = ((SideListView) activity.findViewById(R.id.left_menu_list)).getWrappedList();
		for (int i = 0; i < rows.getCount(); i++) {
			assertFalse(rows.getItemAtPosition(i) instanceof CalendarListItem && "Choir (Agenda)".equals(((CalendarListItem) rows.getItemAtPosition(i)).name));
		}
	}

	/** The time view's side menu, open when a screen opened from it comes back, keeps its toolbar. */
	@Test
	public void theTimeViewsOpenSideMenuKeepsItsToolbarOnReturn() throws Exception {
		MainActivityTest.firstRunDone();
		org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		MainActivityTest.drawFrames(activity.getWindow().getDecorView(), 8);
		AdapterView<?> rows = ((SideListView) activity.findViewById(R.id.left_menu_list)).getWrappedList();
		// SYNC is on the toolbar only while the time view's side menu is open, so its presence
		// shows which toolbar is up.
		assertTrue(button(activity.findViewById(R.id.toolbar), ToolbarAction.SYNC) != null);
		// The main calendar's detail, opened from its row, closed without a change.
		for (int i = 0; i < rows.getCount() && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			View detail = rows.getItemAtPosition(i) instanceof CalendarListItem ? rows.getAdapter().getView(i, null, rows).findViewById(R.id.detail) : null;
			if (detail != null) {
				detail.performClick();
			}
		}
		// RESULT_CANCELED is what a detail closed without a change answers.
		comesBack(screen, shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED);
		// The drawer must still be open on return, and the SYNC button shows the side menu's
		// toolbar was kept rather than swapped for the plain one.
		assertTrue(((SidemenuView) activity.findViewById(R.id.sidemenu)).isDrawerOpen(android.view.Gravity.LEFT));
		assertTrue(button(activity.findViewById(R.id.toolbar), ToolbarAction.SYNC) != null);
	}

	/**
	 * The device's calendar provider: its calendars, instances, events and their reminders and extended properties,
	 * with the columns the app reads; an event deleted takes its instances along.
	 */
	public static class DeviceCalendars extends ContentProvider {
		/**
		 * In-memory database created in onCreate; every table and query of this provider goes
		 * through it.
		 */
		SQLiteDatabase db;
		public boolean onCreate() {
			// A null path gives SQLite an in-memory database, so each provider instance starts
			// empty.
			db = SQLiteDatabase.create(null);
			table("calendars", GcalCalendarDao.calendarProjection);
			table("instances", GoogleEventLoader.PROJECTION);
			table("events", com.quatefen.open.google.calendar.dao.GcalEventDao.eventProjection);
			table("reminders", com.quatefen.open.google.calendar.dao.GcalReminderDao.reminderProjection);
			table("extendedproperties", com.quatefen.open.google.calendar.dao.GcalExtendedPropertiesDao.extendedPropertiesProjection);
			return true;
		}
		private void table(String name, String[] columns) {
			// Every column is declared INTEGER and quoted, then the _id column is rewritten as the
			// primary key. For columns {"_id","title"} this gives CREATE TABLE t (_id INTEGER
			// PRIMARY KEY,"title" INTEGER). SQLite's type affinity still stores non-numeric text
			// such as titles as text.
			db.execSQL(("CREATE TABLE " + name + " (\"" + String.join("\" INTEGER,\"", columns) + "\" INTEGER)").replace("\"_id\" INTEGER", "_id INTEGER PRIMARY KEY"));
		}
		/** The rows that the uri names: those of the selection, or the one of its trailing id. */
		private static String where(Uri u, String s) { return u.getPathSegments().size() == 2 ? "_id=?" : s; }
		/**
		 * For a uri with two path segments, such as events/5, the caller's selection and arguments
		 * are dropped and only the row whose _id is the last segment is matched.
		 */
		private static String[] args(Uri u, String[] a) { return u.getPathSegments().size() == 2 ? new String[] {u.getLastPathSegment()} : a; }
		/**
		 * The table is the uri's first path segment; no grouping or having is applied.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return db.query(u.getPathSegments().get(0), p, where(u, s), args(u, a), null, null, o);
		}
		public Uri insert(Uri u, ContentValues v) {
			long id = db.insert(u.getPathSegments().get(0), null, v);
			// Only events with no rrule get an instance; repeating events are inserted with none.
			if ("events".equals(u.getPathSegments().get(0)) && v.get("rrule") == null) {
				// As a real provider does, an event that doesn't repeat gets its one instance, days and minutes in the device's zone (UTC for all-day).
				ContentValues instance = new ContentValues();
				// Columns the instance table shares with the event are copied, except _id, which
				// the instance table assigns itself.
				for (String column : GoogleEventLoader.PROJECTION) if (v.containsKey(column) && !"_id".equals(column)) instance.put(column, v.getAsString(column));
				// All-day events are read in UTC and others in the JVM's default zone, so an
				// all-day event's day does not shift with the device's zone.
				java.time.ZoneId zone = Integer.valueOf(1).equals(v.getAsInteger("allDay")) ? java.time.ZoneOffset.UTC : java.time.ZoneId.systemDefault();
				// dtstart and dtend are required here: getAsLong returns null for a missing key,
				// and unboxing it throws.
				java.time.ZonedDateTime begin = java.time.Instant.ofEpochMilli(v.getAsLong("dtstart")).atZone(zone);
				java.time.ZonedDateTime end = java.time.Instant.ofEpochMilli(v.getAsLong("dtend")).atZone(zone);
				instance.put("event_id", id);
				instance.put("begin", v.getAsLong("dtstart"));
				instance.put("end", v.getAsLong("dtend"));
				// Epoch days are turned into Julian day numbers by adding 2440588, so epoch day 0
				// becomes day 2440588, the same scale as DateTimeUtil.getTodayJulianDay.
				instance.put("startDay", begin.toLocalDate().toEpochDay() + 2440588);
				instance.put("endDay", end.toLocalDate().toEpochDay() + 2440588);
				// Minutes from midnight: a start at 09:30 gives 9 * 60 + 30 = 570.
				instance.put("startMinute", begin.getHour() * 60 + begin.getMinute());
				instance.put("endMinute", end.getHour() * 60 + end.getMinute());
				db.insert("instances", null, instance);
			}
			// The returned uri has the new row id appended, as the platform provider's inserts do.
			return android.content.ContentUris.withAppendedId(u, id);
		}
		public int update(Uri u, ContentValues v, String s, String[] a) { return db.update(u.getPathSegments().get(0), v, where(u, s), args(u, a)); }
		/**
		 * For events, the matching instances are deleted first; the subquery reads events, so it
		 * must run before those event rows are removed.
		 */
		public int delete(Uri u, String s, String[] a) {
			if ("events".equals(u.getPathSegments().get(0))) {
				db.delete("instances", "event_id IN (SELECT _id FROM events WHERE " + where(u, s) + ")", args(u, a));
			}
			return db.delete(u.getPathSegments().get(0), where(u, s), args(u, a));
		}
		/**
		 * Returns no MIME type; callers here never ask for one.
		 */
		public String getType(Uri u) { return null; }

		/** The provider, with the calendar permission granted, holding the Google calendar "Work" (id 3). */
		public static void startWithWork() {
			// Permissions are granted before the provider is registered, so the app can read the
			// calendars as soon as it queries.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
			// Registered under CalendarContract's authority, so the app's own resolver calls reach
			// this provider.
			Robolectric.setupContentProvider(DeviceCalendars.class, CalendarContract.AUTHORITY);
			ContentValues work = new ContentValues();
			work.put("_id", 3);
			work.put("calendar_displayName", "Work");
			work.put("account_name", "me@gmail.com");
			work.put("account_type", "com.google");
			work.put("ownerAccount", "me@gmail.com");
			work.put("sync_events", 1);
			// 700 is CalendarContract's owner access level, so the app treats Work as a calendar
			// it can write to.
			work.put("calendar_access_level", 700);
			// Inserted with an explicit _id of 3, which the instance below names as its
			// calendar_id.
			RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, work);
		}
	}

	@Test
	public void aGoogleCalendarChosenFromItsListHasItsEventInTheDayList() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		DeviceCalendars.startWithWork();
		int today = app.astro.DateTimeUtil.getTodayJulianDay();
		// Local midnight in epoch milliseconds; adding 9 * 3600000 gives 09:00, matching
		// startMinute 540.
		long midnight = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
		ContentValues standup = new ContentValues();
		standup.put("_id", 1);
		standup.put("event_id", 7);
		standup.put("calendar_id", 3);
		standup.put("title", "Standup");
		standup.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		standup.put("allDay", 0);
		standup.put("begin", midnight + 9 * 3600000L);
		standup.put("end", midnight + 10 * 3600000L);
		standup.put("startDay", today);
		standup.put("endDay", today);
		standup.put("startMinute", 9 * 60);
		standup.put("endMinute", 10 * 60);
		// Written straight into instances rather than events, so the provider makes no instance of
		// its own and Standup is the only one.
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, standup);

		// The side menu's Google row opens the list; "Work" is chosen there.
		start();
		// The list activity is built directly rather than through the side menu row; the row's
		// start of it is covered by the first test.
		FragmentActivity list = Robolectric.buildActivity(GoogleCalendarListActivity.class).setup().get();
		settle();
		AdapterView<?> calendars = list.findViewById(R.id.list);
		// Position 0 is Work, the only calendar the provider holds.
		calendars.performItemClick(null, 0, 0);
		settle();
		// Choosing a calendar finishes the list; the main screen then shows the calendar's
		// instance in its day list.
		assertTrue(list.isFinishing());
		assertTrue(dayList(), dayList().contains("Standup"));
	}

	@Test
	public void rightMenuSettingOpensTheSettingsWhoseStartWeekRowOpensItsDialog() throws Exception {
		// The left menu opened and closed first leaves the right menu's buttons in place.
		start().onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		((SidemenuView) settle().findViewById(R.id.sidemenu)).closeEnabledMenus();
		settle();
		activity.findViewById(R.id.right_menu_setting).performClick();
		settle();
		AdapterView<?> rows = shown(SettingsFragment.class).getView().findViewById(R.id.list);
		// Each dialog shows the title it hands its base in its header.
		assertEquals(activity.getString(R.string.setting), ((TextView) shown(SettingsFragment.class).getView().findViewById(R.id.header_title)).getText().toString());
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItemAtPosition(i);
			// Rows are CommandEvents keyed by toolbar action values; only the start-week row is
			// clicked.
			if (row instanceof CommandEvent && ToolbarAction.PREF_STARTWEEK.value().equals(((CommandEvent) row).key)) {
				rows.performItemClick(null, i, 0);
			}
		}
		settle();
		// A tap on the first row (Sunday) chooses it and closes the dialog.
		View dialog = shown(StartWeekDialog.class).getDialog().getWindow().getDecorView();
		// AT_MOST lets the dialog take its own height up to 800 px, so the laid-out rows sit where
		// the tap is aimed.
		dialog.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		dialog.layout(0, 0, 480, dialog.getMeasuredHeight());
		assertEquals(activity.getString(R.string.start_week), ((TextView) dialog.findViewById(R.id.header_title)).getText().toString());
		// A real touch on the first row, through the dialog's root, exercises the list's touch
		// path, unlike performItemClick.
		tap(dialog, ((ViewGroup) dialog.findViewById(R.id.list)).getChildAt(0));
		settle();
		// shown returns null once the dialog is dismissed, which proves the choice closed it.
		assertTrue(shown(StartWeekDialog.class) == null);
	}

	/** The view of the type under view, null when there is none. */
	private static <T> T find(View view, Class<T> type) {
		// Stops descending as soon as the view itself is of the type; children are searched
		// depth-first and the first match returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && !type.isInstance(view); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return type.isInstance(view) ? type.cast(view) : null;
	}

	@Test
	public void aWeekStartChosenInTheSettingsLeavesTheMonthsSelectedCellOnTheListsDay() throws Exception {
		MainFragment main = start();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		MainActivityTest.drawFrames(activity.getWindow().getDecorView(), 8);
		CalendarView2 month = find(activity.getWindow().getDecorView(), CalendarView2.class);
		// Tomorrow's cell is chosen; then Monday in the settings' start-week dialog.
		month.updateSelection(((CalendarRenderer) month.getRefill()).getPage(month.getRefill().getSelectedItem())
				.findCell(app.astro.DateTimeUtil.getTodayJulianDay() + 1), true, true);
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SETTING));
		settle();
		AdapterView<?> rows = shown(SettingsFragment.class).getView().findViewById(R.id.list);
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemAtPosition(i) instanceof CommandEvent && ToolbarAction.PREF_STARTWEEK.value().equals(((CommandEvent) rows.getItemAtPosition(i)).key)) {
				rows.performItemClick(null, i, 0);
			}
		}
		settle();
		AdapterView<?> days = shown(StartWeekDialog.class).getDialog().findViewById(R.id.list);
		// Position 1 of the start-week list is chosen by item click; tearDown puts Sunday back.
		days.performItemClick(null, 1, 0);
		View root = activity.getWindow().getDecorView();
		MainActivityTest.drawFrames(root, 8);
		// The cell the month shows as chosen holds the day that its list shows.
		CalendarLayout cell = month.getSelection();
		// The month's selected cell, read back as a Julian day from its column and row, must equal
		// the date the data list shows, so the re-laid month kept the same day selected.
		assertEquals(find(root, DataListView.class).getSelectedDate(),
				((CalendarRenderer) month.getRefill()).getPage(month.getRefill().getSelectedItem()).julianAt(cell.column, cell.row));
	}

	/**
	 * An empty day tapped in the month just below its row's grid line: the selection box covers the
	 * spot (it sat 19 px below the lines), and the day's list shows the blank row, not "No title".
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void anEmptyDayTappedInTheMonthIsBoxedFromItsGridLineAndListsNoUntitledEvent() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		// loadNioBuffers is called before the native drawing that follows.
		com.quatefen.open.sync.ScreenSteps.loadNioBuffers();
		start().onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		View root = activity.getWindow().getDecorView();
		MainActivityTest.drawFrames(root, 8);
		CalendarView2 month = find(root, CalendarView2.class);
		app.calendar.view.MonthLayout page = ((CalendarRenderer) month.getRefill()).getPage(month.getRefill().getSelectedItem());
		// The page is laid out for the view's size on the draw thread: frames until it is (a busy machine takes longer).
		for (int i = 0; i < 200 && (page == null || page.viewWidth != month.getWidth() || page.viewHeight != month.getHeight()); i++) {
			MainActivityTest.drawFrames(root, 1);
			page = ((CalendarRenderer) month.getRefill()).getPage(month.getRefill().getSelectedItem());
		}
		// The 15th of the current month: if today's day of month is 20, this is today's Julian day
		// minus 5; the 15th is always in the current month's grid.
		CalendarLayout cell = page.findCell(app.astro.DateTimeUtil.getTodayJulianDay() - java.time.LocalDate.now().getDayOfMonth() + 15);
		int[] at = new int[2];
		month.getLocationInWindow(at);
		float x = at[0] + page.getCellRect(new android.graphics.RectF(), cell).centerX();
		// The row's grid line is the top and bottom paddings plus cellHeight times the row index,
		// mapped through offsetCellY; 8 px below it puts the tap just inside the cell's top edge.
		float y = at[1] + page.offsetCellY(page.getTopPadding() + page.getBottomPadding() + page.cellHeight * cell.row) + 8;
		tap(root, x, y);
		MainActivityTest.drawFrames(root, 8);
		android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shown));
		assertEquals(cell, month.getSelection());
		// The pixel at the tap point must match the one at the cell's centre, showing the
		// selection box reaches up to the grid line.
		assertEquals(shown.getPixel((int) x, at[1] + (int) page.getCellRect(new android.graphics.RectF(), cell).centerY()), shown.getPixel((int) x, (int) y));
		View list = find(root, DataListView.class);
		// The empty day's list must show the blank "+" row and no event named "No title".
		assertTrue(com.quatefen.open.sync.ScreenSteps.find(list, "No title") == null && com.quatefen.open.sync.ScreenSteps.find(list, "+") != null);
	}

	/** A finger's tap on the middle of the view, sent to the window's root. */
	public static void tap(View root, View view) {
		// Window coordinates, so the tap lands where the view is drawn whatever its parents'
		// offsets are.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The view's centre; whatever view is topmost at that point gets the touch, which is what
		// the tests relying on it check.
		tap(root, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/** A finger's tap at a point of the window, sent to its root. */
	public static void tap(View root, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a tap rather than a long press or a
		// scroll.
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void invitationsBroughtByASyncShowTheSideMenusInvitationRow() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		MainFragment main = start();
		// Two invitations stored as the sync stores them, then the sync service's finish.
		for (String id : new String[] {"inv1", "inv2"}) {
			android.content.ContentValues invitation = new android.content.ContentValues();
			// Each invitation has its own sync id, so the two rows are stored separately.
			invitation.put("_sync_id", id);
			invitation.put("permission", "reader");
			invitation.put("acceptance", SharingStatus.NONE.value());
			// The sync-adapter query parameters make the insert look as the sync writes it.
			activity.getContentResolver().insert(DaoManager.getDao(QuatefenContract.CalendarInvitation.class).defaultUri().buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("_sync_account", "me").build(), invitation);
		}
		// The broadcast is limited to the app's package and stands for the sync service's finish,
		// which makes the main screen reload.
		activity.sendBroadcast(new Intent("com.quatefen.open.action.NOTICE_FINISH_SYNC").setPackage(activity.getPackageName()));
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.SETTING));
		AdapterView<?> rows = ((SideListView) settle().findViewById(R.id.left_menu_list)).getWrappedList();
		boolean offered = false;
		for (int i = 0; i < rows.getCount(); i++) {
			// The row is offered if any item in the menu is a ShareEntry; how many is not checked.
			offered |= rows.getItemAtPosition(i) instanceof ShareEntry;
		}
		assertTrue(offered);
	}

	@Test
	public void aSyncsFinishRedrawsTheMonthWithTheEventsItBrought() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		MainFragment main = start();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		settle();
		int today = app.astro.DateTimeUtil.getTodayJulianDay();
		java.util.List<?> before = EventManager.getDefault().getQueryEngine().getDay(today).getEvents();
		// The message carries the title and id of any event already there, so a failure names the
		// event another test left behind.
		assertTrue(before.isEmpty() ? "" : ((app.calendar.view2.EventItem) before.get(0)).event.title + " " + ((app.calendar.view2.EventItem) before.get(0)).event.id, before.isEmpty());
		// An event stored as the sync stores it, then the sync service's finish.
		MainActivityTest.saveEvent(calendar.model.EventKind.SCHEDULE, "Picnic", today, 12 * 60, 13 * 60, null);
		activity.sendBroadcast(new Intent("com.quatefen.open.action.NOTICE_FINISH_SYNC").setPackage(activity.getPackageName()));
		// The reload after the broadcast runs off the test thread, so waitFor repeats until today
		// has an event.
		com.quatefen.open.sync.ScreenSteps.waitFor(() -> !EventManager.getDefault().getQueryEngine().getDay(today).getEvents().isEmpty());
		assertEquals("Picnic", EventManager.getDefault().getQueryEngine().getDay(today).getEvents().get(0).event.title);
	}

	/** An event saved in the editor opened as the widget opens it, with no main screen open, is listed by the next main screen. */
	@Test
	public void anEventSavedWithNoMainScreenOpenIsListedByTheNextOne() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		MainActivityTest.firstRunDone();
		org.robolectric.android.controller.ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		activity = first.get();
		settle();
		// Back and destroy leave no main screen alive, so the editor runs with no listener to
		// tell.
		activity.onBackPressed();
		first.pause().stop().destroy();
		// The editor is started directly with only the event kind, as the widget starts it.
		org.robolectric.android.controller.ActivityController<com.quatefen.open.events.EventEditActivity> editing = Robolectric.buildActivity(com.quatefen.open.events.EventEditActivity.class, new Intent(activity, com.quatefen.open.events.EventEditActivity.class)
				.putExtra("arg_event_kind", calendar.model.EventKind.SCHEDULE.value())).setup();
		FragmentActivity editor = editing.get();
		((android.widget.EditText) editor.findViewById(R.id.title)).setText("Picnic");
		editor.findViewById(R.id.create).performClick();
		com.quatefen.open.sync.ScreenSteps.waitFor(editor::isFinishing);
		editing.pause().stop().destroy();
		MainFragment main = start();
		// Up to 50 single frames, until the day list's loader shows the event.
		for (int i = 0; i < 50 && !dayList().contains("Picnic"); i++) {
			MainActivityTest.drawFrames(activity.getWindow().getDecorView(), 1);
		}
		assertTrue(dayList(), dayList().contains("Picnic"));
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		settle();
		assertEquals("Picnic", EventManager.getDefault().getQueryEngine().getDay(app.astro.DateTimeUtil.getTodayJulianDay()).getEvents().get(0).event.title);
		// The cases after it that keep this database start with no event today.
		activity.getContentResolver().delete(DaoManager.getDao(QuatefenContract.Event.class).defaultUri(), "title=?", new String[] {"Picnic"});
		// Resetting drops what the event manager had loaded, so the deleted row does not linger.
		EventManager.getDefault().reset();
	}

	/** The screen started is shown over the main screen, which stops; the result comes back before it starts again. */
	private void comesBack(org.robolectric.android.controller.ActivityController<?> screen, Intent started, int result) throws Exception {
		// Stopping before delivering the result, then restarting, matches the platform: the result
		// arrives before the screen resumes.
		screen.pause().stop();
		shadowOf(activity).receiveResult(started, result, null);
		ShadowLooper.idleMainLooper();
		// Restart and resume run the main screen's return handling, after which settle lets any
		// reload finish.
		screen.restart().resume();
		settle();
	}

	@Test
	public void calendarsTheStoreShowsOrAnInvitationBringsAreOnTheMonthOnReturn() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		MainActivityTest.firstRunDone();
		org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_MARKET_CALENDAR));
		// The started intent is kept so the result can be delivered against it later.
		Intent market = shadowOf(activity).getNextStartedActivity();
		settle();
		int today = app.astro.DateTimeUtil.getTodayJulianDay();
		assertTrue(EventManager.getDefault().getQueryEngine().getDay(today).getEvents().isEmpty());
		// The store's calendar, as its download stores it; the store answers that it is shown.
		MainActivityTest.saveEvent(calendar.model.EventKind.SCHEDULE, "Thanksgiving", today, null, null, null);
		// Result code 8 is what the store answers when its calendar is shown; the saved event must
		// then be on the month after return.
		comesBack(screen, market, 8);
		assertEquals("Thanksgiving", EventManager.getDefault().getQueryEngine().getDay(today).getEvents().get(0).event.title);
		// The side menu's invitation row opens the list, which answers that one was accepted.
		main.onShareEntrySelected(null);
		Intent invitations = shadowOf(activity).getNextStartedActivity();
		assertTrue(EventManager.getDefault().getQueryEngine().getDay(today + 1).getEvents().isEmpty());
		MainActivityTest.saveEvent(calendar.model.EventKind.SCHEDULE, "Choir", today + 1, null, null, null);
		// RESULT_OK means an invitation was accepted, which makes the month reload and show
		// tomorrow's Choir.
		comesBack(screen, invitations, android.app.Activity.RESULT_OK);
		assertEquals("Choir", EventManager.getDefault().getQueryEngine().getDay(today + 1).getEvents().get(0).event.title);
	}

	@Test
	public void monthViewsSideMenuSyncsAndItsDataListShowsTodayAndTheNotices() throws Exception {
		com.quatefen.open.sync.ScreenSteps.freshInstall();
		MainActivityTest.saveEvent(calendar.model.EventKind.SCHEDULE, "Picnic", app.astro.DateTimeUtil.getTodayJulianDay(), 12 * 60, 13 * 60, null);
		MainFragment main = start();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		android.app.job.JobScheduler jobs = activity.getSystemService(android.app.job.JobScheduler.class);
		// Cancelling every job first means any pending job afterwards was scheduled by the SYNC
		// button.
		jobs.cancelAll();
		button(settle().findViewById(R.id.left_menu_footer), ToolbarAction.SYNC).performClick();
		assertFalse(jobs.getAllPendingJobs().isEmpty());

		// A store's notice, shown from now on; the toolbar's list button opens the data list.
		ContentValues notice = new ContentValues();
		// The notice belongs to the primary calendar so the data list counts it as one of its own.
		notice.put("calendar_id", GeneralPreferences.getInstance().getPrimaryCalendarId().number);
		notice.put("status", "none");
		notice.put("release_date_timezone", "UTC");
		notice.put("release_date_offset", 0);
		// Released a minute ago and ending a day (86400000 ms) from now, so the notice is current.
		notice.put("release_date", System.currentTimeMillis() - 60000);
		notice.put("end_date", System.currentTimeMillis() + 86400000);
		notice.put("value", "{\"message\": \"New holidays\"}");
		activity.getContentResolver().insert(DaoManager.getDao(QuatefenContract.Notification.class).defaultUri(), notice);
		((SidemenuView) activity.findViewById(R.id.sidemenu)).closeEnabledMenus();
		MainActivityTest.drawFrames(activity.getWindow().getDecorView(), 8);
		button(activity.findViewById(R.id.toolbar), ToolbarAction.LIST).performClick();
		MainActivityTest.drawFrames(activity.getWindow().getDecorView(), 8);
		// The NOTIFICATION button appears only with the data list open.
		assertTrue(button(activity.findViewById(R.id.toolbar), ToolbarAction.NOTIFICATION) != null);
		// It shows today's list; the notices button shows the stored notice.
		AdapterView<?> rows = ((SideListView) activity.findViewById(R.id.right_menu_list)).getWrappedList();
		String shown = "";
		for (int i = 0; i < rows.getCount(); i++) {
			shown += rows.getItemAtPosition(i) instanceof app.calendar.view2.EventItem ? ((app.calendar.view2.EventItem) rows.getItemAtPosition(i)).event.title : "";
		}
		assertTrue(shown, shown.contains("Picnic"));
		button(activity.findViewById(R.id.toolbar), ToolbarAction.NOTIFICATION).performClick();
		MainActivityTest.drawFrames(activity.getWindow().getDecorView(), 8);
		// After the notices button the list holds only the stored notice.
		assertEquals(1, rows.getCount());
		assertEquals("New holidays", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.notification_message)).getText().toString());
		assertEquals("Close", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.notification_close)).getText().toString());
	}

	@Test
	public void timeViewsSideMenuToolbarOpensTheEventSearch() throws Exception {
		MainFragment main = start();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		MainActivityTest.drawFrames(activity.getWindow().getDecorView(), 8);
		// The side menu's toolbar adds a theme's links by their key, as this one.
		main.onItemClick(activity.findViewById(R.id.toolbar), new ToolbarItem(ToolbarAction.SEARCH.value()));
		assertEquals(KobeSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void monthViewsSwitchButtonGoesBackToTheTimeViewForGood() throws Exception {
		MainFragment main = start();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		button(settle().findViewById(R.id.toolbar), ToolbarAction.SWITCH_REFILL).performClick();
		assertEquals(ViewType.TIMEVIEW, main.getViewType());
		// A fresh launch also opens on the time view, so the switch back was stored, not only
		// shown.
		assertEquals(ViewType.TIMEVIEW, ((MainFragment) MainActivityTest.launch().getSupportFragmentManager().findFragmentById(R.id.container)).getViewType());
	}

	@Test
	public void aThemesSearchLinkOnTheToolbarOpensTheEventSearch() throws Exception {
		MainFragment main = start();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		// The toolbar adds a theme's links by their key, as this one.
		main.onItemClick(settle().findViewById(R.id.toolbar), new ToolbarItem(ToolbarAction.SEARCH.value()));
		assertEquals(KobeSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void footersAddCalendarOpensTheAddScreenWhoseQrButtonOpensTheReader() throws Exception {
		MainFragment main = start();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		button(settle().findViewById(R.id.left_menu_footer), ToolbarAction.ADD_CALENDAR).performClick();
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddEventCalendarActivity.class.getName(), add.getComponent().getClassName());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		FragmentActivity adding = Robolectric.buildActivity(AddEventCalendarActivity.class, add).setup().get();
		adding.findViewById(R.id.qr).performClick();
		assertEquals(QRCodeReaderActivity.class.getName(), shadowOf(adding).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aColourSetChosenInTheSettingsShowsOnTheOpenMainScreen() throws Exception {
		MainFragment main = start();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		// The toolbar background is a ColorDrawable; its colour before the change is compared
		// below.
		int before = ((ColorDrawable) settle().findViewById(R.id.toolbar).getBackground()).getColor();
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SETTING));
		settle();
		AdapterView<?> rows = shown(SettingsFragment.class).getView().findViewById(R.id.list);
		for (int i = 0; i < rows.getCount(); i++) {
			// Only the entry whose id is "pink" is clicked.
			if (rows.getItemAtPosition(i) instanceof ColorSetEntry && "pink".equals(((ColorSetEntry) rows.getItemAtPosition(i)).id)) {
				rows.performItemClick(null, i, 0);
			}
		}
		// The open screen's toolbar must take the new colour without being relaunched.
		int after = ((ColorDrawable) settle().findViewById(R.id.toolbar).getBackground()).getColor();
		assertNotEquals(before, after);
	}

	@Test
	public void theSettingsFontDownloadListsTheServersFontsAndAChosenOneIsDownloaded() throws Exception {
		// The server is stopped in finally so a failing assertion does not leave it running for
		// later tests.
		replacement.Servers.start();
		try {
			start().onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SETTING));
			settle();
			AdapterView<?> rows = shown(SettingsFragment.class).getView().findViewById(R.id.list);
			for (int i = 0; i < rows.getCount(); i++) {
				// Only the FontInfo row whose name equals that literal opens the download dialog.
				if (rows.getItemAtPosition(i) instanceof app.theme.FontInfo && "@@@@@font_id_download@@@@@".equals(((app.theme.FontInfo) rows.getItemAtPosition(i)).name)) {
					rows.performItemClick(null, i, 0);
				}
			}
			// Waits until the dialog is shown and its list has loaded at least one font from the
			// server.
			com.quatefen.open.sync.ScreenSteps.waitFor(() -> shown(app.dialog.FontDownloadFragment.class) != null
					&& ((AdapterView<?>) shown(app.dialog.FontDownloadFragment.class).getDialog().findViewById(R.id.list)).getCount() > 0);
			// The dialog shows its title, the server's font and its buttons; a finger's tap on the font downloads it.
			View dialog = shown(app.dialog.FontDownloadFragment.class).getDialog().getWindow().getDecorView();
			dialog.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			dialog.layout(0, 0, 480, dialog.getMeasuredHeight());
			assertEquals("Font download", ((android.widget.TextView) dialog.findViewById(R.id.header_title)).getText().toString());
			// Both buttons must have been laid out with a height, so they are visible in the
			// dialog.
			assertTrue(dialog.findViewById(R.id.ok).getHeight() > 0 && dialog.findViewById(R.id.cancel).getHeight() > 0);
			View font = com.quatefen.open.sync.ScreenSteps.find(dialog, "DejaVu Sans Mono");
			// A real tap on the font's row starts the download; the alert text confirms it
			// finished.
			tap(dialog, font);
			settle();
			com.quatefen.open.sync.ScreenSteps.waitFor(() -> com.quatefen.open.sync.ScreenSteps.alert(activity) != null);
			assertTrue(com.quatefen.open.sync.ScreenSteps.alert(activity), com.quatefen.open.sync.ScreenSteps.alert(activity).contains("DejaVu Sans Mono was downloaded."));
			// Saved where the font manager finds downloaded fonts (its own list here would read the first test's app files).
			assertTrue(new java.io.File(activity.getFilesDir(), "quatefen/font/res/dejavu-sans-mono/DejaVuSansMono.ttf").length() > 0);
		} finally {
			replacement.Servers.stop();
		}
	}
}
