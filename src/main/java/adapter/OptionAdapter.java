/*
 * Lists the four calendar-selection filters in a text list and turns each filter into the label
 * string that its row shows.
 */
package adapter;

import android.content.Context;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.CalendarSelectFragment;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

/**
 * The kinds of calendars the calendar selection can list, first all of them, then calendars,
 * tasks and diaries only.
 */
public class OptionAdapter extends TextArrayAdapter<CalendarSelectFragment.Filter> {

    /**
     * Passed as is to the superclass constructor, so a filter added here also needs its own branch
     * in formatItem, or it shows the all-calendars label.
     */
    private static final CalendarSelectFragment.Filter[] OPTIONS = {
            CalendarSelectFragment.Filter.ALL,
            CalendarSelectFragment.Filter.CALENDARS_ONLY,
            CalendarSelectFragment.Filter.TASKS_ONLY,
            CalendarSelectFragment.Filter.DIARIES_ONLY,
    };

    public OptionAdapter(Context context) {
        super(context, OPTIONS);
    }

    @Override
    public String formatItem(int position, CalendarSelectFragment.Filter item) {
        // Any filter not matched below falls to the else branch and gets the all-calendars string,
        // including ALL and also a null item.
        final int resId;
        if (item == CalendarSelectFragment.Filter.CALENDARS_ONLY) {
            resId = R.string.calendar;
        } else if (item == CalendarSelectFragment.Filter.TASKS_ONLY) {
            resId = R.string.task;
        } else if (item == CalendarSelectFragment.Filter.DIARIES_ONLY) {
            resId = R.string.diary;
        } else {
            resId = R.string.calendar_filter_all;
        }
        return getContext().getString(resId);
    }
}
