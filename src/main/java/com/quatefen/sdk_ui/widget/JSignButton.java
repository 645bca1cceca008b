/*
 * A button whose background is a marker drawable built from four XML indicator attributes: shape
 * style, mark type, outline flag and shadow flag. initView reads these attributes and then applies
 * the current theme controller at once. Each later onChanged2 rebuilds the drawable from the same
 * values. The four values survive save and restore through SavedState, and getMarkShape maps the
 * stored mark type to a MarkerShape.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import calendar2.CalendarStyleables;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.theme.ThemeManager;
import app.theme.ThemeController;

import calendar.model.MarkerShape;

import app.icon.EventDrawables;

import app.util.ParcelUtils;

public class JSignButton extends JButton {
    /**
     * Passed unchanged to EventDrawables.buildTimeDrawable together with markType; 0 when the
     * attribute is absent.
     */
    protected int shapeStyle;
    protected int markType;
    protected boolean outlined;
    protected boolean shadowed;

    public JSignButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JSignButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyle){
        // Attributes must be read before the theme is applied, because onChanged2 builds the
        // drawable from the fields they fill.
        readAttributes(context, attrs);
        onChanged2(ThemeManager.getInstance().getController());
    }

    public MarkerShape getMarkShape() {
        // Codes 1 to 5 map to shapes; every other value, including the default 0, gives NONE.
        switch(markType) {
            case 1: return MarkerShape.CIRCLE;
            case 2: return MarkerShape.ROUND_BOX;
            case 3: return MarkerShape.BOX;
            case 4: return MarkerShape.TRIANGLE;
            case 5: return MarkerShape.DOWN_TRIANGLE;
            default: return MarkerShape.NONE;
        }
    }

    @Override
    protected void readAttributes(Context context, AttributeSet attrs) {
        // Superclass attributes are read first; a null attribute set then leaves the four fields
        // unchanged.
        super.readAttributes(context, attrs);
        if(attrs==null) return;
        TypedArray ta = null;
        try{
            ta = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarIndicator);
            shapeStyle = ta.getInt(CalendarStyleables.indicatorShapeStyle, 0);
            markType = ta.getInt(CalendarStyleables.indicatorMarkType, 0);
            outlined = ta.getBoolean(CalendarStyleables.indicatorOutlined, false);
            shadowed = ta.getBoolean(CalendarStyleables.indicatorShadowed, false);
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
        // Restoring only assigns the fields; the background drawable reflects them from the next
        // onChanged2 call.
        shapeStyle = dstate.shapeStyle;
        markType = dstate.markType;
        outlined = dstate.outlined;
        shadowed = dstate.shadowed;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        state.shapeStyle = shapeStyle;
        state.markType = markType;
        state.outlined = outlined;
        state.shadowed = shadowed;
        return state;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onChanged2(ThemeController object) {
        // The superclass does its own theme work before the background is replaced with a freshly
        // built drawable.
        super.onChanged2(object);

        setBackgroundDrawable(EventDrawables.buildTimeDrawable(this.getContext(), object, null, markType, this.shapeStyle, this.outlined, this.shadowed));
    }

    /**
     * Fields are written and read in the order shapeStyle, markType, outlined, shadowed, and both
     * sides must keep that order.
     */
    protected static class SavedState extends ViewSavedState {
        public int shapeStyle;
        public int markType;
        public boolean outlined;
        public boolean shadowed;

        SavedState(Parcelable state) {
            super(state);
        }

        SavedState(Parcel parcel) {
            super(parcel, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel parcel) {
            // Missing values fall back to 0 and false, matching the attribute defaults.
            shapeStyle = ParcelUtils.readIntOrDefault(parcel, 0);
            markType = ParcelUtils.readIntOrDefault(parcel, 0);
            outlined = ParcelUtils.readBoolean(parcel, false);
            shadowed = ParcelUtils.readBoolean(parcel, false);
        }

        @Override
        protected void writeExtra(Parcel parcel, int flags) {
            ParcelUtils.writeIntegerObject(parcel, shapeStyle);
            ParcelUtils.writeIntegerObject(parcel, markType);
            ParcelUtils.writeBooleanObject(parcel, outlined);
            ParcelUtils.writeBooleanObject(parcel, shadowed);
        }

        /**
         * Android rebuilds this state from a Parcel through this public static CREATOR field.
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
