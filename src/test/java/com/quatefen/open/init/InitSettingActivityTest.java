package com.quatefen.open.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Checkable;

import com.quatefen.agenda.R;

import android.os.Looper;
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

    private static InitSettingActivity start(int step) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitSettingActivity.class);
        intent.putExtra("extra_setting_type", step);
        return Robolectric.buildActivity(InitSettingActivity.class, intent).setup().get();
    }

    @Test
    public void completingAStepOpensTheNextOneAndHandsOnTheResult() {
        InitSettingActivity activity = start(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HolidayDisplayFragment);

        activity.onComplete();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, next.getIntExtra("extra_setting_type", -1));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHolidayStepReopensWithWhatWasSaved() throws InterruptedException {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        InitSettingActivity first = start(2);
        ((Checkable) first.findViewById(R.id.weekno_check)).setChecked(true);
        ((Checkable) first.findViewById(R.id.moonage_check)).setChecked(true);
        first.findViewById(R.id.setting).performClick();

        InitSettingActivity again = start(2);
        Checkable moonage = again.findViewById(R.id.moonage_check);
        for (int i = 0; i < 100 && !moonage.isChecked(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(moonage.isChecked());
        assertTrue(((Checkable) again.findViewById(R.id.weekno_check)).isChecked());
    }

    @Test
    public void completingTheLastStepEndsTheChain() {
        InitSettingActivity activity = start(3);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GenderSelectFragment);

        activity.onComplete();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installReferrerIsStoredDecoded() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.quatefen.agenda")
                .putExtra("referrer", "source%3Dad%26x%3D1");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();
        String stored = PrefUtils.getStringPref(RuntimeEnvironment.getApplication(), "com.quatefen.open.install_referrer");
        assertEquals("source=ad&x=1", stored);
        assertEquals("ad", new ReferrerReceiver.InstallReferrer(stored).source);
    }
}
