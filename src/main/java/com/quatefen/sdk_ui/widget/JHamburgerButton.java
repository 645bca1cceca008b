/*
 * A JButton whose background is a small icon preview built from four layout attributes: size,
 * shape, an animated flag and a rounded flag. initView reads them and then applies the global
 * theme. Each later onChanged2 rebuilds the background from the same four values and the given
 * theme. The values go into a ViewSavedState so they survive view recreation.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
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
 * ハンバーガーボタン
 */
public class JHamburgerButton extends JButton {

    public JHamburgerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This constructor takes a defStyle. Attributes are read in initView.
     */
    public JHamburgerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
        // Reading comes first because onChanged2 builds the background from these fields, which
        // would otherwise still hold 0 and false.
        onChanged2(ThemeManager.getInstance().getController());
    }

    @Override
    protected void readAttributes(Context context, AttributeSet attrs) {
        super.readAttributes(context, attrs);
        if(attrs == null) {
            return;
        }

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarIndicator);
            // Missing attributes leave both integers at 0 and both flags false; the integers go to
            // EventDrawables unchanged.
            this.shape = a.getInt(CalendarStyleables.attrHamburgerShape, 0);
            this.size = a.getInt(CalendarStyleables.attrHamburgerSize, 0);
            this.animated = a.getBoolean(CalendarStyleables.attrHamburgerAnimated, false);
            this.rounded = a.getBoolean(CalendarStyleables.attrHamburgerRounded, false);
        } finally {
            if(a != null) {
                a.recycle();
            }
        }
    }

    /**
     * アイコンサイズ
     */
    protected int size;

    /**
     * 形状
     */
    protected int shape;

    /**
     * アニメーション
     */
    protected boolean animated;

    /**
     * ラウンド付け
     */
    protected boolean rounded;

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
        super.onRestoreInstanceState(savedState.getSuperState());
        // Restored values change the drawing only at the next onChanged2, which rebuilds the
        // background.
        this.shape = savedState.shape;
        this.size = savedState.size;
        this.animated = savedState.animated;
        this.rounded = savedState.rounded;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.shape = this.shape;
        myState.size = this.size;
        myState.animated = this.animated;
        myState.rounded = this.rounded;
        return myState;
    }

    /**
     * The parcel holds the JButton super state, then shape, size, animated and rounded in that
     * order. readExtra must read them in the order writeExtra writes them.
     */
    protected static class SavedState extends ViewSavedState {

        public int shape;
        public int size;
        public boolean animated;
        public boolean rounded;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel source) {
            this.shape = ParcelUtils.readIntOrDefault(source, 0);
            this.size = ParcelUtils.readIntOrDefault(source, 0);
            this.animated = ParcelUtils.readBoolean(source, false);
            this.rounded = ParcelUtils.readBoolean(source, false);
        }

        @Override
        protected void writeExtra(Parcel dest, int flags) {
            // The int and boolean fields are boxed into the object writers here, while readExtra
            // reads them back with 0 and false as the second argument.
            ParcelUtils.writeIntegerObject(dest, this.shape);
            ParcelUtils.writeIntegerObject(dest, this.size);
            ParcelUtils.writeBooleanObject(dest, this.animated);
            ParcelUtils.writeBooleanObject(dest, this.rounded);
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
        // Super runs first so the background set below replaces any background JButton applies.
        super.onChanged2(design);

        // The preview drawable is built anew on every theme change rather than updated in place.
        setBackgroundDrawable(EventDrawables.buildSmallPreview(getContext(), design, null, size, shape, animated, rounded));
    }
}
