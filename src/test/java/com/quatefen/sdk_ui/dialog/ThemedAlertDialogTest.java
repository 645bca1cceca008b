package com.quatefen.sdk_ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quatefen.agenda.R;

import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemedAlertDialogTest {

	/** A message dialog: the frame shows title and message instead of the list, and a click on
	 * the positive button reaches the listener as BUTTON_POSITIVE and closes the dialog. */
	@Test
	public void messageDialogShowsContentAndPositiveClickCloses() {
		// The application does this at start-up.
		ThemeManager.getInstance().init(RuntimeEnvironment.getApplication(), false);
		final List<Integer> clicks = new ArrayList<>();
		AlertDialog dialog = new ThemedAlertDialog.ThemedBuilder(RuntimeEnvironment.getApplication())
				.setTitle("Title")
				.setMessage("Body")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						clicks.add(which);
					}
				})
				.create();
		dialog.show();

		// The themed frame sits inside the stock layout, which has views with the same ids.
		View frame = (View) dialog.findViewById(R.id.quatefen_dialog_alert_buttons).getParent();
		assertEquals("Body", ((TextView) frame.findViewById(android.R.id.message)).getText().toString());
		assertEquals(View.GONE, frame.findViewById(android.R.id.list).getVisibility());
		assertEquals(View.GONE, frame.findViewById(android.R.id.button3).getVisibility());

		View ok = frame.findViewById(android.R.id.button1);
		assertEquals(View.VISIBLE, ok.getVisibility());
		assertTrue(ok.performClick());
		assertEquals(1, clicks.size());
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
		assertFalse(dialog.isShowing());
	}
}
