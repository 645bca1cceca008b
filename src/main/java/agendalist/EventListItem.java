/*
 * List row wrapping one EventItem, built directly or from EventData. getKey yields the event's
 * rowId, or null when the item, its event or the rowId is null.
 */
package agendalist;

import app.calendar.view2.EventItem;
import app.dao.BaseModel;
import app.event.recur.EventData;

public class EventListItem implements ListItem {
    public EventItem item;

    public EventListItem(EventItem item) {
        this.item = item;
    }

    public EventListItem(EventData item) {
        this.item = new EventItem(item);
    }

    @Override
    public Long getKey() {
        BaseModel model;
        return (item != null && (model = item.event) != null && model.rowId != null) ? model.rowId : null;
    }
}
