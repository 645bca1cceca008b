/*
 * Delivers sync phase changes to SyncProgressCallback listeners, in this process or across
 * processes. An instance built with a Handler is local and owns the listener set. Parceling it
 * writes a single RemoteObserver binder, which is created once and reused. The copy rebuilt from a
 * Parcel is remote: it has no listeners, and its notifyStatus sends the phase ordinal and extras
 * through the binder proxy. The original's RemoteObserver then posts them to its handler or
 * dispatches them at once. Phases travel as ordinals and are mapped back with SyncPhase.values(),
 * so both sides need the same enum order.
 */
package com.quatefen.open.service.observer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.quatefen.sdk_sync.SyncPhase;
import com.quatefen.sdk_sync.SyncPhase.SyncProgressCallback;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 同期ステータスの変化を通知する
 */
public final class SyncStatusObserver implements Parcelable {
    public static final Creator<SyncStatusObserver> CREATOR = new Creator<SyncStatusObserver>() {
        @Override
        public SyncStatusObserver createFromParcel(Parcel source) {
            return new SyncStatusObserver(source);
        }

        @Override
        public SyncStatusObserver[] newArray(int size) {
            return new SyncStatusObserver[size];
        }
    };

    /**
     * True only for the Handler-based instance; it decides whether notifyStatus dispatches locally
     * or over the binder.
     */
    final boolean local;
    final Handler handler;

    private final Set<SyncProgressCallback> listeners;
    SyncStatusCallback binder;

    /**
     * Valid only on the local instance; on the parceled copy the set is null.
     */
    public void addListener(SyncProgressCallback callback) {
        listeners.add(callback);
    }

    public void removeListener(SyncProgressCallback callback) {
        listeners.remove(callback);
    }

    private void dispatchStatus(SyncPhase status, Bundle extras) {
        if(listeners != null && listeners.size() > 0) {
            final Set<SyncProgressCallback> snapshot;
            // A synchronizedSet must be locked by hand while iterating. Copying under the lock and
            // calling listeners outside it lets a listener add or remove listeners without a
            // ConcurrentModificationException.
            synchronized (listeners) {
                snapshot = new LinkedHashSet<>(listeners);
            }
            for (SyncProgressCallback listener : snapshot) {
                try {
                    listener.onProgress(status, extras);
                } catch (Exception e) {
                    Log.e("SyncStatusObserver", "failed to onProgress", e);
                }
            }
        }
    }

    /**
     * Local with a handler means delivery later on the handler's thread; local without one means
     * delivery on the calling thread; remote means a synchronous binder call.
     */
    public void notifyStatus(SyncPhase status, Bundle extras) {
        if (local) {
            if (handler != null) {
                handler.post(new StatusChangeRunnable(status.ordinal(), extras));
            } else {
                dispatchStatus(status, extras);
            }
        } else {
            // Read once into a local, so the null check and the call see the same reference.
            SyncStatusCallback callback = binder;
            if (callback != null) {
                try {
                    callback.onStatusChanged(status.ordinal(), extras);
                } catch (RemoteException e) {
                    // The remote side is unreachable; the notification is dropped.
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Locking makes concurrent parceling create only one RemoteObserver, so every parcel
        // carries the same binder.
        synchronized (this) {
            if (binder == null) {
                binder = new RemoteObserver();
            }
            dest.writeStrongBinder(binder.asBinder());
        }
    }

    protected SyncStatusObserver(Parcel in) {
        local = false;
        handler = null;
        // In the same process this yields the original's RemoteObserver itself; across processes
        // it yields a proxy.
        binder = SyncStatusCallback.SyncStatusCallbackStub.asInterface(in.readStrongBinder());
        listeners = null;
    }

    public SyncStatusObserver(Handler handler) {
        local = true;
        this.handler = handler;
        // Insertion-ordered, so listeners are called in the order they were added; adding a
        // listener twice has no effect.
        listeners = Collections.synchronizedSet(new LinkedHashSet<SyncProgressCallback>());
    }

    class RemoteObserver extends SyncStatusCallback.SyncStatusCallbackStub {
        @Override
        public void onStatusChanged(int statusOrdinal, Bundle extras) {
            // Binder calls arrive on a binder thread; the handler moves delivery to its own
            // thread.
            if (handler != null) {
                handler.post(new StatusChangeRunnable(statusOrdinal, extras));
            } else {
                // The ordinal must be valid for this process's SyncPhase; for example, 2 maps to
                // the third constant.
                dispatchStatus(SyncPhase.values()[statusOrdinal], extras);
            }
        }
    }

    class StatusChangeRunnable implements Runnable {
        final int statusOrdinal;

        final Bundle extras;

        StatusChangeRunnable(int statusOrdinal, Bundle extras) {
            this.statusOrdinal = statusOrdinal;
            this.extras = extras;
        }

        @Override
        public void run() {
            // Turns the ordinal back into a phase only when it runs on the handler's thread.
            dispatchStatus(SyncPhase.values()[statusOrdinal], extras);
        }
    }
}
