/*
 * Looks up calendar events that match tag, keyword and calendar filters, implementing the search
 * source used by the search screen. search() picks one of two query paths. With a time range, it
 * reads already expanded instances from a range URI. With no range, it reads base events and
 * expands recurring ones itself up to a fixed cutoff instant. Both paths build the same SQL
 * selection with buildWhereClause, whose positional arguments must stay in placeholder order. Both
 * paths optionally drop rows via isExcluded, judged against one "now" taken once per search.
 */
package com.quatefen.open.kobe;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import agreement.AppUtils;
import agreement.Transform;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.event.recur.EventData;
import search.EventSearchSource;
import app.db.args.SqlUtils;
import app.util.AuthManager;
import app.util.TzDateTime;

import com.quatefen.sdk_db.event.EventDataDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * イベントリポジトリ.
 */
class EventSearchRepository implements EventSearchSource {

    /**
     * Comma-joined string of terms passed to queryTypedContext on the range path: instance begin
     * and end, importance descending, event id, title.
     */
    private static final String EXPAND_PROJECTION = TextUtils.join(", ", new String[] {
            "expand_begin"
            , "expand_end"
            , "important DESC"
            , "event_id"
            , "title"
    });
    /**
     * Counterpart of EXPAND_PROJECTION for the no-range path, using the base event begin and end
     * and the events table id.
     */
    private static final String PROJECTION = TextUtils.join(", ", new String[] {
            "begin"
            , "end"
            , "important DESC"
            , "events._id"
            , "title"
    });

    private final Context context;
    private final EventDataDao eventDao;

    public EventSearchRepository(Context context) {
        this.context = context;
        this.eventDao = (EventDataDao) DaoManager.getDao(EventData.class);
    }

