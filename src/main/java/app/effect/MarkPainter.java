/*
 * Draws one event mark into a rectangle. Fill, outline and text colours come from the mark's
 * colour code through the theme's name lookup, or from an explicit colorArgb triple. The shape
 * chosen by kind is drawn first, then the mark's name is centred over it, sized from the
 * rectangle's shorter side, enlarged for longer names and shrunk until it fits. The caller's Paint
 * is reused and keeps the style, colour, typeface and text size set here.
 */
package app.effect;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.quatefen.sdk_ui.model.EventMark;

import app.astro.DimensionConverter;
import app.theme.CalendarColorSet;
import app.theme.FontInfo;
import app.theme.ThemeManager;

import calendar.model.MarkerShape;

public class MarkPainter {
    public void drawMark(Canvas canvas, Matrix matrix, Paint paint, RectF baseRect, DimensionConverter converter, CalendarColorSet theme, EventMark mark, float textTopOffset, Integer overrideColor) {
        // One dp in pixels; rounded boxes use a 2 dp corner radius.
        float sizeUnit = converter.dpToPx(1);
        EventMark.ColorCode colorCode = mark.colorCode;
        String codeName = (colorCode != null ? colorCode.code : null);
        // This is null when there is no colour code or the theme has no colour under that name;
        // then no shape is filled or stroked unless colorArgb supplies colours.
        Integer nameColor = codeName != null ? theme.getColorByName(codeName) : null;
        Integer defaultColor = nameColor != null ? nameColor : theme.title_color;
        EventMark.ColorCode colorEnabled = mark.colorCode;
        boolean drawColorCode = colorEnabled != null && colorEnabled.enabled != null && colorEnabled.enabled;
        paint.setShader(null);
        // An enabled colour code fills the shape with the named colour, while a disabled one draws
        // only its outline in that colour.
        Integer colorCodeFill = (drawColorCode ? nameColor : null);
        Integer colorCodeStroke = (drawColorCode ? null : nameColor);
        // overrideColor is used for the text only when filling a real shape; NONE or a null kind
        // keeps defaultColor. A null overrideColor falls back to title_color, since defaultColor is
        // the fill colour itself.
        Integer colorCodeText = (drawColorCode && !(MarkerShape.NONE.equals(mark.kind) || mark.kind == null) ? (overrideColor != null ? overrideColor : theme.title_color) : defaultColor);

        // A non-empty colorArgb replaces all three colours: its red, blue and green fields go to
        // fill, stroke and text. A null fill or stroke skips that pass, and a null text colour
        // falls back to title_color.
        if (mark.colorArgb != null && !mark.colorArgb.isEmpty()) {
            colorCodeFill = mark.colorArgb.red;
            colorCodeStroke = mark.colorArgb.blue;
            colorCodeText = mark.colorArgb.green;
            if (colorCodeText == null) {
                colorCodeText = theme.title_color;
            }
        }

        // A null kind is treated as NONE, which has no case, so no shape is drawn but the name
        // still is.
        switch (mark.kind != null ? mark.kind : MarkerShape.NONE) {
            case CIRCLE:
                if (colorCodeFill != null) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colorCodeFill);
                    // The radius is half the width, so the circle stays inside only when the
                    // rectangle is at least as tall as it is wide.
                    canvas.drawCircle(baseRect.centerX(), baseRect.centerY(), baseRect.width() / 2, paint);
                }
                if (colorCodeStroke != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(colorCodeStroke);
                    canvas.drawCircle(baseRect.centerX(), baseRect.centerY(), baseRect.width() / 2, paint);
                }
                break;
            case ROUND_BOX:
                if (colorCodeFill != null) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colorCodeFill);
                    canvas.drawRoundRect(baseRect, sizeUnit * 2, sizeUnit * 2, paint);
                }
                if (colorCodeStroke != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(colorCodeStroke);
                    canvas.drawRoundRect(baseRect, sizeUnit * 2, sizeUnit * 2, paint);
                }
                break;
            case BOX:
                if (colorCodeFill != null) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colorCodeFill);
                    canvas.drawRect(baseRect, paint);
                }
                if (colorCodeStroke != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(colorCodeStroke);
                    canvas.drawRect(baseRect, paint);
                }
                break;
            case TRIANGLE: {
                Path path = new Path();
                // The apex sits at the top centre and the base along the bottom, each inset by 8%
                // of the height; a 20 px tall rectangle puts the apex 1.6 px below the top.
                path.moveTo(baseRect.centerX(), baseRect.top + baseRect.height() * 0.08f);
                path.lineTo(baseRect.left, baseRect.bottom - baseRect.height() * 0.08f);
                path.lineTo(baseRect.right, baseRect.bottom - baseRect.height() * 0.08f);
                path.close();
                if (colorCodeFill != null) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colorCodeFill);
                    canvas.drawPath(path, paint);
                }
                if (colorCodeStroke != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(colorCodeStroke);
                    canvas.drawPath(path, paint);
                }
                break;
            }
            case DOWN_TRIANGLE: {
                Path path = new Path();
                path.moveTo(baseRect.centerX(), baseRect.bottom - baseRect.height() * 0.08f);
                path.lineTo(baseRect.left, baseRect.top + baseRect.height() * 0.08f);
                path.lineTo(baseRect.right, baseRect.top + baseRect.height() * 0.08f);
                path.close();
                if (colorCodeFill != null) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colorCodeFill);
                    canvas.drawPath(path, paint);
                }
                if (colorCodeStroke != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(colorCodeStroke);
                    canvas.drawPath(path, paint);
                }
                break;
            }
        }

        // A null or empty name ends the call after the shape.
        if(TextUtils.isEmpty(mark.name)) {
            return;
        }

        float minSize = Math.min(baseRect.width(), baseRect.height());
        float origSize = minSize;
        float cellLeft = baseRect.left;
        float cellTop = baseRect.top;
        float minHalf = minSize / 2;
        String text = mark.name;
        int textLen = text.length();
        // The text box is scaled from the shorter side by shape: 0.9 for NONE and 0.45 for
        // triangles, with the text moved 15% of that side toward the wide end. Any other kind,
        // including null, uses 0.7.
        if (MarkerShape.NONE.equals(mark.kind)) {
            minSize *= 0.9f;
        } else if (MarkerShape.TRIANGLE.equals(mark.kind)) {
            minSize *= 0.45f;
            cellTop += origSize * 0.15f;
        } else if (MarkerShape.DOWN_TRIANGLE.equals(mark.kind)) {
            minSize *= 0.45f;
            cellTop -= origSize * 0.15f;
        } else {
            minSize *= 0.7f;
        }
        // Longer names get a larger target; for a 20 px ROUND_BOX and a three-letter name, 20 ×
        // 0.7 × 1.2 = 16.8.
        if (textLen == 1) {
        } else if (textLen == 2) {
            minSize *= 1.1f;
        } else if (textLen == 3) {
            minSize *= 1.2f;
        } else {
            minSize *= 1.3f;
        }
        float testSize = minSize;
        // The centre lies in the top-left square of the shorter side, so on a wide rectangle the
        // text sits toward the left.
        float centerX = cellLeft + minHalf;
        float centerY = cellTop + minHalf;
        paint.setStyle(Paint.Style.FILL);
        paint.setSubpixelText(true);
        paint.setColor(colorCodeText);
        paint.setFakeBoldText(true);
        paint.setTypeface(ThemeManager.getInstance().getTypeface());
        paint.setTextSize(testSize);
        float textWidth = paint.measureText(text);
        // minSize is both the starting text size and the width limit. Each pass cuts the size by
        // 10% until the text fits or the size drops below 1, so 16.8 becomes 15.12, then 13.6.
        while (testSize >= 1 && minSize < textWidth) {
            testSize *= 0.9f;
            paint.setTextSize(testSize);
            textWidth = paint.measureText(text);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Horizontal centring assumes the paint's text alignment is LEFT, since drawText places x
        // by alignment.
        float textX = centerX - textWidth / 2;
        // ascent is negative, so subtracting half of ascent plus descent puts the middle of the
        // glyphs on centerY before the caller's and theme's offsets are added.
        float textY = centerY - (metrics.ascent + metrics.descent) / 2 + textTopOffset;
        FontInfo fontInfo = ThemeManager.getInstance().getFontSet();
        if (fontInfo != null && fontInfo.markTextTopMargin != null) {
            textY += converter.dpToPx(fontInfo.markTextTopMargin);
        }
        canvas.drawText(text, textX, textY, paint);
    }
}
