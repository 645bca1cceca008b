/*
 * Merges events from a set of EventQuery sources into one provider. Its CompositeBuilder has no
 * query of its own: the filter append hooks do nothing, and every setter, reset and build is
 * passed on to each source's own task. Each query method builds the composite task, builds and
 * queries each source in turn, concatenates the results, and passes them to notifyListeners before
 * returning them. The provider counts as available when any source is available. The sources are
 * held in a HashSet, so duplicates are dropped, iteration order is unspecified, and the merged
 * lists follow that order unsorted.
 */
package com.quatefen.open;

import android.content.Context;

import app.event.recur.EventData;
import calendarfilter.CalendarFilter;
import query.EventQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 複数のイベントデータソースをマージして出力するContentsのモデル。
 *
 */
public class CompositeEventProvider extends AbstractTaskSource {
    /**
     * マージ対象とするデータソース
     */
    private Set<EventQuery> sources = new HashSet<EventQuery>();

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param fromQueries マージ対象とするデータソース
     */
    public CompositeEventProvider(Context context, EventQuery... fromQueries) {
        // Uses the DEFAULT event manager type.
        this(context, EventManager.ManagerType.DEFAULT, fromQueries);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param manager イベントマネージャの種別
     * @param fromQueries マージ対象とするデータソース
     */
    public CompositeEventProvider(Context context, EventManager.ManagerType manager, EventQuery... fromQueries) {
        super(context, manager);
        // With no sources the set stays empty; isAvailable then returns false and each query
        // returns an empty list.
        this.sources.addAll(Arrays.asList(fromQueries));
    }

    @Override
    protected EventQuery.QueryBuilder createTask() {
        return new CompositeBuilder();
    }

    @Override
    public boolean isAvailable(Context context) {
        // Stops at the first available source; an empty set gives false.
        boolean available = false;
        for(EventQuery source : this.sources) {
            if(source.isAvailable(context)) {
                available = true;
                break;
            }
        }
        return available;
    }

    /**
     * ビルダー
     */
    private class CompositeBuilder extends AbstractQueryBuilder<CompositeBuilder> {
        private CompositeBuilder() {
            super();
        }

        /**
         * Like every append hook below, this leaves sbuf and arg untouched; the filtering is done
         * by each source's own builder.
         */
        @Override
        public void appendCalendarIdFilter(Context context, StringBuilder sbuf, List<Object> arg, CalendarFilter[] conditions) {
            // Nothing to do
        }

        @Override
        public void appendCompleteFilter(Context context, StringBuilder sbuf, List<Object> arg, boolean completed) {
            // Nothing to do
        }

        @Override
        public void appendTaskFilter(Context context, StringBuilder sbuf, List<Object> arg, boolean completed) {
            // Nothing to do
        }

        @Override
        public void appendKindFilter(Context context, StringBuilder sbuf, List<Object> arg, String[] kinds) {
            // Nothing to do
        }

        @Override
        public void appendCalendarFilter(Context context, StringBuilder sbuf, List<Object> arg) {
            // Nothing to do
        }

        @Override
        public void appendKeywordFilter(Context context, StringBuilder sbuf, List<Object> arg, String[] keywords) {
            // Nothing to do
        }

        @Override
        public void appendTagFilter(Context context, StringBuilder sbuf, List<Object> arg, String[] tags) {
            // Nothing to do
        }

        @Override
        public void reset() {
            // Resets every source's task, so filters set through this builder are cleared in all
            // sources together.
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().reset();
            }
        }

        @Override
        public CompositeBuilder clearCalendars() {
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().clearCalendars();
            }
            return this;
        }

        @Override
        public CompositeBuilder setCalendars(CalendarFilter... filter) {
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().setCalendars(filter);
            }
            return this;
        }

        @Override
        public CompositeBuilder setCompleted(boolean completed) {
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().setCompleted(completed);
            }
            return this;
        }

        @Override
        public CompositeBuilder clearTaskCompleted() {
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().clearTaskCompleted();
            }
            return this;
        }

        @Override
        public CompositeBuilder setTaskCompleted(boolean withCompleted) {
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().setTaskCompleted(withCompleted);
            }
            return this;
        }

        @Override
        public CompositeBuilder setTags(String... tags) {
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().setTags(tags);
            }
            return this;
        }

        @Override
        public CompositeBuilder setAllCalendars(boolean activate) {
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().setAllCalendars(activate);
            }
            return this;
        }

        @Override
        public CompositeBuilder setKinds(String... kinds) {
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().setKinds(kinds);
            }
            return this;
        }

        @Override
        public CompositeBuilder setKeywords(String... keywords) {
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().setKeywords(keywords);
            }
            return this;
        }

        @Override
        public EventQuery.QueryResult build(Context context) {
            // Each source's build result is discarded, and the returned QueryResult carries nulls
            // in both fields, so callers must not read query data from it.
            for(EventQuery source : CompositeEventProvider.this.sources) {
                source.getTask().build(context);
            }
            return new EventQuery.QueryResult(null, null);
        }
    }

    @Override
    public Collection<EventData> getEventsSince(long now) {
        // Widens the bound to Long.MAX_VALUE and passes false to notifyListeners, where the other
        // query methods pass true.
        List<EventData> ret = new ArrayList<>();
        Context context = getContext();
        getTask().build(context);
        for(EventQuery source : this.sources) {
            source.getTask().build(context);
            Collection<EventData> events = source.getEventsSince(now);
            // Only this method skips a source that returns null; the others add each result
            // directly.
            if(events != null) {
                ret.addAll(events);
            }
        }
        notifyListeners(now, Long.MAX_VALUE, false, ret);
        return ret;
    }

    @Override
    public Collection<EventData> getTagEvents(int fromIncluded, int toIncluded) {
        List<EventData> ret = new ArrayList<>();
        Context context = getContext();
        getTask().build(context);
        for(EventQuery source : this.sources) {
            source.getTask().build(context);
            Collection<EventData> events = source.getTagEvents(fromIncluded, toIncluded);
            ret.addAll(events);
        }
        // Listeners get the full long range, not the int bounds that were queried.
        notifyListeners(Long.MIN_VALUE, Long.MAX_VALUE, true, ret);
        return ret;
    }

    @Override
    public Collection<EventData> getAllEvents() {
        List<EventData> ret = new ArrayList<>();
        Context context = getContext();
        getTask().build(context);
        for(EventQuery source : this.sources) {
            source.getTask().build(context);
            Collection<EventData> events = source.getAllEvents();
            ret.addAll(events);
        }
        // Listeners get the full long range because every event was requested.
        notifyListeners(Long.MIN_VALUE, Long.MAX_VALUE, true, ret);
        return ret;
    }

    @Override
    public Collection<EventData> getEventsInRange(int from, int to) {
        List<EventData> ret = new ArrayList<>();
        Context context = getContext();
        getTask().build(context);
        for(EventQuery source : this.sources) {
            // Only this method skips sources that are not available; the others query every
            // source.
            if(source.isAvailable(context)) {
                source.getTask().build(context);
                Collection<EventData> events = source.getEventsInRange(from, to);
                ret.addAll(events);
            }
        }
        // Listeners are told the int range that was queried.
        notifyListeners(from, to, true, ret);
        for(EventData data : ret) {
        }
        return ret;
    }
}
