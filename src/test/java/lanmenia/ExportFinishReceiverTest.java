/*
 * Exercises the legacy-app export screen and its finish receiver. The screen loads its status in
 * the background, so the tests poll: each pass sleeps, then idles the main looper to run posted
 * work, until a condition holds or a pass limit runs out. One test has no legacy receiver and
 * expects the update fragment. Another calls the receiver directly, and a third records a status
 * row and registers the legacy receiver, then follows the export to the finish broadcast.
 */
package lanmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.CheckBox;

import com.quatefen.agenda.R;
import com.quatefen.open.MainActivity;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.LanmeNiaStatusDao;
import com.quatefen.open.support.legacy.LanmeNiaActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.provider.DaoManager;

@RunWith(RobolectricTestRunner.class)
public class ExportFinishReceiverTest {

    /** With the legacy app missing, an export asks for its update first. */
    @Test
    public void exportWithoutTheLegacyAppShowsTheUpdate() throws Exception {
        LanmeNiaActivity activity = Robolectric.buildActivity(LanmeNiaActivity.class).setup().get();
        // Up to 200 passes of 20 ms each. The loop stops as soon as the update fragment fills the
        // container.
        for (int i = 0; i < 200 && !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LanmeNiaUpdateFragment); i++) {
            // the status loads in the background; the kinds it leaves checked enable the export
            if (i == 50) activity.findViewById(R.id.exec).performClick();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LanmeNiaUpdateFragment);
    }

    /** The legacy app's finish broadcast reopens the main screen with the imported id. */
    @Test
    public void finishBroadcastOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the finish action and an id extra. The started
        // intent must target MainActivity and carry the same id.
        new ExportFinishReceiver().onReceive(app, new Intent("jp.co.johospace.quatefen.action.response.finish").putExtra("extra_quatefen_id", "q1"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("q1", started.getStringExtra("extra_quatefen_id"));
    }

    /**
     * With the legacy app there, the kinds checked (tasks, as asked before, and now schedules)
     * are recorded for it and the export is requested; its finish broadcast, from outside the app, reaches the screen's
     * receiver (registered exported, as Android 14 requires) and reopens the main screen.
     */
    @Test
    public void legacyImportAsksForTheKindsChosen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues status = new ContentValues();
        status.put("status", 0);
        status.put("request_schedules", 0);
        status.put("request_tasks", 1);
        status.put("request_diaries", 0);
        // request_tasks 1 is the saved choice that leaves check2 ticked when the screen loads.
        app.getContentResolver().insert(LanmeNiaStatusDao.CONTENT_URI, status);
        Intent exportStart = new Intent("jp.co.johospace.quatefen.action.request.export_start").setPackage("jp.co.johospace.quatefen");
        ResolveInfo legacyReceiver = new ResolveInfo();
        legacyReceiver.activityInfo = new ActivityInfo();
        legacyReceiver.activityInfo.packageName = "jp.co.johospace.quatefen";
        legacyReceiver.activityInfo.name = "ExportReceiver";
        // A resolve entry for the export-start intent, pinned to the legacy package, makes the
        // legacy app look installed, so the screen exports instead of showing the update.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(exportStart, legacyReceiver);

        // Makes receivers registered at run time subject to the export-flag check. It is cleared
        // in finally so later tests run without it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            LanmeNiaActivity activity = Robolectric.buildActivity(LanmeNiaActivity.class).setup().get();
            CheckBox schedules = activity.findViewById(R.id.check1);
            // The schedules box stays disabled until the status has loaded, with up to 100 passes
            // of 50 ms allowed.
            for (int i = 0; i < 100 && !schedules.isEnabled(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(((CheckBox) activity.findViewById(R.id.check2)).isChecked());
            schedules.setChecked(true);
            activity.findViewById(R.id.exec).performClick();
            // The export request is sent after the click's background work, so the loop waits for
            // it to appear among the sent broadcasts.
            for (int i = 0; i < 100 && !sentExportStart(app); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            InternalContract.LanmeNiaStatus saved = ((LanmeNiaStatusDao) DaoManager.getDao(InternalContract.LanmeNiaStatus.class)).findFirst(app, null, null, null);
            // The saved row is marked received and sent but not migrated.
            assertEquals(Arrays.asList(true, true, false), Arrays.asList(saved.received, saved.sent, saved.migrated));
            assertTrue(sentExportStart(app));

            // Sending through the application, instead of calling the receiver, shows that the
            // screen registered one. Idling then delivers it.
            app.sendBroadcast(new Intent("jp.co.johospace.quatefen.action.response.finish"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    /**
     * Broadcasts sent earlier stay in the list, so once this returns true it keeps returning true.
     */
    private static boolean sentExportStart(Application app) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("jp.co.johospace.quatefen.action.request.export_start".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
