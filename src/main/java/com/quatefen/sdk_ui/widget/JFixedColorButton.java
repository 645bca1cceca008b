/*
 * A JButton whose text color and background can be pinned by two layout attributes. readAttributes
 * stores each color as an Integer, or null when the attribute is absent. onChanged2 lets JButton
 * handle the theme first and then reapplies any pinned color, so pinned values win on every theme
 * change. Both colors are saved and restored with the view state.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import calendar2.CalendarStyleables;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.icon.EventDrawables;

import app.util.ParcelUtils;

/**
 * 色替えが可能なボタン
 */
public class JFixedColorButton extends JButton {

    public JFixedColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JFixedColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyle) {
        // Attributes are read before the first onChanged2, so the pinned colors are known when the
        // global ThemeManager controller is first applied.
        readAttributes(context, attrs);
        onChanged2(ThemeManager.getInstance().getController());
    }

    /**
     * 属性の読み込み
     */
    @Override
    protected void readAttributes(Context context, AttributeSet attrs) {
        super.readAttributes(context, attrs);

        if (attrs == null) {
            return;
        }

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarTextStyle);
            // hasValue decides between null and a color, so the Color.WHITE fallback is never
            // stored; null means the color follows the theme.
            backgroundColor = a.hasValue(CalendarStyleables.attrFixedBackgroundColor) ? a.getColor(CalendarStyleables.attrFixedBackgroundColor, Color.WHITE) : null;
            textColor = a.hasValue(CalendarStyleables.attrFixedTextColor) ? a.getColor(CalendarStyleables.attrFixedTextColor, Color.WHITE) : null;
        } finally {
            if(a != null) {
                a.recycle();
            }
        }
    }

    /**
     * 背景色
     */
    protected Integer backgroundColor;
    /**
     * テキストの色
     */
    protected Integer textColor;

    /******************************************************************************
     * Instance恢復
     *****************************************************************************/

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        // Restored colors are not applied here; setTextColor and the background change happen at
        // the next onChanged2.
        super.onRestoreInstanceState(savedState.getSuperState());
        this.backgroundColor = savedState.backgroundColor;
        this.textColor = savedState.textColor;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.backgroundColor = this.backgroundColor;
        myState.textColor = this.textColor;
        return myState;
    }

    /**
     * The parcel holds the super state, then backgroundColor, then textColor. readExtra and
     * writeExtra must keep this same order, or the two values swap.
     */
    protected static class SavedState extends ViewSavedState {

        public Integer backgroundColor;
        public Integer textColor;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel source) {
            this.backgroundColor = ParcelUtils.readIntegerObject(source);
            this.textColor = ParcelUtils.readIntegerObject(source);
        }

        @Override
        protected void writeExtra(Parcel dest, int flags) {
            ParcelUtils.writeIntegerObject(dest, this.backgroundColor);
            ParcelUtils.writeIntegerObject(dest, this.textColor);
        }

        @SuppressWarnings("hiding")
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

    /******************************************************************************
     * テーマ連動
     *****************************************************************************/

    @Override
    public void onChanged2(ThemeController design) {
        // Super runs first so the pinned colors set below come last and are not replaced by
        // whatever JButton applies.
        super.onChanged2(design);

        if (textColor != null) {
            setTextColor(textColor);
        }
        if (backgroundColor != null) {
            // The pinned background color is passed into the small-mark drawable built for the
            // current design.
            setBackgroundDrawable(EventDrawables.buildSmallMarkDrawable(getContext(), design, null, backgroundColor));
        }
    }
}
