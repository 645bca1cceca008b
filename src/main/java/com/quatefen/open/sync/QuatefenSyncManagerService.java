/*
 * Runs the app's cloud calendar sync as scheduled jobs and reports the outcome through broadcasts
 * and status-bar notifications. handleJob maps each known job id to one task: a full sync, a sync
 * of selected calendars, a single upload or download that answers with a SUCCESSFUL_UPLOAD or
 * FAILED_UPLOAD broadcast, a resource cleanup, a migration, or opening MainActivity after a
 * notification tap. Notification taps come back through onStartCommand, which turns them into
 * immediate jobs, so each tap ends in a start*Activity method that also cancels that notification.
 * The service binds its own nested Service in onCreate, so sync phases can be forwarded over that
 * binder while a sync runs. SyncEventHandler receives the sync callbacks and keeps bitmap caches
 * and storage-resource rows in step.
 */
package com.quatefen.open.sync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.MainActivity;
import com.quatefen.open.NotificationChannels;
import com.quatefen.open.billing.CalendarThemeTask;
import com.quatefen.open.billing.PurchasedProductHandler;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.CalendarResourceDao;
import com.quatefen.open.db.dao.QuatefenStorageResourceDao;
import com.quatefen.open.db.dao.PurchaseProductDao;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.service.QuatefenService;
import com.quatefen.sdk_common.http.UserQuotaOverflowException;
import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_sync.CalendarSyncer;
import com.quatefen.sdk_sync.ExternalResourceListener;
import com.quatefen.sdk_sync.ExternalResourceSync;
import com.quatefen.sdk_sync.SyncPhase;
import com.quatefen.sdk_sync.SyncResolver;
import com.quatefen.sdk_sync.data.SyncCalendarId;

import app.account.AccountStore;
import app.account.CalendarInfo;

import billing.PremiumManager;

import app.cache.FileBitmapCache;
import app.cache.ImageSource;

import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarResourceManager;

import app.calendarsync.CalendarMigration;
import app.calendarsync.CalendarResourceSync;

import app.files.AuthException;
import app.files.CalendarApiClient;
import app.files.FileClient;
import app.files.TokenStoreContext;

import api.model.Calendar2;
import api.model.CalendarInvitation;

import util.CollectionUtils;

import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.JobCompat;

import app.content.AttachmentItem;
import app.content.QuatefenPhotoItem;

import app.dao.TableDao;
import app.dao.TypedCursor;

import app.dao.provider.DaoException;
import app.dao.provider.DaoManager;

import db.CalendarStoreType;
import db.CalendarType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.job.LooperJobService;

import json.JsonConverter;


import org.apache.http.client.HttpResponseException;

import app.prefs.GeneralPreferences;

import types2.ProductType;

import lanmenia.LanmeNiaUtils;

import settings.SyncSettings;

import app.db.args.SqlUtils;

import app.service.SyncManagerService;

import thirdparty.ThirdpartyContentsSync;

import com.google.api.client.http.HttpTransport;

import http.HttpTransportFactory;

public class QuatefenSyncManagerService extends LooperJobService {
    
    private static final Object LOCK = new Object();

    private SyncSettings syncSettings;
    
    /**
     * Created and bound in onCreate, unbound in onDestroy. Every sync that reports phases passes
     * this same object to CalendarSyncer.setSyncListener, so progress only reaches the binder
     * while the service is alive.
     */
    private SyncStatusConnection statusConnection;

    /**
     * Serves two roles at once: a ServiceConnection to the nested Service, and the progress
     * callback handed to CalendarSyncer. The service field is written by the connection callbacks
     * and read by onProgress on the job thread.
     */
    private static class SyncStatusConnection implements ServiceConnection, SyncPhase.SyncProgressCallback {
        private SyncManagerService service;
        /**
         * Forwards each sync phase as its enum ordinal plus the phase bundle through
         * SyncManagerService.startSync. While the binding is not yet connected, or the remote
         * binder has died, the update is dropped without error.
         */
        @Override
        public void onProgress(SyncPhase phase, Bundle data) {
            // Reads the field once into a local, so a disconnect that nulls the field between the
            // check and the call cannot cause a NullPointerException.
            SyncManagerService svc = service;
            if (svc != null && svc.asBinder().isBinderAlive()) {
                try {
                    // Only the ordinal crosses the binder, so the receiver must decode it against
                    // the same SyncPhase order; reordering the enum would change what each number
                    // means.
                    svc.startSync(phase.ordinal(), data);
                } catch (RemoteException e) {
                    // A failed remote call only logs; the sync itself goes on.
                    Log.d("QuatefenSyncManagerService", "failed to notify status change[" + phase.name() + "]: " + data.toString());
                }
            }
        }

