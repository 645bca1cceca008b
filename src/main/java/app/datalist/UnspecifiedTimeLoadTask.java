/*
 * Background query for the untimed-task adapter. It asks the event loader for task-kind events,
 * adds the completed filter when one is set and passes false to setAllCalendars. It then reads the
 * matching rows from the DAO's not-timeline URI, sorted by title and then by id, and locks on
 * UnspecifiedTimeAdapter.LOAD_TOKEN.
 */
package app.datalist;

import android.content.Context;
import android.database.Cursor;

import com.quatefen.open.EventLoader;
import com.quatefen.sdk_db.event.EventDataDao;

import calendar.model.EventKind;
import query.EventQuery;
import app.dao.provider.DaoManager;
import app.event.recur.EventData;
import app.paging2.EventCursorListAdapter;

class UnspecifiedTimeLoadTask extends EventCursorListAdapter.CursorLoadTask {
    final Boolean ascending;

    @Override
    protected Cursor loadCursor(Context context) {
        EventLoader loader = new EventLoader(context);
        EventQuery.QueryBuilder<?> builder = loader.newQueryBuilder();
        builder.setKinds(EventKind.TASK.value());
        // ascending carries the completed filter (CompositeAgendaAdapter sets it as it sets
        // DataListAdapter's); null adds no filter.
        if(ascending != null) {
            builder.setCompleted(ascending);
        }
        builder.setAllCalendars(false);
        EventQuery.QueryResult result = builder.build(context);
        EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
        // Sorting by title and then _id keeps tasks with equal titles in a stable order.
        Cursor cursor = dao.queryTypedContext(context, dao.notTimelineUri(), result.selection, result.selectionArgs, "events.title,events._id");
        return cursor;
    }

    UnspecifiedTimeLoadTask(UnspecifiedTimeAdapter owner, Context context, EventCursorListAdapter adapter, Boolean ascending) {
        owner.super(context, adapter);
        this.ascending = ascending;
    }

    @Override
    protected Object getLock() {
        return UnspecifiedTimeAdapter.LOAD_TOKEN;
    }
}
