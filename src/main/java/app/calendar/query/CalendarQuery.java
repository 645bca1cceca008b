/*
 * Static helpers that read and write calendar-related rows through DAOs from DaoManager, and
 * through DataGateway batches applied to the content resolver under the contract's authority. Most
 * single-row reads open a cursor, take its row count or first row, and close it in a finally
 * block. The query methods that return a TypedCursor leave it open, so the caller must close it.
 * Writes queue one operation in a new batch, apply it, and turn the BatchResult into a row id.
 * createSubscription, createStrayCalendar and markSubscriptionInterrupted first look up an
 * existing row to choose between inserting a row and flagging the existing one.
 */
package app.calendar.query;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.dao.BatchResult;
import app.dao.DataGateway;
import app.dao.TableDao;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.util.StringUtils;
import agreement.AppUtils;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.PushCalendarDao;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.CalendarExtendedPropertyDao;
import com.quatefen.sdk_db.dao.CalendarInvitationDao;
import com.quatefen.sdk_db.dao.CalendarSubscriptionDao;
import com.quatefen.sdk_db.dao.NotificationDao;
import com.quatefen.sdk_db.dao.StrayCalendarDao;

import db.ContentProviderType;
import db.SyncStatus;

import types.SubscriptionState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import util.CollectionUtils;

import com.google.common.base.Function;

