package com.quatefen.sdk_sync;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_sync.data.SyncCalendarId;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.model.Calendar2;
import api.model.CalendarInvitation;
import api.model.Event;
import api.model.EventInstance;
import app.account.CalendarInfo;
import app.calendar.query.CalendarSetHelper;
import app.dao.TypedCursor;
import app.dao.provider.ResolverExecutor;
import app.files.CalendarApiClient;
import app.files.HttpErrorException;
import app.files.MarketApiClient;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.market.data.NotificationPage;
import app.prefs.GeneralPreferences;
import calendar.model.ReminderState;
import app.util.BuildConfigReader;
import com.google.api.client.http.HttpResponseException;
import com.quatefen.open.define.CalendarId;
import db.CalendarType;
import db.SyncStatus;
import json.JsonConverter;

/**
 * Synchronizes the local calendars, events, cancelled instances and invitations of the cloud
 * accounts with the calendar API. Each account is synced in the order of SyncPhase: local changes
 * are sent first, then the server's changes are downloaded with the stored sync tokens.
 */
public class CalendarSyncer {
    private static final String TAG = "CalendarSyncer";

    /** Status of a subscription that still has to be sent to the server. */
    private static final String SUBSCRIPTION_PREPARATION = "preparation";
    /** Status of a subscription (or stray calendar) whose calendar has to be downloaded. */
    private static final String SUBSCRIPTION_SUBSCRIBING = "subscribing";
    /** Status of a subscription (or stray calendar) whose calendar is stored locally. */
    private static final String SUBSCRIPTION_SUBSCRIBED = "subscribed";

    private final TokenStoreContext context;
    private final ExternalResourceListener listener;
    private final JsonConverter converter;
    private SyncPhase.SyncProgressCallback syncListener;

    public CalendarSyncer(TokenStoreContext context, ExternalResourceListener listener) {
        if (context == null) throw new IllegalArgumentException("context is null");
        if (listener == null) throw new IllegalArgumentException("listener is null");
        this.context = context;
        this.listener = listener;
        this.converter = new JsonConverter();
    }

    /**
     * Progress of the following syncs is reported to this callback, phase by phase.
     */
    public void setSyncListener(SyncPhase.SyncProgressCallback syncListener) {
        this.syncListener = syncListener;
    }

    /**
     * The accounts to sync. An automatic sync takes only the accounts that hold a credential.
     */
    public List<CalendarInfo> getAccounts(boolean autoSync) {
        List<CalendarInfo> accounts = context.listTokens(autoSync);
        return accounts == null ? new ArrayList<CalendarInfo>() : accounts;
    }

    /**
     * Syncs every account. The invitations and market notifications received for an account are
     * put into the maps under the account name.
     */
    public void syncAllAccounts(boolean autoSync, boolean initialSync, Map<String, List<CalendarInvitation>> invitationMap, Map<String, List<NotificationValue>> notificationMap) throws IOException {
        try {
            List<CalendarInfo> accounts = getAccounts(autoSync);
            if (accounts.isEmpty()) {
                // Without an account the stray calendars (weather) still come and go.
                SyncResolver resolver = openStore(null);
                CalendarApiClient client = openClient(null, initialSync);
                try {
                    downloadStrayCalendars(resolver, client);
                } finally {
                    client.clearSession();
                    resolver.close();
                }
            }
            for (CalendarInfo account : accounts) {
                List<CalendarInvitation> invitations = new ArrayList<CalendarInvitation>();
                List<NotificationValue> notifications = new ArrayList<NotificationValue>();
                syncAccount(account.account, initialSync, null, invitations, notifications);
                invitationMap.put(account.account, invitations);
                notificationMap.put(account.account, notifications);
            }
        } finally {
            report(SyncPhase.FINISH, null);
        }
    }

    /**
     * Syncs one account fully, as the framework's sync adapter asks.
     */
    public void syncAccount(String accountName) throws IOException {
        try {
            syncAccount(accountName, false, null, new ArrayList<CalendarInvitation>(), new ArrayList<NotificationValue>());
        } finally {
            report(SyncPhase.FINISH, null);
        }
    }

    /**
     * Syncs only the given calendars, in every account that holds them.
     */
    public void syncSelectedCalendars(boolean initialSync, List<SyncCalendarId> calendarIds, Map<String, List<NotificationValue>> notificationMap) throws IOException {
        try {
            for (CalendarInfo account : getAccounts(false)) {
                List<NotificationValue> notifications = new ArrayList<NotificationValue>();
                syncAccount(account.account, initialSync, calendarIds, null, notifications);
                notificationMap.put(account.account, notifications);
            }
        } finally {
            report(SyncPhase.FINISH, null);
        }
    }

