/*
 * Static helpers that each return a new Paint. Text paints start from createBasePaint, which turns
 * on anti-aliasing and subpixel text and applies the given typeface and the font's bold flag; they
 * then add a size and, in some helpers, an alignment. Stroke and fill helpers set only style,
 * width and anti-aliasing.
 */
package app.effect;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.theme.FontInfo;

public class PaintFactory {

    public static Paint createAlignedTextPaint(float textSize, Paint.Align align, FontInfo fontInfo, Typeface defaultTypeface) {
        Paint paint = createTextPaint(textSize, fontInfo, defaultTypeface);
        paint.setTextAlign(align);
        return paint;
    }

    public static Paint createDefaultStrokePaint(float strokeWidth) {
        return createStrokePaint(strokeWidth, true);
    }

    public static Paint createAntiAliasPaint(boolean isAntiAlias) {
        Paint paint = new Paint();
        paint.setAntiAlias(isAntiAlias);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * fontInfo must not be null here, since its typeface is read before createBasePaint's null
     * check.
     */
    public static Paint createContextTextPaint(Context context, float textSize, FontInfo fontInfo) {
        return createSizedTextPaint(textSize, fontInfo, fontInfo.getTextTypeface(context));
    }

    public static Paint createTextPaint(float textSize, FontInfo fontInfo, Typeface defaultTypeface) {
        Paint paint = createBasePaint(fontInfo, defaultTypeface);
        paint.setTextSize(textSize);
        return paint;
    }

    /**
     * Builds the same paint as createAlignedTextPaint, going through createBasePaint directly.
     */
    public static Paint createSizedAlignedTextPaint(float textSize, Paint.Align align, FontInfo fontInfo, Typeface defaultTypeface) {
        Paint paint = createBasePaint(fontInfo, defaultTypeface);
        paint.setTextSize(textSize);
        paint.setTextAlign(align);
        return paint;
    }

    public static Paint createSizedTextPaint(float textSize, FontInfo fontInfo, Typeface defaultTypeface) {
        Paint paint = createBasePaint(fontInfo, defaultTypeface);
        paint.setTextSize(textSize);
        return paint;
    }

    public static Paint createStrokePaint(float strokeWidth, boolean isAntiAlias) {
        Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(isAntiAlias);
        return paint;
    }

    public static Paint createBasePaint(FontInfo fontInfo, Typeface defaultTypeface) {
        Paint paint = new Paint();
        // A null typeface keeps the Paint's default, and a null fontInfo leaves fake bold off.
        if (defaultTypeface != null) {
            paint.setTypeface(defaultTypeface);
        }
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        if (fontInfo != null) {
            paint.setFakeBoldText(fontInfo.bold);
        }
        return paint;
    }

}
