/*
 * Builds the application-wide dependency component on demand and runs its initializer on this
 * application once, before the parent class's own startup. The component manager holds a supplier
 * that builds the component with this application as its context module. injectIfNeeded casts that
 * component to the initializer type and this object to the concrete application class before
 * calling it.
 */
package com.quatefen.open;

import app.seltato.CacheApplication;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

abstract class BaseHiltApplication extends CacheApplication implements GeneratedComponentManagerHolder {
    private boolean injected = false;

    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
            @Override
            public Object get() {
                return AccountManagementComponent.builder()
                        .appModule(new ApplicationContextModule(BaseHiltApplication.this))
                        .build();
            }
        }
    );

    protected void injectIfNeeded() {
        if (!injected) {
            // The flag is set before initialize runs, so a re-entrant call made during
            // initialization returns at once instead of initializing twice.
            injected = true;
            ((ApplicationInitializer) generatedComponent()).initialize((QuatefenApplication) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onCreate() {
        // Order matters here: the component is built and initialization applied before the parent
        // class's onCreate runs.
        injectIfNeeded();
        super.onCreate();
    }

    public final ApplicationComponentManager componentManager() {
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }
}