    /**
     * Downloads the invitations of one account.
     */
    public void syncInvitationsForAccount(String accountName) throws IOException {
        SyncResolver resolver = openStore(accountName);
        CalendarApiClient client = openClient(accountName, false);
        try {
            syncInvitations(resolver, client, new ArrayList<CalendarInvitation>());
        } finally {
            client.clearSession();
            resolver.close();
        }
    }

    /**
     * Downloads one calendar by its sync id and stores it locally.
     *
     * @param withEvents also downloads the calendar's events and cancelled instances
     * @return the calendar, or null when the server has no such calendar
     */
    public Calendar2 downloadCalendarById(String syncId, boolean withEvents) throws IOException {
        String accountName = findAccountOfCalendar(syncId);
        SyncResolver resolver = openStore(accountName);
        CalendarApiClient client = openClient(accountName, false);
        try {
            Calendar2 calendar = client.getCalendar(syncId);
            if (calendar == null) {
                return null;
            }
            CalendarRecord record = saveCalendar(resolver, calendar);
            if (withEvents && record != null) {
                downloadEvents(resolver, client, record);
                downloadCancelledEvents(resolver, client, record);
            }
            return calendar;
        } finally {
            client.clearSession();
            resolver.close();
        }
    }

    /**
     * Sends one local calendar to the server.
     *
     * @return the calendar as the server stored it, or null when there is no such local calendar
     */
    public Calendar2 uploadCalendarById(long calendarId) throws IOException, HttpErrorException {
        SyncResolver lookup = openStore(null);
        String accountName;
        try {
            accountName = SyncCalendars.getSyncAccount(lookup, calendarId);
        } finally {
            lookup.close();
        }
        SyncResolver resolver = openStore(accountName);
        CalendarApiClient client = openClient(accountName, false);
        try {
            CalendarRecord record = SyncCalendars.findCalendar(resolver, calendarId);
            if (record == null) {
                return null;
            }
            return sendCalendar(resolver, client, record);
        } finally {
            client.clearSession();
            resolver.close();
        }
    }

    /**
     * Sends one local event to the server.
     *
     * @return the event as the server stored it, or null when there is no such local event or its
     * calendar has not been synced yet
     */
    public Event uploadEventById(long eventId) throws IOException {
        SyncResolver lookup = openStore(null);
        String accountName;
        try {
            accountName = SyncEventAccessor.getSyncAccount(lookup, eventId);
        } finally {
            lookup.close();
        }
        SyncResolver resolver = openStore(accountName);
        CalendarApiClient client = openClient(accountName, false);
        try {
            SyncEvent event = SyncEventAccessor.getEvent(resolver, eventId);
            if (event == null) {
                return null;
            }
            CalendarRecord calendar = SyncCalendars.findCalendar(resolver, event.calendarId);
            if (calendar == null || TextUtils.isEmpty(calendar.syncId)) {
                return null;
            }
            return sendEvent(resolver, client, calendar, event);
        } finally {
            client.clearSession();
            resolver.close();
        }
    }

    /**
     * Downloads the calendar of a stray calendar row (a calendar that is shown without being
     * subscribed) and links the row to the stored calendar.
     *
     * @return the calendar, or null when the row or the server's calendar is missing
     */
    public Calendar2 fetchStrayCalendar(long strayCalendarId) throws IOException {
        SyncResolver resolver = openStore(null);
        CalendarApiClient client = openClient(null, false);
        try {
            // The stray calendars that this one replaced go first, also where no account syncs.
            downloadStrayCalendars(resolver, client);
            QuatefenContract.StrayCalendar stray = SyncCalendars.findStrayCalendar(resolver, strayCalendarId);
            if (stray == null) {
                return null;
            }
            return downloadStrayCalendar(resolver, client, stray);
        } finally {
            client.clearSession();
            resolver.close();
        }
    }

    /**
     * Sends a subscription row to the server when it is still being prepared or is interrupted.
     *
     * @return the subscription row, or null when there is none with this id
     */
    public QuatefenContract.CalendarSubscription sendSubscriptionById(long subscriptionId) throws IOException {
        SyncResolver resolver = openStore(null);
        try {
            QuatefenContract.CalendarSubscription subscription = SyncCalendars.findSubscription(resolver, subscriptionId);
            if (subscription == null) {
                return null;
            }
            if (SUBSCRIPTION_PREPARATION.equals(subscription.status) || SyncStatus.INTERRUPTED.value().equals(subscription.status)) {
                String accountName = subscription.syncData;
                resolver.account = accountName;
                CalendarApiClient client = openClient(accountName, false);
                try {
                    sendSubscription(resolver, client, subscription);
                } finally {
                    client.clearSession();
                }
            }
            return subscription;
        } finally {
            resolver.close();
        }
    }

