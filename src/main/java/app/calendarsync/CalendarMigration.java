/*
 * Takes read-only, unshared synced calendars out of account sync inside one database transaction
 * and records each one as a stray calendar. runMigration broadcasts a start action, opens the
 * transaction and calls migrate. The migration step first gathers national holiday calendar ids
 * over HTTP and subscription URLs from the database. It then walks every calendar that has a sync
 * id and asks shouldMigrate whether to move it. For each chosen calendar with a mapped type, a
 * stray-calendar row is inserted, and _sync_account is nulled on the calendar, its events, their
 * contents and its cancelled events. scheduleMigration queues the job, and the receiver helpers
 * let other components hear the start, success and complete actions.
 */
package app.calendarsync;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.sync.QuatefenSyncManagerService;
import com.quatefen.sdk_db.QuatefenDatabaseHelper;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.CalendarSubscriptionDao;
import com.quatefen.sdk_db.dao.CancelledEventDao;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.StrayCalendarDao;

import api.model.HolidayCalendar;

import agreement.AppUtils;
import agreement.Transform;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import db.CalendarStoreType;
import db.ContentProviderType;
import db.SyncStatus;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import com.google.api.client.http.HttpTransport;
import http.HttpTransportFactory;
import json.JsonConverter;

import app.util.JobCompat;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only a Context. Each run opens its own HTTP transport and gets the writable database
 * again, so an instance carries no state from one run to the next.
 */
public class CalendarMigration {

    /** コンテキスト */
    private final Context context;

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    public CalendarMigration(Context context) {
        this.context = context;
    }

    /**
     * Decides whether one calendar leaves account sync. Modifiable or shared calendars stay, as do
     * calendars with no sync account or whose syncAccount equals a subscription URL. The rest move
     * when they are open or when syncAccount is a holiday calendar id. Example: a read-only,
     * unshared, closed calendar with syncAccount "h1" and "h1" in johlidayCalendarIds returns
     * true. If "h1" is also in subscriptionIds it returns false, because that check runs first.
     */
    private boolean shouldMigrate(QuatefenContract.Calendar calendar, Collection<String> johlidayCalendarIds, Collection<String> subscriptionIds) {
        if(calendar.canModify){
            return false;
        }
        if(calendar.isShared){
            return false;
        }
        if(TextUtils.isEmpty(calendar.syncAccount)){
            return false;
        }
        if(subscriptionIds.contains(calendar.syncAccount)){
            return false;
        }
        return calendar.isOpen || johlidayCalendarIds.contains(calendar.syncAccount);
    }

    /**
     * Adds the calendarId of each national holiday calendar from the server into the caller's
     * collection, filling it in place. The transport is shut down in finally even when the request
     * fails. An IOException then propagates and ends the migration before any row is written.
     */
    private void collectSyncedCalendarIds(Collection<String> calendarIds) throws IOException {
        HttpTransport connection = HttpTransportFactory.create();
        try{
            CooperationCredentialStore credentialStore = new CooperationCredentialStore(context, connection, new JsonConverter());
            // This local shadows the field: this.context is the Android context, while context
            // below is the token-store wrapper built on the credential store.
            TokenStoreContext context = new TokenStoreContext(this.context, credentialStore);
            CalendarApiClient client = new CalendarApiClient(context, (String) null);
            List<HolidayCalendar> holidayCalendars = client.getNationalHolidays();
            AppUtils.mapInto(holidayCalendars, calendarIds, new Transform<HolidayCalendar, String>() {
                @Override
                public String apply(HolidayCalendar value) {
                    return value.calendarId;
                }
            });
        }finally {
            connection.shutdown();
        }
    }

