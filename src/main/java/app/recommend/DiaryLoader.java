/*
 * Background task that reads diary entries from the event provider for a DiaryAdapter and works
 * out how many rows stay behind the more control. loadItems queries diary-kind events across all
 * calendars. It either reads every row, newest id first, or, in limited mode, counts all matching
 * rows and then reads a page with a row limit, ordered by begin, end and id. The counts left in
 * totalCount, invisibleCount and hasMore are what getMoreCount and isNonEmpty report afterwards.
 * onPostExecute and onCancelled both forward to the optional ListAdapterListener.
 */
package app.recommend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.calendar.view2.EventItem;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.event.recur.EventData;
import app.paging2.ListAdapterListener;
import app.paging2.MoreEventListAdapter;
import app.prefs.GeneralPreferences;
import calendar.model.EventKind;
import com.quatefen.open.EventLoader;
import com.quatefen.sdk_db.event.EventDataDao;
import query.EventQuery;
import types.CountLimit;

import java.util.LinkedHashSet;
import java.util.Set;

class DiaryLoader extends MoreEventListAdapter.MoreItemLoadTask {
    final DiaryAdapter adapter;
    final ListAdapterListener listener;
    /**
     * Set only in the limited branch, where it is true when the total row count exceeds the limit.
     */
    private boolean hasMore = false;
    private int totalCount = 0;
    /**
     * Rows that matched but were not loaded: totalCount minus the loaded items.
     */
    private int invisibleCount = 0;
    DiaryLoader(DiaryAdapter adapter, Context context, MoreEventListAdapter a, boolean visible, boolean forceReload, ListAdapterListener l) {
        // Qualified superclass construction: the base task is an inner class of
        // MoreEventListAdapter, so the adapter serves as its enclosing instance.
        adapter.super(context, a, visible, forceReload);
        this.adapter = adapter;
        this.listener = l;
    }
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(this.listener != null) {
            // A cancelled load reports onAdapterChanged; a finished one reports onAdapterAttached
            // in onPostExecute instead.
            listener.onAdapterChanged(getOwner());
        }
    }

    @Override
    protected Object getLock() {
        // The static key shared by every diary loader, held on DiaryAdapter.
        return DiaryAdapter.LOADER_KEY;
    }

    @Override
    public EventKind getSettingType() {
        return EventKind.DIARY;
    }

    @Override
    public boolean isSettingRequired() {
        // A disabled adapter never requires the setting.
        if(!this.adapter.enabled) {
            return false;
        }
        return CountLimit.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_todo_count")).value().intValue() != 0;
    }


    @Override
    public int getMoreCount() {
        return this.invisibleCount;
    }

    @Override
    public boolean isNonEmpty() {
        return this.hasMore;
    }

    @Override
    protected Set<EventItem> loadItems(Context context) {
        Set<EventItem> items = new LinkedHashSet<>();
        // Unboxes the adapter's limit field, which DiaryAdapter's int constructor sets.
        int limit = this.adapter.limit;

        EventLoader loader = new EventLoader(context);
        EventQuery.QueryBuilder<?> builder = loader.getTask();
        builder.setKinds(EventKind.DIARY.value());
        builder.setAllCalendars(true);
        // The selection and its arguments built here are reused by every query below.
        EventQuery.QueryResult selection = builder.build(context);

        EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
        Uri uri = dao.ignoreTimelineUri();

        // Full read when paging is off or the limit matches CountLimit.ALL; totalCount is then the
        // loaded size, so invisibleCount ends at zero and hasMore stays false.
        if(!this.isMoreEnabled() || CountLimit.ALL.equals(limit)) {
            TypedCursor<EventData> cursor = null;
            try {
                // Sorted newest id first.
                cursor = dao.queryTypedContext(context, uri, selection.selection, selection.selectionArgs, "events._id DESC");
                while(cursor != null && cursor.moveToNext()) {
                    items.add(new EventItem(cursor.readEntity()));
                }
            } finally {
                // Closed in finally, so an exception while reading rows still releases the cursor.
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            this.totalCount = items.size();

        } else {
            // The limit parameter goes on a copied builder; the counting query below still uses
            // the original URI without it.
            Uri.Builder builderUri = uri.buildUpon();
            if(this.isMoreEnabled() && !CountLimit.ALL.equals(limit)) {
                builderUri.appendQueryParameter("limit", String.valueOf(limit));
            }

            Cursor cursor = null;
            try {
                // Counting query with no sort order and no limit, so getCount covers all matching
                // rows. For example, 12 matching rows with limit 5 give totalCount 12 and hasMore
                // true.
                cursor = dao.queryTypedContext(context, uri, selection.selection, selection.selectionArgs, null);
                if(cursor != null) {
                    this.totalCount = cursor.getCount();
                    this.hasMore = this.totalCount > limit;
                }
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Page query on the URI that carries the limit, newest begin time first, with end and
            // id breaking ties.
            TypedCursor<EventData> typedCursor = dao.queryTypedContext(context, builderUri.build(), selection.selection, selection.selectionArgs,
                    "events.begin DESC,events.end DESC,events._id DESC");
            try {
                while(typedCursor != null && typedCursor.moveToNext()) {
                    items.add(new EventItem(typedCursor.readEntity()));
                }
            } finally {
                if(typedCursor != null && !typedCursor.isClosed()) {
                    typedCursor.close();
                }
            }
        }
        // Continuing the example, if the page returns 5 rows, invisibleCount is 12 minus 5, which
        // is 7.
        this.invisibleCount = this.totalCount - items.size();
        return items;
    }
    @Override
    protected void onPostExecute(Set<EventItem> items) {
        super.onPostExecute(items);
        if(this.listener != null) {
            listener.onAdapterAttached(getOwner());
        }
    }

}
