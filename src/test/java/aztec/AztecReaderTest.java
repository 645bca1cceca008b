/*
 * Round-trip tests for AztecReader: ZXing's AztecWriter encodes text into a BitMatrix, toBitmap
 * turns it into a binarized image, and the reader must decode it back. A blank image must raise
 * NotFoundException.
 */
package aztec;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.RGBLuminanceSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AztecReaderTest {

    private static BinaryBitmap toBitmap(BitMatrix m) {
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Set modules become opaque black pixels and clear ones opaque white, giving the
                // luminance source dark marks on a light ground.
                px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
    }

    @Test
    public void decodesAnAztecSymbol() throws Exception {
        // Encodes into a 120 by 120 matrix; the decoded text and format must match what was
        // written.
        BitMatrix code = new AztecWriter().encode("quatefen://event/42", BarcodeFormat.AZTEC, 120, 120);
        Result result = new AztecReader().decode(toBitmap(code));
        assertEquals("quatefen://event/42", result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
    }

    @Test(expected = NotFoundException.class)
    public void blankImageIsNotFound() throws Exception {
        // A new BitMatrix has every module clear, so the image is all white with no symbol to
        // locate.
        new AztecReader().decode(toBitmap(new BitMatrix(120, 120)));
    }
}