    /**
     * Downloads the calendar of a subscription with its events.
     *
     * @return the calendar, or null when the server has no such calendar
     */
    public Calendar2 fetchSubscription(QuatefenContract.CalendarSubscription subscription) throws IOException {
        String accountName = subscription.syncData;
        SyncResolver resolver = openStore(accountName);
        CalendarApiClient client = openClient(accountName, false);
        try {
            return downloadSubscription(resolver, client, subscription);
        } finally {
            client.clearSession();
            resolver.close();
        }
    }

    /*************************************************************************************
     *
     * one account
     *
     *************************************************************************************/

    /**
     * Runs the phases for one account. With calendarIds only those calendars' events are sent and
     * downloaded; invitations are downloaded only when the invitations list is given.
     */
    private void syncAccount(String accountName, boolean initialSync, List<SyncCalendarId> calendarIds, List<CalendarInvitation> invitations, List<NotificationValue> notifications) throws IOException {
        if (BuildConfigReader.debug) {
            Log.d(TAG, "sync account: " + accountName);
        }
        SyncResolver resolver = openStore(accountName);
        CalendarApiClient client = openClient(accountName, initialSync);
        try {
            report(SyncPhase.PREPARE_START, accountName);

            report(SyncPhase.SEND_MODIFIED_CALENDAR, accountName);
            sendModifiedCalendars(resolver, client);
            report(SyncPhase.SEND_DELETED_CALENDAR, accountName);
            sendDeletedCalendars(resolver, client);

            List<CalendarRecord> calendars = selectCalendars(resolver, calendarIds);
            report(SyncPhase.SEND_MODIFIED_EVENT, accountName);
            for (CalendarRecord calendar : calendars) {
                sendModifiedEvents(resolver, client, calendar);
            }
            report(SyncPhase.SEND_CANCELLED_EVENT, accountName);
            for (CalendarRecord calendar : calendars) {
                sendCancelledEvents(resolver, client, calendar);
            }
            report(SyncPhase.SEND_DELETED_EVENT, accountName);
            for (CalendarRecord calendar : calendars) {
                sendDeletedEvents(resolver, client, calendar);
            }
            report(SyncPhase.SEND_DELETED_CANCELLED_EVENT, accountName);
            for (CalendarRecord calendar : calendars) {
                sendDeletedCancelledEvents(resolver, client, calendar);
            }

            report(SyncPhase.SEND_SUBSCRIBES_START, accountName);
            sendSubscriptions(resolver, client);
            report(SyncPhase.DOWNLOAD_SUBSCRIBING_CALENDARS_START, accountName);
            downloadSubscriptions(resolver, client);

            report(SyncPhase.DOWNLOAD_CALENDARS_START, accountName);
            downloadCalendars(resolver, client);
            report(SyncPhase.DOWNLOAD_STRAY_CALENDARS_START, accountName);
            downloadStrayCalendars(resolver, client);

            // The calendar list may have changed with the download.
            calendars = selectCalendars(resolver, calendarIds);
            report(SyncPhase.DOWNLOAD_EVENTS, accountName);
            for (CalendarRecord calendar : calendars) {
                downloadEvents(resolver, client, calendar);
            }
            report(SyncPhase.DOWNLOAD_CANCELLED_EVENTS, accountName);
            for (CalendarRecord calendar : calendars) {
                downloadCancelledEvents(resolver, client, calendar);
            }

            if (invitations != null) {
                report(SyncPhase.DOWNLOAD_INVITATIONS_START, accountName);
                syncInvitations(resolver, client, invitations);
            }
            downloadNotifications(resolver, accountName, notifications);

            // The cloud accounts have no account type of their own here.
            listener.onAccountSynced(context, accountName, null, null);
        } finally {
            client.clearSession();
            resolver.close();
        }
    }

    /**
     * The synced calendars of the account, or only those among them named in calendarIds.
     */
    private List<CalendarRecord> selectCalendars(SyncResolver resolver, List<SyncCalendarId> calendarIds) {
        List<CalendarRecord> calendars = SyncCalendars.querySyncedCalendars(resolver).readAll(true);
        if (calendarIds == null) {
            return calendars;
        }
        List<CalendarRecord> selected = new ArrayList<CalendarRecord>();
        for (CalendarRecord calendar : calendars) {
            for (SyncCalendarId id : calendarIds) {
                if (id.hasId() ? id.longId.equals(calendar.rowId) : TextUtils.equals(id.stringId, calendar.syncId)) {
                    selected.add(calendar);
                    break;
                }
            }
        }
        return selected;
    }

