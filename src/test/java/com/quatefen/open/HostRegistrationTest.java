package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.quatefen.open.AppPermissionsAndIds.IntentAction;
import com.quatefen.open.service.QuatefenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the host reads from the manifest: the services it binds for jobs, the broadcasts it delivers. */
@RunWith(RobolectricTestRunner.class)
public class HostRegistrationTest {

    /**
     * A device refuses a job whose service any app may bind; the jobs of the start, of an update
     * (the package-replaced broadcast) and of a manual sync name services bound only by the
     * scheduler.
     */
    @Test
    public void jobsOfTheStartAnUpdateAndASyncRunInServicesBoundByTheScheduler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        QuatefenService.schedulePremiumRestore(app);

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(IntentAction.HEAVY_CLEANUP_EXPIRED_CACHE.id));
        assertNotNull(scheduler.getPendingJob(IntentAction.HEAVY_CLEANUP_DIRTY_CACHE.id));
        assertNotNull(scheduler.getPendingJob(IntentAction.PREMIUM_RESTORE.id));
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            assertEquals(job.getService().getClassName(), android.Manifest.permission.BIND_JOB_SERVICE,
                    app.getPackageManager().getServiceInfo(job.getService(), 0).permission);
        }
    }
}
