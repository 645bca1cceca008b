/*
 * Measures a header strip whose height is the month layout's top padding plus bottom padding after
 * the page is configured, using the same width caps as padding. A private MonthLayout is changed
 * under a lock on this view by setStartDayOfWeek and setYearMonth and read in onMeasure. Pages set
 * up here never mark today, and the event-cache and executor setters do nothing. The caps are kept
 * across instance-state saving.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.util.ParcelUtils;

import app.calendar.view.MonthLayout;

import app.calendar.view2.EventListCache;

import db.WeekDay;

import java.util.concurrent.ExecutorService;

public class JCalendarHeader extends JCalendar {
    private static final String TAG = JCalendarHeader.class.getSimpleName();

    /**
     * Caps in pixels. Zero or below means no cap, and -1 is the starting value.
     */
    private int maxWidth = -1, maxHeight = -1;

    private final MonthLayout calendarState = new MonthLayout();

    public JCalendarHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Same cap-to-padding rule as the calendar body: a width of 400 with maxWidth 300 gives
        // 100, and otherwise -1.
        int pw = (maxWidth > 0 && w >= maxWidth) ? w - maxWidth : -1;
        int ph = (maxHeight > 0 && w >= maxHeight) ? w - maxHeight : -1;
        setPaddingWidth(pw);
        setPaddingHeight(ph);

        int hb = 0, ha = 0;
        synchronized(this) {
            final MonthLayout state = calendarState;
            // Padding sum before configuring, kept to tell whether configuring changed the header
            // height.
            hb = Math.round(state.getTopPadding() + state.getBottomPadding());
            configurePage(getContext(), state, w, w, pw, ph);
            // Padding sum after configuring the page with the new paddings. It becomes the
            // measured height.
            ha = Math.round(state.getTopPadding() + state.getBottomPadding());
        }

        // The width is w and the height is only the padding sum, so no calendar rows are counted.
        setMeasuredDimension(
                w,
                ha);
        // A nonzero earlier height that differs forces a redraw. 40 before and 56 after
        // invalidates. 0 before, as on a first measure, does not.
        if (hb != 0 && hb != ha) {
            this.invalidate();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        this.maxWidth = saved.maxWidth;
        this.maxHeight = saved.maxHeight;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState saved = new SavedState(superState);
        saved.maxWidth = this.maxWidth;
        saved.maxHeight = this.maxHeight;
        return saved;
    }

    @Override
    protected void initPage(Context context, MonthLayout monthLayout, int screenWidth, int screenHeight) {
        super.initPage(context, monthLayout, screenWidth, screenHeight);
        // Header pages never mark today and draw days with dayAlpha 255.
        monthLayout.showToday = false;
        monthLayout.dayAlpha = 255;
    }

    @Override
    public void setStartDayOfWeek(WeekDay day) {
        super.setStartDayOfWeek(day);
        synchronized(this) {
            final MonthLayout state = this.calendarState;
            // Null falls back to Sunday. The stored number is one above WeekDay.value().
            if (day == null) {
                state.firstDayOfWeek = WeekDay.SUNDAY.value() + 1;
            } else {
                state.firstDayOfWeek = day.value() + 1;
            }
            // Applies the current year and month again under the new first weekday.
            state.setMonth(state.year, state.month);
        }
    }

    @Override
    public void setYearMonth(int year, int month) {
        super.setYearMonth(year, month);
        synchronized(this) {
            final MonthLayout state = this.calendarState;
            state.setMonth(year, month);
        }
    }

    /**
     * Left empty, so this view passes no event cache to the base class.
     */
    @Override
    public void setEventListLoader(EventListCache eventListCache) {
    }

    /**
     * Left empty, so no executor reaches the base class either.
     */
    @Override
    public void setExecutorService(ExecutorService service) {
    }

    public JCalendarHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Read only on the next measure pass.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Keeps the caps after the parent state. Field order in writeExtra and readExtra must match.
     */
    protected static class SavedState extends ViewSavedState {

        public int maxWidth;
        public int maxHeight;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        protected void readExtra(Parcel in) {
            // Falls back to -1, the same value the fields start with.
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
