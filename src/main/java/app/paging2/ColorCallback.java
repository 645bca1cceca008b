/*
 * Delivers the event item whose colour was just picked.
 */
package app.paging2;

import app.agenda.event.EventBase;

public interface ColorCallback {
    public void onColorPicked(EventBase item);
}
