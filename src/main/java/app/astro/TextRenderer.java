/*
 * Draws text as a moving pen on a Canvas. drawString renders at the cursor and advances cursorX by
 * the measured width. setPosition, advanceX and advanceY move the pen between calls. With visible
 * false, calls only measure and advance, which allows a layout pass. The Paint comes from
 * PaintFactory and can be retuned between strings for colour, size and typeface.
 */
package app.astro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import app.effect.PaintFactory;
import app.theme.FontInfo;
import app.theme.ThemeManager;

public class TextRenderer {

    private Canvas canvas;
    private Paint paint;
    private float cursorX;
    private float cursorY;
    /**
     * Zero turns off truncation in drawString; any other value caps each single string at this
     * many pixels wide.
     */
    private float maxWidth = 0;
    /**
     * Defaults to false, so nothing is drawn until setVisible(true) is called; the cursor still
     * advances.
     */
    private boolean visible;

    /**
     * Uses the theme's font set and its getTypeface typeface, the same one applySecondaryTypeface
     * restores.
     */
    public TextRenderer(Canvas canvas) {
        this.canvas = canvas;
        paint = PaintFactory.createBasePaint(
                ThemeManager.getInstance().getFontSet(),
                ThemeManager.getInstance().getTypeface());
    }

    public TextRenderer(Canvas canvas, FontInfo fontInfo, Typeface typeface) {
        this.canvas = canvas;
        paint = PaintFactory.createBasePaint(fontInfo, typeface);
    }

    public void drawString(String text) {
        if (maxWidth == 0) {
            if (visible) {
                // cursorY is the text baseline, as Canvas.drawText expects.
                canvas.drawText(
                        text,
                        cursorX, cursorY,
                        paint);
            }
            float length = paint.measureText(text);
            cursorX += length;
        } else {
            // Counts how many leading characters fit within maxWidth. The limit applies to each
            // call on its own, not to the room left on a line.
            int lengthForWidth = paint.breakText(text, true, maxWidth, null);
            // If not even one character fits, nothing is drawn and the cursor stays put.
            if (lengthForWidth != 0) {
                String part = text.substring(0, lengthForWidth);
                if (visible) {
                    canvas.drawText(part, cursorX, cursorY, paint);
                }
                float length = paint.measureText(part);
                cursorX += length;
            }
        }
    }

    public void setPosition(float x, float y) {
        cursorX = x;
        cursorY = y;
    }

    public void advanceX(float x) {
        cursorX += x;
    }

    public void advanceY(float y) {
        cursorY += y;
    }

    public Paint.FontMetrics getFontMetrics() {
        return paint == null ? null : paint.getFontMetrics();
    }

    public float getCursorX() {
        return cursorX;
    }

    public float getCursorY() {
        return cursorY;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void applyPrimaryTypeface() {
        // Switches to the theme's alternate typeface; later strings measure and draw with it.
        paint.setTypeface(ThemeManager.getInstance().getAltTypeface());
    }

    public void applySecondaryTypeface() {
        paint.setTypeface(ThemeManager.getInstance().getTypeface());
    }

    /**
     * The size is in pixels and changes the widths measured for later strings.
     */
    public void setTextSize(float textSizeInPixcel) {
        paint.setTextSize(textSizeInPixcel);
    }

}
