package com.quatefen.open.sync;

import static com.quatefen.open.sync.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.share.InvitationListActivity;
import com.quatefen.open.share.InvitationSender;
import com.quatefen.open.share.ShareMemberListActivity;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calendar.query.CalendarQuery;
import app.calendar.query.CooperationAccounts;
import app.share.InvitationDialogFragment;
import app.share.InvitationQuatefenIdFragment;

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

	/** Runs the sync job that the sync button schedules. */
	private void sync() throws InterruptedException {
		QuatefenSyncLauncher.startManualSync(app);
		runSyncJobs(() -> true);
	}

	/** A column of the calendar or event of this name (null when there is none). */
	private static String column(String name, String column) {
		String calendar = ScreenSteps.column(QuatefenContract.Calendar.class, column, "name=?", name);
		return calendar != null ? calendar : ScreenSteps.column(QuatefenContract.Event.class, column, "title=?", name);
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
	public void signInStoresTheAccountAndAWrongPasswordGivesTheAuthError() throws Exception {
		FragmentActivity refused = signIn("me", "wrong");
		assertFalse(refused.isFinishing());
		assertTrue(alert(refused).contains(app.getString(R.string.auth_error_message)));
		assertEquals(app.getString(R.string.cloud_setting), refused.getTitle().toString());
		assertNull(CooperationAccounts.findAccountName(app));
		assertTrue(signIn("me", "secret").isFinishing());
		assertEquals("me", CooperationAccounts.findAccountName(app));
		// Signed in, the screen reads its title too; a caller's flag still steers it (login only: no "forgot password" link).
		FragmentActivity again = Robolectric.buildActivity(CloudSettingActivity.class, new Intent(app, CloudSettingActivity.class).putExtra("login_only", true)).setup().get();
		assertEquals(app.getString(R.string.cloud_setting), again.getTitle().toString());
		assertEquals(View.GONE, again.findViewById(R.id.password_forgot).getVisibility());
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
		runSyncJobs(() -> accepted[0] != null);
		assertTrue(accepted[0].isAccepted());
		assertEquals("ann", column("Team", "owner_account"));
		// Ann's next sync shows her calendar shared.
		freshInstall();
		signIn("ann", "pw");
		sync();
		assertEquals("1", column("Team", "shared"));
	}

	/** Ann adds Bob by his Quatefen ID on her calendar Team's member screen; the screen, Bob's row listed. */
	private FragmentActivity annAddsBobById() throws Exception {
		signIn("bob", "pw");
		freshInstall();
		signIn("ann", "pw");
		Long team = calendar("Team");
		sync();
		FragmentActivity share = addMember(team);
		dialog(share, InvitationDialogFragment.class).findViewById(R.id.quatefen_id).performClick();
		waitFor(() -> dialog(share, InvitationQuatefenIdFragment.class) != null);
		View byId = dialog(share, InvitationQuatefenIdFragment.class);
		((EditText) byId.findViewById(R.id.quatefen_id)).setText("bob");
		byId.findViewById(R.id.add).performClick();
		waitFor(() -> ((ListView) share.findViewById(R.id.list)).getCount() == 2);
		return share;
	}

	@Test
	public void theQuatefenIdDialogShowsItsTitleFieldsHistoryAndButtonsAndAddInvites() throws Exception {
		// Me signs in once, so the server knows the ID.
		signIn("me", "secret");
		freshInstall();
		FragmentActivity share = annAddsBobById();
		// Bob is now in Ann's history, which the dialog lists under its fields.
		share.findViewById(R.id.add_member).performClick();
		waitFor(() -> dialog(share, InvitationDialogFragment.class) != null);
		dialog(share, InvitationDialogFragment.class).findViewById(R.id.quatefen_id).performClick();
		waitFor(() -> dialog(share, InvitationQuatefenIdFragment.class) != null);
		View byId = dialog(share, InvitationQuatefenIdFragment.class);
		waitFor(() -> ((ListView) byId.findViewById(R.id.list)).getChildCount() == 1);
		assertEquals(app.getString(R.string.invitations__title_quatefen_id), ((TextView) byId.findViewById(R.id.header_title)).getText().toString());
		assertEquals(app.getString(R.string.cloud_login__id), ((EditText) byId.findViewById(R.id.quatefen_id)).getHint().toString());
		assertEquals(app.getString(R.string.comment), ((EditText) byId.findViewById(R.id.message)).getHint().toString());
		assertEquals(app.getString(R.string.share__history), ((TextView) byId.findViewById(R.id.history_title)).getText().toString());
		// Add, tapped where it shows in the dialog's window, invites Me.
		((EditText) byId.findViewById(R.id.quatefen_id)).setText("me");
		com.quatefen.open.MainScreenJoinsTest.tap(byId.getRootView(), byId.findViewById(R.id.add));
		waitFor(() -> ((ListView) share.findViewById(R.id.list)).getCount() == 3);
		assertEquals(3, ((ListView) share.findViewById(R.id.list)).getCount());
	}

	@Test
	public void anInvitationByQuatefenIdIsAcceptedFromTheInvitationList() throws Exception {
		FragmentActivity share = annAddsBobById();
		ListView members = share.findViewById(R.id.list);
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
		runSyncJobs(() -> dialog(invitations, accept) == null);
		assertEquals("ann", column("Team", "owner_account"));
	}

	/** Bob removed from the members, still pending, and the list saved: his sync brings no invitation to accept. */
	@Test
	public void aMemberRemovedBeforeAnsweringHasNoInvitation() throws Exception {
		FragmentActivity share = annAddsBobById();
		((ListView) share.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.remove).performClick();
		share.findViewById(R.id.update).performClick();
		waitFor(share::isFinishing);
		assertTrue(share.isFinishing());
		freshInstall();
		signIn("bob", "pw");
		sync();
		assertTrue(CalendarQuery.findCalendarInvitations(app, invitation -> true).isEmpty());
	}
}
