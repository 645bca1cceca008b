/*
 * A Button that styles itself from a ThemeController. Attributes read at construction choose a
 * color family (ok, action, cancel or transparent) and drawing options. onChanged2 turns those
 * flags, plus the controller's colors and typeface, into a text ColorStateList, a background
 * drawable and a font. The theme is applied at construction and again on attach, once a
 * transparent button knows whether it sits in a header, footer or section. With autoSize on,
 * changes to text, size, typeface or bounds refit the text from a base size cached in a view tag,
 * and the style flags are kept across state saving by SavedState.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewParent;
import android.widget.Button;

import app.astro.ChangeListener;
import app.astro.ViewScaler;

import calendar2.CalendarStyleables;
import calendar2.TagKeys;

import com.quatefen.sdk_ui.util.IViewInstanceState;

import app.util.ParcelUtils;

import app.icon.ButtonDrawable;
import app.icon.EventDrawables;

import app.theme.CalendarColorSet;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;

public class JButton extends Button implements ChangeListener {
    /**
     * okStyle, actionStyle and cancelStyle pick the color family; if several are true, ok wins
     * over action and action over cancel in getColorType and in every resolver.
     */
    protected boolean okStyle;
    protected boolean actionStyle;
    protected boolean cancelStyle;
    protected boolean transparentStyle;
    protected boolean hasBorder;
    protected boolean hasRound;
    protected boolean hasGradient;
    protected boolean skipTextColor;
    protected boolean skipTypeface;
    protected boolean hasFill;
    protected boolean skipBackground;
    /**
     * True when the view is built without attributes, and true by default when the attribute is
     * absent from XML.
     */
    protected boolean autoSize;
    /**
     * Null means no value was given in XML. These three go straight to buildMarkDrawable and are
     * not part of SavedState.
     */
    protected Integer backgroundColor;
    protected Integer borderColor;
    protected Float borderWidth;

    /**
     * Set only by onAttachedToWindow for transparent buttons, from the nearest JHeaderLayout,
     * JFooterLayout or JSectionView ancestor.
     */
    private boolean inHeader = false;
    private boolean inFooter = false;
    private boolean inSection = false;

    public static enum ButtonType {
        DEFAULT,
        OK,
        CANCEL,
        ACTION
    }

    // Selection states 
    protected static final int[] STATES_NORMAL = new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_selected};
    /**
     * A negative id means the state must be absent. onChanged2 pairs these in this order with
     * colors, and ColorStateList uses the first spec that matches.
     */
    protected static final int[] STATES_SELECTED = new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed, android.R.attr.state_selected};
    protected static final int[] STATES_PRESSED = new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed};
    protected static final int[] STATES_DISABLED = new int[] { -android.R.attr.state_enabled};

    public JButton(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public JButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public JButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * No flag set gives Default.
     */
    private ButtonDrawable.ButtonStyle getColorType() {
        if (okStyle) {
            return ButtonDrawable.ButtonStyle.Red;
        } else if (actionStyle) {
            return ButtonDrawable.ButtonStyle.Blue;
        } else if (cancelStyle) {
            return ButtonDrawable.ButtonStyle.Gray;
        }
        return ButtonDrawable.ButtonStyle.Default;
    }

    /**
     * Only transparent buttons get a placement type, with header checked before footer and
     * section; all other buttons get None.
     */
    private ButtonDrawable.CellType getTransparentType() {
        if (transparentStyle) {
            if (inHeader) return ButtonDrawable.CellType.Header;
            if (inFooter) return ButtonDrawable.CellType.Footer;
            if (inSection) return ButtonDrawable.CellType.Section;
            return ButtonDrawable.CellType.Default;
        } else {
            return ButtonDrawable.CellType.None;
        }
    }

    /**
     * 文字列の右端が表示領域からはみ出ないようなサイズに自動設定する
     */
    protected void autoSizeText(int width, int height) {
        // Before layout the width and height are 0, so calls from setText during inflation do
        // nothing until onSizeChanged supplies real bounds.
        if (width <= 0 || height <= 0) return;
        if (TextUtils.isEmpty(getText())) return;

        Object storedMinWidth = getTag(TagKeys.minWidthTag);
        Object storedMinHeight = getTag(TagKeys.minHeightTag);
        // Minimums only grow: with 200 stored and a new width of 180 the minimum stays 200, while
        // a width of 240 raises it to 240. A missing tag counts as no minimum yet.
        if (!(storedMinWidth instanceof Integer) || ((Integer)storedMinWidth).intValue() < width) {
            setMinWidth(width);
            setTag(TagKeys.minWidthTag, width);
        }
        if (!(storedMinHeight instanceof Integer) || ((Integer)storedMinHeight).intValue() < height) {
            setMinHeight(height);
            setTag(TagKeys.minHeightTag, height);
        }

        // The base size is cached once, so each fit starts from the requested size rather than
        // from the last fitted one.
        Float ts = null;
        if (getTag(TagKeys.textSizeTag) instanceof Float) ts = (Float)getTag(TagKeys.textSizeTag);
        if (ts == null) {
            ts = super.getTextSize();
            setTag(TagKeys.textSizeTag, ts);
        }

        ts = ViewScaler.fitTextSize(this, ts, width, height);
        // A null result from fitTextSize leaves the current size as it is.
        if (ts == null) return;

        // Goes through super so the fitted size is not recorded as the new base, as this class's
        // setTextSize would do.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
    }

    /**
     * Falls back from the style-specific color to button_border_color and then title_color. A
     * transparent button uses the text color of its placement, and header and footer share
     * header_text_color.
     */
    protected Integer resolveBorderColor(CalendarColorSet calColor) {
        Integer color = null;
        if (okStyle) {
            color = calColor.button_border_color_ok;
        } else if (actionStyle) {
            color = calColor.button_border_color_action;
        } else if (cancelStyle) {
            color = calColor.button_border_color_cancel;
        } else if (transparentStyle) {
            if (inHeader) {
                color = calColor.header_text_color;
            } else if (inFooter) {
                color = calColor.header_text_color;
            } else if (inSection) {
                color = calColor.section_text_color;
            } else {
                color = calColor.title_color;
            }
        }
        if (color == null) color = calColor.button_border_color;
        if (color == null) color = calColor.title_color;

        return color;
    }

    /**
     * Same lookup order as resolveBorderColor, using the button text color fields.
     */
    public Integer resolveTextColor(CalendarColorSet calColor) {
        Integer color = null;
        if (okStyle) {
            color = calColor.button_text_color_ok;
        } else if (actionStyle) {
            color = calColor.button_text_color_action;
        } else if (cancelStyle) {
            color = calColor.button_text_color_cancel;
        } else if (transparentStyle) {
            if (inHeader) {
                color = calColor.header_text_color;
            } else if (inFooter) {
                color = calColor.header_text_color;
            } else if (inSection) {
                color = calColor.section_text_color;
            } else {
                color = calColor.title_color;
            }
        }
        if (color == null) color = calColor.button_text_color;
        if (color == null) color = calColor.title_color;

        return color;
    }

    /**
     * onChanged2 uses this one color for both the pressed and the selected state.
     */
    protected Integer resolvePressedTextColor(CalendarColorSet calColor) {
        Integer color = null;
        if (okStyle) {
            color = calColor.button_text_color_press_ok;
        } else if (actionStyle) {
            color = calColor.button_text_color_press_action;
        } else if (cancelStyle) {
            color = calColor.button_text_color_press_cancel;
        } else if (transparentStyle) {
            if (inHeader) {
                color = calColor.header_text_color;
            } else if (inFooter) {
                color = calColor.header_text_color;
            } else if (inSection) {
                color = calColor.section_text_color;
            } else {
                color = calColor.title_color;
            }
        }
        if (color == null) color = calColor.button_text_color_press;
        if (color == null) color = calColor.title_color;

        return color;
    }

    /**
     * Attributes must be read first, because onChanged2 builds every color and drawable from the
     * style flags.
     */
    protected void initView(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
        onChanged2(ThemeManager.getInstance().getController());
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        // Built from code: only autoSize is turned on, every style flag stays false and the
        // explicit colors stay null.
        if (attrs == null) {
            autoSize = true;
            return;
        }
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, CalendarStyleables.JButton);
            okStyle = a.getBoolean(CalendarStyleables.JButton_okStyle, false);
            actionStyle = a.getBoolean(CalendarStyleables.JButton_actionStyle, false);
            cancelStyle = a.getBoolean(CalendarStyleables.JButton_cancelStyle, false);
            transparentStyle = a.getBoolean(CalendarStyleables.JButton_transparentStyle, false);
            hasBorder = a.getBoolean(CalendarStyleables.JButton_hasBorder, false);
            hasRound = a.getBoolean(CalendarStyleables.JButton_hasRound, false);
            hasGradient = a.getBoolean(CalendarStyleables.JButton_hasGradient, false);
            skipTextColor = a.getBoolean(CalendarStyleables.JButton_skipTextColor, false);
            skipTypeface = a.getBoolean(CalendarStyleables.JButton_skipTypeface, false);
            hasFill = a.getBoolean(CalendarStyleables.JButton_hasFill, false);
            skipBackground = a.getBoolean(CalendarStyleables.JButton_skipBackground, false);
            autoSize = a.getBoolean(CalendarStyleables.JButton_autoSize, true);
            // hasValue keeps an absent attribute as null so the drawable builder can tell it from
            // a real color; the -1 default cannot be returned because the value is known to be
            // present.
            backgroundColor = a.hasValue(CalendarStyleables.JButton_backgroundColor) ? a.getInteger(CalendarStyleables.JButton_backgroundColor, -1) : null;
            borderColor = a.hasValue(CalendarStyleables.JButton_borderColor) ? a.getInteger(CalendarStyleables.JButton_borderColor, -1) : null;
            borderWidth = a.hasValue(CalendarStyleables.JButton_borderWidth) ? a.getFloat(CalendarStyleables.JButton_borderWidth, -1f) : null;
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            if (a != null) a.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Placement can only be found once the view is attached, so the theme is applied again for
        // transparent buttons; the walk stops at the nearest of the three ancestor types.
        if (transparentStyle) {
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof JHeaderLayout) {
                    inHeader = true;
                    break;
                } else if (parent instanceof JFooterLayout) {
                    inFooter = true;
                    break;
                } else if (parent instanceof JSectionView) {
                    inSection = true;
                    break;
                }
                parent = parent.getParent();
            }
            onChanged2(ThemeManager.getInstance().getController());
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state not built by this class's onSaveInstanceState is passed up unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        // Only the style flags come back. The restored flags show in colors and background at the
        // next onChanged2 call, because nothing is reapplied here.
        super.onRestoreInstanceState(ss.getSuperState());

        okStyle = ss.okStyle;
        actionStyle = ss.actionStyle;
        cancelStyle = ss.cancelStyle;
        transparentStyle = ss.transparentStyle;
        hasBorder = ss.hasBorder;
        hasRound = ss.hasRound;
        hasGradient = ss.hasGradient;
        skipTextColor = ss.skipTextColor;
        skipTypeface = ss.skipTypeface;
        hasFill = ss.hasFill;
        skipBackground = ss.skipBackground;
        autoSize = ss.autoSize;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Wraps the superclass state so the Button's own state is restored along with the flags.
        final SavedState ss = new SavedState(superState);
        ss.okStyle = okStyle;
        ss.actionStyle = actionStyle;
        ss.cancelStyle = cancelStyle;
        ss.transparentStyle = transparentStyle;
        ss.hasBorder = hasBorder;
        ss.hasRound = hasRound;
        ss.hasGradient = hasGradient;
        ss.skipTextColor = skipTextColor;
        ss.skipTypeface = skipTypeface;
        ss.hasFill = hasFill;
        ss.skipBackground = skipBackground;
        ss.autoSize = autoSize;
        return ss;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size refits the text to the new bounds.
        if (isAutoSize()) autoSizeText(w, h);
    }

    /**
     * Carries the style flags across save and restore; placement flags are left out because
     * onAttachedToWindow finds them again.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        public boolean okStyle;
        public boolean actionStyle;
        public boolean cancelStyle;
        public boolean transparentStyle;
        public boolean hasBorder;
        public boolean hasRound;
        public boolean hasGradient;
        public boolean skipTextColor;
        public boolean skipTypeface;
        public boolean hasFill;
        public boolean skipBackground;
        public boolean autoSize;

        SavedState(Parcelable superState) {
            super(superState);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
        /**
         * Must read fields in exactly the order writeExtra writes them, because the parcel is read
         * back by position.
         */
        @Override
        protected void readExtra(Parcel in) {
            okStyle = ParcelUtils.readBoolean(in, false);
            actionStyle = ParcelUtils.readBoolean(in, false);
            cancelStyle = ParcelUtils.readBoolean(in, false);
            transparentStyle = ParcelUtils.readBoolean(in, false);
            hasBorder = ParcelUtils.readBoolean(in, false);
            hasRound = ParcelUtils.readBoolean(in, false);
            hasGradient = ParcelUtils.readBoolean(in, false);
            skipTextColor = ParcelUtils.readBoolean(in, false);
            skipTypeface = ParcelUtils.readBoolean(in, false);
            hasFill = ParcelUtils.readBoolean(in, false);
            skipBackground = ParcelUtils.readBoolean(in, false);
            autoSize = ParcelUtils.readBoolean(in, false);
        }
        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeBooleanObject(out, okStyle);
            ParcelUtils.writeBooleanObject(out, actionStyle);
            ParcelUtils.writeBooleanObject(out, cancelStyle);
            ParcelUtils.writeBooleanObject(out, transparentStyle);
            ParcelUtils.writeBooleanObject(out, hasBorder);
            ParcelUtils.writeBooleanObject(out, hasRound);
            ParcelUtils.writeBooleanObject(out, hasGradient);
            ParcelUtils.writeBooleanObject(out, skipTextColor);
            ParcelUtils.writeBooleanObject(out, skipTypeface);
            ParcelUtils.writeBooleanObject(out, hasFill);
            ParcelUtils.writeBooleanObject(out, skipBackground);
            ParcelUtils.writeBooleanObject(out, autoSize);
        }
        /**
         * Android uses CREATOR to rebuild this state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    public boolean isAutoSize() {
        return autoSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onChanged2(ThemeController controller) {
        controller.getPalette();
        CalendarColorSet calColor = controller.getTheme();
        Typeface typeface = controller.getTypeface();

        // Horizontal scrolling keeps the label on one line rather than wrapping it.
        setHorizontallyScrolling(true);
        setIncludeFontPadding(false);
        getPaint().setSubpixelText(true);
        // With skipTypeface, a typeface set elsewhere is kept. When it is off, setTypeface here
        // also refits the text if autoSize is on.
        if (!skipTypeface) {
            setTypeface(typeface);
            FontInfo info = controller.getFontSet();
            if (info != null) {
                getPaint().setFakeBoldText(info.bold);
            }
        }
        if (!skipTextColor) {
            Integer borderColor = resolveBorderColor(calColor);
            Integer textColor = resolveTextColor(calColor);
            Integer pressedTextColor = resolvePressedTextColor(calColor);

            // Disabled uses the text color at alpha 127, about half opacity, so 0xFF336699 becomes
            // 0x7F336699. Pressed and selected share the pressed color.
            ColorStateList colorList = new ColorStateList(new int[][]{
                    STATES_NORMAL,
                    STATES_SELECTED,
                    STATES_PRESSED,
                    STATES_DISABLED
            }, new int[]{
                    textColor,
                    pressedTextColor,
                    pressedTextColor,
                    Color.argb(127, Color.red(textColor), Color.green(textColor), Color.blue(textColor))
            });

            setTextColor(colorList);
        }
        // The background is rebuilt on each onChanged2 call from the style flags, placement, any
        // explicit colors and width, and the draw options.
        if (!skipBackground) {
            setBackgroundDrawable(EventDrawables.buildMarkDrawable(
                    getContext(), controller, null, backgroundColor, borderColor, borderWidth, false, getColorType(), getTransparentType(), hasBorder, hasRound, hasGradient, hasFill));
        }

        // Compound drawables that listen for changes get the same controller, so icons match the
        // text colors.
        Drawable[] drawables = getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable instanceof ChangeListener) {
                ((ChangeListener)drawable).onChanged2(controller);
            }
        }
    }

    /**
     * All three flags are cleared first, so at most one stays set. Colors change only at the next
     * onChanged2 call, because the flags are read there.
     */
    public void setButtonType(ButtonType type) {
        okStyle = false;
        actionStyle = false;
        cancelStyle = false;
        switch (type) {
        case OK:
            okStyle = true;
            break;
        case ACTION:
            actionStyle = true;
            break;
        case CANCEL:
            cancelStyle = true;
            break;
        default:
            break;
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Refits on each text change; before layout the size is 0 and autoSizeText returns at
        // once.
        if (isAutoSize()) autoSizeText(getWidth(), getHeight());
    }

    @Override
    public void setTextSize(float size) {
        // A size with no unit is taken as sp, as in TextView.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // The first call applies the size directly. With auto-size on, after a base is cached, the
        // size is only recorded as the new base, and autoSizeText decides what is shown.
        if (!isAutoSize() || !(getTag(TagKeys.textSizeTag) instanceof Float)) {
            super.setTextSize(unit, size);
        }
        // The request is stored as the new base in pixels, so 14 sp at a scaled density of 2.0 is
        // cached as 28 px before the refit.
        setTag(TagKeys.textSizeTag, TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
        if (isAutoSize()) autoSizeText(getWidth(), getHeight());
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        // A new typeface changes the text width, so the fit is redone.
        if (isAutoSize()) autoSizeText(getWidth(), getHeight());
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        if (isAutoSize()) autoSizeText(getWidth(), getHeight());
    }

}
