/*
 * Runs the sync adapter as an Android service: onCreate creates a single process-wide
 * QuatefenSyncAdapter under a lock, and onBind hands that adapter's binder to the system.
 */
package com.quatefen.sdk_sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QuatefenSyncService extends Service
{
    private static final Object lock = new Object();

    private static QuatefenSyncAdapter syncAdapter = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        synchronized(lock)
        {
            if (syncAdapter == null) {
                syncAdapter = new QuatefenSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }
}
