package com.quatefen.open.sync;

import static com.quatefen.open.sync.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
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

import app.calendar.query.CooperationAccounts;
import app.share.InvitationDialogFragment;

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
	public void signInStoresTheAccountAndAnEmptyPasswordGivesTheAuthError() throws Exception {
		FragmentActivity refused = signIn("me", "");
		assertFalse(refused.isFinishing());
		assertTrue(alert(refused).contains(app.getString(R.string.auth_error_message)));
		assertNull(CooperationAccounts.findAccountName(app));
		assertTrue(signIn("me", "secret").isFinishing());
		assertEquals("me", CooperationAccounts.findAccountName(app));
	}

	@Test
	public void aCalendarSharedWithAnotherUserShowsInBothOnceAccepted() throws Exception {
		signIn("ann", "pw");
		Long team = calendar("Team");
		sync();
		// Ann sends Bob an invitation by mail from the calendar's member screen.
		FragmentActivity share = Robolectric.buildActivity(ShareMemberListActivity.class, new Intent(app, ShareMemberListActivity.class).putExtra("id", team)).setup().get();
		waitFor(() -> share.findViewById(R.id.add_member).getVisibility() == View.VISIBLE);
		share.findViewById(R.id.add_member).performClick();
		waitFor(() -> dialog(share, InvitationDialogFragment.class) != null);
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
}
