/*
 * End-to-end test of a photo comment on a spot. It signs in, registers the storage service with
 * the shadow application and holds a 1280×960 picture in Gallery. It loads the spots, hands the
 * first one to the detail screen through StampUtils and presses its comment button. It then builds
 * CommentEditActivity from the intent that was started, picks the photo and saves. Once the OK
 * result is passed back to the still-open detail screen, it waits for a comment row with a loaded
 * picture and checks that it is 640×480. The native graphics mode gives bitmaps real pixel sizes.
 * tearDown resets the StampUtils fields before the servers stop.
 */
package com.quatefen.open.seltato;

import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.AuthApiClient;
import com.quatefen.open.events.CommentEditActivity;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.StorageService;
import com.quatefen.open.sync.Gallery;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.calendar.query.CooperationAccounts;
import app.service.StorageServiceProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotCommentPhotoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        replacement.Servers.start();
    }

    @After
    public void stopServers() {
        StampUtils.setFlag(false);
        StampUtils.setStampResult(null);
        replacement.Servers.stop();
    }

    /** The picture of the comment row on the spot's page, once it is loaded. */
    private static Bitmap commentPhoto(Activity detail) {
        ListAdapter rows = ((ListView) detail.findViewById(R.id.listview_sakachomain)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            SeltatoListAdapter.ListItem row = (SeltatoListAdapter.ListItem) rows.getItem(i);
            // Each row's view is built before its fields are read, as the list would do on screen.
            // A row counts only when it has both an image URL and a loaded image; null means none
            // is loaded yet.
            rows.getView(i, null, null);
            if (row.imageUrl != null && row.image != null) {
                return row.image;
            }
        }
        return null;
    }

    @Test
    public void aPhotoPickedForASpotsCommentIsUploadedAndShownOnTheOpenPage() throws Exception {
        // Signed in, as the cloud login screen does it; the host binds the app's storage service.
        CooperationAccounts.saveAuthorization(app, new AuthApiClient().login(app, "ann@example.com", "secret", "quatefen"));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StorageService.class),
                Robolectric.setupService(StorageService.class).onBind(new Intent(IStorageService.class.getName())));
        // A 1280×960 picture; the expected 640×480 keeps its 4:3 ratio (1280/2 = 640, 960/2 =
        // 480).
        Gallery.holding(1280, 960);

        // A spot of the spot page opens its page, whose comment button opens the comment editor.
        AtomicReference<EventLoader.FetchResult> spots = new AtomicReference<>();
        EventLoader.getInstance().fetchAll(app, new EventLoader.FetchCallback() {
            @Override public void onSuccess(Context context, EventLoader.FetchResult result) { spots.set(result); }
            @Override public void onError(Context context, int code, String message) { }
        });
        waitFor(() -> spots.get() != null);
        StampUtils.setStampResult(new SeltatoListAdapter.ListItem(spots.get().events.get(0), true));
        Activity detail = Robolectric.buildActivity(SeltatoSpotDetailActivity.class).setup().get();
        detail.findViewById(R.id.seltato_spotdetail_comment_button).performClick();
        // This intent is kept so that the editor's result can be handed back under the same
        // request below.
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        FragmentActivity editor = Robolectric.buildActivity(CommentEditActivity.class, edit).setup().get();
        // The storage service arrives through binding and is not there at once, so the test waits
        // for it before picking a photo.
        waitFor(() -> ((StorageServiceProvider) editor).getStorageService() != null);

        // The photo picker's picture is added; save uploads it and writes the comment.
        Gallery.pick(editor, R.id.photo, 0);
        editor.findViewById(R.id.create).performClick();
        // The editor finishes only once saving is done, so this wait covers the upload and the
        // comment write.
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The spot's page, still open, shows the comment from the server with the stored photo
        // (the 640-pixel JPEG thumbnail that the storage service uploads).
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, null);
        // Polls until the reloaded list has a row whose picture has been fetched.
        waitFor(() -> commentPhoto(detail) != null);
        Bitmap shown = commentPhoto(detail);
        assertNotNull(shown);
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
    }
}
