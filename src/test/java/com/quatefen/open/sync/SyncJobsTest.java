/*
 * Exercises the app's calendar-account, sign-in and sync paths under Robolectric, each test
 * setting up the Android pieces it needs itself. The calendar test registers FakeCalendars under
 * the system calendar authority, so rows inserted through the app's resolver land in an in-memory
 * SQLite table that CalendarQueries then reads back. The sync tests start a job or adapter
 * directly and check what it returns or broadcasts.
 */
package com.quatefen.open.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.*;
import android.app.job.*;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.webkit.WebView;

import com.quatefen.agenda.R;
import com.quatefen.open.*;
import com.quatefen.open.calendars.CalendarSelectActivity;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalCalendarDao;
import com.quatefen.open.oauth2.QuatefenOAuthAccessTokenActivity;
import com.quatefen.sdk_sync.QuatefenSyncAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.account.BrandId;
import app.gcal.CalendarQueries;
import calendarsync.CalendarEventUtils;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The device's calendar provider: one in-memory table with the columns the app reads. */
	public static class FakeCalendars extends ContentProvider {
		/**
		 * Made in onCreate as an in-memory database, so each provider instance starts with an
		 * empty table.
		 */
		SQLiteDatabase db;
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Every projection column is declared INTEGER: with columns _id and account_type the
			// statement reads CREATE TABLE c (_id INTEGER,account_type INTEGER); SQLite's type
			// affinity still keeps non-numeric text such as account names as text.
			db.execSQL("CREATE TABLE c (" + String.join(" INTEGER,", GcalCalendarDao.calendarProjection) + " INTEGER)");
			return true;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("c", p, s, a, null, null, o); }
		/**
		 * The URI does not pick the table; each key put must be a projection column, otherwise
		 * db.insert returns -1 and the returned URI ends in -1.
		 */
		public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, db.insert("c", null, v)); }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public String getType(Uri u) { return null; }
	}

	private void calendar(long id, String type, String owner, int access) {
		ContentValues v = new ContentValues();
		v.put(Calendars._ID, id);
		v.put(Calendars.ACCOUNT_TYPE, type);
		v.put(Calendars.OWNER_ACCOUNT, owner);
		v.put(Calendars.SYNC_EVENTS, 1);
		v.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
		app.getContentResolver().insert(Calendars.CONTENT_URI, v);
	}

	@Test
	public void firstGoogleCalendarIsTheWritableOneLeavingHolidaysAndOtherAccountsOut() {
		Robolectric.setupContentProvider(FakeCalendars.class, Calendars.CONTENT_URI.getAuthority());
		// Rows 1 to 4 are a holiday-group calendar, a read-only and an owner calendar of one
		// Google account, and a non-Google account; expecting row 3 means getFirstCalendar must
		// pass over the other three.
		calendar(1, "com.google", "ja.japanese#holiday@group.v.calendar.google.com", 800);
		calendar(2, "com.google", "me@gmail.com", Calendars.CAL_ACCESS_READ);
		calendar(3, "com.google", "me@gmail.com", Calendars.CAL_ACCESS_OWNER);
		calendar(4, "LOCAL", "me", 800);
		GcalContract.Calendar first = CalendarQueries.getFirstCalendar(app);
		assertEquals(Long.valueOf(3), first.rowId);
		assertTrue(CalendarEventUtils.canWriteGoogleCalendar(first));
	}

	@Test
	public void carrierSignInOpensItsAuthorizationPage() {
		QuatefenOAuthAccessTokenActivity activity = Robolectric.buildActivity(QuatefenOAuthAccessTokenActivity.class,
				QuatefenOAuthAccessTokenActivity.createStartIntent(app, BrandId.AU.value())).setup().get();
		assertFalse(activity.isFinishing());
		WebView web = activity.findViewById(R.id.webview);
		// The loaded URL doubles as the failure message, so a mismatch shows what was loaded.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/v2/oauth2/auone/authorize"));
	}

	@Test
	public void cloudSelectHandsOverToCalendarSelection() {
		CloudSelectActivity activity = Robolectric.buildActivity(CloudSelectActivity.class).setup().get();
		activity.findViewById(R.id.quatefen).performClick();
		assertEquals(CalendarSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adapterSyncAgainstTheUnreachableServerEndsInItsErrorHandling() {
		// Without an assertion, the test passes when onPerformSync returns without throwing.
		new QuatefenSyncAdapter(app, true).onPerformSync(new Account("user@example.com", "com.quatefen"), new Bundle(), "com.quatefen.agenda.provider", null, new SyncResult());
	}

	@Test
	public void manualSyncJobRunsAndAnnouncesStartAndEnd() {
		QuatefenSyncLauncher.startManualSync(app);
		// The pending job is looked up by the id tied to the SYNC_ALL_MANUAL action; if
		// startManualSync scheduled none, job is null and the next lines throw.
		JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(AppPermissionsAndIds.IntentAction.fromAction("SYNC_ALL_MANUAL").id);
		QuatefenSyncManagerService service = Robolectric.setupService(QuatefenSyncManagerService.class);
		// The parameters carry only the job's id and extras, as the scheduler would hand them
		// over; handleJob must report true.
		assertTrue(service.handleJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null), null));
		StringBuilder actions = new StringBuilder();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) actions.append(sent.getAction()).append(' ');
		// Actions are joined in send order, so the pattern needs a start notice before a finish
		// notice, each followed by a space.
		assertTrue(actions.toString(), actions.toString().matches(".*NOTICE_START_SYNC .*NOTICE_FINISH_SYNC .*"));
	}
}
