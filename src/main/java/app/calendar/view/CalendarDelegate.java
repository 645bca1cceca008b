/*
 * Declares what a calendar backend provides: a count of positions and a start index, day marks,
 * selection, update and refresh, sizing for a view, creating a date range, and release and detach.
 */
package app.calendar.view;

import android.content.Context;

import app.util.TzDateTime;
import db.ViewType;
import range.DateRange;

public interface CalendarDelegate {
    ViewType getStateProvider();

    int getCount();

    int getStartIndex();

    boolean isDayMarked(int position);

    void onRelease();

    void onDetach();

    boolean hasPendingUpdate();

    void update();

    void refresh();

    void clearSelection();

    void reset();

    void layoutFor(Context LocalContext, int width, int height);

    DateRange createRenderer(Context context);

    boolean containsItem(CalendarItem localCalendarItem);

    CalendarItem getSelectedItem();

    boolean isReady();
}