    /*************************************************************************************
     *
     * from Local to Cloud
     *
     *************************************************************************************/

    /**
     * Sends the calendars with unsent changes. The default calendar ("My calendar") is not dirty
     * until edited: the account's first sync makes it the account's main calendar on the server.
     */
    private void sendModifiedCalendars(SyncResolver resolver, CalendarApiClient client) throws IOException {
        List<CalendarRecord> calendars = SyncCalendars.queryDirtyCalendars(resolver, resolver.getAccount()).readAll(true);
        CalendarRecord main = SyncCalendars.findMainCalendar(resolver);
        if (main != null && TextUtils.isEmpty(main.syncId) && !Boolean.TRUE.equals(main.dirty)) {
            calendars.add(0, main);
        }
        for (CalendarRecord calendar : calendars) {
            try {
                if (calendar == main) {
                    SyncCalendars.updateSyncedCalendar(resolver, main.rowId, client.createCalendar(main.toCalendar(new Calendar2(), converter)), resolver.getAccount());
                } else {
                    sendCalendar(resolver, client, calendar);
                }
            } catch (HttpResponseException e) {
                if (isAuthError(e)) throw e;
                SyncCalendars.markCalendarSyncFailure(resolver, calendar.rowId, String.valueOf(e.getStatusCode()));
            } catch (HttpErrorException e) {
                // The account may hold no more calendars; the calendar stays dirty for later.
                SyncCalendars.markCalendarSyncFailure(resolver, calendar.rowId, String.valueOf(e.getCause().getStatusCode()));
            }
        }
    }

    /**
     * Creates the calendar on the server when it has no sync id yet, otherwise updates it, and
     * stores the server's copy.
     */
    private Calendar2 sendCalendar(SyncResolver resolver, CalendarApiClient client, CalendarRecord calendar) throws IOException, HttpErrorException {
        Calendar2 body = calendar.toCalendar(new Calendar2(), converter);
        Calendar2 result;
        if (TextUtils.isEmpty(calendar.syncId)) {
            result = client.createCalendar(body);
        } else {
            result = client.updateCalendar(calendar.syncId, body);
        }
        calendar.fromCalendar(result, converter).updateReferredTime(result);
        calendar.syncAccount = resolver.getAccount();
        calendar.dirty = false;
        SyncCalendars.updateCalendar(resolver, calendar);
        return result;
    }

    private void sendDeletedCalendars(SyncResolver resolver, CalendarApiClient client) throws IOException {
        for (QuatefenContract.CalendarDeletion deletion : SyncCalendars.queryDeletions(resolver, resolver.getAccount()).readAll(true)) {
            try {
                client.deleteCalendar(deletion.deletionKey);
            } catch (HttpResponseException e) {
                // A calendar the server no longer has counts as deleted.
                if (e.getStatusCode() != 404) {
                    if (isAuthError(e)) throw e;
                    continue;
                }
            }
            SyncCalendars.deleteCalendarDeletion(resolver, deletion.deletionKey);
        }
    }

    private void sendModifiedEvents(SyncResolver resolver, CalendarApiClient client, CalendarRecord calendar) throws IOException {
        for (SyncEvent event : SyncEventAccessor.queryFailedDirtyEvents(resolver, resolver.getAccount(), calendar.rowId).readAll(true)) {
            try {
                sendEvent(resolver, client, calendar, event);
            } catch (HttpResponseException e) {
                if (isAuthError(e)) throw e;
                SyncEventAccessor.deleteEventById(resolver, event.rowId, String.valueOf(e.getStatusCode()));
            }
        }
    }

    /**
     * Creates the event on the server when it has no sync id yet, otherwise updates it, and
     * writes the server's ids back to the row.
     */
    private Event sendEvent(SyncResolver resolver, CalendarApiClient client, CalendarRecord calendar, SyncEvent event) throws IOException {
        Event body = event.toEventData(new Event(), converter);
        Event result;
        boolean created = TextUtils.isEmpty(event.syncId);
        if (created) {
            result = client.createEvent(calendar.syncId, body);
        } else {
            result = client.updateEvent(calendar.syncId, event.syncId, body);
        }
        SyncEventAccessor.updateSyncFields(resolver, event.rowId, result, result.id);
        if (created) {
            listener.onEventRemoteIdSet(context, resolver, client, result.id);
        }
        listener.onEventUploaded(context, resolver, client, event.rowId);
        return result;
    }

