/*
 * A LinearLayout that paints itself as a section background in response to theme changes. A
 * boolean from XML, read once at construction and kept across save and restore, picks between two
 * color rules in onChanged2. One rule applies the palette's alpha to the section color. The other
 * uses the section color as is and, when the active source is a ThemeStyleSource with a section
 * transparency percentage, turns that percentage into an alpha. Both rules fall back to the header
 * background color when the theme has no section color.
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
import app.theme.ThemeStyleSource;

import app.astro.ChangeListener;

import spec.CalendarOptions;

import app.util.ParcelUtils;

import app.astro.CalendarColors;

/**
 * セクション背景想定の表示領域
 */
public class JSectionView extends LinearLayout implements ChangeListener {

    /**
     * Selects the palette-alpha rule in onChanged2; stays false when neither an XML attribute nor
     * a saved state sets it.
     */
    private boolean reflectBgAlpha = false;

    public JSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    public JSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    protected void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        parseAttributes(context, attrs);
    }

    protected void parseAttributes(Context context, AttributeSet attrs) {
        // A null attribute set leaves reflectBgAlpha at false.
        if(attrs==null) return;
        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarFooter);
            reflectBgAlpha = ta.getBoolean(CalendarStyleables.footerReflectBgAlpha, false);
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

        // A restored value overrides whatever the XML attribute set at construction.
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
        // Only stores the flag; the background changes at the next onChanged2 call.
        this.reflectBgAlpha = reflect;
    }

    @Override
    public void onChanged2(ThemeController object) {
        CalendarColors palette = object.getPalette();
        ColorSet theme = object.getTheme();
        if (reflectBgAlpha) {
            Integer sectionBgColor = theme.section_back_color;
            // A null section color falls back to header_back_color in both branches.
            if (sectionBgColor != null) {
                setBackgroundColor(CalendarColors.withAlpha(sectionBgColor, palette.getAlpha()));
            } else {
                setBackgroundColor(CalendarColors.withAlpha(theme.header_back_color, palette.getAlpha()));
            }
        } else {
            Integer sectionBgColor = theme.section_back_color;
            int color = sectionBgColor != null ? sectionBgColor : theme.header_back_color;
            // The percentage transparency is consulted only in the non-reflecting branch, and only
            // when the active source is a ThemeStyleSource with non-null properties.
            if(object.hasActiveSource() && object.getActiveSource() instanceof ThemeStyleSource) {
                CalendarOptions options = ((ThemeStyleSource) object.getActiveSource()).getProperties();
                if(options != null && options.sectionTransparency != null) {
                    // Converts a percentage to a 0-255 alpha: 50 gives round(127.5) = 128 and 100
                    // gives 255. The modulo wraps results above 255, so 110 gives round(280.5) =
                    // 281, which becomes 25.
                    int transparency = Math.round(255f * options.sectionTransparency / 100);
                    transparency = transparency % 256;
                    color = CalendarColors.withAlpha(color, transparency);
                }
            }
            setBackgroundColor(color);
        }
    }

    /**
     * Saved state carrying only reflectBgAlpha, written and read as a single boolean through
     * ParcelUtils.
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
