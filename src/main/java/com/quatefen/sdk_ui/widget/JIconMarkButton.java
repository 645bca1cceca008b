/*
 * Draws a button whose background shows an event mark or an event icon, and hides the label while
 * either is set. setMark, setIcon, theme changes and state restore all go through onChanged2,
 * which rebuilds the background drawable from the current mark and icon and resets paintState.
 * onDraw then picks the text color by priority: mark first, then icon, then the theme button text
 * color. The mark and icon are kept across configuration changes through SavedState. The button
 * registers itself as the IconListener of the drawable it builds.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.icon.EventDrawables;
import app.icon.EventIconDrawable.IconListener;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.CompareUtils;
import app.util.ParcelUtils;

/**
 * アイコンとマークの描画に対応します。
 */
public class JIconMarkButton extends JButton implements IconListener {

    //region Fields
    /** マーク情報、アイコンより優先 */
    private EventMark mark = null;
    /** アイコン情報、最もプライオリティ低 */
    private EventIcon icon = null;
    /** 色の管理用フィールド */
    private int paintState = 0;
    //endregion

    //region Constructor
    public JIconMarkButton(Context context) {
        super(context);
    }

    public JIconMarkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JIconMarkButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    //endregion

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
        this.hasFill = true;
        this.skipBackground = true;
        this.skipTextColor = true;
        // Builds the first background from the current theme; mark and icon are still null here,
        // so the drawable starts with neither.
        onChanged2(ThemeManager.getInstance().getController());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Color 0 is fully transparent in ARGB, so the label vanishes while the mark or icon is
        // drawn as the background.
        if (mark != null) {
            setTextColor(0);
            paintState = 1;
        } else if (icon != null) {
            setTextColor(0);
            paintState = 2;
        } else if (paintState != 3) {
            Integer textColor = ThemeManager.getInstance().getPalette().getTheme().button_text_color;
            // A theme without a button text color falls back to black.
            if (textColor == null) {
                textColor = Color.BLACK;
            }
            setTextColor(textColor);
            paintState = 3;
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState savedState = (SavedState) state;
        // The superclass state is unwrapped and restored first, then mark and icon, and only then
        // is the background rebuilt so it shows the restored values.
        super.onRestoreInstanceState(savedState.getSuperState());
        this.icon = savedState.icon;
        this.mark = savedState.mark;
        onChanged2(ThemeManager.getInstance().getController());
    }
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        // Wraps the superclass state so onRestoreInstanceState can hand it back through
        // getSuperState.
        final SavedState savedState = new SavedState(state);
        savedState.icon = this.icon;
        savedState.mark = this.mark;
        return savedState;
    }

    @Override
    public void onChanged2(ThemeController theme) {
        super.onChanged2(theme);
        // With paintState at 0, the next onDraw reads the theme text color again when neither mark
        // nor icon is set.
        this.paintState = 0;
        // Passes this as the listener so the drawable can report back through onIconLoaded and
        // onMarkLoaded.
        this.setBackgroundDrawable(EventDrawables.buildEventMarkDrawable(getContext(), null, null, this.mark, this.icon, this));
    }

    /**
     * アイコンを設定します。
     * @param icon アイコン
     */
    public void setIcon(EventIcon icon) {
        this.icon = icon;
        // onChanged2 replaces the background; invalidate then runs onDraw, which switches the text
        // color to match the new icon.
        onChanged2(ThemeManager.getInstance().getController());
        invalidate();
    }

    /**
     * マークを設定します。
     * @param mark マーク
     */
    public void setMark(EventMark mark) {
        this.mark = mark;
        onChanged2(ThemeManager.getInstance().getController());
        invalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onIconLoaded(EventIcon loadedIcon, boolean fallback) {
        if (!fallback) {
            CompareUtils.objectsEqual(this.icon, loadedIcon);
        }
    }

    public EventIcon getIcon() {
        return icon;
    }

    public EventMark getMark() {
        return mark;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMarkLoaded(EventMark loadedMark, boolean fallback) {
        if (!fallback) {
            CompareUtils.objectsEqual(this.mark, loadedMark);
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


        public EventIcon icon;
        public EventMark mark;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void readExtra(Parcel in) {
            // Reads icon, then mark, in the same order writeExtra writes them; changing one order
            // without the other misreads the parcel.
            this.icon = (EventIcon) ParcelUtils.readParcelable(in, EventIcon.class.getClassLoader());
            this.mark = (EventMark) ParcelUtils.readParcelable(in, EventMark.class.getClassLoader());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void writeExtra(Parcel dest, int flags) {
            ParcelUtils.writeParcelable(dest, this.icon, flags);
            ParcelUtils.writeParcelable(dest, this.mark, flags);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
    }
}
