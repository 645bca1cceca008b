package com.quatefen.open.sync;

import android.os.Bundle;

import com.quatefen.open.service.observer.SyncStatusObserver;
import com.quatefen.sdk_sync.SyncPhase;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.service.SyncManagerService;

/**
 * The binder of QuatefenSyncManagerService.Service: the sync job reports each SyncPhase through
 * startSync (the phase's ordinal), and every registered observer is told of it.
 */
public class SyncStatusBinder extends SyncManagerService.Stub {
    private final Set<SyncStatusObserver> observers = Collections.synchronizedSet(new LinkedHashSet<SyncStatusObserver>());

    @Override
    public void registerObserver(SyncStatusObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(SyncStatusObserver observer) {
        observers.remove(observer);
    }

    /**
     * requestType is the ordinal of the SyncPhase that has started; an unknown ordinal is ignored.
     */
    @Override
    public void startSync(int requestType, Bundle extras) {
        SyncPhase[] phases = SyncPhase.values();
        if (requestType < 0 || requestType >= phases.length) {
            return;
        }
        // A copy, so observers may unregister while being told.
        Set<SyncStatusObserver> copy;
        synchronized (observers) {
            copy = new LinkedHashSet<SyncStatusObserver>(observers);
        }
        for (SyncStatusObserver observer : copy) {
            observer.notifyStatus(phases[requestType], extras);
        }
    }
}
