/*
 * Text span that applies one fixed Typeface to the paint for both drawing and measuring, so
 * measured widths match the rendered glyphs.
 */
package com.quatefen.sdk_ui.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * フォント変更Span
 */
public class FontTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public FontTypefaceSpan(Typeface typeface) {
        // The family name passed up is empty because both overrides set the stored Typeface
        // directly.
        super("");
        this.typeface = typeface;
    }

    private void applyTypeface(Paint paint, Typeface tf) {
        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }
}
