package app.recommend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.EventLoader;
import com.quatefen.sdk_db.event.EventDataDao;

import app.event.recur.EventData;
import app.paging2.ListAdapterListener;
import app.paging2.MoreCursorAdapter;
import app.prefs.GeneralPreferences;
import calendar.model.EventKind;
import query.EventQuery;
import app.dao.provider.DaoManager;
import types.CountLimit;

class TaskCursorLoader extends MoreCursorAdapter.MoreAwareLoadTask {
    final ListAdapterListener listener;
    final TaskCursorAdapter adapter;
    /**
     * Starts false and changes only in the show-more branch of loadCursor, which hasMoreAvailable
     * reports.
     */
    private boolean hasMore = false;

    TaskCursorLoader(TaskCursorAdapter adapter, Context context, MoreCursorAdapter owner, boolean withCount, ListAdapterListener listener) {
        adapter.super(context, owner, withCount);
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
    protected Cursor loadCursor(Context context) {
        EventLoader loader = new EventLoader(context);
        EventQuery.QueryBuilder<?> builder = loader.newQueryBuilder();
        builder.setKinds(EventKind.TASK.value());
        builder.clearTaskCompleted();
        final EventQuery.QueryResult query = builder.build(context);

        final EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
        final CountLimit countLimit = CountLimit.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_todo_count"));
        // A limit of 0 hides the section: it returns before any query runs and hasMore stays
        // false.
        if(countLimit.value() == 0) {
            // 非表示
            return null;
        }

        final Uri constraint = dao.ignoreTimelineUri();
        if(shouldShowMore() && (! CountLimit.ALL.equals(countLimit))) {
            // 総件数を取得
            final Uri.Builder totalUriBuilder = constraint.buildUpon();
            if (shouldShowMore() && !CountLimit.ALL.equals(countLimit)) {
                totalUriBuilder.appendQueryParameter("limit", String.valueOf(countLimit.value()));
            }
            Cursor cursor = null;
            try {
                // Counts every match without a limit: with a limit of 5, 8 matches set hasMore
                // true and 5 set it false.
                cursor = dao.queryTypedContext(context, constraint, query.selection, query.selectionArgs, null);
                if (cursor != null) {
                    hasMore = (cursor.getCount() > countLimit.value());
                }
            } finally {
                // The counting cursor is closed in finally even if getCount throws.
                if(cursor != null && ! cursor.isClosed()) {
                    cursor.close();
                }
            }
            // The returned cursor is still open, and this method does not close it.
            return dao.queryTypedContext(context, totalUriBuilder.build(), query.selection, query.selectionArgs, "events._id DESC");
        } else {
            return dao.queryTypedContext(context,  constraint, query.selection, query.selectionArgs, "events._id DESC");
        }
    }

    @Override
    protected void onResult(Cursor cursor) {
        super.onResult(cursor);
        if(listener != null) {
            listener.onAdapterAttached(getOwner());
        }
    }

    @Override
    protected Object getLock() {
        return TaskCursorAdapter.LOADER_KEY;
    }

    @Override
    public boolean hasMoreAvailable() {
        // Tells the more logic whether more rows exist than the configured limit.
        return hasMore;
    }
}