    private void sendCancelledEvents(SyncResolver resolver, CalendarApiClient client, CalendarRecord calendar) throws IOException {
        for (SyncCancelledEvent instance : CancelledEventSyncStore.queryDirtyEvents(resolver, calendar.rowId).readAll(true)) {
            try {
                EventInstance result = client.createCancelledEvent(calendar.syncId, instance.syncEventId, instance.writeTo(new EventInstance()));
                CancelledEventSyncStore.updateSyncFields(resolver, instance.rowId, result, resolver.getAccount());
            } catch (HttpResponseException e) {
                if (isAuthError(e)) throw e;
            }
        }
    }

    private void sendDeletedEvents(SyncResolver resolver, CalendarApiClient client, CalendarRecord calendar) throws IOException {
        for (QuatefenContract.EventDeletion deletion : SyncEventAccessor.queryEventDeletions(resolver, resolver.getAccount(), calendar.syncId).readAll(true)) {
            try {
                client.deleteEvent(calendar.syncId, deletion.syncId);
            } catch (HttpResponseException e) {
                if (e.getStatusCode() != 404) {
                    if (isAuthError(e)) throw e;
                    continue;
                }
            }
            SyncEventAccessor.deleteEventDeletions(resolver, deletion.syncId);
            listener.onRemoteResourceDeleted(context, resolver, deletion.syncId);
        }
    }

    private void sendDeletedCancelledEvents(SyncResolver resolver, CalendarApiClient client, CalendarRecord calendar) throws IOException {
        for (QuatefenContract.CancelledEventDeletion deletion : CancelledEventSyncStore.queryDeletions(resolver, calendar.syncId).readAll(true)) {
            try {
                client.deleteCancelledEvent(calendar.syncId, deletion.syncEventId, deletion.syncId);
            } catch (HttpResponseException e) {
                if (e.getStatusCode() != 404) {
                    if (isAuthError(e)) throw e;
                    continue;
                }
            }
            CancelledEventSyncStore.deleteDeletionBySyncId(resolver, deletion.syncId);
        }
    }

    private void sendSubscriptions(SyncResolver resolver, CalendarApiClient client) throws IOException {
        for (QuatefenContract.CalendarSubscription subscription : SyncCalendars.querySubscriptions(resolver, SUBSCRIPTION_PREPARATION, SyncStatus.INTERRUPTED.value()).readAll(true)) {
            sendSubscription(resolver, client, subscription);
        }
    }

    /**
     * Subscribes on the server; the row then waits for its calendar to be downloaded. A calendar
     * the server does not know is dropped with its subscription rows. An interrupted subscription
     * is released on the server and dropped with its calendar and rows.
     */
    private void sendSubscription(SyncResolver resolver, CalendarApiClient client, QuatefenContract.CalendarSubscription subscription) {
        if (SyncStatus.INTERRUPTED.value().equals(subscription.status)) {
            client.deleteSubscription(subscription.url);
            SyncCalendars.deleteCalendarBySyncId(resolver, resolver.getAccount(), subscription.url);
            SyncCalendars.deleteSubscriptions(resolver, subscription.url);
        } else if (client.subscribe(subscription.url)) {
            subscription.status = SUBSCRIPTION_SUBSCRIBING;
            SyncCalendars.updateSubscription(resolver, subscription);
        } else {
            SyncCalendars.deleteSubscriptions(resolver, subscription.url);
        }
    }

    /*************************************************************************************
     *
     * from Cloud to Local
     *
     *************************************************************************************/

    private void downloadSubscriptions(SyncResolver resolver, CalendarApiClient client) throws IOException {
        for (QuatefenContract.CalendarSubscription subscription : SyncCalendars.querySubscriptions(resolver, SUBSCRIPTION_SUBSCRIBING).readAll(true)) {
            downloadSubscription(resolver, client, subscription);
        }
    }

    private Calendar2 downloadSubscription(SyncResolver resolver, CalendarApiClient client, QuatefenContract.CalendarSubscription subscription) throws IOException {
        if (SyncStatus.INTERRUPTED.value().equals(subscription.status)) {
            return null;
        }
        Calendar2 calendar = client.getCalendar(subscription.url);
        if (calendar == null) {
            SyncCalendars.deleteSubscriptions(resolver, subscription.url);
            return null;
        }
        CalendarRecord record = saveCalendar(resolver, calendar);
        downloadEvents(resolver, client, record);
        downloadCancelledEvents(resolver, client, record);
        subscription.calendarId = record.rowId;
        subscription.status = SUBSCRIPTION_SUBSCRIBED;
        SyncCalendars.updateSubscription(resolver, subscription);
        return calendar;
    }

