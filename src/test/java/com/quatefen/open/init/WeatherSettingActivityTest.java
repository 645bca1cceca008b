package com.quatefen.open.init;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /** Waits until a list row with the text shows and taps it; null when none shows. */
    private static View tapRow(FragmentActivity activity, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View found = find(activity.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (find(list.getAdapter().getView(i, null, list), text) != null) {
                    list.performItemClick(null, i, i);
                    return view;
                }
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The weather step lists the areas, and an area's weather calendars. */
    @Test
    public void anAreaListsItsWeatherCalendars() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherSettingActivity.class).putExtra("arg_selector_mode", true);
        FragmentActivity activity = Robolectric.buildActivity(WeatherSettingActivity.class, intent).setup().get();
        assertNotNull(tapRow(activity, "Hyogo"));
        assertNotNull(tapRow(activity, "Weather: Kobe, Hyogo"));
    }
}
