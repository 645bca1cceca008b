/*
 * Robolectric journeys through MainActivity and the screens it starts, for events held in the
 * device's CalendarContract provider under the Google calendar Work. Most tests build their state
 * with mainScreenWithStandup, then drive screens by hand. They read each started intent from the
 * shadow activity, build it into its own activity, and feed results back to the main screen with
 * comesBack. Views are settled by drawing frames and idling the main looper, and
 * ScreenSteps.waitFor holds a test until a loaded screen reaches the state it checks. The After
 * method clears the calendar ids that tests store in the singleton GeneralPreferences, so the next
 * test starts without them.
 */
package com.quatefen.open;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.action.ActionRequest;
import app.prefs.GeneralPreferences;
import app.settings.ToolbarAction;
import com.quatefen.agenda.R;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.sync.ScreenSteps;
import com.quatefen.open.view.sidemenu.MenuPosition;
import com.quatefen.open.view.sidemenu.SideListView;
import com.quatefen.open.widget.JToolbarButton;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Events in the device's Google calendars, from the main screen: the permission, the detail, its Edit and Delete, new events. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarJobsTest {

	/**
	 * Set by each test or by mainScreenWithStandup; comesBack drives its lifecycle.
	 */
	private ActivityController<MainActivity> screen;

	@After
	public void tearDown() {
		// The preferences are a singleton that outlives the test, so the ids chosen or set here
		// would otherwise carry over.
		GeneralPreferences.getInstance().setGoogleCalendarId(null);
		GeneralPreferences.getInstance().setMainCalendarId(null);
		GeneralPreferences.getInstance().setPrimaryCalendarId(null);
	}

	/** The main screen. */
	private FragmentActivity main() {
		return screen.get();
	}

	private void settle() throws InterruptedException {
		// Draws four frames of the main screen's whole window through MainActivityTest's helper
		// before the caller inspects views.
		MainActivityTest.drawFrames(main().getWindow().getDecorView(), 4);
	}

	/** The device's provider holds the Google calendar "Work" with today's "Standup", 9:00-10:00, and the given extended properties; "Work" is chosen in its list and the main screen starts. */
	private void mainScreenWithStandup(ContentValues... properties) throws Exception {
		ScreenSteps.freshInstall();
		MainScreenJoinsTest.DeviceCalendars.startWithWork();
		// Local midnight today plus 9 × 3600000 ms is 09:00 in the default zone. That zone is also
		// stored as eventTimezone, so the detail should show 09:00am - 10:00am.
		long nine = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 9 * 3600000L;
		ContentValues standup = new ContentValues();
		// The tests look up these ids later: title(7), the mark's event_id of 7, and
		// CalendarId(GOOGLE_CALENDARS, 3L).
		standup.put("_id", 7);
		standup.put("calendar_id", 3);
		standup.put("title", "Standup");
		standup.put("eventTimezone", TimeZone.getDefault().getID());
		standup.put("allDay", 0);
		standup.put("dtstart", nine);
		standup.put("dtend", nine + 3600000L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, standup);
		for (ContentValues property : properties) {
			RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.ExtendedProperties.CONTENT_URI, property);
		}
		FragmentActivity list = Robolectric.buildActivity(GoogleCalendarListActivity.class).setup().get();
		// The list fills after the screen starts, so its first row is clicked only once the
		// adapter has items. Choosing it finishes the list screen.
		ScreenSteps.waitFor(() -> ((AdapterView<?>) list.findViewById(R.id.list)).getCount() > 0);
		((AdapterView<?>) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
		ScreenSteps.waitFor(list::isFinishing);
		// As in every test here, first-run setup is marked done before MainActivity is built.
		MainActivityTest.firstRunDone();
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
	}

	/** The screen started is shown over the main screen; its result comes back before the main screen starts again. */
	private void comesBack(Intent started, int result) throws InterruptedException {
		// Pausing and stopping first puts the main screen in the state of one covered by another.
		// The result is therefore delivered while it is stopped, before it restarts.
		screen.pause().stop();
		shadowOf(main()).receiveResult(started, result, null);
		// Runs whatever the result handler posted before the screen resumes and draws.
		ShadowLooper.idleMainLooper();
		screen.restart().resume();
		settle();
	}

	/** Whether the time view's day list shows "Standup". */
	private boolean standupListed() {
		// Searches the list wrapped by the sticky-header view, where the day rows live.
		return ScreenSteps.find(((StickyListHeadersListView) main().findViewById(R.id.list_timeview)).getWrappedList(), "Standup") != null;
	}

	@Test
	public void theGoogleRowAsksForTheCalendarPermissionAndOpensTheListOnceGranted() throws Exception {
		ScreenSteps.freshInstall();
		MainActivityTest.firstRunDone();
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		((MainFragment) main().getSupportFragmentManager().findFragmentById(R.id.container))
				.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
		settle();
		AdapterView<?> rows = ((SideListView) main().findViewById(R.id.left_menu_list)).getWrappedList();
		// The calendar entry is the last row of the side menu once it is opened at
		// MenuPosition.CALENDAR.
		rows.performItemClick(null, rows.getCount() - 1, 0);
		ShadowActivity.PermissionsRequest asked = shadowOf(main()).getLastRequestedPermission();
		assertArrayEquals(AppPermissionsAndIds.calendarPermissions, asked.requestedPermissions);
		// Robolectric also records the permission request as a started ACTION_REQUEST_PERMISSIONS
		// activity.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main()).getNextStartedActivity().getAction());
		// The permissions are granted on the application before the callback runs, so permission
		// checks inside it succeed. The next started activity must then be the Google calendar
		// list.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		main().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals(GoogleCalendarListActivity.class.getName(), shadowOf(main()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theDetailShowsTheTimesItsEditRenamesAndItsDeleteLeavesTheMainScreen() throws Exception {
		mainScreenWithStandup();
		assertTrue(standupListed());
		View root = main().getWindow().getDecorView();
		MainScreenJoinsTest.tap(root, ScreenSteps.find(root, "Standup"));
		ShadowLooper.idleMainLooper();
		// Robolectric records started activities without launching them, so the detail is built
		// from the captured intent.
		Intent opened = shadowOf(main()).getNextStartedActivityForResult().intent;
		FragmentActivity detail = Robolectric.buildActivity(EventDetailActivity.class, opened).setup().get();
		// The detail's edit button and time text appear only once the event is loaded, so both are
		// awaited before asserting.
		ScreenSteps.waitFor(() -> detail.findViewById(R.id.edit).getVisibility() == View.VISIBLE && ScreenSteps.texts(detail.getWindow().getDecorView()).contains(" 09:00am - 10:00am\n"));
		assertTrue(ScreenSteps.texts(detail.getWindow().getDecorView()), ScreenSteps.texts(detail.getWindow().getDecorView()).contains(" 09:00am - 10:00am\n"));

		// Edit opens the Google editor with the event; its title changed and saved reaches the provider.
		detail.findViewById(R.id.edit).performClick();
		Intent editing = shadowOf(detail).getNextStartedActivityForResult().intent;
		FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class, editing).setup().get();
		EditText title = editor.findViewById(R.id.title);
		// Waiting for the loaded title keeps a late load from overwriting the new text set next.
		ScreenSteps.waitFor(() -> "Standup".contentEquals(title.getText()));
		title.setText("Standup moved");
		// In this editor R.id.edit saves. Once the editor finishes, the provider row with id 7
		// must carry the new title.
		editor.findViewById(R.id.edit).performClick();
		ScreenSteps.waitFor(editor::isFinishing);
		assertEquals("Standup moved", title(7));

		// Delete, confirmed, removes the event; the main screen that opened the detail no longer lists it.
		shadowOf(detail).receiveResult(editing, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		detail.findViewById(R.id.delete).performClick();
		ShadowLooper.idleMainLooper();
		((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
				.findViewById(android.R.id.custom).findViewById(android.R.id.button1).performClick();
		ScreenSteps.waitFor(detail::isFinishing);
		// title returns null once the row with id 7 is gone from the provider.
		assertEquals(null, title(7));
		// Passing the detail's result code back must make the main screen drop Standup from its
		// list.
		comesBack(opened, shadowOf(detail).getResultCode());
		assertFalse(standupListed());
	}

	@Test
	public void anEventWithAMarkInItsOwnColoursIsListedAndItsDetailOpens() throws Exception {
		// The mark dialog's colours, as the app stores them on the provider's event: frame, text and line.
		ContentValues mark = new ContentValues();
		// An event_id of 7 attaches the mark to Standup, the row that mainScreenWithStandup
		// inserts with that _id.
		mark.put("event_id", 7);
		mark.put("name", "com.quatefen.open/iconmark");
		mark.put("value", "M,circle,,,-13408615,-1,-16777216/Go");
		mainScreenWithStandup(mark);
		assertTrue(standupListed());
		FragmentActivity detail = standupDetail();
		ScreenSteps.waitFor(() -> ScreenSteps.texts(detail.getWindow().getDecorView()).contains(" 09:00am - 10:00am\n"));
		assertTrue(ScreenSteps.texts(detail.getWindow().getDecorView()).contains("Standup"));
	}

	@Test
	public void theNewEventButtonWithAGoogleMainCalendarOffersTheKinds() throws Exception {
		mainScreenWithStandup();
		// Choosing Work in the list also made it the main calendar, so the toolbar's new-event
		// button should show the fragment tagged dialog.
		assertTrue(calendarsync.CalendarEventUtils.isGoogleCalendar(GeneralPreferences.getInstance().getMainCalendarId()));
		MainScreenJoinsTest.button(main().getWindow().getDecorView(), ToolbarAction.NEW_EVENT).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(main().getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void anEventMadeInTheGoogleEditorByTapsIsStoredAndListed() throws Exception {
		mainScreenWithStandup();
		// "Work" is also the calendar for new events, as the default-calendar setting stores it.
		GeneralPreferences.getInstance().setPrimaryCalendarId(new com.quatefen.open.define.CalendarId(db.CalendarType.GOOGLE_CALENDARS, 3L));
		View root = main().getWindow().getDecorView();
		MainScreenJoinsTest.tap(root, MainScreenJoinsTest.button(root, ToolbarAction.NEW_EVENT));
		settle();
		// shown draws the dialog's own window, since the dialog does not lie in the activity's
		// decor view. The first child of its list is then tapped.
		View kinds = shown((DialogFragment) main().getSupportFragmentManager().findFragmentByTag("dialog"));
		MainScreenJoinsTest.tap(kinds, ((ViewGroup) kinds.findViewById(android.R.id.list)).getChildAt(0));
		settle();
		Intent opened = shadowOf(main()).getNextStartedActivityForResult().intent;
		FragmentActivity quick = Robolectric.buildActivity(com.quatefen.open.events.NewEditActivity.class, opened).setup().get();
		// The local tap helper scrolls each control into view first, so controls lower in the
		// editor can be reached.
		tap(quick, R.id.event);
		FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class, shadowOf(quick).getNextStartedActivity()).setup().get();
		tap(editor, R.id.title);
		((EditText) editor.findViewById(R.id.title)).setText("Review");
		tap(editor, R.id.location);
		((EditText) editor.findViewById(R.id.location)).setText("Room 4");
		tap(editor, R.id.begin_time);
		View time = shown((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog"));
		// Keys 1, 1, 3, 0 and then OK enter 11:30, which the stored dtstart must equal for today
		// in the local zone.
		for (int key : new int[] {R.id.key_one, R.id.key_one, R.id.key_three, R.id.key_zero, R.id.ok}) {
			MainScreenJoinsTest.tap(time, time.findViewById(key));
		}
		// The ten-minutes-before reminder must leave exactly one Reminders row for the new event.
		tap(editor, R.id.notify_ten_ago);
		tap(editor, R.id.create);
		ScreenSteps.waitFor(editor::isFinishing);
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] {"_id", "calendar_id", "eventLocation", "dtstart"}, "title=?", new String[] {"Review"}, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(3, row.getInt(1));
			assertEquals("Room 4", row.getString(2));
			assertEquals(LocalDate.now().atTime(11, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), row.getLong(3));
			assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
					null, "event_id=?", new String[] {row.getString(0)}, null).getCount());
		}
		// The editor's result goes back to the main screen, whose list must then show Review.
		comesBack(opened, shadowOf(editor).getResultCode());
		assertNotNull(ScreenSteps.find(((StickyListHeadersListView) main().findViewById(R.id.list_timeview)).getWrappedList(), "Review"));
	}

	/** The quick editor for a Google calendar, opened for a chosen day as the calendar's new-event button opens it, starts on that day. */
	@Test
	public void theQuickGoogleEditorStartsOnTheDayChosen() throws Exception {
		ScreenSteps.freshInstall();
		MainScreenJoinsTest.DeviceCalendars.startWithWork();
		LocalDate day = LocalDate.now().plusDays(3);
		// Starts the quick editor directly with a begin three days ahead and the Work calendar, as
		// the new-event button would pass them.
		Intent opened = new Intent(RuntimeEnvironment.getApplication(), com.quatefen.open.events.NewEditActivity.class)
				.putExtra("begin", day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
				.putExtra("calendar_id", new com.quatefen.open.define.CalendarId(db.CalendarType.GOOGLE_CALENDARS, 3L));
		FragmentActivity quick = Robolectric.buildActivity(com.quatefen.open.events.NewEditActivity.class, opened).setup().get();
		// The begin date field must show that day in the form weekday, month, day and year,
		// formatted in US English.
		assertEquals(day.format(java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", java.util.Locale.US)),
				((android.widget.TextView) quick.findViewById(R.id.begin_date)).getText().toString());
	}

	/** The Google calendar list turned while its calendars still load shows them once they are read. */
	@Test
	public void theCalendarListTurnedWhileLoadingShowsTheCalendars() throws Exception {
		ScreenSteps.freshInstall();
		MainScreenJoinsTest.DeviceCalendars.startWithWork();
		// A null intent starts the list with no extras.
		ActivityController<GoogleCalendarListActivity> list = turnedWhileLoading(GoogleCalendarListActivity.class, null);
		// Only Work is among the device calendars, so the list must hold one row once the reads
		// have run.
		assertEquals(1, ((AdapterView<?>) list.get().findViewById(R.id.list)).getCount());
	}

	/** The Google editor turned while its event still loads stays open once the load ends. */
	@Test
	public void theGoogleEditorTurnedWhileLoadingStaysOpen() throws Exception {
		mainScreenWithStandup();
		FragmentActivity detail = standupDetail();
		ScreenSteps.waitFor(() -> detail.findViewById(R.id.edit).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.edit).performClick();
		ActivityController<EventEditActivity> editor = turnedWhileLoading(EventEditActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
		// The editor rebuilt by the rotation must not close itself when the deferred load
		// finishes.
		assertFalse(editor.get().isFinishing());
	}

	/** "Standup" tapped on the main screen: the detail screen that opens. */
	private FragmentActivity standupDetail() {
		View root = main().getWindow().getDecorView();
		MainScreenJoinsTest.tap(root, ScreenSteps.find(root, "Standup"));
		ShadowLooper.idleMainLooper();
		return Robolectric.buildActivity(EventDetailActivity.class, shadowOf(main()).getNextStartedActivityForResult().intent).setup().get();
	}

	/** The screen that the intent starts, turned while its reads wait; the reads then run and the main looper settles. */
	private static <T extends FragmentActivity> ActivityController<T> turnedWhileLoading(Class<T> screen, Intent intent) {
		java.util.List<Runnable> reading = new java.util.ArrayList<>();
		// Robolectric's paused AsyncTask executor is replaced by a collector, so no read runs
		// while the screen is set up and recreated.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(reading::add);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controller.recreate();
		// Running the collected reads only after recreate makes their results arrive after the
		// configuration change. Idling the main looper then runs what they post.
		for (Runnable read : reading) {
			read.run();
		}
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** The dialog's window, laid out once its fragment is shown. */
	private static View shown(DialogFragment dialog) throws InterruptedException {
		// A dialog draws in its own window, so frames are drawn on that window rather than on the
		// activity's.
		View window = dialog.getDialog().getWindow().getDecorView();
		MainActivityTest.drawFrames(window, 2);
		return window;
	}

	/** A tap on the screen's view, scrolled into the window first. */
	private static void tap(FragmentActivity screen, int id) throws InterruptedException {
		View root = screen.getWindow().getDecorView();
		MainActivityTest.drawFrames(root, 2);
		View view = root.findViewById(id);
		// With immediate set to true, scrolling parents bring the whole view into sight without
		// animating, so the next frame already shows it there.
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		MainActivityTest.drawFrames(root, 1);
		MainScreenJoinsTest.tap(root, view);
		MainActivityTest.drawFrames(root, 1);
	}

	/** The title of the provider's event, null when it has none. */
	private static String title(long event) {
		// withAppendedId addresses the single event row. An empty cursor, as after a delete, gives
		// null.
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
				android.content.ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event), new String[] {"title"}, null, null, null)) {
			return row.moveToFirst() ? row.getString(0) : null;
		}
	}
}
