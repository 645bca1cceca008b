/*
 * Receives a broadcast and, only when its action is the attachment-resource initialize action,
 * forwards it as a ContentResolver.call to the internal content provider's authority; any other
 * action is ignored.
 */
package com.quatefen.open.providers.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quatefen.open.db.InternalContract;

import app.util.BuildConfigReader;

/**
 * AttachmentResource の初期化要求を受けて内部プロバイダを呼び出す{@link BroadcastReceiver}
 */
public class InternalProviderReceiver extends BroadcastReceiver {

    private static final String TAG = InternalProviderReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is logged only in debug builds and then dropped without further work.
        if (intent == null) {
            if (BuildConfigReader.debug) Log.w(TAG, "intent is null");
            return;
        }
        String action = intent.getAction();
        if ("com.quatefen.open.action.ATTACHMENTRESOURCE_INITIALIZE".equals(action)) {
            // AttachmentResourceの初期化
            Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + InternalContract.AUTHORITY);
            // No argument or extras are passed, so the provider decides what the method name
            // triggers, and the Bundle it returns is discarded.
            context.getContentResolver().call(uri, "ATTACHMENTRESOURCE_INITIALIZE", null, null);
        }
    }
}
