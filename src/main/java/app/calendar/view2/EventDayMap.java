/*
 * Presents an EventListCache as a Map from Julian day to DayEvents, with get and containsKey
 * answering from the cache's per-day entries.
 */
package app.calendar.view2;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class EventDayMap implements Map<Integer, DayEvents> {
    private final EventListCache cache;

    public EventDayMap(EventListCache cache) {
        this.cache = cache;
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean containsKey(Object o) {
        // Non-Integer keys are never present; an Integer key counts only when the cache holds a
        // non-pending entry for that day.
        if (o instanceof Integer) {
            return lookupDay((Integer) o) != null;
        } else {
            return false;
        }
    }

    @Override
    public boolean containsValue(Object o) {
        return false;
    }

    @Override
    public Set<Entry<Integer, DayEvents>> entrySet() {
        return null;
    }

    @Override
    public DayEvents get(Object o) {
        if (o instanceof Integer) {
            return lookupDay((Integer) o);
        } else {
            return null;
        }
    }

    /**
     * peekDay with requestIfNotReady false reads dayCache alone and never starts a load; stale
     * entries are returned but pending ones are not, so a missing or still-pending day yields
     * null.
     */
    private DayEvents lookupDay(Integer day) {
        return cache.peekDay(day, false, true);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Set<Integer> keySet() {
        return null;
    }

    @Override
    public DayEvents put(Integer key, DayEvents value) {
        return null;
    }

    @Override
    public void putAll(Map<? extends Integer, ? extends DayEvents> map) {
    }

    @Override
    public DayEvents remove(Object o) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Collection<DayEvents> values() {
        return null;
    }
}