    /**
     * Builds the selection while appending each bound value to whereArgs in the exact order its
     * "?" appears. Groups are joined with AND. Calendar sync ids are OR-ed inside one
     * parenthesised group. Each tag adds its own IN subquery on event_tags, so a subject and a
     * person tag must both be attached to the event. Returns an empty string when every filter is
     * empty.
     */
    private String buildWhereClause(String subjectTag, String personTag, String keyword,
                                    List<String> whereArgs,
                                    String[] calSyncIds) {
        StringBuilder whereClause = new StringBuilder();
        if (calSyncIds != null && calSyncIds.length > 0) {
            whereClause.append("(");
            int idIndex = 0;
            for (String calSyncId : calSyncIds) {
                if (idIndex > 0) {
                    whereClause.append(" OR ");
                }
                whereClause.append("calendars").append(".").append("_sync_id").append("=?");
                whereArgs.add(calSyncId);
                idIndex++;
            }
            whereClause.append(")");
        }
        if (!TextUtils.isEmpty(subjectTag)) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("(");
            whereClause.append("events").append(".").append("_id").append(" IN");
            whereClause.append(" (");
            whereClause.append("SELECT ").append("t").append(".").append("event_id").append(" FROM ").append("event_tags").append(" AS t");
            whereClause.append(" WHERE t").append(".").append("tag").append("=?");
            whereClause.append(")");
            whereClause.append(")");
            whereArgs.add(subjectTag);
        }
        if (!TextUtils.isEmpty(personTag)) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("(");
            whereClause.append("events").append(".").append("_id").append(" IN");
            whereClause.append(" (");
            whereClause.append("SELECT ").append("t").append(".").append("event_id").append(" FROM ").append("event_tags").append(" AS t");
            whereClause.append(" WHERE t").append(".").append("tag").append("=?");
            whereClause.append(")");
            whereClause.append(")");
            whereArgs.add(personTag);
        }

        if (!TextUtils.isEmpty(keyword)) {
            keyword = keyword.replaceAll("　", " ").trim();
            for (String word : keyword.split("[ 　]")) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                ArrayList<Object> searchArgs = new ArrayList<>();
                // Wildcards in the word are escaped with '$', so a literal % or _ in user input
                // matches itself. Both LIKE clauses use that same escape character.
                String escapedKeyword = SqlUtils.escapeWildcard(word, '$');
                String titleMatch = SqlUtils.likeClause("events.title", "%" + escapedKeyword + "%", '$', searchArgs);
                String summaryMatch = SqlUtils.likeClause("events.summary", "%" + escapedKeyword + "%", '$', searchArgs);
                whereClause.append("(");
                whereClause.append("(");
                whereClause.append(titleMatch);
                whereClause.append(")");
                whereClause.append(" OR ");
                whereClause.append("(");
                whereClause.append(summaryMatch);
                whereClause.append(")");
                whereClause.append(")");
                // likeClause collects its arguments as Objects, but the selection args are
                // strings, so each one is converted with toString.
                whereArgs.addAll(AppUtils.mapInto(searchArgs, new ArrayList<String>(), new Transform<Object, String>() {
                    @Override
                    public String apply(Object input) {
                        return (input instanceof String) ? ((String) input) : input.toString();
                    }
                }));
            }
        }

        return whereClause.toString();
    }

    /**
     * Relies on the DAO's instance URI for the range, so recurring events arrive already split
     * into instances. A null cursor yields an empty list. An exception while reading stops the
     * loop, and the rows read so far are returned. The cursor is always closed in finally.
     */
    private List<EventData> queryEventsInRange(long beginMillis, long endMillis, String subjectTag, String personTag, String keyword, boolean excludePast, String[] calSyncIds, long nowInMillis) {
        List<EventData> result = new ArrayList<>();

        Uri eventsUri = eventDao.eventInstanceWhenUri(beginMillis, endMillis);
        List<String> whereArgs = new ArrayList<>();
        String selection = buildWhereClause(subjectTag, personTag, keyword, whereArgs, calSyncIds);
        String[] selectionArgs = new String[whereArgs.size()];
        whereArgs.toArray(selectionArgs);
        TypedCursor<EventData> cursor = eventDao.queryTypedContext(context, eventsUri, selection, selectionArgs, EXPAND_PROJECTION);
        if (cursor == null) {
            return Collections.emptyList();
        }
        try {
            // One TzDateTime is reused as scratch for every row instead of being allocated per
            // row.
            TzDateTime tzt = new TzDateTime();
            while (cursor.moveToNext()) {
                EventData eventData = cursor.readEntity();
                if (excludePast && isExcluded(eventData, nowInMillis, tzt)) {
                    continue;
                }
                result.add(eventData);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Reads events without a time window and expands recurring ones locally, producing instances
     * whose start is no later than the cutoff. As in the range path, a null cursor gives an empty
     * list, exceptions end reading early, and the cursor is closed in finally.
     */
    private List<EventData> queryEventsAfterCutoff(String subjectTag, String personTag, String keyword, boolean excludePast, String[] calSyncIds, long nowInMillis) {
        List<EventData> result = new ArrayList<>();

        Uri eventsUri = this.eventDao.ignoreTimelineUri();
        List<String> whereArgs = new ArrayList<>();
        String selection = buildWhereClause(subjectTag, personTag, keyword, whereArgs, calSyncIds);
        String[] selectionArgs = new String[whereArgs.size()];
        whereArgs.toArray(selectionArgs);
        TypedCursor<EventData> cursor = this.eventDao.queryTypedContext(context, eventsUri, selection, selectionArgs, PROJECTION);
        if (cursor == null) {
            return Collections.emptyList();
        }
        try {
            // 繰り返し展開の上限日時
            Calendar c = new GregorianCalendar();
            // The cutoff is built in the default time zone with milliseconds zeroed, then reduced
            // by 1 ms so instances starting exactly at that instant are left out by the <= test.
            c.set(2019, Calendar.JUNE, 1, 0, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
            long cutOff = c.getTimeInMillis() - 1;
            // Expanded instances share their parent's row, so each one gets a distinct synthetic
            // rowId counting down from Long.MAX_VALUE: MAX, MAX-1, and so on, within this call.
            AtomicLong counter = new AtomicLong(Long.MAX_VALUE);
            // These three scratch objects are shared by the plain-event branch and by every
            // expansion callback. Each recomputeTimes call overwrites them.
            TzDateTime oStart = new TzDateTime();
            TzDateTime oEnd = new TzDateTime();
            TzDateTime oEx = new TzDateTime();
            while (cursor.moveToNext()) {
                EventData eventData = cursor.readEntity();
                if (eventData.isRecurring()) {
                    // 繰り返しイベントを展開
                    eventData.createRecurrenceExpansion(context, AuthManager.getInstance().getDefaultTimeZoneId()).expand(new EventData.InstanceListener() {
                        @Override
                        public boolean shouldStart(long instanceTime) {
                            // Only the start-time test limits expansion. shouldContinue always
                            // returns true, so iteration never stops early on its own.
                            return instanceTime <= cutOff;
                        }

                        @Override
                        public void onInstance(EventData eventData) {
                            // 疑似IDを割り当て
                            eventData.rowId = counter.getAndDecrement();
                            // タイムスタンプを再計算
                            eventData.recomputeTimes(oStart, oEnd, oEx);

                            // 終了していたらスキップ
                            if (excludePast && isExcluded(eventData, nowInMillis, oStart)) {
                                return;
                            }

                            result.add(eventData);
                        }

                        @Override
                        public boolean shouldContinue(long instanceTime) {
                            return true;
                        }
                    });
                } else {
                    // タイムスタンプを再計算
                    eventData.recomputeTimes(oStart, oEnd, oEx);

                    // 終了していたらスキップ
                    if (excludePast && isExcluded(eventData, nowInMillis, oStart)) {
                        continue;
                    }

                    result.add(eventData);
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public List<EventData> search(Pair<Long, Long> range, String subjectTag, String personTag, String keyword, boolean excludePast, String[] calSyncIds) {
        // Captured once so that every row in this search is compared against the same instant.
        long nowInMillis = System.currentTimeMillis();
        if (range == null) {
            return queryEventsAfterCutoff(subjectTag, personTag, keyword, excludePast, calSyncIds, nowInMillis);
        } else {
            return queryEventsInRange(range.first, range.second, subjectTag, personTag, keyword, excludePast, calSyncIds, nowInMillis);
        }
    }

    /**
     * Delegates to EventData.hasOccurrenceAfter with a TzDateTime the caller supplies as scratch.
     */
    private boolean isExcluded(EventData eventData, long nowInMillis, TzDateTime oEx) {
        return eventData.hasOccurrenceAfter(nowInMillis, oEx);
    }

}
