/*
 * Robolectric tests of the passcode screen and the startup lock. They drive LockPasswordActivity
 * through its "arg_mode" extra and its keypad buttons, then check the activity's result and the
 * state of the LockManager singleton. Each case starts from the same state: setUp initialises
 * GeneralPreferences with the application, turns off the startup lock and clears the stored
 * password, and tearDown does the same again. Cases that need a lock store an encrypted password
 * and enable the lock themselves before the screen starts.
 */
package com.quatefen.open.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import app.prefs.GeneralPreferences;
import com.quatefen.open.init.DisplaySettingActivity;
import lock.LockManager;
import lock.PasswordEntryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LockPasswordActivityTest {

    /**
     * The process-wide LockManager instance; its state outlives a single case, which is why it is
     * reset both before and after each one.
     */
    private LockManager lock;

    @Before
    public void setUp() {
        // GeneralPreferences is initialised with the application before any LockManager call, and
        // this order is the same in every case.
        GeneralPreferences.getInstance().init(RuntimeEnvironment.getApplication());
        lock = LockManager.getInstance();
        lock.disableStartupLock();
        lock.clearPassword();
    }

    /** The next test's start finds no lock. */
    @After
    public void tearDown() {
        setUp();
    }

    /**
     * Builds LockPasswordActivity with the given mode in "arg_mode" and runs setup, so the screen
     * is created, started and resumed before any key is pressed.
     */
    private Activity start(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockPasswordActivity.class);
        intent.putExtra("arg_mode", mode);
        return Robolectric.buildActivity(LockPasswordActivity.class, intent).setup().get();
    }

    /**
     * Clicks the keypad buttons by id in the given order. The tests expect four digits to make the
     * screen act at once, with no confirm key.
     */
    private static void type(Activity activity, int... keyIds) {
        for (int id : keyIds) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * In new-passcode mode, the keys 1, 2, 3, 4 must finish the screen with RESULT_OK. The
     * returned "arg_encrypt_password" must equal encryptPassword("1234") and must not be the plain
     * "1234".
     */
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

    /**
     * setUp cleared the password, so unlock mode must finish at once with RESULT_OK and no keys
     * pressed.
     */
    @Test
    public void unlockWithNoPasscodeSetLetsThrough() {
        Activity activity = start(PasswordEntryFragment.MODE_UNLOCK);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * With 1234 stored, the keys 1, 2, 3, 5 leave the screen open with no OK result, and the lock
     * and the password both stay in place.
     */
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
    public void startupLockComesFirstAndOpensForTheRightCode() {
        lock.setPassword(lock.encryptPassword("1234"));
        lock.enableStartupLock();
        lock.enableLockService();
        Activity screen = Robolectric.buildActivity(DisplaySettingActivity.class).setup().get();
        // Starting the settings screen with the lock and lock service enabled must first start
        // StartupLockActivity for a result.
        ShadowActivity.IntentForResult shown = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(StartupLockActivity.class.getName(), shown.intent.getComponent().getClassName());

        Activity lockScreen = Robolectric.buildActivity(StartupLockActivity.class, shown.intent).setup().get();
        type(lockScreen, R.id.key_one, R.id.key_two, R.id.key_three, R.id.key_four);
        // The lock is a premium feature and billing answers unpaid: the right code drops it.
        assertFalse(lock.isLocked());
        // Drains the main looper so the fragment transaction that adds the dialog tagged "dialog"
        // has run before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        JAlertDialogFragment dialog = (JAlertDialogFragment) ((FragmentActivity) lockScreen).getSupportFragmentManager().findFragmentByTag("dialog");
        // Presses the dialog's positive button directly. The second idle lets the work it posts
        // run before RESULT_OK and canUseLock are read.
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());
        assertTrue(lock.canUseLock());

        // Hands the lock screen's OK back to the settings screen under its request intent; the
        // settings screen must then stay open.
        shadowOf(screen).receiveResult(shown.intent, Activity.RESULT_OK, null);
        assertFalse(screen.isFinishing());
    }
}