        /**
         * Does nothing once a binder is connected. While a bind is still pending, service is still
         * null, so a second call issues another bindService.
         */
        public void bindSelf(Context context) {
            Log.d("QuatefenSyncManagerService", "SyncStatusServiceConnection: bindSelf");
            if (service != null) {
                Log.d("QuatefenSyncManagerService", "SyncStatusServiceConnection: bindSelf... already connected");
                return;
            }
            Intent intent = new Intent(context, Service.class);
            // BIND_AUTO_CREATE starts the nested Service if it is not running, so the binding does
            // not depend on anyone else starting it.
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
        /**
         * Nulls the field after unbinding, so any onProgress call that arrives later is dropped.
         */
        public void unbindSelf(Context context) {
            Log.d("QuatefenSyncManagerService", "SyncStatusServiceConnection: unbindSelf");
            context.unbindService(this);
            service = null;
        }

        /**
         * Wraps the raw binder in the SyncManagerService interface; onProgress reads it from this
         * point on.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            service = SyncManagerService.Stub.asInterface(serviceBinder);
            Log.d("QuatefenSyncManagerService", "SyncStatusServiceConnection: service connected");
        }

        /**
         * Called when the remote process dies. Clearing the field makes onProgress skip calls
         * until a new connection arrives.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("QuatefenSyncManagerService", "SyncStatusServiceConnection: service disconnected");
            service = null;
        }
    }

    /**
     * The bound side of the status connection. It hands every client the same binder instance,
     * created on the first bind.
     */
    public static class Service extends android.app.Service {
        private SyncStatusBinder binder;

        @Override
        public IBinder onBind(Intent intent) {
            Log.d("QuatefenSyncManagerService", "Service: onBind: (" + Binder.getCallingUid() + ":" + Binder.getCallingPid() + ")");
            // The lock makes concurrent onBind calls see a single SyncStatusBinder, instead of
            // each creating its own.
            synchronized (this) {
                if (binder == null) {
                    Log.d("QuatefenSyncManagerService", "Service: onBind: >> create stub instance");
                    binder = new SyncStatusBinder();
                }
            }
            return binder.asBinder();
        }

        @Override
        public void onCreate() {
            super.onCreate();
            Log.d("QuatefenSyncManagerService", "Service: onCreate");
        }

        @Override
        public void onDestroy() {
            Log.d("QuatefenSyncManagerService", "Service: onDestroy");
            super.onDestroy();
        }

        @Override
        public boolean onUnbind(Intent intent) {
            Log.d("QuatefenSyncManagerService", "Service: onUnbind");
            return super.onUnbind(intent);
        }
    }

    public QuatefenSyncManagerService() {
        super("QuatefenSyncManagerService", 10);
    }

    @Override
    public void onCreate() {
        Log.d("QuatefenSyncManagerService", "onCreate");
        super.onCreate();

        // The connection exists before any job runs, because the sync methods pass
        // statusConnection to the syncer without a null check.
        statusConnection = new SyncStatusConnection();
        statusConnection.bindSelf(this);
    }

    @Override
    public void onDestroy() {
        // Unbinds before the base class tears down, so no progress call reaches the binder after
        // this service is gone.
        statusConnection.unbindSelf(this);

        super.onDestroy();
        Log.d("QuatefenSyncManagerService", "onDestroy");
    }

    /**
     * A notification's tap starts this service with the action of its job (AUTH_ERROR_CLICK,
     * QUOTA_ERROR_CLICK, CALENDAR_INVITATION, MARKET_NOTIFICATION); it runs as that job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is mapped as a null action. Only actions that map to a known IntentAction
        // are turned into a job.
        AppPermissionsAndIds.IntentAction action = AppPermissionsAndIds.IntentAction.fromAction(intent == null ? null : intent.getAction());
        if (action != AppPermissionsAndIds.IntentAction.UNKNOWN) {
            // The IntentAction id becomes the job id, which handleJob maps back to its action. The
            // tap's extras, such as a market notification's id and title, travel into the job's
            // extras.
            JobCompat.newBuilder(this, QuatefenSyncManagerService.class, action.id)
                    .putExtras(intent.getExtras(), null, null)
                    .scheduleImmediately(this);
        }
        // Stops this start request whether or not a job was scheduled. START_NOT_STICKY keeps the
        // system from restarting the service with a null intent after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Maps the job id back to its IntentAction and runs the matching task on the job thread. An id
     * with no case here falls through and does nothing.
     */
    @Override
    protected boolean handleJob(JobParameters params, JobHandle handle) {
        Log.d("QuatefenSyncManagerService", "onHandleJob: " + AppPermissionsAndIds.IntentAction.fromId(params.getJobId()).name());
        AppPermissionsAndIds.IntentAction actionId = AppPermissionsAndIds.IntentAction.fromId(params.getJobId());
        switch (actionId) {
            case QUATEFEN_CLOUD_SYNC_ALL_AUTO:
            case QUATEFEN_CLOUD_SYNC_ALL_MANUAL:
                this.syncAllFromJob(params);
                break;
            case QUATEFEN_CLOUD_UPLOAD_CALENDAR:
                this.uploadCalendarFromJob(params);
                break;
            case QUATEFEN_CLOUD_DOWNLOAD_CALENDAR:
                this.downloadCalendarFromJob(params);
                break;
            case QUATEFEN_CLOUD_DOWNLOAD_SUBS_CALENDAR:
                this.downloadSubscriptionFromJob(params);
                break;
            case QUATEFEN_CLOUD_DOWNLOAD_STRAY_CALENDAR:
                this.downloadStrayCalendarFromJob(params);
                break;
            case QUATEFEN_CLOUD_DOWNLOAD_INVITATIONS:
                this.downloadInvitations(params);
                break;
            case QUATEFEN_CLOUD_UPLOAD_EVENT:
                this.uploadEventFromJob(params);
                break;
            case QUATEFEN_CLOUD_CLEANUP_RESOURCES:
                this.cleanupResources(params);
                break;
            case QUATEFEN_CLOUD_QUOTA_ERROR:
                this.startQuotaOverflowActivity(params);
                break;
            case QUATEFEN_CLOUD_AUTH_TOKEN_ERROR:
                this.startAuthErrorActivity(params);
                break;
            case QUATEFEN_CLOUD_CALENDAR_INVITATION:
                this.startCalendarInvitationActivity(params);
                break;
            case QUATEFEN_CLOUD_MARKET_NOTIFICATION:
                this.startMarketNotificationActivity(params);
                break;
            case QUATEFEN_CLOUD_SYNC_CALENDARS:
                this.syncCalendarsFromJob(params);
                break;
            case MIGRATE_SYNC_ACCOUNT_AND_STRAY_CALENDAR:
                this.migrateSyncAccountAndStrayCalendar();
                break;
        }
        // Returns true for every id, whether it ran a task or not.
        return true;
    }

    private void migrateSyncAccountAndStrayCalendar() {
        // Runs the account and stray-calendar migration synchronously inside the job.
        new CalendarMigration(this).runMigration();
    }

    /**
     * Reached when the auth-error notification is tapped. It opens MainActivity with the
     * AUTH_ERROR action, then cancels notification id 3, the id notifyAuthError posts under.
     */
    private void startAuthErrorActivity(JobParameters params) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.quatefen.open.action.AUTH_ERROR");
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }
        notificationManager.cancel(3);
    }

