/*
 * Decides which heartbeats are due by asking the shared HeartBeatStorage about the per-key record
 * and the global record with one timestamp. It then combines the two answers into a single result.
 * component() registers this class as the HeartBeatInfo implementation and declares its Context
 * dependency.
 */
package heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Default {@link HeartBeatInfo} backed by {@link HeartBeatStorage}.
 */
public class HeartBeatController implements HeartBeatInfo {

    private HeartBeatStorage storage;

    HeartBeatController(Context context) {
        storage = HeartBeatStorage.getInstance(context);
    }

    @Override
    public HeartBeatResult checkAndUpdate(String key) {
        long currentTimeMillis = System.currentTimeMillis();
        // Both records are tried every time, so each one that is due gets stored even when the
        // other is not.
        boolean shouldSendSdk = storage.tryRecord(key, currentTimeMillis);
        boolean shouldSendGlobal = storage.tryRecordGlobal(currentTimeMillis);
        if (shouldSendSdk && shouldSendGlobal){
            return HeartBeatResult.COMBINED;
        } else if (shouldSendGlobal){
            return HeartBeatResult.GLOBAL;
        } else if (shouldSendSdk) {
            return HeartBeatResult.SDK;
        } else {
            return HeartBeatResult.NONE;
        }
    }

    public static Component<HeartBeatInfo> component() {
        return Component.builder(HeartBeatInfo.class)
                .add(Dependency.required(Context.class))
                .factory(HeartBeatComponentFactory.getInstance())
                .build();
    }
}
