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

/**
 * Query source that keeps one query builder for its lifetime and notifies registered listeners of
 * result changes.
 */
public abstract class AbstractTaskSource implements EventQuery {
    private EventQuery.QueryBuilder<?> cachedResult = null;
    private Reference<Context> contextRef;
    private List<EventQuery.Listener> listeners;
    protected EventManager.ManagerType settings;

    public AbstractTaskSource(Context context, EventManager.ManagerType settings) {
        // Only the application context is kept, and only weakly. After it is collected, getContext
        // throws.
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.listeners = Collections.synchronizedList(new ArrayList<EventQuery.Listener>());
        this.settings = settings;
    }

    protected abstract class AbstractQueryBuilder<T extends AbstractQueryBuilder> implements EventQuery.QueryBuilder<T> {
        private CalendarFilter[] conditions;
        /**
         * A null field means "not set", and build2 then adds no clause for it. The Boolean filters
         * are three-state: null, true or false.
         */
        private String[] projection = null;
        private String[] selection = null;
        private String[] sortOrder = null;
        private Boolean enabledFilter = null;
        private Boolean completedFilter =  null;

        private EventQuery.QueryResult result = null;
        private boolean withExtra;

        @Override
        public T setConditions(CalendarFilter... conditions) {
            this.conditions = conditions;
            return (T) this;
        }

        @Override
        public T setProjection(String... projection) {
            this.projection = projection;
            return (T) this;
        }

        @Override
        public T setSelection(String... selection) {
            this.selection = selection;
            return (T) this;
        }

        @Override
        public T setSortOrder(String... sortOrder) {
            this.sortOrder = sortOrder;
            return (T) this;
        }

        @Override
        public T setEnabled(boolean enabled) {
            this.enabledFilter = enabled;
            return (T) this;
        }

        @Override
        public T setCompletedFilter(boolean enabled) {
            this.completedFilter = enabled;
            return (T) this;
        }

        @Override
        public T setWithExtra(boolean withExtra) {
            this.withExtra = withExtra;
            return (T) this;
        }

        @Override
        public QueryResult build2(Context context) {
            // Built once and cached. Setters called later have no effect until reset() clears the
            // cached result. Clauses are appended in a fixed order: base clauses, extra,
            // conditions, projection, sort order, selection, enabled, completed.
            if (this.result == null) {
                StringBuilder selection = new StringBuilder();
                List<Object> extra = new ArrayList<>();
                appendClauses(context, selection, extra);
                if (withExtra) {
                    appendWithExtra(context, selection, extra);
                }

                if (this.conditions != null && this.conditions.length > 0) {
                    appendConditions(context, selection, extra, conditions);
                }
                if (this.projection != null && this.projection.length > 0) {
                    appendProjection(context, selection, extra, projection);
                }
                if (this.sortOrder != null && this.sortOrder.length > 0) {
                    appendSortOrder(context, selection, extra, sortOrder);
                }
                if (this.selection != null && this.selection.length > 0) {
                    appendSelection(context, selection, extra, this.selection);
                }
                if (this.enabledFilter != null) {
                    appendEnabled(context, selection, extra, this.enabledFilter);
                }
                if (this.completedFilter != null) {
                    appendCompleted(context, selection, extra, this.completedFilter);
                }
                // When nothing was appended, both the selection and its arguments are null rather
                // than empty.
                this.result = new QueryResult(
                        selection.length() <= 0 ? null : selection.toString(),
                        (selection.length() <= 0 ? null : SqlUtils.toStringArray(extra))
                );
            }
            return this.result;
        }

        @Override
        public T clearConditions() {
            this.conditions = null;
            return (T) this;
        }

        @Override
        public T clearCompleted() {
            this.completedFilter = null;
            return (T) this;
        }

        @Override
        public void reset() {
            this.result = null;
        }
        /**
         * Hook for base clauses that always come first. By default it adds nothing.
         */
        protected void appendClauses(Context context, StringBuilder selection, List<Object> extra) {
        }
    }

    protected abstract EventQuery.QueryBuilder createTask();

    @Override
    public EventQuery.QueryBuilder<?> getTask() {
        if (this.cachedResult == null) {
            synchronized (this) {
                this.cachedResult = createTask();
            }
        }
        // The completed-task preference is read on every call and applied to the shared builder.
        // When it is unset it defaults to true, which clears the completed filter.
        if (!GeneralPreferences.getInstance().getBooleanDefault("display_setting_completed_task", true)) {
            this.cachedResult.setCompletedFilter(false);
        } else {
            this.cachedResult.clearCompleted();
        }
        return this.cachedResult;
    }

    protected void notifyListeners(long startUtc, long endUtc, boolean background, Collection<EventData> results) {
        // Iterates over a copy so a listener can add or remove listeners from inside onChanged.
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onChanged(this, startUtc, endUtc, background, results);
        }
    }
    public Context getContext() {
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
