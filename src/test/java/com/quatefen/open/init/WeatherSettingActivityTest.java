/*
 * Robolectric tests of WeatherSettingActivity, run against replacement.Servers, which is started
 * before each test and stopped after it. The helpers tap rows by name once the list, which fills
 * in later, holds them. choose() presses the weather button, taps an area and a calendar, then
 * runs sync jobs until the screen closes and a given database condition holds. The tests check the
 * selector mode's result Intent, that a new weather calendar replaces the old one along with its
 * forecast events, and that "Not used" removes the calendar and its events while signed out, which
 * the main screen's side menu then shows.
 */
package com.quatefen.open.init;

import static com.quatefen.open.sync.ScreenSteps.column;
import static com.quatefen.open.sync.ScreenSteps.row;
import static com.quatefen.open.sync.ScreenSteps.runSyncJobs;
import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.MainActivityTest;
import com.quatefen.open.MainFragment;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.sync.ScreenSteps;
import com.quatefen.open.view.sidemenu.MenuPosition;
import com.quatefen.open.view.sidemenu.SideListView;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.Calendar;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.model.Calendar2;
import app.action.ActionRequest;
import app.calendar.query.CalendarSetHelper;
import app.list.item.CalendarListItem;
import app.prefs.GeneralPreferences;
import calendarfilter.CalendarFilter;
import db.CalendarType;
import weather.WeatherArea;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingActivityTest {

    @Before
    public void startServers() throws Exception {
        replacement.Servers.start();
    }

    @After
    public void stopServers() {
        replacement.Servers.stop();
    }

    /** Waits until the shown list holds an area or calendar of that name, and taps it. */
    private static void tap(Activity activity, String name) throws InterruptedException {
        // The list fills in later, so this waits for the row, then looks up its position again for
        // the click.
        waitFor(() -> position(activity, name) >= 0);
        int position = position(activity, name);
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, position, position);
        // Idles the main looper so the click's handling, such as showing the next list or
        // finishing, runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the area or calendar of that name in the shown list, -1 when it holds none. */
    private static int position(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.list);
        // A missing list counts as empty, so waitFor keeps polling while the view is not there
        // yet.
        for (int p = 0; list != null && p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            // Only WeatherArea and Calendar2 rows have a name to compare; any other row gives null
            // and never matches.
            if (name.equals(item instanceof WeatherArea ? ((WeatherArea) item).name : item instanceof Calendar2 ? ((Calendar2) item).name : null)) {
                return p;
            }
        }
        return -1;
    }

    /** The first run's weather step (selector mode) lists the areas, an area's calendars, and hands back the one chosen. */
    @Test
    public void anAreasWeatherCalendarIsChosen() throws Exception {
        // In selector mode, the chosen calendar comes back as a ViewCalendar under "calendar"
        // together with RESULT_OK.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherSettingActivity.class).putExtra("arg_selector_mode", true);
        Activity activity = Robolectric.buildActivity(WeatherSettingActivity.class, intent).setup().get();
        // Tapping the area shows that area's calendars, which the second tap picks from.
        tap(activity, "Hyogo");
        tap(activity, "Weather: Kobe, Hyogo");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Weather: Kobe, Hyogo", ((ViewCalendar) shadowOf(activity).getResultIntent().getParcelableExtra("calendar")).name);
    }

    /** In the weather settings, taps the weather button, the area and its calendar, and runs the jobs the choice starts until done. */
    private static void choose(String area, String calendar, BooleanSupplier done) throws InterruptedException {
        Activity settings = Robolectric.buildActivity(WeatherSettingActivity.class).setup().get();
        settings.findViewById(R.id.weather).performClick();
        tap(settings, area);
        tap(settings, calendar);
        // The choice starts sync jobs, which run until the settings screen has finished and done
        // holds, so callers pass in the database state they expect.
        runSyncJobs(() -> settings.isFinishing() && done.getAsBoolean());
    }

    /** Kobe's weather, then Hachioji's: Kobe's calendar goes, Hachioji's is shown with its forecasts, and the setting names it. */
    @Test
    public void aNewWeatherCalendarReplacesTheOldOneWithItsForecasts() throws Exception {
        ScreenSteps.freshInstall();
        choose("Hyogo", "Weather: Kobe, Hyogo", () -> row(Calendar.class, "name=?", "Weather: Kobe, Hyogo") != null);
        // Choosing Hachioji must both remove Kobe's calendar row and add Hachioji's before the
        // jobs stop.
        choose("Tokyo", "Weather: Hachioji, Tokyo", () -> row(Calendar.class, "name=?", "Weather: Kobe, Hyogo") == null
                && row(Calendar.class, "name=?", "Weather: Hachioji, Tokyo") != null);
        // The calendar's _id links it to its events through their calendar_id column.
        String hachioji = column(Calendar.class, "_id", "name=?", "Weather: Hachioji, Tokyo");
        // Forecast events carry the type "quatefen/weather" and an extension that contains the
        // quoted name "precip".
        assertEquals("quatefen/weather", column(QuatefenContract.Event.class, "type", "calendar_id=?", hachioji));
        assertTrue(column(QuatefenContract.Event.class, "extension", "calendar_id=?", hachioji).contains("\"precip\""));
        // The sub-sets that the settings made shown are of a type the app knows.
        for (CalendarFilter shown : CalendarSetHelper.getVisibleSubSets(RuntimeEnvironment.getApplication(), GeneralPreferences.getInstance().getMainCalendarId()).keySet()) {
            // Each sub-set made visible for the main calendar id must have a known type in its
            // first field.
            assertNotEquals(CalendarType.UNKNOWN.value(), shown.first);
        }
        Activity settings = Robolectric.buildActivity(WeatherSettingActivity.class).setup().get();
        // The button's label is filled in later, so this waits until it starts with "Weather"
        // before comparing the full name.
        waitFor(() -> ((TextView) settings.findViewById(R.id.weather)).getText().toString().startsWith("Weather"));
        assertEquals("Weather: Hachioji, Tokyo", ((TextView) settings.findViewById(R.id.weather)).getText().toString());
    }

    /** The calendar rows that the main screen's open side menu lists. */
    private static String menu(Activity main) throws InterruptedException {
        // Draws four frames of the window first, so the side menu's list is laid out with the
        // current calendars before it is read.
        MainActivityTest.drawFrames(main.getWindow().getDecorView(), 4);
        AdapterView<?> rows = ((SideListView) main.findViewById(R.id.left_menu_list)).getWrappedList();
        String names = "";
        for (int i = 0; i < rows.getCount(); i++) {
            // Only CalendarListItem rows add a name, each followed by a newline; all other rows
            // add nothing.
            names += rows.getItemAtPosition(i) instanceof CalendarListItem ? ((CalendarListItem) rows.getItemAtPosition(i)).name + "\n" : "";
        }
        return names;
    }

    /** Signed out, Hachioji's weather, then "Not used": its calendar and forecasts go with the next sync, and the main screen's open side menu drops it. */
    @Test
    public void notUsedRemovesTheWeatherCalendarWhileSignedOut() throws Exception {
        ScreenSteps.freshInstall();
        choose("Tokyo", "Weather: Hachioji, Tokyo", () -> row(Calendar.class, "name=?", "Weather: Hachioji, Tokyo") != null);
        // The id is read while the calendar still exists, so its events can be looked up after the
        // calendar is gone.
        String hachioji = column(Calendar.class, "_id", "name=?", "Weather: Hachioji, Tokyo");
        MainActivityTest.firstRunDone();
        FragmentActivity main = MainActivityTest.launch();
        ((MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
        // With the side menu opened at its calendar position, the new weather calendar must be
        // listed.
        assertTrue(menu(main).contains("Weather: Hachioji, Tokyo"));
        Activity settings = Robolectric.buildActivity(WeatherSettingActivity.class).setup().get();
        // With a weather calendar chosen, the near-location label reads "Current location".
        assertEquals("Current location", ((TextView) settings.findViewById(R.id.weather_near)).getText().toString());
        settings.findViewById(R.id.weather).performClick();
        tap(settings, "Not used");
        // Runs jobs until the screen has finished and the calendar row is gone.
        runSyncJobs(() -> settings.isFinishing() && row(Calendar.class, "name=?", "Weather: Hachioji, Tokyo") == null);
        assertNull(row(Calendar.class, "name=?", "Weather: Hachioji, Tokyo"));
        assertNull(row(QuatefenContract.Event.class, "calendar_id=?", hachioji));
        // The main screen that is still open, drawn again, no longer lists the calendar in its
        // menu.
        assertFalse(menu(main).contains("Weather: Hachioji, Tokyo"));
    }
}
