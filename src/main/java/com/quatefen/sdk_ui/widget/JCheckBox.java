/*
 * A check box that follows the theme. At construction and on every theme change it applies the
 * controller's typeface, bold setting and title color. Unless a custom drawable was set, it also
 * picks a check drawable sized by the large and compact flags. compact comes from a styled
 * attribute. setCustomButton either swaps in a drawable built from a given color set or goes back
 * to the themed one. The three flags are saved and restored with the view state.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import calendar2.CalendarStyleables;

import app.util.ParcelUtils;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.astro.ChangeListener;

import app.icon.EventDrawables;

import app.theme.CalendarColorSet;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;

public class JCheckBox extends CheckBox implements ChangeListener {

    /**
     * Read from the styled attribute. Selects the smaller themed drawable.
     */
    private boolean compact = false;
    /**
     * While true, onChanged2 leaves the button drawable as it is.
     */
    private boolean customDrawable = false;
    /**
     * Takes priority over compact. Set here only by restoring saved state.
     */
    private boolean large = false;

    public JCheckBox(Context context) {
        this(context, null);
    }

    public JCheckBox(Context context, AttributeSet attrs) {
        // Uses the platform check box style as the default style attribute.
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public JCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after the CheckBox constructor, so the attributes and theme apply on top of the
        // base styling.
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // compact must be read before the theme is applied, because onChanged2 picks the drawable
        // size from it.
        readStyleAttributes(context, attrs);
        onChanged2(ThemeManager.getInstance().getController());
    }

    protected void readStyleAttributes(Context context, AttributeSet attrs) {
        // Without attributes, compact keeps its false default.
        if (attrs == null) {
            return;
        }
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCheckBox);
            this.compact = a.getBoolean(CalendarStyleables.attrIndexS, false);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setCustomButton(boolean custom, CalendarColorSet controller, float cornerRadius) {
        this.customDrawable = custom;
        if (custom) {
            // Built from the given color set and radius. Later theme changes keep it, because
            // customDrawable stays true.
            setButtonDrawable(EventDrawables.buildThemeDrawable(getContext(), null, controller, cornerRadius));
        } else {
            // Turning custom off rebuilds the themed drawable at once from the current controller.
            onChanged2(ThemeManager.getInstance().getController());
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        this.compact = saved.compact;
        this.large = saved.large;
        // The restored flags change no drawable here. They take effect at the next onChanged2
        // call.
        this.customDrawable = saved.customButton;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.compact = this.compact;
        ss.customButton = this.customDrawable;
        ss.large = this.large;
        return ss;
    }

    @Override
    public void onChanged2(ThemeController controller) {
        controller.getPalette();
        ColorSet theme = controller.getTheme();
        Typeface tf = controller.getTypeface();

        setIncludeFontPadding(false);
        setTypeface(tf);
        getPaint().setSubpixelText(true);
        FontInfo fontSet = controller.getFontSet();
        // The bold flag is set only when the controller has a font set. Otherwise the paint keeps
        // its current fake-bold state.
        if (fontSet != null) {
            getPaint().setFakeBoldText(fontSet.bold);
        }
        setTextColor(theme.title_color);
        if (!this.customDrawable) {
            // When both flags are set, large wins, then compact, then the default checkable.
            if (this.large) {
                setButtonDrawable(EventDrawables.buildCheckableDrawable(getContext(), controller, null, 12, 12, 12, 12));
            } else if (this.compact) {
                setButtonDrawable(EventDrawables.buildCheckableDrawable(getContext(), controller, null, 7, 7, 7, 7));
            } else {
                setButtonDrawable(EventDrawables.createDefaultCheckable(getContext(), controller, null));
            }
        }
    }

    /**
     * The three flags are written after the parent state in the order compact, customButton,
     * large, and read back in that same order.
     */
    protected static class SavedState extends ViewSavedState {

        public boolean compact;
        public boolean customButton;
        public boolean large;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        protected void readExtra(Parcel in) {
            // false is the fallback for each value read.
            this.compact = ParcelUtils.readBoolean(in, false);
            this.customButton = ParcelUtils.readBoolean(in, false);
            this.large = ParcelUtils.readBoolean(in, false);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeBooleanObject(out, this.compact);
            ParcelUtils.writeBooleanObject(out, this.customButton);
            ParcelUtils.writeBooleanObject(out, this.large);
        }

        /**
         * Needed by Android's Parcelable contract to rebuild a SavedState from a Parcel.
         */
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

        /**
         * Passes this class's loader to ViewSavedState along with the parcel.
         */
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
    }
}
