/*
 * Loads event rows through two DAOs, filtered by a SQL WHERE clause that the nested
 * SelectionBuilder assembles. createTask hands the base class a new builder. Each query method
 * calls getTask().build to get the selection and its arguments and may add a kind condition. It
 * then queries its DAO's URI, removes duplicates with EventReplaceUtil and notifies listeners with
 * the range before returning the list. The four query methods are synchronized on the loader, so
 * on one instance they never overlap.
 */
package com.quatefen.open;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;
import com.quatefen.open.util.replace.EventReplaceUtil;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_db.event.TagEventDataDao;
import db.CalendarType;
import app.event.recur.EventData;
import calendar.model.EventKind;
import calendar.model.EventSource;
import app.prefs.GeneralPreferences;
import query.EventQuery;
import app.db.args.SqlUtils;
import app.util.CompareUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

/**
 * イベントを読み込む
 */
public class EventLoader extends AbstractTaskSource {

    /**
     * Every append method below follows one pattern. It adds AND when the clause already has text,
     * opens a parenthesis and closes it in finally, so the group stays balanced even on an early
     * return or an exception. Placeholder values go into params in the same order as their
     * question marks.
     */
    public class SelectionBuilder extends AbstractQueryBuilder<SelectionBuilder> {
        /**
         * The base clauses come first. The source restriction is then ANDed on as events.type=?
         * terms ORed together, one per displayable source; two sources give (events.type=? OR
         * events.type=?) with both values in params. With no sources the group is (1=0) and
         * matches nothing.
         */
        @Override
        protected void appendClauses(Context context, StringBuilder clause, List<Object> params) {
            super.appendClauses(context, clause, params);

            if (clause.length() > 0) clause.append(" AND ");
            clause.append('(');
            int count = 0;
            try {
                for (EventSource s : EventSource.DISPLAYABLE) {
                    if (count > 0) clause.append(" OR ");
                    clause.append("events");
                    clause.append('.');
                    clause.append("type");
                    clause.append("=?");
                    params.add(s.value());
                    count++;
                }
                if (count == 0) clause.append("1=0");
            } finally {
                clause.append(')');
            }
        }

        /**
         * Keeps only rows whose complete flag equals the given value, stored as the int from
         * SqlUtils.booleanToInt.
         */
        @Override
        public void appendCompleteFilter(Context context, StringBuilder clause, List<Object> params, boolean complete) {
            if (clause.length() > 0) clause.append(" AND ");
            clause.append('(');
            try {
                clause.append("events.complete=?");
                params.add(SqlUtils.booleanToInt(complete));
            } finally {
                clause.append(')');
            }
        }

        /**
         * Produces (events.kind<>? OR events.complete=?): rows that are not tasks always pass, and
         * task rows pass only when their complete flag matches. The task kind is added to params
         * before the flag to match the placeholder order.
         */
        @Override
        public void appendTaskFilter(Context context, StringBuilder clause, List<Object> params, boolean complete) {
            if (clause.length() > 0) clause.append(" AND ");
            clause.append('(');
            try {
                clause.append("events.kind<>?");
                clause.append(" OR ");
                clause.append("events.complete=?");
                params.add(EventKind.TASK);
                params.add(SqlUtils.booleanToInt(complete));
            } finally {
                clause.append(')');
            }
        }

        /**
         * Timed events are those with a begin_minute, so rows where it is NULL are dropped. No
         * params are added.
         */
        @Override
        protected void appendTimedFilter(Context context, StringBuilder clause, List<Object> params) {
            if (clause.length() > 0) clause.append(" AND ");
            clause.append("(events.begin_minute IS NOT NULL)");
        }

