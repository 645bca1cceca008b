/*
 * Declares a callback that receives the source and target calendar ids together with an event's
 * guid and id.
 */
package app.paging2;

import com.quatefen.open.define.CalendarId;

public interface EventTransferListener {
	/**
	 * イベント転送
	 */
	void onEventTransfer(CalendarId fromId, CalendarId toId, String guid, Integer eventId);
}
