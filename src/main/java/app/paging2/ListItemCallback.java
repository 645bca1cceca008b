/*
 * Reports an item selected by adapter, index and kind, and an item edited with adapter, id,
 * preset, optional start and end millis and a template.
 */
package app.paging2;

import android.widget.ListAdapter;

import app.event.recur.EventData;
import calendar.model.EventKind;

public interface ListItemCallback
{
    void onItemSelected(ListAdapter adapter, int index, EventKind kind);

    void onItemEdited(ListAdapter adapter, long id, String preset, Long startMillis, Long
            endMillis, EventData template);
}
