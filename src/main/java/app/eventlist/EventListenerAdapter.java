/*
 * Provides empty bodies for the three EventActionListener callbacks, so a subclass overrides only
 * the ones it needs; the class keeps no state.
 */
package app.eventlist;

import com.quatefen.open.events.ViewEvent;
import com.quatefen.sdk_db.QuatefenContract;

import app.content.WeblinkItem;
import app.event.recur.EventData;

/**
 * イベント・アクション・リスナーアダプタ
 */
public abstract class EventListenerAdapter implements EventActionListener {
    @Override
    public void onEventSelected(QuatefenContract.Event event) {}

    @Override
    public void onEventAction(ViewEvent event, QuatefenContract.Event originalEvent) {}

    @Override
    public void onEventContent(EventData eventData, QuatefenContract.EventContent content, WeblinkItem weblinkItem) {}
}
