package com.quatefen.sdk_provider;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;

import com.quatefen.open.EventManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDatabaseHelper;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's content provider on a new database, as the tests of the data it holds start it. */
public final class FreshProvider {

    private FreshProvider() {
    }

    /**
     * Creates the provider on a fresh database file (the helper is a process-wide singleton) and
     * returns the application's resolver once the provider's start-up work is done.
     */
    public static ContentResolver start() throws Exception {
        // The resolver creates a provider on first use, on the using thread: one that a thread of
        // an earlier test is creating is finished first (the resolver holds its lock meanwhile), so
        // its time zone update is awaited here, not run beside the new provider's on the other
        // helper (each holds its helper's connection and waits for the other's).
        android.content.ContentProviderClient earlier = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(QuatefenContract.authority);
        if (earlier != null) {
            earlier.close();
        }
        awaitTimezoneUpdate();
        Field instance = QuatefenDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ProviderInfo info = new ProviderInfo();
        info.authority = QuatefenContract.authority;
        Robolectric.buildContentProvider(QuatefenContentProvider.class).create(info);
        awaitTimezoneUpdate();
        // Nor are an earlier database's calendars still listed by the process-wide managers.
        for (EventManager manager : EventManager.getAllInstances()) {
            try {
                manager.reset();
            } catch (IllegalArgumentException notConfigured) {
                // its calendar list is dropped all the same
            }
        }
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * A created provider runs its time zone update on threads of its own; on a new database it
     * recomputes every event's begin from its day. Waiting for them keeps that update from
     * landing between a test's inserts and its queries (or in the next test's database).
     */
    public static void awaitTimezoneUpdate() throws InterruptedException {
        boolean waited;
        do {
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getEnclosingClass() == QuatefenContentProvider.class) {
                    thread.join();
                    waited = true;
                }
            }
        } while (waited);
    }
}
