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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.calendars.CalendarEditActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.events.ViewComment;
import com.quatefen.open.events.ViewContent;
import com.quatefen.open.providers.SyncProvider;
import com.quatefen.open.share.InvitationListActivity;
import com.quatefen.open.share.InvitationSender;
import com.quatefen.open.share.ShareMemberListActivity;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_provider.FreshProvider;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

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

import agreement.ContentStorage;
import api.model.Review;
import app.calendar.query.CooperationAccounts;
import app.content.TextItem;
import app.dao.BaseModel;
import app.dao.provider.DaoManager;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.paging.ItemPage;
import app.share.InvitationDialogFragment;
import app.share.InvitationQuatefenIdFragment;
import app.util.BuildConfigReader;
import db.CalendarType;
import http.HttpTransportFactory;
import json.JsonConverter;

/** The cloud jobs from the app's screens against the replacement servers (stubs/replacement). */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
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
	private static void freshInstall() throws Exception {
		RuntimeEnvironment.getApplication().deleteDatabase("quatefen2.db");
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

	/** Signs in from the cloud setting screen with the user and password. */
	private FragmentActivity signIn(String user, String password) throws InterruptedException {
		FragmentActivity activity = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.id)).setText(user);
		((EditText) activity.findViewById(R.id.pass)).setText(password);
		activity.findViewById(R.id.ok).performClick();
		waitFor(() -> activity.isFinishing() || alert(activity) != null);
		return activity;
	}

	/** The texts of the alert that the screen shows, null when it shows none. */
	private static String alert(FragmentActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof JAlertDialogFragment && ((JAlertDialogFragment) fragment).getDialog() != null) {
				return texts(((JAlertDialogFragment) fragment).getDialog().getWindow().getDecorView());
			}
		}
		return null;
	}

	private static String texts(View view) {
		StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	/** Runs the sync job that the sync button schedules. */
	private void sync() throws InterruptedException {
		QuatefenSyncLauncher.startManualSync(app);
		runJobs(() -> true);
	}

	/** Runs the sync service's scheduled jobs, as the system does, until done. */
	private void runJobs(BooleanSupplier done) throws InterruptedException {
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		waitFor(() -> {
			for (JobInfo job : scheduler.getAllPendingJobs()) {
				if (job.getService().getClassName().equals(QuatefenSyncManagerService.class.getName())) {
					scheduler.cancel(job.getId());
					Robolectric.setupService(QuatefenSyncManagerService.class).handleJob(new JobParameters(null, null, job.getId(),
							job.getExtras(), null, null, 0, false, false, false, null, null, null), null);
				}
			}
			return done.getAsBoolean();
		});
	}

	/** Creates a calendar in the calendar editor; its row id. */
	private Long calendar(String name) throws InterruptedException {
		Activity activity = Robolectric.buildActivity(CalendarEditActivity.class, new Intent(app, CalendarEditActivity.class)).setup().get();
		((EditText) activity.findViewById(R.id.calendar_name)).setText(name);
		activity.findViewById(R.id.create).performClick();
		waitFor(() -> row(QuatefenContract.Calendar.class, "name", name) != null);
		return row(QuatefenContract.Calendar.class, "name", name);
	}

	/** Saves an event in the calendar with the quick editor. */
	private void event(Long calendar, String title) throws InterruptedException {
		Intent intent = new Intent(app, NewEditActivity.class).putExtra("calendar_id", new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendar));
		Activity activity = Robolectric.buildActivity(NewEditActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.title)).setText(title);
		activity.findViewById(R.id.create).performClick();
		waitFor(() -> row(QuatefenContract.Event.class, "title", title) != null);
	}

	private Long row(Class<? extends BaseModel<?>> type, String column, String value) {
		try (Cursor c = DaoManager.getDao(type).queryCursorDefault(app, column + "=?", new String[] {value}, null)) {
			return c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : null;
		}
	}

	/** A column of the calendar or event of this name (null when there is none). */
	private String column(String name, String column) {
		for (Class<? extends BaseModel<?>> type : List.of(QuatefenContract.Calendar.class, QuatefenContract.Event.class)) {
			try (Cursor c = DaoManager.getDao(type).queryCursorDefault(app, (type == QuatefenContract.Event.class ? "title" : "name") + "=?", new String[] {name}, null)) {
				if (c.moveToFirst()) {
					return c.getString(c.getColumnIndex(column));
				}
			}
		}
		return null;
	}

	/** The view of the shown fragment (dialogs included) of this type, null when none shows. */
	private static View dialog(FragmentActivity activity, Class<? extends Fragment> type) {
		return shown(activity.getSupportFragmentManager().getFragments(), type);
	}

	private static View shown(List<Fragment> fragments, Class<? extends Fragment> type) {
		for (Fragment fragment : fragments) {
			View view = type.isInstance(fragment) ? fragment.getView() : shown(fragment.getChildFragmentManager().getFragments(), type);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	@Test
	public void signInStoresTheAccountAndAnEmptyPasswordGivesTheAuthError() throws Exception {
		FragmentActivity refused = signIn("me", "");
		assertFalse(refused.isFinishing());
		assertTrue(alert(refused).contains(app.getString(R.string.auth_error_message)));
		assertNull(CooperationAccounts.findAccountName(app));
		assertTrue(signIn("me", "secret").isFinishing());
		assertEquals("me", CooperationAccounts.findAccountName(app));
	}

	@Test
	public void syncUploadsAndAFreshInstallDownloads() throws Exception {
		signIn("me", "secret");
		event(calendar("Team"), "Dentist");
		event(calendar("Club"), "Lunch");
		sync();
		assertNotNull(column("Club", "_sync_id"));
		assertNotNull(column("Lunch", "_sync_id"));
		freshInstall();
		assertNull(column("Team", "_sync_id"));
		signIn("me", "secret");
		sync();
		for (String name : List.of("Team", "Club", "Dentist", "Lunch")) {
			assertNotNull(name, column(name, "_sync_id"));
		}
	}

	/** The calendar's member screen with its add-member choices shown. */
	private FragmentActivity addMember(Long calendar) throws InterruptedException {
		FragmentActivity share = Robolectric.buildActivity(ShareMemberListActivity.class, new Intent(app, ShareMemberListActivity.class).putExtra("id", calendar)).setup().get();
		waitFor(() -> share.findViewById(R.id.add_member).getVisibility() == View.VISIBLE);
		share.findViewById(R.id.add_member).performClick();
		waitFor(() -> dialog(share, InvitationDialogFragment.class) != null);
		return share;
	}

	@Test
	public void aCalendarSharedWithAnotherUserShowsInBothOnceAccepted() throws Exception {
		signIn("ann", "pw");
		Long team = calendar("Team");
		sync();
		// Ann sends Bob an invitation by mail from the calendar's member screen.
		FragmentActivity share = addMember(team);
		dialog(share, InvitationDialogFragment.class).findViewById(R.id.mail).performClick();
		waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
		String[] mail = shadowOf(share).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).split("\n");
		String code = mail[mail.length - 1].substring(app.getString(R.string.invitations__message_code, "").length());
		// Bob opens the invitation's code on his install.
		freshInstall();
		signIn("bob", "pw");
		InvitationSender.SharedCalendar[] accepted = new InvitationSender.SharedCalendar[1];
		InvitationSender.resolveInvitations(app, new String[] {code}, new InvitationSender.InvitationCallback() {
			public boolean onConfirmed(String[] tokens, InvitationSender.SharedCalendar[] calendars) {
				accepted[0] = calendars[0];
				return true;
			}

			public void onSkipped(String[] tokens, InvitationSender.SharedCalendar[] calendars) {
			}
		});
		runJobs(() -> accepted[0] != null);
		assertTrue(accepted[0].isAccepted());
		assertEquals("ann", column("Team", "owner_account"));
		// Ann's next sync shows her calendar shared.
		freshInstall();
		signIn("ann", "pw");
		sync();
		assertEquals("1", column("Team", "shared"));
	}

	@Test
	public void anInvitationByQuatefenIdIsAcceptedFromTheInvitationList() throws Exception {
		signIn("bob", "pw");
		freshInstall();
		signIn("ann", "pw");
		Long team = calendar("Team");
		sync();
		// Ann adds Bob by his Quatefen ID on the calendar's member screen.
		FragmentActivity share = addMember(team);
		dialog(share, InvitationDialogFragment.class).findViewById(R.id.quatefen_id).performClick();
		waitFor(() -> dialog(share, InvitationQuatefenIdFragment.class) != null);
		View byId = dialog(share, InvitationQuatefenIdFragment.class);
		((EditText) byId.findViewById(R.id.quatefen_id)).setText("bob");
		byId.findViewById(R.id.add).performClick();
		ListView members = share.findViewById(R.id.list);
		waitFor(() -> members.getCount() == 2);
		// The owner's row shows her permission; Bob's row offers his, on a button drawn with its text.
		TextView owner = members.getChildAt(0).findViewById(R.id.permission_label);
		assertEquals(View.VISIBLE, owner.getVisibility());
		assertEquals(app.getString(R.string.permission_owner), owner.getText().toString());
		assertTrue(members.getChildAt(1).findViewById(R.id.permission).getHeight() > 0);
		// Bob's sync downloads the invitation, and he accepts it from his invitation list.
		freshInstall();
		signIn("bob", "pw");
		sync();
		FragmentActivity invitations = Robolectric.buildActivity(InvitationListActivity.class).setup().get();
		ListView list = invitations.findViewById(R.id.list);
		waitFor(() -> list.getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Class<com.quatefen.open.share.InvitationDialogFragment> accept = com.quatefen.open.share.InvitationDialogFragment.class;
		waitFor(() -> dialog(invitations, accept) != null);
		dialog(invitations, accept).findViewById(R.id.accept).performClick();
		// The answer closes the dialog once its downloads are done.
		runJobs(() -> dialog(invitations, accept) == null);
		assertEquals("ann", column("Team", "owner_account"));
	}

	/** A comment as the comment editor posts it, listed as the event detail's comment list reads them. */
	@Test
	public void aCommentPostedOnAnEventIsListed() throws Exception {
		signIn("me", "secret");
		event(calendar("Team"), "Picnic");
		sync();
		ViewContent text = new ViewContent(TextItem.TYPE);
		TextItem item = new TextItem();
		item.text = "Bring a ball";
		text.value = ContentStorage.serializeTextItem(item);
		ViewComment comment = new ViewComment();
		comment.contents = new ArrayList<>(List.of(text));
		CalendarApiClient client = new CalendarApiClient(new TokenStoreContext(app,
				new CooperationCredentialStore(app, HttpTransportFactory.create(), new JsonConverter())), "me");
		client.createComment(column("Team", "_sync_id"), column("Picnic", "_sync_id"), comment.toModel());
		ItemPage<Review> comments = client.getComments(column("Team", "_sync_id"), column("Picnic", "_sync_id"), null);
		ViewComment listed = new ViewComment();
		listed.loadFrom(comments.next());
		assertFalse(comments.hasNext());
		assertEquals("me", listed.user.account);
		assertEquals("Bring a ball", ContentStorage.loadTextItemIn(new JsonConverter(), listed.contents.get(0).value).text);
	}
}
