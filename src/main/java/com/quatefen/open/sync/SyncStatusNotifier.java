/*
 * Implements the SyncManagerService binder on the service side, keeping a registration-ordered set
 * of SyncStatusObserver instances and passing each startSync phase and bundle to all of them.
 */
package com.quatefen.open.sync;

import android.os.Bundle;

import com.quatefen.open.service.observer.SyncStatusObserver;
import com.quatefen.sdk_sync.SyncPhase;

import app.service.SyncManagerService;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

// 同期状況を登録されたオブザーバーに通知するサービスの実装
class SyncStatusNotifier extends SyncManagerService.Stub {

    // 登録されたオブザーバー
    private final Set<SyncStatusObserver> observers = Collections.synchronizedSet(new LinkedHashSet<SyncStatusObserver>());

    @Override
    public void startSync(int rawPhase, Bundle bundle) {
        // rawPhase is a SyncPhase ordinal; a value outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        notifyObservers(SyncPhase.values()[rawPhase], bundle);
    }

    void notifyObservers(SyncPhase phase, Bundle bundle) {
        final Set<SyncStatusObserver> observers;
        // コピー中に登録・解除されないようにロックする
        synchronized(this.observers) {
            observers = new LinkedHashSet<>(this.observers);
        }
        // Observers are called from the copy, outside the lock, so a callback can register or
        // unregister without deadlock or ConcurrentModificationException.
        for(SyncStatusObserver observer : observers) {
            observer.notifyStatus(phase, bundle);
        }
    }

    // ステータス更新のリスナーを登録する
    @Override
    public void registerObserver(SyncStatusObserver observer) {
        this.observers.add(observer);
    }

    // ステータス更新のリスナーを解除する
    @Override
    public void unregisterObserver(SyncStatusObserver observer) {
        this.observers.remove(observer);
    }
}