    /**
     * Adds the url of every calendar subscription row to ids, and shouldMigrate compares these
     * with calendar.syncAccount. A null cursor leaves ids unchanged.
     */
    private void collectSubscriptionIds(SQLiteDatabase db, Collection<String> ids) {
        CalendarSubscriptionDao dao = (CalendarSubscriptionDao) DaoManager.getDao(QuatefenContract.CalendarSubscription.class);
        TypedCursor<QuatefenContract.CalendarSubscription> cursor = dao.queryTypedDbFull(db, null, null, null, null, null);
        if(cursor == null){
            return;
        }
        try{
            // One entity is rebound for each row and only its url string is kept, so reusing it
            // loses nothing.
            QuatefenContract.CalendarSubscription subscription = new QuatefenContract.CalendarSubscription();
            while(cursor.moveToNext()){
                cursor.bindEntity(subscription);
                ids.add(subscription.url);
            }
        }finally{
            cursor.close();
        }
    }

    /**
     * Records a calendar as a stray calendar of the given kind, keyed by its syncAccount, with
     * status SUBSCRIBING. When a row with that sync_calendar_id already exists nothing is
     * inserted, so running the migration again adds no duplicate.
     */
    private void insertStrayCalendar(SQLiteDatabase db, ContentProviderType type, QuatefenContract.Calendar calendar) {
        StrayCalendarDao strayCalendarDao = (StrayCalendarDao) DaoManager.getDao(QuatefenContract.StrayCalendar.class);
        QuatefenContract.StrayCalendar strayCalendar = strayCalendarDao.findFirstDb(db, "sync_calendar_id=?"
                , new String[]{calendar.syncAccount}, null, null, null);
        if(strayCalendar != null){
            return;
        }

        strayCalendar = new QuatefenContract.StrayCalendar();
        strayCalendar.strayKind = type.value();
        strayCalendar.syncCalendarId = calendar.syncAccount;
        strayCalendar.calendarId = calendar.rowId;
        strayCalendar.syncStatus = SyncStatus.SUBSCRIBING.value();
        strayCalendarDao.insertEntity(db, strayCalendar);
    }

