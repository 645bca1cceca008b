package app.eventlist;

import app.content.WeblinkItem;
import app.event.recur.EventData;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide observable of the event lists. Edit screens tell it about each saved event, and
 * it passes the event on to every registered EventActionListener.
 */
public class EventListManager {
    private static final EventListManager instance = new EventListManager();

    private final List<EventActionListener> observers = new ArrayList<>();

    public static EventListManager getInstance() {
        return instance;
    }

    public void registerObserver(EventActionListener observer) {
        synchronized (observers) {
            if (observer != null && !observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void unregisterObserver(EventActionListener observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * A new event was saved. baseEvent is the event it was copied from, or null.
     */
    public void notifyCreated(ViewEvent baseEvent, QuatefenContract.Event saved) {
        for (EventActionListener observer : snapshot()) {
            observer.onEventAction(baseEvent, saved);
        }
    }

    /**
     * An existing event was saved; no base event goes with it.
     */
    public void notifyUpdated(QuatefenContract.Event saved) {
        notifyCreated(null, saved);
    }

    /**
     * A web link among an event's contents was tapped; every observer is told before it opens.
     */
    public void handleWeblinkClick(EventData event, QuatefenContract.EventContent content, WeblinkItem item) {
        for (EventActionListener observer : snapshot()) {
            observer.onEventContent(event, content, item);
        }
    }

    /** Copy taken so an observer may unregister itself while being told. */
    private List<EventActionListener> snapshot() {
        synchronized (observers) {
            return new ArrayList<>(observers);
        }
    }
}
