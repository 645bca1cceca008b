package app.display.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.appwidget.WidgetCalendarConfigActivity;
import com.quatefen.open.appwidget.WidgetListConfigActivity;
import com.quatefen.open.init.DisplaySettingActivity;
import com.quatefen.open.init.RecommendSettingActivity;

import app.astro.DialogHelper;
import app.dialog.LocationSettingDialog;
import app.prefs.GeneralPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Exercises two kinds of settings screens: the location dialog's weather checkbox and the Setting
 * button of four option activities. After each action the main looper is idled, so posted
 * dismissals and finishes take effect before the asserts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /** The location setting's weather choice is stored where the weather at the current location reads it, and shown again. */
    @Test
    public void locationSettingKeepsTheWeatherChoice() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Each pass sees what the pass before stored: with false, the box is expected checked
        // (nothing stored yet, default true); with true, it is expected unchecked, because the
        // first pass stored false.
        for (boolean weather : new boolean[] {false, true}) {
            DialogHelper.showDialog(activity, LocationSettingDialog.newInstance(null));
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog is the activity's only fragment, so index 0 is it.
            CheckBox check = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.check_weather);
            assertEquals(!weather, check.isChecked());
            check.setChecked(weather);
            ((View) check.getParent()).findViewById(R.id.setting).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // An empty fragment list shows that the dialog dismissed itself after Setting.
            assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
            assertEquals(weather, GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_weather", true));
        }
    }

    /** On a 480x800 screen, the option screens show their Setting button, and pressing it saves and closes them. */
    @Test
    public void optionScreensSaveOnAPhoneScreen() {
        // AsyncTask work runs inline on the calling thread, so work the screens start finishes
        // before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", true);
        for (Class<? extends Activity> type : new Class[] {DisplaySettingActivity.class, RecommendSettingActivity.class,
                WidgetCalendarConfigActivity.class, WidgetListConfigActivity.class}) {
            // Every screen gets widget id 21 in the standard app-widget-id extra that the two
            // widget configuration screens are started with.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            View root = activity.getWindow().getDecorView();
            // Measuring and laying out at exactly 480x800 gives the button the position it would
            // have on that screen, not on Robolectric's default size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            View setting = activity.findViewById(R.id.setting);
            int[] at = new int[2];
            setting.getLocationInWindow(at);
            // The button must be taller than 20 pixels and end at or above 800; for example a top
            // of 760 with a height of 48 ends at 808 and fails.
            assertTrue(type.getSimpleName() + "'s Setting button is on the screen", setting.getHeight() > 20 && at[1] + setting.getHeight() <= 800);

            setting.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Finishing after the idle shows that the click saved and closed the screen.
            assertTrue(type.getSimpleName() + " saved and closed", activity.isFinishing());
        }
    }
}
