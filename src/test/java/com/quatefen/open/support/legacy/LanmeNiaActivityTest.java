/*
 * Opens the LanmeNiaActivity screen under Robolectric and checks its import flow and one colour
 * contrast. The import test registers a receiver for the export action in the shadow package
 * manager so that the screen finds the old app. It then waits for the check boxes to enable,
 * toggles one, runs the import, waits for the broadcast and reads the status row. The second test
 * compares the agree box's text colour with its plain colour background.
 */
package com.quatefen.open.support.legacy;

import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.db.dao.LanmeNiaStatusDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanmeNiaActivityTest {

    /** With the old app present, the import offers the kinds, and Import marks them requested and asks the old app to export. */
    @Test
    public void importRequestsTheTickedKindsFromTheOldApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String old = "jp.co.johospace.quatefen";
        String export = old + ".action.request.export_start";
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = old;
        receiver.activityInfo.name = old + ".ExportReceiver";
        // The resolve entry is keyed on the export action limited to the old package, so only a
        // query of that shape finds it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(export).setPackage(old), receiver);

        Activity activity = Robolectric.buildActivity(LanmeNiaActivity.class).setup().get();
        // The test polls here because the box is not yet enabled when setup returns.
        waitFor(() -> activity.findViewById(R.id.check1).isEnabled());
        // One click toggles this box; after it, the request_diaries column asserted below must
        // read 0.
        activity.findViewById(R.id.check3).performClick();
        activity.findViewById(R.id.exec).performClick();
        // Any broadcast with the export action ends the wait, whatever its extras.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> export.equals(sent.getAction())));
        try (Cursor status = app.getContentResolver().query(LanmeNiaStatusDao.CONTENT_URI, null, null, null, null)) {
            assertTrue(status.moveToFirst());
            // A status of 1 is expected once the request has gone out.
            assertEquals(1, status.getInt(status.getColumnIndex("status")));
            assertEquals(0, status.getInt(status.getColumnIndex("request_diaries")));
        }
    }

    /** The agree check box, in the toolbar's text colour, is drawn on a background it can be read on. */
    @Test
    public void theAgreeCheckBoxCanBeRead() {
        Activity activity = Robolectric.buildActivity(LanmeNiaActivity.class).setup().get();
        TextView agree = activity.findViewById(R.id.check4);
        // The cast requires the background to be a plain ColorDrawable; any other drawable type
        // throws here.
        int back = ((ColorDrawable) agree.getBackground()).getColor();
        // 3.0 is the lowest contrast ratio the test accepts. calculateContrast requires an opaque
        // background colour and throws otherwise.
        assertTrue(ColorUtils.calculateContrast(agree.getCurrentTextColor(), back) >= 3.0);
    }
}
