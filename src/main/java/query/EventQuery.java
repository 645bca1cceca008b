package query;

import android.content.Context;

import java.util.Collection;

import app.event.recur.EventData;
import calendarfilter.CalendarFilter;

/**
 * A source of events for the calendar screens (local events, Google events, or several merged).
 * Each source keeps one shared query builder (getTask) whose filters every load applies, and tells
 * its listeners about each load.
 */
public interface EventQuery {

    /** Whether the source can be read now (e.g. the calendar permission is granted). */
    boolean isAvailable(Context context);

    /** Events from the given time (epoch millis) on, as the countdown shows them. */
    Collection<EventData> getEventsSince(long now);

    /** Event instances on the Julian days fromDay..toDay, both included. */
    Collection<EventData> getEventsInRange(int fromDay, int toDay);

    /** Topic events grouped by tag on the Julian days fromDay..toDay. */
    Collection<EventData> getTagEvents(int fromDay, int toDay);

    /** Every event not shown on the timeline (e.g. tasks without a date). */
    Collection<EventData> getAllEvents();

    /** The shared builder whose filters the loads of this source apply. */
    QueryBuilder<?> getTask();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** Told after every load of a source. */
    interface Listener {
        /**
         * @param start first time or day of the load
         * @param end last time or day of the load
         * @param background whether the load ran off a user request
         */
        void onChanged(EventQuery source, long start, long end, boolean background, Collection<EventData> events);
    }

    /** A SQL selection and its arguments; both null when no filter applies. */
    class QueryResult {
        public final String selection;
        public final String[] selectionArgs;

        public QueryResult(String selection, String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }

    /** Filters of a query. An unset filter adds nothing to the selection. */
    interface QueryBuilder<T extends QueryBuilder<T>> {
        /** Limits the events to the calendars the user shows (true), or drops that limit. */
        T setAllCalendars(boolean allCalendars);

        /** Limits the events to the given calendars. */
        T setCalendars(CalendarFilter... calendars);

        T clearCalendars();

        /** Limits the events to the given kinds (EventKind values). */
        T setKinds(String... kinds);

        /** Keeps events whose title contains any of the words. */
        T setKeywords(String... keywords);

        /** Keeps events carrying any of the tags. */
        T setTags(String... tags);

        /** Keeps events whose completed flag is the given one. */
        T setCompleted(boolean completed);

        /** Keeps every non-task event, and the tasks whose completed flag is the given one. */
        T setTaskCompleted(boolean completed);

        T clearTaskCompleted();

        /** With false, keeps only the events that have a start time (drops all-day ones). */
        T setIncludeAllDay(boolean includeAllDay);

        /** Drops the built result, so the next build reads the filters again. */
        void reset();

        /** The selection for the filters set; built once until reset. */
        QueryResult build(Context context);
    }
}
