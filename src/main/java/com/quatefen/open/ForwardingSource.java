/*
 * Wraps another EventQuery and passes every call straight to it unchanged, listener registration
 * included, so it can stand wherever an EventQuery is expected.
 */
package com.quatefen.open;

import android.content.Context;

import query.EventQuery;
import app.event.recur.EventData;

import java.util.Collection;

public class ForwardingSource implements EventQuery {

    /**
     * Set once in the constructor. A null value here makes every method throw
     * NullPointerException.
     */
    private EventQuery delegate;

    public ForwardingSource(EventQuery eventQuery) {
        this.delegate = eventQuery;
    }

    @Override
    public boolean isAvailable(Context context) {
        return delegate.isAvailable(context);
    }

    @Override
    public Collection<EventData> getEventsSince(long sinceTime) {
        return delegate.getEventsSince(sinceTime);
    }

    @Override
    public void addListener(EventQuery.Listener listener) {
        // Registration goes to the delegate, so callbacks reach the listener from the delegate and
        // not from this wrapper.
        delegate.addListener(listener);
    }

    @Override
    public Collection<EventData> getTagEvents(int begin, int end) {
        return delegate.getTagEvents(begin, end);
    }

    @Override
    public void removeListener(EventQuery.Listener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public EventQuery.QueryBuilder<?> getTask() {
        // Returns the delegate's builder as is, with no wrapping or copying.
        return delegate.getTask();
    }

    @Override
    public Collection<EventData> getAllEvents() {
        return delegate.getAllEvents();
    }

    @Override
    public Collection<EventData> getEventsInRange(int start, int end) {
        return delegate.getEventsInRange(start, end);
    }
}
