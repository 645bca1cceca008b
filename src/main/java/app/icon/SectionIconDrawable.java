/*
 * Draws section-row icons as a painted cell only, because drawFileImage is overridden to return
 * false, so theme bitmaps are never used. Compared with the item cell, it has 3dp corners, an idle
 * stroke of 0.8dp, full fill opacity, the section background color, and a text color taken from
 * CalendarColors. The checkmark is drawn only when checked.
 */
package app.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.astro.CalendarColors;
import app.theme.CalendarColorSet;

public class SectionIconDrawable extends ItemIconDrawable {

    /**
     * The color set is applied after super(context), which builds the drawable with no controller
     * and no color set.
     */
    public SectionIconDrawable(Context context, CalendarColorSet colorSet) {
        super(context);
        setColorSet(colorSet);
    }

    @Override
    protected void drawCell(Canvas canvas, Paint paint, Rect bounds, boolean pressed, boolean focused, boolean checked, boolean enabled) {
        float w = bounds.width();
        float h = bounds.height();

        float left = bounds.left;
        float top = bounds.top;
        float spaceX = 0, spaceY = 0;
        float wLen = w - spaceX, hLen = h - spaceY;
        float x = 0.0f, y = 0.0f;
        // center a square inside the bounds
        if(wLen > hLen) {
            x += (wLen - hLen) / 2.0f;
            wLen = hLen;
        } else if(wLen < hLen) {
            y += (hLen - wLen) / 2.0f;
            hLen = wLen;
        }
        x += spaceX;
        y += spaceY;
        float outerRadius = dimens.dpToPx(3f);
        float spaceBuffer = pressed ? dimens.dpToPx(1.0f) : 0;
        RectF innerButton = new RectF(left + x + spaceBuffer, top + y + spaceBuffer, left + wLen + x - spaceBuffer, top + hLen + y - spaceBuffer);

        CalendarColorSet c = getColorSet();
        CalendarColors cc = new CalendarColors(getSettings(), c);

        Integer back_color = c.section_back_color;
        // If the theme has no section background color, the header background color is used.
        int backColor = back_color != null ?
                back_color : c.header_back_color;

        if(pressed || focused) {
            paint.setStrokeWidth(dimens.dpToPx(2.5f));
        } else if(checked) {
            paint.setStrokeWidth(dimens.dpToPx(1.8f));
        } else {
            paint.setStrokeWidth(dimens.dpToPx(0.8f));
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        int textColor = cc.getSectionTextColor();
        // Pressing replaces the background with the selected-cell color.
        if(pressed) {
            backColor = c.cell_back_color_selected;
        }
        int backColorInnerAlpha = 255;

        // A disabled cell uses the text color at alpha (int)(255 * 0.15) = 38.
        if(!enabled) {
            // &#28961;&#21177;
            paint.setColor(Color.argb((int)(backColorInnerAlpha * 0.15), Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        } else {
            paint.setColor(Color.argb(backColorInnerAlpha, Color.red(backColor), Color.green(backColor), Color.blue(backColor)));
        }
        canvas.drawRoundRect(innerButton, outerRadius, outerRadius, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        int borderColorAlpha = enabled ? backColorInnerAlpha : 100;
        // The outline alpha is 255 when active and (int)(255 * 0.75) = 191 when idle and enabled.
        // When disabled it is 100 or 75.
        paint.setColor(Color.argb(checked || pressed || focused ? borderColorAlpha : (int)(borderColorAlpha * 0.75), Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        canvas.drawRoundRect(innerButton, outerRadius, outerRadius, paint);

        if(checked) {
            drawCheckmark(canvas, innerButton, checked, paint.getColor());
        }
    }

    @Override
    protected boolean drawFileImage(Canvas canvas, Paint paint, Matrix matrix, Rect bounds, boolean pressed, boolean focused, boolean checked, boolean enabled) {
        // Returning false sends every draw to drawCell.
        return false;
    }

}
