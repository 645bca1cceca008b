/*
 * A LinearLayout base whose colours are resolved in this order: an explicitly set
 * CalendarColorSet, then a set ThemeController, then the controller held by the ThemeManager
 * singleton. A nullable colour is carried through a SavedState parcel so it survives view state
 * saving and restoring. Subclasses supply a default colour and can read XML attributes by
 * overriding applyAttributes, which both constructors reach through init.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quatefen.sdk_ui.util.IViewInstanceState;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.util.ParcelUtils;

/**
 * テーマ変更で塗り替え可能なLinearLayout実装の基底クラス.
 *
 */
abstract class AbstractRefillLinearLayout extends LinearLayout implements ChangeListener {

    /**
     * Per-view controller; while null, getDesign falls back to the ThemeManager instance's
     * controller.
     */
    private ThemeController design = null;

    /**
     * Explicit colour set; when non-null it takes priority over any theme in getColorSet and
     * getColorUtil.
     */
    private CalendarColorSet colorSet = null;

    protected static class SavedState extends IViewInstanceState.ViewSavedState {

        public Integer savedColor;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            // The parcel is read sequentially, so this must read exactly what writeExtra writes,
            // in the same order.
            savedColor = ParcelUtils.readIntegerObject(in);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeIntegerObject(out, savedColor);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state this class did not produce, such as the parent's own state, goes straight to
        // super and leaves savedColor as it was.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState)state;
        // The parent must receive its own wrapped state, not this SavedState.
        super.onRestoreInstanceState(savedState.getSuperState());
        this.savedColor = savedState.savedColor;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.savedColor = this.savedColor;
        return savedState;
    }

    /**
     * 状態保存・復元の対象となる色.
     */
    private Integer savedColor = null;

    public AbstractRefillLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The two-argument constructor passes 0 as defStyleAttr.
        init(context, attrs, 0);
    }

    public AbstractRefillLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Runs inside this class's constructor, before subclass field initialisers and constructor
     * bodies, so overrides of applyAttributes cannot rely on subclass fields being set yet.
     */
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        applyAttributes(context, attrs);
    }

    protected void applyAttributes(Context context, AttributeSet attrs) {

    }

    protected abstract int getDefaultColor();

    /**
     * 配色のセット.
     * @param colorSet 配色
     */
    public void setColorSet(CalendarColorSet colorSet) {
        this.colorSet = colorSet;
    }

    /**
     * テーマコントローラの設定.
     * @param design テーマコントローラ
     */
    public void setDesign(ThemeController design) {
        this.design = design;
    }

    /**
     * テーマコントローラの取得.
     * @return テーマコントローラ
     */
    protected ThemeController getDesign() {
        return this.design != null ? this.design : ThemeManager.getInstance().getController();
    }

    /**
     * 配色情報の取得.
     * @return テーマのColorSet
     */
    protected CalendarColorSet getColorSet() {
        if (colorSet != null) {
            return colorSet;
        }
        // If design is set, getDesign returns that same design, so a null theme stays null; if
        // design is null, the global controller's theme is used.
        CalendarColorSet theme = design != null ? design.getTheme() : null;
        return theme != null ? theme : getDesign().getTheme();
    }

    /**
     * 配色ユーティリティの取得.
     * @return テーマのCalendarColors
     */
    protected CalendarColors getColorUtil() {
        if (colorSet != null) {
            // A new CalendarColors is built on every call here, pairing the explicit set with the
            // resolved controller.
            return new CalendarColors(getDesign(), colorSet);
        }
        CalendarColors palette = design != null ? design.getPalette() : null;
        return palette != null ? palette : getDesign().getPalette();
    }

}
