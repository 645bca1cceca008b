/*
 * Runs the app's sync jobs against the replacement servers; every test starts and ends with a
 * fresh install, with the servers started before and stopped after. Tests build local data or act
 * through screens, sign in so that sign-in's sync runs, then compare local tables with what a
 * second client, acting as another device, lists or changes on the server. Local state is read
 * with ScreenSteps' row and column helpers, and each runSyncJobs call names the state it waits
 * for, or true. The cases cover upload, deletions and cancelled instances made elsewhere,
 * downloaded calendars, market notices, sync progress on screen, photo storage and the storage
 * quota.
 */
package com.quatefen.open.sync;

import static com.quatefen.open.sync.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.AgendaFragment;
import com.quatefen.open.MainActivity;
import com.quatefen.open.MainActivityTest;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import api.model.Calendar2;
import api.model.DateTimeValue;
import api.model.Event;
import api.model.EventInstance;
import calendar.model.ReminderState;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.dao.provider.DaoManager;
import app.files.CalendarApiClient;
import app.files.FileClient;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.util.BuildConfigReader;
import app.prefs.GeneralPreferences;
import db.CalendarType;
import http.HttpTransportFactory;
import json.JsonConverter;

/** The sync engine's jobs from the app's screens against the replacement servers (stubs/replacement). */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		// Wiping before the servers start means a test never sees rows a previous one left; stop
		// wipes again once the servers are down.
		freshInstall();
		replacement.Servers.start();
	}

	@After
	public void stop() throws Exception {
		replacement.Servers.stop();
		freshInstall();
	}

	/** Signs in from the cloud setting screen, then runs the sync that the sign-in schedules. */
	private static void signIn(String user) throws InterruptedException {
		// Every user here has the password "secret"; the condition true means the test waits for
		// no particular state beyond the jobs.
		ScreenSteps.signIn(user, "secret");
		runSyncJobs(() -> true);
	}

	private CalendarApiClient client(String user) {
		// Each call builds a new client from the stored credentials, so it reads and writes the
		// server separately from the app's own sync.
		TokenStoreContext context = new TokenStoreContext(app, new CooperationCredentialStore(app, HttpTransportFactory.create(), new JsonConverter()));
		return new CalendarApiClient(context, new TokenAuthHttp(context, user));
	}

	/** The names of the user's calendars on the server, and the titles of their events, as listed. */
	private List<String> onServer(String user) throws Exception {
		CalendarApiClient client = client(user);
		List<String> listed = new ArrayList<>();
		// Both fetchers are walked with hasNext and next to the end, so every page the server
		// returns is listed.
		CalendarApiClient.PagedFetcher<Calendar2> calendars = client.listCalendars(null);
		while (calendars.hasNext()) {
			Calendar2 calendar = calendars.next();
			// Boolean.TRUE.equals treats a null isMain as not main instead of failing on unboxing.
			listed.add(calendar.name + (Boolean.TRUE.equals(calendar.isMain) ? " (main)" : ""));
			CalendarApiClient.PagedFetcher<Event> events = client.listEvents(calendar.id, null);
			while (events.hasNext()) {
				// Each calendar's events follow its own line, so the list keeps the server's
				// order: calendars first, then each one's events.
				listed.add(calendar.name + ": " + events.next().title);
			}
		}
		return listed;
	}

	@Test
	public void signingInUploadsMyCalendarTheTwoCalendarsAndTheirEventsOnce() throws Exception {
		// The main calendar already exists before sign-in, so it is found by its main flag and its
		// name is read, not set.
		Long main = row(QuatefenContract.Calendar.class, "main=?", "1");
		String mine = DaoManager.getDao(QuatefenContract.Calendar.class).findById(app, main).name;
		event(main, "Dentist");
		event(calendar("Team"), "Lunch");
		// Club gets no event, so it shows on the server as a line of its own.
		calendar("Club");
		signIn("me");
		// List.of fixes both order and count, so a duplicate upload or an extra calendar fails the
		// test.
		assertEquals(List.of(mine + " (main)", mine + ": Dentist", "Team", "Team: Lunch", "Club"), onServer("me"));
	}

	@Test
	public void anEventDeletedOnTheServerLeavesTheAppAtTheNextSync() throws Exception {
		Long team = calendar("Team");
		event(team, "Dentist");
		event(team, "Lunch");
		signIn("me");
		// Another device deletes the event.
		client("me").deleteEvent(column(QuatefenContract.Calendar.class, "_sync_id", "name=?", "Team"),
				column(QuatefenContract.Event.class, "_sync_id", "title=?", "Dentist"));
		// Another round of jobs is then run here in the test to pull the deletion.
		QuatefenSyncLauncher.disableAutoSync(app);
		runSyncJobs(() -> true);
		// Only the deleted event goes; Lunch, in the same calendar, stays.
		assertNull(row(QuatefenContract.Event.class, "title=?", "Dentist"));
		assertNotNull(row(QuatefenContract.Event.class, "title=?", "Lunch"));
	}

	@Test
	public void aCancelledInstanceMadeOnAnotherDeviceArrivesAndLeavesWhenDeletedThere() throws Exception {
		calendar("Team");
		signIn("me");
		String team = column(QuatefenContract.Calendar.class, "_sync_id", "name=?", "Team");
		CalendarApiClient other = client("me");
		Event weekly = new Event();
		weekly.kind = "schedule";
		weekly.title = "Gym";
		weekly.begin = new DateTimeValue();
		weekly.begin.date = "2026-12-01";
		weekly.begin.timezone = "UTC";
		weekly.recurrence = "FREQ=WEEKLY";
		// A weekly series in UTC, created directly on the server as another device would create
		// it; the returned event carries its server id.
		weekly = other.createEvent(team, weekly);
		EventInstance skipped = new EventInstance();
		skipped.begin = new DateTimeValue();
		skipped.begin.date = "2026-12-08";
		skipped.begin.timezone = "UTC";
		// The cancelled instance is seven days after the series' first date, so it is the second
		// occurrence. Its own id is what the local table keeps as _sync_id.
		skipped = other.createCancelledEvent(team, weekly.id, skipped);
		QuatefenSyncLauncher.disableAutoSync(app);
		runSyncJobs(() -> true);
		// The downloaded cancellation must point at Gym's local _id, not its server id.
		assertEquals(column(QuatefenContract.Event.class, "_id", "title=?", "Gym"),
				column(QuatefenContract.CancelledEvent.class, "event_id", "_sync_id=?", skipped.id));
		// Once the cancellation is deleted on the server, the next round must remove the local
		// row.
		other.deleteCancelledEvent(team, weekly.id, skipped.id);
		QuatefenSyncLauncher.disableAutoSync(app);
		runSyncJobs(() -> true);
		assertNull(row(QuatefenContract.CancelledEvent.class, "_sync_id=?", skipped.id));
	}

	@Test
	public void aCalendarDownloadedBySyncJoinsTheShownCalendars() throws Exception {
		signIn("me");
		// Another device creates a calendar.
		Calendar2 team = new Calendar2();
		team.name = "Team";
		team.isMain = false;
		team.events = new api.model.CalendarOptions();
		team.events.timezone = "UTC";
		team.events.calendarScale = "gregorian";
		client("me").createCalendar(team);
		QuatefenSyncLauncher.disableAutoSync(app);
		runSyncJobs(() -> true);
		// The calendar is keyed by its type and local id, and that key is then looked up among the
		// visible sub-sets of the main calendar id held in preferences.
		CalendarId shown = new CalendarId(CalendarType.QUATEFEN_CALENDARS, row(QuatefenContract.Calendar.class, "name=?", "Team"));
		assertTrue(CalendarSetHelper.getVisibleSubSets(app, GeneralPreferences.getInstance().getMainCalendarId()).containsKey(shown.toKeyPair()));
	}

	@Test
	public void aStoreCalendarsMarketNoticeIsStoredByTheSyncAndItsButtonOpensTheProduct() throws Exception {
		signIn("me");
		// The store's grant of its free calendar subscribes it (CalendarProductTask.register); the sync downloads it.
		CalendarQuery.createSubscription(app, "holidays-us", "cal-holidays");
		QuatefenSyncLauncher.startManualSync(app);
		// The jobs run until the notice row exists rather than for a fixed number of rounds.
		runSyncJobs(() -> row(QuatefenContract.Notification.class, "_sync_id=?", "holidays-2027") != null);
		// The notice is tied to the local _id of the subscribed calendar, which is found by its
		// server id.
		assertEquals(column(QuatefenContract.Calendar.class, "_id", "_sync_id=?", "holidays-us"),
				column(QuatefenContract.Notification.class, "calendar_id", "_sync_id=?", "holidays-2027"));
		// The status column holds the NONE state's value as text.
		assertEquals(ReminderState.NONE.value(), column(QuatefenContract.Notification.class, "status", "_sync_id=?", "holidays-2027"));
		assertTrue(column(QuatefenContract.Notification.class, "value", "_sync_id=?", "holidays-2027").contains("The holidays of 2027 are on your calendar."));
		// A tap on its system notification opens the main screen with the notice's dialog.
		MainActivityTest.firstRunDone();
		android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
		// The pending intent of notification 5 is unwrapped, and its saved intent is delivered
		// straight to the sync manager service through startCommand; the next wait expects that to
		// start an activity.
		Robolectric.buildService(QuatefenSyncManagerService.class, shadowOf(shadowOf(notifications).getNotification(5).contentIntent).getSavedIntent()).create().startCommand(0, 1);
		runSyncJobs(() -> shadowOf(app).peekNextStartedActivity() != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		View[] button = {null};
		// When the wait succeeds, it leaves the action button in button[0] as a side effect, once
		// the fragment tagged "dialog" exists and the button is visible.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragment
				&& (button[0] = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.action)).getVisibility() == View.VISIBLE);
		// The dialog shows its text, and a finger's tap lands on the button.
		View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
		// The window is measured at exactly 480 px wide and at most 800 px high, then laid out at
		// its measured height, so the views have real sizes for the height checks and the tap.
		dialog.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		dialog.layout(0, 0, 480, dialog.getMeasuredHeight());
		assertTrue(dialog.findViewById(R.id.text).getHeight() > 0);
		// Under the title that the notice's provider gives (no empty window title above it), the product's icon.
		assertNull(dialog.findViewById(android.R.id.title));
		assertEquals("From Quatefen Calendars", ((android.widget.TextView) dialog.findViewById(R.id.header_title)).getText().toString());
		assertTrue(dialog.findViewById(R.id.icon).getHeight() > 1);
		com.quatefen.open.MainScreenJoinsTest.tap(dialog, button[0]);
		// Idling runs the work the click posted, so the started activity is recorded before it is
		// read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(MarketProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The product id is the one given when the subscription was created above.
		assertEquals("cal-holidays", detail.getStringExtra("product_id"));
	}

	@Test
	public void aModeOpenedFromTheMainScreenShowsTheSyncWhileItRuns() throws Exception {
		MainActivityTest.firstRunDone();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onFragmentSelected(AgendaFragment.newInstanceWithMode(new ModeInfo()));
		shadowOf(Looper.getMainLooper()).idle();
		View progress = activity.findViewById(R.id.loading_progress);
		// Before any sync has run, the progress view must be hidden.
		assertEquals(View.GONE, progress.getVisibility());
		QuatefenSyncLauncher.disableAutoSync(app);
		runSyncJobs(() -> true);
		// The sync's start and finish reach the screen in turn.
		boolean shown = false;
		// Running one task at a time catches the progress view between the start and finish
		// updates; a single idle would run both, and only the final GONE would be seen.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			// Once shown becomes true it stays true, whatever later steps do.
			shown |= progress.getVisibility() == View.VISIBLE;
		}
		assertTrue(shown);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void aModeLeftWithHomeTakesThePeriodicSync() throws Exception {
		MainActivityTest.firstRunDone();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().onFragmentSelected(AgendaFragment.newInstanceWithMode(new ModeInfo()));
		shadowOf(Looper.getMainLooper()).idle();
		// Home (the pause clears the mode's lists); the periodic sync starts and finishes meanwhile.
		main.pause().stop();
		QuatefenSyncLauncher.scheduleAutoSync(app);
		runSyncJobs(() -> true);
		shadowOf(Looper.getMainLooper()).idle();
		// Back to it; the next sync reaches the same lists again.
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		QuatefenSyncLauncher.scheduleAutoSync(app);
		runSyncJobs(() -> true);
		shadowOf(Looper.getMainLooper()).idle();
		// The agenda fragment must still be in the container after both rounds, one while stopped
		// and one after resuming.
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof AgendaFragment);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anEventsTwoPickedPhotosGoUpOnceAndTheEventCarriesAStoredOne() throws Exception {
		signIn("me");
		Gallery.holding(40, 30, 30, 40);
		FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class, new Intent(app, EventEditActivity.class)).setup().get();
		((EditText) editor.findViewById(R.id.title)).setText("Beach");
		Gallery.pick(editor, R.id.photo, 0);
		Gallery.pick(editor, R.id.photo, 1);
		editor.findViewById(R.id.create).performClick();
		waitFor(editor::isFinishing);
		// The first run ends when no event content row is dirty any more; the second round then
		// shows whether a clean row is sent again.
		runSyncJobs(() -> row(QuatefenContract.EventContent.class, "local_dirty=?", "1") == null);
		runSyncJobs(() -> true);
		// Both photos are stored once (a clean row is not sent again); the event on the server shows one of them.
		String stored = BuildConfigReader.storageApiUrl + "/";
		try (Cursor clean = DaoManager.getDao(QuatefenContract.EventContent.class).queryCursorDefault(app, "local_dirty=0 AND value LIKE ?", new String[] {"%" + stored + "%"}, null)) {
			// Exactly two clean rows carry stored URLs, one per photo, with none stored twice.
			assertEquals(2, clean.getCount());
		}
		Event beach = client("me").getEvent(column(QuatefenContract.Calendar.class, "_sync_id", "main=?", "1"),
				column(QuatefenContract.Event.class, "_sync_id", "title=?", "Beach"));
		assertTrue(beach.decoration.photo.uri, beach.decoration.photo.uri.startsWith(stored));
		// The quoted URI must appear inside some content row's value, so the event's photo is one
		// of the two stored ones.
		assertNotNull(row(QuatefenContract.EventContent.class, "value LIKE ?", "%\"" + beach.decoration.photo.uri + "\"%"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoPastTheStorageQuotaBringsTheQuotaNotification() throws Exception {
		signIn("me");
		// Files from another device fill the account's storage but for a few bytes.
		java.io.File filler = new java.io.File(app.getCacheDir(), "filler");
		// Two uploads of this 2,097,000-byte file, 4,194,000 bytes together, are what leave the
		// account a few bytes short of full.
		java.nio.file.Files.write(filler.toPath(), new byte[2097000]);
		FileClient files = new FileClient(new TokenStoreContext(app, new CooperationCredentialStore(app, HttpTransportFactory.create(), new JsonConverter())), "me");
		files.insertFromFile(filler, "application/octet-stream", "a", null, null, null);
		files.insertFromFile(filler, "application/octet-stream", "b", null, null, null);
		Gallery.holding(40, 30);
		FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class, new Intent(app, EventEditActivity.class)).setup().get();
		((EditText) editor.findViewById(R.id.title)).setText("Beach");
		Gallery.pick(editor, R.id.photo, 0);
		editor.findViewById(R.id.create).performClick();
		waitFor(editor::isFinishing);
		android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
		// The jobs run until notification 2 exists; its text must then be the quota overflow
		// message.
		runSyncJobs(() -> shadowOf(notifications).getNotification(2) != null);
		assertEquals(app.getString(R.string.user_quota_overflow_error_message),
				shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString());
	}
}
