/*
 * Gives a horizontal correction for skewed text: minus 1 dp when skew is on and the paint uses
 * Typeface's DEFAULT, MONOSPACE or SANS_SERIF instance, and 0 otherwise.
 */
package app.effect;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * テキスト描画位置の補正
 */
public class TextOffsets {
    private static Float density;

    private static float getDensity(Context context) {
        // Density is read once from the first context given and reused for every later call.
        if (density == null) {
            synchronized (TextOffsets.class) {
                if (density == null) {
                    density = context.getResources().getDisplayMetrics().density;
                }
            }
        }
        return density;
    }

    /**
     * 斜体用の補正
     */
    public static float getSkewOffset(Context context, Paint textPaint, boolean skewEnabled) {
        float maxWidth = 0;
        if (skewEnabled) {
            Typeface default_ = textPaint.getTypeface();
            // This is an identity comparison, so any other typeface, even a derived one, gives 0;
            // at density 2 a match returns -2 px.
            if (default_ == Typeface.DEFAULT || default_ == Typeface.MONOSPACE || default_ == Typeface.SANS_SERIF) {
                maxWidth = -toPixels(context, 1);
            }
        }
        return maxWidth;

    }

    /**
     * Converts a dp amount to pixels.
     */
    private static float toPixels(Context context, float dp) {
        return dp * getDensity(context);
    }
}
