/*
 * Loads the events shown for one mode filter of a ModeListAdapter, as the background task that
 * adapter starts in refresh2. loadItems picks the calendars from the filter, the mode or the
 * store. From the filter type it chooses a date window, a bookmark list, a tag or a title keyword.
 * It then queries events through EventQuery and EventDataDao, and filters and trims the rows to
 * the adapter's event limit. The counts it keeps feed getMoreCount and isNonEmpty, and the
 * optional listener hears when the task starts, when a result arrives and when it is cancelled.
 */
package app.mode;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.astro.DateTimeUtil;
import app.calendar.query.CalendarQuery;
import app.calendar.view2.EventItem;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.event.recur.EventData;
import app.paging2.ListAdapterCallback;
import app.paging2.ListAdapterListener;
import app.paging2.MoreEventListAdapter;
import calendar.model.EventKind;

import com.quatefen.open.EventLoader;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventDataDao;

import query.EventQuery;
import calendarfilter.CalendarFilter;
import types.CountLimit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class ModeEventLoader extends MoreEventListAdapter.MoreItemLoadTask {
    final ModeListAdapter owner;
    final ListAdapterListener listener;
    private boolean truncated = false;
    private int count = 0;
    private int moreCount = 0;

    ModeEventLoader(ModeListAdapter owner, Context context, MoreEventListAdapter adapter, boolean enabled, boolean withCount, ListAdapterListener listener) {
        // MoreItemLoadTask is an inner class of MoreEventListAdapter, so the qualified super call
        // makes the owning adapter its enclosing instance.
        owner.super(context, adapter, enabled, withCount);
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onAdapterChanged(getOwner());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Only a listener that also implements ListAdapterCallback hears about the start. A plain
        // listener is told only on result or on cancel.
        if (listener instanceof ListAdapterCallback) {
            ((ListAdapterCallback)listener).onAdapterReady(getOwner());
        }
    }

    @Override
    protected Set<EventItem> loadItems(Context context) {
        owner.getConfig().getQueryEngine();
        Set<EventItem> result = new LinkedHashSet<EventItem>();
        int eventMax = owner.eventLimit;
        int selectMax = owner.eventLimit;
        // A limit of 0 means no events are wanted, so no calendar lookup or query happens.
        if (eventMax == 0) {
            return result;
        }

        // カレンダー取得
        List<CalendarFilter> filters = new ArrayList<>();
        // Calendar ids are comma-separated sync ids taken from the filter, or from the mode when
        // the filter has none. With neither, the store's current row ids are used. Ids that
        // resolve to no calendar are skipped, and if none resolve the result is empty.
        String calendarIds = owner.filter.calendarId;
        if (TextUtils.isEmpty(calendarIds)) {
            calendarIds = owner.mode.calendarId;
        }
        if (!TextUtils.isEmpty(calendarIds)) {
            for (String calendarId : calendarIds.split(",")) {
                QuatefenContract.Calendar calendar = CalendarQuery.getCalendarBySyncId(getContext(), calendarId);
                if (calendar == null) {
                    continue;
                }
                filters.add(new CalendarFilter(calendar.type, calendar.rowId));
            }
        } else {
            for (Long calendarId : owner.store.getCurrentEventIds()) {
                QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(getContext(), calendarId);
                if (calendar == null) {
                    continue;
                }
                filters.add(new CalendarFilter(calendar.type, calendar.rowId));
            }
        }
        if (filters.size() == 0) {
            return result;
        }

        // 開始日時・終了日時を設定
        Long minDate = null;
        Long maxDate = null;
        String titleTag = null;
        String tag = null;
        List<String> bookmarks = null;
        Calendar calendar = Calendar.getInstance();
        long now = System.currentTimeMillis();
        // BOOKMARK loads the mode's bookmarked sync ids and raises the row limit to 1000, as the
        // bookmark match is applied only after the query. No bookmarks means an empty result.
        if (ModeInfo.ModeFilterType.BOOKMARK.checkValue(owner.filter.filterType)) {
            bookmarks = ModeManager.getInstance(context).getBookmarks(owner.mode.id);
            if (bookmarks == null) {
                bookmarks = new ArrayList<>();
            }
            if (bookmarks.size() == 0) {
                return result;
            }
            // 最大1000件取得する
            selectMax = 1000;
        } else if (ModeInfo.ModeFilterType.HOME.checkValue(owner.filter.filterType)) {
            // The window runs from local midnight today to one millisecond before the same
            // midnight a year later. For example, at any time on day D it covers day D through the
            // day before D plus one year, both ends inclusive.
            calendar.setTimeInMillis(now);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            minDate = calendar.getTimeInMillis();
            calendar.add(Calendar.YEAR, 1);
            maxDate = calendar.getTimeInMillis() - 1;
        } else if (ModeInfo.ModeFilterType.FILTER.checkValue(owner.filter.filterType)
                || ModeInfo.ModeFilterType.BIRTHDAY.checkValue(owner.filter.filterType)
                || ModeInfo.ModeFilterType.ANNIVERSARY.checkValue(owner.filter.filterType)) {
            tag = owner.filter.tag;
            calendar.setTimeInMillis(now);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            minDate = calendar.getTimeInMillis();
            calendar.add(Calendar.YEAR, 1);
            maxDate = calendar.getTimeInMillis() - 1;
        } else if (!TextUtils.isEmpty(owner.filter.title)) {
            titleTag = "[" + owner.filter.title + "]";
        }

        // クエリ生成
        EventQuery.QueryBuilder<?> builder = new EventLoader(context)
                .newQueryBuilder();
        builder.setKinds(EventKind.SCHEDULE.value(), EventKind.TASK.value(), EventKind.DIARY.value(), EventKind.EVENT.value());
        builder.setAllCalendars(false);
        if (filters.size() > 0) {
            builder.setCalendars(filters.toArray(new CalendarFilter[filters.size()]));
        }
        if (titleTag != null) {
            builder.setKeywords(titleTag);
        }
        if (!TextUtils.isEmpty(tag)) {
            builder.setTags(tag);
        }
        EventQuery.QueryResult queryResult = builder.build(context);
        EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
        Uri uri = null;
        String projection = null;
        // Without a date window the query reads events directly with their own begin and end
        // columns. With a window it reads event_instances in that range with their expanded begin
        // and end.
        if (minDate == null && maxDate == null) {
            uri = dao.ignoreTimelineUri();
            projection = "events.begin,events.end,events.title,events._id";
        } else {
            uri = dao.eventInstanceWhenUri(minDate, maxDate);
            projection = "event_instances.expand_begin,event_instances.expand_end,events.title,events._id";
        }

        TypedCursor<EventData> cursor = null;
        // When paging is enabled and the limit is not CountLimit.ALL, a first query without a
        // projection only counts the matches and sets truncated. A second query with a "limit"
        // parameter then reads the rows. Otherwise a single query reads everything, and count is
        // the number of rows read.
        if (isMoreEnabled() && !CountLimit.ALL.equals(selectMax)) {
            Uri.Builder newUri = uri.buildUpon();
            if (isMoreEnabled() && !CountLimit.ALL.equals(selectMax)) {
                newUri.appendQueryParameter("limit", String.valueOf(selectMax));
            }
            try {
                cursor = dao.queryTypedContext(context, uri, queryResult.selection, queryResult.selectionArgs, null);
                if (cursor != null) {
                    count = cursor.getCount();
                    truncated = count > selectMax;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            cursor = dao.queryTypedContext(context, newUri.build(), queryResult.selection, queryResult.selectionArgs, projection);
            try {
                while (cursor != null && cursor.moveToNext()) {
                    result.add(new EventItem(cursor.readEntity()));
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            cursor = dao.queryTypedContext(context, uri, queryResult.selection, queryResult.selectionArgs, projection);
            try {
                while (cursor != null && cursor.moveToNext()) {
                    result.add(new EventItem(cursor.readEntity()));
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            count = result.size();
        }

        // 件名タイトルでのフィルタリング、非表示除去
        titleTag = "[" + owner.filter.title + "]";
        // The filter's hidePastEvents wins when it is set; otherwise the mode's value is used, and
        // null there counts as false. An event is past when its begin day is below DateTimeUtil's
        // day number for today. Events with no begin day are never dropped as past.
        boolean hidePastEvents = owner.filter.hidePastEvents == null ? (owner.mode.hidePastEvents != null && owner.mode.hidePastEvents) : (owner.filter.hidePastEvents != null && owner.filter.hidePastEvents);
        int today = DateTimeUtil.getTodayJulianDay();
        List<EventItem> copy = new ArrayList<>();
        for (EventItem item : result) {
            boolean isRepetitive = !TextUtils.isEmpty(item.event.recurrenceRule);
            // In bookmark mode only non-recurring events whose sync id is bookmarked survive, and
            // the past-event and title steps do not apply.
            if (ModeInfo.ModeFilterType.BOOKMARK.checkValue(owner.filter.filterType)) {
                // ブックマークのフィルタリング
                for (String bookmark : bookmarks) {
                    if (!isRepetitive && bookmark.equals(item.event.syncId)) {
                        copy.add(item);
                    }
                }
            } else {
                // 過去の予定のフィルタリング
                if (hidePastEvents && item.event.beginDay != null && item.event.beginDay < today) {
                    continue;
                }
                // タイトルのフィルタリング
                if (item.title.endsWith(titleTag)) {
                    item.event.title = item.event.title.replace(titleTag, "");
                    item.event.title = item.event.title.replace("|", "\n");
                    copy.add(item);
                } else {
                    copy.add(item);
                }
            }
        }

        // 結果へ設定
        result.clear();
        // With paging on, at most eventLimit rows are kept, and truncated is set if more remained.
        // Without paging, a finite selectMax trims the list to that size. Otherwise every row is
        // kept.
        if (isMoreEnabled() && !CountLimit.ALL.equals(selectMax)) {
            // 件数制限が利用可能な場合は制限を超えるまで追加し、超えてしまった場合はtruncatedをtrueとする
            for (EventItem item : copy) {
                if (result.size() >= owner.eventLimit) {
                    truncated = true;
                    break;
                } else {
                    result.add(item);
                }
            }
        } else if (!CountLimit.ALL.equals(selectMax) && copy.size() > selectMax) {
            // 制限以上の件数を取得できた場合は制限数以内に収める
            for (EventItem item : copy) {
                if (result.size() >= selectMax) {
                    break;
                } else {
                    result.add(item);
                }
            }
        } else {
            // 全件追加
            result.addAll(copy);
        }
        // For example, 130 surviving rows with an event limit of 100 leave 100 in the result and a
        // more count of 30.
        count = copy.size();
        moreCount = count - result.size();

        return result;
    }

    @Override
    protected void onResult(Set<EventItem> result) {
        super.onResult(result);
        if (listener != null) {
            listener.onAdapterAttached(getOwner());
        }
    }

    @Override
    protected Object getLock() {
        // Returns the one static object shared by every loader, so all ModeEventLoader tasks hand
        // the superclass the same lock.
        return ModeListAdapter.loaderKey;
    }

    @Override
    public EventKind getSettingType() {
        return EventKind.EVENT;
    }

    @Override
    public int getMoreCount() {
        return moreCount;
    }

    @Override
    public boolean isSettingRequired() {
        return false;
    }

    @Override
    public boolean isNonEmpty() {
        // Reports the truncated flag. It is true when matches exceeded the limit in either the
        // count query or the final trim, and both of those happen only with paging on.
        return truncated;
    }

}
