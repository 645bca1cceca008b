package com.quatefen.open;

import android.content.Context;

import events.EventQuery;
import app.event.recur.EventData;

import java.util.Collection;

/**
 * Passes every EventQuery call to the wrapped query unchanged, so a subclass can override single
 * methods and keep the rest. delegate must be non-null, or every call throws NullPointerException.
 */
public class ForwardingSource implements EventQuery {

    private EventQuery delegate;

    public ForwardingSource(EventQuery eventQuery) {
        this.delegate = eventQuery;
    }

    @Override
    public boolean isEnabled(Context context) {
        return delegate.isEnabled(context);
    }

    @Override
    public Collection<EventData> getEventsSince(long sinceTime) {
        return delegate.getEventsSince(sinceTime);
    }

    @Override
    public void addListener(EventQuery.Listener listener) {
        delegate.addListener(listener);
    }

    @Override
    public Collection<EventData> getRange(int begin, int end) {
        return delegate.getRange(begin, end);
    }

    @Override
    public void removeListener(EventQuery.Listener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public EventQuery.QueryBuilder getState() {
        return delegate.getState();
    }

    @Override
    public Collection<EventData> getAll() {
        return delegate.getAll();
    }

    @Override
    public Collection<EventData> getFilteredRange(int start, int limit) {
        return delegate.getFilteredRange(start, limit);
    }
}
