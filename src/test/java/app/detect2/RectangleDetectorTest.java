/*
 * Checks that RectangleDetector finds four corner points around a filled square in a ZXing
 * BitMatrix, and that it refuses an image too small for it by throwing NotFoundException.
 */
package app.detect2;

import static org.junit.Assert.assertEquals;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RectangleDetectorTest {

    @Test
    public void findsTheCornersOfABlackSquare() throws Exception {
        BitMatrix image = new BitMatrix(100, 100);
        // setRegion fills columns and rows 30 through 69, so the square's leftmost corner is at x
        // 30 and its rightmost at x 69.
        image.setRegion(30, 30, 40, 40);
        ResultPoint[] corners = new RectangleDetector(image).detect();
        assertEquals(4, corners.length);
        float minX = 100, maxX = 0;
        for (ResultPoint p : corners) {
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
        }
        // A delta of 2 lets each corner sit up to two pixels from the square's edge.
        assertEquals(30f, minX, 2f);
        assertEquals(69f, maxX, 2f);
    }

    @Test(expected = NotFoundException.class)
    public void imageSmallerThanTheStartSquareIsRefused() throws Exception {
        // Only the constructor runs here, so the 10x10 image must be refused before detect is ever
        // called.
        new RectangleDetector(new BitMatrix(10, 10));
    }
}