    /**
     * Tap target of the quota notification. It cancels id 2, the id notifyUserQuotaOverflow uses.
     */
    private void startQuotaOverflowActivity(JobParameters params) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.quatefen.open.action.USER_QUOTA_OVERFLOW_ERROR");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }
        notificationManager.cancel(2);
    }

    /**
     * Tap target of the invitation notification. It cancels id 4, the id notifyCalendarInvitations
     * uses.
     */
    private void startCalendarInvitationActivity(JobParameters params) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.quatefen.open.action.CALENDAR_INVITATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }
        notificationManager.cancel(4);
    }

    private void startMarketNotificationActivity(JobParameters params) {
        // The id and title arrive from the PendingIntent built in buildMarketNotification, through
        // onStartCommand into the job extras.
        PersistableBundle extras = params.getExtras();
        String notificationId = extras.getString("id");
        String title = extras.getString("title");

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.quatefen.open.action.MARKET_NOTIFICATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id", notificationId);
        intent.putExtra("title", title);
        this.startActivity(intent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }
        // Cancels id 5, the one id under which notifyMarketNotifications posts.
        notificationManager.cancel(5);
    }

    /**
     * Receives MY_PACKAGE_REPLACED after an app update and runs the same next-auto-sync check that
     * ends a full sync.
     */
    public static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                rescheduleAutoSync(context);
            }
        }
    }

    /**
     * Package-visible entry point for the auto-sync check; it delegates directly to the private
     * scheduler.
     */
    static void rescheduleAutoSync(final Context context) {
        scheduleNextAutoSync(context);
    }

    private void syncAllFromJob(JobParameters params) {
        // A sync counts as automatic when it runs under the AUTO job id or when the job carries
        // auto_sync=true. For example, the MANUAL id with auto_sync=true is still treated as
        // automatic.
        final boolean jobAutoSync = AppPermissionsAndIds.IntentAction.fromId(params.getJobId()) == AppPermissionsAndIds.IntentAction.QUATEFEN_CLOUD_SYNC_ALL_AUTO ||
                JobCompat.getJobBoolean(params, "auto_sync", false);
        final boolean jobInitialSync = JobCompat.getJobBoolean(params, "initial_sync", false);
        // Only automatic syncs hold a partial wake lock, which keeps the CPU running while the
        // screen is off. Manual syncs run without one.
        if(jobAutoSync){
            PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syncAll");
            wl.acquire();
            try{
                this.runSync(jobAutoSync, jobInitialSync);
            }finally{
                wl.release();
            }
        }else{
            this.runSync(jobAutoSync, jobInitialSync);
        }
    }

    private void syncCalendarsFromJob(JobParameters params) {
        PersistableBundle bundle = params.getExtras();

        // The two extras are parallel arrays: index i describes one calendar, by name in the
        // string array or by local id in the long array.
        long[] calendarIdsLong = bundle.getLongArray("calendar_ids_long");
        String[] calendarIdsString = bundle.getStringArray("calendar_ids_string");
        if (calendarIdsLong == null || calendarIdsString == null) {
            return;
        }
        // Extra entries in the longer array are ignored. For example, 3 longs and 2 strings give 2
        // calendars. Empty or missing arrays end the job without any broadcast.
        int len = Math.min(calendarIdsLong.length, calendarIdsString.length);
        if (len <= 0) {
            return;
        }
        List<SyncCalendarId> calendars = new ArrayList<>();
        for (int i=0; i<len; i++) {
            // A non-null name wins over the long id at the same index. For longs [7, 9] and names
            // ["a", null], the list becomes ofName("a"), then ofId(9).
            if (calendarIdsString[i] != null) {
                calendars.add(SyncCalendarId.ofName(calendarIdsString[i]));
            } else {
                calendars.add(SyncCalendarId.ofId(calendarIdsLong[i]));
            }
        }

        boolean jobInitialSync = bundle.getBoolean("initial_sync", false);
        // A selected-calendar sync is always reported as manual, so the progress notification is
        // shown.
        final boolean autoSync = false;

        Intent intent = new Intent("com.quatefen.open.action.NOTICE_START_SYNC");
        intent.putExtra("com.quatefen.open.extra.AUTO_SYNC", autoSync);
        // Limiting the broadcast to this package keeps the start and finish notices inside the
        // app.
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
        this.showSyncProgressNotification(autoSync);
        try {
            this.syncCalendars(jobInitialSync, calendars);
        }finally{
            this.clearSyncNotification();
            intent = new Intent("com.quatefen.open.action.NOTICE_FINISH_SYNC");
            intent.putExtra("com.quatefen.open.extra.AUTO_SYNC", autoSync);
            intent.setPackage(this.getPackageName());
            this.sendBroadcast(intent);
        }
    }

    private void uploadCalendarFromJob(JobParameters params) {
        // Checks that the key is present rather than relying on the -1 default. A job without
        // local_id fails with IllegalArgumentException and sends no result broadcast.
        if(!params.getExtras().containsKey("local_id")){
            throw new IllegalArgumentException("Extra required: local_id");
        }
        long calendarId = params.getExtras().getLong("local_id", -1L);

        this.uploadCalendar(params, calendarId);
    }

    private void uploadEventFromJob(JobParameters params) {
        if(!params.getExtras().containsKey("local_id")){
            throw new IllegalArgumentException("Extra required: local_id");
        }
        long eventId = params.getExtras().getLong("local_id", -1L);

        this.uploadEvent(params, eventId);
    }

    private void downloadCalendarFromJob(JobParameters params) {
        if(!params.getExtras().containsKey("sync_id")){
            throw new IllegalArgumentException("Extra required: sync_id");
        }
        // For a missing key the job fails the same way before downloadCalendar runs. The value
        // itself may still be null if it was stored as null.
        String calendarId = params.getExtras().getString("sync_id");

        this.downloadCalendar(params, calendarId);
    }

    private void downloadStrayCalendarFromJob(JobParameters params) {
        if(!params.getExtras().containsKey("local_id")){
            throw new IllegalArgumentException("Extra required: local_id");
        }
        long sdCalendarFileId = params.getExtras().getLong("local_id", -1L);

        this.downloadStrayCalendar(params, sdCalendarFileId);
    }

    private void downloadSubscriptionFromJob(JobParameters params) {
        if(!params.getExtras().containsKey("local_id")){
            throw new IllegalArgumentException("Extra required: local_id");
        }
        long subscriptionId = params.getExtras().getLong("local_id", -1L);

        this.downloadSubscriptionCalendar(params, subscriptionId);
    }

    /**
     * Builds a fresh transport and credential chain for one cleanup run. An auth failure raises
     * the auth notification, any other failure is only logged in debug builds, and the transport
     * is shut down in every case.
     */
    private void cleanupResources(JobParameters params) {
        HttpTransport httpTransport = HttpTransportFactory.create();
        JsonConverter jsonConverter = new JsonConverter();
        try {
            CooperationCredentialStore credentialStore = new CooperationCredentialStore(this, httpTransport, jsonConverter);
            TokenStoreContext tokenStoreContext = new TokenStoreContext(this, credentialStore);
            SyncEventHandler listener = new SyncEventHandler(this, syncSettings);
            ExternalResourceSync.SyncConfig config = new ExternalResourceSync.SyncConfig();
            // The cleanup flag is passed as false; a default SyncConfig is used here, unlike the
            // premiumOnly config of the sync paths.
            new ExternalResourceSync(tokenStoreContext, listener, config).cleanup(false);
        } catch (AuthException e) {
            this.notifyAuthError();
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
        }finally{
            try {
                httpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps syncAll in a start broadcast, a progress notification for manual runs, and a finally
     * block that clears the notification and sends the finish broadcast.
     */
    private void runSync(boolean autoSync, boolean initialSync){
        Intent intent = new Intent("com.quatefen.open.action.NOTICE_START_SYNC");
        intent.putExtra("com.quatefen.open.extra.AUTO_SYNC", autoSync);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
        this.showSyncProgressNotification(autoSync);
        try {
            this.syncAll(autoSync, initialSync);
        }finally{
            this.clearSyncNotification();
            intent = new Intent("com.quatefen.open.action.NOTICE_FINISH_SYNC");
            intent.putExtra("com.quatefen.open.extra.AUTO_SYNC", autoSync);
            intent.setPackage(this.getPackageName());
            this.sendBroadcast(intent);
        }
    }

    /**
     * Runs the full sync in a fixed order: account calendars with their invitations and market
     * notices, then external resources, product contents, calendar contents, calendar resources,
     * third-party contents, and finally the next auto-sync check. Each phase catches its own
     * failures, so one failing phase does not skip the ones after it.
     */
    private void syncAll(boolean autoSync, boolean initialSync) {
        HttpTransport httpTransport = HttpTransportFactory.create();
        JsonConverter jsonConverter = new JsonConverter();
        CooperationCredentialStore credentialStore = new CooperationCredentialStore(this, httpTransport, jsonConverter);
        // One TokenStoreContext and one listener serve both the calendar phase and the resource
        // phase below.
        TokenStoreContext tokenStoreContext = new TokenStoreContext(this, credentialStore);
        SyncEventHandler listener = new SyncEventHandler(this, syncSettings);
        try {
            Map<String, List<CalendarInvitation>> invitationMap = new HashMap<>();
            Map<String, List<NotificationValue>> notificationMap = new HashMap<>();
            CalendarSyncer syncer = new CalendarSyncer(tokenStoreContext, listener);
            // The progress listener is attached only when getAccounts returns at least one
            // account. With no accounts the sync still runs, but no phases are forwarded.
            List<CalendarInfo> accounts = syncer.getAccounts(autoSync);
            if (accounts != null && accounts.size() > 0) {
                syncer.setSyncListener(statusConnection);
            }
            // The syncer fills both maps while it syncs. After it returns, each non-empty list
            // becomes one notification.
            syncer.syncAllAccounts(autoSync, initialSync, invitationMap, notificationMap);
            // Each call posts under fixed id 4, so with invitations under two keys the second
            // notification replaces the first.
            for (List<CalendarInvitation> invitationList : invitationMap.values()) {
                if (invitationList != null && invitationList.size() > 0) {
                    this.notifyCalendarInvitations(invitationList);
                }
            }
            // Market notices also share one id (5), so the list handled last stays visible.
            for (List<NotificationValue> notificationList : notificationMap.values()) {
                if (notificationList != null && notificationList.size() > 0) {
                    this.notifyMarketNotifications(notificationList);
                }
            }

            // Runs only when the calendar phase got this far without throwing; an exception skips
            // it.
            this.sendLegacyReceiveStatus();

        } catch (AuthException e) {
            this.notifyAuthError();
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to syncAll.", e);
            }
        } finally {
            // Shuts down the transport created for this run even if the calendar phase threw.
            try {
                httpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ExternalResourceSync.SyncConfig config = new ExternalResourceSync.SyncConfig();
        // The resource phase runs in premium-only mode when PremiumManager reports legacy
        // accounts.
        config.premiumOnly = PremiumManager.getInstance().hasLegacyAccounts(this);

        ExternalResourceSync resourceSync = new CalendarResourceSync(tokenStoreContext, listener, config);
        try {
            resourceSync.syncAllAccounts(autoSync, initialSync);
            List<Class<?>> overflow = resourceSync.getOverflowClasses();
            // Resources that went over quota are collected by class rather than thrown. Any
            // non-empty list raises the quota notification.
            if (overflow != null && overflow.size() > 0) {
                this.notifyUserQuotaOverflow(overflow);
            }
        } catch (AuthException e) {
            this.notifyAuthError();
        } catch (UserQuotaOverflowException e) {
            this.notifyUserQuotaOverflow(new ArrayList<Class<?>>(Arrays.asList(FileClient.class)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These steps catch their own exceptions, except uploadDirtyCalendarResources. An
        // exception there would skip syncThirdpartyContents and the rescheduling below it.
        this.syncProductContents();
        this.syncCalendarContents();
        this.uploadDirtyCalendarResources();
        this.syncThirdpartyContents();

        // The next automatic sync is scheduled only while synced calendars exist, as checked in
        // scheduleNextAutoSync.
        scheduleNextAutoSync(this);
    }

    /**
     * Same phases as syncAll, limited to the given calendars. It skips invitations, the legacy
     * status, third-party contents and rescheduling, and it always attaches the progress listener.
     */
    private void syncCalendars(boolean initialSync, List<SyncCalendarId> calendarIds) {
        HttpTransport httpTransport = HttpTransportFactory.create();
        JsonConverter jsonConverter = new JsonConverter();
        CooperationCredentialStore credentialStore = new CooperationCredentialStore(this, httpTransport, jsonConverter);
        TokenStoreContext tokenStoreContext = new TokenStoreContext(this, credentialStore);
        SyncEventHandler listener = new SyncEventHandler(this, syncSettings);
        try {
            Map<String, List<NotificationValue>> notificationMap = new HashMap<>();
            CalendarSyncer syncer = new CalendarSyncer(tokenStoreContext, listener);
            syncer.setSyncListener(statusConnection);
            // Only market notices are collected here; no invitation map is passed.
            syncer.syncSelectedCalendars(initialSync, calendarIds, notificationMap);
            for (List<NotificationValue> notificationList : notificationMap.values()) {
                if (notificationList != null && notificationList.size() > 0) {
                    this.notifyMarketNotifications(notificationList);
                }
            }

        } catch (AuthException e) {
            this.notifyAuthError();
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to syncAll.", e);
            }
        } finally {
            try {
                httpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ExternalResourceSync.SyncConfig config = new ExternalResourceSync.SyncConfig();
        config.premiumOnly = PremiumManager.getInstance().hasLegacyAccounts(this);

        ExternalResourceSync resourceSync = new CalendarResourceSync(tokenStoreContext, listener, config);
        try {
            // The resource phase is limited to the same calendar list as the calendar phase.
            resourceSync.syncCalendars(calendarIds);
            List<Class<?>> overflow = resourceSync.getOverflowClasses();
            if (overflow != null && overflow.size() > 0) {
                this.notifyUserQuotaOverflow(overflow);
            }
        } catch (AuthException e) {
            this.notifyAuthError();
        } catch (UserQuotaOverflowException e) {
            this.notifyUserQuotaOverflow(new ArrayList<Class<?>>(Arrays.asList(FileClient.class)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.syncProductContents();
        this.syncCalendarContents();
        this.uploadDirtyCalendarResources();
    }

    /**
     * Uploads one local calendar and returns it as JSON in a SUCCESSFUL_UPLOAD broadcast. Any
     * failure, auth included, becomes a FAILED_UPLOAD broadcast instead of a notification.
     */
    private void uploadCalendar(JobParameters params, long calendarId) {
        HttpTransport httpTransport = HttpTransportFactory.create();
        JsonConverter jsonConverter = new JsonConverter();
        try {
            CooperationCredentialStore credentialStore = new CooperationCredentialStore(this, httpTransport, jsonConverter);
            TokenStoreContext tokenStoreContext = new TokenStoreContext(this, credentialStore);
            SyncEventHandler listener = new SyncEventHandler(this, syncSettings);
            CalendarSyncer syncer = new CalendarSyncer(tokenStoreContext, listener);

            Object calendar = syncer.uploadCalendarById(calendarId);
            this.sendUploadResultBroadcast(params, calendar, null);

        } catch (AuthException e) {
            this.sendUploadResultBroadcast(params, null, e);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            this.sendUploadResultBroadcast(params, null, e);
        }finally{
            try {
                httpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same upload flow as uploadCalendar, applied to a single event row.
     */
    private void uploadEvent(JobParameters params, long eventId) {
        HttpTransport httpTransport = HttpTransportFactory.create();
        JsonConverter jsonConverter = new JsonConverter();
        try {
            CooperationCredentialStore credentialStore = new CooperationCredentialStore(this, httpTransport, jsonConverter);
            TokenStoreContext tokenStoreContext = new TokenStoreContext(this, credentialStore);
            SyncEventHandler listener = new SyncEventHandler(this, syncSettings);
            CalendarSyncer syncer = new CalendarSyncer(tokenStoreContext, listener);

            Object event = syncer.uploadEventById(eventId);
            this.sendUploadResultBroadcast(params, event, null);

        } catch (AuthException e) {
            this.sendUploadResultBroadcast(params, null, e);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            this.sendUploadResultBroadcast(params, null, e);
        }finally{
            try {
                httpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads one calendar by its sync id and broadcasts the result. A null result is reported
     * as FAILED with "Calendar not found".
     */
    private void downloadCalendar(JobParameters params, String syncId) {
        HttpTransport httpTransport = HttpTransportFactory.create();
        JsonConverter jsonConverter = new JsonConverter();
        try {
            CooperationCredentialStore credentialStore = new CooperationCredentialStore(this, httpTransport, jsonConverter);
            TokenStoreContext tokenStoreContext = new TokenStoreContext(this, credentialStore);
            SyncEventHandler listener = new SyncEventHandler(this, syncSettings);
            CalendarSyncer syncer = new CalendarSyncer(tokenStoreContext, listener);

            Calendar2 calendar2 = null;
            try {
                calendar2 = syncer.downloadCalendarById(syncId, true);
                if (calendar2 == null) {
                    this.sendUploadResultBroadcast(params, null, new IllegalStateException("Calendar not found"));
                    // Returns from inside the try, so the finally block below still shuts down the
                    // transport.
                    return;
                }
            } catch (HttpResponseException e) {
                //NOTE: サーバーからカレンダー削除された場合,ここでsyncを続行して問題ないようにする
                if (e.getStatusCode() != 404) {
                    // Any status other than 404 is rethrown, is caught by the outer handler and
                    // becomes a FAILED broadcast.
                    throw e;
                }
            }
            // On the 404 path calendar2 stays null, so this broadcast reports success with a null
            // result, unlike the null-return path above.
            this.sendUploadResultBroadcast(params, calendar2, null);

        } catch (AuthException e) {
            this.sendUploadResultBroadcast(params, null, e);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            this.sendUploadResultBroadcast(params, null, e);
        }finally{
            try {
                httpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches a stray calendar by its local file id and broadcasts whatever the syncer returns.
     */
    private void downloadStrayCalendar(JobParameters params, long sdCalendarFileId) {
        HttpTransport httpTransport = HttpTransportFactory.create();
        JsonConverter jsonConverter = new JsonConverter();
        try {
            CooperationCredentialStore credentialStore = new CooperationCredentialStore(this, httpTransport, jsonConverter);
            TokenStoreContext tokenStoreContext = new TokenStoreContext(this, credentialStore);
            SyncEventHandler listener = new SyncEventHandler(this, syncSettings);
            CalendarSyncer syncer = new CalendarSyncer(tokenStoreContext, listener);

            Object calendar = syncer.fetchStrayCalendar(sdCalendarFileId);
            this.sendUploadResultBroadcast(params, calendar, null);

        } catch (AuthException e) {
            this.sendUploadResultBroadcast(params, null, e);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            this.sendUploadResultBroadcast(params, null, e);
        }finally{
            try {
                httpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void downloadSubscriptionCalendar(JobParameters params, long subscriptionId) {
        HttpTransport httpTransport = HttpTransportFactory.create();
        JsonConverter jsonConverter = new JsonConverter();
        try {
            CooperationCredentialStore credentialStore = new CooperationCredentialStore(this, httpTransport, jsonConverter);
            TokenStoreContext tokenStoreContext = new TokenStoreContext(this, credentialStore);
            SyncEventHandler listener = new SyncEventHandler(this, syncSettings);
            CalendarSyncer syncer = new CalendarSyncer(tokenStoreContext, listener);

            // Resolves the subscription row first. Only when it exists is the subscription
            // calendar fetched; otherwise a FAILED broadcast says "Subscription not found".
            QuatefenContract.CalendarSubscription subs = syncer.sendSubscriptionById(subscriptionId);
            if (subs != null) {
                Object calendar = syncer.fetchSubscription(subs);
                this.sendUploadResultBroadcast(params, calendar, null);
            } else {
                this.sendUploadResultBroadcast(params, null, new IllegalStateException("Subscription not found"));
            }

        } catch (AuthException e) {
            this.sendUploadResultBroadcast(params, null, e);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            this.sendUploadResultBroadcast(params, null, e);
        }finally{
            try {
                httpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void downloadInvitations(JobParameters params) {
        HttpTransport httpTransport = HttpTransportFactory.create();
        JsonConverter jsonConverter = new JsonConverter();
        try {
            AccountStore credentialStore = new CooperationCredentialStore(this, httpTransport, jsonConverter);
            TokenStoreContext tokenStoreContext = new TokenStoreContext(this, credentialStore);
            SyncEventHandler listener = new SyncEventHandler(this, syncSettings);
            CalendarSyncer syncer = new CalendarSyncer(tokenStoreContext, listener);

            // Syncs invitations account by account. The first exception stops the remaining
            // accounts and sends FAILED. On success the broadcast carries no entity.
            for (CalendarInfo accountInfo : credentialStore.listSyncableServices(false)) {
                syncer.syncInvitationsForAccount(accountInfo.account);
            }
            this.sendUploadResultBroadcast(params, null, null);

        } catch (AuthException e) {
            this.sendUploadResultBroadcast(params, null, e);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            this.sendUploadResultBroadcast(params, null, e);
        }finally{
            try {
                httpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a PurchasedProductHandler for every non-deleted purchase row, in cursor order. An
     * exception from any handler ends the loop, is caught below and is logged only in debug
     * builds.
     */
    private void syncProductContents() {
        final long now = System.currentTimeMillis();
        if (BuildConfigReader.debug) {
            // %1$t… formats the same millisecond timestamp into date and time fields for the log
            // line.
            Log.d("QuatefenSyncManagerService", String.format(">>>>>> SYNC PRODUCT CONTENTS[%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS].", now));
        }
        try {
            final PurchaseProductDao dao = (PurchaseProductDao) DaoManager.getDao(InternalContract.PurchaseProduct.class);

            // One entity object is reused for every row; bindEntity overwrites its fields each
            // time, so nothing may keep a reference to it across iterations.
            final InternalContract.PurchaseProduct entity = new InternalContract.PurchaseProduct(false);
            TypedCursor<InternalContract.PurchaseProduct> cursor = dao.queryTypedDefault(this,
                    "deleted =?", new String[] {String.valueOf(0)}, null);
            try {
                if (BuildConfigReader.debug) {
                    Log.d("QuatefenSyncManagerService", String.format("Contents was found: %d", cursor.getCount()));
                }
                while (cursor.moveToNext()) {
                    cursor.bindEntity(entity);
                    // Calendar products are skipped here. syncCalendarContents runs a theme task
                    // for each Quatefen calendar instead.
                    if (ProductType.CALENDAR.value().equals(entity.productType)) {
                        if (BuildConfigReader.debug) {
                            Log.d("QuatefenSyncManagerService", String.format(">>>>> PRODUCT IS CALENDAR. SKIP NEXT CONTENT[%s]: %s", entity.productId, entity.receiptData));
                        }
                        continue;
                    }
                    PurchasedProductHandler handler = new PurchasedProductHandler(entity);
                    handler.run(this);
                }

            } finally {
                // The cursor is closed in finally, so it is released even when a handler throws.
                cursor.close();
            }
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to sync product contents.", e);
            }
        }
    }

    /**
     * This runs a theme task for every calendar of the Quatefen store type. As with products, one
     * failing task stops the remaining calendars.
     */
    private void syncCalendarContents() {
        final long now = System.currentTimeMillis();
        if (BuildConfigReader.debug) {
            Log.d("QuatefenSyncManagerService", String.format(">>>>>> SYNC CALENDAR CONTENTS[%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS].", now));
        }
        try {
            final CalendarDao dao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);

            // The entity is reused across rows, so each CalendarThemeTask is built from the row
            // currently bound.
            final QuatefenContract.Calendar calendar = new QuatefenContract.Calendar(false);
            // Only calendars whose type column matches the QUATEFEN_CALENDARS store type are
            // selected.
            TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedDefault(this,
                    "type=?", new String[] {CalendarStoreType.QUATEFEN_CALENDARS.value()}, null);
            try {
                if (BuildConfigReader.debug) {
                    Log.d("QuatefenSyncManagerService", String.format("Calendars was found: %d", cursor.getCount()));
                }
                while (cursor.moveToNext()) {
                    cursor.bindEntity(calendar);

                    CalendarThemeTask handler = new CalendarThemeTask(calendar);
                    handler.run(this);
                }

            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to sync calendar contents.", e);
            }
        }
    }

    private void syncThirdpartyContents() {
        final long now = System.currentTimeMillis();
        if (BuildConfigReader.debug) {
            Log.d("QuatefenSyncManagerService", String.format(">>>>>> SYNC THIRDPARTY CONTENTS[%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS].", now));
        }
        try {
            // Any exception from the third-party sync is contained here, so it never reaches
            // runSync's finally block as a failure.
            new ThirdpartyContentsSync().sync(this);

        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to sync thirdparty contents.", e);
            }
        }
    }

    /**
     * Builds the reply to a single upload or download job. A non-null exception always means
     * FAILED_UPLOAD; otherwise the entity is serialized to JSON as partial_sync_result under
     * SUCCESSFUL_UPLOAD.
     */
    private void sendUploadResultBroadcast(JobParameters params, Object resultEntity, Exception e) {
        Intent intent;
        if (e != null) {
            intent = new Intent("com.quatefen.open.action.FAILED_UPLOAD");
        } else {
            intent = new Intent("com.quatefen.open.action.SUCCESSFUL_UPLOAD");
            JsonConverter jsonConverter = new JsonConverter();
            try {
                intent.putExtra("partial_sync_result", jsonConverter.toJson(resultEntity));
            } catch (IllegalArgumentException e2) {
                // If serialization rejects the entity, the action switches to FAILED_UPLOAD and no
                // result extra is set.
                intent.setAction("com.quatefen.open.action.FAILED_UPLOAD");
            }
        }
        // The job's partial_sync_token is echoed back on both outcomes, so the requester can match
        // the reply to its request.
        intent.putExtra("partial_sync_token", params.getExtras().getString("partial_sync_token"));
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Collects the calendar ids of resource rows whose local_dirty column holds the int for false,
     * then calls deleteResources with true once per calendar.
     */
    private void uploadDirtyCalendarResources() {
        Set<Long> calendarIds = new HashSet<Long>();
        CalendarResourceDao dao = (CalendarResourceDao) DaoManager.getDao(InternalContract.CalendarResource.class);
        TypedCursor<InternalContract.CalendarResource> cursor = null;
        try {
            cursor = dao.queryTypedContext(this, dao.defaultUri(),
                    "local_dirty=?",
                    SqlUtils.toStringArgs(SqlUtils.booleanToInt(false)), null);
            InternalContract.CalendarResource resource = new InternalContract.CalendarResource();
            // The set removes duplicates: three matching rows for calendar 7 lead to one
            // deleteResources(7) call.
            while (cursor != null && cursor.moveToNext()) {
                cursor.bindEntity(resource);
                calendarIds.add(resource.calendarId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The cursor is already closed by this point, so the deletes do not run while it is still
        // open.
        for (Long calendarId : calendarIds) {
            CalendarResourceManager.deleteResources(this, calendarId, true);
        }
    }

    /**
     * Only manual syncs show a progress notification; automatic ones return at once.
     */
    private void showSyncProgressNotification(boolean autoSync) {
        //スキップ
        if(autoSync){
            return;
        }

        // Id 6 is shared with clearSyncNotification. That method cancels it unconditionally, which
        // is harmless after an automatic sync that posted nothing.
        final int id = 6;
        String channelId = NotificationChannels.ensureSyncChannel(this);
        Resources resources = this.getResources();
        CharSequence message = resources.getString(R.string.sync_message_synchronizing);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setContentTitle(resources.getString(R.string.app_name));
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        // No auto-cancel and no content intent, so the notification stays until
        // clearSyncNotification removes it.
        notificationBuilder.setAutoCancel(false);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(id, notificationBuilder.build());
    }

    private void clearSyncNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(6);
    }

    /**
     * Posts the quota notification under id 2. A later call replaces the earlier one rather than
     * stacking. overflowClasses is read only for the debug count before it is passed on.
     */
    public void notifyUserQuotaOverflow(List<Class<?>> overflowClasses) {
        if (BuildConfigReader.debug) {
            Log.d("QuatefenSyncManagerService", "NOTIFY user quota overflows: " + overflowClasses.size());
        }

        final int id = 2;
        String channelId = NotificationChannels.ensureSyncChannel(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }

        // autoSync is always passed as true here, so the builder sets priority 1 (high).
        NotificationCompat.Builder errorNotificationBuilder = QuatefenSyncManagerService.buildQuotaErrorNotification(this, channelId, overflowClasses, true);
        Notification errorNotification = errorNotificationBuilder.build();
        if (errorNotification != null) {
            notificationManager.notify(id, errorNotification);
        }
    }

    /**
     * Builds the quota notification. Its tap starts this service with QUOTA_ERROR_CLICK, which
     * becomes a job that opens MainActivity and cancels id 2.
     */
    private static NotificationCompat.Builder buildQuotaErrorNotification(Context context, String channelId, List<Class<?>> overflowClasses, boolean autoSync) {
        Resources resources = context.getResources();
        final String message = resources.getString(R.string.user_quota_overflow_error_message);
        PendingIntent resultPendingIntent = createClickPendingIntent(context, "QUOTA_ERROR_CLICK");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentTitle(resources.getString(R.string.app_name));
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // 1 is NotificationCompat.PRIORITY_HIGH and 0 is PRIORITY_DEFAULT.
        if(autoSync){
            notificationBuilder.setPriority(1);
        }else{
            notificationBuilder.setPriority(0);
        }
        return notificationBuilder;
    }

    /**
     * Posts the auth-error notification under id 3. Repeated auth failures during one sync replace
     * the same notification.
     */
    private void notifyAuthError() {
        if (BuildConfigReader.debug) {
            Log.d("QuatefenSyncManagerService", "NOTIFY auth error");
        }

        final int id = 3;
        String channelId = NotificationChannels.ensureSyncChannel(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }

        NotificationCompat.Builder errorNotificationBuilder = QuatefenSyncManagerService.buildAuthErrorNotification(this, channelId, true);
        Notification errorNotification = errorNotificationBuilder.build();
        if (errorNotification != null) {
            notificationManager.notify(id, errorNotification);
        }
    }

    /**
     * Same layout as the quota builder, with the auth message and the AUTH_ERROR_CLICK tap action.
     */
    private static NotificationCompat.Builder buildAuthErrorNotification(Context context, String channelId, boolean autoSync) {
        Resources resources = context.getResources();
        final String message = resources.getString(R.string.auth_token_error_message);
        PendingIntent resultPendingIntent = createClickPendingIntent(context, "AUTH_ERROR_CLICK");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentTitle(resources.getString(R.string.app_name));
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setWhen(System.currentTimeMillis());
        if(autoSync){
            notificationBuilder.setPriority(1);
        }else{
            notificationBuilder.setPriority(0);
        }
        return notificationBuilder;
    }

    /**
     * Posts one invitation notice under id 4. The text is a fixed message, whatever the list
     * holds.
     */
    private void notifyCalendarInvitations(List<CalendarInvitation> invitationList) {
        if (BuildConfigReader.debug) {
            Log.d("QuatefenSyncManagerService", "NOTIFY calendar invitation");
        }

        final int id = 4;
        String channelId = NotificationChannels.ensureSyncChannel(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }

        NotificationCompat.Builder errorNotificationBuilder = QuatefenSyncManagerService.buildInvitationNotification(this, channelId, invitationList);
        Notification errorNotification = errorNotificationBuilder.build();
        if (errorNotification != null) {
            notificationManager.notify(id, errorNotification);
        }
    }

    private static NotificationCompat.Builder buildInvitationNotification(Context context, String channelId, List<CalendarInvitation> invitationList) {
        Resources resources = context.getResources();
        final String message = resources.getString(R.string.invitations__message_solicitation);
        // The tap starts this service with CALENDAR_INVITATION, which the job maps to
        // startCalendarInvitationActivity.
        PendingIntent resultPendingIntent = createInvitationPendingIntent(context, "CALENDAR_INVITATION");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentTitle(resources.getString(R.string.app_name));
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // -1 is PRIORITY_LOW, so invitation notices sit below the error notifications.
        notificationBuilder.setPriority(-1);
        return notificationBuilder;
    }

    /**
     * Posts at most one notification, built from the whole list, under id 5. An empty list posts
     * nothing, and callers only pass non-empty lists.
     */
    private void notifyMarketNotifications(List<NotificationValue> notificationList) {
        if (BuildConfigReader.debug) {
            Log.d("QuatefenSyncManagerService", "NOTIFY Market new Notification");
        }

        final int id = 5;
        String channelId = NotificationChannels.ensureSyncChannel(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }

        // The break after the first pass means the loop body runs once for a non-empty list.
        for (NotificationValue notification : notificationList) {
            NotificationCompat.Builder notificationBuilder = QuatefenSyncManagerService.buildMarketNotification(this, channelId, notificationList);
            Notification errorNotification = notificationBuilder.build();
            if (errorNotification != null) {
                notificationManager.notify(id, errorNotification);
            }
            break;
        }
    }

    /**
     * Sorts the caller's list in place, newest first, reads the newest notice for the tap extras,
     * and shows the list size as the badge number.
     */
    private static NotificationCompat.Builder buildMarketNotification(Context context, String channelId, List<NotificationValue> notificationList) {
        Resources resources = context.getResources();

        // newest release date first
        Collections.sort(notificationList, new Comparator<NotificationValue>() {
            @Override
            public int compare(NotificationValue lhs, NotificationValue rhs) {
                // A missing release date compares as null, so notices without a date still sort
                // without a NullPointerException.
                Long left = lhs.releaseDate == null ? null : lhs.releaseDate.epochTime;
                Long right = rhs.releaseDate == null ? null : rhs.releaseDate.epochTime;
                // Negating the result reverses the order. For release times 100, 300 and 200, the
                // list becomes 300, 200, 100.
                return CompareUtils.compareNullSafe(left, right) * -1;
            }
        });
        // After sorting, index 0 is the newest notice; its id and provider-based title go into the
        // tap intent.
        NotificationValue notification = notificationList.get(0);
        final String message = resources.getString(R.string.markets__message_new_notification);
        // An empty provider name gives a null title, which travels through the job extras to
        // MainActivity as null.
        final String title = TextUtils.isEmpty(notification.providerName) ? null : context.getString(R.string.markets__from_provider_notification, notification.providerName);
        PendingIntent resultPendingIntent = null;
        {
            Intent intent = new Intent();
            intent.setClass(context, QuatefenSyncManagerService.class);
            intent.putExtra("id", notification.notificationId);
            intent.putExtra("title", title);
            intent.setAction("MARKET_NOTIFICATION");
            // Request code 0 with the MARKET_NOTIFICATION action; FLAG_UPDATE_CURRENT makes each
            // new notice overwrite the id and title extras of the pending intent.
            resultPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentTitle(resources.getString(R.string.app_name));
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentIntent(resultPendingIntent);
        // For a list of three notices, the notification shows 3.
        notificationBuilder.setNumber(notificationList.size());
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setPriority(-1);
        return notificationBuilder;
    }

    /**
     * Reports the legacy-data status at the end of a full sync. A status of 4 or 5 with receiving
     * enabled is moved to 6, and a status of 6 is left alone, so the report happens at most once.
     */
    private void sendLegacyReceiveStatus() {
        //受信済みステータスの送信
        try{
            int status = LanmeNiaUtils.getStatusCode(this);
            if(status == 4 || status == 5) {
                if (LanmeNiaUtils.isReceiveEnabled(this, true)) {
                    LanmeNiaUtils.setStatusSix(this);
                    if (BuildConfigReader.debug) {
                        Log.d("QuatefenSyncManagerService", "Successful to send the status of received legacy data");
                    }
                } else {
                    if (BuildConfigReader.debug) {
                        Log.w("LanmeNia", "Failed to send the status of received legacy data");
                    }
                }
            }else if(status == 6){
                if (BuildConfigReader.debug) {
                    Log.d("QuatefenSyncManagerService", "Already send the status of received legacy data");
                }
            }
        }catch(Throwable e) {
            if (BuildConfigReader.debug) {
                Log.e("QuatefenSyncManagerService", "Failed to send the status of received legacy data", e);
            }
        }
    }

    /**
     * Intents that differ only in action are distinct PendingIntents, so request code 0 here does
     * not clash with the error or market intents.
     */
    private static PendingIntent createInvitationPendingIntent(Context context, String serviceAction) {
        Intent intent = new Intent();
        intent.setClass(context, QuatefenSyncManagerService.class);
        intent.setAction(serviceAction);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The action string is what onStartCommand maps back to an IntentAction, for example
     * QUOTA_ERROR_CLICK or AUTH_ERROR_CLICK.
     */
    private static PendingIntent createClickPendingIntent(Context context, String serviceAction) {
        Intent intent = new Intent();
        intent.setClass(context, QuatefenSyncManagerService.class);
        intent.setAction(serviceAction);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules the next automatic sync through QuatefenSyncLauncher only when at least one synced
     * calendar exists. With zero it schedules nothing, and any query failure is swallowed.
     */
    private static void scheduleNextAutoSync(Context context) {
        try {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", ">>>>>> Scheduling next auto sync");
            }
            int countSyncCalendars = CalendarQuery.countSyncedCalendars(context);
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Count sync calendars: " + countSyncCalendars);
            }
            if (countSyncCalendars > 0) {
                QuatefenSyncLauncher.scheduleAutoSync(context);
            } else {
                if (BuildConfigReader.debug) {
                    Log.d("QuatefenSyncManagerService", "Unscheduled next auto sync.");
                }
            }
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", "Failed to check synch calendar.", e);
            }
        }
    }

    /**
     * This listener receives sync callbacks. It keeps the bitmap cache and the Quatefen storage rows
     * in step with local and remote changes.
     */
    private static class SyncEventHandler implements ExternalResourceListener {

        /**
         * This is the service itself, passed in as the context; it is used for DAO access and for
         * scheduling uploads.
         */
        private final Context appContext;
        private final SyncSettings syncSettings;
        /**
         * Parses the JSON stored in event-content values into photo or attachment items.
         */
        private final JsonConverter converter;
        private SyncEventHandler(Context appContext, SyncSettings syncSettings) {
            this.converter = new JsonConverter();
            this.appContext = appContext;
            this.syncSettings = syncSettings;
        }

        /**
         * Evicts the bitmap cache entry keyed by the deleted local file path.
         */
        @Override
        public void onLocalResourceDeleted(Context context, SyncResolver syncResolver, String sourceFile) {
            FileBitmapCache cache = FileBitmapCache.getInstance();
            cache.removeCache(context, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(new File(sourceFile)));

            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", String.format("SUCCESSFUL to delete local bitmap file cache: %s", sourceFile));
            }
        }

        @Override
        public void onResourceDownloaded(Context context, SyncResolver syncResolver, String sourceFile) {
            //**NOP
        }

        @Override
        public void onEventUploaded(Context context, SyncResolver syncResolver, CalendarApiClient apiClient, long eventId) {
            //**NOP
        }

        /**
         * Records a storage row for each uploaded photo or attachment, then schedules an upload of
         * the event itself. The event upload is scheduled even when the list has no such contents.
         */
        @Override
        public void onContentsUploaded(Context context, SyncResolver syncResolver, long eventId, List<QuatefenContract.EventContent> eventContents) {
            for (QuatefenContract.EventContent eventContent : eventContents) {
                if (QuatefenPhotoItem.TYPE.equals(eventContent.type) || AttachmentItem.TYPE.equals(eventContent.type)) {
                    this.upsertQuatefenStorageResource(syncResolver, eventContent.eventRowId, eventContent.rowId);
                }
            }
            QuatefenSyncLauncher.uploadEvent(this.appContext, eventId);
        }

        /**
         * Reuses the upsert. When the content row is gone or has an empty value, the upsert
         * deletes the matching storage row.
         */
        @Override
        public void onEventDeleted(Context context, SyncResolver syncResolver, long eventId, long eventContentId) {
            this.upsertQuatefenStorageResource(syncResolver, eventId, eventContentId);
        }

        /**
         * Drops all cached resources of the changed calendar. If that calendar is the stored main
         * calendar, it schedules a reset of the main calendar.
         */
        @Override
        public void onEventChanged(Context context, SyncResolver syncResolver, CalendarApiClient apiClient, long calendarId) {
            try {
                CalendarResourceManager.deleteAllResources(context, calendarId);

                //メインカレンダー削除の場合は正しいメインカレンダーID取得
                CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
                // This compares the deleted calendar with the stored main calendar id, using the
                // Quatefen calendar type.
                if((new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendarId)).equals(mainCalendarId)){
                    QuatefenService.scheduleResetMainCalendar(this.appContext);
                }
            } catch (Exception e) {
                // Any failure is rethrown unchecked, so it surfaces to the syncer instead of being
                // swallowed here.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onEventRemoteIdSet(Context context, SyncResolver syncResolver, CalendarApiClient apiClient, String storageFileId) {
            //**NOP
        }

        @Override
        public void onAccountSynced(Context context, String accountName, String accountType, ListenerTag tag) {
            //**NOP
        }

        /**
         * Keeps one storage row per pair of event id and content id. It deletes the row when the
         * content no longer has a value, updates it when it exists, and inserts it otherwise.
         * Unparseable JSON, an empty uri or an empty sync account leaves the table as it was.
         */
        private void upsertQuatefenStorageResource(SyncResolver syncResolver, long eventId, long eventContentId) {
            final TableDao eventContentDao = DaoManager.getDao(QuatefenContract.EventContent.class);
            // The content id is a long, so concatenating it into the selection gives a plain
            // numeric match.
            QuatefenContract.EventContent eventContent = (QuatefenContract.EventContent) eventContentDao.findFirst(this.appContext,
                    "_id=" + eventContentId, null, null);
            // A missing row or an empty value is treated as a deletion of that content.
            if (eventContent == null || TextUtils.isEmpty(eventContent.value)) {
                final QuatefenStorageResourceDao quatefenStorageResourceDao = (QuatefenStorageResourceDao) DaoManager.getDao(InternalContract.QuatefenStorageResource.class);
                int deleted = quatefenStorageResourceDao.deleteDefault(this.appContext,
                        "event_id=? AND event_content_id=?",
                        SqlUtils.toStringArgs(eventId, eventContentId));
                if (BuildConfigReader.debug && deleted > 0) {
                    Log.d("QuatefenSyncManagerService", String.format("REMOVE to Quatefen storage resource[%d, %d]: content was not found", eventId, eventContentId));
                }
                return;
            }
            String type = eventContent.type;
            String uri = null;

            if (QuatefenPhotoItem.TYPE.equals(type) || AttachmentItem.TYPE.equals(type)) {
                try {
                    if (QuatefenPhotoItem.TYPE.equals(type)) {
                        // The uri is read from the type-specific JSON model; other content types
                        // never reach this branch.
                        uri = this.converter.fromJson(eventContent.value, QuatefenPhotoItem.class).uri;

                    } else if (AttachmentItem.TYPE.equals(type)) {
                        uri = this.converter.fromJson(eventContent.value, AttachmentItem.class).uri;
                    }

                } catch (IOException e) {
                    // A parse failure is logged in debug builds and returns without touching the
                    // table.
                    if (BuildConfigReader.debug) {
                        Log.d("QuatefenSyncManagerService", String.format("FAILED to parse content value[eventId: %d, contentId: %d] \"%s\" \"%s\"",
                                eventContent.contentId, eventContent.rowId, eventContent.type, eventContent.value), e);
                    }
                    return;
                }
                if (TextUtils.isEmpty(uri)) {
                    if (BuildConfigReader.debug) {
                        Log.d("QuatefenSyncManagerService", String.format("IGNORE upsert QuatefenStorageResource[%d, %d]. uri is empty", eventId, eventContentId));
                    }
                    return;
                }
                // The account comes from the resolver of the current sync; without one there is
                // nothing to key the row to.
                String account = syncResolver.getAccount();
                if (TextUtils.isEmpty(account)) {
                    if (BuildConfigReader.debug) {
                        Log.d("QuatefenSyncManagerService", String.format("IGNORE upsert QuatefenStorageResource[%d, %d]. syncAccount is empty", eventId, eventContentId));
                    }
                    return;
                }

                InternalContract.QuatefenStorageResource quatefenStorageResource = new InternalContract.QuatefenStorageResource();
                quatefenStorageResource.eventId = eventId;
                quatefenStorageResource.size = eventContentId;
                quatefenStorageResource.path = uri;
                quatefenStorageResource.mimeType = account;
                final QuatefenStorageResourceDao quatefenStorageResourceDao = (QuatefenStorageResourceDao) DaoManager.getDao(InternalContract.QuatefenStorageResource.class);
                // Updates only the url and account columns of the existing row, matched by event
                // id and content id.
                int update = quatefenStorageResourceDao.updateEntityProviderFiltered(syncResolver,
                                quatefenStorageResource,
                                CollectionUtils.toSet(new String[]{"url", "account"}),
                                "event_id=? AND event_content_id=?",
                                SqlUtils.toStringArgs(eventId, eventContentId));
                // Zero updated rows means no row exists yet, so the entity is inserted through the
                // same resolver.
                if (update == 0) {
                    Uri inserted = quatefenStorageResourceDao.insertEntityProvider(syncResolver, quatefenStorageResource);
                    if (inserted == null) {
                        if (BuildConfigReader.debug) {
                            Log.d("QuatefenSyncManagerService", String.format("FAILED to upsert QuatefenStorageResource: [eventId: %d, contentId: %d]", eventId, eventContentId));
                        }
                        return;
                    } else {
                        // The new row id is taken from the last path segment of the inserted URI,
                        // for the success log.
                        quatefenStorageResource.rowId = ContentUris.parseId(inserted);
                    }
                }
                if (BuildConfigReader.debug) {
                    Log.d("QuatefenSyncManagerService", String.format("SUCCESSFUL to upsert QuatefenStorageResource: %d [eventId: %d, contentId: %d]",
                            quatefenStorageResource.rowId, eventId, eventContentId));
                }

            } else {
                if (BuildConfigReader.debug) {
                    Log.d("QuatefenSyncManagerService", "IGNORE upsert QuatefenStorageResource. type was " + type);
                }
            }
        }

        @Override
        public void onEventUpdated(Context context, SyncResolver syncResolver, QuatefenContract.Event local, QuatefenContract.Event remote) {
            //**NOP
        }

        @Override
        public void onEventConflict(Context context, SyncResolver syncResolver, QuatefenContract.Event localEvent, QuatefenContract.CancelledEvent localCommon, QuatefenContract.CancelledEvent remoteCommon) {
            //**NOP
        }

        /**
         * Evicts the online bitmap cache entry for the remote file, then deletes every storage row
         * whose url equals that file id.
         */
        @Override
        public void onRemoteResourceDeleted(Context context, SyncResolver syncResolver, String fileId) {
            FileBitmapCache cache = FileBitmapCache.getInstance();
            cache.removeCache(context, ImageSource.ONLINE, new ImageSource.FileImageItem(fileId));

            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", String.format("SUCCESSFUL to delete online bitmap file cache: %s", fileId));
            }
            QuatefenStorageResourceDao quatefenStorageResourceDao = (QuatefenStorageResourceDao) DaoManager.getDao(InternalContract.QuatefenStorageResource.class);
            int deleted = quatefenStorageResourceDao.deleteProviderDefault(syncResolver,
                    "url=?",
                    SqlUtils.toStringArgs(fileId));
            if (BuildConfigReader.debug) {
                Log.d("QuatefenSyncManagerService", String.format("SUCCESSFUL QuatefenStorageResource removed[count: %d]", deleted));
            }
        }
    }

}
