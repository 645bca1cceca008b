/*
 * Drives the user request form under Robolectric and checks which message its answering dialog
 * shows. Each test builds the form activity with the "mode" extra set to 1, types a message,
 * clicks submit, then polls the fragment manager until the "dialog" tag holds a
 * JAlertDialogFragment. It then gathers every TextView text in that dialog's window and looks for
 * an expected string resource. replacement.Servers is started before each test and stopped after
 * it.
 */
package com.quatefen.open;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserRequestFormTest {

    @Before
    public void startServers() throws Exception {
        replacement.Servers.start();
    }

    @After
    public void stopServers() {
        replacement.Servers.stop();
    }

    /** Types the message, taps send and returns the texts of the dialog that answers. */
    private static String send(String message) throws InterruptedException {
        // The extras that the user request screen's form button sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserRequestFormActivity.class).putExtra("mode", 1);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        FragmentActivity activity = Robolectric.buildActivity(UserRequestFormActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.message)).setText(message);
        activity.findViewById(R.id.submit).performClick();
        DialogFragment dialog = null;
        // The sending's progress dialog shows under the same tag until the answer's dialog replaces it.
        for (int i = 0; i < 100 && !(dialog instanceof JAlertDialogFragment); i++) {
            Thread.sleep(50);
            // The test thread sleeps while the main looper stays paused, so idling it is what runs
            // the tasks posted meanwhile, the answer's dialog among them.
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        }
        return texts(dialog.getDialog().getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first: each TextView, buttons included since they extend TextView,
     * adds its text plus a newline. A title "Error" over a message "Missing" gives
     * "Error\nMissing\n".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither a TextView nor
        // a ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void aRequestIsSentAndTheServersOkShowsCompletion() throws Exception {
        String shown = send("Please add a week view");
        // The gathered texts double as the assertion message, so a failure shows what the dialog
        // said.
        assertTrue(shown, shown.contains(RuntimeEnvironment.getApplication().getString(R.string.feature_request_completed)));
    }

    @Test
    public void anEmptyRequestIsRefusedBeforeSending() throws Exception {
        String shown = send("");
        assertTrue(shown, shown.contains(RuntimeEnvironment.getApplication().getString(R.string.user_requests__error_form_request_message_missing)));
    }
}