public class CalendarQuery {
    /**
     * Counts calendars that either have no owner_account or whose owner_account matches a row in
     * the accounts table, using the cursor's getCount as the result.
     */
    public static int countValidCalendars(Context context) {
        Cursor cursor = DaoManager.getDao(QuatefenContract.Calendar.class).queryCursorDefault(context,
                "owner_account IS NULL OR ( EXISTS(SELECT * FROM accounts WHERE calendars.owner_account=accounts.account))",
                null, null);
        // The finally block closes the cursor whether getCount returns or throws; the other
        // counters follow the same pattern.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Calendars with a non-null _sync_id are the ones counted as synced.
     */
    public static int countSyncedCalendars(Context context) {
        Cursor cursor = DaoManager.getDao(QuatefenContract.Calendar.class).queryCursorDefault(context, "_sync_id IS NOT NULL", null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * A null selection makes the default query return every calendar row, so the count covers all
     * of them.
     */
    public static int countCalendars(Context context) {
        Cursor cursor = DaoManager.getDao(QuatefenContract.Calendar.class).queryCursorDefault(context, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Resources attached to the calendar are deleted through CalendarResourceManager before the
     * calendar row itself is removed in a one-operation batch.
     */
    public static void deleteCalendar(Context context, long calendarId) {
        CalendarResourceManager.deleteAllResources(context, calendarId);
        DataGateway batch = DaoManager.newBatchBuilder();
        // toStringArgs supplies the id as the single argument for "_id=?".
        batch.deleteModelsWhere(QuatefenContract.Calendar.class, "_id=?", SqlUtils.toStringArgs(calendarId));
        batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
    }

    /**
     * Reads every invitation row and filters them in memory with pred rather than in SQL; if pred
     * returns null, the Boolean unboxing in the if throws NullPointerException.
     */
    public static Collection<QuatefenContract.CalendarInvitation> findCalendarInvitations(Context context,
            Function<QuatefenContract.CalendarInvitation, Boolean> pred) {
        List<QuatefenContract.CalendarInvitation> list = new ArrayList<>();
        CalendarInvitationDao dao = (CalendarInvitationDao) DaoManager.getDao(QuatefenContract.CalendarInvitation.class);
        TypedCursor<QuatefenContract.CalendarInvitation> invitations = dao.queryTypedDefault(context, null, null, null);
        try {
            while (invitations.moveToNext()) {
                QuatefenContract.CalendarInvitation invitation = invitations.readEntity();
                if (pred.apply(invitation)) {
                    list.add(invitation);
                }
            }
        } finally {
            invitations.close();
        }
        return list;
    }

    /**
     * A notification is active when release_date < now <= end_date, with both bounds taken from
     * one captured timestamp. For example, release 100 and end 200 with now 150 matches, and the
     * method returns true as soon as one matching row exists.
     */
    public static boolean hasActiveNotification(Context context) {
        long now = System.currentTimeMillis();
        TableDao dao = (NotificationDao) DaoManager.getDao(QuatefenContract.Notification.class);
        Cursor notificationOrNull = null;
        boolean found = false;
        try {
            notificationOrNull = dao.queryCursorDefault(context, "release_date < ? AND end_date>= ?", SqlUtils.toStringArgs(now, now), null);
            if (notificationOrNull != null && notificationOrNull.moveToNext()) {
                found = true;
            }
        } finally {
            // The cursor is closed only if it was opened and is not already closed.
            if (notificationOrNull != null && !notificationOrNull.isClosed()) {
                notificationOrNull.close();
            }
        }
        return found;
    }

    /**
     * Returns the first calendar whose _sync_id equals syncCalendarId, or null. No sort order is
     * given, so with duplicate sync ids the chosen row depends on the provider's order.
     */
    public static QuatefenContract.Calendar getCalendarBySyncId(Context context, String syncCalendarId) {
        TypedCursor<QuatefenContract.Calendar> cursor = null;
        try {
            CalendarDao dao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), "_sync_id=?", new String[]{syncCalendarId}, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }

            // The finally block still runs after this return, so the cursor is closed on both the
            // found and not-found paths.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static QuatefenContract.Calendar getCalendarById(Context context, long calendarId) {
        return ((CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class)).findById(context, calendarId);
    }

    /**
     * Matches the url argument against the sync_calendar_id column and returns the first match or
     * null. createSubscription and markSubscriptionInterrupted use this result to decide between
     * insert and update.
     */
    public static QuatefenContract.CalendarSubscription getCalendarSubscription(Context context, String url) {
        TypedCursor<QuatefenContract.CalendarSubscription> cursor = null;
        try {
            CalendarSubscriptionDao dao = (CalendarSubscriptionDao) DaoManager.getDao(QuatefenContract.CalendarSubscription.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), "sync_calendar_id=?", new String[]{url}, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The returned cursor is open; closing it is the caller's job.
     */
    public static TypedCursor<QuatefenContract.CalendarSubscription> querySubscriptions(Context context, String syncCalendarId) {
        CalendarSubscriptionDao dao = (CalendarSubscriptionDao) DaoManager.getDao(QuatefenContract.CalendarSubscription.class);
        return dao.queryTypedContext(context, dao.defaultUri(), "sync_calendar_id=?", new String[]{syncCalendarId}, null);
    }

    /**
     * Builds the selection from the filters that are present. Both present gives "calendar_id=?
     * AND key=?" with args [id, key]; an id alone gives "calendar_id=?"; a key alone gives
     * "key=?". An empty key counts as absent here.
     */
    public static List<QuatefenContract.CalendarExtendedProperty> getCalendarExtendedProperties(Context context, Long calendarId, String key) {
        // At least one filter is required, so the query is never run without a selection from this
        // method.
        if (calendarId == null && TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Either calendarId or key is necessary");
        }
        String selection = "";
        List<String> args = new ArrayList();
        if (calendarId != null) {
            selection = "calendar_id=?";
            args.add(String.valueOf(calendarId));
        }
        if (!TextUtils.isEmpty(key)) {
            if (!TextUtils.isEmpty(selection)) {
                selection = selection + " AND ";
            }
            selection = selection + "key=?";
            args.add(key);
        }
        TypedCursor<QuatefenContract.CalendarExtendedProperty> cursor = DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class).queryTypedDefault(context, selection, args.toArray(new String[args.size()]), null);
        // A null cursor yields an empty list instead of a NullPointerException.
        if (cursor == null) {
            return Collections.emptyList();
        }
        try {
            return cursor.toList();
        } catch (Exception e) {
            return Collections.emptyList();
        } finally {
            cursor.close();
        }
    }

    /**
     * The main calendar is any row whose main column is not "0". Ordering by _id makes the lowest
     * id win when several rows are flagged.
     */
    public static QuatefenContract.Calendar getMainCalendar(Context context) {
        TypedCursor<QuatefenContract.Calendar> cursor = null;
        try {
            CalendarDao dao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), "main<>?", new String[]{"0"}, "_id");
            if (cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up a push calendar by both push_kind and calendar_id and returns the first match or
     * null.
     */
    public static InternalContract.PushCalendar getPushCalendar(Context context, String pushKind, String calendarId) {
        TypedCursor<InternalContract.PushCalendar> cursor = null;
        try {
            PushCalendarDao dao = (PushCalendarDao) DaoManager.getDao(InternalContract.PushCalendar.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), "push_kind=? AND calendar_id=?", new String[]{pushKind, calendarId}, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stray calendars are keyed by the provider type's value plus the sync calendar id; returns
     * the first match or null.
     */
    public static QuatefenContract.StrayCalendar getStrayCalendar(Context context, ContentProviderType providerType, String syncCalendarId) {
        TypedCursor<QuatefenContract.StrayCalendar> cursor = null;
        try {
            StrayCalendarDao dao = (StrayCalendarDao) DaoManager.getDao(QuatefenContract.StrayCalendar.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), "stray_kind=? AND sync_calendar_id=?", new String[]{providerType.value(), syncCalendarId}, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an open cursor over all stray calendars of one provider type; the caller must close
     * it.
     */
    public static TypedCursor<QuatefenContract.StrayCalendar> queryStrayCalendars(Context context, ContentProviderType providerType) {
        StrayCalendarDao dao = (StrayCalendarDao) DaoManager.getDao(QuatefenContract.StrayCalendar.class);
        return dao.queryTypedContext(context, dao.defaultUri(), "stray_kind=?", new String[]{providerType.value()}, null);
    }

    /**
     * Matches on sync_calendar_id only, across all provider types; the cursor is left open for the
     * caller.
     */
    public static TypedCursor<QuatefenContract.StrayCalendar> queryStrayCalendarsBySyncId(Context context, String syncCalendarId) {
        StrayCalendarDao dao = (StrayCalendarDao) DaoManager.getDao(QuatefenContract.StrayCalendar.class);
        return dao.queryTypedContext(context, dao.defaultUri(), "sync_calendar_id=?", new String[]{syncCalendarId}, null);
    }

    /**
     * If no subscription exists for the url, inserts one with status PREPARATION; otherwise passes
     * the same model to setFlagById on the existing row. Returns the new or existing row id, or
     * null when the batch reports no usable result.
     */
    public static Long createSubscription(Context context, String url, String title) {
        QuatefenContract.CalendarSubscription subscription = getCalendarSubscription(context, url);
        Long old = subscription != null ? subscription.rowId : null;
        DataGateway batch = DaoManager.newBatchBuilder();
        QuatefenContract.CalendarSubscription s = new QuatefenContract.CalendarSubscription();
        s.url = url;
        s.title = title;
        s.status = SyncStatus.PREPARATION.value();
        if (old == null) {
            batch.insertModel(s);
        } else {
            batch.setFlagById(s, true, subscription.rowId);
        }
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        Long newId = null;
        if (old == null) {
            // The insert is the only queued operation, so its URI sits at index 0; parseId reads
            // the trailing id, so a URI ending in /42 yields 42. A missing result or URI becomes
            // -1 and leaves newId null.
            Uri uri = result == null ? null : result.getUri(0);
            Long id = uri == null ? -1L : Long.valueOf(ContentUris.parseId(uri));
            if (id >= 0) {
                newId = id;
            }
        } else {
            // For the update branch, any non-null result at index 0 counts as success and the
            // existing id is returned; the value itself is not inspected.
            Object obj = result == null ? null : result.getResult(0);
            if (obj != null) {
                newId = old;
            }
        }
        return newId;
    }

    /**
     * Same insert-or-flag flow as createSubscription, keyed by provider type and sync calendar id,
     * with the new row starting in PREPARATION status.
     */
    public static Long createStrayCalendar(Context context, ContentProviderType providerType, String syncCalendarId) {
        QuatefenContract.StrayCalendar old = getStrayCalendar(context, providerType, syncCalendarId);
        Long oldId = old != null ? old.rowId : null;
        DataGateway batch = DaoManager.newBatchBuilder();
        QuatefenContract.StrayCalendar s = new QuatefenContract.StrayCalendar();
        s.strayKind = providerType.value();
        s.syncCalendarId = syncCalendarId;
        s.syncStatus = SyncStatus.PREPARATION.value();
        if (oldId == null) {
            batch.insertModel(s);
        } else {
            batch.setFlagById(s, true, old.rowId);
        }
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        Long newId = null;
        if (oldId == null) {
            Uri uri = result == null ? null : result.getUri(0);
            Long id = uri == null ? -1L : Long.valueOf(ContentUris.parseId(uri));
            if (id >= 0) {
                newId = id;
            }
        } else {
            Object obj = result == null ? null : result.getResult(0);
            if (obj != null) {
                newId = oldId;
            }
        }
        return newId;
    }

    /**
     * Only queues a delete in the caller's batch and applies nothing. Unlike
     * getCalendarExtendedProperties, key is tested against null rather than emptiness, so an empty
     * key still adds "key=?". With both arguments null, the selection stays empty and no arguments
     * are passed.
     */
    public static void deleteExtendedProperties(DataGateway batch, CalendarExtendedPropertyDao dao, Long id, String key) {
        String selection = "";
        List<String> args = new ArrayList();
        if (id != null) {
            selection = "calendar_id=?";
            args.add(String.valueOf(id));
        }
        if (key != null) {
            if (!TextUtils.isEmpty(selection)) {
                selection = selection + " AND ";
            }
            selection = selection + "key=?";
            args.add(key);
        }
        batch.deleteRowsWhere(dao, selection, args.toArray(new String[args.size()]));
    }

    /**
     * The delete of rows with the same calendar and key is queued before the insert, so the batch
     * replaces any earlier value instead of adding a second row. The caller must apply the batch.
     */
    public static void saveExtendedProperty(DataGateway batch, CalendarExtendedPropertyDao dao, long calendarId, String key, String value) {
        deleteExtendedProperties(batch, dao, calendarId, key);
        QuatefenContract.CalendarExtendedProperty property = new QuatefenContract.CalendarExtendedProperty();
        property.calendarId = calendarId;
        property.propertyName = key;
        property.propertyValue = value;
        batch.insertModel(property);
    }

    /**
     * A null calendarId inserts the calendar and returns the id parsed from the insert URI.
     * Otherwise it updates by id and returns calendarId when a non-null result comes back, or null
     * on failure.
     */
    public static Long saveCalendar(Context context, Long calendarId, QuatefenContract.Calendar calendar) {
        DataGateway batch = DaoManager.newBatchBuilder();
        if (calendarId == null) {
            batch.insertModel(calendar);
        } else {
            batch.updateModelById(calendar, calendarId);
        }
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        Long newId = null;
        if (calendarId == null) {
            Uri uri = result == null ? null : result.getUri(0);
            Long id = uri == null ? -1L : Long.valueOf(ContentUris.parseId(uri));
            if (id >= 0) {
                newId = id;
            }
        } else {
            Object obj = result == null ? null : result.getResult(0);
            if (obj != null) {
                newId = calendarId;
            }
        }
        return newId;
    }

    /**
     * With no existing subscription, inserts a full row with url, title and INTERRUPTED status.
     * With one, flags the existing row using a model that carries only the status, so url and
     * title are not supplied to the update.
     */
    public static Long markSubscriptionInterrupted(Context context, String url, String title) {
        QuatefenContract.CalendarSubscription s;
        QuatefenContract.CalendarSubscription subscription = getCalendarSubscription(context, url);
        Long old = subscription != null ? subscription.rowId : null;
        DataGateway batch = DaoManager.newBatchBuilder();
        if (old == null) {
            s = new QuatefenContract.CalendarSubscription();
            s.url = url;
            s.title = title;
            s.status = SyncStatus.INTERRUPTED.value();
            batch.insertModel(s);
        } else {
            s = new QuatefenContract.CalendarSubscription();
            s.status = SyncStatus.INTERRUPTED.value();
            batch.setFlagById(s, true, subscription.rowId);
        }
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        Long newId = null;
        if (old == null) {
            Uri uri = result == null ? null : result.getUri(0);
            Long id = uri == null ? -1L : Long.valueOf(ContentUris.parseId(uri));
            if (id >= 0) {
                newId = id;
            }
        } else {
            Object obj = result == null ? null : result.getResult(0);
            if (obj != null) {
                newId = old;
            }
        }
        return newId;
    }

    /**
     * Re-queries by provider type and sync id, and does nothing when no row matches.
     */
    public static void markStrayInterrupted(Context context, ContentProviderType providerType, String syncCalendarId) {
        QuatefenContract.StrayCalendar strayCalendar = getStrayCalendar(context, providerType, syncCalendarId);
        Long strayCalendarId = strayCalendar != null ? strayCalendar.rowId : null;
        if (strayCalendarId != null) {

            DataGateway batch = DaoManager.newBatchBuilder();
            QuatefenContract.StrayCalendar s = new QuatefenContract.StrayCalendar();
            s.syncStatus = SyncStatus.INTERRUPTED.value();
            batch.setFlagById(s, true, strayCalendarId);
            batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        }
    }

    // Marks every stray calendar of the given kind as interrupted unless its sync id is listed.
    public static void interruptStrayCalendarsExcept(Context context, ContentProviderType providerType, String... syncCalendarIds) {
        TypedCursor<QuatefenContract.StrayCalendar> cursor = null;
        try {
            cursor = queryStrayCalendars(context, providerType);
            // One entity is reused through bindEntity for every row instead of creating a new
            // object per row.
            QuatefenContract.StrayCalendar recycled = new QuatefenContract.StrayCalendar();
            while (cursor != null && cursor.moveToNext()) {
                cursor.bindEntity(recycled);
                // A null varargs array excludes nothing, and null entries are skipped. With ids
                // {"a", null} and rows a and b, only b is marked interrupted.
                if (syncCalendarIds != null) {
                    boolean excluded = false;
                    for (String str : syncCalendarIds) {
                        if (str != null && str.equals(recycled.syncCalendarId)) {
                            excluded = true;
                            break;
                        }
                    }
                    if (excluded) {
                        continue;
                    }
                }
                // Each row not excluded triggers its own lookup and its own batch through
                // markStrayInterrupted while this cursor is still open.
                markStrayInterrupted(context, providerType, recycled.syncCalendarId);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the calendar and returns silently unless the edit check built from it reports canEdit.
     */
    public static void updateEventTags(Context context, long calendarId, List<String> tags) {
        QuatefenContract.Calendar calendar = getCalendarById(context, calendarId);
        if (!AppUtils.createCalendarOnlyTask(context, calendar).canEdit()) {
            return;
        }
        DataGateway batch = DaoManager.newBatchBuilder();
        QuatefenContract.Calendar c = new QuatefenContract.Calendar();
        // A null tag list is stored as an empty JSON list.
        if (tags == null) {
            tags = new ArrayList();
        }
        c.eventTags = StringUtils.toJsonString(tags);
        // Only the event_tags column is named, so the other fields of the otherwise empty model
        // are not written.
        batch.updateFieldsById(c, CollectionUtils.toSet(new String[]{"event_tags"}), calendarId);
        batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
    }

    /**
     * Returns 0 when no push calendar matches. Otherwise it sets subscription_status on the loaded
     * entity and returns updateEntityFiltered's result. That update writes only that column and is
     * filtered by the same push_kind/calendar_id selection, not by row id.
     */
    public static int updatePushStatus(Context context, String pushKind, String calendarId, SubscriptionState subscriptionState) {
        InternalContract.PushCalendar pushCalendar = getPushCalendar(context, pushKind, calendarId);
        if (pushCalendar == null) {
            return 0;
        }
        pushCalendar.subscriptionStatus = subscriptionState.value();
        return ((PushCalendarDao) DaoManager.getDao(InternalContract.PushCalendar.class)).updateEntityFiltered(context, pushCalendar, CollectionUtils.toSet(new String[]{"subscription_status"}), "push_kind=? AND calendar_id=?", SqlUtils.toStringArgs(pushKind, calendarId));
    }

}