    /**
     * Downloads the calendars changed since the stored sync token. A listing without a token is
     * the full list, so the account's synced calendars missing from it are removed.
     */
    private void downloadCalendars(SyncResolver resolver, CalendarApiClient client) throws IOException {
        String syncToken = SyncCalendars.getNextSyncToken(resolver);
        CalendarApiClient.PagedFetcher<Calendar2> pager = client.listCalendars(syncToken);
        Set<String> received = new HashSet<String>();
        try {
            while (pager.hasNext()) {
                Calendar2 calendar = pager.next();
                saveCalendar(resolver, calendar);
                received.add(calendar.id);
            }
        } finally {
            pager.close();
        }
        if (syncToken == null) {
            for (CalendarRecord local : SyncCalendars.queryAccountCalendars(resolver).readAll(true)) {
                if (!TextUtils.isEmpty(local.syncId) && !received.contains(local.syncId) && !Boolean.TRUE.equals(local.dirty)) {
                    SyncCalendars.deleteCalendarBySyncId(resolver, resolver.getAccount(), local.syncId);
                    listener.onEventChanged(context, resolver, client, local.rowId);
                }
            }
        }
        SyncCalendars.setNextSyncToken(resolver, pager.getNextToken());
    }

    /**
     * Inserts the server's calendar or updates the local row holding its sync id. A row with
     * unsent local changes is left as it is.
     */
    private CalendarRecord saveCalendar(SyncResolver resolver, Calendar2 calendar) {
        CalendarRecord local = SyncCalendars.findCalendarBySyncId(resolver, calendar.id);
        if (local == null) {
            local = new CalendarRecord();
            local.fromCalendar(calendar, converter).updateReferredTime(calendar);
            local.syncAccount = resolver.getAccount();
            local.dirty = false;
            local.rowId = SyncCalendars.insertCalendar(resolver, local);
            // A calendar new to this device joins the shown calendars, as the editor's new ones do.
            if (local.rowId != null) {
                CalendarSetHelper.updateSubSetVisibility(context, GeneralPreferences.getInstance().getMainCalendarId(),
                        new CalendarId(CalendarType.QUATEFEN_CALENDARS, local.rowId), null, true);
            }
        } else if (!Boolean.TRUE.equals(local.dirty)) {
            local.fromCalendar(calendar, converter).updateReferredTime(calendar);
            local.syncAccount = resolver.getAccount();
            SyncCalendars.updateCalendarWithoutDirty(resolver, local);
        }
        return local;
    }

    /**
     * Downloads the stray calendars waiting for it. An interrupted one (another took its place, or
     * its kind was turned off) goes with its calendar and events.
     */
    private void downloadStrayCalendars(SyncResolver resolver, CalendarApiClient client) throws IOException {
        for (QuatefenContract.StrayCalendar stray : SyncCalendars.queryStrayCalendars(resolver).readAll(true)) {
            if (SUBSCRIPTION_SUBSCRIBING.equals(stray.syncStatus)) {
                downloadStrayCalendar(resolver, client, stray);
            } else if (SyncStatus.INTERRUPTED.value().equals(stray.syncStatus)) {
                CalendarRecord calendar = stray.calendarId == null ? null : SyncCalendars.findCalendar(resolver, stray.calendarId);
                if (calendar != null) {
                    SyncCalendars.deleteCalendarBySyncId(resolver, calendar.syncAccount, calendar.syncId);
                    listener.onEventChanged(context, resolver, client, calendar.rowId);
                }
                SyncCalendars.deleteStrayCalendar(resolver, stray);
            }
        }
    }

    /**
     * stray.accountName holds the stray calendar's sync id.
     */
    private Calendar2 downloadStrayCalendar(SyncResolver resolver, CalendarApiClient client, QuatefenContract.StrayCalendar stray) throws IOException {
        Calendar2 calendar = client.getCalendar(stray.syncCalendarId);
        if (calendar == null) {
            SyncCalendars.deleteStrayCalendar(resolver, stray);
            return null;
        }
        CalendarRecord record = saveCalendar(resolver, calendar);
        downloadEvents(resolver, client, record);
        downloadCancelledEvents(resolver, client, record);
        stray.calendarId = record.rowId;
        stray.syncStatus = SUBSCRIPTION_SUBSCRIBED;
        SyncCalendars.updateStrayCalendar(resolver, stray);
        return calendar;
    }

