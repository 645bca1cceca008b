/*
 * Checks InvitationSender's mail intent, its message text and its member check, each against a
 * plain FragmentActivity. Sending needs a fragment attached to an activity, so a bare fragment is
 * committed first, and the started intent is then read back from the activity's shadow.
 */
package com.quatefen.open.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitationSenderTest {

    private static Fragment attachedFragment(FragmentActivity activity) {
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment immediately, so it has its activity before send uses it.
        // Adding it by tag needs no container view.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        return fragment;
    }

    @Test
    public void mailInvitationCarriesSubjectHostCalendarAndCode() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The arguments after the type are the subject, host name, calendar name and code,
        // matching how the assertions below read them.
        InvitationSender.send(attachedFragment(activity), InvitationSender.InvitationType.MAIL, "Join us", "Ann", "Team", "ABC123");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getDataString());
        assertEquals("Join us", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Ann"));
        assertTrue(text.contains("Team"));
        // The code must be the very end of the text; the host and calendar only need to appear
        // somewhere in it.
        assertTrue(text.endsWith("ABC123"));
    }

    @Test
    public void messageWithoutUserOrCodeHasOnlyTheInvitationLines() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With an empty user and a null code, the message is exactly two lines. split drops
        // trailing empty strings, so a final newline would not count as a third line.
        String text = InvitationSender.buildMessage(activity, "", "Team", null);
        assertEquals(2, text.split("\n").length);
        assertFalse(InvitationSender.isLineAvailable(attachedFragment(activity)));
    }

    @Test
    public void onlyAccountScopesCountAsExistingMembers() {
        ViewAcl group = new ViewAcl();
        group.scope = new ViewAcl.Scope();
        group.scope.type = "public";
        group.scope.value = "bob";
        // A scope of type "public" with the same value does not count; only type "account"
        // matches, as the second list shows.
        assertFalse(InvitationSender.containsAccount(Arrays.asList(group), "bob"));

        ViewAcl account = new ViewAcl();
        account.scope = new ViewAcl.Scope();
        account.scope.type = "account";
        account.scope.value = "bob";
        assertTrue(InvitationSender.containsAccount(Arrays.asList(group, account), "bob"));
    }
}
