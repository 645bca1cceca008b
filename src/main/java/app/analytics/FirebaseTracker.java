/*
 * Sends analytics events to Firebase Analytics through one process-wide instance obtained by
 * getInstance(). init() must run first: it stores the application context and, only when sending
 * is enabled, creates the FirebaseAnalytics handle and sets initialized. The two send methods and
 * updateUserProperties() check sendEnabled, then initialized, then the handle, and return quietly
 * at the first failed check, logging in debug builds. newEvent() offers a builder that collects
 * string parameters in a Bundle and sends them through the same shared handle.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util.BuildConfigReader;
import app.util.StringUtils;

/**
 * Firebase Analytics トラッキング
 */
public class FirebaseTracker {
    private static String logTag = "c";

    /**
     * true のときのみ実際に送信する（デバッグビルドでは false となり、ログ出力のみ行う）
     */
    private boolean sendEnabled = !BuildConfigReader.debug;

    /**
     * Holds the application context when there is one; every non-null init() call replaces it,
     * even when sending is disabled.
     */
    private Context context = null;

    private FirebaseAnalytics analytics = null;

    /**
     * Becomes true only after FirebaseAnalytics.getInstance returns without throwing; if it
     * throws, this stays false and a later init() tries again.
     */
    private boolean initialized = false;

    private FirebaseTracker() {
    }

    public static FirebaseTracker getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * 本メソッド呼び出し後 Firebase Analytics の使用が可能となる
     *
     * @param context App Context が望ましい
     */
    public void init(Context context) {
        // A null context leaves all state unchanged, so the tracker stays uninitialized.
        if(context == null) {
            return;
        }
        if(context.getApplicationContext() == null) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }

        // With sending disabled the SDK is never created; the send methods then only log, so
        // initialized staying false does no harm.
        if(!sendEnabled) {
            return;
        }

