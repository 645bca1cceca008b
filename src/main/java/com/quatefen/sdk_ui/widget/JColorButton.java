/*
 * A button whose background is a color-mark drawable, rebuilt on every theme change. The fill is
 * chosen in this order: an explicit color first, then a palette index in colorCode, and, when
 * neither is set, the theme's title color. cornerRadius sets the rounding. The setters keep color
 * and colorCode from both being set and redraw at once. All three values are kept across
 * instance-state saving.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import calendar2.CalendarStyleables;

import app.util.ParcelUtils;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.astro.CalendarColors;

import app.icon.EventDrawables;

import app.theme.ThemeController;
import app.theme.ThemeManager;

public class JColorButton extends JButton {

    /**
     * Index into the palette's title colors. Null unless set by setColorCode or restored.
     */
    protected Integer colorCode;
    /**
     * Explicit fill color, checked before colorCode.
     */
    protected Integer color;
    /**
     * Corner radius passed to the drawable builder.
     */
    protected Integer cornerRadius;

    public JColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyle) {
        // The parent's attributes are read first, then the radius attribute.
        readAttributes(context, attrs);

        // Default when no attributes are given: 10. With attributes present but no radius value,
        // the styled default of 12 applies instead.
        this.cornerRadius = 10;
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarTint);
                this.cornerRadius = a.getInteger(CalendarStyleables.attrIndexU, 12);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
        // Unless color or colorCode is already set, this first background uses the theme's title
        // color.
        onChanged2(ThemeManager.getInstance().getController());
    }

    /**
     * Like setColor, but it also replaces the radius before the single redraw.
     */
    public void setColorWithRadius(int color, int cornarRadius) {
        this.color = color;
        this.colorCode = null;
        this.cornerRadius = cornarRadius;
        onChanged2(ThemeManager.getInstance().getController());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        // Both color fields are taken as saved, nulls included, so the fill source matches the
        // saved one.
        this.colorCode = saved.colorCode;
        this.color = saved.color;
        // The background is rebuilt from the restored state.
        this.cornerRadius = saved.cornerRadius;
        onChanged2(ThemeManager.getInstance().getController());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState saved = new SavedState(superState);
        saved.colorCode = this.colorCode;
        saved.color = this.color;
        saved.cornerRadius = cornerRadius;
        return saved;
    }

    @Override
    public void onChanged2(ThemeController controller) {
        // The parent's theming runs first, and the background below is set after it.
        super.onChanged2(controller);
        if (this.color != null) {
            ColorSet theme = controller.getTheme();

            Drawable drawable = EventDrawables.buildColorMarkDrawable(getContext(), null, null,
                    false, this.color, theme.line_color, this.cornerRadius);
            setBackgroundDrawable(drawable);
        } else if (this.colorCode == null) {
            ColorSet theme = controller.getTheme();

            Drawable drawable = EventDrawables.buildColorMarkDrawable(getContext(), null, null,
                    false, theme.title_color, theme.line_color, this.cornerRadius);
            setBackgroundDrawable(drawable);
        } else {
            // This branch takes the line color from the palette's own color set rather than from
            // controller.getTheme().
            CalendarColors palette = controller.getPalette();
            ColorSet theme = palette.getColorSet();

            Drawable drawable = EventDrawables.buildColorMarkDrawable(getContext(), null, null,
                    false, palette.getTitleColorByIndex(this.colorCode), theme.line_color, this.cornerRadius);
            setBackgroundDrawable(drawable);
        }
    }

    /**
     * Clears colorCode so the explicit color is the only source, then redraws right away.
     */
    public void setColor(int color) {
        this.color = color;
        this.colorCode = null;
        onChanged2(ThemeManager.getInstance().getController());
    }

    /**
     * Clears color, because onChanged2 checks color first and would otherwise keep using it.
     */
    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
        this.color = null;
        onChanged2(ThemeManager.getInstance().getController());
    }

    /**
     * The fields are Integer so an unset value can be carried as null. The read order must match
     * the write order.
     */
    protected static class SavedState extends ViewSavedState {

        public Integer colorCode;
        public Integer color;
        public Integer cornerRadius;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        protected void readExtra(Parcel in) {
            this.colorCode = ParcelUtils.readIntegerObject(in);
            this.color = ParcelUtils.readIntegerObject(in);
            this.cornerRadius = ParcelUtils.readIntegerObject(in);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeIntegerObject(out, this.colorCode);
            ParcelUtils.writeIntegerObject(out, this.color);
            ParcelUtils.writeIntegerObject(out, this.cornerRadius);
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
