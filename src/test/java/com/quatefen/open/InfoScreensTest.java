package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.agenda.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The walkthrough opens the terms at startup; agreeing answers 2, which records the agreement. */
    @Test
    public void agreeingToTheTermsAtStartupAnswers2() {
        TermsOfUseActivity activity = start(TermsOfUseActivity.class, new Intent().putExtra("extra_startup", true));
        activity.findViewById(R.id.agreement).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    /** Back does not leave the terms at startup: only Agree or Cancel answers them. */
    @Test
    public void backDoesNotLeaveTheTermsAtStartup() {
        TermsOfUseActivity activity = start(TermsOfUseActivity.class, new Intent().putExtra("extra_startup", true));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    /** The privacy policy can be agreed to only once its box is checked; leaving without answers 3. */
    @Test
    public void privacyPolicyAgreementNeedsTheCheckBox() {
        PrivacyPolicyActivity activity = start(PrivacyPolicyActivity.class, new Intent().putExtra("extra_startup", true));
        assertFalse(activity.findViewById(R.id.agreement).isEnabled());
        assertEquals(3, shadowOf(activity).getResultCode());
        activity.findViewById(R.id.check).performClick();
        activity.findViewById(R.id.agreement).performClick();
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** The terms, started as the side menu's row starts them, and the screens their Licences and App information buttons open each name themselves in the bar. */
    @Test
    public void theTermsAndTheLicencesTheyOpenShowTheirTitlesInTheBar() {
        TermsOfUseActivity terms = start(TermsOfUseActivity.class, new Intent().putExtra("extra_startup", false));
        assertEquals("About this app", terms.getActionBar().getTitle().toString());
        terms.findViewById(R.id.about_licenses).performClick();
        LicensesActivity licences = start(LicensesActivity.class, shadowOf(terms).getNextStartedActivity());
        assertEquals("Licenses", licences.getActionBar().getTitle().toString());
        assertEquals("Licenses", licences.getTitle().toString());
        terms.findViewById(R.id.info).performClick();
        assertEquals("App information", start(AppInfoActivity.class, shadowOf(terms).getNextStartedActivity()).getActionBar().getTitle().toString());
    }

    @Test
    public void licensesListTheLibraries() {
        LicensesActivity activity = start(LicensesActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.list);
        assertTrue(list.getAdapter().getCount() > 0);
    }

    /** A font's readme sent as "extra_txt" is a JSON file whose copyright is shown. */
    @Test
    public void fontIntroductionShowsTheCopyrightOfTheReadme() throws Exception {
        File readme = new File(RuntimeEnvironment.getApplication().getFilesDir(), "readme.json");
        Files.write(readme.toPath(), "{\"copyright\":\"(c) Serif One\"}".getBytes("UTF-8"));
        FontIntroductionActivity activity = start(FontIntroductionActivity.class,
                new Intent().putExtra("extra_font_name", "Serif One").putExtra("extra_txt", readme.getPath()));
        assertEquals("(c) Serif One", ((TextView) activity.findViewById(R.id.content)).getText().toString());
    }
}
