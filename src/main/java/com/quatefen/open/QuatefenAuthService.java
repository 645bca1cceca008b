/*
 * Bound service that exposes the account authenticator. onCreate builds one AccountAuthenticator
 * for each service instance, and each onBind returns that object's binder.
 */
package com.quatefen.open;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QuatefenAuthService extends Service {

    private AccountAuthenticator authBinder;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        authBinder = new AccountAuthenticator(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return authBinder.getIBinder();
    }

}
