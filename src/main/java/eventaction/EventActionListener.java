package eventaction;

import app.calendar.view2.EventItem;

/**
 * Receives the event manager's request to create an event for a data-list item.
 */
public interface EventActionListener {

    /**
     * 予定作成リクエスト
     * @param parameter the item the new event is made from
     */
    void requestCreateEvent(EventItem parameter);
}
