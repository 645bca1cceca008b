/*
 * Sends work to QuatefenSyncManagerService in two ways. Some calls schedule fire-and-forget jobs
 * through JobCompat, each with an action id and extras. Others are blocking calls that schedule a
 * job tagged with a random token and wait for a broadcast that carries the same token back. The
 * blocking path goes through JsonSyncRequest: its base class registers itself as a receiver,
 * schedules the job, waits on a lock until onReceive signals or the timeout runs out, then
 * unregisters and returns the decoded result. bindClient and unbindClient wrap a bound service in
 * a SyncClient so callers can register SyncStatusObserver instances.
 */
package com.quatefen.open.sync;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.service.observer.SyncStatusObserver;
import com.quatefen.sdk_sync.data.SyncCalendarId;

import app.util.JobCompat;
import json.JsonConverter;
import lombok.SneakyThrows;
import api.model.Calendar2;
import api.model.Event;
import app.service.SyncManagerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * {@link QuatefenSyncManagerService} へリクエストを送信する
 */
public class QuatefenSyncLauncher {

    private static final IntentFilter statusFilter = new IntentFilter("SYNC_STATUS_NOTIFICATION");

    /**
     * 「一定時間毎にすべて同期する」仕事をスケジュールする
     */
    public static void scheduleAutoSync(Context context) {
        // The SYNC_ALL_AUTO job id with auto_sync=true sets this apart from the manual entry
        // points below, which all reuse the SYNC_ALL_MANUAL id.
        final JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenSyncManagerService.class,
                AppPermissionsAndIds.IntentAction.fromAction("SYNC_ALL_AUTO").id);
        builder.putBooleanExtra("auto_sync", true);
        builder.setAnyNetwork();
        builder.setPersisted(true);