    /**
     * Builds the filter for the three actions that runMigration sends; registerReceiver attaches
     * it to a listener.
     */
    private static IntentFilter createMigrationFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.MIGRATION_START");
        filter.addAction("action.MIGRATION_SUCCESSFUL");
        filter.addAction("action.MIGRATION_COMPLETE");
        return filter;
    }

    /**
     * If syncAccount is empty, nothing is cleared for this calendar, including its events and
     * cancelled events.
     */
    private void clearCalendarSyncAccount(SQLiteDatabase db, QuatefenContract.Calendar calendar, Collection<String> johlidayCalendarIds) {
        // syncAccountをクリアする

        if(TextUtils.isEmpty(calendar.syncAccount)){
            // shouldMigrate already rejects an empty syncAccount, so when called from
            // migrateCalendars this guard does not fire.
            return;
        }

        // Nulls _sync_account on this calendar row only, selected by row id, then applies the same
        // to its events and its cancelled events.
        ContentValues cv = new ContentValues();
        cv.putNull("_sync_account");
        db.update("calendars", cv, "_id="+ calendar.rowId, null);

        clearEvents(db,calendar);

        clearCancelledEvents(db,calendar);
    }

    /**
     * Builds both id sets before touching any calendar, the holiday set over the network, so a
     * network failure throws before any row changes. Only calendars whose _sync_id is not null are
     * scanned.
     */
    private void migrateCalendars(SQLiteDatabase db) throws IOException {
        Set<String> johlidayCalendarIds = new HashSet<String>();
        collectSyncedCalendarIds(johlidayCalendarIds);
        Set<String> subscriptionIds = new HashSet<String>();
        collectSubscriptionIds(db, subscriptionIds);

        CalendarDao calendarDao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
        TypedCursor<QuatefenContract.Calendar> cursor = calendarDao.queryTypedDbFull(db, "_sync_id IS NOT NULL", null, null, null, null);
        if(cursor == null){
            return;
        }

        try{
            while(cursor.moveToNext()){
                QuatefenContract.Calendar calendar = cursor.readEntity();
                if(shouldMigrate(calendar, johlidayCalendarIds, subscriptionIds)){
                    // A null type means resolveCalendarType has no mapping for the store type, and
                    // the calendar is left as it is.
                    ContentProviderType type = resolveCalendarType(calendar);
                    if(type != null){
                        // Both writes run inside runMigration's transaction, so an exception
                        // thrown later in this loop leaves none of them committed.
                        insertStrayCalendar(db, type, calendar);

                        clearCalendarSyncAccount(db, calendar , johlidayCalendarIds);
                    }
                }
            }
        }finally{
            cursor.close();
        }
    }

    /**
     * Nulls _sync_account on one cancelled event row and skips rows whose syncAccount is already
     * empty.
     */
    private void clearCancelledEventSyncAccount(SQLiteDatabase db, QuatefenContract.Calendar calendar, QuatefenContract.CancelledEvent event) {
        // syncAccountをクリアする

        if(TextUtils.isEmpty(event.syncAccount)){
            return;
        }

        ContentValues cv = new ContentValues();
        cv.putNull("_sync_account");
        db.update("cancelled_events", cv, "_id="+ event.rowId, null);
    }

    /**
     * Walks the cancelled events whose calendar_id is this calendar's row id, rebinding one entity
     * per row, and clears the sync account of each.
     */
    private void clearCancelledEvents(SQLiteDatabase db, QuatefenContract.Calendar calendar) {

        CancelledEventDao eventDao = (CancelledEventDao) DaoManager.getDao(QuatefenContract.CancelledEvent.class);
        TypedCursor<QuatefenContract.CancelledEvent> cursor = eventDao.queryTypedDbFull(db, "calendar_id="+calendar.rowId, null, null, null, null);
        if(cursor == null){
            return;
        }
        try{
            QuatefenContract.CancelledEvent event = new QuatefenContract.CancelledEvent();
            while(cursor.moveToNext()){
                cursor.bindEntity(event);
                clearCancelledEventSyncAccount(db, calendar, event);
            }
        }finally{
            cursor.close();
        }

    }

    /**
     * Nulls _sync_account on an event that has a sync id and then clears its content rows. An
     * event with an empty syncId is skipped together with its contents.
     */
    private void clearEventSyncAccount(SQLiteDatabase db, QuatefenContract.Calendar calendar, QuatefenContract.Event event) {
        // syncAccountをクリアする

        if(TextUtils.isEmpty(event.syncId)){
            return;
        }

        ContentValues cv = new ContentValues();
        cv.putNull("_sync_account");
        db.update("events", cv, "_id="+ event.rowId, null);

        clearEventContents(db,calendar,event);
    }

    /**
     * Nulls _sync_account on one event content row. The guard tests the parent event's syncId,
     * which clearEventSyncAccount has already checked before calling clearEventContents.
     */
    private void clearEventContentSyncAccount(SQLiteDatabase db, QuatefenContract.Calendar calendar,QuatefenContract.Event event, QuatefenContract.EventContent eventContent) {
        // syncAccountをクリアする

        if(TextUtils.isEmpty(event.syncId)){
            return;
        }

        ContentValues cv = new ContentValues();
        cv.putNull("_sync_account");
        db.update("event_contents", cv, "_id="+ eventContent.rowId, null);
    }


    /**
     * Walks the content rows whose event_id matches the event's row id and clears each one through
     * a single rebound entity.
     */
    private void clearEventContents(SQLiteDatabase db, QuatefenContract.Calendar calendar, QuatefenContract.Event event) {
        EventContentDao eventContentDao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);

        TypedCursor<QuatefenContract.EventContent> cursor = eventContentDao.queryTypedDbFull(db, "event_id="+event.rowId, null, null, null, null);

        if(cursor == null){
            return;
        }
        try{
            QuatefenContract.EventContent eventContent = new QuatefenContract.EventContent();
            while(cursor.moveToNext()){
                cursor.bindEntity(eventContent);
                clearEventContentSyncAccount(db, calendar, event, eventContent);
            }
        }finally{
            cursor.close();
        }

    }

    /**
     * Walks all events of the calendar by calendar_id. Each row is bound into one reused entity
     * before clearEventSyncAccount reads its syncId and rowId.
     */
    private void clearEvents(SQLiteDatabase db, QuatefenContract.Calendar calendar) {

        EventDao eventDao = (EventDao) DaoManager.getDao(QuatefenContract.Event.class);
        TypedCursor<QuatefenContract.Event> cursor = eventDao.queryTypedDbFull(db, "calendar_id="+calendar.rowId, null, null, null, null);
        if(cursor == null){
            return;
        }
        try{
            QuatefenContract.Event event = new QuatefenContract.Event();
            while(cursor.moveToNext()){
                cursor.bindEntity(event);
                clearEventSyncAccount(db, calendar, event);
            }
        }finally{
            cursor.close();
        }
    }

    /**
     * Maps the calendar's store type to the stray kind. The national holiday type gives
     * NATIONAL_HOLIDAY, three other store types give LOCAL_PRESET, and any other type returns
     * null, which migrateCalendars treats as not to be migrated.
     */
    private ContentProviderType resolveCalendarType(QuatefenContract.Calendar calendar) {
        ContentProviderType ret = null;
        CalendarStoreType storeType = CalendarStoreType.valueOfSelf(calendar.type);
        switch (storeType) {
            case QUATEFEN_CALENDARS:
                ret = ContentProviderType.LOCAL_PRESET;
                break;
            case CALENDARS:
                ret = ContentProviderType.LOCAL_PRESET;
                break;
            case NATIONAL_HOLIDAY:
                ret = ContentProviderType.NATIONAL_HOLIDAY;
                break;
            case QUATEFEN_HOLIDAY:
                ret = ContentProviderType.LOCAL_PRESET;
                break;
        }
        return ret;
    }

    /**
     * Limits the broadcast to this app's own package with setPackage, so only receivers inside the
     * app get it.
     */
    private void sendMigrationBroadcast(final String action) {
        Intent intent = new Intent(action);
        intent.setPackage(this.context.getPackageName());
        this.context.sendBroadcast(intent);
    }

    /**
     * Queues the migration as an immediate job for the sync manager service under the
     * migrate-sync-account id. The job is built from the application context, not from the
     * caller's context.
     */
    public static void scheduleMigration(final Context context) {
        final Context appContext = context.getApplicationContext();
        JobCompat.newBuilder(appContext,
                QuatefenSyncManagerService.class, AppPermissionsAndIds.IntentAction.MIGRATE_SYNC_ACCOUNT_AND_STRAY_CALENDAR.id)
                .scheduleImmediately(appContext);
    }

    /**
     * Runs the whole migration on the calling thread and reports its progress only through
     * broadcasts.
     */
    public void runMigration() {
        sendMigrationBroadcast("action.MIGRATION_START");
        try{
            SQLiteDatabase db = QuatefenDatabaseHelper.getInstance(context).getWritableDatabase();
            // A single transaction covers every update, so the migration commits as a whole or not
            // at all.
            db.beginTransaction();
            try{
                migrate(db);

                // The success action goes out after the transaction is marked successful but
                // before endTransaction commits it.
                db.setTransactionSuccessful();

                sendMigrationBroadcast("action.MIGRATION_SUCCESSFUL");

            }catch(IOException e){
                // 失敗時はコミットせずに終了する
            }finally{
                // If setTransactionSuccessful was not reached, endTransaction rolls every change
                // back. An IOException is swallowed here, while other exceptions propagate after
                // the rollback.
                db.endTransaction();
            }

        }finally{
            // Sent on every path, including failures, so a listener always gets a final signal.
            sendMigrationBroadcast("action.MIGRATION_COMPLETE");
        }
    }

    /**
     * The only migration step, run under runMigration's transaction.
     */
    private void migrate(SQLiteDatabase db) throws IOException {
        migrateCalendars(db);
    }

    /**
     * Registers the receiver for the start, success and complete actions. The caller pairs it with
     * unregisterReceiver on the same context.
     */
    public static void registerReceiver(final Context context, final BroadcastReceiver receiver) {
        context.registerReceiver(receiver, createMigrationFilter());
    }

    public static void unregisterReceiver(final Context context, final BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }


}
