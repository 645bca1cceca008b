/*
 * A LinearLayout-based container whose background follows the current theme controller. When
 * onChanged2 receives a controller, it first stores it with setDesign. It then installs one of
 * three backgrounds: a fixed layout resource when a source is active, the existing background
 * drawable if that drawable listens for theme changes, or a solid color from resolveBackColor.
 * getDefaultColor runs the stored design through the same color logic, so the latest controller
 * passed to onChanged2 also decides the default color. Four integers travel through SavedState
 * across save and restore.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import calendar2.CalendarCellLayoutIds;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.theme.ThemeController;

import app.astro.ChangeListener;

import app.astro.CalendarColors;

import app.util.ParcelUtils;

/**
 * テーマ変更対応版の再描画LinearLayout
 */
public class JRefillThemeLayout extends AbstractRefillLinearLayout {
    private static final String TAG = JRefillThemeLayout.class.getSimpleName();

    private int savedInt1 = 0;
    private int savedInt2 = 0;
    private int savedInt3 = 0;
    private int savedInt4 = 0;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性
     */
    public JRefillThemeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public JRefillThemeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * バックカラーを返す
     */
    protected int resolveBackColor(ThemeController controller) {
        // A null controller falls back to the stored design for both the palette and the alpha
        // lookup below, so a stored design must exist whenever null is passed.
        ColorSet theme = (controller == null ? getDesign().getPalette() : controller.getPalette()).getColorSet();
        Integer transparency = (controller == null ? getDesign() : controller).getDefaultId();
        // A non-null getDefaultId result is applied to back_color through
        // CalendarColors.withAlpha; null leaves the palette color unchanged.
        if(transparency != null) {
            return CalendarColors.withAlpha(theme.back_color, transparency);
        }
        return theme.back_color;
    }

    @Override
    protected int getDefaultColor() {
        return resolveBackColor(getDesign());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not built by this class, such as null or a state produced by the superclass
        // alone, go straight to the superclass.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState dstate = (SavedState)state;
        // The wrapped parent state is handed back first, so the superclass receives exactly what
        // its own onSaveInstanceState produced.
        super.onRestoreInstanceState(dstate.getSuperState());
        savedInt1 = dstate.savedInt1;
        savedInt2 = dstate.savedInt2;
        savedInt3 = dstate.savedInt3;
        savedInt4 = dstate.savedInt4;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.savedInt1 = savedInt1;
        state.savedInt2 = savedInt2;
        state.savedInt3 = savedInt3;
        state.savedInt4 = savedInt4;
        return state;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onChanged2(ThemeController object) {
        // Stored before a background is chosen, so later getDefaultColor calls resolve colors from
        // this controller.
        setDesign(object);
        // An active source takes priority: the background becomes the fixed cell layout resource,
        // and no color is derived from the palette.
        if(object.hasActiveSource()) {
            // 背景画像を変更
            setBackgroundResource(CalendarCellLayoutIds.calendarCellLayout);
        } else {
            Drawable back = getBackground();
            // A background drawable that listens for theme changes keeps its instance and updates
            // itself; any other background is replaced by a solid color.
            if (back instanceof ChangeListener) {
                // 背景Drawableに通知
                ((ChangeListener) back).onChanged2(object);
            } else {
                // 背景色を変更
                setBackgroundColor(resolveBackColor(object));
            }
        }
    }


    /**
     * Parcelable state holder whose four integers are written by writeExtra and read back by
     * readExtra in the same order, so reordering one side without the other would swap values.
     */
    protected static class SavedState extends ViewSavedState {
        public int savedInt1;
        public int savedInt2;
        public int savedInt3;
        public int savedInt4;

        SavedState(Parcelable state) {
            super(state);
        }

        SavedState(Parcel parcel) {
            super(parcel, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel parcel) {
            // Each read passes 0 as the default to ParcelUtils.readIntOrDefault.
            savedInt1 = ParcelUtils.readIntOrDefault(parcel, 0);
            savedInt2 = ParcelUtils.readIntOrDefault(parcel, 0);
            savedInt3 = ParcelUtils.readIntOrDefault(parcel, 0);
            savedInt4 = ParcelUtils.readIntOrDefault(parcel, 0);
        }

        @Override
        protected void writeExtra(Parcel parcel, int flags) {
            ParcelUtils.writeIntegerObject(parcel, savedInt1);
            ParcelUtils.writeIntegerObject(parcel, savedInt2);
            ParcelUtils.writeIntegerObject(parcel, savedInt3);
            ParcelUtils.writeIntegerObject(parcel, savedInt4);
        }

        /**
         * Android rebuilds a Parcelable from this public static CREATOR field, which routes to the
         * Parcel constructor.
         */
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
    }
}