        // 3600000 ms is one hour; a false return is logged as an existing schedule rather than as
        // a failure.
        final boolean scheduled = builder.schedulePeriodic(context, 3600000L, false);
        if(scheduled) {
            Log.d("QuatefenSyncManagerService", String.format(
                    ">>>>>>> schedule repeating quatefen cloud sync"));
        } else {
            Log.d("QuatefenSyncManagerService", String.format(
                    ">>>>>>> already scheduled quatefen cloud sync"));
        }
    }

    /**
     * リソースを解放する仕事をスケジュールする
     */
    public static void cleanupResources(Context context) {
        // No extras are attached, so only the action id distinguishes this job.
        final JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenSyncManagerService.class,
                AppPermissionsAndIds.IntentAction.QUATEFEN_CLOUD_CLEANUP_RESOURCES.id);
        builder.scheduleImmediately(context);
    }

    /**
     * 「すべて同期する」仕事をスケジュールする
     */
    public static void startManualSync(Context context) {
        final JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenSyncManagerService.class,
                AppPermissionsAndIds.IntentAction.fromAction("SYNC_ALL_MANUAL").id);
        // startManualSync and disableAutoSync schedule the same SYNC_ALL_MANUAL job with
        // auto_sync=false and differ only in initial_sync (true here, false there); syncAllDelayed
        // uses the same id with auto_sync=true.
        builder.putBooleanExtra("auto_sync", false);
        builder.putBooleanExtra("initial_sync", true);
        builder.scheduleImmediately(context);
    }

    /**
     * 「すべて同期する」仕事を初回同期ではない手動同期としてスケジュールする
     */
    public static void disableAutoSync(Context context) {
        final JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenSyncManagerService.class,
                AppPermissionsAndIds.IntentAction.fromAction("SYNC_ALL_MANUAL").id);
        builder.putBooleanExtra("auto_sync", false);
        builder.putBooleanExtra("initial_sync", false);
        builder.scheduleImmediately(context);
    }

    /**
     * 指定されたカレンダーを同期する仕事をスケジュールする
     * @param context
     * @param ids 同期するカレンダーのIDのリスト
     */
    public static void syncCalendars(Context context, ArrayList<SyncCalendarId> ids) {
        // A null or empty list schedules nothing. Each id fills the same index in two parallel
        // arrays: a named id stores -1 and its name, any other stores its long id and null. For
        // example, [long 7, named "a"] gives longIds {7, -1} and stringIds {null, "a"}.
        if(ids != null && ids.size() > 0) {
            long[] longIds = new long[ids.size()];
            String[] stringIds = new String[ids.size()];
            for(int i=0; i<longIds.length; i++) {
                SyncCalendarId id = ids.get(i);
                if(id.hasName()) {
                    longIds[i] = -1;
                    stringIds[i] = id.stringId;
                } else {
                    longIds[i] = id.longId;
                    stringIds[i] = null;
                }
            }
            final JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenSyncManagerService.class,
                    AppPermissionsAndIds.IntentAction.QUATEFEN_CLOUD_SYNC_CALENDARS.id);
            builder.putLongArrayExtra("calendar_ids_long", longIds);
            builder.putStringArrayExtra("calendar_ids_string", stringIds);
            builder.scheduleImmediately(context);
        }
    }

    /**
     * Jorteサーバーへイベントをアップロードする仕事をスケジュールする。
     *
     * @param context
     * @param localId イベントのローカルID
     */
    public static void uploadEvent(Context context, long localId) {
        final JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenSyncManagerService.class,
                AppPermissionsAndIds.IntentAction.QUATEFEN_CLOUD_UPLOAD_EVENT.id);
        // This is the fire-and-forget counterpart of uploadEventAndWait: no token is attached and
        // nothing waits for a result.
        builder.putLongExtra("local_id", localId);
        builder.scheduleImmediately(context);
    }

    /**
     * カレンダーをダウンロードする。
     * 処理の完了を待ち合わせて結果を返す。
     */
    public static Calendar2 downloadCalendar(Context context, String syncId, int timeoutMillis) throws TimeoutException {
        // This Intent is never sent itself; sendAndAwait maps its action string to a job id
        // through IntentAction.fromAction and copies its extras into that job.
        final Intent request = new Intent(context, QuatefenSyncManagerService.class);
        request.setAction("DOWNLOAD_CALENDAR");
        request.putExtra("sync_id", syncId);

        // Returns null when the reply is a FAILED_UPLOAD broadcast or the waiting thread is
        // interrupted, and throws TimeoutException when no matching reply arrives in time.
        return new JsonSyncRequest<>(context, request, timeoutMillis, Calendar2.class).sendAndAwait();
    }

    /**
     * 招待をダウンロードする。
     * 処理の完了を待ち合わせる。
     */
    public static void downloadInvitations(Context context, int timeoutMillis) throws TimeoutException {
        final Intent request = new Intent(context, QuatefenSyncManagerService.class);
        request.setAction("DOWNLOAD_INVITATIONS");

        // With Void.class the decoded value is thrown away, so the call only waits for completion,
        // though a timeout or parse error still propagates.
        new JsonSyncRequest<>(context, request, timeoutMillis, Void.class).sendAndAwait();
    }

    /**
     * ローカルIDで指定したカレンダーをダウンロードする。
     * 処理の完了を待ち合わせて結果を返す。
     */
    public static Calendar2 downloadStrayCalendar(Context context, long localId, int timeoutMillis) throws TimeoutException {
        final Intent request = new Intent(context, QuatefenSyncManagerService.class);
        request.setAction("DOWNLOAD_STRAY_CALENDAR");
        request.putExtra("local_id", localId);

        return new JsonSyncRequest<>(context, request, timeoutMillis, Calendar2.class).sendAndAwait();
    }

    /**
     * ローカルIDで指定した購読カレンダーをダウンロードする。
     * 処理の完了を待ち合わせて結果を返す。
     */
    public static Calendar2 downloadSubscribedCalendar(Context context, long localId, int timeoutMillis) throws TimeoutException {
        final Intent request = new Intent(context, QuatefenSyncManagerService.class);
        request.setAction("DOWNLOAD_SUBS_CALENDAR");
        request.putExtra("local_id", localId);

        return new JsonSyncRequest<>(context, request, timeoutMillis, Calendar2.class).sendAndAwait();
    }

    /**
     * カレンダーを同期する。
     * 処理の完了を待ち合わせて結果を返す。
     */
    public static Calendar2 syncCalendar(Context context, long localId, int timeoutMillis) throws TimeoutException {
        final Intent request = new Intent(context, QuatefenSyncManagerService.class);
        request.setAction("SYNC_CALENDAR");
        request.putExtra("local_id", localId);

        return new JsonSyncRequest<>(context, request, timeoutMillis, Calendar2.class).sendAndAwait();
    }

    /**
     * イベントをアップロードする。
     * 処理の完了を待ち合わせて結果を返す。
     */
    public static Event uploadEventAndWait(Context context, long localId, int timeoutMillis) throws TimeoutException {
        final Intent request = new Intent(context, QuatefenSyncManagerService.class);
        request.setAction("UPLOAD_EVENT");
        request.putExtra("local_id", localId);

        return new JsonSyncRequest<>(context, request, timeoutMillis, Event.class).sendAndAwait();
    }

    /**
     * すぐにすべて同期する。
     * @param context
     */
    public static void syncAllSoon(Context context) {
        syncAllDelayed(context, 10);
    }

    /**
     * 指定ミリ秒遅らせて同期する。
     * @param context
     */
    public static void syncAllDelayed(final Context context, int delay) {
        // The job is scheduled on the main thread after delay milliseconds, so the caller returns
        // at once on any thread; even a delay of 0 defers to a later pass of the main loop.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final JobCompat.JobBuilder builder = JobCompat.newBuilder(context, QuatefenSyncManagerService.class,
                        AppPermissionsAndIds.IntentAction.fromAction("SYNC_ALL_MANUAL").id);
                builder.putBooleanExtra("auto_sync", true);
                builder.putBooleanExtra("initial_sync", false);
                builder.scheduleImmediately(context);
            }
        }, delay);
    }

    /* Jorteサーバーとの同期状況をアプリに通知するサービスに接続する */

    public static void bindClient(Context context, ConnectionListener listener) {
        // A new connection is created per call, and the caller receives it only inside the
        // ServiceSyncClient passed to onConnected, which unbindClient needs later. If bindService
        // throws, the exception is swallowed and the listener is never called.
        try {
            SyncServiceConnection conn = new SyncServiceConnection(listener);
            final Intent intent = new Intent(context, QuatefenSyncManagerService.Service.class);
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * Only clients built by bindClient carry the ServiceConnection needed for unbinding; any other
     * SyncClient gets an IllegalArgumentException.
     */
    public static void unbindClient(Context context, SyncClient client) {
        if(client instanceof ServiceSyncClient) {
            context.unbindService(((ServiceSyncClient) client).getConnection());
        } else {
            throw new IllegalArgumentException("Unknown client");
        }
    }

    public interface ConnectionListener {

        // 接続されたときに呼び出される
        void onConnected(SyncClient client);

        // 切断されたときに呼び出される
        void onDisconnected();
    }

    public interface SyncClient {

        // ステータス更新のリスナーを登録する
        void registerObserver(SyncStatusObserver observer);

        // ステータス更新のリスナーを解除する
        void unregisterObserver(SyncStatusObserver observer);
    }

    /**
     * Copies the service reference when it is constructed, so it keeps the connect-time binder
     * even after onServiceDisconnected clears the connection's field; a RemoteException from a
     * call is only logged.
     */
    private static class ServiceSyncClient implements SyncClient {

        private final SyncManagerService service;

        private ServiceConnection connection;

        private ServiceSyncClient(SyncServiceConnection conn) {
            this.connection = conn;
            this.service = conn.service;
        }

        @Override
        public void registerObserver(SyncStatusObserver observer) {
            try {
                this.service.registerObserver(observer);
            } catch(RemoteException e) {
                Log.d("MSClient", "failed to registerStatusObserver", e);
            }
        }

        @Override
        public void unregisterObserver(SyncStatusObserver observer) {
            try {
                this.service.unregisterObserver(observer);
            } catch(RemoteException e) {
                Log.d("MSClient", "failed to registerStatusObserver", e);
            }
        }

        public ServiceConnection getConnection() {
            return connection;
        }
    }

    private static class SyncServiceConnection implements ServiceConnection {

        // 接続先のJorteSyncManagerService
        private SyncManagerService service;

        private final ConnectionListener listener;

        public SyncServiceConnection(ConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // service must be assigned before the client is built, since the ServiceSyncClient
            // constructor copies conn.service. asInterface returns the local object for an
            // in-process binder and a proxy otherwise.
            this.service = SyncManagerService.Stub.asInterface(service);
            final ServiceSyncClient client = new ServiceSyncClient(this);
            this.listener.onConnected(client);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is told about the disconnect before the field is cleared; clients
            // already handed out keep their own reference.
            this.listener.onDisconnected();
            this.service = null;
        }
    }

    /**
     * ブロードキャストされたIntentを受信して結果を取り出す
     */
    private static abstract class SyncRequestReceiver<R, E extends Exception>
            extends BroadcastReceiver {

        final Context context;
        final IntentFilter filter;
        final int timeoutMillis;
        /**
         * Guards the wait/notify handshake between the thread blocked in sendAndAwait and
         * onReceive.
         */
        final Object lock = new Object();

        /**
         * A random value per instance; onReceive ignores broadcasts carrying any other token, so
         * concurrent requests sharing one action filter never take each other's replies.
         */
        final String token = UUID.randomUUID().toString();

        volatile boolean done;
        volatile R result;
        volatile E error;

        SyncRequestReceiver(Context context, IntentFilter filter, int timeoutMillis) {
            this.context = context;
            this.filter = filter;
            this.timeoutMillis = timeoutMillis;
        }

        /**
         * 送信して受信した結果を待って返す
         */
        @SneakyThrows
        final synchronized R sendAndAwait() {
            done = false;
            result = null;
            error = null;

            // Registering and scheduling happen while lock is held, and onReceive needs lock to
            // set done, so a reply that arrives before wait starts blocks until wait releases the
            // lock and is not lost.
            synchronized(lock) {
                context.registerReceiver(this, filter);
                try {
                    final Intent req = buildRequest();
                    // The token is put both into the Intent extras and directly on the job, and
                    // putExtras then copies the remaining extras such as local_id or sync_id.
                    req.putExtra("partial_sync_token", token);
                    final AppPermissionsAndIds.IntentAction action = AppPermissionsAndIds.IntentAction.fromAction(req.getAction());
                    JobCompat.newBuilder(context, QuatefenSyncManagerService.class, action.id)
                    		.putStringExtra("partial_sync_token", token)
                    		.putExtras(req.getExtras(), null, null)
                    		.scheduleImmediately(context);

                    try {
                        // A timeoutMillis of 0 or less means wait without limit. Otherwise
                        // remaining is recomputed from an elapsedRealtime deadline after each
                        // wakeup, so early wakeups do not extend the total: with 5000 ms and a
                        // wakeup at 1200 ms, the next wait is 3800 ms.
                        if(timeoutMillis > 0) {
                            final long deadline = SystemClock.elapsedRealtime() + timeoutMillis;
                            long remaining = timeoutMillis;
                            while(!done && remaining > 0) {
                                lock.wait(remaining);
                                remaining = deadline - SystemClock.elapsedRealtime();
                            }
                        } else {
                            while(!done) {
                                lock.wait();
                            }
                        }
                    } catch (InterruptedException ignore) {
                        // 割り込まれたときは結果なしで返す
                        return null;
                    }
                } finally {
                    // This runs in finally, so timeout, interruption and scheduling exceptions all
                    // unregister the receiver.
                    context.unregisterReceiver(this);
                }
            }
            // These checks run after the lock is released: not done means the deadline passed;
            // otherwise a parse failure stored by onReceive is rethrown, or else the result, which
            // may be null, is returned.
            if(!done) {
                throw new TimeoutException();
            } else if(error != null) {
                throw error;
            } else {
                return result;
            }
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            final String token = intent.getStringExtra("partial_sync_token");
            // A broadcast with no token or another request's token leaves this request still
            // waiting.
            if(TextUtils.isEmpty(token) || !this.token.equals(token)) {
                return;
            }
            synchronized(lock) {
                // done is set even when parsing fails, so the waiter wakes and rethrows the error
                // instead of timing out.
                done = true;
                try {
                    result = parseResult(intent);
                } catch (Exception e) {
                    error = (E)e;
                }
                lock.notifyAll();
            }
        }

        // 送信するリクエストを作る
        abstract Intent buildRequest();

        // 受信したリクエストから結果を取り出す
        abstract R parseResult(Intent intent);
    }

    /**
     * リクエストを送信し、JSONで返された結果を取得する。
     * wait/notify を使ってスレッドをブロックします
     */
    private static class JsonSyncRequest<R> extends SyncRequestReceiver<R, RuntimeException> {

        /**
         * One static filter is shared by every request, so each registered request receives every
         * success and failure broadcast and relies on token matching to pick its own.
         */
        static final IntentFilter resultFilter = new IntentFilter();
        static {
            resultFilter.addAction("com.quatefen.open.action.SUCCESSFUL_UPLOAD");
            resultFilter.addAction("com.quatefen.open.action.FAILED_UPLOAD");
        }

        final Intent request;
        final Class<R> resultType;

        JsonSyncRequest(Context context, Intent request, int timeoutMillis, Class<R> resultType) {
            super(context, resultFilter, timeoutMillis);
            // The copy keeps later changes to the caller's Intent out of the request.
            this.request = new Intent(request);
            this.resultType = resultType;
        }

        // 送信するリクエストを作る
        @Override
        Intent buildRequest() {
            return request;
        }

        // 受信したリクエストから結果を取り出す
        @Override
        R parseResult(Intent intent) {
            // A failure broadcast counts as completion with a null result, not as an error.
            if("com.quatefen.open.action.FAILED_UPLOAD".equals(intent.getAction())) {
                return null;
            }
            // The JSON in partial_sync_result is decoded to resultType; an IOException becomes a
            // RuntimeException that onReceive stores and sendAndAwait rethrows on the caller's
            // thread.
            final String partialSyncResult = intent.getStringExtra("partial_sync_result");
            try {
                return new JsonConverter().fromJson(partialSyncResult, resultType);
            } catch (IOException e) {
                throw new RuntimeException("Failed to parse JSON", e);
            }
        }

    }
}
