/*
 * Draws a button-like icon: an outlined shape with an optional mark inside, both sized from the
 * drawable's bounds and coloured from its current state and colour set. draw() first lets the
 * parent paint the background unless flat mode is set. It then fits a centred square into the
 * bounds and passes it to drawShape and drawMarkIcon, which pick their figure by the shapeType and
 * markType fields. The setters keep those fields in range, and a value of 0 draws no shape or no
 * mark. The pressed2 flag changes only the colours chosen for the mark.
 */
package app.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.astro.CalendarColors;
import app.theme.CalendarColorSet;
import com.quatefen.sdk_common.market.content.ColorSet;

/**
 * ブロック＋マーク画像を生成する
 */
public class ShapeMarkDrawable extends ButtonDrawable {
    /** 形状の種別[0-5] */
    private int shapeType = 0;
    /** マークの種別[0-5] */
    private int markType = 0;
    /** 押下時(視覚表現)状態 */
    private boolean pressed2 = false;
    /** 平坦(立体表現なし)表示有効 */
    private boolean flat = false;
    /** 境界線描画有効 */
    private boolean outlineVisible = true;
    /** 塗りつぶし有効 */
    private boolean fillVisible = true;

    /**
     * コンストラクタ
     * @param context Context
     */
    public ShapeMarkDrawable(final Context context) {
        super(context);
    }

    /**
     * 下三角形を描画する
     * @param canvas Canvas
     * @param p Paint
     * @param r Rect
     */
    private void drawTriangleDown(final Canvas canvas, final Paint p, final RectF r) {
        // The triangle spans the full width, with its point 8% of the height above the bottom and
        // its flat edge 8% below the top; for a height of 50 both are inset by 4.
        Path path = new Path();
        path.moveTo(r.centerX(), r.bottom - r.height() * 0.08f);
        path.lineTo(r.left, r.top + r.height() * 0.08f);
        path.lineTo(r.right, r.top + r.height() * 0.08f);
        path.lineTo(r.centerX(), r.bottom - r.height() * 0.08f);
        canvas.drawPath(path, p);
    }

    /**
     * マークを描画する
     * @param canvas Canvas
     * @param paint Paint
     * @param rect Rect
     */
    private void drawMarkIcon(final Canvas canvas, final Paint paint, final RectF rect) {
        // Chooses the mark by markType and takes its colour from the colour set with a fixed
        // alpha: blue at 160 for 1, red at 160 for 2, red at 180 for 5. Any other value draws
        // nothing, and the called method restyles the passed paint.
        CalendarColorSet c = getColorSet();
        CalendarColors cc = new CalendarColors(getTheme(), c);
        switch (markType) {
            case 1:
                drawCross(canvas, paint, rect, CalendarColors.withAlpha(c.day_number_color_blue, 160));
                break;
            case 2:
                drawArrow(canvas, paint, rect, CalendarColors.withAlpha(c.day_number_color_red, 160));
                break;
            case 5:
                // Rotating about the mark centre turns case 1's plus into an X. The canvas state
                // is saved and restored around it, so the rotation affects only this mark.
                canvas.save();
                canvas.rotate(45, rect.centerX(), rect.centerY());
                drawCross(canvas, paint, rect, CalendarColors.withAlpha(c.day_number_color_red, 180));
                canvas.restore();
                break;
            default:
        }
    }

