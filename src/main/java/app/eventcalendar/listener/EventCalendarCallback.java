/*
 * Receives notices of event calendar item inserts, moves, edits and deletes, plus page selection
 * and dismissal.
 */
package app.eventcalendar.listener;

import com.quatefen.open.eventcalendar.EventCalendarItem;

public interface EventCalendarCallback {
    void onItemInserted(EventCalendarItem addedItem);

    void onItemMoved(EventCalendarItem movedItem);

    void onItemEdited(EventCalendarItem targetItem);

    void onItemDeleted(EventCalendarItem targetItem);

    void onPageSelected(Integer position);

    void onDismiss2();
}
