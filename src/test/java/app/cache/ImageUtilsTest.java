package app.cache;

import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The thumbnail that a photo's upload sends in place of a large photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A photo file that holds no image fails with the write's IOException, as the upload expects. */
    @Test
    public void aThumbnailOfAFileThatIsNoImageFailsWithAnIOException() throws IOException {
        File photo = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        assertThrows(IOException.class, () -> ImageUtils.saveThumbnail(photo, folder.newFile("thumb.jpg"), 640, 640, Bitmap.CompressFormat.JPEG, 90));
    }
}