    /**
     * Downloads the calendar's events changed since its event sync token. Local events with unsent
     * changes are not overwritten; the ones the server deleted are removed.
     */
    private void downloadEvents(SyncResolver resolver, CalendarApiClient client, CalendarRecord calendar) throws IOException {
        CalendarApiClient.PagedFetcher<Event> pager = client.listEvents(calendar.syncId, calendar.eventNextSyncToken);
        try {
            while (pager.hasNext()) {
                Event remote = pager.next();
                SyncEvent local = SyncEventAccessor.getEventBySyncId(resolver, remote.id, calendar.rowId);
                if (Boolean.TRUE.equals(remote.deleted)) {
                    if (local != null) {
                        deleteEvent(resolver, local);
                    }
                    continue;
                }
                if (local != null && Boolean.TRUE.equals(local.syncDirty)) {
                    continue;
                }
                SyncEvent before = local == null ? null : local.clone();
                SyncEvent event = local == null ? new SyncEvent() : local;
                try {
                    event.fromEventData(remote, converter);
                } catch (ParseException e) {
                    if (BuildConfigReader.debug) Log.w(TAG, "unreadable event: " + remote.id, e);
                    continue;
                }
                event.calendarId = calendar.rowId;
                event.syncAccount = resolver.getAccount();
                event.syncCalendarId = calendar.syncId;
                event.syncDirty = false;
                if (before == null) {
                    SyncEventAccessor.saveEvent(resolver, event);
                } else {
                    SyncEventAccessor.writeEvent(resolver, event);
                    listener.onEventUpdated(context, resolver, before, event);
                }
            }
        } finally {
            pager.close();
        }
        calendar.eventNextSyncToken = pager.getNextToken();
        SyncCalendars.updateCalendarWithoutDirty(resolver, calendar);
    }

    /**
     * Removes an event that the server deleted, with its contents, and lets the listener drop
     * what was kept for each content.
     */
    private void deleteEvent(SyncResolver resolver, SyncEvent event) {
        SyncEventAccessor.deleteEvent(resolver, resolver.getAccount(), event.syncId);
        for (SyncEventContent content : event.contents) {
            listener.onEventDeleted(context, resolver, event.rowId, content.rowId);
        }
    }

    private void downloadCancelledEvents(SyncResolver resolver, CalendarApiClient client, CalendarRecord calendar) throws IOException {
        CalendarApiClient.PagedFetcher<EventInstance> pager = client.listCancelledEvents(calendar.syncId, calendar.cancelledEventNextSyncToken);
        try {
            while (pager.hasNext()) {
                EventInstance remote = pager.next();
                if (Boolean.TRUE.equals(remote.deleted)) {
                    CancelledEventSyncStore.deleteByAccountAndSyncId(resolver, resolver.getAccount(), remote.id);
                    continue;
                }
                SyncCancelledEvent local = CancelledEventSyncStore.findEventBySyncId(resolver, remote.id);
                SyncCancelledEvent instance = local == null ? new SyncCancelledEvent() : local;
                try {
                    instance.readFrom(remote);
                } catch (ParseException e) {
                    if (BuildConfigReader.debug) Log.w(TAG, "unreadable cancelled event: " + remote.id, e);
                    continue;
                }
                instance.calendarId = calendar.rowId;
                instance.syncAccount = resolver.getAccount();
                instance.syncCalendarId = calendar.syncId;
                instance.syncDirty = false;
                if (local != null) {
                    CancelledEventSyncStore.deleteEvent(resolver, instance);
                } else {
                    instance.eventId = SyncEventAccessor.getEventId(resolver, remote.recurringEventId, calendar.rowId);
                    if (instance.eventId == null) {
                        continue;
                    }
                    CancelledEventSyncStore.updateEvent(resolver, instance);
                }
            }
        } finally {
            pager.close();
        }
        calendar.cancelledEventNextSyncToken = pager.getNextToken();
        SyncCalendars.updateCalendarWithoutDirty(resolver, calendar);
    }

