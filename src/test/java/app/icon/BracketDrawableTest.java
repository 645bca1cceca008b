package app.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BracketDrawableTest {

    /** A text field's bracket, drawn over the whole canvas, sits inside the field's insets (8 px at the sides, 6 px below). */
    @Test
    public void aFieldsBracketSitsInsideItsInsets() {
        Drawable field = EventDrawables.buildPlainDrawable(RuntimeEnvironment.getApplication(), null, null);
        field.setBounds(0, 0, 200, 60);
        Bitmap drawn = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        field.draw(new Canvas(drawn));
        // The base runs at 60 - 6 - 1 = 53; nothing is drawn along the canvas's own bottom edge.
        assertNotEquals(0, Color.alpha(drawn.getPixel(100, 53)));
        assertEquals(0, Color.alpha(drawn.getPixel(100, 59)));
    }
}
