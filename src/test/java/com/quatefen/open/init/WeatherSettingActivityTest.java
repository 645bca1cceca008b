package com.quatefen.open.init;

import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.ViewCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.model.Calendar2;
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
        waitFor(() -> position(activity, name) >= 0);
        int position = position(activity, name);
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the area or calendar of that name in the shown list, -1 when it holds none. */
    private static int position(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.list);
        for (int p = 0; list != null && p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (name.equals(item instanceof WeatherArea ? ((WeatherArea) item).name : item instanceof Calendar2 ? ((Calendar2) item).name : null)) {
                return p;
            }
        }
        return -1;
    }

    /** The first run's weather step (selector mode) lists the areas, an area's calendars, and hands back the one chosen. */
    @Test
    public void anAreasWeatherCalendarIsChosen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherSettingActivity.class).putExtra("arg_selector_mode", true);
        Activity activity = Robolectric.buildActivity(WeatherSettingActivity.class, intent).setup().get();
        tap(activity, "Hyogo");
        tap(activity, "Weather: Kobe, Hyogo");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Weather: Kobe, Hyogo", ((ViewCalendar) shadowOf(activity).getResultIntent().getParcelableExtra("calendar")).name);
    }
}
