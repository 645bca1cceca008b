/*
 * Seeds two calendar invitations, one already accepted and one with acceptance "none", then opens
 * the invitation list and checks that it shows only the unanswered one. The rows are written
 * through the content resolver as the sync adapter, and the test polls the list until its adapter
 * has rows.
 */
package com.quatefen.open.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.sdk_db.QuatefenContract.CalendarInvitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.TableDao;
import app.dao.provider.DaoManager;

@RunWith(RobolectricTestRunner.class)
public class InvitationListActivityTest {

	private static void invite(Context context, String calendar, String acceptance) {
		CalendarInvitation invitation = new CalendarInvitation();
		invitation.hostName = "Ann";
		// The calendar is stored as a small JSON object; its name field is what the row's
		// calendar_name view shows, as checked at the end.
		invitation.calendar = "{\"name\":\"" + calendar + "\"}";
		invitation.acceptance = acceptance;
		invitation.permission = "reader";
		// The DAO supplies the table's default URI and turns the invitation into column values for
		// the insert.
		TableDao<CalendarInvitation> dao = DaoManager.getDao(CalendarInvitation.class);
		// Invitations come only from the sync side.
		context.getContentResolver().insert(dao.defaultUri().buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("_sync_account", "").build(),
				dao.toValues(invitation));
	}

	@Test
	public void listsOnlyUnansweredInvitations() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		invite(context, "Answered", "accepted");
		invite(context, "Team", "none");
		InvitationListActivity activity = Robolectric.setupActivity(InvitationListActivity.class);
		ListView list = activity.findViewById(R.id.list);
		// The list loads on the app's own thread pool.
		for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
			// Up to 100 rounds of a 20 ms sleep followed by a looper idle, about 2 s in all, so
			// the pool's result is posted and applied; the loop stops as soon as any row appears.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one row: the accepted invitation is left out.
		assertEquals(1, list.getAdapter().getCount());
		TextView calendar = list.getAdapter().getView(0, null, list).findViewById(R.id.calendar_name);
		assertEquals("Team", calendar.getText().toString());
	}
}