    /**
     * Downloads the invitations changed since the stored token; the ones not seen before are added
     * to the list.
     */
    private void syncInvitations(SyncResolver resolver, CalendarApiClient client, List<CalendarInvitation> received) throws IOException {
        CalendarApiClient.PagedFetcher<CalendarInvitation> pager = client.listInvitations(InvitationSyncStore.getNextSyncToken(resolver));
        try {
            while (pager.hasNext()) {
                CalendarInvitation remote = pager.next();
                if (Boolean.TRUE.equals(remote.deleted)) {
                    InvitationSyncStore.deleteBySyncId(resolver, resolver.getAccount(), remote.id);
                    continue;
                }
                SyncInvitation local = InvitationSyncStore.findBySyncId(resolver, remote.id);
                SyncInvitation invitation = new SyncInvitation().loadFrom(remote, converter);
                invitation.syncAccount = resolver.getAccount();
                if (local != null) {
                    invitation.rowId = local.rowId;
                    InvitationSyncStore.deleteById(resolver, invitation);
                } else {
                    received.add(remote);
                    InvitationSyncStore.updateInvitation(resolver, invitation);
                }
            }
        } finally {
            pager.close();
        }
        InvitationSyncStore.setNextSyncToken(resolver, pager.getNextToken());
    }

    /**
     * Downloads the market notifications of the account's product calendars; the ones not stored
     * before are added to the list. Notifications past their end are removed.
     */
    private void downloadNotifications(SyncResolver resolver, String accountName, List<NotificationValue> received) {
        List<CalendarRecord> products = SyncCalendars.queryProductCalendars(resolver).readAll(true);
        if (products.isEmpty()) {
            return;
        }
        MarketApiClient market = new MarketApiClient(context, accountName);
        try {
            for (CalendarRecord calendar : products) {
                SyncCalendars.deleteExpiredNotifications(resolver, calendar.syncId, System.currentTimeMillis());
                String nextPage = null;
                do {
                    NotificationPage page = market.getNotifications(calendar.syncId, BuildConfigReader.cloudServiceDefaultFetchLimit, nextPage);
                    if (page == null || page.notification == null) {
                        break;
                    }
                    for (NotificationValue value : page.notification) {
                        NotificationBuilder notification;
                        try {
                            notification = new NotificationBuilder().fromValue(value, converter);
                        } catch (ParseException e) {
                            continue;
                        }
                        // fromValue leaves the local calendar to the caller (calendar_id is NOT NULL).
                        notification.calendarId = calendar.rowId;
                        NotificationBuilder local = SyncCalendars.findNotification(resolver, value.notificationId);
                        // A new notice shows until the user closes it; an update keeps that (NOT NULL).
                        notification.status = local == null ? ReminderState.NONE.value() : local.status;
                        if (local == null) {
                            SyncCalendars.insertNotification(resolver, notification);
                            received.add(value);
                        } else {
                            SyncCalendars.updateNotification(resolver, notification, value.notificationId);
                        }
                    }
                    nextPage = Boolean.TRUE.equals(page.nextPage) ? page.nextPageParm : null;
                } while (nextPage != null);
            }
        } catch (Exception e) {
            // Notifications never fail the calendar sync.
            if (BuildConfigReader.debug) Log.w(TAG, "failed to download notifications", e);
        } finally {
            market.getTransport().shutdown();
        }
    }

    /*************************************************************************************
     *
     * helpers
     *
     *************************************************************************************/

    private SyncResolver openStore(String accountName) {
        ResolverExecutor executor = new ResolverExecutor(context.getContentResolver(), BuildConfigReader.providerAuthority);
        return new SyncResolver(accountName, executor);
    }

    private CalendarApiClient openClient(String accountName, boolean initialSync) {
        return new CalendarApiClient(context, new TokenAuthHttp(context, accountName, initialSync));
    }

    /**
     * The account of the local calendar holding this sync id, or the first account when there is
     * no such calendar yet.
     */
    private String findAccountOfCalendar(String syncId) {
        SyncResolver resolver = openStore(null);
        try {
            CalendarRecord calendar = SyncCalendars.findCalendarBySyncId(resolver, syncId);
            if (calendar != null && !TextUtils.isEmpty(calendar.syncAccount)) {
                return calendar.syncAccount;
            }
        } finally {
            resolver.close();
        }
        List<CalendarInfo> accounts = getAccounts(false);
        return accounts.isEmpty() ? null : accounts.get(0).account;
    }

    /**
     * 401 is handled by the token refresh; a 401 that still arrives means the account has to sign
     * in again, which ends the sync.
     */
    private static boolean isAuthError(HttpResponseException e) {
        return e.getStatusCode() == 401;
    }

    private void report(SyncPhase phase, String accountName) {
        SyncPhase.SyncProgressCallback callback = this.syncListener;
        if (callback != null) {
            Bundle message = new Bundle();
            message.putString("account", accountName);
            callback.onProgress(phase, message);
        }
    }
}
