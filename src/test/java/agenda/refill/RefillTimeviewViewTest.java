/*
 * Robolectric tests that start the main activity on the time view at a fixed 480x800 size and
 * check what it shows: the page selector column, the list of days, the bottom bar, the
 * selector-mode dialog, the header after moving a day on, and a calendar tapped off in the
 * selector. Every test goes through launch() first, because it sets the starting view, drains the
 * main looper and lays the window out, and the view lookups and width checks need all three. The
 * helpers scan either the adapters' items (selectorHolds, listsDay) or only the rows currently
 * laid out (rowIn). Preferences live on in app singletons between tests, so a test that changes
 * them must leave them in a state the others can start from.
 */
package agenda.refill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.astro.DateTimeUtil;
import app.calendar.view.CalendarItem;
import app.calendar.view2.EventItem;
import app.prefs.GeneralPreferences;
import app.recommend.SelectorListAdapter;
import com.quatefen.agenda.R;
import com.quatefen.open.MainActivityTest;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import db.ViewType;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class RefillTimeviewViewTest {

	/** Starts the launcher (time view) and lays the screen out at 480x800. */
	private static View launch() throws Exception {
		MainActivityTest.firstRunDone();
		// The view shown last lives on in the app's singletons: start on the time view.
		GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
		View root = MainActivityTest.launch().getWindow().getDecorView();
		// Work posted while the activity starts has to run before the views are measured;
		// otherwise the adapters and widths checked below may not be filled in yet.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// Exact specs pin the window to 480 by 800 pixels, so the tests can assert fixed numbers
		// such as the selector staying under 480 / 4 = 120 pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return root;
	}

	/** Whether the selector's rows hold the day (or, by month, the month) of the Julian day. */
	private static boolean selectorHolds(View root, int julianDay, boolean byMonth) {
		StickyListHeadersListView selector = root.findViewById(R.id.page_selector);
		// Checking the adapter type first makes a wrong selector adapter fail the test outright
		// instead of only returning false.
		assertTrue(selector.getAdapter() instanceof SelectorListAdapter);
		// In month mode the julianDay argument is ignored: a row matches when its year and month
		// equal the device clock's current year and month.
		Calendar now = Calendar.getInstance();
		for (int i = 0; i < selector.getAdapter().getCount(); i++) {
			Object item = selector.getAdapter().getItem(i);
			if (item instanceof CalendarItem && (byMonth
					? ((CalendarItem) item).getYear() == now.get(Calendar.YEAR) && ((CalendarItem) item).getMonth() == now.get(Calendar.MONTH)
					: ((CalendarItem) item).toJulianDay() == julianDay)) {
				return true;
			}
		}
		// False also covers an empty adapter, since the loop never runs.
		return false;
	}

	@Test
	public void startShowsMonthSelectorBesideTodaysList() throws Exception {
		View root = launch();
		// The default selector mode is checked by month (true), so the julian day passed here is
		// not compared.
		assertTrue(selectorHolds(root, DateTimeUtil.getTodayJulianDay(), true));
		// The selector is a narrow column; the lists get the rest of the width.
		int selector = root.findViewById(R.id.selector_container).getWidth();
		assertTrue(selector > 0 && selector < 480 / 4);
		// Equal to 480 minus the selector width means the two columns share the whole width with
		// no gap or margin between them.
		assertEquals(480 - selector, root.findViewById(R.id.main_container).getWidth());
		// Today's section holds the note row that is always listed for today.
		StickyListHeadersListView list = root.findViewById(R.id.list_timeview);
		boolean today = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// A row counts as today's when its event id is -2 and getColor() returns today's
			// Julian day; the |= keeps a match found earlier in the scan.
			today |= item instanceof EventItem && Long.valueOf(-2L).equals(((EventItem) item).event.id)
					&& Integer.valueOf(DateTimeUtil.getTodayJulianDay()).equals(((EventItem) item).getColor());
		}
		assertTrue(today);
		// Every button the bottom bar shows gets its share of the width.
		android.view.ViewGroup bar = (android.view.ViewGroup) root.findViewById(R.id.menu_setting).getParent();
		for (int i = 0; i < bar.getChildCount(); i++) {
			View button = bar.getChildAt(i);
			if (button.getVisibility() == View.VISIBLE) {
				// the bar's width split among the visible buttons may round a pixel either way
				assertEquals(root.findViewById(R.id.menu_setting).getWidth(), button.getWidth(), 1);
			}
		}
		// The add button either is hidden or, if shown, was laid out with a non-zero width.
		assertTrue(root.findViewById(R.id.menu_add_new1).getVisibility() != View.VISIBLE || root.findViewById(R.id.menu_add_new1).getWidth() > 0);
	}

	/** Whether the time view's list holds the row that is always listed for the day. */
	private static boolean listsDay(View root, int julianDay) {
		StickyListHeadersListView list = root.findViewById(R.id.list_timeview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof EventItem && Long.valueOf(-2L).equals(((EventItem) item).event.id)
					&& Integer.valueOf(julianDay).equals(((EventItem) item).getColor())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aSecondStartListsTodayAndTheDaysAfter() throws Exception {
		launch();
		// The second launch runs while the first activity's state still sits in the singletons,
		// and only the second screen is checked.
		View second = launch();
		// Days 0 to 3 are today and the three days after it, each needing its own -2 row in the
		// list.
		for (int day = 0; day < 4; day++) {
			assertTrue("day " + day, listsDay(second, DateTimeUtil.getTodayJulianDay() + day));
		}
	}

	@Test
	public void settingDialogStoresTheSelectorChoice() throws Exception {
		View root = launch();
		// Tapping the selector button opens the dialog whose settings load off the main thread.
		root.findViewById(R.id.menu_selector).performClick();
		// Five rounds of a 100 ms sleep and a main-looper drain give the background read about
		// half a second of real time to post its result.
		for (int i = 0; i < 5; i++) {
			// The dialog reads the stored settings off the main thread, then checks them.
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.RadioButton day = dialog.findViewById(R.id.sidelist_day);
		// Non-empty text shows the dialog's layout was inflated and bound before the button is
		// clicked.
		assertTrue(day.getText().length() > 0);
		// The choice is expected to be saved at once on the click, so a new setting object loaded
		// straight after reads it back.
		day.performClick();
		TimeviewRefillSetting stored = new TimeviewRefillSetting();
		GeneralPreferences.getInstance().loadRefillSetting(stored);
		assertEquals(Integer.valueOf(BaseTimeviewFragment.PageSelectMode.DAY.value()), stored.pageSelectMode);
	}

	@Test
	public void tomorrowShowsTomorrowsDateInTheHeader() throws Exception {
		View root = launch();
		// Moving one day on should show today's Julian day plus one in the header, formatted the
		// same way the test formats it.
		root.findViewById(R.id.menu_tomorrow).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		android.widget.TextView header = root.findViewById(R.id.header_title);
		assertEquals(DateTimeUtil.formatJulianDay(header.getContext(), DateTimeUtil.getTodayJulianDay() + 1), header.getText().toString());
	}

	@Test
	public void daySelectModeListsTodaysDate() throws Exception {
		TimeviewRefillSetting setting = new TimeviewRefillSetting();
		setting.pageSelectMode = BaseTimeviewFragment.PageSelectMode.DAY.value();
		// The setting is saved before launch so the screen reads day mode when it is built.
		GeneralPreferences.getInstance().saveRefillSetting(setting);
		// With byMonth false the selector must hold a row whose Julian day is exactly today's.
		assertTrue(selectorHolds(launch(), DateTimeUtil.getTodayJulianDay(), false));
	}

	/** The first selector row whose text shows in the colour, null when there is none. */
	private static android.widget.TextView rowIn(StickyListHeadersListView selector, int colour) {
		// The wrapped list's children are only the rows laid out on screen, not every adapter
		// item, so rows scrolled out of view are not found.
		for (int i = 0; i < selector.getWrappedList().getChildCount(); i++) {
			android.widget.TextView text = selector.getWrappedList().getChildAt(i).findViewById(android.R.id.text1);
			if (text != null && text.getCurrentTextColor() == colour) {
				return text;
			}
		}
		return null;
	}

	@Test
	public void aCalendarTappedOffInTheSelectorLosesTheSelectedColour() throws Exception {
		GeneralPreferences settings = GeneralPreferences.getInstance();
		// The stored setting is kept so it can be put back once this test's screen has been built.
		TimeviewRefillSetting before = (TimeviewRefillSetting) settings.loadRefillSetting(new TimeviewRefillSetting());
		TimeviewRefillSetting setting = new TimeviewRefillSetting();
		setting.pageSelectMode = BaseTimeviewFragment.PageSelectMode.CALENDAR.value();
		settings.saveRefillSetting(setting);
		View root = launch();
		// Restored right after launch, so the calendar mode written above does not carry over into
		// later tests that read the preferences.
		settings.saveRefillSetting(before);
		StickyListHeadersListView selector = root.findViewById(R.id.page_selector);
		// The theme's action text colour is the colour the test takes to mean a calendar is
		// selected.
		int selected = app.theme.ThemeManager.getInstance().getPalette().getLayout().button_text_color_action.intValue();
		// The condition lays the window out again on each check, because rows only appear among
		// the list's children after a layout pass.
		com.quatefen.open.sync.ScreenSteps.waitFor(() -> {
			root.layout(0, 0, 480, 800);
			return rowIn(selector, selected) != null;
		});
		android.widget.TextView shown = rowIn(selector, selected);
		String name = shown.getText().toString();
		((View) shown.getParent()).performClick();
		ShadowLooper.idleMainLooper();
		// A fresh measure and layout rebind the rows so the changed colour can be read.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		android.widget.TextView after = (android.widget.TextView) com.quatefen.open.sync.ScreenSteps.find(selector, name);
		// The row is looked up again by its name, since the old text view may have been reused for
		// another row.
		assertTrue(after.getCurrentTextColor() != selected);
	}
}
