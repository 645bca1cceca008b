/*
 * Shows a text label on a rounded button background whose color comes from the theme title color
 * or from an override. create stores the label, colors, filled-or-outline choice and size, then
 * builds. createContentView gets a TextView from createButtonView, whose background is a
 * ButtonStateDrawable holding one ButtonBorderDrawable, and bindContent finds that TextView again
 * by tag and sets the label. The border drawable reads the pressed state of the enclosing content
 * view while drawing, so the pressed look follows this view rather than the TextView. Label,
 * colors and flags survive recreation through SavedState.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;
import app.theme.ThemeController;

import calendar2.TagKeys;

import app.util.ParcelUtils;

public class ButtonContentView extends BaseContentView {
    public ButtonContentView(Context context) {
        super(context);
    }

    public ButtonContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Label shown on the button; bindContent shows an empty string when it is null or empty.
     */
    private String tagText = null;
    /**
     * Overrides the theme title color as the base color of the background; when null the drawable
     * falls back to the theme.
     */
    private Integer titleColor = null;
    /**
     * Handed to TextView.setTextColor in createButtonView.
     */
    private Integer textColor = null;
    /**
     * True draws a solid fill only; false draws a faint fill plus an outline stroke.
     */
    private boolean filled = true;
    private boolean largeText = false;

    public static ButtonContentView create(Context context,
                                           boolean readOnly,
                                           String originalValue,
                                           String tagText,
                                           Integer titleColor, Integer textColor, boolean filled, boolean largeText
    ) {
        ButtonContentView view = new ButtonContentView(context);
        view.setOriginalValue(originalValue);
        view.setReadOnly(readOnly);
        view.tagText = tagText;
        view.titleColor = titleColor;
        view.textColor = textColor;
        view.filled = filled;
        view.largeText = largeText;
        // Every field that createContentView and bindContent read is assigned before buildContent
        // is called.
        view.buildContent();
        return view;
    }

    @Override
    protected View createContentView() {
        DimensionConverter units = getUnits();
        Float textSize;
        Float padding;
        // Large text gives 12.5 text size with 3.5 dp padding; otherwise 11.5 with 2 dp.
        // TextView.setTextSize(float) takes the size in sp.
        if (largeText) {
            textSize = 12.5f;
            padding = 3.5f;
        } else {
            textSize = 11.5f;
            padding = 2f;
        }
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Padding is converted from dp to pixels here, because createButtonView treats its padding
        // argument as pixels.
        TextView view = createButtonView(getContext(), TagKeys.textView, lparams,
                units.dpToPx(padding),
                titleColor, textColor, filled);
        view.setTextSize(textSize);
        return view;
    }

    @Override
    protected boolean isWeighted() {
        return false;
    }

    @Override
    protected boolean computeEnabled() {
        return true;
    }

    @Override
    protected boolean isTrailing() {
        return false;
    }

    @Override
    protected String getContentType() {
        return "@@@@@text@@@@@/@@@@@button@@@@@";
    }

    @Override
    protected void bindContent() {
        TextView view = (TextView) findViewWithTag(TagKeys.textView);
        // A null or empty label becomes "", so the TextView never keeps text from an earlier bind.
        view.setText(TextUtils.isEmpty(tagText) ? "" : tagText);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not this class's SavedState goes to the superclass unchanged, and the
        // button fields keep their current values.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.tagText = ss.tagText;
        this.titleColor = ss.titleColor;
        this.textColor = ss.textColor;
        this.filled = ss.filled;
        this.largeText = ss.largeText;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is wrapped so onRestoreInstanceState can unwrap it again with
        // getSuperState.
        Parcelable state = super.onSaveInstanceState();
        SavedState ss = new SavedState(state);

        ss.tagText = this.tagText;
        ss.titleColor = this.titleColor;
        ss.textColor = this.textColor;
        ss.filled = this.filled;
        ss.largeText = this.largeText;

        return ss;
    }

    public static void appendContentView(Context context, LinearLayout parent, BaseContentView content) {
        // Delegates to the base addContentView with a fixed 2f for every button content.
        addContentView(context, parent, content, 2f);
    }

    public String getTagText() {
        return tagText;
    }

    /**
     * A non-static inner class, so isPressed() inside draw resolves to the enclosing
     * ButtonContentView, not to the drawable or the TextView.
     */
    private class ButtonBorderDrawable extends Drawable {
        private final ThemeController style;
        private final DimensionConverter units;
        private Paint paint;
        private RectF bounds;
        private Float strokeWidth;
        private Integer colorOverride;
        private boolean filled = false;

        public ButtonBorderDrawable(ThemeController style, DimensionConverter units, Integer colorOverride, boolean filled) {
            super();
            this.style = style;
            this.units = units;
            this.colorOverride = colorOverride;
            this.filled = filled;
        }

        @Override
        public void draw(Canvas canvas) {
            // Paint, rectangle and stroke width are created on the first draw and reused
            // afterwards; the stroke width is fixed at 1 dp in pixels.
            if (this.paint == null) {
                this.paint = new Paint();
            }
            if (this.bounds == null) {
                this.bounds = new RectF();
            }
            if (this.strokeWidth == null) {
                this.strokeWidth = this.units.dpToPx(1f);
            }
            Rect bounds = this.getBounds();
            bounds.union(this.strokeWidth.intValue(), this.strokeWidth.intValue(), -this.strokeWidth.intValue(), -this.strokeWidth.intValue());
            this.bounds.set(bounds);

            // The corner radius is the smaller of a tenth of the height and three stroke widths,
            // e.g. a 40 px tall button with a 3 px stroke gets min(4, 9) = 4 px.
            float radius = Math.min(this.bounds.height() / 10f, this.strokeWidth * 3f);
            Integer color = style.getPalette().getTheme().title_color;
            if (colorOverride != null) {
                color = colorOverride;
            }
            // reset clears the STROKE style left by the previous draw's outline pass, so the fill
            // below is drawn filled again.
            paint.reset();
            paint.setAntiAlias(true);
            // Fill alpha: filled buttons use 232, or 192 when pressed; outline buttons use 24, or
            // 64 when pressed.
            if (isPressed()) {
                if (this.filled) {
                    paint.setColor(CalendarColors.withAlpha(color, 192));
                } else {
                    paint.setColor(CalendarColors.withAlpha(color, 64));
                }
            } else {
                if (this.filled) {
                    paint.setColor(CalendarColors.withAlpha(color, 232));
                } else {
                    paint.setColor(CalendarColors.withAlpha(color, 24));
                }
            }
            canvas.drawRoundRect(this.bounds, radius, radius, paint);

            // Pressed doubles the stroke, e.g. 3 px becomes 6 px; the inset below is then 3 px on
            // each side.
            paint.setStrokeWidth(
                    (isPressed() ? this.strokeWidth * 2f : this.strokeWidth * 1f));
            // Insetting by half the stroke width keeps the centered stroke inside the drawable
            // bounds instead of clipped at the edge.
            float halfStrokeWidth = paint.getStrokeWidth() / 2;
            this.bounds.left += halfStrokeWidth;
            this.bounds.right -= halfStrokeWidth;
            this.bounds.top += halfStrokeWidth;
            this.bounds.bottom -= halfStrokeWidth;
            // Only outline buttons get the stroke, drawn at alpha 96 over the faint fill.
            if (!this.filled) {
                paint.setColor(
                        CalendarColors.withAlpha(color, 96));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(this.bounds, radius, radius, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(ColorFilter cf) { }

        /**
         * The fills use alpha below 255, so the drawable reports itself as translucent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * The same border drawable is registered for pressed, focused, enabled and not enabled; since
     * every state set either has or lacks enabled, some entry always matches, and the pressed look
     * comes from draw itself.
     */
    private class ButtonStateDrawable extends StateListDrawable {
        public ButtonStateDrawable(ThemeController style, DimensionConverter units, Integer colorOverride, boolean filled) {
            super();
            ButtonBorderDrawable drawable = new ButtonBorderDrawable(style, units, colorOverride, filled);

            int[] state;
            state = new int[1];
            state[0] = android.R.attr.state_pressed;
            this.addState(state, drawable);
            state = new int[1];
            state[0] = android.R.attr.state_focused;
            this.addState(state, drawable);
            state = new int[1];
            state[0] = android.R.attr.state_enabled;
            this.addState(state, drawable);
            state = new int[1];
            state[0] = -android.R.attr.state_enabled;
            this.addState(state, drawable);
        }
    }

    /**
     * Vertical padding is the pixel value truncated and horizontal padding is it times 1.25
     * rounded, e.g. 6.0 px gives 6 and 8; null padding leaves the TextView's padding as
     * createTextView set it.
     */
    protected TextView createButtonView(
            Context context,
            int tag,
            ViewGroup.LayoutParams layoutParams,
            Float padding,
            Integer titleColor, Integer textColor, boolean filled
    ) {
        TextView view = createTextView(context, tag, layoutParams);
        view.setBackgroundDrawable(new ButtonStateDrawable(
                this.getDesign(),
                this.getUnits(),
                titleColor,
                filled));
        view.setTextColor(textColor);
        if (padding != null) {
            int px = padding.intValue();
            int hpx = Math.round(padding * (5f / 4f));
            view.setPadding(hpx, px, hpx, px);
        }
        return view;
    }

    /**
     * Adds the label, both colors and both flags to the saved view state.
     */
    protected static class SavedState extends ViewSavedState {
        public String tagText;
        public Integer titleColor;
        public Integer textColor;
        public boolean filled;
        public boolean largeText;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        /**
         * The read order must match writeExtra exactly: label, title color, text color, flags.
         */
        @Override
        protected void readExtra(Parcel in) {
            this.tagText = ParcelUtils.readString(in);
            this.titleColor = ParcelUtils.readIntegerNullable(in);
            this.textColor = ParcelUtils.readIntegerNullable(in);
            this.filled = ParcelUtils.readBooleanObject(in);
            this.largeText = ParcelUtils.readBooleanObject(in);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            // The nullable writers keep an unset color null after restore, so the drawable still
            // falls back to the theme color.
            ParcelUtils.writeString(out, this.tagText);
            ParcelUtils.writeIntegerNullable(out, this.titleColor);
            ParcelUtils.writeIntegerNullable(out, this.textColor);
            ParcelUtils.writeBooleanObject(out, this.filled);
            ParcelUtils.writeBooleanObject(out, this.largeText);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