    /**
     * 横棒を描画する
     * @param canvas Canvas
     * @param paint Paint
     * @param rect Rect
     */
    private void drawArrow(final Canvas canvas, final Paint paint, final RectF rect, int iconColor) {
        final ColorSet c = getColorSet();

        // Works on a 10 by 10 unit grid inside the rect shrunk by 4dp on every side. The bar runs
        // from 1 to 9 units across and from 4 to 6 units down, so for an inner height of 40 it
        // covers x 4 to 36 and y 16 to 24 from the inner corner.
        float offset = Dimens.dpToPx(4);
        RectF r = new RectF(rect.left + offset, rect.top + offset, rect.right - offset, rect.bottom - offset);

        float d = r.height() / 10;
        paint.setStrokeWidth(Dimens.dpToPx(1));

        Path path = new Path();
        path.moveTo(r.left + d * 1, r.top + d * 4);
        path.lineTo(r.left + d * 9, r.top + d * 4);
        path.lineTo(r.left + d * 9, r.top + d * 6);
        path.lineTo(r.left + d * 1, r.top + d * 6);
        path.close();
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The small corner effect rounds the bar's sharp corners, and it stays set on the passed
        // paint after return.
        paint.setPathEffect(new CornerPathEffect(Dimens.dpToPx(1)));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // With pressed2 set, the mark uses the button border colour while pressed and the button
        // text colour otherwise, falling back to black when either is null. Without it, a pressed
        // mark takes the cell background colour, and only an idle mark uses the colour passed in.
        // setColor also replaces any alpha the caller set on the paint.
        if(this.pressed2) {
            if(this.isPressed()) {
                paint.setColor(c.button_border_color != null ? c.button_border_color : Color.BLACK);
            } else {
                paint.setColor(c.button_text_color != null ? c.button_text_color : Color.BLACK);
            }
        } else if(this.isPressed()) {
            paint.setColor(c.cell_back_color);
        } else {
            paint.setColor(iconColor);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * 十字を描画する
     * @param canvas Canvas
     * @param paint Paint
     * @param rect Rect
     */
    private void drawCross(final Canvas canvas, final Paint paint, final RectF rect, int iconColor) {
        final ColorSet c = getColorSet();

        float offset = Dimens.dpToPx(4);
        RectF r = new RectF(rect.left + offset, rect.top + offset, rect.right - offset, rect.bottom - offset);
        // Uses the same 10 by 10 unit grid as the bar. The twelve points trace a plus whose arms
        // are 2 units thick and reach from 1 to 9 units, crossing at the centre between 4 and 6 on
        // both axes.
        float d = r.height() / 10;
        paint.setStrokeWidth(Dimens.dpToPx(1));

        Path path = new Path();
        path.moveTo(r.left + d * 4, r.top + d * 1);
        path.lineTo(r.left + d * 6, r.top + d * 1);
        path.lineTo(r.left + d * 6, r.top + d * 4);
        path.lineTo(r.left + d * 9, r.top + d * 4);
        path.lineTo(r.left + d * 9, r.top + d * 6);
        path.lineTo(r.left + d * 6, r.top + d * 6);
        path.lineTo(r.left + d * 6, r.top + d * 9);
        path.lineTo(r.left + d * 4, r.top + d * 9);
        path.lineTo(r.left + d * 4, r.top + d * 6);
        path.lineTo(r.left + d * 1, r.top + d * 6);
        path.lineTo(r.left + d * 1, r.top + d * 4);
        path.lineTo(r.left + d * 4, r.top + d * 4);
        path.close();
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(Dimens.dpToPx(1)));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Picks the colour by the same pressed2 and pressed rules as the bar, so both marks react
        // to state alike.
        if(this.pressed2) {
            if(this.isPressed()) {
                paint.setColor(c.button_border_color != null ? c.button_border_color : Color.BLACK);
            } else {
                paint.setColor(c.button_text_color != null ? c.button_text_color : Color.BLACK);
            }
        } else if(this.isPressed()) {
            paint.setColor(c.cell_back_color);
        } else {
            paint.setColor(iconColor);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * 角丸長方形を描画する
     * @param canvas Canvas
     * @param p Paint
     * @param r Rect
     */
    private void drawRoundedRect(final Canvas canvas, final Paint p, final RectF r) {
        // The corner radius is twice 1dp and applies equally on both axes.
        float radius = Dimens.dpToPx(1) * 2;
        canvas.drawRoundRect(r, radius, radius, p);
    }

    /**
     * 形状を描画する
     * @param canvas Canvas
     * @param p Paint
     * @param r Rect
     */
    private void drawShape(final Canvas canvas, final Paint p, final RectF r) {
        // Values 1 to 5 select circle, rounded rect, square, up triangle and down triangle; 0
        // falls to the default and draws nothing.
        switch (shapeType) {
            case 1:
                drawCircle(canvas, p, r);
                break;
            case 2:
                drawRoundedRect(canvas, p, r);
                break;
            case 3:
                drawSquare(canvas, p, r);
                break;
            case 4:
                drawTriangleUp(canvas, p, r);
                break;
            case 5:
                drawTriangleDown(canvas, p, r);
                break;
            default:
                break;
        }
    }

    /**
     * 上三角形を描画する
     * @param canvas Canvas
     * @param p Paint
     * @param r Rect
     */
    private void drawTriangleUp(final Canvas canvas, final Paint p, final RectF r) {
        Path path = new Path();
        // Mirrors the down triangle: the point sits 8% of the height below the top and the base 8%
        // above the bottom, across the full width.
        path.moveTo(r.centerX(), r.top + r.height() * 0.08f);
        path.lineTo(r.left, r.bottom - r.height() * 0.08f);
        path.lineTo(r.right, r.bottom - r.height() * 0.08f);
        path.lineTo(r.centerX(), r.top + r.height() * 0.08f);
        canvas.drawPath(path, p);
    }

    /**
     * 形状の種別を設定する。
     * @param shapeType 形状の種別(1:丸,2:角丸,3:四角形,4:上三角,5:下三角)
     */
    public void setShapeType(int shapeType) {
        // Accepts only 0 to 5 and stores any other value as 0, so an invalid type draws no shape
        // instead of failing.
        switch (shapeType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                this.shapeType = shapeType;
                break;
            default:
                this.shapeType = 0;
        }
    }

    /**
     * Draws itself into the given canvas.
     * @param canvas Canvas
     */
    @Override
    public void draw(final Canvas canvas) {
        // Flat mode skips both the parent's background and the 6dp margin below, so the shape
        // fills the whole bounds.
        if(!this.flat) {
            // １）背景を親クラスの実装に従って描画させる
            super.draw(canvas);
        }

        /** 矩形:背景 */
        Rect backRect = getBounds();

        // ２）マークを描画する．
        if(!this.flat) {
            /** 矩形:マーク */
            float margin = Dimens.dpToPx(6);
            // getBounds may return the drawable's own Rect, so it is copied first; insetting it in
            // place would shrink the real bounds.
            backRect = new Rect(backRect);
            backRect.inset(Math.round(margin), Math.round(margin));
        }

        // 矩形の左上と幅・高さ
        float w = backRect.width();
        float h = backRect.height();
        float markLeft = backRect.left;
        float markTop = backRect.top;
        float xOffset = Dimens.dpToPx(1);
        float yOffset = Dimens.dpToPx(1);

        // 幅・高さを正方形にする
        w -= 2 * xOffset;
        h -= 2 * yOffset;
        // Each side has already lost 1dp at both ends. The longer side is now cut to the shorter
        // one, and half the excess goes into its offset to centre it. For example, with 1dp as
        // 2px, 100 by 60 becomes 96 by 56, xOffset becomes 2 plus 20 = 22, and the square spans 22
        // to 78 from the left.
        if(w > h) {
            xOffset += (w - h) / 2;
            w = h;
        } else if(w < h) {
            yOffset += (h - w) / 2;
            h = w;
        }

        // 描画矩形を自身の中央に配置する
        float pressedOffset = isPressed() ? Dimens.dpToPx(1) : 0f;
        // While pressed, the square shrinks by 1dp on every side, so the figure draws slightly
        // smaller as press feedback.
        RectF r = new RectF(markLeft + xOffset + pressedOffset,
                markTop + yOffset + pressedOffset,
                markLeft + w + xOffset - pressedOffset,
                markTop + h + yOffset - pressedOffset);

        // 色設定を取得する
        ColorSet c = getColorSet();

        /** ペイント */
        Paint p = new Paint();

        /** 背景などのイメージイメージ */
        int backColor = c.cell_back_color;
        Color.rgb(
                (Color.red(c.cell_back_color_selected) + Color.red(backColor) * 2) / 3,
                (Color.green(c.cell_back_color_selected) + Color.green(backColor) * 2) / 3,
                (Color.blue(c.cell_back_color_selected) + Color.blue(backColor) * 2) / 3);

        /** 矩形 */
        if(this.isPressed() || this.isFocused()) {
            // The outline width depends on state: 2.5dp when pressed or focused, 2.8dp when only
            // checked, 1.8dp otherwise.
            p.setStrokeWidth(Dimens.dpToPx(2.5f));
        } else if(isChecked()) {
            p.setStrokeWidth(Dimens.dpToPx(2.8f));
        } else {
            p.setStrokeWidth(Dimens.dpToPx(1.8f));
        }
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL_AND_STROKE);

        int color = c.title_color;
        if(this.isPressed()) {
            backColor = color;
        } else if(isFocused()) {
        } else if(!isEnabled()) {
        }

        int alpha = 200;
        if(isChecked() || this.isPressed() || isFocused()) {
        } else {
            alpha *= 0.8;
        }

        /** 描画色設定 */
        if(!this.isEnabled()) {
            p.setColor(Color.argb(
                    (int)(alpha * 0.15),
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color)));
        } else {
            p.setColor(Color.argb(
                    alpha,
                    Color.red(backColor),
                    Color.green(backColor),
                    Color.blue(backColor)));
        }
        p.setShader(null);

        // The figure is drawn as an outline only, in the title colour. Its alpha is 200 when
        // enabled and 100 when disabled, then cut by a quarter unless checked, pressed or focused,
        // giving 150 or 75 because the int compound assignment truncates.
        p.setStyle(Paint.Style.STROKE);
        alpha = 200;
        if(!this.isEnabled()) {
            alpha = 100;
        }
        if(isChecked() || this.isPressed() || this.isFocused()) {
        } else {
            alpha *= 0.75;
        }

        p.setColor(Color.argb(
                alpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color)));
        // 円・角丸・四角形・三角形を描く
        drawShape(canvas, p, r);

        // When checked, the mark switches to fill; otherwise the current alpha is quartered, so
        // 150 becomes 37. drawCross and drawArrow then set their own style and colour on the same
        // paint.
        if(isChecked()) {
            p.setStyle(Paint.Style.FILL);
        } else {
            p.setAlpha((int)(p.getAlpha() * 0.25));
            p.setStyle(Paint.Style.STROKE);
        }
        p.setStrokeWidth(Dimens.dpToPx(1));
        drawMarkIcon(canvas, p, r);
    }

