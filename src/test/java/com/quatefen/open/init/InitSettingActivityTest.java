/*
 * Robolectric tests of the first-run setting chain and the screens around it. InitSettingActivity
 * is started with an int step in "extra_setting_type": completing step 2 starts step 3 with the
 * result forwarded, and completing step 3 starts nothing. Other tests cover the colour and font
 * steps' try-out and undo, the settings list handing a command back to its caller, the licence and
 * font introduction screens, and how an install referrer broadcast is stored. Several tests read
 * or change ThemePreferences, which is shared state, so they compare against the value in use at
 * their start rather than a fixed one.
 */
package com.quatefen.open.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.FontIntroductionActivity;
import com.quatefen.open.LicensesActivity;
import com.quatefen.open.MainActivityTest;
import com.quatefen.open.MainFragment;

import android.os.Looper;
import app.action.ActionRequest;
import app.dialog.SettingsFragment;
import app.prefs.ThemePreferences;
import app.settings.ToolbarAction;
import app.theme.ColorSetEntry;
import app.theme.FontInfo;
import command.CommandEvent;
import app.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InitSettingActivityTest {

    /**
     * The activity reads its step from the Intent extra, so each start goes through a real Intent;
     * setup() drives the activity through create, start and resume.
     */
    private static InitSettingActivity start(int step) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitSettingActivity.class);
        intent.putExtra("extra_setting_type", step);
        return Robolectric.buildActivity(InitSettingActivity.class, intent).setup().get();
    }

    @Test
    public void completingAStepOpensTheNextOneAndHandsOnTheResult() {
        // Step 2 shows HolidayDisplayFragment in R.id.container, while step 3 shows
        // GenderSelectFragment, as the last-step test checks.
        InitSettingActivity activity = start(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HolidayDisplayFragment);

        activity.onComplete();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, next.getIntExtra("extra_setting_type", -1));
        // FLAG_ACTIVITY_FORWARD_RESULT passes the next step's result to whoever started this step,
        // so the caller still gets the chain's result after this activity finishes.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHolidayStepReopensWithWhatWasSaved() throws InterruptedException {
        // Makes any AsyncTask the holiday step starts run at once on the calling thread instead of
        // in the background.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        InitSettingActivity first = start(2);
        ((Checkable) first.findViewById(R.id.weekno_check)).setChecked(true);
        ((Checkable) first.findViewById(R.id.moonage_check)).setChecked(true);
        // Saves the two ticked boxes before the step is opened a second time.
        first.findViewById(R.id.setting).performClick();

        InitSettingActivity again = start(2);
        Checkable moonage = again.findViewById(R.id.moonage_check);
        // The reopened step ticks its boxes later. The loop polls up to 100 times, 20 ms apart
        // (about 2 s), idling the main looper each time, and stops as soon as the moon-age box is
        // ticked.
        for (int i = 0; i < 100 && !moonage.isChecked(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(moonage.isChecked());
        assertTrue(((Checkable) again.findViewById(R.id.weekno_check)).isChecked());
    }

    @Test
    public void theFontStepListsFontsAndAFontsLicenceRowOpensItsIntroduction() {
        ListView fonts = start(1).findViewById(R.id.list);
        // Font row 1 is expected to be DejaVu Serif, and the font try-out test below relies on the
        // same order.
        assertEquals("DejaVu Serif", ((FontInfo) fonts.getItemAtPosition(1)).displayName);

        Activity licences = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        ListView rows = licences.findViewById(R.id.list);
        // Taps the last licence row, which is expected to open FontIntroductionActivity with that
        // font's name in "extra_font_name".
        int row = rows.getCount() - 1;
        rows.performItemClick(null, row, row);
        Intent intro = shadowOf(licences).getNextStartedActivity();
        assertEquals("DejaVu Sans Light", intro.getStringExtra("extra_font_name"));
        // Starting the introduction with that same Intent checks that it shows the font's licence
        // text.
        TextView text = Robolectric.buildActivity(FontIntroductionActivity.class, intro).setup().get().findViewById(R.id.content);
        assertTrue(text.getText().toString().contains("Bitstream Vera"));
    }

    @Test
    public void completingTheLastStepEndsTheChain() {
        InitSettingActivity activity = start(3);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GenderSelectFragment);

        activity.onComplete();

        // The last step starts no further activity but still finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSettingsRowHandsItsCommandToTheScreenThatOpenedTheList() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.list);
        // The first row's command key, "pref_display", goes back to the caller with RESULT_OK
        // under "extra_command", and the list closes.
        rows.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("pref_display", shadowOf(settings).getResultIntent().getStringExtra("extra_command"));
        assertTrue(settings.isFinishing());
    }

    /** The position of the settings row of this command, -1 when the list has none. */
    private static int row(ListView rows, String key) {
        // Compares the key of each CommandEvent row and skips rows of any other type; the first
        // match wins.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof CommandEvent && key.equals(((CommandEvent) rows.getItemAtPosition(i)).key)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theSettingsListsEtcRowShowsTheOtherSettingsInPlace() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.list);
        // Tapping the Etc row expands the list in place: afterwards a location row is listed and
        // the Etc row is gone.
        rows.performItemClick(null, row(rows, ToolbarAction.PREF_ETC.value()), 0);
        assertTrue(row(rows, ToolbarAction.PREF_LOCATION.value()) >= 0);
        assertEquals(-1, row(rows, ToolbarAction.PREF_ETC.value()));
    }

    @Test
    public void theSettingsEtcColourSetOpensTheColourStep() throws Exception {
        // Marks the first run as done so the main screen opens without the setting chain, then
        // idles so its start-up work runs.
        MainActivityTest.firstRunDone();
        FragmentActivity main = MainActivityTest.launch();
        shadowOf(Looper.getMainLooper()).idle();
        ((MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SETTING));
        // Idles again so the SHOW_SETTING request can add its SettingsFragment.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = null;
        // Keeps the list of the last SettingsFragment found; rows stays null if none was added.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            rows = fragment instanceof SettingsFragment ? fragment.getView().findViewById(R.id.list) : rows;
        }
        // The settings' colour list ticks the colour set in use.
        assertEquals(ThemePreferences.getInstance().getColorSet().id, ticked(rows));
        // Drains the activities started so far, so the next getNextStartedActivity returns only
        // the one the colour row opens.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // What the start opened before.
        }
        // Clicks each ColorSetEntry whose id is "etc"; with a single such row, exactly one step is
        // started.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof ColorSetEntry && "etc".equals(((ColorSetEntry) rows.getItemAtPosition(i)).id)) {
                rows.performItemClick(null, i, 0);
            }
        }
        Intent step = shadowOf(main).getNextStartedActivity();
        assertEquals(InitSettingActivity.class.getName(), step.getComponent().getClassName());
        // The colour step itself lists no "Etc".
        ListView colours = Robolectric.buildActivity(InitSettingActivity.class, step).setup().get().findViewById(R.id.list);
        // More than one colour set is listed, and none of them is marked modified.
        assertTrue(colours.getCount() > 1);
        for (int i = 0; i < colours.getCount(); i++) {
            assertEquals(false, ((ColorSetEntry) colours.getItemAtPosition(i)).isModified());
        }
    }

    /** The id of the ticked colour row of the list, null when none is ticked. */
    private static String ticked(ListView rows) {
        // Builds each row's view through the adapter and reads its R.id.check box; if several are
        // ticked, the id of the last one is returned.
        String ticked = null;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof ColorSetEntry
                    && ((Checkable) rows.getAdapter().getView(i, null, rows).findViewById(R.id.check)).isChecked()) {
                ticked = ((ColorSetEntry) rows.getItemAtPosition(i)).id;
            }
        }
        return ticked;
    }

    /** The colour step ticks the colour set in use, then the row tapped; Cancel puts the one in use back. */
    @Test
    public void theColourStepTicksTheColourSetInUseThenTheOneTapped() {
        InitSettingActivity step = start(0);
        ListView colours = step.findViewById(R.id.list);
        String inUse = ThemePreferences.getInstance().getColorSet().id;
        assertEquals(inUse, ticked(colours));
        // Picks a row other than the one in use: row 0, or row 1 when row 0 is in use. For
        // example, when inUse equals row 0's id, other is 1.
        int other = inUse.equals(((ColorSetEntry) colours.getItemAtPosition(0)).id) ? 1 : 0;
        colours.performItemClick(null, other, other);
        assertEquals(((ColorSetEntry) colours.getItemAtPosition(other)).id, ticked(colours));
        // Cancel must restore the colour set that was in use before the tap.
        step.findViewById(R.id.cancel).performClick();
        assertEquals(inUse, ThemePreferences.getInstance().getColorSet().id);
    }

    @Test
    public void installReferrerIsStoredDecoded() {
        // The referrer extra arrives URL-encoded (%3D is '=' and %26 is '&'), so the stored value
        // is expected to be "source=ad&x=1".
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.quatefen.agenda")
                .putExtra("referrer", "source%3Dad%26x%3D1");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        // Idles the main looper so the broadcast reaches its receiver before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String stored = PrefUtils.getStringPref(RuntimeEnvironment.getApplication(), "com.quatefen.open.install_referrer");
        assertEquals("source=ad&x=1", stored);
        // InstallReferrer parses the stored query string, and its source field holds the value
        // given for source.
        assertEquals("ad", new ReferrerReceiver.InstallReferrer(stored).source);
    }

    /** A font tapped on the font step is tried out; Back puts the font in use back, as Cancel does. */
    @Test
    public void backOnTheFontStepPutsTheFontInUseBack() {
        InitSettingActivity step = start(1);
        ListView fonts = step.findViewById(R.id.list);
        String inUse = ThemePreferences.getInstance().getTextFont().displayName;
        // Picks a font other than the one in use: row 1 (DejaVu Serif), or row 2 when that font is
        // already in use.
        int other = "DejaVu Serif".equals(inUse) ? 2 : 1;
        fonts.performItemClick(null, other, other);
        // A tap applies the font at once, so ThemePreferences already names the new font.
        assertEquals(((FontInfo) fonts.getItemAtPosition(other)).displayName, ThemePreferences.getInstance().getTextFont().displayName);
        // A Back key-down makes the step restore the font from before the tap.
        step.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(inUse, ThemePreferences.getInstance().getTextFont().displayName);
    }

    /** An install referrer broadcast without a referrer is ignored: nothing is stored. */
    @Test
    public void installReferrerWithoutAReferrerIsIgnored() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.quatefen.agenda"));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is written, so the read finds no stored referrer.
        assertEquals("", PrefUtils.getStringPref(RuntimeEnvironment.getApplication(), "com.quatefen.open.install_referrer"));
    }
}
