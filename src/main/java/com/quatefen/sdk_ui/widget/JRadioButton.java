/*
 * A radio button that takes its typeface, text color, fake bold setting and button drawable from
 * the current theme. Construction reads the useAltDrawable XML attribute first and then calls
 * onChanged2, so the first drawable already reflects that flag. Each later theme change calls
 * onChanged2 again to rebuild the look. The flag is kept across configuration changes through
 * SavedState.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import calendar2.CalendarStyleables;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.astro.ChangeListener;
import app.icon.EventDrawables;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.ParcelUtils;

/**
 * テーマ対応のRadioButton。
 * <p>{@link ChangeListener}をサポートします。</p>
 */
public class JRadioButton extends RadioButton implements ChangeListener {
    /** ボタン描画を切り替え */
    private boolean useAltDrawable = false;

    public JRadioButton(Context context, AttributeSet attrs) {
        // Passes the platform radioButtonStyle as the default style attribute, as the platform
        // RadioButton does.
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public JRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after the superclass constructor, when useAltDrawable still holds its default of
        // false.
        initAttributes(context, attrs, defStyle);
    }

    /**
     * View初期化時の属性処理。
     * @param context コンテキスト
     * @param attrs 属性情報
     * @param defStyle デフォルトスタイル
     */
    protected void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // 属性の処理
        readAttributes(context, attrs);

        // 状態を更新
        onChanged2(ThemeManager.getInstance().getController());
    }

    /**
     * 属性の処理を行います。
     *
     * @param context コンテキスト
     * @param attrs 属性の定義対象
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        // 属性がなければ処理しない
        if(attrs == null) {
            // Without attributes useAltDrawable stays false, so the default toggle drawable is
            // used.
            return;
        }
        // 属性の定義
        int[] attributes = CalendarStyleables.styleableCalendarBadgeAlt;
        TypedArray a = null;
        try {
            // 属性の読み込みを行う
            a = context.obtainStyledAttributes(attrs, attributes);

            // UseAltDrawable
            this.useAltDrawable = a.getBoolean(CalendarStyleables.attrIndexUseAltDrawable, false);
        } finally {
            // The TypedArray is recycled in the finally block even if reading fails.
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * 状態を復元します。
     * @param state 保存した状態
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState savedState = (SavedState) state;
        // The superclass state is unwrapped and restored before the flag is set.
        super.onRestoreInstanceState(savedState.getSuperState());

        // Only the flag is set here; the button drawable follows it the next time onChanged2
        // builds one.
        this.useAltDrawable = savedState.useAltDrawable;
    }
    /**
     * クラス固有の状態を保存します。
     * @return 状態を保持したParcelable
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(state);

        savedState.useAltDrawable = this.useAltDrawable;

        return savedState;
    }

    @Override
    public void onChanged2(ThemeController theme) {
        theme.getPalette();
        ColorSet colorSet = theme.getTheme();
        Typeface typeface = theme.getTypeface();
        // Turns font padding off, applies the theme typeface and turns on subpixel text; fake bold
        // is set only when the theme provides a font set, otherwise the paint keeps its current
        // setting.
        this.setIncludeFontPadding(false);
        this.setTypeface(typeface);
        this.getPaint().setSubpixelText(true);
        FontInfo fontInfo = theme.getFontSet();
        if (fontInfo != null) {
            this.getPaint().setFakeBoldText(fontInfo.bold);
        }
        // The label uses the theme title color.
        this.setTextColor(colorSet.title_color);
        // useAltDrawable chooses between the alternate toggle drawable and the default one, and
        // both are built from the current theme.
        if (this.useAltDrawable) {
            this.setButtonDrawable(EventDrawables.buildToggleDrawable(getContext(), theme,
                    null,
                    4, 4, 4, 0));
        } else {
            this.setButtonDrawable(EventDrawables.buildToggleDrawableDefault(getContext(), theme,
                    null));
        }
    }

    protected static class SavedState extends ViewSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public boolean useAltDrawable;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void readExtra(Parcel in) {
            // Reads the single flag written by writeExtra and falls back to false when it is
            // missing.
            this.useAltDrawable = ParcelUtils.readBoolean(in, false);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void writeExtra(Parcel dest, int flags) {
            ParcelUtils.writeBooleanObject(dest, this.useAltDrawable);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
    }
}
