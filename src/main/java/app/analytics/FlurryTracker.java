/*
 * Sends events to Flurry on a dedicated background thread with a short retry loop, through one
 * process-wide instance. The constructor starts a HandlerThread whose Handler runs all logging and
 * retries in sequence. init() stores the application context and starts Flurry once; the send
 * methods then post work to the handler, where a failed record attempt triggers up to four more
 * attempts spaced 500 ms apart. In debug builds the send methods only write the call to the log
 * and return before posting anything.
 */
package app.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.StringUtils;

/**
 * Flurry トラッキング
 */
public class FlurryTracker {
    private static String logTag = "d";

    /**
     * Bound to the background thread's looper; every FlurryAgent.logEvent call in this class runs
     * inside a posted task, so attempts never overlap.
     */
    private final Handler handler;

    private Context context = null;

    private boolean initialized = false;

    /**
     * The thread must be started before getLooper(), which returns null for a thread that is not
     * alive.
     */
    private FlurryTracker() {
        HandlerThread handlerThread = new HandlerThread("FlurryManager:handler");
        AppUtils.installHandler(handlerThread);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static FlurryTracker getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * 本メソッド呼び出し後 Flurry Analytics の使用が可能となる
     *
     * @param context App Context が望ましい
     */
    public void init(Context context) {
        // context must be non-null because it is dereferenced without a check; each call replaces
        // the stored context.
        this.context = context.getApplicationContext();

        // Guarded by initialized so Flurry is started at most once; later calls only replace
        // the stored context.
        if(!initialized && !TextUtils.isEmpty("YOUR_FLURRY_API_KEY")) {
            // Location reporting is set before build() so it is in place when the agent starts.
            FlurryAgent.setReportLocation(false);
            // Flurry 13 records event logs by default and starts through its Builder.
            new FlurryAgent.Builder()
                    .withLogEnabled(BuildConfigReader.debug)
                    .withLogLevel(Log.DEBUG)
                    .build(context.getApplicationContext(), "YOUR_FLURRY_API_KEY");
            initialized = true;
        }
    }

    /**
     * イベント送信
     *
     * @param category カテゴリ（カテゴリ）
     */
    public void sendEvent(final String category) {
        // Debug builds return here, so events reach Flurry only in non-debug builds.
        if(BuildConfigReader.debug) {
            Log.d(logTag, "<abridgement> sendLogEvent(" + category + ")");
            return;
        }
        if(!initialized) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Before calling sendLogEvent, please calling the init.");
            }
            return;
        }

        // Logging runs on the handler thread, and a failed first attempt starts the delayed retry
        // chain.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!logFlurryEvent(category)) {
                    retryEvent(category);
                }
            }
        });
    }

    /**
     * イベント送信
     *
     * @param category カテゴリ（カテゴリ）
     * @param params   パラメータ。イベントの詳細情報
     */
    public void sendEventWithParams(final String category, final Map<String, String> params) {
        if(BuildConfigReader.debug) {
            Log.d(logTag, "<abridgement> sendLogEvent(" + category + ", " + StringUtils.toJsonString(params) + ")");
            return;
        }
        if(!initialized) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Before calling sendLogEvent, please calling the init.");
            }
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!logFlurryEventWithParams(category, params)) {
                    retryEventWithParams(category, params);
                }
            }
        });
    }

    /**
     * イベント送信
     *
     * @param category  カテゴリ（カテゴリ）
     * @param keyValues キーと値の組（要素数 2 の配列）。キーか値が空の組は無視する
     */
    public void sendEventWithKeyValues(String category, String[]... keyValues) {
        // Pairs that are null, do not have exactly 2 items, or have an empty key or value are
        // skipped, and a repeated key keeps its last value; e.g. {"tab","Top"},{"tab",""} sends
        // {tab=Top}, and with no valid pair an empty map is still sent.
        Map<String, String> params = new HashMap<>();
        if(keyValues != null && keyValues.length > 0) {
            for (String[] keyValue : keyValues) {
                if(keyValue != null && keyValue.length == 2 && !TextUtils.isEmpty(keyValue[0]) && !TextUtils.isEmpty(keyValue[1])) {
                    params.put(keyValue[0], keyValue[1]);
                }
            }
        }
        sendEventWithParams(category, params);
    }


    // ------------------------- internal ------------------------


    private boolean logFlurryEvent(String category) {
        // Returns true only when Flurry reports the event as recorded; any other status counts as
        // a failure and leads to a retry.
        FlurryEventRecordStatus status = FlurryAgent.logEvent(category);
        if(BuildConfigReader.debug) {
            Log.v(logTag, "sendLogEvent(" + category + ")");
        }
        return checkRecordStatusWithoutParams(status, category);
    }

    private boolean logFlurryEventWithParams(String category, Map<String, String> params) {
        FlurryEventRecordStatus status = FlurryAgent.logEvent(category, params);
        if(BuildConfigReader.debug) {
            Log.v(logTag, "sendLogEvent(" + category + ", " + StringUtils.toJsonString(params) + ")");
        }
        return checkRecordStatus(status, category, params);
    }

    private void retryEvent(final String category) {
        retryEventDelayed(category, 1);
    }

    /**
     * count numbers the retry: the first attempt fails, retries with count 1, 2, 3 and 4 run 500
     * ms apart, and once the fourth fails the chain stops because 4 > 3, for five attempts in all.
     */
    private void retryEventDelayed(final String category, final int count) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(logFlurryEvent(category)) {
                    return;
                }
                if(count > 3) {
                    if(BuildConfigReader.debug) {
                        Log.e(logTag, "Failed to send event. (eventId=" + category + ")");
                    }
                    return;
                }

                retryEventDelayed(category, count + 1);
            }
        }, 500);
    }

    private void retryEventWithParams(String category, Map<String, String> params) {
        retryEventWithParamsDelayed(category, params, 1);
    }

    /**
     * The map is held by reference across the delayed retries, so any later change the caller
     * makes to it shows up in those retries.
     */
    private void retryEventWithParamsDelayed(final String category, final Map<String, String> params, final int count) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(logFlurryEventWithParams(category, params)) {
                    return;
                }
                if(count > 3) {
                    if(BuildConfigReader.debug) {
                        Log.e(logTag, "Failed to send event. (eventId=" + category + ", params=" + StringUtils.toJsonString(params) + ")");
                    }
                    return;
                }
                retryEventWithParamsDelayed(category, params, count + 1);
            }
        }, 500);
    }

    private boolean checkRecordStatusWithoutParams(FlurryEventRecordStatus status, String category) {
        return checkRecordStatus(status, category, null);
    }
    private boolean checkRecordStatus(FlurryEventRecordStatus status, String category, Map<String, String> params) {
        // A null status fails here too, because equals on the constant returns false for null.
        if(FlurryEventRecordStatus.kFlurryEventRecorded.equals(status)) {
            return true;
        }
        if(BuildConfigReader.debug) {
            Log.i(logTag, "Failed to event logging. (" + status + " : eventId=" + category + ", params=" + StringUtils.toJsonString(params) + ")");
        }
        return false;
    }

    /**
     * Creating the instance also starts the background thread, which happens on the first
     * getInstance() call.
     */
    private static class SingletonHolder {
        private static final FlurryTracker instance = new FlurryTracker();
    }
}
