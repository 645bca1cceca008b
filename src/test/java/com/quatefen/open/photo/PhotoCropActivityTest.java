/*
 * Robolectric test of the crop screen. It writes a 60×40 PNG into the cache directory and starts
 * PhotoCropActivity with the source URI, MIME type and result URI as extras. It then presses the
 * setting button and expects RESULT_OK, the result URI echoed back, and a non-empty file at that
 * path. Before the activity starts, the image service is registered with the shadow application,
 * so the screen's bind to ImageService reaches a real service instance. Work that completes off
 * the main thread is waited for with settle.
 */
package com.quatefen.open.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.quatefen.agenda.R;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.ImageService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoCropActivityTest {

    /**
     * Sleeps 50 ms and drains the main looper, 40 times, for about two seconds in all. Background
     * work can finish and post back during the sleeps; a single idle would only run what is
     * already queued.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void okSavesTheCroppedImageAndReturnsItsUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host binds the app's own image service, as the device does.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageService.class),
                Robolectric.setupService(ImageService.class).onBind(new Intent(IImageService.class.getName())));
        // The source picture, filled with one colour and stored as lossless PNG so that the crop
        // has real pixels to read.
        File source = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path where the crop is expected; the test checks that this file is non-empty after
        // OK.
        File result = new File(app.getCacheDir(), "edit/cropped.png");
        // The extras PhotoEditFragment sends for trimming.
        Intent intent = new Intent(app, PhotoCropActivity.class)
                .putExtra("arg_source_uri", Uri.fromFile(source).toString())
                .putExtra("arg_mime_type", "image/png")
                .putExtra("arg_result_uri", Uri.fromFile(result).toString());
        Activity activity = Robolectric.buildActivity(PhotoCropActivity.class, intent).setup().get();
        // Settles once after creation so the screen's loading has run before the click, and again
        // after the click so the save and the result are in place.
        settle();
        activity.findViewById(R.id.setting).performClick();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(result).toString(), shadowOf(activity).getResultIntent().getStringExtra("arg_result_uri"));
        assertTrue(result.length() > 0);
    }
}