        /**
         * Builds an OR of one group per calendar from EventManager's map. Each group is
         * (calendars._id=?), optionally ANDed with an EXISTS check on event_tags. The filter is
         * (1=0) when no main calendar id is set, when the map is empty or when every calendar is
         * skipped; 1=0 is also appended when an exception is caught.
         */
        @Override
        public void appendCalendarFilter(Context context, StringBuilder clause, List<Object> params) {
            if (clause.length() > 0) clause.append(" AND ");
            clause.append("(");
            try {
                GeneralPreferences pref = GeneralPreferences.getInstance();
                // The return inside try still runs the finally block, so this case yields (1=0).
                if (pref.getMainCalendarId() == null) {
                    clause.append("1=0");
                    return;
                }

                Map<CalendarFilter, Set<CalendarInfo>> calendars = EventManager.getInstance(EventLoader.this.settings).getEvents(context);
                if (calendars.size() == 0) {
                    clause.append("1=0");
                    return;
                }
                int count = 0;
                for (CalendarFilter filter : calendars.keySet()) {
                    // Calendar types outside CalendarType.DISPLAYABLE, and the six types listed in
                    // the switch, are skipped and add no group.
                    CalendarType type = CalendarType.valueOfSelf(filter.first);
                    if (!CompareUtils.containsValue(type, CalendarType.DISPLAYABLE)) {
                        continue;
                    }
                    switch (type) {
                        case GOOGLE_CALENDARS:
                        case ROKUYO:
                        case OLDCAL:
                        case ISLAMICCAL:
                        case WEEKNUM:
                        case MOONAGE:
                            continue;
                    }
                    Set<CalendarInfo> tags = calendars.get(filter);
                    if (count > 0) clause.append(" OR ");
                    clause.append("(");
                    clause.append("calendars._id");
                    clause.append("=?");
                    // The calendar id is bound as a string, taken from the filter's second value.
                    params.add(String.valueOf(filter.second));

                    // The tag subquery is added only when the set is non-empty and its first
                    // element has a non-empty first value. For tags a and b the group reads
                    // (calendars._id=? AND EXISTS (SELECT null FROM event_tags AS t WHERE
                    // events._id=t.event_id AND <in-clause on t.tag>)).
                    if (tags != null && tags.size() > 0 && !TextUtils.isEmpty((tags.iterator().next()).first)) {
                        Collection<String> tagArray = Collections2.transform(tags, new Function<CalendarInfo, String>() {
                            @Override
                            public String apply(CalendarInfo s) {
                                return s.first;
                            }
                        });
                        clause.append(" AND ");
                        clause.append("EXISTS (SELECT null FROM ");
                        clause.append("event_tags");
                        clause.append(" AS t");
                        clause.append(" WHERE ");
                        clause.append("events");
                        clause.append('.');
                        clause.append("_id");
                        clause.append("=t.");
                        clause.append("event_id");
                        clause.append(" AND ");
                        clause.append(SqlUtils.inClause("t.tag", tagArray.toArray(new String[tagArray.size()]), params));
                        clause.append(')');
                    }
                    clause.append(")");
                    count++;
                }
                if (count == 0) clause.append("1=0");
            } catch (Exception e) {
                clause.append("1=0");
            } finally {
                clause.append(")");
            }
        }

        /**
         * Each title becomes a LIKE on events.title wrapped in % on both sides, with the title's
         * own wildcards escaped using $. The terms are ORed, so a match on any one title is
         * enough.
         */
        @Override
        public void appendKeywordFilter(Context context, StringBuilder clause, List params, String[] titles) {
            if (clause.length() > 0) clause.append(" AND ");
            clause.append('(');
            try {
                int count = 0;
                for (String title : titles) {
                    if (count > 0) clause.append(" OR ");
                    clause.append(SqlUtils.likeClause("events.title",
                            '%' + SqlUtils.escapeWildcard(title, '$') + '%', '$', params));
                    count++;
                }
            } finally {
                clause.append(')');
            }
        }

