/*
 * An EditText that takes its typeface, text color, background and pressed color from the theme
 * controller given to onChanged2. It can also draw a round drop-down button with a down arrow at
 * the right end of the first text line. The showDropDownButton flag comes from layout attributes
 * and is kept across state save and restore. onDraw places and paints the button into
 * buttonBounds, and onTouchEvent hit-tests that same rectangle, reporting a press that is released
 * inside it to the DropDownClickListener. The pressed flag links the two: touch handling sets and
 * clears it, and drawing reads it.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import calendar2.CalendarStyleables;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.theme.FontInfo;
import app.theme.ThemeController;

import app.icon.EventDrawables;

import app.astro.CalendarColors;
import app.astro.ChangeListener;

/**
 * 色替えが可能なEditText
 */
public class JEditText extends EditText implements ChangeListener {

    public JEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public JEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Both constructors call this after the super constructor, so readAttributes has run, and
     * buttonBounds exists when needed, before any draw or touch.
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
    }

    @Override
    public void onChanged2(ThemeController design) {
        final CalendarColors colors = design.getPalette();
        final ColorSet d = design.getTheme();
        final Typeface font = design.getTypeface();
        int type = getInputType();

        // Turning off font padding also shrinks the line bounds that drawDropDownButton uses as
        // the button size.
        setIncludeFontPadding(false);
        // Text fields with a password variation keep the default typeface instead of the theme
        // font.
        if(JTextView.isPasswordInputType(type)) {
            setTypeface(FontInfo.getDefaultTypeface());
        } else {
            setTypeface(font);
        }

        getPaint().setSubpixelText(true);
        FontInfo fontSet = design.getFontSet();
        if(fontSet != null) {
            // Fake bold is changed only when the theme supplies a font set; otherwise the paint
            // keeps its previous setting.
            getPaint().setFakeBoldText(fontSet.bold);
        }

        setTextColor(d.title_color);
        setBackgroundDrawable(EventDrawables.buildPlainDrawable(getContext(), design, null));
        // drawPressedCircle uses this to fill the button while it is pressed; the new value shows
        // at the next redraw.
        this.selectedColor = d.cell_back_color_selected;
    }

    /**
     * ボタンの表示非表示
     */
    private boolean showDropDownButton;
    /**
     * Square area of the button in view coordinates. It is recomputed on every draw and read by
     * onTouchEvent, so touches are tested against the position from the last frame.
     */
    private Rect buttonBounds;
    private int selectedColor;

    /**
     * ボタンを押下されたかどうかの判定
     */
    private boolean pressed;
    /**
     * The button is a square as tall as the first line, right-aligned with that line, and centered
     * on the padded visible area. It is then moved so its top lies between the first and last line
     * tops. With a single line both bounds are that line, so the top always snaps to the line top.
     */
    private void drawDropDownButton(Canvas canvas) {
        Rect firstLineBounds = new Rect();
        Rect lastLineBounds = new Rect();
        getLineBounds(0, firstLineBounds);
        getLineBounds(getLineCount() - 1, lastLineBounds);
        // ボタンの領域を計算
        buttonBounds.set(firstLineBounds);
        int buttonHeight = buttonBounds.height();

        Rect rect = new Rect();
        getLocalVisibleRect(rect);
        rect.left += getPaddingLeft();
        rect.top += getPaddingTop();
        rect.right -= getPaddingRight();
        rect.bottom -= getPaddingBottom();

        // Setting left from the height makes the box square; drawPressedCircle relies on width
        // equal to height for its radius.
        buttonBounds.left = buttonBounds.right - buttonHeight;
        buttonBounds.offset(0, rect.centerY() - buttonBounds.centerY());
        if(firstLineBounds.top > buttonBounds.top) {
            // 複数行以上で下方に座標誘導
            buttonBounds.offset(0, firstLineBounds.top - buttonBounds.top);
        } else if(lastLineBounds.top < buttonBounds.top) {
            // 複数行以上で上方に座標誘導
            buttonBounds.offset(0, lastLineBounds.top - buttonBounds.top);
        }

        Rect bounds = new Rect(buttonBounds);
        Paint paint = new Paint();
        drawPressedCircle(canvas, paint, bounds);
        drawArrow(canvas, paint, bounds);
    }
    /**
     * 外周を描写
     */
    private void drawPressedCircle(Canvas canvas, Paint paint, Rect bounds) {
        int drawableWidth = bounds.height();
        Path circle = new Path();
        circle.addCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, Path.Direction.CW);
        paint.setAntiAlias(true);
        // The fill needs both the pressed flag set by onTouchEvent and the pressed drawable state;
        // with either alone only the outline is drawn.
        for(int state : getDrawableState()) {
            if(pressed && state == android.R.attr.state_pressed) {
                // Alpha 201 of 255 makes the fill about 79 percent opaque; the outline and arrow
                // use the same value.
                int alpha = 201;
                int r = Color.red(selectedColor);
                int g = Color.green(selectedColor);
                int b = Color.blue(selectedColor);
                paint.setColor(Color.argb(alpha, r, g, b));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(circle, paint);
            }
        }

        int color = getCurrentTextColor();
        int alpha = 201;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        paint.setColor(Color.argb(alpha, r, g, b));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 6 percent of the button height, for example 2.4 px for a 40 px line.
        paint.setStrokeWidth(drawableWidth * 0.06F);
        canvas.drawPath(circle, paint);

    }
    /**
     * 下矢印を描写
     */
    private void drawArrow(Canvas canvas, Paint paint, Rect bounds) {
        RectF arrowBounds = new RectF(bounds);

        // 描写領域の内側に矢印を配置し、少し下へ移動
        float r = arrowBounds.height() * 0.8f;
        // For a 40 px button: r is 32 and rest is 8, so the inset leaves a 24 px square 8 px in,
        // and the offset moves it down by int(3.2) = 3. The top edge ends up 11 px below
        // bounds.top.
        float rest = arrowBounds.height() - r;
        arrowBounds.inset(rest, rest);
        arrowBounds.offset(0, (int) (r * 0.1f));

        Path arrow = new Path();
        arrow.moveTo(arrowBounds.left, arrowBounds.top);

        arrow.lineTo(arrowBounds.right, arrowBounds.top);
        // The apex is measured from the full button, not the inset box. For width 40 it lies at
        // bounds.top + 0.866 * 39 ≈ 33.8 px.
        arrow.lineTo(arrowBounds.centerX(), (float) (bounds.top + Math.sqrt(3) / 2 * (bounds.width() - 1)));
        arrow.close();
        paint.setStyle(Paint.Style.FILL);
        int color = getCurrentTextColor();
        int alpha = 201;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        paint.setColor(Color.argb(alpha, red, green, blue));
        canvas.drawPath(arrow, paint);
    }

    /**
     * イベントを通知
     */
    private void notifyDropDownClick() {
        if(dropDownClickListener != null) {
            dropDownClickListener.onDropDownClick(this);
        }
    }

    /**
     * 属性の読み込み
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        if(attrs == null) {
            return;
        }

        TypedArray a = null;
        try {
            // No default style attribute or resource is given, so the constructor's defStyle has
            // no effect on this flag.
            a = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarVector, 0, 0);
            this.showDropDownButton = a.getBoolean(CalendarStyleables.attrShowDropDownButton, false);
            if(showDropDownButton) {
                // ドロップダウンボタンが使用される場合初期化
                this.buttonBounds = new Rect();
            }
        } finally {
            if(a != null) {
                a.recycle();
            }
        }
    }

    public void setOnDropDownClickListener(DropDownClickListener listener) {
        this.dropDownClickListener = listener;
    }

    /**
     * ドロップダウンボタンのクリックイベント
     */
    public interface DropDownClickListener {
        void onDropDownClick(View view);
    }

    private DropDownClickListener dropDownClickListener;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(showDropDownButton) {
            drawDropDownButton(canvas);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only the flag is restored; buttonBounds is recomputed at the next draw.
        if(state instanceof SavedState) {
            // 変更情報がある場合
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            this.showDropDownButton = savedState.showDropDownButton;
        } else {
            // 変更情報なし
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.showDropDownButton = this.showDropDownButton;
        return myState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(showDropDownButton) {
            // 座標を取得
            float x = event.getX();
            float y = event.getY();
            // イベントの種類別に振り分ける
            int action = event.getAction();
            switch(action) {
                case MotionEvent.ACTION_DOWN: {
                    // タッチ押下
                    if(buttonBounds.contains((int)x, (int)y)) {
                        pressed = true;
                        postInvalidate();
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // タッチ解除
                    if(pressed && buttonBounds.contains((int)x, (int)y)) {
                        // 再描画
                        postInvalidate();
                        notifyDropDownClick();
                        pressed = false;
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Moving inside the button keeps it pressed. Moving out turns into a synthetic
                    // ACTION_CANCEL fed back into this method, which clears the flag, redraws and
                    // hands the cancel to super.
                    if(pressed && buttonBounds.contains((int)x, (int)y)) {
                        return true;
                    } else if(pressed) {
                        // ドロップダウン範囲のタッチ移動時を除いてPressed解除
                        return onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_CANCEL, x, y, event.getPressure(), event.getSize(),
                                event.getMetaState(), event.getXPrecision(), event.getYPrecision(),
                                event.getDeviceId(), event.getEdgeFlags()));
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // キャンセル
                    pressed = false;
                    postInvalidate();
                    break;
                }
            }
            // Any event not consumed above ends the press; a release outside the button, for
            // example, clears the flag before super gets the event.
            pressed = false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Carries only the drop-down flag next to the framework state. It is written as an int after
     * the super state and read back in the same order by the Parcel constructor.
     */
    public static class SavedState extends BaseSavedState {

        /**
         * ボタンの表示有無
         */
        public boolean showDropDownButton;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            showDropDownButton = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(showDropDownButton ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
