/*
 * Measures a month grid whose height follows its row count, and can shrink that height to the last
 * row whose first cell is selected. The width caps are turned into padding before the page is
 * configured. The private MonthLayout is shared by onMeasure, setStartDayOfWeek and setYearMonth
 * under a lock on this view. The two setters request a new layout so the height is worked out
 * again. Only the two caps are kept when instance state is saved.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.util.ParcelUtils;

import app.calendar.view.MonthLayout;

import db.WeekDay;

public class JCalendarBody extends JCalendar {
    private static final String TAG = JCalendarBody.class.getSimpleName();

    /**
     * Upper bounds in pixels. Zero or below means no bound, and -1 is the starting value.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;
    /**
     * Filled in by onMeasure. While null, getCalendarWidth and getCalendarHeight defer to the base
     * class.
     */
    private Integer calendarWidth = null;
    private Integer calendarHeight = null;
    /**
     * When false, onMeasure trims unselected trailing rows and initPage turns off clicks on the
     * month layout.
     */
    private boolean autoHeight = true;

    /**
     * Month layout used for measuring, passed to configurePage on each measure pass.
     */
    private final MonthLayout calendarState = new MonthLayout();

    public JCalendarBody(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected int getCalendarHeight() {
        return calendarHeight != null ? calendarHeight : super.getCalendarHeight();
    }

    @Override
    protected int getCalendarWidth() {
        return calendarWidth != null ? calendarWidth : super.getCalendarWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Width beyond the cap becomes horizontal padding. With maxWidth 300 and a width of 400,
        // pw is 100. If the width is under the cap or no cap is set, pw is -1.
        int pw = (maxWidth > 0 && w >= maxWidth) ? w - maxWidth : -1;
        // The vertical padding is also taken from the measured width w, compared against
        // maxHeight.
        int ph = (maxHeight > 0 && w >= maxHeight) ? w - maxHeight : -1;
        setPaddingWidth(pw);
        setPaddingHeight(ph);

        int h = 0;
        // Locks on this view, the same lock both setters take while they change calendarState.
        synchronized (this) {
            final MonthLayout state = calendarState;
            // The width is passed for both size arguments, along with the paddings just computed.
            configurePage(getContext(), state, w, w, pw, ph);
            // The full height covers every row: 6 rows of 50 px inner cell height give 300.
            h = Math.round(state.getCellHeightInner() * state.rowCount);
            calendarWidth = w;
            // Stored before trimming, so getCalendarHeight reports the full grid height even when
            // the measured height is trimmed below it.
            calendarHeight = h;
            if (!this.autoHeight) {
                // trim trailing rows whose first cell is not selected
                for (int i = state.rowCount - 1; i >= 0 && !state.isSelectedCell(0, i); i--) {
                    // With 6 rows of 50 px, where rows 5 and 4 start unselected and row 3 starts
                    // selected, h falls to 250 and then 200, and the loop stops, leaving four
                    // rows.
                    h = Math.round(state.getCellHeightInner() * i);
                }
            }
        }
        // Zero comes when every row's first cell is unselected, or when the layout gives no rows
        // or no cell height. The view then falls back to its width.
        if (h == 0) {
            h = w;
        }

        setMeasuredDimension(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(h, heightMeasureSpec));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state not saved by this class goes straight to the base class.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        // The parent's state is restored from the wrapped superState before the caps are read
        // back.
        super.onRestoreInstanceState(saved.getSuperState());
        this.maxWidth = saved.maxWidth;
        this.maxHeight = saved.maxHeight;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState saved = new SavedState(superState);
        // autoHeight and the measured sizes are not saved. They come from disableAutoHeight and
        // the next measure pass.
        saved.maxWidth = this.maxWidth;
        saved.maxHeight = this.maxHeight;
        return saved;
    }

    @Override
    protected void initPage(Context context, MonthLayout monthLayout, int screenWidth, int screenHeight) {
        super.initPage(context, monthLayout, screenWidth, screenHeight);
        monthLayout.usePaddingTop = false;
        monthLayout.useInnerPadding = false;
        // Read when initPage runs, so disableAutoHeight affects only pages set up after that call.
        monthLayout.enableClick = this.autoHeight;
    }

    @Override
    public void setStartDayOfWeek(WeekDay day) {
        super.setStartDayOfWeek(day);
        synchronized (this) {
            final MonthLayout state = this.calendarState;
            // A null day falls back to Sunday. The stored number is one above WeekDay.value().
            if (day == null) {
                state.firstDayOfWeek = WeekDay.SUNDAY.value() + 1;
            } else {
                state.firstDayOfWeek = day.value() + 1;
            }
            // Applies the current year and month to the layout again after the first weekday
            // changes.
            state.setMonth(state.year, state.month);
        }
        // The row count can change, and onMeasure takes the height from it, so a new measure pass
        // is needed.
        requestLayout();
    }

    @Override
    public void setYearMonth(int year, int month) {
        super.setYearMonth(year, month);
        synchronized (this) {
            final MonthLayout state = this.calendarState;
            state.setMonth(year, month);
        }
        // A different month can need a different number of rows, so the height is measured again.
        requestLayout();
    }

    public JCalendarBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes effect on the next measure pass. No layout is requested here.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * One-way switch: nothing here sets autoHeight back to true.
     */
    public void disableAutoHeight() {
        this.autoHeight = false;
    }

    /**
     * Parcels only the two caps, after the base state.
     */
    protected static class SavedState extends ViewSavedState {

        public int maxWidth;
        public int maxHeight;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        protected void readExtra(Parcel in) {
            // Must read in the same order writeExtra writes. The -1 fallback matches the fields'
            // starting value.
            this.maxWidth = ParcelUtils.readIntOrDefault(in, -1);
            this.maxHeight = ParcelUtils.readIntOrDefault(in, -1);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeIntegerObject(out, this.maxWidth);
            ParcelUtils.writeIntegerObject(out, this.maxHeight);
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
