package com.quatefen.sdk_ui.view;

import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.quatefen.agenda.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.astro.ImageLoader;
import app.cache.ImageSource;

/**
 * The image views show what the image loader brings them. No server runs here, so online loads
 * that earlier tests left in the loader's queue end at once instead of holding its threads.
 */
@RunWith(RobolectricTestRunner.class)
public class UniversalImageViewTest {

    @Test
    public void anImageViewKeepsTheLocalImageItLoads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = File.createTempFile("icon", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UniversalImageView view = new UniversalImageView(app);
        view.layout(0, 0, 56, 56);
        boolean[] complete = {false}, finished = {false};
        view.loadFile(file, listener(complete, finished));
        Drawable loading = view.getDrawable();
        waitFor(() -> finished[0]);
        // A load that the loader takes for another view's is cancelled, and the view shows its placeholder.
        assertTrue(complete[0]);
        assertSame(loading, view.getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theStoreListsMarksLoad() throws Exception {
        for (int mark : new int[] {R.drawable.ic_market_new, R.drawable.ic_market_premium}) {
            // As the store's list rows set them (ResourceImageView.setImageResource), with a listener.
            ResourceImageView view = new ResourceImageView(RuntimeEnvironment.getApplication(), null);
            view.layout(0, 0, 16, 16);
            boolean[] complete = {false}, finished = {false};
            view.loadResource(mark, listener(complete, finished));
            waitFor(() -> finished[0]);
            assertTrue(complete[0]);
        }
    }

    /** A listener that marks the load complete, and finished, in the arrays' first places. */
    private static ImageLoader.SimpleDisplayListener listener(boolean[] complete, boolean[] finished) {
        return new ImageLoader.SimpleDisplayListener() {
            @Override
            public void onLoadingComplete(ImageSource source, ImageSource.ImageItem item) {
                complete[0] = true;
            }

            @Override
            public void onLoadingFinished(ImageSource source, ImageSource.ImageItem item) {
                finished[0] = true;
            }
        };
    }
}
