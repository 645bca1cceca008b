/*
 * Queues a download of a Uri without a scheme on the FileDownloader singleton and checks that the
 * listener's onFailure receives that Uri. The callback sets the failed field, and the test polls
 * it.
 */
package app.filedownload;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Downloads queued on the app's FileDownloader, as an attachment tap does. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private Uri failed;

    /**
     * Only onFailure records anything, so a call to onDownloaded leaves failed null and the
     * assertion fails.
     */
    private final FileDownloader.DownloadListenerAdapter listener = new FileDownloader.DownloadListenerAdapter() {
        @Override
        public void onDownloaded(Uri url, File storedFile) {
        }

        @Override
        public void onFailure(Uri url) {
            failed = url;
        }
    };

    /** An address the downloader cannot request ends in a failure callback, not in silence. */
    @Test
    public void downloadOfAnAddressWithoutSchemeReportsFailure() throws InterruptedException {
        Uri url = Uri.parse("files/report.pdf");
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        FileDownloader.getInstance().download(url, out, listener);
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
        // that callbacks posted to it run.
        for (int i = 0; i < 100 && failed == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(url, failed);
    }
}