        if(!initialized) {
            try {
                analytics = FirebaseAnalytics.getInstance(this.context);
                initialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * イベント送信
     *
     * @param category イベント名
     * @param action   パラメータのキー
     * @param exp      パラメータの値
     */
    public void sendLogEventWithParam(String screenName, String category, String action, String exp) {
        // The checks run in a fixed order: disabled sending only logs the call, then a missing
        // init, a missing SDK handle or an empty category or action each drops the event.
        if(!sendEnabled) {
            Log.d(logTag, "<abridgement> sendLogEvent(" + category + ", " + action + ", " + exp + ")");
            return;
        }
        if(!initialized) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Before calling sendLogEvent, please calling the init.");
            }
            return;
        }

        if(analytics == null) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Failed to initialize the SDK.");
            }
            return;
        }

        if(TextUtils.isEmpty(category) || TextUtils.isEmpty(action)) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Category and action can not be omitted.");
            }
            return;
        }
        try {
            // The action string becomes the parameter key and exp its value; e.g. ("Top", "tap",
            // "button", "new") logs event "tap" with {button=new, screen_name=Top}.
            Bundle params = new Bundle();
            if(!TextUtils.isEmpty(action)) {
                params.putString(action, exp);
            }
            if(!TextUtils.isEmpty(screenName)) {
                params.putString("screen_name", screenName);
            }
            analytics.logEvent(category, params);
            if(BuildConfigReader.debug) {
                Log.d(logTag, "sendLogEvent(" + category + ", " + action + ", " + exp + ")");
            }

        } catch (Exception e) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Failed to event logging. (category=" + category + ", " + action + ", " + exp + ")", e);
            }
        }

    }


    /**
     * イベント送信
     *
     * @param category イベント名
     * @param action   1 つ目のパラメータのキー
     * @param exp      1 つ目のパラメータの値
     * @param label    2 つ目のパラメータのキー
     * @param fromApp  2 つ目のパラメータの値
     */
    public void sendLogEventWithTwoParams(String screenName, String category, String action, String exp, String label, String fromApp) {
        if(!sendEnabled) {
            Log.d(logTag, "<abridgement> sendLogEvent(" + category + ", " + action + ", " + exp + ", " + label + ", " + fromApp + ")");
            return;
        }
        if(!initialized) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Before calling sendLogEvent, please calling the init.");
            }
            return;
        }

        if(analytics == null) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Failed to initialize the SDK.");
            }
            return;
        }

        // Category, action and label must all be non-empty, while exp and fromApp may be null or
        // empty.
        if(TextUtils.isEmpty(category) || TextUtils.isEmpty(action) || TextUtils.isEmpty(label)) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Category and action can not be omitted.");
            }
            return;
        }
        try {
            Bundle params = new Bundle();
            if(!TextUtils.isEmpty(action)) {
                params.putString(action, exp);
            }
            if(!TextUtils.isEmpty(label)) {
                // If label equals action, this put replaces the value stored under action in the
                // Bundle.
                params.putString(label, fromApp);
            }
            if(!TextUtils.isEmpty(screenName)) {
                params.putString("screen_name", screenName);
            }

            analytics.logEvent(category, params);

            if(BuildConfigReader.debug) {
                Log.d(logTag, "sendLogEvent(" + screenName + ", " + category + ", " + action + ", " + exp + ", " + label + ", " + fromApp + ")");
            }

        } catch (Exception e) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Failed to event logging. (category=" + category + ", " + action + ", " + exp + ", " + label + ", " + fromApp + ")", e);
            }
        }

    }

    /**
     * Analytics の User Properties に端末の言語と国を設定
     */
    public void updateUserProperties() {

        if(!sendEnabled) {
            Log.d(logTag, "<abridgement> updateUserProperties()");
            return;
        }

        if(!initialized) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Before calling updateUserProperties, please calling the init.");
            }
            return;
        }

        // Reads the default locale at call time, so the properties change only when this is called
        // again; e.g. a ja_JP locale sets device_language "ja" and device_country "JP".
        Locale locale = Locale.getDefault();
        if(locale != null) {
            analytics.setUserProperty("device_language", locale.getLanguage());
            analytics.setUserProperty("device_country", locale.getCountry());
        }

    }


    // ------------------------- helper ------------------------

    /**
     * イベントを作成する
     *
     * @param category イベントカテゴリ
     */
    public static EventBuilder newEvent(String category) {
        // The builder is bound to the singleton, so send() uses the analytics held at send time,
        // not at build time.
        FirebaseTracker tracker = FirebaseTracker.getInstance();
        return tracker.new EventBuilder(category);
    }


    /**
     * イベントビルダー
     */
    public class EventBuilder {
        /**
         * Passed unchanged to logEvent; unlike the send methods, the builder does not check it for
         * emptiness.
         */
        private final String eventName;

        private final Bundle params;

        private EventBuilder(String category) {
            this.eventName = category;
            this.params = new Bundle();
        }

        /**
         * イベントを送信する
         */
        public void send() {
            // send() does not check initialized: without a successful init(), analytics is null
            // and the event is dropped without a log.
            if(sendEnabled) {
                if(analytics == null) {
                    return;
                }
                // An empty Bundle is replaced by null, so a builder with no parameters logs a bare
                // event.
                if(params.size() == 0) {
                    analytics.logEvent(eventName, null);
                } else {
                    analytics.logEvent(eventName, params);
                }
            } else {
                // With sending disabled, the event is only written to the debug log with its
                // parameters as JSON.
                Log.d(logTag, "<abridgement> send(" + eventName + ", " + formatParams(params) + ")");
            }
        }

        /**
         * Shares the "screen_name" key with putParam, so whichever call comes last sets the value.
         */
        public EventBuilder setScreenName(String value) {
            params.putString("screen_name", value);
            return this;
        }

        public EventBuilder putParam(String key, String value) {
            params.putString(key, value);
            return this;
        }

        /**
         * Copies the Bundle into a HashMap for JSON output, so the key order in the log line is
         * not fixed.
         */
        private String formatParams(Bundle params) {
            Map<String, Object> paramsMap = new HashMap<>();
            for (String key : params.keySet()) {
                paramsMap.put(key, params.get(key));
            }
            return StringUtils.toJsonString(paramsMap);
        }

    }

    /**
     * The holder creates the singleton on the first getInstance() call, and JVM class
     * initialization makes that happen once, even across threads.
     */
    private static class SingletonHolder {
        private static final FirebaseTracker instance = new FirebaseTracker();
    }
}
