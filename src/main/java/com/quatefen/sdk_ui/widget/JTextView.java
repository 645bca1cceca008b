/*
 * A TextView that restyles itself whenever a ThemeController calls onChanged2, and that can
 * optionally refit its text size to its current bounds. XML attributes supply the color type and
 * the adjust flag. onChanged2 chooses the typeface, the text color and the line spacing from the
 * controller. When adjustText is on, size, text, text-size and typeface changes all route through
 * adjustTextSize. That method keeps the largest bounds seen and a base pixel size in view tags,
 * then asks ViewScaler.fitTextSize for the size to show. Only type and adjustText are carried
 * across instance-state save and restore.
 */
package com.quatefen.sdk_ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import calendar2.CalendarStyleables;
import calendar2.TagKeys;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.astro.ViewScaler;
import app.theme.FontInfo;
import app.theme.ThemeController;

import app.util.ParcelUtils;

/**
 * テーマ対応TextView
 *
 * <ul>
 *     <li>type：テキストの色種別(1または2)</li>
 *     <li>colorAlpha：テキストカラーのアルファ値</li>
 *     <li>colorType：テキストカラー種別</li>
 *      <ul>
 *          <li>1：基本の日付の文字色</li>
 *          <li>2：赤文字色</li>
 *          <li>3：青文字色</li>
 *      </ul>
 *     <li>adjustText：エレメントのレイアウトサイズによる文字サイズ変更の有無</li>
 * </ul>
 */
public class JTextView extends TextView implements ChangeListener {

    /** カラー種別 */
    private Integer type;
    /** フォントカラー */
    private Integer colorType;
    /** フォントアルファ */
    private Integer colorAlpha;
    /** フォントカラー指定 */
    private Integer color;
    /** サイズに応じて文字サイズを変更するかどうか */
    private boolean adjustText;

    /** 元の行間倍率 */
    private Float lineSpacingMultiplier;

