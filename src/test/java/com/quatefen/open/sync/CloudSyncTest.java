package com.quatefen.open.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quatefen.agenda.R;
import com.quatefen.open.AgendaFragment;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.MainActivity;
import com.quatefen.open.MainActivityTest;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.calendars.CalendarEditActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.providers.SyncProvider;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_provider.FreshProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.model.Calendar2;
import api.model.DateTimeValue;
import api.model.Event;
import api.model.EventInstance;
import app.calendar.query.CalendarSetHelper;
import app.dao.BaseModel;
import app.dao.provider.DaoManager;
import app.files.CalendarApiClient;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.prefs.GeneralPreferences;
import app.util.BuildConfigReader;
import db.CalendarType;
import http.HttpTransportFactory;
import json.JsonConverter;

/** The sync engine's jobs from the app's screens against the replacement servers (stubs/replacement). */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		freshInstall();
		replacement.Servers.start();
	}

	@After
	public void stop() throws Exception {
		replacement.Servers.stop();
		freshInstall();
	}

	/** The app's data as a new install has it: a new database under its providers. */
	private void freshInstall() throws Exception {
		app.deleteDatabase("quatefen2.db");
		FreshProvider.start();
		ProviderInfo info = new ProviderInfo();
		info.authority = BuildConfigReader.providerAuthority;
		Robolectric.buildContentProvider(SyncProvider.class).create(info);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Signs in from the cloud setting screen, then runs the sync that the sign-in schedules. */
	private void signIn(String user) throws InterruptedException {
		Activity activity = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.id)).setText(user);
		((EditText) activity.findViewById(R.id.pass)).setText("secret");
		activity.findViewById(R.id.ok).performClick();
		waitFor(activity::isFinishing);
		runSyncJob();
	}

	/** Runs the sync service's pending job as the system does. */
	private void runSyncJob() throws InterruptedException {
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		waitFor(() -> !scheduler.getAllPendingJobs().isEmpty());
		for (JobInfo job : scheduler.getAllPendingJobs()) {
			if (job.getService().getClassName().equals(QuatefenSyncManagerService.class.getName())) {
				scheduler.cancel(job.getId());
				Robolectric.setupService(QuatefenSyncManagerService.class).handleJob(new JobParameters(null, null, job.getId(),
						job.getExtras(), null, null, 0, false, false, false, null, null, null), null);
			}
		}
	}

	/** Creates a calendar in the calendar editor; its row id. */
	private Long calendar(String name) throws InterruptedException {
		Activity activity = Robolectric.buildActivity(CalendarEditActivity.class, new Intent(app, CalendarEditActivity.class)).setup().get();
		((EditText) activity.findViewById(R.id.calendar_name)).setText(name);
		activity.findViewById(R.id.create).performClick();
		waitFor(() -> row(QuatefenContract.Calendar.class, "name=?", name) != null);
		return row(QuatefenContract.Calendar.class, "name=?", name);
	}

	/** Saves an event in the calendar with the quick editor. */
	private void event(Long calendar, String title) throws InterruptedException {
		Intent intent = new Intent(app, NewEditActivity.class).putExtra("calendar_id", new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendar));
		Activity activity = Robolectric.buildActivity(NewEditActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.title)).setText(title);
		activity.findViewById(R.id.create).performClick();
		waitFor(() -> row(QuatefenContract.Event.class, "title=?", title) != null);
	}

	private Long row(Class<? extends BaseModel<?>> type, String where, String value) {
		String id = column(type, "_id", where, value);
		return id == null ? null : Long.valueOf(id);
	}

	private String column(Class<? extends BaseModel<?>> type, String column, String where, String value) {
		try (Cursor c = DaoManager.getDao(type).queryCursorDefault(app, where, new String[] {value}, null)) {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		}
	}

	private CalendarApiClient client(String user) {
		TokenStoreContext context = new TokenStoreContext(app, new CooperationCredentialStore(app, HttpTransportFactory.create(), new JsonConverter()));
		return new CalendarApiClient(context, new TokenAuthHttp(context, user));
	}

	/** The names of the user's calendars on the server, and the titles of their events, as listed. */
	private List<String> onServer(String user) throws Exception {
		CalendarApiClient client = client(user);
		List<String> listed = new ArrayList<>();
		CalendarApiClient.PagedFetcher<Calendar2> calendars = client.listCalendars(null);
		while (calendars.hasNext()) {
			Calendar2 calendar = calendars.next();
			listed.add(calendar.name + (Boolean.TRUE.equals(calendar.isMain) ? " (main)" : ""));
			CalendarApiClient.PagedFetcher<Event> events = client.listEvents(calendar.id, null);
			while (events.hasNext()) {
				listed.add(calendar.name + ": " + events.next().title);
			}
		}
		return listed;
	}

	@Test
	public void signingInUploadsMyCalendarTheTwoCalendarsAndTheirEventsOnce() throws Exception {
		Long main = row(QuatefenContract.Calendar.class, "main=?", "1");
		String mine = DaoManager.getDao(QuatefenContract.Calendar.class).findById(app, main).name;
		event(main, "Dentist");
		event(calendar("Team"), "Lunch");
		calendar("Club");
		signIn("me");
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
		QuatefenSyncLauncher.disableAutoSync(app);
		runSyncJob();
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
		weekly = other.createEvent(team, weekly);
		EventInstance skipped = new EventInstance();
		skipped.begin = new DateTimeValue();
		skipped.begin.date = "2026-12-08";
		skipped.begin.timezone = "UTC";
		skipped = other.createCancelledEvent(team, weekly.id, skipped);
		QuatefenSyncLauncher.disableAutoSync(app);
		runSyncJob();
		assertEquals(column(QuatefenContract.Event.class, "_id", "title=?", "Gym"),
				column(QuatefenContract.CancelledEvent.class, "event_id", "_sync_id=?", skipped.id));
		other.deleteCancelledEvent(team, weekly.id, skipped.id);
		QuatefenSyncLauncher.disableAutoSync(app);
		runSyncJob();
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
		runSyncJob();
		CalendarId shown = new CalendarId(CalendarType.QUATEFEN_CALENDARS, row(QuatefenContract.Calendar.class, "name=?", "Team"));
		assertTrue(CalendarSetHelper.getVisibleSubSets(app, GeneralPreferences.getInstance().getMainCalendarId()).containsKey(shown.toKeyPair()));
	}

	@Test
	public void aModeOpenedFromTheMainScreenShowsTheSyncWhileItRuns() throws Exception {
		MainActivityTest.firstRunDone();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onFragmentSelected(AgendaFragment.newInstanceWithMode(new ModeInfo()));
		shadowOf(Looper.getMainLooper()).idle();
		View progress = activity.findViewById(R.id.loading_progress);
		assertEquals(View.GONE, progress.getVisibility());
		QuatefenSyncLauncher.disableAutoSync(app);
		runSyncJob();
		// The sync's start and finish reach the screen in turn.
		boolean shown = false;
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			shown |= progress.getVisibility() == View.VISIBLE;
		}
		assertTrue(shown);
		assertEquals(View.GONE, progress.getVisibility());
	}
}
