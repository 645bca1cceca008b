/*
 * Base for an event query source that owns one shared, lazily created query builder, a weakly held
 * application context and a list of change listeners. Subclasses supply createTask and a concrete
 * AbstractQueryBuilder. That builder's append hooks write SQL selection text and its bound
 * arguments, and build runs the hooks for whichever filters were set and caches the resulting
 * QueryResult. getTask returns the shared builder after applying the completed-task display
 * preference, while newQueryBuilder hands out an independent one. Subclasses report loaded events
 * through notifyListeners.
 */
package com.quatefen.open;

import android.content.Context;

import app.event.recur.EventData;
import calendarfilter.CalendarFilter;
import app.prefs.GeneralPreferences;
import query.EventQuery;
import app.db.args.SqlUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AbstractTaskSource implements EventQuery {
    /**
     * Shared builder returned by getTask. It is volatile so the double-checked creation there
     * publishes a fully built object to other threads.
     */
    private volatile EventQuery.QueryBuilder<?> cachedResult = null;
    private Reference<Context> contextRef;
    /**
     * Synchronized so add and remove may come from any thread; notifyListeners iterates over a
     * copy.
     */
    private List<EventQuery.Listener> listeners;
    protected EventManager.ManagerType settings;

    public AbstractTaskSource(Context context, EventManager.ManagerType settings) {
        // Stores the application context rather than the caller's, and only weakly; getContext
        // throws once it has been collected.
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.listeners = Collections.synchronizedList(new ArrayList<EventQuery.Listener>());
        this.settings = settings;
    }

    /**
     * Self-typed builder: each setter returns (T) this, so calls chain on the concrete subclass
     * type. The filter fields are read only by build, and subclasses turn each into SQL through
     * the abstract append methods.
     */
    protected abstract class AbstractQueryBuilder<T extends AbstractQueryBuilder<T>> implements EventQuery.QueryBuilder<T> {
        /**
         * Calendar ids to restrict to. Null or empty adds no clause, and clearCalendars sets it
         * back to null.
         */
        private CalendarFilter[] conditions;
        /**
         * A null field means "not set", and build then adds no clause for it. The Boolean filters
         * are three-state: null, true or false.
         */
        private String[] kinds = null;
        private String[] keywords = null;
        private String[] tags = null;
        private Boolean completedFilter = null;
        private Boolean taskCompletedFilter =  null;
        private Boolean includeAllDay = null;

        private EventQuery.QueryResult result = null;
        private boolean allCalendars;

        @Override
        public T setCalendars(CalendarFilter... conditions) {
            this.conditions = conditions;
            return (T) this;
        }

        @Override
        public T setKinds(String... kinds) {
            this.kinds = kinds;
            return (T) this;
        }

        @Override
        public T setKeywords(String... keywords) {
            this.keywords = keywords;
            return (T) this;
        }

        @Override
        public T setTags(String... tags) {
            this.tags = tags;
            return (T) this;
        }

        @Override
        public T setCompleted(boolean completed) {
            this.completedFilter = completed;
            return (T) this;
        }

        @Override
        public T setTaskCompleted(boolean completed) {
            this.taskCompletedFilter = completed;
            return (T) this;
        }

        @Override
        public T setIncludeAllDay(boolean includeAllDay) {
            // Only false has an effect, making build call appendTimedFilter; true and null both
            // keep all-day events.
            this.includeAllDay = includeAllDay;
            return (T) this;
        }

        @Override
        public T setAllCalendars(boolean allCalendars) {
            this.allCalendars = allCalendars;
            return (T) this;
        }

        @Override
        public QueryResult build(Context context) {
            // Built once and cached. Setters called later have no effect until reset() clears the
            // cached result. Clauses are appended in a fixed order: base clauses, shown calendars,
            // calendar ids, kinds, keywords, tags, completed, task completed, timed only.
            if (this.result == null) {
                StringBuilder selection = new StringBuilder();
                // Bound values collected in the order the hooks write their placeholders, so each
                // hook's values line up with its own clause.
                List<Object> extra = new ArrayList<>();
                appendClauses(context, selection, extra);
                if (allCalendars) {
                    appendCalendarFilter(context, selection, extra);
                }

                if (this.conditions != null && this.conditions.length > 0) {
                    appendCalendarIdFilter(context, selection, extra, conditions);
                }
                if (this.kinds != null && this.kinds.length > 0) {
                    appendKindFilter(context, selection, extra, kinds);
                }
                if (this.keywords != null && this.keywords.length > 0) {
                    appendKeywordFilter(context, selection, extra, keywords);
                }
                if (this.tags != null && this.tags.length > 0) {
                    appendTagFilter(context, selection, extra, this.tags);
                }
                if (this.completedFilter != null) {
                    appendCompleteFilter(context, selection, extra, this.completedFilter);
                }
                if (this.taskCompletedFilter != null) {
                    appendTaskFilter(context, selection, extra, this.taskCompletedFilter);
                }
                if (this.includeAllDay != null && !this.includeAllDay) {
                    appendTimedFilter(context, selection, extra);
                }
                // An empty selection yields null for both parts, meaning no WHERE clause;
                // otherwise extra becomes the argument array, possibly empty. Example: if only
                // setIncludeAllDay(false) was called and the default appendTimedFilter writes
                // nothing, the result is QueryResult(null, null).
                this.result = new QueryResult(
                        selection.length() <= 0 ? null : selection.toString(),
                        (selection.length() <= 0 ? null : SqlUtils.toStringArray(extra))
                );
            }
            return this.result;
        }

        @Override
        public T clearCalendars() {
            this.conditions = null;
            return (T) this;
        }

        @Override
        public T clearTaskCompleted() {
            this.taskCompletedFilter = null;
            return (T) this;
        }

        @Override
        public void reset() {
            // Drops only the cached result. Every filter keeps its value, so the next build
            // rebuilds the selection including any setter changes made since.
            this.result = null;
        }
        /**
         * Hook for clauses every query of this source needs. It runs before any filter and by
         * default adds nothing.
         */
        protected void appendClauses(Context context, StringBuilder selection, List<Object> extra) {
        }

        /** Limits to the calendars the user shows. */
        protected abstract void appendCalendarFilter(Context context, StringBuilder selection, List<Object> extra);

        /**
         * build calls each abstract append method only when its filter is non-null and, for
         * arrays, non-empty, so implementations never receive null or empty input.
         */
        protected abstract void appendCalendarIdFilter(Context context, StringBuilder selection, List<Object> extra, CalendarFilter[] calendars);

        protected abstract void appendKindFilter(Context context, StringBuilder selection, List<Object> extra, String[] kinds);

        protected abstract void appendKeywordFilter(Context context, StringBuilder selection, List<Object> extra, String[] keywords);

        protected abstract void appendTagFilter(Context context, StringBuilder selection, List<Object> extra, String[] tags);

        protected abstract void appendCompleteFilter(Context context, StringBuilder selection, List<Object> extra, boolean completed);

        protected abstract void appendTaskFilter(Context context, StringBuilder selection, List<Object> extra, boolean completed);

        /** Keeps only the events with a start time. By default it adds nothing. */
        protected void appendTimedFilter(Context context, StringBuilder selection, List<Object> extra) {
        }
    }

    /**
     * Factory for this source's concrete builder. getTask calls it once and caches the result;
     * newQueryBuilder calls it on every use.
     */
    protected abstract EventQuery.QueryBuilder<?> createTask();

    /** A new builder of this source's kind, not shared with the loads (getTask is). */
    public EventQuery.QueryBuilder<?> newQueryBuilder() {
        return createTask();
    }

    @Override
    public EventQuery.QueryBuilder<?> getTask() {
        // Double-checked locking: the lock is taken only while the shared builder is still
        // missing, and the inner check stops two threads from both creating one.
        if (this.cachedResult == null) {
            synchronized (this) {
                if (this.cachedResult == null) {
                    this.cachedResult = createTask();
                }
            }
        }
        // Applied on every call, with a default of true. When the preference is off, completed
        // tasks are filtered out; when on, the filter is cleared. Because build caches its result,
        // the change reaches the selection only after reset().
        if (!GeneralPreferences.getInstance().getBooleanDefault("display_setting_completed_task", true)) {
            this.cachedResult.setTaskCompleted(false);
        } else {
            this.cachedResult.clearTaskCompleted();
        }
        return this.cachedResult;
    }

    protected void notifyListeners(long startUtc, long endUtc, boolean background, Collection<EventData> results) {
        // Iterates over a copy so a listener may add or remove listeners inside onChanged without
        // disturbing the loop.
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onChanged(this, startUtc, endUtc, background, results);
        }
    }
    public Context getContext() {
        // Null once the weakly held application context has been collected.
        Context context = contextRef.get();
        if (context == null) {
            throw new IllegalStateException("Context was destroyed");
        }
        return context;
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
}
