/*
 * Checks three services under Robolectric: the cache cleanup job scheduled at startup, the image
 * service's binder, and the account authenticator. The cleanup test seeds two cache rows through
 * the content resolver, one last used 100 days ago and one now. It then runs the job directly on a
 * created service and polls until the old directory is gone. The image test goes through
 * asInterface on the service's own binder, and the account test reads the intent out of the bundle
 * that addAccount returns.
 */
package com.quatefen.open.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.quatefen.open.AccountAuthenticator;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.db.dao.AnyCacheDao;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ShellServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers path in the app's cache table, keyed by the directory name, with lastRequest in
     * epoch milliseconds.
     */
    private void insertCache(File path, long lastRequest) {
        ContentValues values = new ContentValues();
        values.put("url", path.getName());
        values.put("cache_path", path.getPath());
        values.put("last_request_time", lastRequest);
        context.getContentResolver().insert(AnyCacheDao.contentUri, values);
    }

    /** The application's start schedules the expired cache cleanup; the job drops caches unused for 3 months. */
    @Test
    public void expiredCacheCleanupRunsFromTheAppStart() throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The job must already be pending from the application's start; the same id is passed to
        // onStartJob below.
        assertTrue(scheduler.getPendingJob(536870935) != null);
        File old = new File(context.getCacheDir(), "old"), fresh = new File(context.getCacheDir(), "fresh");
        assertTrue(old.mkdir() && fresh.mkdir());
        // 100 days is beyond the three months named above. The 100L makes the product long: 100 *
        // 24 * 3600 * 1000 = 8,640,000,000, which would overflow int.
        insertCache(old, System.currentTimeMillis() - 100L * 24 * 3600 * 1000);
        insertCache(fresh, System.currentTimeMillis());
        ServiceController<QuatefenHeavyService> service = Robolectric.buildService(QuatefenHeavyService.class).create();
        // Calls onStartJob directly with hand-built parameters instead of waiting for the
        // scheduler. Only the job id and an empty extras bundle carry values; the rest are nulls,
        // zeros and false.
        service.get().onStartJob(new JobParameters(null, null, 536870935, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null));
        // The deletion may happen off this thread, so this waits up to 100 × 20 ms = 2 s for the
        // old directory to disappear; the assertions after destroy decide the result.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(20);
        }
        service.destroy();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void imageServiceSavesAndChecksImagesThroughItsBinder() throws Exception {
        Intent intent = new Intent(IImageService.class.getName());
        IImageService service = IImageService.ImageServiceStub.asInterface(
                Robolectric.buildService(ImageService.class, intent).create().get().onBind(intent));
        File file = new File(context.getCacheDir(), "saved.png");
        // Saves a 4 × 3 ARGB bitmap as PNG at quality 100; the format crosses the interface as its
        // ordinal.
        service.saveBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG.ordinal(), 100, file.getPath());
        assertTrue(service.isAvailable(file.getPath()));
    }

    /** Adding an account from the system settings opens the cloud setting screen with the response. */
    @Test
    public void authenticatorAddsAccountsThroughTheCloudSettingScreen() throws Exception {
        // Even with a null intent, onBind must return a binder.
        assertTrue(Robolectric.buildService(com.quatefen.open.QuatefenAuthService.class).create().get().onBind(null) != null);
        // Only the account type is given; every other argument is null.
        Bundle result = new AccountAuthenticator(context).addAccount(null, "com.quatefen", null, null, null);
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(CloudSettingActivity.class.getName(), intent.getComponent().getClassName());
    }
}
