/*
 * A LinearLayout used as a tab panel whose background color follows theme changes. A boolean from
 * XML, read at construction and saved and restored with the view state, makes onChanged2 choose
 * between two colors. One is the theme's section color with the palette's alpha applied; the other
 * is the section color used unchanged. In both cases a missing section color falls back to the
 * header background color.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import calendar2.CalendarStyleables;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.theme.ThemeController;

import app.astro.ChangeListener;

import app.astro.CalendarColors;

import app.util.ParcelUtils;

/**
 * タブ用パネル
 */
public class JTabPanel extends LinearLayout implements ChangeListener {
    /**
     * Stays false when neither XML nor a saved state sets it.
     */
    private boolean reflectBgAlpha = false;

    public JTabPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public JTabPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    protected void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        parseAttributes(context, attrs);
    }

    protected void parseAttributes(Context context, AttributeSet attrs) {
        // A null attribute set leaves reflectBgAlpha false.
        if(attrs==null) return;
        TypedArray ta = null;
        try {
            // Read from the alternate footer styleable; the finally block recycles the TypedArray
            // even if reading throws.
            ta = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarFooterAlt);
            reflectBgAlpha = ta.getBoolean(CalendarStyleables.footerAltReflectBgAlpha, false);
        } finally {
            if(ta != null) {
                ta.recycle();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState dstate = (SavedState)state;
        super.onRestoreInstanceState(dstate.getSuperState());

        // The restored value replaces the one read from XML.
        reflectBgAlpha = dstate.reflectBgAlpha;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        state.reflectBgAlpha = reflectBgAlpha;

        return state;
    }

    public void setReflectBgAlpha(boolean reflect) {
        // Only stores the flag; the background is recomputed at the next onChanged2 call.
        this.reflectBgAlpha = reflect;
    }

    @Override
    public void onChanged2(ThemeController object) {
        CalendarColors palette = object.getPalette();
        ColorSet theme = object.getTheme();
        if (reflectBgAlpha) {
            Integer sectionBgColor = theme.section_back_color;
            // With no section color, the header color is used instead, with the palette alpha
            // applied here and without it in the else branch.
            if (sectionBgColor != null) {
                setBackgroundColor(CalendarColors.withAlpha(sectionBgColor, palette.getAlpha()));
            } else {
                setBackgroundColor(CalendarColors.withAlpha(theme.header_back_color, palette.getAlpha()));
            }
        } else {
            Integer sectionBgColor = theme.section_back_color;
            sectionBgColor = sectionBgColor != null ? sectionBgColor : theme.header_back_color;
            setBackgroundColor(sectionBgColor);
        }
    }

    /**
     * Saved state holding only reflectBgAlpha; Android rebuilds it from a Parcel through the
     * CREATOR field.
     */
    protected static class SavedState extends ViewSavedState {
        public boolean reflectBgAlpha;

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable state) {
            super(state);
        }

        SavedState(Parcel parcel) {
            super(parcel, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel parcel) {
            reflectBgAlpha = ParcelUtils.readBoolean(parcel, false);
        }

        @Override
        protected void writeExtra(Parcel parcel, int flags) {
            ParcelUtils.writeBooleanObject(parcel, reflectBgAlpha);
        }
    }
}