        /**
         * Matches rows whose kind equals any of the given kind strings, with one bound parameter
         * per kind.
         */
        @Override
        public void appendKindFilter(Context context, StringBuilder clause, List<Object> params, String[] kinds) {
            if (clause.length() > 0) clause.append(" AND ");
            clause.append('(');
            try {
                int count = 0;
                for (String kind : kinds) {
                    if (count > 0) clause.append(" OR ");
                    clause.append("events.kind=?");
                    params.add(kind);
                    count++;
                }
            } finally {
                clause.append(')');
            }
        }

        /**
         * Keeps rows that have at least one event_tags entry whose tag is among the given tags.
         */
        @Override
        public void appendTagFilter(Context context, StringBuilder clause, List<Object> params, String[] tags) {
            if (clause.length() > 0) clause.append(" AND ");
            clause.append('(');
            try {
                clause.append("EXISTS (SELECT null FROM ");
                clause.append("event_tags");
                clause.append(" AS t");
                clause.append(" WHERE ");
                clause.append("events");
                clause.append('.');
                clause.append("_id");
                clause.append("=t.");
                clause.append("event_id");
                clause.append(" AND ");
                clause.append(SqlUtils.inClause("t.tag", tags, params));
                clause.append(')');
            } finally {
                clause.append(')');
            }
        }

        /**
         * Works like the calendar filter but takes explicit CalendarFilter pairs. Pairs whose type
         * string is not displayable, or is one of the six listed types, are skipped. The rest are
         * ORed as calendars._id=?, and (1=0) results when none remain.
         */
        @Override
        public void appendCalendarIdFilter(Context context, StringBuilder clause, List<Object> params, CalendarFilter[] calendarIds) {
            if (clause.length() > 0) clause.append(" AND ");
            clause.append('(');
            try {
                int count = 0;
                for (CalendarFilter calendarId : calendarIds) {
                    if (!CompareUtils.containsValue(calendarId.first, CalendarType.DISPLAYABLE_TYPE_STR)) {
                        continue;
                    }
                    if (CalendarType.GOOGLE_CALENDARS.value().equals(calendarId.first)
                            || CalendarType.OLDCAL.value().equals(calendarId.first)
                            || CalendarType.ISLAMICCAL.value().equals(calendarId.first)
                            || CalendarType.ROKUYO.value().equals(calendarId.first)
                            || CalendarType.WEEKNUM.value().equals(calendarId.first)
                            || CalendarType.MOONAGE.value().equals(calendarId.first)
                            ) {
                        continue;
                    }
                    if (count > 0) clause.append(" OR ");
                    clause.append("calendars");
                    clause.append('.');
                    clause.append("_id");
                    clause.append("=?");
                    params.add(calendarId.second);
                    count++;
                }
                if (count == 0) clause.append("1=0");
            } finally {
                clause.append(')');
            }
        }
    }

    /**
     * Supplies a new SelectionBuilder to the base class.
     */
    @Override
    protected EventLoader.SelectionBuilder createTask() {
        return new EventLoader.SelectionBuilder();
    }

    /**
     * Each loader keeps its own DAOs. eventDao serves the since, all and range queries, and
     * tagEventDao serves the tag query.
     */
    private EventDataDao eventDao = new EventDataDao();
    private TagEventDataDao tagEventDao = new TagEventDataDao();

    /**
     * Without an explicit type, the loader uses EventManager.ManagerType.DEFAULT.
     */
    public EventLoader(Context context) {
        super(context, EventManager.ManagerType.DEFAULT);
    }
    public EventLoader(Context context, EventManager.ManagerType type) {
        super(context, type);
    }

