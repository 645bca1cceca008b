package com.quatefen.open.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quatefen.agenda.R;

import app.prefs.GeneralPreferences;
import lock.LockManager;
import lock.PasswordEntryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LockPasswordActivityTest {

    private LockManager lock;

    @Before
    public void setUp() {
        GeneralPreferences.getInstance().init(RuntimeEnvironment.getApplication());
        lock = LockManager.getInstance();
        lock.disableStartupLock();
        lock.clearPassword();
    }

    private Activity start(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockPasswordActivity.class);
        intent.putExtra("arg_mode", mode);
        return Robolectric.buildActivity(LockPasswordActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int... keyIds) {
        for (int id : keyIds) {
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void newPasscodeOfFourDigitsIsHandedBackEncrypted() {
        Activity activity = start(PasswordEntryFragment.MODE_NEW);
        type(activity, R.id.key_one, R.id.key_two, R.id.key_three, R.id.key_four);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String encrypted = shadow.getResultIntent().getStringExtra("arg_encrypt_password");
        assertEquals(lock.encryptPassword("1234"), encrypted);
        assertNotEquals("1234", encrypted);
    }

    @Test
    public void unlockWithNoPasscodeSetLetsThrough() {
        Activity activity = start(PasswordEntryFragment.MODE_UNLOCK);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongPasscodeKeepsTheLock() {
        lock.setPassword(lock.encryptPassword("1234"));
        lock.enableStartupLock();
        Activity activity = start(PasswordEntryFragment.MODE_UNLOCK);
        type(activity, R.id.key_one, R.id.key_two, R.id.key_three, R.id.key_five);

        assertFalse(activity.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(lock.isLocked());
        assertTrue(lock.hasPassword());
    }

    @Test
    public void clearingTheLockDropsThePasscode() {
        lock.setPassword(lock.encryptPassword("2468"));
        lock.enableStartupLock();
        lock.clearLock();
        assertFalse(lock.isLocked());
        assertFalse(lock.hasPassword());
    }
}