    public JTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public JTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Constructor hook that subclasses can override; here it only reads XML attributes, and
     * defStyle is passed along but not used.
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
    }

    /**
     * A null attrs, as from the code-only constructor, leaves type null and adjustText false. A
     * type value other than 1 or 2, including the default 0, is ignored, so type stays null and
     * onChanged2 treats it as the normal title color. The TypedArray is recycled in finally, so it
     * is returned even if a read throws.
     */
    protected void readAttributes(final Context context, final AttributeSet attrs) {
        if(attrs == null) {
            return;
        }
        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarSelection);
            int typeAttr = ta.getInt(CalendarStyleables.textViewTypeIndex, 0);
            if(typeAttr == 1 || typeAttr == 2) {
                this.type = typeAttr;
            }
            adjustText = ta.getBoolean(CalendarStyleables.textViewAdjustTextIndex, false);

        }finally {
            if(ta != null) {
                ta.recycle();
            }
        }
    }

    /**
     * getLineSpacingMultiplier needs API 16, hence the TargetApi. The first call stores the view's
     * own multiplier. Later calls compare against that stored value, not against a value this
     * method set. The font set's multiplier is applied with zero extra spacing only when that
     * stored value is exactly 1.0, so a multiplier set in XML is left alone. A null argument
     * returns before anything is stored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void applyLineSpacing(ThemeController controller, Float lineSpacingMultiplier) {
        if (lineSpacingMultiplier == null) {
            return;
        }
        if (this.lineSpacingMultiplier == null) {
            this.lineSpacingMultiplier = getLineSpacingMultiplier();
        }
        if(this.lineSpacingMultiplier == 1.0f) {
            setLineSpacing(0.0f, controller.getFontSet().lineSpacingMultiplier);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not this SavedState, such as a plain TextView state, goes straight to
        // the superclass so restoration still works.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The saved colorType field carries the type field; colorType, colorAlpha and color
        // themselves are not restored.
        this.type = savedState.colorType;
        this.adjustText = savedState.adjustText;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.colorType = type;
        savedState.adjustText = adjustText;
        return savedState;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(isAdjustText()) {
            adjustTextSize(w, h);
        }
    }

    /**
     * Returns early while the view has no size yet or has no text. Each call raises the min width
     * and height tags to the largest bounds seen, so the view never shrinks below a size it once
     * had. The base size is taken from the current text size only the first time, so every later
     * fit starts from that base and not from an already fitted size. A null result from
     * fitTextSize leaves the displayed size unchanged.
     */
    protected void adjustTextSize(final int w, final int h) {
        if (w <= 0 || h <= 0) {
            // サイズ未確定時は無視
            return;
        }
        if (TextUtils.isEmpty(getText())) {
            // テキスト未指定時はサイズ調整しない
            return;
        }

        Object minWidth = getTag(TagKeys.minWidthKey);
        Object minHeight = getTag(TagKeys.minHeightKey);

        // Example: bounds 200x40 followed by 180x40 leave the min width at 200, while bounds
        // 220x40 raise it to 220.
        if(!(minWidth instanceof Integer) || ((Integer)minWidth).intValue() < w) {
            // 幅はonSizeChangedの最大値を保持する
            int minWidthValue = w;
            setMinWidth(minWidthValue);
            setTag(TagKeys.minWidthKey, minWidthValue);
        }
        if(!(minHeight instanceof Integer) || ((Integer)minHeight).intValue() < h) {
            // 高さはonSizeChangedの最大値を保持する
            int minHeightValue = h;
            setMinHeight(minHeightValue);
            setTag(TagKeys.minHeightKey, minHeightValue);
        }

        Float fontSize = null;
        Object sizeFactor = getTag(TagKeys.textSizeKey);
        if(sizeFactor instanceof Float) {
            fontSize = (Float)sizeFactor;
        }
        // The base is captured in pixels, which is the same unit setTextSize(int, float) stores.
        if(fontSize == null) {
            fontSize = super.getTextSize();
            setTag(TagKeys.textSizeKey, fontSize);
        }

        fontSize = ViewScaler.fitTextSize(this, fontSize, w, h);
        if(fontSize == null) {
            return;
        }
        // Calls super directly because this class's override would overwrite the base-size tag
        // with the fitted size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /** True for a text input type with the password, visible-password or web-password variation. */
    static boolean isPasswordInputType(int inputType) {
        // Masking keeps only the class and variation bits, so flags such as multi-line do not stop
        // a match. Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD |
        // TYPE_TEXT_FLAG_MULTI_LINE matches. A numeric password does not match, because its class
        // is TYPE_CLASS_NUMBER.
        int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }

    @Override
    public void onChanged2(ThemeController controller) {
        CalendarColors palette = controller.getPalette();
        ColorSet theme = controller.getTheme();
        Typeface typeFace   = controller.getTypeface();
        FontInfo fontInfo   = controller.getFontSet();

        int inputType = getInputType();
        setIncludeFontPadding(false);
        if (isPasswordInputType(inputType)) {
            // フォント設定をデフォルトフォントにする
            setTypeface(FontInfo.getDefaultTypeface());
        } else {
            // フォント設定をテーマフォントにする
            setTypeface(typeFace);
        }

        getPaint().setSubpixelText(true);
        if(fontInfo != null) {
            getPaint().setFakeBoldText(fontInfo.bold);
        }

        // Precedence: an explicit color wins outright. Otherwise type 1 or 2 uses the palette's
        // section text color, and null or 0 keeps the title color; any other type value also keeps
        // the title color set here.
        Integer currentColor = theme.title_color;
        if(this.color != null) {
            currentColor = this.color;
        } else {
            if(type == null || type == 0) {
                // 未指定色(通常の色)
                currentColor = theme.title_color;
            } else if(type == 1){
                currentColor = palette.getSectionTextColor();
            } else if(type == 2){
                currentColor = palette.getSectionTextColor();
            }
            // A colorType of 1, 2 or 3 replaces whatever the type step chose; other values leave
            // it as it is.
            if(colorType != null){
                if(colorType == 2) {
                    // 赤
                    currentColor = theme.day_number_color_red;
                } else if(colorType == 3) {
                    // 青
                    currentColor = theme.day_number_color_blue;
                } else if(colorType == 1){
                    // 基本の日付の文字色
                    currentColor = theme.day_number_color_base;
                }
            }
        }
        // Alpha is applied to whichever color was chosen, including an explicit color.
        if (colorAlpha != null) {
            currentColor = CalendarColors.withAlpha(currentColor, colorAlpha);
        }
        if (controller.getFontSet() != null && controller.getFontSet().lineSpacingMultiplier != null) {
            applyLineSpacing(controller, controller.getFontSet().lineSpacingMultiplier);
        }
        setTextColor(currentColor);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Refits after every text change. Before layout the width and height are 0, so
        // adjustTextSize returns without doing anything.
        super.setText(text, type);
        if(isAdjustText()) {
            adjustTextSize(getWidth(), getHeight());
        }
    }

    @Override
    public void setTextSize(float size) {
        // Routes through the two-argument overload so the base-size tag stays current; the unit is
        // SP, as with TextView's own one-argument method.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // With adjustText on and a base already recorded, the displayed size is not set directly
        // here. The new size becomes the base, and adjustTextSize sets the shown size from it.
        // Otherwise the size is applied normally and is still recorded.
        if(!isAdjustText() || !(getTag(TagKeys.textSizeKey) instanceof Float)) {
            super.setTextSize(unit, size);
        }
        // Stored in pixels. Example: 14 sp with a scaledDensity of 2.0 is stored as 28 px.
        setTag(TagKeys.textSizeKey, TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
        if(isAdjustText()) {
            adjustTextSize(getWidth(), getHeight());
        }
    }

    @Override
    public void setTypeface(Typeface typeface) {
        // A new typeface changes glyph widths, so the text is refit against the current bounds.
        super.setTypeface(typeface);
        if(isAdjustText()) {
            adjustTextSize(getWidth(), getHeight());
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int tyle) {
        super.setTypeface(typeface, tyle);
        if(isAdjustText()) {
            adjustTextSize(getWidth(), getHeight());
        }
    }

    /* アクセサ */

    public boolean isAdjustText() {
        return adjustText;
    }

    public void setAdjustText(boolean adjustText) {
        // Does not refit by itself; the next size, text or typeface change does.
        this.adjustText = adjustText;
    }

    public void setType(int type) {
        // Accepts any int, unlike the XML path, which keeps only 1 or 2. The new color shows after
        // the next onChanged2.
        this.type = type;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public void setColorAlpha(Integer colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    /**
     * 保存状態
     */
    protected static class SavedState extends ViewSavedState {

        /** カラー種別 */
        public Integer colorType;
        /** 文字サイズ自動調整の有無 */
        public boolean adjustText;

        /**
         * Holds the superclass state alongside the type and adjust flag written by writeExtra.
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            // Must read in the same order writeExtra writes: the nullable Integer first, then the
            // boolean, which defaults to false.
            colorType = ParcelUtils.readIntegerObject(in);
            adjustText = ParcelUtils.readBoolean(in, false);
        }

        @Override
        protected void writeExtra(Parcel dest, int flags) {
            ParcelUtils.writeIntegerObject(dest, colorType);
            ParcelUtils.writeBooleanObject(dest, adjustText);
        }

        /**
         * Parcelable requires this creator so the framework can rebuild the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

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
