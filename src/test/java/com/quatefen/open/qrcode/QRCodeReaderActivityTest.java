/*
 * Checks QRCodeReaderActivity: once created, it starts QRCodeCaptureActivity, then handles the
 * scan passed to onActivityResult under IntentIntegrator's request code. Text with the "QUATEFEN"
 * scheme is opened with an ACTION_VIEW intent whose data is that exact text. Text with another
 * scheme, such as mailto, starts nothing. In both cases the screen finishes.
 */
package com.quatefen.open.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeReaderActivityTest {

    /**
     * Builds the result intent the way the capture screen returns it, with the scanned text under
     * Intents.Scan.RESULT.
     */
    private static Intent scanned(String text) {
        return new Intent().putExtra(Intents.Scan.RESULT, text);
    }

    @Test
    public void startsTheCaptureScreenThenOpensAScannedAppLink() {
        ActivityController<QRCodeReaderActivity> c = Robolectric.buildActivity(QRCodeReaderActivity.class).create();
        QRCodeReaderActivity activity = c.get();
        assertEquals(QRCodeCaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned("QUATEFEN://event/1"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("QUATEFEN://event/1", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ignoresTextWithAnotherScheme() {
        QRCodeReaderActivity activity = Robolectric.buildActivity(QRCodeReaderActivity.class).create().get();
        // Removes the capture screen's start from the queue first, so the null check below sees
        // only what the scan result started.
        shadowOf(activity).getNextStartedActivity();
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned("mailto:a@b.c"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
