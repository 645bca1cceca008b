/*
 * Section header row holding a title, a position, an optional Julian day and an event list; getKey
 * always returns null.
 */
package agendalist;

import app.event.recur.EventData;

import java.util.List;

public class HeaderListItem implements ListItem {
    public String title;
    public List<EventData> entries;
    public long position;
    public Integer day;

    @Override
    public Long getKey() {
        return null;
    }
}
