/*
 * Layout checks on a 480 × 800 screen for the Google event editor, reached from the quick editor,
 * and for the event detail. Each control in EDITOR that is not GONE is scrolled to and must be
 * shown, sized, inside the window, and worded where it is plain text. The test then taps the title
 * and location drop-down buttons and checks the detail's buttons. The helper top gives a view's
 * offset within the scroll view's content, which is used for scrolling.
 */
package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.InputHistoryDialog;
import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.NewEditActivity;

/** The Google event editor and detail on a 480 x 800 screen: each control the code looks up can be reached. */
@RunWith(RobolectricTestRunner.class)
public class GoogleEventLayoutTest {

	/**
	 * Checked in this order. The icon is exempt from the worded rule, and EditTexts are exempt
	 * because they may be empty.
	 */
	private static final int[] EDITOR = {R.id.header_title, R.id.calendar_name, R.id.calendar_select, R.id.icon, R.id.title,
			R.id.tr_begin, R.id.begin_date, R.id.begin_time, R.id.tr_end, R.id.end_date, R.id.end_time, R.id.timezone_container,
			R.id.timezone_select, R.id.tr_repeat, R.id.repeat_yearly, R.id.repeat_monthly, R.id.repeat_rule, R.id.repeat_detail,
			R.id.tr_status, R.id.important, R.id.completed, R.id.tr_other, R.id.notify_ten_ago, R.id.notify, R.id.notify_detail,
			R.id.add, R.id.tr_location, R.id.location, R.id.content, R.id.create, R.id.edit};

	@Test
	public void theGoogleEditorsControlsAndTheDetailsButtonsCanBeReached() throws Exception {
		com.quatefen.sdk_provider.FreshProvider.start();
		MainScreenJoinsTest.DeviceCalendars.startWithWork();
		MainActivityTest.firstRunDone();

		// The quick editor of a Google calendar opens the full editor with its detail button.
		FragmentActivity quick = Robolectric.buildActivity(NewEditActivity.class,
				new Intent().putExtra("calendar_id", new CalendarId(db.CalendarType.GOOGLE_CALENDARS, 3L))).setup().get();
		MainActivityTest.drawFrames(quick.getWindow().getDecorView(), 3);
		quick.findViewById(R.id.event).performClick();
		FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class, shadowOf(quick).getNextStartedActivity()).setup().get();
		View root = editor.getWindow().getDecorView();
		MainActivityTest.drawFrames(root, 3);
		// The container fragment's root view is used as the scroller; the loop scrolls only when
		// that root is a ScrollView.
		View scroll = editor.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		for (int id : EDITOR) {
			View view = root.findViewById(id);
			// A GONE control takes no space and is allowed to be absent from the layout, so it is
			// skipped.
			if (view.getVisibility() == View.GONE) continue;
			if (scroll instanceof ScrollView) scroll.scrollTo(0, top(view, scroll));
			MainActivityTest.drawFrames(root, 1);
			int[] at = new int[2];
			view.getLocationInWindow(at);
			String name = editor.getResources().getResourceEntryName(id);
			assertTrue(name + " is shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
			// The bounds are those of the 480 × 800 screen that the class is about, measured in
			// window coordinates.
			assertTrue(name + " lies in the window", at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= 480 && at[1] + view.getHeight() <= 800);
			assertTrue(name + " is worded", !(view instanceof TextView) || view instanceof EditText || id == R.id.icon || ((TextView) view).length() > 0);
		}
		// The icon is a square beside the title; the drop-down buttons of the title and the place open their histories.
		View icon = root.findViewById(R.id.icon);
		assertEquals(icon.getWidth(), icon.getHeight());
		int[] at = new int[2];
		for (int id : new int[] {R.id.title, R.id.location}) {
			View field = root.findViewById(id);
			scroll.scrollTo(0, top(field, scroll));
			MainActivityTest.drawFrames(root, 1);
			field.getLocationInWindow(at);
			// The tap lands 4 px inside the right padding edge, at mid-height, where the drop-down
			// button is drawn. For example, a field at x 20 that is 440 wide with 40 right padding
			// is tapped at x 416.
			MainScreenJoinsTest.tap(root, at[0] + field.getWidth() - field.getPaddingRight() - 4, at[1] + field.getHeight() / 2f);
			MainActivityTest.drawFrames(root, 2);
			// One history dialog after the title tap and two after the location tap, since the
			// first is still among the fragments.
			assertEquals(editor.getResources().getResourceEntryName(id), id == R.id.title ? 1 : 2,
					editor.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof InputHistoryDialog).count());
		}

		// The detail's buttons stay under the list on the screen.
		FragmentActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
				new Intent().putExtra("id", 7L).putExtra("service_type", "google").putExtra("selected_date", System.currentTimeMillis())).setup().get();
		View page = detail.getWindow().getDecorView();
		MainActivityTest.drawFrames(page, 1);
		for (int id : new int[] {R.id.delete, R.id.complete, R.id.copy, R.id.edit}) {
			View button = page.findViewById(id);
			button.getLocationInWindow(at);
			// Each button must have height and end no lower than the 800 px screen bottom.
			assertTrue(detail.getResources().getResourceEntryName(id), button.getHeight() > 0 && at[1] + button.getHeight() <= 800);
			assertFalse(((TextView) button).getText().toString().isEmpty());
		}
	}

	/** The view's top within the scroll view's content. */
	private static int top(View view, View scroll) {
		// Adds each view's getTop while walking up the parents to the scroll view. For example, a
		// view at 30 inside a row at 200 gives 230. The scroll view must be an ancestor, or the
		// walk reaches a null parent and throws.
		int top = 0;
		for (View v = view; v != scroll; v = (View) v.getParent()) top += v.getTop();
		return top;
	}
}