    /**
     * Always available, whatever the context.
     */
    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    @Override
    public synchronized Collection<EventData> getEventsSince(long when) {
        Context c = getContext();
        EventQuery.QueryResult qr = this.getTask().build(c);

        // Rows come from the countdown URI for the given time, ordered by expand_begin then
        // expand_end. The same list is returned after removeDuplicateEvents has run on it.
        Uri uri = eventDao.countdownWhenUri(when);
        List<EventData> instances = eventDao.queryTypedContext(
                c,
                uri,
                qr.selection, qr.selectionArgs,
                "expand_begin, expand_end").readAll(true);
        // Listeners get the range from when to Long.MAX_VALUE; unlike the other three queries, the
        // third argument is false.
        EventReplaceUtil.removeDuplicateEvents(c, instances);

        // イベントを通知
        notifyListeners(when, Long.MAX_VALUE, false, instances);

        return instances;
    }

    @Override
    public synchronized Collection<EventData> getAllEvents() {
        Context c = getContext();
        EventQuery.QueryResult qr = this.getTask().build(c);

        // TOPIC events are excluded here, while getTagEvents asks only for TOPIC; the extra
        // arg is appended last to match the trailing ? of kind!=?.
        String selection = DatabaseUtils.concatenateWhere(qr.selection, "kind!=?");
        // DatabaseUtils.concatenateWhere gives (base selection) AND (kind!=?), or only the kind
        // condition when the base selection is empty.
        String[] selectionArgs = DatabaseUtils.appendSelectionArgs(qr.selectionArgs,
                new String[]{
                        EventKind.TOPIC.value()
                }
        );

        // The events._id DESC order puts the newest rows first. Listeners receive the full
        // Long.MIN_VALUE to Long.MAX_VALUE range.
        Uri uri = eventDao.notTimelineUri();
        List<EventData> instances = eventDao.queryTypedContext(
                c,
                uri,
                selection, selectionArgs,
                "events._id DESC").readAll(true);
        EventReplaceUtil.removeDuplicateEvents(c, instances);

        // イベントを通知
        notifyListeners(Long.MIN_VALUE, Long.MAX_VALUE, true, instances);

        return instances;
    }

    @Override
    public synchronized Collection<EventData> getEventsInRange(int julianBegin, int julianEnd) {
        Context c = getContext();
        EventQuery.QueryResult qr = this.getTask().build(c);

        // The range is given in Julian day numbers and is passed unchanged to both the URI and the
        // listeners.
        Uri uri = eventDao.eventInstanceWhenByDayUri(julianBegin, julianEnd);
        // イベント期間で昇順ソートをかけておく.
        List<EventData> instances = eventDao.queryTypedContext(
                c,
                uri,
                qr.selection, qr.selectionArgs,
                "expand_begin, expand_end").readAll(true);
        EventReplaceUtil.removeDuplicateEvents(c, instances);

        // イベントを通知
        notifyListeners(julianBegin, julianEnd, true, instances);

        return instances;
    }

    @Override
    public synchronized Collection<EventData> getTagEvents(int begin, int end) {
        Context c = getContext();
        EventQuery.QueryResult qr = this.getTask().build(c);

        // Sorts by last sync modification newest first, then by sync id, tag and start time newest
        // first, and finally by _sync_id.
        String orderBy = TextUtils.join(", ", Arrays.asList(
                "_calendar_sync_last_modified DESC",   // 最終更新順
                "_calendar_sync_id",
                "tag",
                "expand_begin DESC",// 開始時刻順
                "_sync_id"
        ));

        String selection = DatabaseUtils.concatenateWhere(qr.selection, "events.kind=?");
        String[] selectionArgs = DatabaseUtils.appendSelectionArgs(qr.selectionArgs, new String[]{
                    EventKind.TOPIC.value()
        });

        // Queries the tag-events URI for begin to end with the combined selection. The same begin
        // and end values also go to the listeners.
        Uri uri = tagEventDao.tagEventsUri(begin, end);
        List<EventData> instances = tagEventDao.queryTypedContext(
                c,
                uri,
                selection, selectionArgs,
                orderBy).readAll(true);
        EventReplaceUtil.removeDuplicateEvents(c, instances);

        // イベントを通知
        notifyListeners(begin, end, true, instances);

        return instances;
    }
}
