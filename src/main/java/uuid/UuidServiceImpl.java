/*
 * Implements UuidService by handing each remote step to UuidClient and releasing the client in a
 * finally, where IOException from the release is ignored. getUuid reads the UUID. linkUuid and
 * unlinkUuid first require a non-empty UUID and then call the client, with linkUuid using a token
 * store built for the cooperation id. sendUuidAttributes skips sources already marked sent, or the
 * whole call when offline. Otherwise it links the source's sid in a background task and marks the
 * source sent only after linkSid reports success.
 */
package uuid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;

import agreement.ParallelAsyncTask;

import api.client.UuidClient;

import app.files.BaseApiClient;
import app.files.TokenStoreContext;

import app.util.AppUtils;
import app.util.BuildConfigReader;

import json.JsonConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import http.HttpTransportFactory;

/**
 * UUIDのサービス実装
 */
public class UuidServiceImpl implements UuidService {

    /**
     * @param context コンテキスト
     * @return UUID文字列
     * @see UuidService#getUuid(Context)
     */
    @Override
    public String getUuid(Context context) throws UnsupportedEncodingException {
        // Starts as null so that releaseResources can skip the release when the constructor threw
        // before a client existed.
        UuidClient client = null;
        try {
            client = new UuidClient(context);
            return client.getUuid();
        } finally {
            releaseResources(client);
        }
    }

    /**
     * @param context             コンテキスト
     * @param cooperationClientId 連携用のid
     * @return 可否
     * @throws IOException IOエラー時
     * @see UuidService#linkUuid(Context, String)
     */
    @Override
    public boolean linkUuid(Context context, String cooperationClientId) throws IOException {
        // getUuid opens and releases its own client, so two clients are used in sequence here. An
        // empty or null UUID aborts with IOException before any link request is made.
        String uuid = getUuid(context);
        if (TextUtils.isEmpty(uuid)) {
            throw new IOException("Uuid is unknown.");
        }
        UuidClient client = null;
        try {
            // Unlike getUuid and unlinkUuid, which build UuidClient from the context alone, this
            // call builds the client from a TokenStoreContext over a new credential store and
            // transport, together with the cooperation id.
            CooperationCredentialStore store = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
            TokenStoreContext storeContext = new TokenStoreContext(context, store);
            client = new UuidClient(storeContext, cooperationClientId);
            return client.linkUuid(uuid);
        } finally {
            releaseResources(client);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean unlinkUuid(Context context, String cooperationClientId) throws IOException {
        String uuid = getUuid(context);
        if(TextUtils.isEmpty(uuid)) {
            throw new IOException("Uuid is unknown.");
        }
        UuidClient client = null;
        try {
            client = new UuidClient(context);
            return client.linkUuidDprofiler(uuid, cooperationClientId);
        } finally {
            releaseResources(client);
        }
    }

    @Override
    public void sendUuidAttributes(final Context context, final AttributeSource attributeSource) {
        // This first check on the caller's thread avoids starting a task for a source already
        // marked sent.
        if(attributeSource.isAttributesSent(context)) {
            if(BuildConfigReader.debug) {
                Log.d("DMP", "Uuid attributes is already been sent. [" + attributeSource.name() + "]");
            }
            return;
        }
        // Connectivity is checked against the application instance, not the given context. When
        // offline nothing is queued, so a later call has to try again.
        if(!AppUtils.isNetworkConnected(QuatefenApplication.getInstance())) {
            if(BuildConfigReader.debug) {
                Log.d("DMP", "Failed to send uuid attributes. Network is offline. [" + attributeSource.name() + "]");
            }
            return;
        }
        // Only a weak reference is captured, so the pending task does not keep the caller's
        // context alive; if the context has been collected, the task gives up.
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);
        new ParallelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void ... params) {
                Context context = contextRef.get();
                if(context == null) {
                    if(BuildConfigReader.debug) {
                        Log.d("DMP", "Failed to send uuid attributes. context is null. [" + attributeSource.name() + "]");
                    }
                    return null;
                }
                // Checked again inside the task because another call may have marked the source
                // sent after the first check.
                if(attributeSource.isAttributesSent(context)) {
                    if(BuildConfigReader.debug) {
                        Log.d("DMP", "Uuid attributes is already been sent. [" + attributeSource.name() + "]");
                    }
                    return null;
                }
                try {
                    String sid = attributeSource.getSid(context);
                    if (TextUtils.isEmpty(sid)) {
                        if(BuildConfigReader.debug) {
                            Log.d("DMP", "Failed to send uuid attributes. sid is null. [" + attributeSource.name() + "]");
                        }
                        return null;
                    }
                    // The source is marked sent only when linkSid returns true. A false result or
                    // an exception leaves it unmarked, so the next call tries again.
                    if(attributeSource.linkSid(context, UuidServiceImpl.this, sid)) {
                        if(BuildConfigReader.debug) {
                            Log.d("DMP", "Finish link. uuid=" + getUuid(context) + " , sid=" + sid + " [" + attributeSource.name() + "]");
                        }
                        attributeSource.markAttributesSent(context);
                    }
                } catch (Exception e) {
                    if(BuildConfigReader.debug) {
                        Log.e("DMP", e.getMessage(), e);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * リソースを解放します。IOExceptionは無視されます。
     *
     * @param client クライアント
     */
    protected void releaseResources(BaseApiClient client) {
        //リソースの開放
        if (client != null) {
            try {
                client.releaseResources();
            } catch (IOException e) {
                //ignore
            }
        }
    }

}
