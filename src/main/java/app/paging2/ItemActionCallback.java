/*
 * Reports an item click with count and kind, and an added item with id, data, optional start and
 * end times and a template.
 */
package app.paging2;

import app.event.recur.EventData;
import calendar.model.EventKind;

public interface ItemActionCallback {
    void onItemClicked(int count, EventKind eventKind);

    void onItemAdded(long eventId, String data, Long startTime, Long endTime, EventData
            template);
}
