package app.recommend;

import android.content.Context;
import android.net.Uri;

import com.quatefen.open.EventLoader;
import com.quatefen.sdk_db.event.EventDataDao;

import java.util.LinkedHashSet;
import java.util.Set;

import app.calendar.view2.EventItem;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.event.recur.EventData;
import app.prefs.GeneralPreferences;
import app.paging2.ListAdapterListener;
import app.paging2.MoreEventListAdapter;
import calendar.model.EventKind;
import query.EventQuery;
import types.CountLimit;

class TaskSetLoader extends MoreEventListAdapter.MoreItemLoadTask {
    final ListAdapterListener listener;
    final TaskSectionAdapter adapter;
    /**
     * The three results below start at false and 0 and are set only by loadItems.
     */
    private boolean hasMore = false;
    private int totalCount = 0;
    private int hiddenCount = 0;

    TaskSetLoader(TaskSectionAdapter adapter, Context context, MoreEventListAdapter owner, boolean collapsible, boolean withCount, ListAdapterListener listener) {
        adapter.super(context, owner, collapsible, withCount);
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(listener != null) {
            listener.onAdapterChanged(getOwner());
        }
    }

    @Override
    protected Set<EventItem> loadItems(Context context) {
        // A LinkedHashSet keeps the cursor's descending-id order and keeps only one of any equal
        // items.
        final Set<EventItem> list = new LinkedHashSet<>();
        final int count;
        if (null != adapter.limit) {
            count = adapter.limit;
        } else {
            final CountLimit countLimit = CountLimit.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_todo_count"));
            // A missing preference or a null value counts as 0, which yields an empty set.
            count = (countLimit != null && countLimit.value() != null) ? countLimit.value() : 0;
        }
        // Returning here skips every query, so hasMore, totalCount and hiddenCount all stay at
        // their initial values.
        if (count == 0) {
            return list;
        }

        final EventLoader loader = new EventLoader(context);
        final EventQuery.QueryBuilder<?> builder = loader.newQueryBuilder();
        builder.setKinds(EventKind.TASK.value());
        builder.clearTaskCompleted();
        final EventQuery.QueryResult query = builder.build(context);
        final EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
        final Uri constraint = dao.ignoreTimelineUri();
        if(isMoreEnabled() && (CountLimit.ALL.value() != count)) {
            // 総件数を取得
            final Uri.Builder totalUriBuilder = constraint.buildUpon();
            if (isMoreEnabled() && CountLimit.ALL.value() != count) {
                totalUriBuilder.appendQueryParameter("limit", String.valueOf(count));
            }
            TypedCursor<EventData> cursor = null;
            try {
                cursor = dao.queryTypedContext(context, constraint, query.selection, query.selectionArgs, null);
                if (cursor != null) {
                    totalCount = cursor.getCount();
                    // count > 0 guards the comparison. Example: count 10 and 14 matches give
                    // hasMore true; if the limited query returns 10 items, hiddenCount becomes 4.
                    hasMore = (count > 0 && totalCount > count);
                }
            } finally {
                // Closed in finally so the counting cursor is released even if getCount throws.
                if(cursor != null && ! cursor.isClosed()) {
                    cursor.close();
                }
            }

            // The limited query reuses the same cursor variable; its own finally closes it after
            // all rows are read.
            cursor = dao.queryTypedContext(context, totalUriBuilder.build(), query.selection, query.selectionArgs, "events._id DESC");
            try {
                while (cursor != null && cursor.moveToNext()) {
                    EventData event = cursor.readEntity();
                    EventItem item = new EventItem(event);
                    list.add(item);
                }
            } finally {
                if(cursor != null && ! cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            TypedCursor<EventData> cursor = null;
            try {
                cursor = dao.queryTypedContext(context, constraint, query.selection, query.selectionArgs, "events._id DESC");
                while (cursor != null && cursor.moveToNext()) {
                    EventData event = cursor.readEntity();
                    EventItem item = new EventItem(event);
                    list.add(item);
                }
            } finally {
                if(cursor != null && ! cursor.isClosed()) {
                    cursor.close();
                }
            }
            // With no separate count query, the total is what was read, so hiddenCount comes out
            // 0.
            totalCount = list.size();
        }
        hiddenCount = totalCount - list.size();
        return list;
    }

    @Override
    protected void onResult(Set<EventItem> items) {
        super.onResult(items);
        if(listener != null) {
            listener.onAdapterAttached(getOwner());
        }
    }

    @Override
    protected Object getLock() {
        return TaskSectionAdapter.LOADER_KEY;
    }

    @Override
    public EventKind getSettingType() {
        return EventKind.TASK;
    }

    @Override
    public int getMoreCount() {
        // Difference between totalCount and the items returned, computed at the end of loadItems.
        return hiddenCount;
    }

    @Override
    public boolean isSettingRequired() {
        // A hidden section never asks for a setting row. Otherwise the answer comes from the
        // preference alone, even when the adapter has its own limit.
        if(!adapter.visible) {
            return false;
        }
        return (CountLimit.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_todo_count")).value() != 0);
    }

    @Override
    public boolean isNonEmpty() {
        // Reports hasMore, so it is true only when the counting query found more matches than
        // count.
        return hasMore;
    }
}
