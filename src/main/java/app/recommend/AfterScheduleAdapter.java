/*
 * Sets up a SectionedTimeAdapter that pages on the AFTER side and, on each state refresh, moves
 * its current position to the day after today's Julian day.
 */
package app.recommend;

import android.content.Context;

import app.astro.DateTimeUtil;
import app.paging2.PeriodLoadingAdapter;

public class AfterScheduleAdapter extends SectionedTimeAdapter {

    /**
     * One token per class, returned by every newLoadToken call.
     */
    private static final Object sentinel = new Object();

    public AfterScheduleAdapter(Context context) {
        super(context, PeriodLoadingAdapter.LoadSide.AFTER);
    }

    @Override
    protected Object newLoadToken() {
        return sentinel;
    }

    @Override
    protected void refreshState() {
        setCurrentPosition(DateTimeUtil.getTodayJulianDay() + 1);
    }
}