    /**
     * マーク画像の種別
     * @param markType マーク画像の種別: 1:十字，2:横棒，5:斜め十字
     */
    public void setMarkType(int markType) {
        // Accepts only 0, 1, 2 and 5, the values drawMarkIcon handles. 3, 4 and any other value
        // are stored as 0, which draws no mark.
        switch (markType) {
            case 0:
            case 1:
            case 2:
            case 5:
                this.markType = markType;
                break;
            default:
                this.markType = 0;
                break;
        }
    }

    /**
     * 四角形を描画する
     * @param canvas Canvas
     * @param p Paint
     * @param r Rect
     */
    private void drawSquare(final Canvas canvas, final Paint p, final RectF r) {
        canvas.drawRect(r, p);
    }

    /**
     * 円を描画する
     * @param canvas Canvas
     * @param p Paint
     * @param r Rect
     */
    private void drawCircle(final Canvas canvas, final Paint p, final RectF r) {
        // The radius is half the width, and the rect from draw() is square, so the circle touches
        // all four sides.
        canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, p);
    }

    /**
     * When set, draw() skips the background and the margin; the change shows on the next draw.
     */
    public void setFlat(final boolean flat) {
        this.flat = flat;
    }

    /**
     * When set, marks take the button border and text colours instead of the icon colour passed
     * in.
     */
    public void setPressed2(final boolean pressed2) {
        this.pressed2 = pressed2;
    }
}
